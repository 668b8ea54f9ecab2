/*
 * Builds an animation description as JSON from a list of placed stamps, writes it to a new temp
 * file and emits that file's absolute path. init must run first, because it stores the logger that
 * SLog forwards to and the directory that exportSvgaFile writes into. The strategy supplies the
 * frame count and each stamp's alpha per frame. Every stamp becomes one sprite whose frames all
 * share a single fixed layout, and every icon id maps to the same iconUrl. All the work runs
 * inside fromCallable, so nothing is built or written until subscription, and anything thrown
 * reaches the subscriber as an error.
 */
package com.duowan.yylove.svgaexporter

import com.duowan.yylove.svgaexporter.animstrategy.AnimationStrategy
import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import com.duowan.yylove.svgaexporter.log.SLog
import com.duowan.yylove.svgaexporter.log.SLogger
import io.reactivex.Observable
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object SvgaExporterFactory {

    private const val TAG = "SvgaExporterFactory"

    /**
     * Read only when the callable runs, so the directory in effect at subscription time is the one
     * used.
     */
    private var mTempDir = ""

    fun init(log: SLogger?, tempDir: String) {
        SLog.mLogger = log
        mTempDir = tempDir
    }

    /**
     * Writes the elements as a movie JSON into a new file under tempDir and emits its path.
     */
    fun exportSvgaFile(elements: List<BrushElementInfo>,
                       strategy: AnimationStrategy,
                       iconUrl: String,
                       viewBoxWidth: Float,
                       viewBoxHeight: Float): Observable<String> {
        return Observable.fromCallable {
            val count = elements.size
            // With a strategy whose frames are count + 2, ten stamps give a 12-frame movie.
            val frameCount = strategy.frames(count)
            val images = JSONObject()
            val sprites = JSONArray()
            elements.forEachIndexed { index, element ->
                val imageKey = element.iconId.toString()
                // Stamps sharing an iconId overwrite the same key with the same url, so images
                // holds one entry per distinct id.
                images.put(imageKey, iconUrl)
                // A stamp keeps its place in every frame; only its alpha changes.
                val layout = JSONObject()
                        .put("x", element.x)
                        .put("y", element.y)
                        .put("width", element.bitmap.width)
                        .put("height", element.bitmap.height)
                val frames = JSONArray()
                for (frame in 0 until frameCount) {
                    frames.put(JSONObject().put("alpha", strategy.alpha(index, count, frame)).put("layout", layout))
                }
                sprites.put(JSONObject().put("imageKey", imageKey).put("frames", frames))
            }
            val movie = JSONObject()
                    .put("viewBox", JSONObject().put("width", viewBoxWidth).put("height", viewBoxHeight))
                    .put("fps", strategy.fps)
                    .put("frames", frameCount)
            val json = JSONObject().put("movie", movie).put("images", images).put("sprites", sprites)

            // createTempFile puts a unique part between "graffiti" and ".json", so repeated
            // exports never overwrite each other; mkdirs creates any missing directories first.
            val file = File.createTempFile("graffiti", ".json", File(mTempDir).apply { mkdirs() })
            file.writeText(json.toString())
            SLog.i(TAG, "exportSvgaFile path:${file.absolutePath}")
            file.absolutePath
        }
    }
}

/*
 * Drives an IGraffitiDrawView and turns a finished drawing into uploaded data. Export is one Rx
 * chain: check the elements, write an SVGA file, upload it through ResourceProvider, optionally
 * delete the local file, then build a GraffitiData from the upload result. An error at any step
 * ends the stream. Icon setup loads a bitmap from the URL and applies it to the draw view on the
 * main thread.
 */
package com.duowan.yylove.graffitikit

import com.duowan.yylove.graffitikit.draw.IGraffitiDrawView
import com.duowan.yylove.graffitikit.entity.GraffitiData
import com.duowan.yylove.graffitikit.entity.UploadData
import com.duowan.yylove.svgaexporter.SvgaExporterFactory
import com.duowan.yylove.svgaexporter.animstrategy.AnimationStrategy
import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import com.duowan.yylove.svgaexporter.log.SLog
import com.duowan.yylove.svgaexporter.utils.FileUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class GraffitiDrawViewController(private val mGraffitiDrawView: IGraffitiDrawView) {

    internal val TAG = "GraffitiDrawViewController"

    /**
     * GraffitiController swaps in its own list here, so its release() also disposes icon loads
     * started by this class.
     */
    internal var mDisposableList = CompositeDisposable()

    /**
     * 导出svga文件并上传
     */
    fun generateSvgJson(viewBoxWidth: Float,
                        viewBoxHeight: Float,
                        mElements: List<BrushElementInfo>?,
                        strategy: AnimationStrategy,
                        iconUrl: String,
                        delAfterUpload: Boolean = true): Observable<GraffitiData> {

        SLog.i(TAG, "generateSvgJson")
        // Wrapping the check in a Single turns null or empty elements into a stream error rather
        // than a thrown exception, so subscribers see it in onError.
        return Single.create<List<BrushElementInfo>> {
            if (mElements == null || mElements.isEmpty()) {
                SLog.i(TAG, "exportSvgaFile tempElements is null")
                it.onError(Throwable("elements is null or empty "))
                return@create
            }
            it.onSuccess(mElements)
        }
                .flatMapObservable { elements ->
                    SLog.i(TAG, "generateSvgJson 111")
                    SvgaExporterFactory.exportSvgaFile(elements, strategy, iconUrl, viewBoxWidth, viewBoxHeight)
                            .flatMap { ResourceProvider.instance.uploadFile(it) }
                            .flatMap {
                                // The local file is removed once the upload has returned, before
                                // the status is checked, so a failed upload still deletes it.
                                if (delAfterUpload) {
                                    FileUtils.rm(it.localPath)
                                }
                                handJustGraffitiData(elements, it)
                            }
                }
    }

    /**
     * 组装数据
     */
    internal fun handJustGraffitiData(tempElements: List<BrushElementInfo>, uploadData: UploadData): Observable<GraffitiData> {

        // Any nonzero status counts as a failed upload, and the server message is carried in the
        // error.
        if (uploadData.status != 0) {
            SLog.i(TAG, "upload file to bs2 error status:" + uploadData.status)
            return Observable.error(Throwable("upload file to bs2 error status:" + uploadData.status + ";msg:" + uploadData.msg))
        }

        SLog.i(TAG, "uploadData s:" + uploadData.url)
        // Only the first element supplies the icon id, and the count is the number of elements.
        // For example, 30 elements drawn with icon 7 give GraffitiData(7, 30, url).
        tempElements?.let { elements ->
            return Observable.just(GraffitiData(elements.get(0).iconId, elements.size, uploadData.url))
        }

        SLog.i(TAG, "generator graffiti data but mElements is null")
        return Observable.error(Throwable("generator graffiti data but mElements is null"))
    }

    fun setUpGraffitiConfig(iconId: Long, iconUrl: String, elementWidth: Int, elementHeight: Int) {
        SLog.d(TAG, "setUpGraffitiConfig: ${iconId}, url:${iconUrl}")

        // The catch only covers exceptions thrown while the load is being set up. Failures during
        // the load itself go to the subscriber's error handler.
        try {
            val disposable = ResourceProvider.instance.loadBitmap(iconUrl, elementWidth, elementHeight)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Switching to a different icon wipes the canvas. Reloading the same icon
                        // keeps the strokes already drawn.
                        if (!mGraffitiDrawView.isSameIcon(iconId)) {
                            mGraffitiDrawView.clear()
                        }
                        mGraffitiDrawView.setGraffitiElement(iconId, it)
                    }, {
                        SLog.e(TAG, "", it)
                    })
            mDisposableList.add(disposable)
        } catch (e: Exception) {
            SLog.e(TAG, "setUpGraffitiConfig error", e)
        }

    }

    fun resetCanvas() {
        mGraffitiDrawView.clear()
    }

    fun getScreenshot() = mGraffitiDrawView.getScreenshot()

    fun getScreenshot(mSDImageDir: String) = mGraffitiDrawView.getScreenshot(mSDImageDir)

}

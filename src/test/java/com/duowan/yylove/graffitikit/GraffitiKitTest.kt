/*
 * Robolectric tests drive GraffitiView through GraffitiController with real touch events, then
 * check the stamped board, the tips, the toasts and the exported JSON. setUp initialises
 * GraffitiFactory with a temporary folder and a TestHost, then shows the view in an activity. It
 * also wraps the draw view's point listener, so that board mirrors the live element list while the
 * panel still gets every update. Each helper runs the main looper and draws a frame after acting,
 * so posted work and layout are done before a test asserts. TestHost records every icon load and
 * upload so tests can check what the host was asked for.
 */
package com.duowan.yylove.graffitikit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.duowan.yylove.graffitikit.draw.GraffitiDrawView
import com.duowan.yylove.graffitikit.draw.IGraffitiDrawView
import com.duowan.yylove.graffitikit.entity.UploadData
import com.duowan.yylove.svgaexporter.animstrategy.AnimationStrategy
import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import com.duowan.yylove.svgaexporter.log.SLogger
import io.reactivex.Observable
import io.reactivex.Single
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Plays the host app: loads the icon as a blank bitmap of the asked size and "uploads" by reading the file.
 */
class TestHost : ResourceProviderCallback {
    /**
     * Each entry is "url width height"; opening tab 1 is expected to add "icon1 40 40".
     */
    val loads = mutableListOf<String>()
    /**
     * The file's text is read during the upload, because by the time the export test asserts, the
     * exported file no longer exists.
     */
    val uploads = mutableListOf<Pair<String, String>>()
    /**
     * Copied into every UploadData; 0 lets generateSvgJson succeed, and 3 makes it fail with
     * "upload file to bs2 error status:3;msg:denied".
     */
    var uploadStatus = 0

    override fun loadBitmap(url: String, width: Int, height: Int): Single<Bitmap> {
        loads.add("$url $width $height")
        return Single.just(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    }

    override fun uploadFile(localPath: String): Observable<UploadData> {
        uploads.add(localPath to File(localPath).readText())
        // Urls count uploads from 1, so the first upload reports "graffiti/1".
        return Observable.just(UploadData(uploadStatus, "denied", "graffiti/${uploads.size}", localPath))
    }
}

@RunWith(RobolectricTestRunner::class)
class GraffitiKitTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val host = TestHost()
    private val strategy = object : AnimationStrategy {
        override val fps = 20
        // Ten stamps give 12 frames.
        override fun frames(count: Int) = count + 2
        // Stamp i stays at half alpha up to frame i and is opaque after it; for sprite 3, frame 3
        // is 0.5 and frame 4 is 1.
        override fun alpha(index: Int, count: Int, frame: Int) = if (frame > index) 1f else 0.5f
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var view: GraffitiView
    private lateinit var controller: GraffitiController
    private val drawView get() = view.mGraffitiDrawView as GraffitiDrawView

    /** The board's live element list, as the panel's point listener last got it. */
    private var board: List<BrushElementInfo> = emptyList()

    @Before
    fun setUp() {
        GraffitiFactory.init(null, tmp.root.path, host)
        view = GraffitiView(activity)
        activity.setContentView(view)
        controller = GraffitiController(view)
        // The listener GraffitiView installed; delegating with by panel keeps its other callbacks
        // unchanged.
        val panel = drawView.mIPointsChange!!
        drawView.setOnPointChangeListener(object : IGraffitiDrawView.IPointsChange by panel {
            override fun onPointsChange(list: MutableList<BrushElementInfo>) {
                board = list
                panel.onPointsChange(list)
            }
        })
        // Settles the initial layout so the draw view has a size before any touch.
        idle()
    }

    /** Runs the main looper, then draws a frame, as the display would. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    private fun openTab(iconId: Long = 1) {
        // The url is "icon" followed by the id, which is how TestHost.loads and the exported
        // images are matched.
        controller.changeGiftTab(true, iconId, "icon$iconId")
        idle()
    }

    private fun touch(action: Int, x: Float, y: Float) {
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    /** Stamps count icons in rows, 30 px apart, after those on the board. */
    private fun stamp(count: Int) = repeat(count) {
        // Starts after the stamps already placed; for example, with 9 on the board the next one
        // lands at (30, 80), the first slot of the second row.
        val i = board.size
        // Only ACTION_MOVE is sent; 30 px clears the draw view's minimum gap, which the touch test
        // shows rejecting a stamp 10 px away from a 40 px icon.
        touch(MotionEvent.ACTION_MOVE, 30f + 30 * (i % 9), 30f + 50 * (i / 9))
    }

    private fun <T : View> find(id: Int) = view.findViewById<T>(id)

    private fun click(id: Int) {
        find<View>(id).performClick()
        idle()
    }

    @Test
    fun changeGiftTabLoadsTheIconAndClearsTheBoardOnlyForAnotherIcon() {
        openTab(1)
        assertTrue(controller.isGraffitiTab())
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(listOf("icon1 40 40"), host.loads)
        assertTrue(drawView.isSameIcon(1))
        stamp(2)
        // Reopening the same icon keeps both stamps.
        openTab(1)
        assertEquals(2, board.size)
        // Switching to a different icon clears the board.
        openTab(2)
        assertTrue(drawView.isSameIcon(2))
        assertTrue(board.isEmpty())
        stamp(1)
        // Closing the tab hides the view and empties the board.
        controller.changeGiftTab(false, 2, "icon2")
        assertFalse(controller.isGraffitiTab())
        assertEquals(View.GONE, view.visibility)
        assertTrue(board.isEmpty())
    }

    @Test
    fun touchesStampTheIconInsideTheViewApartAndUpToMaxCount() {
        openTab()
        view.setMaxCount(3)
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 110f, 100f) // nearer than half the icon's side
        touch(MotionEvent.ACTION_MOVE, 10f, 200f) // the icon would cross the left edge
        touch(MotionEvent.ACTION_MOVE, 130f, 100f)
        // A touch at (100, 100) with a 40 px icon gives top-left (80, 80). The move to 110 is only
        // 10 px away, below half the side (20), and the stamp at x 10 would start at -10, so only
        // (130, 100) is added, at (110, 80).
        assertEquals(listOf(80f to 80f, 110f to 80f), board.map { it.x to it.y })
        // This third stamp reaches the maximum of 3; no toast has been shown yet.
        touch(MotionEvent.ACTION_MOVE, 160f, 100f)
        touch(MotionEvent.ACTION_UP, 160f, 100f)
        assertEquals(0, ShadowToast.shownToastCount())
        touch(MotionEvent.ACTION_DOWN, 200f, 200f)
        // Only this attempt beyond the limit shows the toast, and the board stays at 3.
        touch(MotionEvent.ACTION_MOVE, 250f, 200f)
        assertEquals(3, board.size)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("涂鸦礼物最多发送3个", ShadowToast.getTextOfLatestToast())
        // A new brush does not repaint the stamps already placed, which keep their own blank icon.
        drawView.setGraffitiElement(2, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val frame = Bitmap.createBitmap(drawView.width, drawView.height, Bitmap.Config.ARGB_8888)
        drawView.draw(Canvas(frame))
        // Pixel (100, 100) lies inside the first stamp (80 to 120), and it stays transparent
        // because the stamp still holds its own blank bitmap.
        assertEquals(0, frame.getPixel(100, 100))
    }

    @Test
    fun tipsAndPriceFollowTheCountAgainstMinCount() {
        val results = mutableListOf<Pair<Long, Int>>()
        controller.onGraffitiResult = { iconId, count -> results.add(iconId to count) }
        controller.onCalculatePrice = { iconId, count -> "${iconId * count}" to "豆" }
        val tips = find<TextView>(R.id.graffiti_bottom_tips_tv)
        val notice = find<View>(R.id.graffiti_bottom_tips_notice)
        val price = find<View>(R.id.graffiti_bottom_tips_price)
        openTab(7)
        assertEquals(View.VISIBLE, notice.visibility)
        assertEquals(View.GONE, price.visibility)
        assertEquals(activity.getString(R.string.yylove_graffiti_tips, 10), tips.text.toString())
        // Opening the tab reports (0, 0) once while the board is below the minimum of 10.
        assertEquals(listOf(0L to 0), results)
        stamp(9)
        assertEquals(View.GONE, find<View>(R.id.graffiti_center_tips_view).visibility)
        // Nine stamps are still below the minimum, so no new result is reported; the centre tip is
        // already hidden.
        assertEquals(listOf(0L to 0), results)
        stamp(1)
        // At ten stamps the price is 7 × 10 = "70", taken from onCalculatePrice.
        assertEquals(activity.getString(R.string.yylove_graffiti_gift_tips, 10, "70", "豆"), tips.text.toString())
        assertEquals(View.GONE, notice.visibility)
        assertEquals(View.VISIBLE, price.visibility)
        assertEquals(7L to 10, results.last())
    }

    @Test
    fun clearCloseAndResetCanvasEmptyTheBoardAndShowTheCentreTip() {
        val centreTip = find<View>(R.id.graffiti_center_tips_view)
        var sizeAtClose = -1
        // Records the board size when the close callback runs; getting 3 shows it runs before the
        // board is cleared.
        controller.onCloseEvent = { sizeAtClose = board.size }
        openTab()
        stamp(3)
        click(R.id.graffiti_clear_btn)
        assertTrue(board.isEmpty())
        assertEquals(View.VISIBLE, centreTip.visibility)
        stamp(3)
        click(R.id.graffiti_close_btn)
        assertEquals(3, sizeAtClose)
        assertTrue(board.isEmpty())
        stamp(3)
        controller.resetCanvas()
        // resetCanvas only takes effect on the board after the looper runs.
        idle()
        assertTrue(board.isEmpty())
        assertEquals(View.VISIBLE, centreTip.visibility)
    }

    @Test
    fun generateSvgJsonExportsUploadsAndReportsTheDrawing() {
        openTab(5)
        stamp(10)
        // blockingSingle waits for export, upload and the result.
        val data = controller.generateSvgJson(strategy, "icon5").blockingSingle()
        assertEquals(listOf(5L, 10, "graffiti/1"), listOf(data.iconId, data.amount, data.graffitiUrl))
        val (path, text) = host.uploads.single()
        // Under the default call the exported file is deleted after the upload.
        assertFalse(File(path).exists())
        val json = JSONObject(text)
        val movie = json.getJSONObject("movie")
        assertEquals(drawView.width to drawView.height,
                movie.getJSONObject("viewBox").let { it.getInt("width") to it.getInt("height") })
        // fps comes from the strategy, and frames is 10 + 2.
        assertEquals(20 to 12, movie.getInt("fps") to movie.getInt("frames"))
        assertEquals("icon5", json.getJSONObject("images").getString("5"))
        val sprites = json.getJSONArray("sprites")
        assertEquals(10, sprites.length())
        val sprite = sprites.getJSONObject(3)
        assertEquals("5", sprite.getString("imageKey"))
        val frames = sprite.getJSONArray("frames")
        assertEquals(12, frames.length())
        assertEquals(0.5, frames.getJSONObject(3).getDouble("alpha"), 0.0)
        assertEquals(1.0, frames.getJSONObject(4).getDouble("alpha"), 0.0)
        val layout = frames.getJSONObject(0).getJSONObject("layout")
        // The layout is board[3]'s top-left corner plus its 40 × 40 bitmap size, identical in
        // every frame.
        assertEquals(listOf(board[3].x.toDouble(), board[3].y.toDouble(), 40.0, 40.0),
                listOf("x", "y", "width", "height").map { layout.getDouble(it) })
    }

    @Test
    fun generateSvgJsonFailsWithoutStampsAndOnARefusedUpload() {
        openTab()
        // An empty board fails before anything is exported or uploaded.
        controller.generateSvgJson(strategy, "icon1").test().assertError { it.message!!.startsWith("elements is null or empty") }
        assertTrue(host.uploads.isEmpty())
        // No temp file was written for the failed call.
        assertEquals(0, tmp.root.list()!!.size)
        stamp(10)
        host.uploadStatus = 3
        // A non-zero upload status becomes an error carrying the status and message.
        controller.generateSvgJson(strategy, "icon1").test().assertErrorMessage("upload file to bs2 error status:3;msg:denied")
    }

    @Test
    fun initHandsTheLoggerToSLogAndTheTempDirToTheExporter() {
        val lines = mutableListOf<String>()
        val dir = File(tmp.root, "exports")
        GraffitiFactory.init(object : SLogger {
            override fun d(tag: String, msg: String) { lines.add("$tag $msg") }
            override fun i(tag: String, msg: String) { lines.add("$tag $msg") }
            override fun e(tag: String, msg: String, t: Throwable?) { lines.add("$tag $msg") }
        }, dir.path, host)
        openTab()
        stamp(10)
        // With false, the exported file still exists afterwards, unlike the default call in the
        // export test.
        controller.generateSvgJson(strategy, "icon1", false).blockingSingle()
        assertTrue(lines.contains("GraffitiDrawViewController generateSvgJson"))
        val exported = File(host.uploads.single().first)
        // The export landed in the directory given to init, which is created when missing.
        assertEquals(dir, exported.parentFile)
        assertTrue(exported.exists())
    }

    @Test
    fun getScreenshotSavesTheBoardAsAPngUnderDir() {
        openTab()
        stamp(3)
        val dir = File(tmp.root, "shots")
        val file = File(GraffitiDrawViewController(drawView).getScreenshot(dir.path).blockingGet())
        assertEquals(dir, file.parentFile)
        assertTrue(file.name.endsWith(".png"))
        // Bytes 1 to 3 of any PNG file spell "PNG", per the PNG signature.
        assertEquals("PNG", String(file.readBytes(), 1, 3))
    }

    @Test
    fun xmlLimitsReachThePanelsDrawView() {
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gdv_maxCount, "4")
                .addAttribute(R.attr.gdv_minCount, "2")
                .addAttribute(R.attr.gdv_elementSpace, "1.0")
                .build()
        val draw = GraffitiView(activity, attrs).mGraffitiDrawView as GraffitiDrawView
        // The three XML attributes reach the inner draw view's maximum, minimum and element
        // spacing.
        assertEquals(Triple(4, 2, 1.0), Triple(draw.mMaxCount, draw.mMinCount, draw.mSpace))
    }

    @Test
    fun releaseDisposesAPendingIconLoad() {
        // No idle runs here, so the icon load is requested but its result is not applied before
        // release.
        controller.changeGiftTab(true, 9, "icon9")
        controller.release()
        idle()
        assertEquals(1, host.loads.size)
        // After release and idle the loaded icon was never set, even though the host saw the load.
        assertFalse(drawView.isSameIcon(9))
    }
}

/*
 * A custom View hosts the stamping tool and an eraser, sends drawing and touch to one of them, and
 * carries out the settings and capture calls of IGraffitiDrawView. It owns the stamp list and
 * passes it to BitmapGraffiti, so both work on the same elements. Max count, min count and spacing
 * come from XML attributes or setters, and BitmapGraffiti reads mMaxCount, mSpace and the last
 * stamp position straight from this view. After clear(), the next draw goes to the eraser and
 * resets the flag, so later frames draw stamps again. Screenshots are taken from the drawing cache
 * and can be saved as a timestamped PNG.
 */
package com.duowan.yylove.graffitikit.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.duowan.yylove.graffitikit.GraffitiConstant
import com.duowan.yylove.graffitikit.R
import com.duowan.yylove.graffitikit.draw.IGraffitiDrawView.IPointsChange
import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import com.duowan.yylove.svgaexporter.log.SLog
import com.duowan.yylove.svgaexporter.utils.FileUtils

import io.reactivex.Single
import io.reactivex.SingleOnSubscribe

class GraffitiDrawView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), IGraffitiDrawView {

    private val TAG = "Graffiti"
    private var mBitmapGraffiti: BitmapGraffiti? = null
    private var mEraserGraffiti: EraserGraffiti? = null
    /**
     * The same instance is handed to BitmapGraffiti, so it must be cleared in place, not
     * reassigned.
     */
    private var mGraffitiElements: MutableList<BrushElementInfo> = mutableListOf()
    var mMaxCount = GraffitiConstant.defaultMaxCount
        private set
    var mMinCount = GraffitiConstant.defaultMinCount
        private set
    var mSpace: Double = GraffitiConstant.defaultSpace
        private set
    /**
     * Centre of the last accepted stamp, written by BitmapGraffiti and used for its spacing check.
     */
    var mLastX = 0f
    var mLastY = 0f
    /**
     * Set by clear() and reset by the next onDraw; touches arriving in between go to the eraser,
     * which ignores them.
     */
    private var mCleared = false
    var mIPointsChange: IPointsChange? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        keepScreenOn = true

        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.GraffitiDrawView,
            defStyleAttr, 0
        )

        mMaxCount = typedArray.getInt(R.styleable.GraffitiDrawView_gdv_maxCount, GraffitiConstant.defaultMaxCount)
        mMinCount = typedArray.getInt(R.styleable.GraffitiDrawView_gdv_minCount, GraffitiConstant.defaultMinCount)
        // The float attribute is widened to double, and the default is narrowed to float first to
        // suit getFloat.
        mSpace = typedArray.getFloat(R.styleable.GraffitiDrawView_gdv_elementSpace, GraffitiConstant.defaultSpace.toFloat()).toDouble()
        typedArray.recycle()

        mBitmapGraffiti = BitmapGraffiti(this, mGraffitiElements)
        mEraserGraffiti = EraserGraffiti()
    }

    override fun clear() {
        mCleared = true
        mGraffitiElements.clear()
        invalidate()
        // The listener receives the emptied shared list itself.
        mIPointsChange?.onPointsChange(mGraffitiElements)
    }

    override fun isSameIcon(iconId: Long): Boolean {
        return mBitmapGraffiti?.isSameIcon(iconId) ?: false
    }

    override fun setGraffitiElement(iconId: Long, bitmap: Bitmap) {
        SLog.d(TAG, "setBitmap")
        mBitmapGraffiti?.setGraffitiElement(iconId, bitmap)
    }

    override fun setMaxCount(count: Int) {
        mMaxCount = count
    }

    override fun setMinCount(count: Int) {
        mMinCount = count
    }

    override fun setElementsSpace(space: Float) {
        mSpace = space.toDouble()
    }

    override fun getViewSize(): Pair<Int, Int> {
        // Both values are zero before the view has been laid out.
        return width to height
    }

    override fun setOnPointChangeListener(listener: IPointsChange) {
        mIPointsChange = listener
    }

    /**
     * Take screenshot
     */
    override fun getScreenshot(): Single<Bitmap> {
        return Single.create(SingleOnSubscribe<Bitmap> { emitter ->
            isDrawingCacheEnabled = true
            buildDrawingCache(true)
            var bitmap: Bitmap? = null
            drawingCache?.let {
                bitmap = Bitmap.createBitmap(it)
            }
            isDrawingCacheEnabled = false
            // If no drawing cache was available, the Single fails with an error instead of
            // emitting.
            bitmap?.let { emitter.onSuccess(it) } ?: emitter.onError(Throwable("screenshot drawing cache is null"))
        })
    }

    /**
     * Take screenshot and save image to sd card
     */
    override fun getScreenshot(mSDImageDir: String): Single<String> {
        // Saving runs only after the screenshot succeeds; a screenshot error skips the save.
        return getScreenshot().flatMap { saveImage(it, mSDImageDir) }
    }

    private fun saveImage(bitmap: Bitmap?, mSDImageDir: String): Single<String> {
        return Single.create(SingleOnSubscribe<String> { emitter ->
            val fileName = "${System.currentTimeMillis()}.png"
            val imageFileUrl = FileUtils.saveImg(bitmap, fileName, mSDImageDir, Bitmap.CompressFormat.PNG)
            // Whatever saveImg returns is emitted unchanged.
            emitter.onSuccess(imageFileUrl)
        })
    }

    override fun release() {
        clear()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            // A cleared frame runs only the eraser, so no stamps are drawn in it.
            if (mCleared) {
                mEraserGraffiti?.onDraw(canvas)
                mCleared = false
            } else {
                mBitmapGraffiti?.onDraw(canvas)
            }

        } ?: run {
            SLog.e(TAG, "onDraw canvas is null")
            super.onDraw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        SLog.d(TAG, "onTouchEvent GraffitiDrawView")
        event?.let {
            if (mCleared) {
                mEraserGraffiti?.onTouchEvent(it)
            } else {
                mBitmapGraffiti?.onTouchEvent(it)
            }

            // Consuming every non-null event keeps the move and up events of the gesture coming to
            // this view.
            return true

        } ?: let {
            SLog.d(TAG, "onTouchEvent 2")
            return super.onTouchEvent(event)
        }
    }


}

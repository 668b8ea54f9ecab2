/*
 * Stamps copies of a chosen bitmap along a touch path, adds each stamp to a list shared with the
 * owning view, and draws every stamp in that list. setGraffitiElement must be called first to pick
 * the bitmap and derive the minimum spacing; until then, touches only log an error. On each touch
 * event, the max-count toast state is updated first and the view's measured size is captured as
 * the drawing bounds. A stamp is then recorded only if it fits wholly inside those bounds and lies
 * far enough from the last stamp, whose position is kept in the view's mLastX/mLastY.
 */
package com.duowan.yylove.graffitikit.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent

import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import com.duowan.yylove.svgaexporter.log.SLog

import kotlin.math.sqrt

class BitmapGraffiti(view: GraffitiDrawView, mGraffitiElements: MutableList<BrushElementInfo>?) : ToolInterface {
    companion object {
        private const val TAG = "Graffiti_bitmap"
    }

    /**
     * When built by GraffitiDrawView this is the view's own list, so the view's clear() empties
     * the stamps drawn here.
     */
    private val mGraffitiElements: MutableList<BrushElementInfo>? = mGraffitiElements
    private var mBitmap: Bitmap? = null
    private var mDrawRangeWidth: Int = 0
    private var mDrawRangeHeight: Int = 0
    private val view: GraffitiDrawView = view
    /**
     * Minimum distance in pixels between consecutive stamp centres, e.g. an 80x60 bitmap with
     * mSpace 0.5 gives 30.
     */
    private var mMinSpace: Double = 0.0
    /**
     * True once the list is full during a gesture, so later moves in that gesture skip the
     * repeated toast.
     */
    private var mNeedIntercept: Boolean = false//Check whether event is intercept or not

    private var mIconId: Long = 0//Save the iconId added currently

    fun isSameIcon(iconId: Long): Boolean {
        return iconId == mIconId
    }

    fun setGraffitiElement(iconId: Long, bitmap: Bitmap) {
        this.mBitmap = bitmap
        mIconId = iconId
        mBitmap?.let {
            // Uses the shorter side times the view's spacing fraction; mSpace is read only here,
            // so later spacing changes apply from the next bitmap set.
            mMinSpace = if (it.width > it.height) it.height * view.mSpace else it.width * view.mSpace
        }
    }

    override fun onDraw(canvas: Canvas) {
        SLog.d(TAG, "onDraw")
        try {
            mGraffitiElements?.forEach { element ->
                // Each element stores its own bitmap and the top-left corner, already offset from
                // the touch point by half the bitmap size.
                canvas.drawBitmap(element.bitmap, element.x, element.y, null)
            }

        } catch (e: Exception) {
            SLog.e(TAG, "onDraw error", e)
        }
    }

    override fun onTouchEvent(event: MotionEvent) {
        SLog.d(TAG, "onTouchEvent BitmapGraffiti")
        handleMaxCountToast(event)
        // Measured size is zero before layout, so the bounds are read on touch and re-read while
        // either is still zero.
        if (mDrawRangeWidth <= 0 || mDrawRangeHeight <= 0) {
            //The width of the draw view
            mDrawRangeWidth = view.measuredWidth

            //The height of the draw view
            mDrawRangeHeight = view.measuredHeight
        }
        record(event.x, event.y)

    }

    private fun handleMaxCountToast(event: MotionEvent) {
        mGraffitiElements?.let {
            // When full, a toast is sent on ACTION_DOWN and on the first ACTION_MOVE that finds
            // the flag clear; other actions just set the flag, and dropping below the limit clears
            // it.
            if (it.size >= view.mMaxCount) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mNeedIntercept = true
                        view.mIPointsChange?.onToastMaxCount(view.mMaxCount)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (mNeedIntercept) {
                            return
                        } else {
                            mNeedIntercept = true
                            view.mIPointsChange?.onToastMaxCount(view.mMaxCount)
                        }
                    }

                    else -> {
                        mNeedIntercept = true
                    }
                }
            } else {
                mNeedIntercept = false
            }
        } ?: let {
            mNeedIntercept = false
        }
    }

    private fun record(x: Float, y: Float) {
        SLog.d(TAG, "record x, y")
        mBitmap?.let {
            // Integer halves, so a 51-pixel width gives 25.
            val halfBitmapWidth = it.width / 2
            val halfBitmapHeight = it.height / 2
            // Rejects any stamp whose edge would leave the view, e.g. a 50-pixel-wide bitmap
            // touched at x=20 fails because 20-25 is negative.
            if (x - halfBitmapWidth < 0 || x + halfBitmapWidth > mDrawRangeWidth
                    || y - halfBitmapHeight < 0 || y + halfBitmapHeight > mDrawRangeHeight) {
                return
            }
            //The space between adjacent elements
            val space: Double = sqrt(((x - view.mLastX) * (x - view.mLastX) + (y - view.mLastY) * (y - view.mLastY)).toDouble())
            val needDraw = space >= mMinSpace

            SLog.d(TAG, "needDraw:$needDraw")
            mGraffitiElements?.let { elements ->
                if (needDraw && elements.size < view.mMaxCount) {
                    SLog.d(TAG, "needDraw X:${x - halfBitmapWidth},Y:${y - halfBitmapHeight}")
                    val brush = BrushElementInfo(mIconId, it, x - halfBitmapWidth, y - halfBitmapHeight)
                    elements.add(brush)
                    view.invalidate()
                    view.mIPointsChange?.onPointsChange(elements)

                    // Only accepted stamps move the reference point, so spacing is taken from the
                    // last stamp, not the last touch.
                    view.mLastX = x
                    view.mLastY = y
                }
            }

        } ?: run {
            SLog.e(TAG, "record bitmap is null")
        }
    }

}

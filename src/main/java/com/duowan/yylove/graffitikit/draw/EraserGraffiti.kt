/*
 * Wipes the whole canvas to transparent on draw and ignores touch input.
 */
package com.duowan.yylove.graffitikit.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent

class EraserGraffiti : ToolInterface {
    private val mClearPaint: Paint = Paint().apply {
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun onDraw(canvas: Canvas) {
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        val id = canvas.saveLayer(0f, 0f, width, height, null, Canvas.MATRIX_SAVE_FLAG or Canvas.CLIP_SAVE_FLAG or Canvas.HAS_ALPHA_LAYER_SAVE_FLAG or Canvas.FULL_COLOR_LAYER_SAVE_FLAG or Canvas.CLIP_TO_LAYER_SAVE_FLAG)
        // The CLEAR transfer mode zeroes every pixel inside the full-size layer saved above, and
        // restoreToCount then pops that layer.
        canvas.drawRect(0f, 0f, width, height, mClearPaint)
        canvas.restoreToCount(id)
    }

    override fun onTouchEvent(event: MotionEvent) {}
}

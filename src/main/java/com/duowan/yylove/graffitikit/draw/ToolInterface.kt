/*
 * Contract for a drawing tool: render onto canvas, consume touch events.
 */
package com.duowan.yylove.graffitikit.draw

import android.graphics.Canvas
import android.view.MotionEvent

interface ToolInterface {
    fun onDraw(canvas: Canvas)
    fun onTouchEvent(event: MotionEvent)
}

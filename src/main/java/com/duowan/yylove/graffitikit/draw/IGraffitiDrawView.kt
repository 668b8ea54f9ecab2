package com.duowan.yylove.graffitikit.draw

import android.graphics.Bitmap

import com.duowan.yylove.svgaexporter.entity.BrushElementInfo

import io.reactivex.Single

interface IGraffitiDrawView {
    /**
     * Clear the drawing and return to the initial state
     */
    fun clear()

    fun isSameIcon(iconId: Long): Boolean

    fun setGraffitiElement(iconId: Long, bitmap: Bitmap)

    /**
     * Reaching this count blocks new elements and triggers onToastMaxCount on touch.
     */
    fun setMaxCount(count: Int)

    fun setMinCount(count: Int)

    /**
     * Space between adjacent elements, as a fraction of the element's shorter side
     */
    fun setElementsSpace(space: Float)

    fun getViewSize(): Pair<Int, Int>

    fun setOnPointChangeListener(listener: IPointsChange)

    interface IPointsChange {

        // Receives the view's live element list, not a copy.
        fun onPointsChange(list: MutableList<BrushElementInfo>)

        fun onToastMaxCount(count: Int)
    }

    /**
     * Take screenshot
     */
    fun getScreenshot(): Single<Bitmap>

    /**
     * Take screenshot and save image to sd card
     */
    fun getScreenshot(mSDImageDir: String): Single<String>

    /**
     * release the resource
     */
    fun release()
}

package com.duowan.yylove.svgaexporter.animstrategy

/**
 * How the exported movie animates the stamps; the library's caller hands it in.
 */
interface AnimationStrategy {
    val fps: Int

    /**
     * The movie's frame count for count elements
     */
    fun frames(count: Int): Int

    /**
     * The alpha (0 to 1) of the element at index, in drawing order, in that frame
     */
    fun alpha(index: Int, count: Int, frame: Int): Float
}

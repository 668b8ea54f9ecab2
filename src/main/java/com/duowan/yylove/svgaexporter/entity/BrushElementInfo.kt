package com.duowan.yylove.svgaexporter.entity

import android.graphics.Bitmap

/**
 * One stamp of the icon; x and y are its top-left corner in the draw view.
 */
class BrushElementInfo(val iconId: Long, val bitmap: Bitmap, val x: Float, val y: Float)

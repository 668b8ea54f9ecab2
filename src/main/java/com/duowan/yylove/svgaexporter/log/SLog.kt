package com.duowan.yylove.svgaexporter.log

import android.util.Log

/**
 * Forwards to the SLogger given to SvgaExporterFactory.init; without one, to android.util.Log.
 */
object SLog {

    internal var mLogger: SLogger? = null

    fun d(tag: String, msg: String) {
        mLogger?.d(tag, msg) ?: Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        mLogger?.i(tag, msg) ?: Log.i(tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        mLogger?.e(tag, msg, t) ?: Log.e(tag, msg, t)
    }
}

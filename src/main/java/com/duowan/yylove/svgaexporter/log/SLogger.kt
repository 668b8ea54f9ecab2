package com.duowan.yylove.svgaexporter.log

/**
 * The host's logger; SvgaExporterFactory.init hands it to SLog.
 */
interface SLogger {
    fun d(tag: String, msg: String)

    fun i(tag: String, msg: String)

    fun e(tag: String, msg: String, t: Throwable?)
}

/*
 * Sets up the SVGA exporter with the logger and temp directory, then registers the resource
 * provider callback used for uploads and icon loads.
 */
package com.duowan.yylove.graffitikit

import com.duowan.yylove.svgaexporter.SvgaExporterFactory
import com.duowan.yylove.svgaexporter.log.SLogger

object GraffitiFactory {

    fun init(log: SLogger? = null, tempDir: String, callback: ResourceProviderCallback) {

        SvgaExporterFactory.init(log, tempDir)
        ResourceProvider.instance.init(callback)
    }

}

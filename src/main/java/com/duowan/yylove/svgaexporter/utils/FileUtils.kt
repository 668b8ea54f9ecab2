package com.duowan.yylove.svgaexporter.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    fun rm(path: String) {
        File(path).delete()
    }

    /**
     * Compresses the bitmap into dir/fileName, making dir when missing, and returns the file's path.
     */
    fun saveImg(bitmap: Bitmap?, fileName: String, dir: String, format: Bitmap.CompressFormat): String {
        val file = File(File(dir).apply { mkdirs() }, fileName)
        FileOutputStream(file).use { bitmap?.compress(format, 100, it) }
        return file.absolutePath
    }
}

/*
 * Immutable upload result holding a status code, message, URL and local path.
 */
package com.duowan.yylove.graffitikit.entity

/**
 * Each field has a default, so callers may omit any; status defaults to -1.
 */
class UploadData(val status: Int = -1, val msg: String = "", val url: String = "", val localPath: String = "")

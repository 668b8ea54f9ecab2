/*
 * Lets the host app supply bitmap loading by URL and target size, plus file upload, to the
 * graffiti kit as RxJava Single and Observable streams.
 */
package com.duowan.yylove.graffitikit

import android.graphics.Bitmap
import com.duowan.yylove.graffitikit.entity.UploadData
import io.reactivex.Observable
import io.reactivex.Single

/**
 * 外部调用方资源提供接口
 */
interface ResourceProviderCallback {
    fun loadBitmap(url: String, width: Int, height: Int): Single<Bitmap>

    /**
     * 上传文件接口
     * @param localPath 文件本地路径
     */
    fun uploadFile(localPath: String): Observable<UploadData>
}

/*
 * A process-wide, lazily created singleton that forwards bitmap loading and file upload to the
 * callback given to init.
 */
package com.duowan.yylove.graffitikit

import android.graphics.Bitmap
import com.duowan.yylove.graffitikit.entity.UploadData
import io.reactivex.Observable
import io.reactivex.Single

class ResourceProvider : ResourceProviderCallback {
    /**
     * init must run before loadBitmap or uploadFile; otherwise, reading this lateinit field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCallback: ResourceProviderCallback

    companion object {
        val instance: ResourceProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ResourceProvider()
        }
    }

    fun init(changeCallback: ResourceProviderCallback) {
        mCallback = changeCallback
    }

    override fun loadBitmap(url: String, width: Int, height: Int): Single<Bitmap> {
        return mCallback.loadBitmap(url, width, height)
    }

    override fun uploadFile(localPath: String): Observable<UploadData> {
        return mCallback.uploadFile(localPath)
    }
}

// Stand-in for the com.hzy compress library, which Maven Central does not serve:
// each pass halves the image's sides and saves it as a JPEG on a worker thread, then answers on the main thread.
package com.hzy.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File

class ImageConfig(val imagePath: String, val quality: Int, val sampleSize: Int) {
    companion object {
        fun getDefaultConfig(path: String) = ImageConfig(path, 80, 2)
    }
}

class ImageCompress private constructor() {
    interface OnCompressImageCallback {
        fun onSuccess(filePath: String?)
    }

    /** answers the callback later, on the main thread */
    fun compress(context: Context, config: ImageConfig, callback: OnCompressImageCallback) = Thread {
        val options = BitmapFactory.Options().apply { inSampleSize = config.sampleSize }
        val bitmap = BitmapFactory.decodeFile(config.imagePath, options)
        val out = File(context.cacheDir, "compress_" + System.nanoTime() + ".jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, config.quality, it) }
        bitmap.recycle()
        Handler(Looper.getMainLooper()).post { callback.onSuccess(out.path) }
    }.start()

    companion object {
        private val instance = ImageCompress()

        fun get() = instance
    }
}

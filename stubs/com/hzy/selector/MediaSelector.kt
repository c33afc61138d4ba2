// Stand-in for the com.hzy selector library, which Maven Central does not serve:
// picks one image through the system's picker and hands back its file.
package com.hzy.selector

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.hzy.selector.bean.MediaSelectorFile
import com.hzy.selector.resolver.Const
import java.io.File

class MediaSelector private constructor(private val fragment: Fragment) {
    class MediaOptions {
        var showCamera = true
        var isCompress = false
        var showVideo = true
        var isCrop = false
        var maxChooseMedia = 9
    }

    private var options = MediaOptions()

    fun setMediaOptions(options: MediaOptions) = apply { this.options = options }

    fun openMediaSelectorActivity() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType(if (options.showVideo) "*/*" else "image/*")
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.maxChooseMedia > 1)
        fragment.startActivityForResult(intent, Const.CODE_REQUEST_MEDIA)
    }

    companion object {
        private var context: Context? = null

        fun with(fragment: Fragment): MediaSelector {
            context = fragment.requireContext().applicationContext
            return MediaSelector(fragment)
        }

        /** the picked file; a content uri is copied to the cache first */
        fun obtainMediaFile(data: Intent?): List<MediaSelectorFile>? {
            val uri = data?.data ?: return null
            if (uri.scheme == "file") return listOf(MediaSelectorFile(uri.path))
            val resolver = context?.contentResolver ?: return null
            val file = File(context!!.cacheDir, "media_" + System.currentTimeMillis())
            resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            return listOf(MediaSelectorFile(file.path))
        }
    }
}

/*
 * Fills an update prompt from a VersionInfo the caller must set before the view is created. The
 * update button hands downloadUrl to whichever app handles an ACTION_VIEW intent.
 */
package com.app.exchangestation.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.app.exchangestation.R
import com.app.exchangestation.model.VersionInfo
import kotlinx.android.synthetic.main.dialog_update.*

/** Tells of a new version and opens its download url. */
class UpdateDialog : DialogFragment() {
    private var versionInfo: VersionInfo? = null

    fun setVersionInfo(info: VersionInfo) {
        versionInfo = info
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null info or versionName leaves the version part empty; versionName 2.0 gives the
        // prefix, a space, then 2.0.
        tvVersionName.text = "发现新版本 ${versionInfo?.versionName ?: ""}"
        tvNotes.text = versionInfo?.notes
        btnUpdate.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo?.downloadUrl)))
        }
    }
}

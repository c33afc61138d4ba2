// Stand-in for the com.hzy loading dialog library, which Maven Central does not serve: a spinner and a message.
package com.hzy.views.loading

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadingDialog(context: Context) : Dialog(context) {
    class Builder(private val context: Context) {
        private var cancelOutside = true
        private var message = ""

        fun cancelOutside(cancel: Boolean) = apply { cancelOutside = cancel }

        fun setMessage(message: String) = apply { this.message = message }

        fun create() = LoadingDialog(context).apply {
            val layout = LinearLayout(context)
            layout.setPadding(48, 48, 48, 48)
            layout.addView(ProgressBar(context))
            layout.addView(TextView(context).apply { text = message; setPadding(32, 0, 0, 0) })
            setContentView(layout)
            setCanceledOnTouchOutside(cancelOutside)
        }
    }
}

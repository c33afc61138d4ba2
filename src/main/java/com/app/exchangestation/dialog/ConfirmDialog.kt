/*
 * Shows a dialog with a title, a message and one confirm button, filled from values the caller
 * sets before showing it. onViewCreated copies them into the views once, so later changes don't
 * appear. The message is centred only when isCenterShowMessage(true) was called.
 */
package com.app.exchangestation.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.app.exchangestation.R
import kotlinx.android.synthetic.main.dialog_confirm.*

class ConfirmDialog : DialogFragment() {
    var confirm: String? = null
    var message: String? = null
    private var title: String? = null
    private var centerMessage = false
    private var confirmClickListener: View.OnClickListener? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun isCenterShowMessage(center: Boolean) {
        centerMessage = center
    }

    fun setConfirmClickListener(listener: View.OnClickListener) {
        confirmClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvTitle.text = title
        tvMessage.text = message
        if (centerMessage) tvMessage.gravity = Gravity.CENTER
        tvConfirm.text = confirm
        // A click goes only to the caller's listener, and nothing here dismisses the dialog.
        tvConfirm.setOnClickListener(confirmClickListener)
    }
}

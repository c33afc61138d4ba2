/*
 * Toast helpers. The plain forms show text with a short duration unless one is given.
 * centerShowWithGreyBg builds its own white text view on a translucent grey background and centres
 * it on screen.
 */
package com.app.exchangestation.util

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/**
 * Without this name, the extension and toast(String, Context) would compile to the same JVM method
 * signature.
 */
@JvmName("toastText")
fun String.toast(context: Context) = toast(this, context)

fun toast(text: String, context: Context) = toast(text, context, Toast.LENGTH_SHORT)

fun toast(text: String, context: Context, duration: Int) = Toast.makeText(context, text, duration).show()

fun centerShowWithGreyBg(context: Context, text: String) {
    val view = TextView(context)
    view.text = text
    view.textSize = 18f
    view.setTextColor(Color.WHITE)
    view.setBackgroundColor(Color.parseColor("#B3333333"))
    // Padding is in raw pixels, so it looks smaller on denser screens.
    view.setPadding(40, 24, 40, 24)
    val toast = Toast(context)
    toast.view = view
    toast.duration = Toast.LENGTH_SHORT
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

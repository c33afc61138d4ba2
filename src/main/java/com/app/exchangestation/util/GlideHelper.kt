/*
 * Loads a URL into an ImageView through Glide, tied to the given context's lifecycle. The first
 * form shows the placeholder while loading and again if loading fails.
 */
package com.app.exchangestation.util

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

object GlideHelper {
    fun loadImage(context: Context, url: String, placeholder: Int, imageView: ImageView) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }
}

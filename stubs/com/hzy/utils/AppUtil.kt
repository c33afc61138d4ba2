// Stand-in for the com.hzy utils library, which Maven Central does not serve.
package com.hzy.utils

import android.content.Context

object AppUtil {
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}

// Stand-in for com.jaeger.library.StatusBarUtil, which Maven Central does not serve: sets the window's status bar flags.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarUtil {
    fun setTranslucent(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    fun setTranslucentForImageView(activity: Activity, alpha: Int, needOffsetView: View?) {
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        activity.window.statusBarColor = Color.argb(alpha, 0, 0, 0)
        // The view only has its padding set to zero here. The library instead moves the view down
        // by the status bar's height so that it clears the bar.
        needOffsetView?.setPadding(0, 0, 0, 0)
    }

    fun setTranslucentForImageViewInFragment(activity: Activity, alpha: Int, needOffsetView: View?) =
        setTranslucentForImageView(activity, alpha, needOffsetView)

    fun setLightMode(activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}

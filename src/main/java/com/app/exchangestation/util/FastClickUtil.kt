/*
 * Keeps one click clock for every caller, so a click on one view can make a click on another count
 * as fast.
 */
package com.app.exchangestation.util

import android.os.SystemClock

object FastClickUtil {
    private const val MIN_DELAY_TIME = 500L
    /**
     * Starting at minus 500 means the first click is never fast: at now 0 the gap is exactly 500,
     * which is not below the limit.
     */
    private var lastClickTime = -MIN_DELAY_TIME

    /** true when this click comes within [MIN_DELAY_TIME] ms of the last one */
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = now - lastClickTime < MIN_DELAY_TIME
        lastClickTime = now
        return fast
    }
}

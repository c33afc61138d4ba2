// Stand-in for the com.hzy navigation library, which Maven Central does not serve.
package com.hzy.navigation.util

import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

object ViewPagerUtil {
    /** smooth false: the pager jumps to a page at once instead of scrolling to it */
    fun setViewPagerScrollSpeed(viewPager: ViewPager, smooth: Boolean) {
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(viewPager, object : Scroller(viewPager.context) {
            override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) =
                super.startScroll(startX, startY, dx, dy, if (smooth) duration else 0)
        })
    }
}

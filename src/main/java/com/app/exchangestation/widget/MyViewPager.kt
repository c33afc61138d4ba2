/*
 * Returns false from both touch hooks, so the pager never takes a gesture from its children and
 * never reacts to one left for it; the pages still get their own touches.
 */
package com.app.exchangestation.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager that pages only when told to, never on a swipe. */
class MyViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    override fun onTouchEvent(ev: MotionEvent?) = false

    override fun onInterceptTouchEvent(ev: MotionEvent?) = false
}

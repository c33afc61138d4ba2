/*
 * Builds its two text views in code inside a FrameLayout instead of inflating a layout. Their
 * starting texts come from the titleText and rightText XML attributes. setTitle and
 * setRightClickListener change them later.
 */
package com.app.exchangestation.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.app.exchangestation.R

/** A title bar: the title in the middle and an optional button on the right. */
class TitleView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val title = TextView(context)
    private val right = TextView(context)

    init {
        setBackgroundColor(Color.WHITE)
        title.textSize = 18f
        title.setTextColor(Color.parseColor("#333333"))
        right.setTextColor(Color.parseColor("#656565"))
        right.setPadding(32, 0, 32, 0)
        right.gravity = Gravity.CENTER
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The right view fills the bar's height, so its whole strip takes the click.
        addView(right, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        // This is 48 dp in pixels: at density 2.0 the bar is at least 96 px tall.
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleView)
        // An attribute that is left out gives null, which the TextView shows as empty.
        title.text = a.getString(R.styleable.TitleView_titleText)
        right.text = a.getString(R.styleable.TitleView_rightText)
        a.recycle()
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setRightClickListener(listener: View.OnClickListener) = right.setOnClickListener(listener)
}

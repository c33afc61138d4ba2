/*
 * Sets the start order for every screen: onCreate sets the content view from initLayout and only
 * then calls initView, so subclasses can use their views inside initView.
 */
package com.app.exchangestation.base

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    abstract fun initLayout(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initLayout())
        initView(savedInstanceState)
    }

    /** the views the layouts hold are there: callers get them without a null check */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!
}

/*
 * Home tab fragments built on BaseFragment. MainFragment's entries post MessageEvent values on the
 * default EventBus instead of navigating themselves, so a tap does something only if a subscriber
 * is registered. StrategyFragment only shows its layout.
 */
package com.app.exchangestation.fragment

import com.app.exchangestation.R
import com.app.exchangestation.base.BaseFragment
import com.app.exchangestation.eventbus.MessageEvent
import kotlinx.android.synthetic.main.fragment_main.*
import org.greenrobot.eventbus.EventBus

/** The home page: its entries lead to the strategy page (event 4) and the points mall (event 6). */
class MainFragment : BaseFragment() {
    override fun initLayout() = R.layout.fragment_main

    override fun initView() {
        tvStrategy.setOnClickListener { EventBus.getDefault().post(MessageEvent(4, null)) }
        tvPointsMall.setOnClickListener { EventBus.getDefault().post(MessageEvent(6, null)) }
    }
}

class StrategyFragment : BaseFragment() {
    override fun initLayout() = R.layout.fragment_strategy

    override fun initView() {
    }
}

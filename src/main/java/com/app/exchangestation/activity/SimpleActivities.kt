/*
 * Gives several screens one shared layout. TitleActivity inflates it and puts the title passed to
 * its constructor into the bar. Each subclass fixes that title in a no-argument constructor, which
 * the system needs to create it. AboutUsActivity adds the app name and version to the content
 * text, and SettingActivity shows a logout button.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.util.CacheUtil
import kotlinx.android.synthetic.main.activity_simple.*
import org.greenrobot.eventbus.EventBus

/** A screen that shows its title; the screens below add to it. */
open class TitleActivity(private val title: String) : BaseActivity() {
    override fun initLayout() = R.layout.activity_simple

    override fun initView(savedInstanceState: Bundle?) = titleView.setTitle(title)
}

class FeedbackActivity : TitleActivity("意见反馈")

class NoticeMessageActivity : TitleActivity("常见问题")

class ScoreRecordActivity : TitleActivity("积分明细")

class ShippingAddressActivity : TitleActivity("收货地址")

class AboutUsActivity : TitleActivity("关于我们") {
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Reads the installed versionName: with versionName 1.4 the text is the app name, a line
        // break, then v1.4.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        tvContent.text = "${getString(R.string.app_name)}\nv$versionName"
    }
}

class SettingActivity : TitleActivity("设置") {
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        btnLogout.visibility = View.VISIBLE
        btnLogout.setOnClickListener {
            CacheUtil.clearStringData(this, "user")
            CacheUtil.clearStringData(this, "jwt")
            // Logout runs in this order: both cached keys are removed, event type 7 is posted to
            // any live subscribers, then the login screen opens and this one closes.
            EventBus.getDefault().post(MessageEvent(7, null))
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}

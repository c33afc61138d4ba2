/*
 * Signs a user in with mobile and password. A click on the login button checks that both fields
 * are filled, then sends them to the server's login call off the main thread and handles the
 * answer back on it. An answer with code 0 caches the jwt and the user JSON through CacheUtil,
 * then opens MainActivity and closes this screen. Any other code shows the server's msg. A failed
 * request shows an HTTP error's body, or a no-network message for any other error.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    override fun initLayout() = R.layout.activity_login

    override fun initView(savedInstanceState: Bundle?) {
        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        // Only the mobile is trimmed, so a password made only of spaces passes the empty check and
        // is sent as typed.
        val mobile = etMobile.text.toString().trim()
        val password = etPassword.text.toString()
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
            toast("请输入手机号和密码", this)
            return
        }
        HttpUtil.apiService.login(mobile, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val jsonObject = JSON.parseObject(it.string())
                if (jsonObject.getIntValue("code") == 0) {
                    val data = jsonObject.getJSONObject("data")
                    CacheUtil.putString(this, "jwt", data.getString("jwt"))
                    CacheUtil.putString(this, "user", data.getString("user"))
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    toast(jsonObject.getString("msg"), this)
                }
            }, {
                toast(if (it is HttpException) it.response().errorBody()?.string() ?: "" else "似乎没网了，请检查您的网络设置", this)
            })
    }
}

/*
 * Drives the login screen under Robolectric against a local API server, which each test instance
 * starts and which is stopped after each test. Each test fills in the mobile and password fields
 * and taps the login button. It then checks the latest toast, whether a jwt and user were cached,
 * and which activity, if any, was started next.
 */
package com.app.exchangestation.activity

import com.app.exchangestation.click
import com.app.exchangestation.context
import com.app.exchangestation.loginOnServer
import com.app.exchangestation.model.User
import com.app.exchangestation.nextStarted
import com.app.exchangestation.startServer
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.waitFor
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * JUnit builds a new instance for every test, so every test gets its own server, and stop()
     * releases it before the next one starts.
     */
    private val server = startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun emptyPasswordIsRefusedWithoutRequest() {
        val login = Robolectric.setupActivity(LoginActivity::class.java)
        login.etMobile.setText("13800000001")
        click(login.btnLogin)
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast())
        // Gives a request time to finish and cache a jwt, had one been sent, so that the null
        // check proves no login request was made.
        Thread.sleep(300)
        assertNull(CacheUtil.getString(context, "jwt"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun loginCachesJwtAndUserAndOpensMain() {
        val login = Robolectric.setupActivity(LoginActivity::class.java)
        login.etMobile.setText("13800000002")
        login.etPassword.setText("secret")
        click(login.btnLogin)
        waitFor("main") { login.isFinishing }
        nextStarted(login, MainActivity::class.java)
        assertEquals("13800000002", CacheUtil.getObject(context, "user", User::class.java)!!.mobile)
        // The login route issues a UUID with its dashes removed, which is 32 characters long.
        assertEquals(32, CacheUtil.getString(context, "jwt")!!.length)
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        // Registers this mobile first, so the later login with a different password meets an
        // existing account and gets the password error instead of creating one.
        loginOnServer("13800000003")
        val login = Robolectric.setupActivity(LoginActivity::class.java)
        login.etMobile.setText("13800000003")
        login.etPassword.setText("b")
        click(login.btnLogin)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertNull(shadowOf(login).nextStartedActivity)
    }
}

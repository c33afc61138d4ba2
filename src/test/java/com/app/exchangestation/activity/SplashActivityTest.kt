/*
 * Covers how the splash screen hands over without any server. After the countdown or a skip it
 * opens login or main, depending on whether a user is cached. A tap on the splash image opens its
 * link with the cached jwt. When loadPageFrom is 20, the ad path is taken. All inputs are written
 * to the cache before the activity starts.
 */
package com.app.exchangestation.activity

import android.Manifest
import android.os.Looper
import android.view.View
import com.app.exchangestation.click
import com.app.exchangestation.context
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.nextStarted
import com.app.exchangestation.util.CacheUtil
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun handsOverToLoginWithoutUserAfterCountdown() {
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        // Advancing the main looper by three seconds lets the countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        nextStarted(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun handsOverToMainWithUserOnSkip() {
        CacheUtil.putObject(context, "user", User().apply { userId = "u1" })
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        // Tapping the countdown skips the wait, and the cached user sends the hand-over to main.
        click(splash.tvCountdown)
        nextStarted(splash, MainActivity::class.java)
    }

    @Test
    fun tapOnImageOpensMainAndItsPageWithJwt() {
        // innerLink 1 with a cached jwt makes the tap add jwt to the link. The link already has a
        // query, so it is joined with &, and x=1 becomes x=1&jwt=J.
        CacheUtil.putObject(context, "splash", Splash().apply { goToUrl = "https://exchange.example/a?x=1"; innerLink = 1 })
        CacheUtil.putString(context, "jwt", "J")
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        click(splash.bgImage)
        val web = nextStarted(splash, WebViewActivity::class.java)
        assertEquals("https://exchange.example/a?x=1&jwt=J", web.getStringExtra("url"))
        // Main is expected as the next started activity after the web page, so the splash hands
        // over as well.
        nextStarted(splash, MainActivity::class.java)
    }

    @Test
    fun splashAdPathAsksPermissionsAndFallsBackToLocalSplashWhenNoAd() {
        // loadPageFrom 20 selects the ad path. The permissions are granted up front so that this
        // path goes past its permission request.
        CacheUtil.putInt(context, "loadPageFrom", 20)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        // With no ad available the screen toasts, shows its own countdown, and then hands over to
        // login because no user is cached.
        assertEquals("没有广告", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, splash.tvCountdown.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        nextStarted(splash, LoginActivity::class.java)
    }
}

/*
 * Checks MainActivity after a fresh login on the local server: page switching by bottom menu and
 * EventBus, the update dialog, caching of settings and splash, exit on a double back press, and
 * the points-mall web page. Tests change the server's settings object before start(), so the
 * requests the activity makes on startup already see the new values. These requests answer
 * asynchronously, so results that land in the cache or the fragment manager are polled with
 * waitFor.
 */
package com.app.exchangestation.activity

import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.app.exchangestation.R
import com.app.exchangestation.context
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.loginOnServer
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.dranero.reward.ads.EmarFragment
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.startServer
import com.app.exchangestation.waitFor
import com.app.exchangestation.widget.MyViewPager
import com.alibaba.fastjson.JSONObject
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = startServer()

    @Before
    fun login() {
        // Every test starts logged in, so the authenticated startup routes answer with data
        // instead of the not-logged-in failure.
        loginOnServer()
    }

    @After
    fun stop() = server.stop()

    private fun start(): MainActivity = Robolectric.setupActivity(MainActivity::class.java)

    /**
     * Stays null until the activity has added a dialog under this tag, which is why callers poll
     * it.
     */
    private fun updateDialog(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("updateDialog") as DialogFragment?

    @Test
    fun menuAndEventsSelectPagesAndEvent7Closes() {
        val main = start()
        val pager = main.findViewById<MyViewPager>(R.id.viewpager)
        // Choosing the mine item shows page 3. Events 4 and 6 then select pages 1 and 2, and event
        // 7 finishes the activity.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.mine_id
        assertEquals(3, pager.currentItem)
        EventBus.getDefault().post(MessageEvent(4, null))
        assertEquals(1, pager.currentItem)
        EventBus.getDefault().post(MessageEvent(6, null))
        assertEquals(2, pager.currentItem)
        EventBus.getDefault().post(MessageEvent(7, null))
        assertTrue(main.isFinishing)
    }

    @Test
    fun newerServerVersionShowsNonCancelableUpdateDialog() {
        // Sets code 2 in the version object that the checkUpdate route returns, which the test
        // expects the app to treat as newer than itself.
        server.settings.getJSONObject("version").put("code", 2)
        val main = start()
        waitFor("update dialog") { updateDialog(main) != null }
        assertFalse(updateDialog(main)!!.isCancelable)
    }

    @Test
    fun sameVersionShowsNoDialogAndCachesSettingAndSplash() {
        // loadPageFrom comes back from the settingInfo route and splash from the splash route.
        // Both end up in the cache, where they are awaited separately because they come from
        // separate requests.
        server.settings["loadPageFrom"] = 20
        server.settings["splash"] = JSONObject(mapOf("imgSrc" to "http://x/s.png", "showTimeSecond" to 5))
        val main = start()
        waitFor("splash") { CacheUtil.getObject(context, "splash", Splash::class.java) != null }
        waitFor("loadPageFrom") { CacheUtil.getInt(context, "loadPageFrom") == 20 }
        // Compared as 5L, so the Splash model holds showTimeSecond as a Long.
        assertEquals(5L, CacheUtil.getObject(context, "splash", Splash::class.java)!!.showTimeSecond)
        assertNull(updateDialog(main))
    }

    @Test
    fun noSplashOnServerClearsCachedSplashAndUnknownJwtShowsMsg() {
        // First start: the cached jwt matches no server token, so an authenticated route fails and
        // its message is toasted. Second start: the jwt is real, the default settings carry no
        // splash, and the cached splash is then removed.
        CacheUtil.putObject(context, "splash", Splash())
        CacheUtil.putString(context, "jwt", "unknown")
        start()
        waitFor("msg") { ShadowToast.getTextOfLatestToast() == "请先登录" }
        CacheUtil.putString(context, "jwt", loginOnServer())
        start()
        waitFor("splash cleared") { CacheUtil.getString(context, "splash") == null }
    }

    @Test
    fun backAsksForSecondPressWithinTwoSeconds() {
        val main = start()
        main.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // idle() runs only tasks that are already due and does not move the clock forward, so the
        // second press still falls inside the two-second window.
        shadowOf(Looper.getMainLooper()).idle()
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pointsMallShowsItsPageBacksInItFirstAndHandsDownloadsOn() {
        val main = start()
        // The mall fragment's root view is the WebView itself, so the shadow can report its loads
        // and goBack calls.
        val mall = main.supportFragmentManager.fragments.filterIsInstance<EmarFragment>().single().requireView() as WebView
        val user = CacheUtil.getObject(context, "user", User::class.java)!!
        // The userId in the expected URL comes from the user that login cached.
        assertEquals("https://reward.example/mall/index?appSecret=YOUR_AD_SECRET&userId=${user.userId}", shadowOf(mall).lastLoadedUrl)
        // Event 6 shows the mall page, so back presses first try the WebView's own history.
        EventBus.getDefault().post(MessageEvent(6, null))
        shadowOf(mall).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(mall).goBackInvocations)
        // No exit prompt appears, because goBack consumed the press.
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(mall).setCanGoBack(false)
        main.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        // Nothing listens on port 1 of localhost, so the download fails at once and the failure
        // toast is shown.
        shadowOf(mall).downloadListener.onDownloadStart("http://localhost:1/app.apk", "", "", "", 0)
        waitFor("failed download") { ShadowToast.getTextOfLatestToast() == "下载失败，请稍后再试" }
    }
}

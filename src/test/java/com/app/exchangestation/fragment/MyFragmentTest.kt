/*
 * Tests the fragment of the mine page inside MainActivity against the local API server. Each test
 * instance logs in once, builds MainActivity through a controller kept for later lifecycle steps,
 * and finds the fragment in the fragment manager. The field order matters: the server must be up
 * and the login done before the activity is built, because the fragment loads the server's user.
 * Tests read the fragment's text views, tap its entries, and check the cached user, the started
 * activities, dialogs and toasts.
 */
package com.app.exchangestation.fragment

import apiserver.ApiServer
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.app.exchangestation.R
import com.app.exchangestation.activity.AboutUsActivity
import com.app.exchangestation.activity.LoginActivity
import com.app.exchangestation.activity.MainActivity
import com.app.exchangestation.activity.SettingActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.click
import com.app.exchangestation.context
import com.app.exchangestation.dialog.ConfirmDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.loginOnServer
import com.app.exchangestation.model.User
import com.app.exchangestation.nextStarted
import com.app.exchangestation.startServer
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.waitFor
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.android.synthetic.main.activity_simple.*
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MyFragmentTest {
    private val server = startServer()
    /**
     * The returned token is used below for direct API calls and in the expected URLs.
     */
    private val jwt = loginOnServer()
    /**
     * Keeping the controller lets a test drive pause, stop and destroy later.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()
    /**
     * single() fails the test if MainActivity holds no MyFragment, or more than one.
     */
    private val mine = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()

    @After
    fun stop() = server.stop()

    /**
     * Looks the id up only inside the fragment's own view, and the !! fails the test at once if it
     * is missing.
     */
    private fun view(id: Int) = mine.requireView().findViewById<View>(id)!!

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Grants the permissions the video path needs and taps watch video. On the dialog that opens,
     * it clicks the dialog's content view (the ad) when asked to, then presses the positive
     * button. Idling the main looper runs the work queued after that.
     */
    private fun watchVideo(tapAd: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        click(view(R.id.tvSeeVideo))
        val ad = ShadowAlertDialog.getLatestAlertDialog()
        if (tapAd) shadowOf(ad).view.performClick()
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsServerUserAndReloadsItOnEvent2() {
        // A score of 0 shows that the fresh account's data has loaded.
        waitFor("user") { text(R.id.tvScore) == "当前0积分>>" }
        assertEquals(CacheUtil.getObject(context, "user", User::class.java)!!.mobile, text(R.id.tvUsername))
        assertEquals(context.getString(R.string.sign_in), text(R.id.tvSignIn))
        // Signs in straight through the API and not through the UI, so only the reload on event 2
        // can show the change. close() releases the response.
        HttpUtil.apiService.signIn(jwt).blockingFirst().close()
        EventBus.getDefault().post(MessageEvent(2, null))
        // After the reload, the button reads signed in and the streak is 1.
        waitFor("signed in") { text(R.id.tvSignIn) == context.getString(R.string.signed_in) }
        assertEquals("已持续签到1天", text(R.id.tvContinueAttendance))
    }

    @Test
    fun leavingWhileTheUserIsLoadingDropsTheAnswer() {
        waitFor("user") { text(R.id.tvScore) == "当前0积分>>" }
        // The normal server is stopped so that the slow one can bind the same port 8089 with the
        // same TLS key.
        server.stop()
        val gate = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val slow = HttpsServer.create(InetSocketAddress("127.0.0.1", 8089), 0)
        slow.httpsConfigurator = HttpsConfigurator(ApiServer.tls())
        // Each request blocks on gate, so the reload started by event 2 is still pending when the
        // activity is destroyed. answered counts down once the 500 reply is sent, even if sending
        // throws.
        slow.createContext("/") { try { gate.await(); it.sendResponseHeaders(500, -1) } finally { answered.countDown() } }
        slow.start()
        val crashes = mutableListOf<Throwable>()
        // RxJava passes errors it cannot deliver to any subscriber to this global handler, so a
        // late failure of the dropped request would be collected here.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            EventBus.getDefault().post(MessageEvent(2, null))
            // The whole lifecycle ends before the gate opens, so the server's answer arrives only
            // after the fragment is gone.
            controller.pause().stop().destroy()
            gate.countDown()
            answered.await()
            // The short sleep and the idle let any late callback on the main thread run before the
            // check that nothing was reported.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            // Frees the port and restores RxJava's default error handling whatever the outcome.
            slow.stop(0)
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun linksOpenTheirPagesWithJwt() {
        click(view(R.id.tvPointsKing))
        val intent = nextStarted(main, WebViewActivity::class.java)
        // The points-king link carries the jwt as its only query parameter.
        assertEquals("https://exchange.example/flow/app/score/top/index?jwt=$jwt", intent.getStringExtra("url"))
        // Builds WebViewActivity from that same intent to check that it loads exactly the URL it
        // was given.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(intent.getStringExtra("url"), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        click(view(R.id.tvKindRedPacket))
        val user = CacheUtil.getObject(context, "user", User::class.java)!!
        // The red-packet link carries the cached user's id instead of the jwt.
        assertEquals("https://ad.example/activity?slotId=363489&userId=${user.userId}",
            nextStarted(main, WebViewActivity::class.java).getStringExtra("url"))
    }

    @Test
    fun videoWithAdTapAddsPointsAndWithoutTapAddsNone() {
        // Without a tap on the ad, the reward is refused with a toast and nothing is requested.
        watchVideo(tapAd = false)
        assertEquals("您必须点击屏幕下方广告后才能获得积分", ShadowToast.getTextOfLatestToast())
        watchVideo(tapAd = true)
        // After a tap, addScore adds the server's videoScore setting, which the test expects to be
        // 5, and the fragment shows the new total.
        waitFor("score") { text(R.id.tvScore) == "当前5积分>>" }
        assertEquals(5, CacheUtil.getObject(context, "user", User::class.java)!!.score)
    }

    /**
     * Grants storage and camera permissions, taps the avatar, and answers the picker it started
     * with the given file. It then waits until the cached user's headImgSrc is filled in and
     * returns it.
     */
    private fun uploadAvatar(image: File): String {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        )
        click(view(R.id.ivAvatar))
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitFor("avatar") { CacheUtil.getObject(context, "user", User::class.java)!!.headImgSrc!!.isNotEmpty() }
        return CacheUtil.getObject(context, "user", User::class.java)!!.headImgSrc!!
    }

    @Test
    fun avatarUploadSetsTheUsersImage() {
        // A three-byte file is far below the size that triggers compression, so the upload keeps
        // the .png name the server takes from the file name.
        val url = uploadAvatar(File(context.cacheDir, "a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        assertTrue(url, url.startsWith("https://api.server.example:8089/avatar/") && url.endsWith(".png"))
    }

    @Test
    fun avatarOver2MbIsCompressedBeforeUpload() {
        val random = Random(1)
        // Random pixels barely compress: 1100 × 800 × 3 bytes is 2,640,000 bytes raw, and the PNG
        // stays above 2 × 1024 × 1024 = 2,097,152, which is checked below. The fixed seed makes
        // the size repeatable, and the compressed upload ends in .jpg.
        val noise = BufferedImage(1100, 800, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 1100) for (y in 0 until 800) noise.setRGB(x, y, random.nextInt())
        val image = File(context.cacheDir, "big.png").also { ImageIO.write(noise, "png", it) }
        assertTrue(image.length() > 2 * 1024 * 1024)
        val url = uploadAvatar(image)
        assertTrue(url, url.endsWith(".jpg"))
    }

    @Test
    fun companyWechatIsCopiedAndConfirmed() {
        // The tap copies the company WeChat string resource to the clipboard. The confirmation
        // dialog is added only once the main looper idles.
        click(view(R.id.tvCompanyWechat))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(context.getString(R.string.company_wechat_number), clipboard.primaryClip!!.getItemAt(0).text)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("share") is ConfirmDialog)
    }

    @Test
    fun aboutShowsVersionAndLogoutClearsCacheAndOpensLogin() {
        // The about screen shows the app name and v1.0.0 on two lines.
        assertEquals("兑换站\nv1.0.0", Robolectric.setupActivity(AboutUsActivity::class.java).tvContent.text.toString())
        val setting = Robolectric.setupActivity(SettingActivity::class.java)
        // Logout removes jwt and user from the cache, finishes the MainActivity built above, and
        // starts login from the settings screen.
        click(setting.btnLogout)
        assertNull(CacheUtil.getString(context, "jwt"))
        assertNull(CacheUtil.getString(context, "user"))
        assertTrue(main.isFinishing)
        nextStarted(setting, LoginActivity::class.java)
    }
}

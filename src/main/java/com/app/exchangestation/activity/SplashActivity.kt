/*
 * Runs the launch screen, then routes to LoginActivity when no user is cached or to MainActivity
 * otherwise. When the cached loadPageFrom value equals 20, it requests phone-state, location and
 * storage permissions and, if they are granted, fetches a SplashAD with this activity as listener.
 * Otherwise, or when no ad arrives, it shows a cached splash image with a countdown. Taps, ad
 * callbacks, timers and lifecycle methods share the closed, isAdClicked and canJump flags, which
 * are checked before leaving. skip always starts the next screen and then finishes this one.
 */
package com.app.exchangestation.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.GlideHelper
import com.app.exchangestation.util.toast
import com.hzy.permissions.LarkPermissions
import com.jaeger.library.StatusBarUtil
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import kotlinx.android.synthetic.main.activity_splash.*
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class SplashActivity : BaseActivity(), View.OnClickListener, SplashADListener {
    override fun initLayout(): Int {
        // Makes the status bar translucent so the splash content can draw under it.
        StatusBarUtil.setTranslucent(this)
        return R.layout.activity_splash
    }

    /**
     * False until the first onResume and cleared by onPause; next sets it when called while
     * paused, so the following onResume leaves at once.
     */
    private var canJump: Boolean = false
    private var splashAD: SplashAD? = null


    // 拉取广告的超时时长
    private var minSplashTimeWhenNoAD = 0

    override fun initView(savedInstanceState: Bundle?) {

        val loadPageFrom = CacheUtil.getInt(this, "loadPageFrom")
        // Only this cached value takes the ad path; tvCountdown is hidden because onADTick handles
        // timing there.
        if (loadPageFrom == 20) {
            tvCountdown.visibility = View.GONE
            LarkPermissions.requestPermission(
                this,
                object : LarkPermissions.PermissionCallback {
                    override fun goSettings() {
                        toast("请到设置中赋予该权限", this@SplashActivity)
                    }

                    override fun granted() {
                        fetchSplashAD(
                            this@SplashActivity, rvContainer, "YOUR_SPLASH_POS_ID",
                            this@SplashActivity,
                            minSplashTimeWhenNoAD
                        )
                    }

                    // Refusing the permissions closes the splash without opening another screen.
                    override fun denied() {
                        this@SplashActivity.finish()
                    }
                },
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else
            showLocalData()
    }

    private fun showLocalData() {
        tvCountdown.visibility = View.VISIBLE
        val splash = CacheUtil.getObject(this, "splash", Splash::class.java)
        // The cached splash stays up for showTimeSecond seconds, or 3 when nothing is cached.
        val stayTime = splash?.showTimeSecond ?: 3L

        bgImage.setOnClickListener(this)
        tvCountdown.setOnClickListener(this)
        GlideHelper.loadImage(
            this,
            splash?.imgSrc ?: "",
            R.mipmap.ic_splash_bg_default,
            bgImage
        )

        // After stayTime seconds it leaves on its own unless the user already skipped or opened
        // the splash link.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!closed && !isAdClicked) skip()
        }, stayTime * 1000)

        // Counts down once a second on the UI thread: with 3 it shows 3s, 2s, 1s and cancels the
        // task on the tick where time reaches 0.
        var time = stayTime
        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (time == 0L) {
                        cancel()
                        return@runOnUiThread
                    }
                    tvCountdown.text = time.toString() + "s"
                    time--
                }
            }
        }
        timer = Timer().apply { schedule(task, 0, 1000) }
    }

    private var closed = false
    private var isAdClicked = false
    private var timer: Timer? = null
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.tvCountdown -> {
                // Rapid repeat taps are ignored; closed stops the delayed handler and onADTick
                // from calling skip again.
                if (FastClickUtil.isFastClick()) return
                closed = true
                skip()
            }
            R.id.bgImage -> {
                // A tap opens a link only when a cached splash has a non-empty goToUrl.
                val splash = CacheUtil.getObject(this, "splash", Splash::class.java) ?: return
                if (TextUtils.isEmpty(splash.goToUrl)) return
                isAdClicked = true
                // MainActivity starts first and the web page on top of it, so leaving the page
                // returns to the main screen.
                Intent(this, MainActivity::class.java).run {
                    startActivity(this)
                }
                Intent(this, WebViewActivity::class.java).run {
                    // innerLink 0 adds nothing; any other value appends &jwt= and the cached token
                    // to goToUrl.
                    val jwt: String = if (splash.innerLink == 0) ""
                    else
                        "&jwt=" + CacheUtil.getString(this@SplashActivity, "jwt")
                    this.putExtra("url", "${splash.goToUrl}$jwt")
                    startActivity(this)
                }
                finish()
            }
        }
    }

    private fun skip() {
        // Turns off full-screen before the next screen starts.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        )

        val user = CacheUtil.getObject(this, "user", User::class.java)
        val intent =
            Intent(this, if (user == null) LoginActivity::class.java else MainActivity::class.java)
        startActivity(intent)
        finish()
    }


    override fun onADDismissed() {
        // Ignored when a tap or tick already closed the screen; otherwise next chooses whether to
        // leave now or on the next resume.
        if (FastClickUtil.isFastClick() || closed) return
        closed = true
        next()
    }

    override fun onNoAD(error: AdError?) {
        // Shows the ad error message, then falls back to the cached local splash.
        toast(error?.errorMsg ?: "", this)
        showLocalData()
    }

    override fun onADClicked() {

    }

    override fun onADPresent() {

    }

    override fun onADExposure() {

    }

    override fun onADLoaded(expireTimestamp: Long) {

    }

    override fun onADTick(millisUntilFinished: Long) {
        // Rounds the remaining milliseconds to whole seconds, so s becomes 0 once fewer than 500
        // ms remain (400 ms rounds to 0) and the screen leaves then.
        val s = (millisUntilFinished / 1000.0f).roundToInt()
        if (s == 0 && !closed) {
            closed = true
            skip()
        }

    }

    private fun fetchSplashAD(
        activity: Activity,
        adContainer: ViewGroup,
        posId: String,
        adListener: SplashADListener,
        fetchDelay: Int
    ) {

        // fetchAndShowIn loads the ad into adContainer, and results come back through the
        // SplashADListener methods of this activity.
        splashAD =
            SplashAD(
                activity,
                posId,
                adListener,
                fetchDelay
            )
        splashAD!!.fetchAndShowIn(adContainer)
    }

    override fun onResume() {
        super.onResume()
        // Leaves straight away when next ran while paused, because next then set canJump to true.
        if (canJump) {
            skip()
        }
        this.canJump = true
    }

    override fun onPause() {
        super.onPause()
        canJump = false
    }

    override fun onDestroy() {
        // Stops the countdown timer so its task no longer updates tvCountdown.
        timer?.cancel()
        super.onDestroy()
    }


    /**
     * If the activity has resumed, it finishes now, routing through skip only when closed is set;
     * if not, it sets canJump so the next onResume calls skip.
     */
    private fun next() {
        if (canJump) {
            if (closed) {
                skip()
            }
            this.finish()
        }
        canJump = true
    }

}

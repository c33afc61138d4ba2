/*
 * Hosts the main screen: a view pager of four fragments driven by a bottom navigation bar, plus
 * the network calls made at startup. initView registers for EventBus messages, builds the tabs,
 * then fires the splash, update-check and settings requests. The update check chains into
 * loadPopData only when no newer version exists. Every request runs on the IO scheduler, delivers
 * on the main thread, and adds its Disposable to one shared CompositeDisposable that onDestroy
 * clears. EventBus messages switch tabs or close the activity, and back presses go first to the
 * points mall page, then to a two-press exit check.
 */
package com.app.exchangestation.activity

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.dialog.UpdateDialog
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.fragment.MainFragment
import com.app.exchangestation.fragment.MyFragment
import com.app.exchangestation.fragment.StrategyFragment
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.model.VersionInfo
import com.app.exchangestation.service.ApiService
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.toast
import com.app.exchangestation.widget.MyViewPager
import com.dranero.reward.ads.EmarFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hzy.navigation.BottomNavigationBar
import com.hzy.navigation.util.ViewPagerUtil
import com.hzy.request.Request
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {
    /**
     * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
     * always prompts.
     */
    private var mExitTime: Long = 0
    /**
     * Collects every request subscription, so onDestroy can drop them all at once and no callback
     * touches the activity after it is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept after build so onMessageEvent can change the selected tab; being lateinit, it is usable
     * only once initView has assigned it.
     */
    private lateinit var builder: BottomNavigationBar.Companion.Builder
    /**
     * Held as a field because onBackPressed must let this page handle back first; it is the third
     * fragment added, so its page index is 2.
     */
    private lateinit var pointsMallFragment: EmarFragment
    override fun initView(savedInstanceState: Bundle?) {
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // initView from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The cached user may be null, in which case the fragment receives a null user id.
        val user = CacheUtil.getObject(this@MainActivity, "user", User::class.java)
        pointsMallFragment = EmarFragment.newInstance("YOUR_AD_SECRET", user?.userId)
        val viewpager = findViewById<MyViewPager>(R.id.viewpager)
        ViewPagerUtil.setViewPagerScrollSpeed(viewpager, false)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Menu items and fragments pair up by the order they are added: home 0, strategy 1, points
        // mall 2, mine 3. onMessageEvent and onBackPressed depend on these indexes.
        builder = BottomNavigationBar.Companion.Builder().with(this)
            .bottomNavigationView(bottomNavigationView)
            .viewpager(viewpager)
            .addMenuItem(
                R.id.home_id,
                getString(R.string.home),
                R.mipmap.ic_home_checked,
                R.mipmap.ic_home_unchecked
            )
            .addMenuItem(
                R.id.strategy_id,
                getString(R.string.strategy),
                R.mipmap.ic_strategy_checked,
                R.mipmap.ic_strategy_unchecked
            )
            .addMenuItem(
                R.id.points_mall_id,
                getString(R.string.points_mall),
                R.mipmap.ic_exchange_checked,
                R.mipmap.ic_exchange_unchecked
            )
            .addMenuItem(
                R.id.mine_id,
                getString(R.string.mine),
                R.mipmap.ic_mine_checked,
                R.mipmap.ic_mine_unchecked
            )
            .notCanScroll(true)
            .setMenuItemTextColor(
                ContextCompat.getColor(this, R.color.textColor),
                ContextCompat.getColor(this, R.color.color_656565)
            )
            .addFragment(MainFragment())
            .addFragment(StrategyFragment())
            .addFragment(pointsMallFragment)
            .addFragment(MyFragment())
            .offScreenPageLimit(3)
            .build()

        // The three startup requests are started one after another but do not wait for each other;
        // each reports its own failure as a toast.
        loadSplashImage()

        checkUpdate()

        getSettingInfo()
    }

    /**
     * Calls the update endpoint with the cached jwt, or an empty string when none is cached. A
     * newer version shows an update dialog; otherwise popup data is loaded next.
     */
    private fun checkUpdate() {
        val jwt = CacheUtil.getString(this, "jwt")
        val request = Request.Builder().baseUrl("https://api.server.example:8089/")
            .create(ApiService::class.java)
            .checkUpdate(jwt ?: "")
        val observable = request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(object : Observer<ResponseBody> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: ResponseBody) {
                // The body is read as text and parsed; code 0 means success, and any other code
                // shows the server's msg.
                val jsonObject = JSON.parseObject(t.string())
                val code = jsonObject.getIntValue("code")
                if (code == 0) {
                    val data = jsonObject.getString("data")
                    val versionInfo = JSON.parseObject(data, VersionInfo::class.java)
                    versionInfo?.let {
                        // Compares the server build number with the installed one. For example,
                        // server 12 against installed 11 shows the dialog, while 11 against 11
                        // goes on to loadPopData. If data parses to null, neither happens.
                        if (it.code > getVersionCode()) {
                            val updateDialog = UpdateDialog()
                            updateDialog.setVersionInfo(it)
                            // Not cancelable, so back presses and outside taps cannot dismiss it;
                            // closing it is left to the dialog itself.
                            updateDialog.isCancelable = false
                            updateDialog.show(supportFragmentManager, "updateDialog")
                        } else {
                            loadPopData()
                        }
                    }
                } else {
                    val msg = jsonObject.getString("msg")
                    msg.toast(this@MainActivity)
                }
            }

            override fun onError(e: Throwable) {
                // An HTTP error status shows the raw error body text; any other failure, such as
                // no connection, shows a fixed network message.
                if (e is HttpException) {
                    val errorBody = e.response().errorBody()
                    errorBody!!.string().toast(this@MainActivity)
                } else {
                    "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                }
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * Reads the installed build number from the package manager. It returns 0 if the lookup fails,
     * so any positive server code then counts as newer.
     */
    private fun getVersionCode(): Int {
        var versionCode = 0
        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    /**
     * Delivered on the main thread because it changes the selected tab or finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Event type 4 selects tab index 1, type 6 selects index 2 and type 7 closes the activity;
        // other types are ignored.
        when (event.eventType) {
            4 -> {
                builder.setSelectedItem(1)
            }

            6 -> {
                builder.setSelectedItem(2)
            }

            7 -> {
                finish()
            }
        }
    }

    /**
     * Reached only from checkUpdate when no update is needed. The response data is not used here;
     * only a non-zero code is reported.
     */
    private fun loadPopData() {
        val jwt = CacheUtil.getString(this, "jwt")
        val request =
            Request.Builder().baseUrl("https://api.server.example:8089/")
                .create(ApiService::class.java)
                .loadPopData(jwt ?: "")
        val observable = request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(object : Observer<ResponseBody> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: ResponseBody) {
                val jsonObject = JSON.parseObject(t.string())
                val code = jsonObject.getIntValue("code")
                if (code != 0) {
                    val msg = jsonObject.getString("msg")
                    msg.toast(this@MainActivity)
                }
            }

            override fun onError(e: Throwable) {
                if (e is HttpException) {
                    val errorBody = e.response().errorBody()
                    errorBody!!.string().toast(this@MainActivity)
                } else {
                    "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                }
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * Sends no jwt. On success it caches the data's loadPageFrom as an int; fastjson's getIntValue
     * gives 0 when the key is absent.
     */
    private fun getSettingInfo() {
        val request = Request.Builder().baseUrl("https://api.server.example:8089/")
            .create(ApiService::class.java)
            .getSettingInfo()
        val observable = request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(object : Observer<ResponseBody> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: ResponseBody) {
                val jsonObject = JSON.parseObject(t.string())
                val code = jsonObject.getIntValue("code")
                val data = jsonObject.getString("data")
                if (code == 0) {
                    val jsonObjectData = JSON.parseObject(data)
                    val loadPageFrom = jsonObjectData.getIntValue("loadPageFrom")
                    CacheUtil.putInt(this@MainActivity, "loadPageFrom", loadPageFrom)
                } else {
                    val msg = jsonObject.getString("msg")
                    msg.toast(this@MainActivity)
                }
            }

            override fun onError(e: Throwable) {
                if (e is HttpException) {
                    val errorBody = e.response().errorBody()
                    errorBody!!.string().toast(this@MainActivity)
                } else {
                    "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                }
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * Uses the shared HttpUtil service instead of building a Request. It keeps the cache in step
     * with the server: a returned Splash replaces the "splash" entry, and null data removes it.
     */
    private fun loadSplashImage() {
        val jwt = CacheUtil.getString(this, "jwt")
        val request = HttpUtil.apiService.loadSplashImage(jwt ?: "")
        val observable = request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable.subscribe(object : Observer<ResponseBody> {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(t: ResponseBody) {
                val jsonObject = JSON.parseObject(t.string())
                val code = jsonObject.getIntValue("code")
                if (code == 0) {
                    val data = jsonObject.getString("data")
                    val splash = JSON.parseObject(data, Splash::class.java)
                    if (splash != null) {
                        CacheUtil.putObject(
                            this@MainActivity,
                            "splash",
                            splash
                        )
                    } else {
                        CacheUtil.clearStringData(this@MainActivity, "splash")
                    }
                } else {
                    val msg = jsonObject.getString("msg")
                    msg.toast(this@MainActivity)
                }
            }

            override fun onError(e: Throwable) {
                if (e is HttpException) {
                    val errorBody = e.response().errorBody()
                    errorBody!!.string().toast(this@MainActivity)
                } else {
                    "似乎没网了，请检查您的网络设置".toast(this@MainActivity)
                }
            }

            override fun onComplete() {
            }
        })
    }

    /**
     * Unregisters from EventBus and clears the disposables, which cancels pending requests so
     * their callbacks do not run on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        disposables.clear()
    }

    /**
     * Offers the press to the points mall page first, then applies the two-press exit rule.
     */
    override fun onBackPressed() {
        val viewpager = findViewById<MyViewPager>(R.id.viewpager)
        val currentItem = viewpager.currentItem
        // The points mall is the third page; let it handle back navigation first
        if (currentItem == 2) {
            // The fragment returns true when it has handled the back press itself, and the
            // activity then does nothing more.
            if (!pointsMallFragment.isHidden) {
                if (pointsMallFragment.onBackPressed()) {
                    return
                }
            }
        }
        // Two presses within 2000 ms exit. A press at 10000 ms prompts and records that time; a
        // second press at 11500 ms, 1500 ms later, finishes; one at 12500 ms prompts again
        // instead.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            "再按一次退出程序".toast(this@MainActivity)
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * Supplies the layout resource, which must contain the viewpager and bottom_navigation views
     * looked up in initView and onBackPressed.
     */
    override fun initLayout(): Int {
        return R.layout.activity_main
    }
}

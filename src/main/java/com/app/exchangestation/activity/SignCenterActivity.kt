/*
 * Shows the user's check-in calendar and lets them check in for today. On start it reads the
 * cached user to set the button state. It then sets up a multi-select calendar limited to
 * 2020-01-01 through today and requests the sign record, marking each returned day as selected. A
 * tap on the button calls signIn only when the cached user has not checked in. A successful
 * check-in updates and re-caches the user, refreshes the button, may open a web page, re-fetches
 * the record so the new day is marked, and posts an EventBus event. Both requests register their
 * subscriptions in one CompositeDisposable that onDestroy clears.
 */
package com.app.exchangestation.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.app.exchangestation.R
import com.app.exchangestation.base.BaseActivity
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.model.SignRecord
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.util.centerShowWithGreyBg
import com.app.exchangestation.util.toast
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.hzy.utils.AppUtil
import com.hzy.views.loading.LoadingDialog
import com.jaeger.library.StatusBarUtil
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_sign_center.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat

class SignCenterActivity : BaseActivity(), View.OnClickListener,
    CalendarView.OnCalendarMultiSelectListener,
    CalendarView.OnMonthChangeListener {

    /**
     * Created anew on each signIn call and dismissed in both onNext and onError of that request.
     */
    private var mLoadingDialog: LoadingDialog? = null

    /**
     * Holds every request subscription so onDestroy can dispose them all at once.
     */
    private val disposables = CompositeDisposable()

    override fun initView(savedInstanceState: Bundle?) {
        toast("持续签到3、7、15、30天分别有额外奖励积分哦~", this, Toast.LENGTH_LONG)

        // The placeholder view is sized to the real status bar height because the translucent
        // status bar set below lets content draw underneath it.
        val layoutParams = fakeStatusBar.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = AppUtil.getStatusBarHeight(this)
        fakeStatusBar.layoutParams = layoutParams

        StatusBarUtil.setTranslucentForImageView(this, 0, null)
        tvSignRightNow.setOnClickListener(this)
        ivPre.setOnClickListener(this)
        ivNext.setOnClickListener(this)

        // With no cached user the button keeps the state from the layout.
        val user = CacheUtil.getObject(this, "user", User::class.java)
        if (user != null) {
            updateSignInStatus(user.hasSignToday)
        }

        initCalendar()

        getSignRecord()
    }

    private fun getSignRecord() {
        // Uses the cached jwt, or an empty string when none is stored, and observes on the main
        // thread so the calendar can be changed directly in onNext.
        val jwt = CacheUtil.getString(this, "jwt")
        HttpUtil.apiService.signRecord(jwt ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    // The body is a JSON envelope: code 0 means success with the payload as a JSON
                    // string in data, and any other code shows msg as a toast.
                    val jsonObject = JSON.parseObject(t.string())
                    val code = jsonObject.getIntValue("code")
                    if (code == 0) {
                        val data = jsonObject.getString("data")
                        val record = JSON.parseObject(data, SignRecord::class.java)
                        if (record != null) {
                            // Clearing first makes the calendar mirror the server record exactly,
                            // instead of piling up days across repeated fetches such as the
                            // refresh after signIn.
                            calendarView.clearMultiSelect()
                            calendarView.putMultiSelect(*parseCalendar(record).toTypedArray())
                        }
                    } else {
                        val msg = jsonObject.getString("msg")
                        toast(msg, this@SignCenterActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    // An HttpException carries a server response, so its error body text is shown;
                    // any other failure is reported as having no network.
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error!!, this@SignCenterActivity)
                    } else
                        toast("似乎没网了，请检查您的网络设置", this@SignCenterActivity)
                }
            })
    }

    private fun initCalendar() {
        calendarView.setOnCalendarMultiSelectListener(this)
        calendarView.setOnMonthChangeListener(this)
        // Lifts the selection cap so every signed day returned by the server can be marked at
        // once.
        calendarView.setMaxMultiSelectSize(Integer.MAX_VALUE)
        // Header format is year.month without padding, e.g. 2021.3; onMonthChange keeps it in step
        // when the user pages months.
        tvYearMonth.text = calendarView.curYear.toString() + "." + calendarView.curMonth
        // Months can be paged from January 2020 through the current month, and days after today
        // fall outside the range.
        calendarView.setRange(
            2020,
            1,
            1,
            calendarView.curYear,
            calendarView.curMonth,
            calendarView.curDay
        )
        // Posted to the view's queue so the scroll runs after the pending layout work.
        calendarView.post { calendarView.scrollToCurrent() }
    }

    /**
     * Converts each yyyy-MM-dd string through java.util.Calendar; the +1 turns its zero-based
     * MONTH into the library's month, so "2021-03-05" becomes year 2021, month 3, day 5.
     */
    private fun parseCalendar(signRecord: SignRecord): MutableList<Calendar> {
        val format = SimpleDateFormat("yyyy-MM-dd")
        return signRecord.days.map {
            val date = format.parse(it)
            Calendar().apply {
                val calendar = java.util.Calendar.getInstance()
                calendar.time = date
                this.year = calendar.get(java.util.Calendar.YEAR)
                this.month = calendar.get(java.util.Calendar.MONTH) + 1
                this.day = calendar.get(java.util.Calendar.DAY_OF_MONTH)
            }
        }.toMutableList()
    }

    override fun initLayout(): Int {
        return R.layout.activity_sign_center
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSignRightNow -> {
                // The cached user is read on every tap; without one the tap does nothing, and a
                // user already signed today sends no second request.
                val user = CacheUtil.getObject(this, "user", User::class.java) ?: return
                if (!user.hasSignToday) {
                    signIn()
                }
            }
            R.id.ivPre -> {
                calendarView.scrollToPre()
            }
            R.id.ivNext -> {
                calendarView.scrollToNext()
            }
        }
    }

    private fun signIn() {
        val jwt = CacheUtil.getString(this, "jwt")
        // cancelOutside(false) stops a touch outside the dialog from closing it while the request
        // runs.
        mLoadingDialog = LoadingDialog.Builder(this)
            .cancelOutside(false)
            .setMessage("签到中...").create()
        mLoadingDialog!!.show()
        HttpUtil.apiService.signIn(jwt ?: "").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: ResponseBody) {
                    // Dismissed before parsing, so the dialog closes whatever code the server
                    // returns.
                    mLoadingDialog?.dismiss()

                    val jsonObject = JSON.parseObject(t.string())
                    val code = jsonObject.getIntValue("code")
                    if (code == 0) {
                        val data = jsonObject.getString("data")
                        // On success data holds score, the points just earned and shown in a
                        // centred popup; sumScore, stored as the user's new score; continueSign,
                        // the streak; and an optional adUrl.
                        val jsonObjectData = JSON.parseObject(data)
                        val continueSign = jsonObjectData.getIntValue("continueSign")
                        val score = jsonObjectData.getIntValue("score")
                        val sumScore = jsonObjectData.getIntValue("sumScore")
                        val adUrl = jsonObjectData.getString("adUrl")
                        centerShowWithGreyBg(this@SignCenterActivity, "+${score}积分")
                        // Writing the updated user back lets later reads of the "user" cache,
                        // including the next tap in onClick, see today's check-in.
                        val user = CacheUtil.getObject(this@SignCenterActivity, "user", User::class.java)
                        user?.hasSignToday = true
                        user?.continueSign = continueSign
                        user?.score = sumScore
                        CacheUtil.putObject(this@SignCenterActivity, "user", user!!)
                        updateSignInStatus(user.hasSignToday)
                        //跳转积分的广告页
                        if (!TextUtils.isEmpty(adUrl)) {
                            val intent = Intent(this@SignCenterActivity, WebViewActivity::class.java)
                            intent.putExtra("url", adUrl)
                            startActivity(intent)
                        }
                        //刷新日历
                        getSignRecord()
                        // Posted after the cache write, so a subscriber reading the cached user
                        // sees the new values.
                        EventBus.getDefault().post(MessageEvent(5, null))
                    } else {
                        val msg = jsonObject.getString("msg")
                        toast(msg, this@SignCenterActivity)
                    }
                }

                override fun onError(e: Throwable) {
                    // Also dismissed on failure, so a failed request does not leave the dialog
                    // open.
                    mLoadingDialog?.dismiss()
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        toast(error!!, this@SignCenterActivity)
                    } else
                        toast("似乎没网了，请检查您的网络设置", this@SignCenterActivity)
                }
            })
    }

    private fun updateSignInStatus(hasSignToday: Boolean) {
        // Disabling clicks once signed adds a second guard to the hasSignToday check in onClick.
        tvSignRightNow.isClickable = !hasSignToday
        tvSignRightNow.text = this.getString(if (hasSignToday) R.string.signed_in else R.string.sign_in)
    }

    /**
     * Left empty: choosing a day on the calendar triggers no extra action here.
     */
    override fun onCalendarMultiSelect(calendar: Calendar?, curSize: Int, maxSize: Int) {

    }

    override fun onCalendarMultiSelectOutOfRange(calendar: Calendar?) {

    }

    /**
     * Keeps the header in the year.month form from initCalendar as months change through ivPre,
     * ivNext or swiping.
     */
    override fun onMonthChange(year: Int, month: Int) {
        tvYearMonth.text = year.toString() + "." + month
    }

    override fun onMultiSelectOutOfSize(calendar: Calendar?, maxSize: Int) {

    }

    override fun onDestroy() {
        // Disposed before super so the request callbacks stop receiving results once the activity
        // is being destroyed.
        disposables.clear()
        super.onDestroy()
    }
}

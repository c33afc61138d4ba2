/*
 * Exercises the sign-in calendar screen. Tapping sign-in against the local server is followed by
 * checks on the cached user, the button's text and clickability, the ad page opened, and which day
 * the calendar marks. Separately, the month arrows are paged to find the range they allow.
 */
package com.app.exchangestation.activity

import com.app.exchangestation.R
import com.app.exchangestation.click
import com.app.exchangestation.context
import com.app.exchangestation.loginOnServer
import com.app.exchangestation.model.User
import com.app.exchangestation.nextStarted
import com.app.exchangestation.startServer
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.waitFor
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import kotlinx.android.synthetic.main.activity_sign_center.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignCenterActivityTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * Reads CalendarView's private selected field by reflection to see which days are marked. The
     * unchecked cast takes it to be a Set of Calendar.
     */
    @Suppress("UNCHECKED_CAST")
    private fun marked(view: CalendarView) =
        CalendarView::class.java.getDeclaredField("selected").apply { isAccessible = true }.get(view) as Set<Calendar>

    @Test
    fun signingInMarksTodayUpdatesUserAndButtonAndOpensAdPage() {
        // A non-empty signAdUrl setting makes the sign-in answer carry that URL, which the
        // activity opens in WebViewActivity.
        server.settings["signAdUrl"] = "https://ad.example/sign"
        loginOnServer()
        val sign = Robolectric.setupActivity(SignCenterActivity::class.java)
        click(sign.tvSignRightNow)
        waitFor("signed") { CacheUtil.getObject(context, "user", User::class.java)!!.hasSignToday }
        val user = CacheUtil.getObject(context, "user", User::class.java)!!
        // A first sign-in gives a streak of 1. The score of 10 is whatever signBase plus the bonus
        // for day 1 add up to in the server settings.
        assertEquals(1, user.continueSign)
        assertEquals(10, user.score)
        assertEquals(context.getString(R.string.signed_in), sign.tvSignRightNow.text)
        assertFalse(sign.tvSignRightNow.isClickable)
        assertEquals("https://ad.example/sign", nextStarted(sign, WebViewActivity::class.java).getStringExtra("url"))
        val cal = sign.calendarView
        // A new Calendar with only year, month and day set is expected to equal the marked one, so
        // the set comparison relies on Calendar equality by those fields.
        val today = Calendar().apply { year = cal.curYear; month = cal.curMonth; day = cal.curDay }
        waitFor("today marked") { marked(cal) == setOf(today) }
    }

    @Test
    fun monthButtonsPageWithinRange() {
        val sign = Robolectric.setupActivity(SignCenterActivity::class.java)
        val cal = sign.calendarView
        val now = "${cal.curYear}.${cal.curMonth}"
        assertEquals(now, sign.tvYearMonth.text)
        // Next from the current month leaves the label as it was, so paging ends at this month.
        click(sign.ivNext)
        assertEquals(now, sign.tvYearMonth.text)
        click(sign.ivPre)
        // One step back shows the previous month and wraps at the year: when the current month is
        // 1, the label becomes the previous year followed by .12.
        val pre = if (cal.curMonth == 1) "${cal.curYear - 1}.12" else "${cal.curYear}.${cal.curMonth - 1}"
        assertEquals(pre, sign.tvYearMonth.text)
        click(sign.ivNext)
        assertEquals(now, sign.tvYearMonth.text)
    }
}

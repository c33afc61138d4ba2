/*
 * Lets tests drive the app by hand. Work posted to the main looper runs only when a helper idles
 * it. FastClickUtil's click clock is shared across the whole process, so the click helper resets
 * it first. Login goes through the app's own HttpUtil and blocks the test thread rather than
 * waiting on the looper.
 */
package com.app.exchangestation

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import apiserver.ApiServer
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds: the Rx answers of the API server land there. */
fun waitFor(what: String = "condition", condition: () -> Boolean) {
    // Uses a 10 s wall-clock deadline, polled every 20 ms; the final assert checks the condition
    // once more.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out waiting for $what", condition())
}

/** The clock starts anew in each test, FastClickUtil's last click time does not: forget it. */
fun resetFastClick() =
    FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -1000)

/** A click that FastClickUtil lets through. */
fun click(view: View) {
    // Setting the last click to -1000 puts it at least 1000 ms before any non-negative clock
    // reading, past the 500 ms limit.
    resetFastClick()
    // performClick returns true only when a click listener is set, so this also checks that the
    // view is wired.
    assertTrue(view.performClick())
}

fun <T : Activity> nextStarted(activity: Activity, expected: Class<T>) =
    shadowOf(activity).nextStartedActivity.also { assertTrue("$it", it.component?.className == expected.name) }

/** Logs a new user in on the API server and caches jwt and user as LoginActivity does. */
fun loginOnServer(mobile: String = "138" + System.nanoTime() % 100_000_000): String {
    // The default number is 138 plus up to eight digits of nanoTime, without padding: a remainder
    // of 4521 gives 1384521.
    val body = HttpUtil.apiService.login(mobile, "pw").blockingFirst().string()
    val data = com.alibaba.fastjson.JSON.parseObject(body).getJSONObject("data")
    CacheUtil.putString(context, "jwt", data.getString("jwt"))
    CacheUtil.putString(context, "user", data.getString("user"))
    return data.getString("jwt")
}

/** The API server stand-in, started for one test: the test stops it after. */
fun startServer(): ApiServer = ApiServer.start("stubs/server.json")

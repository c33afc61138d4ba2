/*
 * Checks two helpers. CacheUtil stores a User and returns it with every field intact, then gives
 * null once its key is cleared. FastClickUtil reports a second call within half a second as a fast
 * click.
 */
package com.app.exchangestation.util

import android.os.Looper
import com.app.exchangestation.context
import com.app.exchangestation.model.User
import com.app.exchangestation.resetFastClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun cachedObjectComesBackWholeAndClears() {
        CacheUtil.putObject(context, "user", User().apply {
            userId = "u9"; mobile = "139"; score = 12; continueSign = 3; hasSignToday = true; vip = true; vipName = "金卡"
        })
        val user = CacheUtil.getObject(context, "user", User::class.java)!!
        assertEquals(listOf("u9", "139", 12, 3, true, true, "金卡"),
            listOf(user.userId, user.mobile, user.score, user.continueSign, user.hasSignToday, user.vip, user.vipName))
        CacheUtil.clearStringData(context, "user")
        assertNull(CacheUtil.getObject(context, "user", User::class.java))
    }

    @Test
    fun secondClickWithinHalfASecondIsFast() {
        // Clears the last-click time that other tests may have left, so the first call here isn't
        // counted as fast.
        resetFastClick()
        assertFalse(FastClickUtil.isFastClick())
        assertTrue(FastClickUtil.isFastClick())
        // Robolectric's clock moves 600 ms ahead, past the half-second window, so the third call
        // counts as a new click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(FastClickUtil.isFastClick())
    }
}

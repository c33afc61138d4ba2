/*
 * Checks the server's sign-in rules through the app's ApiService. The test fixes the server clock
 * to chosen days, signs in, and compares the streak, the points earned and the running total in
 * each answer. The server starts when the test object is built. @After stops it and sets the
 * shared clock back to system time, so later tests see real time.
 */
package com.app.exchangestation

import apiserver.ApiServer
import com.alibaba.fastjson.JSON
import com.app.exchangestation.util.HttpUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/** The sign-in rules of the API server stand-in, through the app's own ApiService. */
@RunWith(RobolectricTestRunner::class)
class ApiServerRulesTest {
    private val server = startServer()

    @After
    fun stop() {
        ApiServer.clock = Clock.systemDefaultZone()
        server.stop()
    }

    @Test
    fun signInOnceADayWithStreakBonusAndRestartAfterGap() {
        val jwt = loginOnServer()
        val first = LocalDate.of(2026, 1, 1)
        fun signOn(day: Long): List<Any?> {
            val zone = ZoneId.systemDefault()
            // Noon keeps the fixed instant well inside the chosen day in the system zone.
            ApiServer.clock = Clock.fixed(first.plusDays(day).atStartOfDay(zone).plusHours(12).toInstant(), zone)
            val answer = JSON.parseObject(HttpUtil.apiService.signIn(jwt).blockingFirst().string())
            val data = answer.getJSONObject("data") ?: return listOf(answer.getString("msg"))
            return listOf(data.getIntValue("continueSign"), data.getIntValue("score"), data.getIntValue("sumScore"))
        }
        assertEquals(listOf(1, 10, 10), signOn(0))
        assertEquals(listOf("今天已经签到过了"), signOn(0))
        assertEquals(listOf(2, 10, 20), signOn(1))
        assertEquals(listOf(3, 30, 50), signOn(2))
        // Day 3 is skipped, so on day 4 the streak starts again at 1 and earns 10, while the total
        // keeps growing to 60.
        assertEquals(listOf(1, 10, 60), signOn(4))
    }
}

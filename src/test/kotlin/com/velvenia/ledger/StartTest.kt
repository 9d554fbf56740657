/*
 * Checks first-run data and the launch flow. ensureReady must leave one user with a 9-digit id and
 * one default book with stock accounts and categories, even when run twice. Consent is asked only
 * on the first launch, and the 20:00 reminder posts at most once and not after a check-in. Setup
 * and database access come from LedgerTest.
 */
package com.velvenia.ledger

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The second ensureReady must add no book, category or user, which the last three assertions
     * check.
     */
    @Test fun firstRunLeavesOneUserOneBookAndDefaults() = runBlocking {
        ensureReady(dao, app)
        val users = Prefs.users(app)
        assertEquals(1, users.size)
        // Nine digits with a non-zero first digit, such as 123456789.
        assertTrue(Prefs.userId(app).matches(Regex("[1-9][0-9]{8}")))
        val book = dao.bookList().single()
        assertEquals("日常账本", book.name)
        assertEquals(listOf("现金", "微信", "支付宝", "银行卡", "信用卡"), dao.accountList(book.id).map { it.name })
        val cats = dao.categoryList(book.id)
        assertTrue(cats.any { it.flow == "expense" && it.name == "餐饮" } && cats.any { it.flow == "income" && it.name == "工资" })
        ensureReady(dao, app)
        assertEquals(1, dao.bookList().size)
        assertEquals(cats.size, dao.categoryList(book.id).size)
        assertEquals(1, Prefs.users(app).size)
    }

    @Test fun consentThenLaunchThenTabsAndNextStartSkipsConsent() {
        // consent = false skips setting consent and waiting for the tabs, so the consent screen
        // shows.
        val first = start(rule, consent = false)
        rule.onNodeWithText("同意并开始使用").performClick()
        rule.waitText("统计")
        rule.onNodeWithText("我的").assertExists()
        first.close()
        // A relaunch after agreeing must go straight to the tabs.
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitText("统计")
        rule.onNodeWithText("同意并开始使用").assertDoesNotExist()
    }

    @Test fun eveningAlarmRemindsOnceWithoutCheckIn() {
        // Granting the notification permission lets the receiver post under the shadow app.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // counted before the start, which itself reminds when it runs after 20:00
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = notes.allNotifications.size
        start(rule)
        // Starting the app schedules an alarm whose local hour must be 20.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(20, java.util.Calendar.getInstance().apply { timeInMillis = alarm!!.triggerAtTime }.get(java.util.Calendar.HOUR_OF_DAY))
        RemindReceiver().onReceive(app, Intent())
        // A second receive on the same day must not post again, so the count rises by exactly one.
        RemindReceiver().onReceive(app, Intent())
        assertEquals(before + 1, notes.allNotifications.size)
        Prefs.checkIn(app)
        // Even with the remind day cleared, the check-in alone must stop the next receive from
        // posting.
        Prefs.setRemindDay(app, "")
        RemindReceiver().onReceive(app, Intent())
        assertEquals(before + 1, notes.allNotifications.size)
    }
}

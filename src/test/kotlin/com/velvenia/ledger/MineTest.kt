/*
 * UI tests for the 我的 tab: profile rename, books, membership plans, check-in points, invites,
 * themes and medals. Helpers open the tab, scroll text into view and type into the single text
 * field. until polls for up to 60 s while idling the main looper, and seen uses it to wait for
 * text. Results are checked against Prefs and the dao.
 */
package com.velvenia.ledger

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MineTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun mine() { rule.onNodeWithText("我的").performClick(); seen("我的账本") }
    /**
     * Scrolls the scrollable container until the text can be reached, then returns its node.
     */
    private fun shown(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }
    private fun back() = rule.onAllNodesWithText("‹ 返回").onFirst().performClick()
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /** Model flows and actions resume on the main looper, which waitUntil alone does not run; polls gently so Room's threads get on. */
    private fun until(done: () -> Boolean) = rule.waitUntil(60_000) { Thread.sleep(50); rule.waitForIdle(); done() }
    private fun seen(text: String, substring: Boolean = false) = until { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Day key of today shifted by n days, the form vipUntil is compared in.
     */
    private fun daysOn(n: Int) = dayKey(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, n) }.timeInMillis)

    @Test fun renameShowsOnMineAndInUsersBlankKeepsOld() {
        start(rule); mine()
        rule.onNodeWithText(Prefs.name(app)).performClick()
        type("小林"); rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("小林").assertExists()
        assertEquals("小林", Prefs.users(app).single { it.first == Prefs.userId(app) }.second)
        rule.onNodeWithText("小林").performClick()
        // A blank name is ignored: both the shown name and the users list keep 小林.
        type("  "); rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("小林").assertExists()
        assertEquals("小林", Prefs.name(app))
        assertEquals("小林", Prefs.users(app).single { it.first == Prefs.userId(app) }.second)
    }

    @Test fun newBookNeedsVipThenCopiesOpenAccountsIsSelectedAndDeletes() {
        start(rule); mine()
        val first = selectedBook()
        // Archives the first account so the copy below can be shown to leave it out.
        runBlocking { dao.accountList(first.id).first().let { dao.insertAccount(it.copy(archived = true)) } }
        shown("新建账本").performClick()
        // Without membership, 新建账本 leads to the plan list; buying the season plan unlocks it.
        seen("季度")
        rule.onNodeWithText("季度").performClick(); rule.onNodeWithText("开通").performClick()
        back()
        shown("新建账本").performClick()
        type("旅行"); rule.onNodeWithText("确定").performClick()
        until { Prefs.bookId(app) != first.id }
        assertEquals("旅行", selectedBook().name)
        runBlocking {
            // The new book gets the first book's open accounts, by name and in the same order.
            assertEquals(dao.accountList(first.id).filter { !it.archived }.map { it.name }, dao.accountList(Prefs.bookId(app)).map { it.name })
        }
        shown("旅行")
        rule.onAllNodesWithText("删除")[1].performClick()
        rule.onNodeWithText("确定").performClick()
        // After the selected book is deleted, the selection falls back to the first book, and only
        // that book remains.
        until { Prefs.bookId(app) == first.id }
        assertEquals(listOf(first.id), runBlocking { dao.bookList() }.map { it.id })
    }

    @Test fun seasonPlanGivesNinetyDaysOnConfirmOnly() {
        start(rule); mine()
        rule.onNodeWithText("升级为会员").performClick()
        rule.onNodeWithText("季度").performClick()
        rule.onNodeWithText("取消").performClick()
        // Cancelling the dialog grants nothing.
        assertFalse(Prefs.isVip(app))
        rule.onNodeWithText("季度").performClick()
        rule.onNodeWithText("开通").performClick()
        seen("会员使用中")
        assertTrue(Prefs.isVip(app))
        // The season plan runs 90 days from today.
        assertEquals(daysOn(90), Prefs.vipUntil(app))
        rule.onNodeWithText("年度").performClick(); rule.onNodeWithText("开通").performClick()
        // The year plan adds 365 days onto the existing expiry: 90 + 365 = 455.
        seen("用到 ${daysOn(455)}")
    }

    @Test fun checkInOncePerDayAndShopRefusesWithoutPoints() {
        start(rule); mine()
        rule.onNodeWithText("积分").performClick()
        rule.onNodeWithText("签到").performClick()
        seen("签到成功，积分 +10")
        rule.onNodeWithText("签到").performClick()
        // A second check-in on the same day is refused, leaving 10 points and a streak of 1.
        seen("今天已经签过了")
        assertEquals(10, Prefs.points(app)); assertEquals(1, Prefs.streak(app))
        rule.onNodeWithText("一日会员").performScrollTo().performClick()
        // 10 points fall short of the 80 needed, and nothing is spent or granted.
        seen("积分不够，一日会员需要 80 积分")
        assertEquals(10, Prefs.points(app)); assertFalse(Prefs.isVip(app))
    }

    @Test fun inviteRefusesBadIdsThenGivesSevenDaysOnce() {
        ready()
        val me = Prefs.userId(app)
        // A second registered user, with an id different from this one, for the invite to name.
        val friend = freshId(listOf(me)).also { Prefs.addUser(app, it, "小王") }
        start(rule); mine()
        rule.onNodeWithText("邀请好友").performClick()
        fun claim(id: String, says: String) {
            type(id); rule.onNodeWithText("领取邀请奖励").performClick(); seen(says, substring = true)
        }
        claim(me, "这是你自己的账号")
        claim("12345", "账号是 9 位数字")
        // A nine-digit id that no registered user has is refused as unknown.
        claim(freshId(listOf(me, friend)), "没有这个账号")
        assertFalse(Prefs.isVip(app))
        claim(friend, "邀请成功")
        seen("已邀请 1 位", substring = true)
        claim(friend, "这个好友已经邀请过了")
        // The repeated invite added nothing: the expiry is 7 days out, not 14.
        assertEquals(daysOn(7), Prefs.vipUntil(app))
    }

    @Test fun skinRepaintsHeaderAndColourNeedsUnlock() {
        start(rule); mine()
        shown("主题").performClick()
        rule.onNodeWithText("港").performClick()
        assertEquals("harbor", Prefs.themeSkin(app))
        back()
        // The header is found by its content description, which names the harbor skin.
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("皮肤：港"))
        shown("主题").performClick()
        rule.onNodeWithText("墨青").performClick()
        seen("更改颜色需要会员", substring = true)
        // Changing colour needs membership, so the theme id stays sea.
        assertEquals("sea", Prefs.themeId(app))
        rule.onNodeWithText("去积分").performClick()
        seen("签到")
    }

    @Test fun daysMedalCountsDistinctDays() {
        ready()
        runBlocking {
            // One hour into today, so this row and the one a minute later fall on the same day.
            val at = startOfDay(System.currentTimeMillis()) + 3_600_000L
            listOf(at, at + 60_000L, at - 2 * 86_400_000L).forEach {
                dao.insertEntry(Entry(newId(), Prefs.bookId(app), "expense", 1200, it, "", "", "", ""))
            }
        }
        start(rule); mine()
        // Three entries on two distinct days: today twice, and once two days back.
        seen("记账 2 天 · 3 笔")
        rule.onNodeWithText("勋章").performClick()
        seen("记账天数  已点亮 1 枚")
        rule.onNodeWithText("记账笔数  已点亮 1 枚").assertExists()
    }
}

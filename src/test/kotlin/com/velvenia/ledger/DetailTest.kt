/*
 * UI tests for recording, editing, transferring, locking, trashing and browsing entries by period,
 * plus the camera permission path and the budget notice. Short helpers wrap node actions by text.
 * put writes rows straight to the dao, while entries, account, category and balance read the
 * selected book back so amounts can be asserted in cents. Tests mix form input with direct writes
 * and wait on screen text for the list to pick the direct writes up.
 */
package com.velvenia.ledger

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DetailTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun amount(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun entries() = runBlocking { dao.entryList(selectedBook().id) }
    private fun account(name: String) = runBlocking { dao.accountList(selectedBook().id).first { it.name == name } }
    private fun category(name: String) = runBlocking { dao.categoryList(selectedBook().id).first { it.name == name } }
    /**
     * Balance of a named account, computed with balanceOf over all of the selected book's entries.
     */
    private fun balance(name: String) = balanceOf(account(name), entries())
    /**
     * Limits the match to a dialog, since 删除 and 清空 also appear on the page behind it.
     */
    private fun dialogClick(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Writes an expense on 现金 and 餐饮 straight to the dao. By default it is dated now, with no
     * member, unlocked and not deleted. It returns the entry so later lines can write copies of
     * it.
     */
    private fun put(cents: Long, note: String, at: Long = System.currentTimeMillis(), member: String = "", locked: Boolean = false, deletedAt: Long = 0) =
        Entry(newId(), selectedBook().id, "expense", cents, at, note, "", account("现金").id, category("餐饮").id, member = member, locked = locked, deletedAt = deletedAt)
            .also { runBlocking { dao.insertEntry(it) } }
    private fun record(text: String) {
        click("记一笔"); rule.waitText("保存")
        amount(text); scrollClick("餐饮"); click("保存")
    }

    @Test fun recordAnExpenseAndRefuseBadInput() {
        start(rule)
        click("记一笔"); rule.waitText("保存")
        amount("23.50"); click("保存")
        // A valid amount alone does not save: a category has to be picked as well.
        rule.waitText("请选择分类")
        scrollClick("餐饮")
        // Empty, non-numeric and three-decimal amounts are each refused, and none of them writes a
        // row.
        for (bad in listOf("", "abc", "1.234")) {
            amount(bad); click("保存")
            rule.waitText("金额不对", substring = true)
        }
        assertTrue(entries().isEmpty())
        scrollClick("备注"); rule.onNode(hasSetTextAction() and hasText("写一笔备注")).performTextReplacement("写一笔备注"); click("确定")
        amount("23.50"); click("保存")
        rule.waitText("-¥23.50")
        rule.onNodeWithText(dayTitle(System.currentTimeMillis())).assertExists()
        val saved = entries().single()
        // 23.50 is stored as 2350 cents and lowers 现金 by the same amount; the member defaults to
        // this book's own member.
        assertEquals(2350L, saved.cents)
        assertEquals(-2350L, balance("现金"))
        assertEquals(Prefs.myMember(app, selectedBook().id), saved.member)
        assertEquals("", saved.note)
    }

    @Test fun cameraOpensOnceThePermissionIsGranted() {
        // answered already, so the start's notification request does not stay open in front of the camera's
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val scenario = start(rule)
        click("记一笔"); rule.waitText("保存")
        // 加照片 sits in a sideways strip, which performScrollTo would scroll instead of the form
        rule.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100f) }
        click("加照片"); click("拍照"); rule.waitForIdle()
        // Answers the activity's last permission request as granted, the way the system would
        // after the user agrees.
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.waitForIdle()
        // Drains every activity started for a result, looking for the image capture intent.
        scenario.onActivity { a -> assertTrue(generateSequence { shadowOf(a).nextStartedActivityForResult }.any { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }) }
    }

    @Test fun editAnEntryAndTransferWithFee() {
        start(rule)
        record("23.50"); rule.waitText("-¥23.50")
        click("餐饮"); rule.waitText("保存")
        // Editing the amount changes the same row: one entry remains, now 3000 cents.
        amount("30"); click("保存")
        rule.waitText("-¥30.00")
        assertEquals(3000L, entries().single().cents)
        click("记一笔"); rule.waitText("保存")
        click("转账"); amount("100"); click("保存")
        rule.waitText("请选择另一个转入账户")
        scrollClick("转入账户"); click("银行卡")
        // A 2 fee on the 100 transfer comes out of the source account: 现金 ends at −30.00 − 100.00
        // − 2.00 = −132.00, while 银行卡 gains the full 100.00.
        scrollClick("手续费"); rule.onNode(hasSetTextAction() and hasText("没有就留空")).performTextReplacement("2"); click("确定")
        click("保存")
        rule.waitUntil(5000) { entries().size == 2 }
        assertEquals(-13200L, balance("现金"))
        assertEquals(10000L, balance("银行卡"))
    }

    @Test fun deleteRestorePurgeAndLockedRowStays() {
        start(rule)
        // locked in place once its row is on screen, as an edit on another phone would
        val locked = put(800, "晚饭", member = "小王")
        val mine = put(1500, "午饭")
        rule.waitText("晚饭", substring = true)
        // The lock is written while the row is on screen, and the list redraws it with the 已锁
        // label.
        runBlocking { dao.insertEntry(locked.copy(locked = true)) }
        rule.waitText("餐饮 · 已锁")
        rule.onNodeWithText("餐饮 · 已锁").performTouchInput { swipeLeft() }
        rule.waitText("这笔已锁定"); click("知道了")
        click("餐饮 · 已锁"); rule.waitText("保存"); amount("1"); click("保存")
        rule.waitText("已锁定，不能修改", substring = true)
        // The refused edit leaves the locked row's 800 cents unchanged.
        assertEquals(800L, entries().first { it.id == locked.id }.cents)
        rule.onAllNodesWithText("‹ 返回").onFirst().performClick(); rule.waitText("餐饮 · 已锁")
        fun trashMine() {
            // The exact text 餐饮 matches only the test's own row, since the locked one reads 餐饮 ·
            // 已锁.
            rule.onNodeWithText("餐饮").performTouchInput { swipeLeft() }
            rule.waitText("删除这笔？"); dialogClick("删除")
            rule.waitUntil(5000) { rule.onAllNodesWithText("餐饮").fetchSemanticsNodes().isEmpty() }
            rule.openFromMine("回收站"); rule.waitText("午饭", substring = true)
        }
        trashMine()
        click("恢复")
        rule.waitText("回收站是空的")
        // Restoring sets deletedAt back to 0.
        assertEquals(0L, entries().first { it.id == mine.id }.deletedAt)
        rule.onAllNodesWithText("‹ 返回").onFirst().performClick(); click("明细"); rule.waitText("餐饮")
        trashMine()
        // 彻底删除 removes the row from the database rather than only marking it.
        click("彻底删除"); dialogClick("删除")
        rule.waitText("回收站是空的")
        assertTrue(entries().none { it.id == mine.id })
        // A row already in the trash (deletedAt 1), for 清空回收站 to remove.
        put(100, "旧账", deletedAt = 1)
        rule.waitText("清空回收站"); click("清空回收站"); dialogClick("清空")
        rule.waitText("回收站是空的")
        // After both purges only the locked row is left.
        assertEquals(listOf(locked.id), entries().map { it.id })
    }

    @Test fun lastMonthsEntryShowsOnlyInThePreviousPeriod() {
        val now = System.currentTimeMillis()
        val prev = period(shiftMonth(now, -1, 1), 1)
        start(rule)
        // Two days after the start of the previous period, so the row belongs to that period only.
        put(4200, "上月的账", at = prev.first + 2 * 86_400_000L)
        put(100, "这月的账")
        rule.waitText("这月的账", substring = true)
        rule.onNodeWithText("上月的账", substring = true).assertDoesNotExist()
        click("‹")
        rule.waitText(periodTitle(prev, 1))
        rule.waitText("上月的账", substring = true)
        rule.onNodeWithText("这月的账", substring = true).assertDoesNotExist()
        // The 4200 cents show as ¥42.00.
        rule.onNodeWithText("¥42.00").assertExists()
        // Opening the old entry and saving it unchanged returns to the list, which stays on the
        // previous period.
        rule.onNodeWithText("上月的账", substring = true).performClick(); rule.waitText("保存"); click("保存")
        rule.waitText("记一笔")
        rule.onNodeWithText(periodTitle(prev, 1)).assertExists()
    }

    @Test fun expensePastTheMonthsBudgetPostsANotice() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Prefs.choosePlan(app, "month", 30)
        start(rule)
        val cal = Calendar.getInstance()
        // A 100.00 budget for 餐饮 this month; Calendar.MONTH counts from 0, hence the +1.
        runBlocking { dao.insertBudget(Budget(newId(), selectedBook().id, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, category("餐饮").id, 10000)) }
        put(5000, "早饭")
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = notes.allNotifications.size
        rule.waitText("早饭", substring = true)
        // 50.00 already spent plus 60.00 makes 110.00, past the budget, and exactly one
        // notification is posted.
        record("60")
        rule.waitUntil(5000) { entries().size == 2 }
        assertEquals(before + 1, notes.allNotifications.size)
    }
}

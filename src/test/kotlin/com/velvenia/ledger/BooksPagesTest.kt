/*
 * Robolectric UI tests for the account, category, budget and recurring-bill pages, each opened
 * from 我的 through openFromMine. Each test starts the app and drives the Compose tree by visible
 * text. It then checks the stored rows through dao inside runBlocking, polling with waitUntil
 * because a click does not wait for the save. Budgets and recurring bills are first seen without
 * membership, then again after Prefs.choosePlan turns it on.
 */
package com.velvenia.ledger

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BooksPagesTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun openPage(label: String) {
        rule.openFromMine(label)
    }

    /**
     * Reads one book's account rows in list order; the pin check at the end relies on that order.
     */
    private fun accounts(book: Book) = runBlocking { dao.accountList(book.id) }

    @Test fun accountsAddBalanceArchivePin() {
        start(rule)
        val book = selectedBook()
        openPage("账户")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("添加账户"))
        rule.onNodeWithText("添加账户").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("饭卡")
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(20000) { accounts(book).any { it.name == "饭卡" } }
        val card = accounts(book).single { it.name == "饭卡" }
        // A new account gets kind cash unless another kind is picked.
        assertEquals("cash", card.kind)
        // A 30.00 expense (3000 cents) is booked on the new account straight into the database, so
        // the balance below has something to subtract.
        runBlocking { dao.insertEntry(Entry(newId(), book.id, "expense", 3000, System.currentTimeMillis(), "", "", card.id, "")) }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("饭卡"))
        rule.onNodeWithText("饭卡").performClick()
        // The second editable field holds the balance; 100 less the 30.00 already spent shows as
        // ¥70.00.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("100")
        rule.onNodeWithText("保存").performClick()
        rule.waitText("¥70.00")
        rule.onNode(hasText("停用") and hasParent(hasText("饭卡"))).performClick()
        // Archiving keeps the row: the wait passes once no unarchived 饭卡 remains, and the next
        // line can still tap it.
        rule.waitUntil(20000) { accounts(book).none { it.name == "饭卡" && !it.archived } }
        rule.onNodeWithText("饭卡").performClick()
        rule.onNodeWithText("置顶").performClick()
        // Pinning moves the account to the front of accountList.
        rule.waitUntil(20000) { accounts(book).first().name == "饭卡" }
    }

    @Test fun categoriesAddRefuseBlankDelete() {
        start(rule)
        val book = selectedBook()
        val count = runBlocking { dao.categoryList(book.id).size }
        openPage("分类管理")
        rule.onNodeWithText("新建").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // Saving with an empty name is refused with a hint and writes no category, as the
        // unchanged count shows.
        rule.waitText("先填名称")
        assertEquals(count, runBlocking { dao.categoryList(book.id).size })
        rule.onNode(hasSetTextAction()).performTextReplacement("咖啡")
        // Text-less tap targets are the symbol cells in order, then the colours: [1] is the second symbol.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[1].performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(20000) { runBlocking { dao.categoryList(book.id) }.any { it.name == "咖啡" } }
        val cup = runBlocking { dao.categoryList(book.id) }.single { it.name == "咖啡" }
        // The flow switch is never touched, so the category is an expense, and the second symbol
        // cell is saved as cup.and.saucer.
        assertEquals("expense" to "cup.and.saucer", cup.flow to cup.symbol)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("咖啡"))
        rule.onNode(hasText("删除") and hasParent(hasText("咖啡"))).performClick()
        rule.waitUntil(20000) { runBlocking { dao.categoryList(book.id) }.none { it.name == "咖啡" } }
    }

    /**
     * Taps a category's budget row, enters the amount and confirms; the page's own 保存 still has to
     * store it.
     */
    private fun setBudget(label: String, value: String) {
        rule.onNodeWithText(label).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        rule.onNodeWithText("确定").performClick()
    }

    @Test fun budgetsNeedVipThenShowSpentAgainstBudget() {
        start(rule)
        val book = selectedBook()
        val food = runBlocking { dao.categoryList(book.id) }.first { it.flow == "expense" && it.name == "餐饮" }
        runBlocking { dao.insertEntry(Entry(newId(), book.id, "expense", 3000, System.currentTimeMillis(), "", "", "", food.id)) }
        openPage("预算")
        // Without membership the page offers 开通 instead of the budget list.
        rule.waitText("开通", substring = true)
        // Membership is written straight to Prefs, so the page is left and reopened to pick it up.
        Prefs.choosePlan(app, "month", 30)
        rule.onAllNodesWithText("‹ 返回")[0].performClick()
        openPage("预算")
        rule.waitText("早餐")
        // The 30.00 spent in 餐饮 counts against its 100 budget, while 早餐 has nothing spent against
        // its 20.
        setBudget("餐饮", "100")
        setBudget("早餐", "20")
        rule.onNodeWithText("保存").performClick()
        // spent / budget comes from the saved rows of this period, stored one at a time
        rule.waitText("已花 ¥30.00 / ¥100.00")
        rule.waitText("已花 ¥0.00 / ¥20.00")
    }

    @Test fun recurringBillBooksOnNextStartOnlyWithVip() {
        ready()
        val book = selectedBook()
        val food = runBlocking { dao.categoryList(book.id) }.first { it.flow == "expense" }
        // A monthly 20.00 expense rule dated a second before now, so only the missing membership
        // keeps start-up from booking it.
        runBlocking { dao.insertRule(Rule(newId(), book.id, "expense", 2000, "旧规则", "", accounts(book)[0].id, food.id, "monthly", System.currentTimeMillis() - 1000)) }
        val first = start(rule)
        rule.waitForIdle()
        // without VIP, runRules on start booked nothing
        assertTrue(runBlocking { dao.entryList(book.id) }.isEmpty())
        Prefs.choosePlan(app, "month", 30)
        openPage("周期账单")
        rule.waitText("旧规则", substring = true)
        // The old rule is removed, so the relaunch below has only the new one to book.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(20000) { runBlocking { dao.ruleList() }.isEmpty() }
        rule.onNodeWithText("新建周期账单").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("50")
        rule.onNodeWithText("保存周期账单").performScrollTo().performClick()
        rule.waitUntil(20000) { runBlocking { dao.ruleList() }.size == 1 }
        val saved = runBlocking { dao.ruleList() }.single()
        // 50 typed in the first field is stored as 5000 cents.
        assertEquals(5000L, saved.cents)
        first.close()
        // Relaunching runs start-up booking again, this time with membership on.
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(20000) { runBlocking { dao.ruleList() }.single().nextDate != saved.nextDate }
        // The rule is booked once, and its nextDate moves on by exactly one monthly cycle.
        assertEquals(advanceCycle(saved.nextDate, "monthly"), runBlocking { dao.ruleList() }.single().nextDate)
        assertEquals(listOf(5000L), runBlocking { dao.entryList(book.id) }.map { it.cents })
    }
}

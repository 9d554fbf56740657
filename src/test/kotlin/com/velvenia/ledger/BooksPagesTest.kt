package com.velvenia.ledger

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BooksPagesTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /** onCreate's prepare holds ensureReady's lock a while: queue behind it, so no test ends with it held. */
    @After fun settle() {
        val done = CoroutineScope(Dispatchers.IO).async { ensureReady(dao, app) }
        rule.waitUntil(10_000) { done.isCompleted }
    }

    private fun openPage(label: String) {
        rule.openFromMine(label)
    }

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
        assertEquals("cash", card.kind)
        runBlocking { dao.insertEntry(Entry(newId(), book.id, "expense", 3000, System.currentTimeMillis(), "", "", card.id, "")) }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("饭卡"))
        rule.onNodeWithText("饭卡").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("100")
        rule.onNodeWithText("保存").performClick()
        rule.waitText("¥70.00")
        rule.onNode(hasText("停用") and hasParent(hasText("饭卡"))).performClick()
        rule.waitUntil(20000) { accounts(book).none { it.name == "饭卡" && !it.archived } }
        rule.onNodeWithText("饭卡").performClick()
        rule.onNodeWithText("置顶").performClick()
        rule.waitUntil(20000) { accounts(book).first().name == "饭卡" }
    }

    @Test fun categoriesAddRefuseBlankDelete() {
        start(rule)
        val book = selectedBook()
        val count = runBlocking { dao.categoryList(book.id).size }
        openPage("分类管理")
        rule.onNodeWithText("新建").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitText("先填名称")
        assertEquals(count, runBlocking { dao.categoryList(book.id).size })
        rule.onNode(hasSetTextAction()).performTextReplacement("咖啡")
        // Text-less tap targets are the symbol cells in order, then the colours: [1] is the second symbol.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[1].performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(20000) { runBlocking { dao.categoryList(book.id) }.any { it.name == "咖啡" } }
        val cup = runBlocking { dao.categoryList(book.id) }.single { it.name == "咖啡" }
        assertEquals("expense" to "cup.and.saucer", cup.flow to cup.symbol)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("咖啡"))
        rule.onNode(hasText("删除") and hasParent(hasText("咖啡"))).performClick()
        rule.waitUntil(20000) { runBlocking { dao.categoryList(book.id) }.none { it.name == "咖啡" } }
    }
}

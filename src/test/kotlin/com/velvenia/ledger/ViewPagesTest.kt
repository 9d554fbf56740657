/*
 * Exercises pages opened from 我的 and the stats tab. These cover daily plans on a month grid behind
 * VIP, expense shares, search across books with deletion, and receipts with multi-select and a
 * gallery pick. Data is written through the DAO before start, so the screens read it when they
 * open. tapDay and gridAhead keep the test's idea of the shown month in step with the grid.
 */
package com.velvenia.ledger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ViewPagesTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /** AndroidViewModelFactory keeps the first Application it saw in a static; each test's AppModel needs its own. */
    @Before fun freshViewModelFactory() {
        // The same reflective reset LedgerTest does after each test, done here before the activity
        // starts.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun openMine(label: String) {
        rule.openFromMine(label)
        // Opened pages show the back label, so its appearance marks the page as loaded.
        rule.waitText("‹ 返回")
    }

    /** Inserts an expense into [book]. */
    private fun spend(book: String, cents: Long, note: String = "", payee: String = "", category: String = "", photo: String = "") =
        Entry(newId(), book, "expense", cents, System.currentTimeMillis(), note, payee, "", category, photo).also { runBlocking { dao.insertEntry(it) } }

    /**
     * Months the grid is currently ahead of the present month. It starts at 0 because JUnit makes
     * a new instance for each test.
     */
    private var gridAhead = 0

    /** Taps [day] in the month grid (arrowing to its month): the cell on screen, not the neighbours laid out beside it. */
    private fun tapDay(day: Long) {
        // tapDay assumes the grid starts on the current month and is moved only by tapDay.
        val c = Calendar.getInstance().apply { timeInMillis = day }
        val now = Calendar.getInstance()
        // Scrolls the page's list to the top so the grid's arrows can be clicked.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Month difference across years. Tapping 2 January while it is 31 December gives
        // (Y+1)·12+0 − (Y·12+11) = 1.
        val ahead = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) - now.get(Calendar.YEAR) * 12 - now.get(Calendar.MONTH)
        // Only one of the two repeats runs; a negative count repeats zero times.
        repeat(ahead - gridAhead) { rule.onNodeWithText("›").performClick() }
        repeat(gridAhead - ahead) { rule.onNodeWithText("‹").performClick() }
        gridAhead = ahead
        val width = rule.onRoot().fetchSemanticsNode().size.width
        val cells = rule.onAllNodesWithText("${c.get(Calendar.DAY_OF_MONTH)}")
        // Index of the first matching node lying fully within the root's width, or -1 while only
        // off-screen neighbours match.
        val shown = { cells.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.x >= 0f && it.positionInRoot.x + it.size.width <= width } }
        rule.waitUntil(20000) { shown() >= 0 }
        // Re-evaluates shown at click time rather than reusing the index from the wait.
        cells[shown()].performClick()
    }

    private fun toPanel(text: String = "记下") = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun writePlan() {
        toPanel()
        rule.onNodeWithText("要办的事").performTextReplacement("交房租")
        rule.onNodeWithText("准备花多少钱").performTextReplacement("50")
        rule.onNodeWithText("记下").performClick()
    }

    @Test fun dailyPlanAheadNeedsVipThenSavesUnderItsDayAndDeletes() {
        start(rule)
        val book = selectedBook().id
        // The start of today plus 36 hours is normally noon tomorrow, and a one-hour clock shift
        // still leaves it on tomorrow.
        val tomorrow = startOfDay(System.currentTimeMillis()) + 36 * 3600_000L
        openMine("每日收支")
        // without VIP, 我的 sends 每日收支 to 会员
        rule.waitText("开通", substring = true)
        // Without VIP, the plan field must not be present on the page shown.
        assertTrue(rule.onAllNodesWithText("要办的事").fetchSemanticsNodes().isEmpty())
        // Choosing the monthly plan gives VIP, so the second visit reaches the planner.
        Prefs.choosePlan(app, "month", 30)
        rule.onAllNodesWithText("‹ 返回")[0].performClick()
        openMine("每日收支")
        tapDay(tomorrow)
        writePlan()
        rule.waitText("¥50.00")
        val plan = runBlocking { dao.planList(book) }.single()
        // The plan is stored under the start of its day, and 50 is stored as 5000 cents.
        assertEquals(listOf(startOfDay(tomorrow), 5000L), listOf(plan.day, plan.cents))
        rule.onNodeWithText("交房租").assertExists()
        // Today's panel must not list tomorrow's plan.
        tapDay(System.currentTimeMillis())
        toPanel()
        rule.onNodeWithText("交房租").assertDoesNotExist()
        tapDay(tomorrow)
        // The text is matched exactly, including its leading space.
        toPanel(" 删除")
        rule.onNodeWithText(" 删除").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("交房租").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { dao.planList(book) }.isEmpty())
    }

    @Test fun statsTabGivesExpenseShares() {
        // ready runs first so the default book and its categories exist before inserting.
        ready()
        val book = selectedBook().id
        val cats = runBlocking { dao.categoryList(book) }.filter { it.flow == "expense" }
        // 3000 and 1000 cents: 3000/4000 gives 75% and 1000/4000 gives 25%.
        spend(book, 3000, category = cats.first { it.name == "餐饮" }.id)
        spend(book, 1000, category = cats.first { it.name == "交通" }.id)
        start(rule)
        rule.onNodeWithText("统计").performClick()
        rule.waitText("75%")
        rule.onNodeWithText("25%").assertExists()
        rule.onNodeWithText("这段时间没有收入").assertExists()
    }

    @Test fun searchFindsNoteOrPayeeInEveryBookAndOpensEditor() {
        ready()
        val mine = selectedBook().id
        // A second book owned by the same user, so search must span books.
        val other = Book(newId(), "旅行", System.currentTimeMillis(), ownerId = Prefs.userId(app)).also { runBlocking { dao.insertBook(it) } }.id
        spend(mine, 1200, note = "咖啡")
        val away = spend(other, 2300, note = "咖啡")
        spend(other, 4600, payee = "咖啡馆")
        spend(mine, 3500, note = "午饭")
        start(rule)
        openMine("搜索")
        rule.onNodeWithText("备注、商家或分类").performTextReplacement("咖啡")
        // The query matches notes in both books and the payee 咖啡馆, but not the 午饭 entry.
        rule.waitText("-¥12.00")
        rule.onNodeWithText("-¥46.00").assertExists()
        rule.onNodeWithText("-¥35.00").assertDoesNotExist()
        rule.onNodeWithText("-¥23.00").performClick()
        rule.waitText("编辑")
        rule.onNodeWithText("23.00").assertExists()
        // deleting it from here stamps the change, so a sync does not bring it back
        rule.onNodeWithText("删除").performClick(); rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // Waits until the entry is trashed and its updatedAt is set, idling the looper so the
        // deletion completes.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { dao.entryList(other) }.single { it.id == away.id }.let { it.deletedAt > 0 && it.updatedAt > 0 } }
    }

    @Test fun receiptsMultiPickTrashesAndGalleryPickOpensEditor() {
        ready()
        val book = selectedBook().id
        // The photo paths point to no file; entries with a photo path are expected in the list,
        // and the entry without one is not.
        val gone = spend(book, 800, photo = "/none/a.jpg")
        val kept = spend(book, 1500, photo = "/none/b.jpg")
        spend(book, 2000)
        val scenario = start(rule)
        openMine("小票记录")
        rule.waitText("-¥8.00")
        rule.onNodeWithText("-¥20.00").assertDoesNotExist()
        rule.onNodeWithText("多选").performClick()
        rule.onNodeWithText("-¥8.00").performClick()
        rule.onNodeWithText("删除所选").performClick()
        rule.waitUntil(5000) { runBlocking { dao.entryList(book) }.first { it.id == gone.id }.deletedAt > 0 }
        assertEquals(0L, runBlocking { dao.entryList(book) }.first { it.id == kept.id }.deletedAt)
        // A 4×4 PNG in the cache stands as the picked gallery image.
        val picked = File(app.cacheDir, "r.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.onNodeWithText("从相册选小票").performClick()
        rule.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            // Skips other recorded requests until the GET_CONTENT one; the sequence ends at null,
            // and first then throws.
            val ask = generateSequence { shadow.nextStartedActivityForResult }.first { r -> r.intent.action == Intent.ACTION_GET_CONTENT }
            shadow.receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        rule.waitText("编辑")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("照片"))
        // The picked image must be copied into files/photos under a name starting with pick-.
        assertTrue(File(app.filesDir, "photos").list()!!.any { it.startsWith("pick-") })
    }
}

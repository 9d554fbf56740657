/*
 * Drives the app's share, backup, account, settings and about pages through Compose semantics
 * under Robolectric, and checks each result against the DAO and Prefs. Each test calls begin,
 * which launches MainActivity past consent through LedgerTest.start and captures the activity. The
 * helpers build on until, which idles the main looper while polling: seen waits for text, tap
 * waits then scrolls and clicks, and fill types into a dialog and confirms it. Files pass through
 * the shadow activity: sent reads the stream of the last share chooser, and pick answers the next
 * result request with a Uri.
 */
package com.velvenia.ledger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharePagesTest : LedgerTest() {
    /**
     * Empty rule: the activity is launched by start, not by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set inside begin's onActivity callback, so sent and pick work only after begin.
     */
    private lateinit var activity: MainActivity
    private lateinit var scenario: androidx.test.core.app.ActivityScenario<MainActivity>

    /** Runs before LedgerTest's reset, so that no activity of this test outlives its database. */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Static caches that outlive a test under Robolectric: the view-model factory keeps the first
     * test's Application (so AppModel would read stale prefs), FileProvider the first files dir.
     */
    @Before fun freshCaches() {
        // Works through reflection on a private field, so if the library renames that field,
        // getDeclaredField throws NoSuchFieldException and every test fails in set-up.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Must come first in each test, since activity is lateinit and the helpers read it.
     */
    private fun begin() { scenario = start(rule); scenario.onActivity { activity = it } }
    private fun open(label: String) = rule.openFromMine(label)
    /** Waits with the main looper running, so that model work resumed on it finishes. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(20000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Matches whole text only; if nothing shows within 20 s, waitUntil throws and the test fails.
     */
    private fun seen(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        // The scroll is wrapped in runCatching because a node with no scrollable parent throws on
        // performScrollTo; the click still runs.
        seen(text); val node = rule.onNodeWithText(text); runCatching { node.performScrollTo() }; node.performClick(); rule.waitForIdle()
    }
    private fun fill(label: String, text: String) {
        // Assumes the dialog opened by the label has exactly one editable node, since onNode fails
        // on zero or several matches.
        tap(label); rule.onNode(hasSetTextAction()).performTextReplacement(text); rule.onNodeWithText("确定").performClick(); rule.waitForIdle()
    }
    /**
     * Takes the first of possibly several back labels on screen.
     */
    private fun back() = rule.onAllNodesWithText("‹ 返回")[0].performClick()
    /**
     * An entry with deletedAt of 0 is live; trashed entries carry a positive time.
     */
    private fun live(bookId: String) = runBlocking { dao.entryList(bookId) }.filter { it.deletedAt == 0L }

    /** Three expenses by 我 in [book]. */
    private fun seed(book: Book) = runBlocking {
        // Uses the first account and the first expense category, and first throws if the book has
        // none. The three entries are 100, 200 and 300 cents, one minute apart, with notes n1, n2
        // and n3.
        val acc = dao.accountList(book.id).first(); val cat = dao.categoryList(book.id).first { it.flow == "expense" }
        (1..3).forEach { dao.insertEntry(Entry(newId(), book.id, "expense", it * 100L, 1_700_000_000_123 + it * 60_000L, "n$it", "", acc.id, cat.id, member = "我")) }
    }

    /** The file offered by the last share sheet, read from files/ (each FileProvider root is the folder of its name). */
    @Suppress("DEPRECATION")
    private fun sent(): Uri = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.let { Uri.fromFile(File(app.filesDir, it.path!!)) }

    /** Taps [button] and answers its file picker with [uri]. */
    private fun pick(button: String, uri: Uri) {
        // The tap must start the picker first; otherwise nextStartedActivityForResult is null and
        // asked.intent throws.
        tap(button)
        // Reading the request consumes it, so each pick answers exactly one request.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri)); rule.waitForIdle()
    }
    private fun junk(text: String) = Uri.fromFile(File(app.cacheDir, "junk.json").apply { writeText(text) })

    /**
     * The account field rejects 8 digits and the user's own id. A valid id opens a shared book
     * named after that id, holding only the unarchived accounts. Switching back and reopening
     * reuses that book.
     */
    @Test fun togetherOpensOneSharedBookWithUnarchivedAccountsAndLeaves() {
        begin()
        val me = Prefs.userId(app); val mine = selectedBook()
        Prefs.addUser(app, "222222222", "阿二")
        val accounts = runBlocking { dao.accountList(mine.id) }
        // Archives the first account, which is why the expected list drops the first name.
        runBlocking { dao.insertAccount(accounts[0].copy(archived = true)) }
        open("一起记")
        fill("对方的 9 位账号", "22222222"); tap("打开共用账本"); seen("账号是 9 位数字")
        fill("对方的 9 位账号", me); tap("打开共用账本"); seen("这是你自己的账号")
        fill("对方的 9 位账号", "222222222"); tap("打开共用账本")
        // The switch is asynchronous; reading selectedBook before Prefs changes would return the
        // old book.
        until { Prefs.bookId(app) != mine.id }
        val shared = selectedBook()
        assertEquals("和 222222222 一起记", shared.name)
        assertEquals(accounts.drop(1).map { it.name }, runBlocking { dao.accountList(shared.id) }.map { it.name })
        tap("回到我的账本"); until { Prefs.bookId(app) == mine.id }
        tap("打开共用账本"); until { Prefs.bookId(app) == shared.id }
        // Reopening must not create a second shared book, so the count stays at two.
        assertEquals(2, runBlocking { dao.bookList() }.size)
    }

    /**
     * An import into the same install adds nothing. After the database and prefs are wiped, the
     * import adds 3 entries, a repeat import adds none, and JSON without the share fields is
     * refused.
     */
    @Test fun shareFileRoundTripsToAnotherInstallOnce() {
        begin()
        val book = selectedBook(); seed(book)
        open("一起记"); tap("发出共享账本")
        // A non-empty share log marks the export as finished before the chooser is read.
        until { Prefs.shareLog(app).isNotEmpty() }
        val file = sent()
        // The export stamps the book with a shareId; the copy imported later is found by it.
        val shareId = selectedBook().shareId
        assertTrue(shareId.isNotBlank())
        pick("导入共享账本", file); seen("已放入「日常账本」，新记入 0 笔")
        // Another install: no database, no prefs.
        scenario.close(); resetSingletons(); app.deleteDatabase("dolphin-v2.db")
        app.getSharedPreferences("dolphin", 0).edit().clear().commit()
        // begin runs ready again, so a fresh user and default book exist before the import.
        begin(); open("一起记")
        pick("导入共享账本", file); seen("已放入「日常账本」，新记入 3 笔")
        // single also proves exactly one book carries the shareId after import.
        val got = runBlocking { dao.bookList() }.single { it.shareId == shareId }
        assertEquals(setOf("n1", "n2", "n3"), live(got.id).map { it.note }.toSet())
        pick("导入共享账本", file); seen("已放入「日常账本」，新记入 0 笔")
        assertEquals(3, live(got.id).size)
        pick("导入共享账本", junk("""{"bookName":"x","entries":[]}""")); seen("这个文件不是共享账本")
    }

    @Test fun recordLockLocksNewEntriesAndTheRest() {
        begin()
        val book = selectedBook(); seed(book)
        open("一起记"); seen("记录锁")
        // Only one toggle may be on this page, or onNode fails.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(Prefs.lockMine(app, book.id))
        back(); tap("明细"); tap("记一笔"); seen("保存")
        // Typing 5 is checked later as 500 cents.
        rule.onNode(hasSetTextAction()).performTextReplacement("5"); tap("餐饮"); tap("保存")
        until { live(book.id).any { it.cents == 500L } }
        assertTrue(live(book.id).single { it.cents == 500L }.locked)
        open("一起记"); tap("把已有的 3 笔也锁上")
        // The button locks the three seeded entries as well, so every live entry ends up locked.
        until { live(book.id).all { it.locked } }
    }

    /**
     * A restore skips entries already present. Once the entries are trashed, the same file
     * restores all three. Text that is not a backup is refused.
     */
    @Test fun backupRestoresAfterWipeAndSkipsRepeats() {
        begin()
        val book = selectedBook(); seed(book)
        open("账单备份"); tap("导出备份"); seen("已导出 3 笔")
        val file = sent()
        pick("恢复备份", file); seen("恢复 0 笔，跳过 3 笔")
        // Trashes all entries with time 1, so they drop out of live but remain in the table.
        runBlocking { dao.trashBookEntries(book.id, 1L) }
        // Trashed entries are restored rather than counted as repeats.
        pick("恢复备份", file); seen("恢复 3 笔，跳过 0 笔")
        assertEquals(3, live(book.id).size)
        pick("恢复备份", junk("not a backup")); seen("这个文件不是一建记账的备份")
    }

    @Test fun usersCreateSwitchAndRefuseUnknown() {
        begin()
        val first = Prefs.userId(app); val firstBook = Prefs.bookId(app)
        open("账号")
        fill("名字", "阿二"); fill("想要的账号", "555555555"); tap("新建并切换过去")
        // Waits for both the user switch and the new user's own book, which arrive asynchronously.
        until { Prefs.userId(app) == "555555555" && selectedBook().ownerId == "555555555" }
        val book = selectedBook()
        assertEquals("日常账本", book.name)
        assertTrue(book.id != firstBook)
        // The new user's page is expected to show no delete button.
        back(); seen("我的账本"); rule.onNodeWithText("删除").assertDoesNotExist(); open("账号")
        fill("切换到", "123456789"); seen("没有这个账号")
        fill("切换到", first); until { Prefs.userId(app) == first }
        // Switching back also brings back the first user's selected book.
        assertEquals(firstBook, Prefs.bookId(app))
    }

    @Test fun settingsSwitchesAndMonthStart() {
        begin(); open("设置")
        // The first two toggles must be coin sound and haptics; one click each is expected to turn
        // both off.
        rule.onAllNodes(isToggleable())[0].performClick(); rule.onAllNodes(isToggleable())[1].performClick()
        assertFalse(Prefs.coinSound(app) || Prefs.hapticOn(app))
        // 29 is refused: the start day must be in 1..28.
        fill("每月起始日", "29"); seen("起始日是 1 到 28 之间的数")
        fill("每月起始日", "25")
        assertEquals(25, Prefs.monthStart(app))
        // A start day of 25 gives a title spanning the 25th to the 24th of the next month, such as
        // 3月25日 - 4月24日.
        val title = periodTitle(period(System.currentTimeMillis(), 25), 25)
        assertTrue(title, Regex("\\d+月25日 - \\d+月24日").matches(title))
        back(); tap("明细"); seen(title)
    }

    @Test fun aboutWipeMovesEntriesToTrash() {
        begin()
        val book = selectedBook(); seed(book)
        // The second click confirms in the dialog.
        open("关于"); tap("清空当前账本"); rule.onNodeWithText("清空").performClick()
        until { live(book.id).isEmpty() }
        // The wipe trashes entries rather than removing rows: all three remain with deletedAt
        // above 0.
        assertEquals(3, runBlocking { dao.entryList(book.id) }.count { it.deletedAt > 0 })
    }
}

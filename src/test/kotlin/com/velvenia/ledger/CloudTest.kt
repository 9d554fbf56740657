/*
 * Tests cloud registration, id and phone login, and sync against a local SyncStub, whose base
 * address each test hands to the app through the ledger.sync system property. openCloud starts the
 * app, waits for the start-up sync when cloud is on, and opens the cloud page. sync presses 立即同步
 * and waits until Prefs.lastSync advances. swap plays separate installs on one device by moving
 * the database files and prefs aside under a name and restoring another set, so one test can act
 * as two phones sharing one stub account.
 */
package com.velvenia.ledger

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.velvenia.ledger.stubs.SyncStub
import java.io.File
import kotlinx.coroutines.runBlocking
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
class CloudTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance for each method, so each test gets its own stub, started
     * here and stopped in stopStub.
     */
    private val stub = SyncStub().start()
    /**
     * Prefs snapshots of the installs put aside by swap, keyed by the name swap was given.
     */
    private val installs = mutableMapOf<String, Map<String, *>>()

    @Before fun pointAtStub() {
        // The stub's base address goes into the property the app reads its sync server from, so
        // the app talks to the stub.
        System.setProperty("ledger.sync", stub.base)
        // The factory behind viewModels() keeps the first test's Application for good, and AppModel would write its prefs there.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
    @After fun stopStub() { stub.stop(); System.clearProperty("ledger.sync") }

    /** Starts the app (waiting for the start-up sync when signed in) and opens 我的 → 云端同步. */
    private fun openCloud(): ActivityScenario<MainActivity> {
        // Taken before start, so synced can tell a fresh start-up sync from an older timestamp.
        val before = Prefs.lastSync(app)
        val scenario = start(rule)
        if (Prefs.cloudOn(app)) synced(before)
        rule.openFromMine("云端同步")
        return scenario
    }

    /** A sync is a few round trips and many database writes: waits for it longer than waitText does. */
    private fun waitLong(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** The start-up sync runs on the main looper, which waitUntil alone does not run: idle it while waiting. */
    private fun synced(before: Long) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); Prefs.lastSync(app) > before }

    private fun fill(label: String, text: String) {
        rule.onNodeWithText(label).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("确定").performClick()
    }

    private fun sync() {
        val before = Prefs.lastSync(app)
        // a sync still under way shows 正在同步… in the button's place
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("立即同步").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("立即同步").performClick()
        // Returns only once lastSync has moved past the value taken before the click.
        synced(before)
    }

    /**
     * Inserts a 12.00 expense on the book's first account and first category directly, bypassing
     * the UI. It returns the entry so tests can later write edited copies with the same id.
     */
    private fun record(note: String): Entry = runBlocking {
        val book = selectedBook().id
        val now = System.currentTimeMillis()
        Entry(newId(), book, "expense", 1200, now, note, "", dao.accountList(book).first().id, dao.categoryList(book).first().id, updatedAt = now)
            .also { dao.insertEntry(it) }
    }

    /**
     * Notes of the entries that are not soft-deleted, as a set, so order does not matter.
     */
    private fun liveNotes() = runBlocking { dao.entryList(selectedBook().id).filter { it.deletedAt == 0L }.map { it.note }.toSet() }

    /** Closes the app and puts its database and prefs aside as [away]; brings back [back], or none (a new install). */
    private fun swap(scenario: ActivityScenario<MainActivity>, away: String, back: String?) {
        scenario.close()
        resetSingletons()
        val prefs = app.getSharedPreferences("dolphin", 0)
        val dir = app.getDatabasePath("dolphin-v2.db").parentFile!!
        installs[away] = prefs.all.toMap()
        // Every file whose name starts with the database name is moved, so SQLite's side files
        // travel with the database. The install prefix keeps the files of several installs apart
        // in one directory.
        dir.listFiles()!!.filter { it.name.startsWith("dolphin-v2.db") }.forEach { it.renameTo(File(dir, "$away-${it.name}")) }
        // Prefs are cleared in every case; when back is null nothing is restored, and the next
        // launch behaves as a new install.
        val edit = prefs.edit().clear()
        if (back != null) {
            // Values are put back by their runtime type; a value of any type not listed here is
            // dropped.
            installs.getValue(back).forEach { (k, v) ->
                when (v) {
                    is String -> edit.putString(k, v); is Boolean -> edit.putBoolean(k, v); is Int -> edit.putInt(k, v)
                    is Long -> edit.putLong(k, v); is Float -> edit.putFloat(k, v)
                    is Set<*> -> edit.putStringSet(k, v.map { it.toString() }.toSet())
                }
            }
            dir.listFiles()!!.filter { it.name.startsWith("$back-") }.forEach { it.renameTo(File(dir, it.name.removePrefix("$back-"))) }
        }
        // commit writes synchronously, so the prefs are in place before the next launch.
        edit.commit()
    }

    @Test fun registerAdoptsServerBookAndSyncsEntry() {
        openCloud()
        fill("注册云端账号", "小林")
        waitLong("立即同步")
        val card = stub.accounts().single()
        assertEquals("小林", card.getString("name"))
        rule.onNodeWithText(card.getString("id")).assertExists()
        // Registering adopts the book the server created, so the local selection now uses the
        // server's book id.
        assertEquals(card.getString("bookId"), selectedBook().id)
        val lunch = record("午饭")
        sync()
        waitLong("已同步")
        assertTrue(stub.rows(card.getString("bookId"), "entries").any { it.getString("id") == lunch.id && it.getString("note") == "午饭" })
        // a lock stays through the syncs that bring the row back from the cloud
        runBlocking { dao.insertEntry(lunch.copy(locked = true, updatedAt = System.currentTimeMillis())) }
        sync(); sync()
        assertTrue(runBlocking { dao.entryList(lunch.bookId) }.single { it.id == lunch.id }.locked)
    }

    @Test fun loginOnSecondInstallPullsBookAndNewerRowsAndDeletionsTravel() {
        var scenario = openCloud()
        fill("注册云端账号", "小林")
        waitLong("立即同步")
        val id = Prefs.userId(app)
        val lunch = record("午饭")
        val taxi = record("打车")
        sync()
        swap(scenario, "first", null)

        scenario = openCloud()
        fill("用账号登录", id)
        waitLong("立即同步")
        // The pulled book's id is b followed by the user id.
        assertEquals("b$id", selectedBook().id)
        assertEquals(setOf("午饭", "打车"), liveNotes())
        val now = System.currentTimeMillis()
        // Edits 午饭 to 晚饭 and soft-deletes 打车, both with a newer updatedAt, so both changes should
        // win on the first install.
        runBlocking { dao.insertEntry(lunch.copy(note = "晚饭", updatedAt = now)); dao.insertEntry(taxi.copy(deletedAt = now, updatedAt = now)) }
        sync()
        swap(scenario, "second", "first")

        scenario = openCloud()
        // The first install's start-up sync, which openCloud waits for, brings back both the edit
        // and the deletion.
        assertEquals(setOf("晚饭"), liveNotes())
        runBlocking { dao.insertEntry(lunch.copy(note = "夜宵", updatedAt = System.currentTimeMillis())) }
        sync()
        swap(scenario, "first", "second")

        openCloud()
        assertEquals(setOf("夜宵"), liveNotes())
    }

    @Test fun loginRefusesEightDigitsAndShowsServerMessageForUnknownId() {
        openCloud()
        // An eight-digit id is refused with the nine-digit rule.
        fill("用账号登录", "12345678")
        rule.waitText("账号是 9 位数字")
        fill("用账号登录", "999999999")
        // A well-formed but unknown id shows the server's message, and the app stays signed out.
        waitLong("没有这个云端账号：999999999")
        assertFalse(Prefs.cloudOn(app))
    }

    @Test fun phoneLoginRefusesWrongCodeThenPrintedCodeSignsInAndSyncs() {
        openCloud()
        fill("手机号登录", "13800138000")
        rule.onNodeWithText("发送验证码").performClick()
        waitLong("秒后可重发")
        val code = stub.codeFor("13800138000")!!
        // Picks a code that is certain to differ from the one the stub issued.
        fill("验证码", if (code == "000000") "111111" else "000000")
        waitLong("验证码不对")
        fill("验证码", code)
        waitLong("已同步")
        val card = stub.accounts().single()
        assertEquals("13800138000" to card.getString("id"), card.getString("phone") to Prefs.userId(app))
        assertTrue(stub.rows(card.getString("bookId"), "accounts").isNotEmpty())
        assertEquals("", Prefs.claimPhonePoints(app))
    }
}

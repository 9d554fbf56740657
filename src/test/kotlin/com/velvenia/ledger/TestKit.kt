package com.velvenia.ledger

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** Shared set-up: a fresh database and mate state per test, and a start past the consent screen. */
abstract class LedgerTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val dao: LedgerDao get() = LedgerDatabase.get(app).dao()

    @After fun resetSingletons() {
        ready()
        val field = LedgerDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as LedgerDatabase?)?.close()
        field.set(null, null)
        Mates.onScreen.value = false; Mates.shown.value = ""; Mates.said.value = null
        // AndroidViewModelFactory keeps the first Application it saw; each test's AppModel needs its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * ensureReady on an IO thread while the main looper runs: LedgerApp's and MainActivity's runs hold its
     * lock across main-looper hops, so blocking the main thread, or ending a test mid-way, stalls them.
     */
    fun ready() {
        val done = CoroutineScope(Dispatchers.IO).async { ensureReady(dao, app) }
        val until = System.currentTimeMillis() + 20_000
        while (!done.isCompleted && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        check(done.isCompleted) { "ensureReady did not finish" }
        runBlocking { done.await() }
    }

    /** Ready data as LedgerApp leaves it, then MainActivity started with consent given, on its tabs. */
    fun start(rule: ComposeTestRule, consent: Boolean = true): ActivityScenario<MainActivity> {
        ready()
        if (consent) Prefs.setConsentOn(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        if (consent) rule.waitUntil(20000) { rule.onAllNodesWithText("统计").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /** Waits until [text] shows somewhere on screen. */
    fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
        waitUntil(20000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Opens a page from a row of 我的, scrolling its list to the row first. */
    fun ComposeTestRule.openFromMine(label: String) {
        onNodeWithText("我的").performClick()
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        onNodeWithText(label).performClick()
        waitForIdle()
    }

    fun selectedBook(): Book = runBlocking { dao.bookList().first { it.id == Prefs.bookId(app) } }
}

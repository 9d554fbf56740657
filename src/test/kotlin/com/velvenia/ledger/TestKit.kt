package com.velvenia.ledger

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After

/** Shared set-up: a fresh database and mate state per test, and a start past the consent screen. */
abstract class LedgerTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val dao: LedgerDao get() = LedgerDatabase.get(app).dao()

    @After fun resetSingletons() {
        val field = LedgerDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as LedgerDatabase?)?.close()
        field.set(null, null)
        Mates.onScreen.value = false; Mates.shown.value = ""; Mates.said.value = null
    }

    /** Ready data as LedgerApp leaves it, then MainActivity started with consent given, on its tabs. */
    fun start(rule: ComposeTestRule, consent: Boolean = true): ActivityScenario<MainActivity> {
        runBlocking { ensureReady(dao, app) }
        if (consent) Prefs.setConsentOn(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        if (consent) rule.waitUntil(20000) { rule.onAllNodesWithText("统计").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /** Waits until [text] shows somewhere on screen. */
    fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
        waitUntil(20000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun selectedBook(): Book = runBlocking { dao.bookList().first { it.id == Prefs.bookId(app) } }
}

package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    val dao = LedgerDatabase.get(application).dao()

    private val books = dao.books().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun wipe() = viewModelScope.launch {
        dao.trashBookEntries(bookId.value, now())
        dao.entryList(bookId.value).forEach { dao.insertEntry(it.copy(updatedAt = now(), deletedAt = now())) }
        syncLater()
    }

    fun addAccount(name: String, kind: String) = viewModelScope.launch {
        dao.insertAccount(Account(newId(), bookId.value, name, kind, 0, accounts.value.size, updatedAt = now()))
        syncLater()
    }

    fun archiveAccount(account: Account) = viewModelScope.launch {
        dao.insertAccount(account.copy(archived = !account.archived, updatedAt = now()))
        syncLater()
    }

    // Pinned accounts get a sort value below every other account.
    fun pinAccount(account: Account) = viewModelScope.launch {
        // Sorts 0 and 2 give -1, and the next pin gets -2. An empty list gives -1.
        dao.insertAccount(account.copy(sort = (accounts.value.minOfOrNull { it.sort } ?: 0) - 1, updatedAt = now()))
        syncLater()
    }

    // Unpinned accounts go after the last account with a non-negative sort value.
    fun unpinAccount(account: Account) = viewModelScope.launch {
        // The account's own sort is excluded. Others at -2, 0 and 3 give 4; with no non-negative
        // sort it gets 0.
        dao.insertAccount(account.copy(sort = (accounts.value.filter { it.id != account.id && it.sort >= 0 }.maxOfOrNull { it.sort } ?: -1) + 1, updatedAt = now()))
        syncLater()
    }

    fun prepare(done: () -> Unit = {}) = viewModelScope.launch {
        ensureReady(dao, getApplication())
        val id = Prefs.userId(getApplication())
        val rows = dao.bookList()
        // Reselects only when the current book no longer exists: the first book this user owns
        // with no partner. If none matches, the selection is left as is.
        if (rows.none { it.id == bookId.value }) rows.firstOrNull { it.ownerId == id && it.partnerId.isEmpty() }?.let { select(it.id) }
        // Runs before syncing, so the caller never waits on the network. Sync errors are dropped.
        done()
        if (Prefs.cloudOn(getApplication())) {
            try {
                syncNow()
            } catch (e: Exception) {
            }
        }
    }
}

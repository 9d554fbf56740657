package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    private val dao = LedgerDatabase.get(application).dao()

    fun saveRule(rule: Rule) = viewModelScope.launch {
        // Every save restamps updatedAt, replacing whatever the caller set.
        dao.insertRule(rule.copy(updatedAt = now()))
        syncLater()
    }

    fun deleteRule(id: String) = viewModelScope.launch {
        dao.deleteRule(id)
        syncLater()
    }

    fun savePlan(plan: DayPlan) = viewModelScope.launch {
        dao.insertPlan(plan.copy(updatedAt = now()))
        syncLater()
    }

    fun deletePlan(id: String) = viewModelScope.launch {
        dao.deletePlan(id)
        syncLater()
    }

    fun setShare(book: Book, shareId: String) = viewModelScope.launch {
        dao.insertBook(book.copy(shareId = shareId, updatedAt = now()))
        syncLater()
    }

    fun saveAccount(item: Account) = viewModelScope.launch {
        dao.insertAccount(item.copy(updatedAt = now()))
        syncLater()
    }

    fun removeAccount(id: String) = viewModelScope.launch {
        dao.deleteAccount(id)
        syncLater()
    }

    fun lockEntries(bookId: String, member: String, done: (Int) -> Unit = {}) = viewModelScope.launch {
        // Entries already locked are skipped, so repeating the call for the same member rewrites
        // nothing and reports 0.
        val items = dao.entryList(bookId).filter { it.member == member && !it.locked }
        items.forEach { dao.insertEntry(it.copy(locked = true, updatedAt = now())) }
        // Receives only the count newly locked, and runs before syncLater.
        done(items.size)
        syncLater()
    }

}

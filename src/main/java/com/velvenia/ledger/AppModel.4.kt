package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// User, book, category and budget actions; each one runs in the view model scope.
class AppModel(app: Application) : AndroidViewModel(app) {
    private val dao = LedgerDatabase.get(app).ledgerDao()

    fun createUser(rawName: String, wantId: String = "", done: (String?) -> Unit = {}) = viewModelScope.launch { createUserInner(rawName, wantId, done) }

    fun enterUser(raw: String, done: (String?) -> Unit = {}) = viewModelScope.launch { enterUserInner(raw, done) }

    fun addBook(name: String) = viewModelScope.launch { addBookInner(name) }

    fun deleteBook(book: Book) = viewModelScope.launch {
        dao.trashBookEntries(book.id, System.currentTimeMillis())
        dao.deleteAccounts(book.id); dao.deleteCategories(book.id); dao.deleteBudgets(book.id); dao.deleteRules(book.id)
        dao.deletePlans(book.id); dao.deleteBook(book.id)
        // Move the selection to another book when the selected one was deleted.
        if (bookId.value == book.id) select(books.value.firstOrNull { it.id != book.id }?.id.orEmpty())
    }

    fun saveCategory(item: Category) = viewModelScope.launch { dao.insertCategory(item.copy(updatedAt = now())); syncLater() }

    fun deleteCategory(id: String) = viewModelScope.launch { dao.deleteCategory(id); syncLater() }

    fun pinCategory(item: Category) = viewModelScope.launch {
        // Pinning puts the item one below the lowest sort in its flow, so it lists first; e.g.
        // sorts 0, 1, 2 give -1, and a second pin gives -2. With no categories in the flow it gets
        // -1.
        val top = categories.value.filter { it.flow == item.flow }.minOfOrNull { it.sort } ?: 0
        dao.insertCategory(item.copy(sort = top - 1, updatedAt = now()))
        syncLater()
    }

    fun unpinCategory(item: Category) = viewModelScope.launch {
        // Unpinning skips itself and the pinned (negative) rows, then goes after the highest
        // remaining sort; e.g. 0, 1, 2 give 3, and none gives 0.
        val next = categories.value.filter { it.flow == item.flow && it.id != item.id && it.sort >= 0 }
            .maxOfOrNull { it.sort } ?: -1
        dao.insertCategory(item.copy(sort = next + 1, updatedAt = now()))
        syncLater()
    }

    fun saveBudgets(rows: List<Budget>) = viewModelScope.launch { saveBudgetsInner(rows) }

}

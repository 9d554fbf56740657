package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class AppModel(app: Application) : AndroidViewModel(app) {
    private var syncing = false
    private val dao = LedgerDatabase.get(app).dao()

    val bookId = MutableStateFlow(Prefs.bookId(app))
    /**
     * Also saved to Prefs, so the choice survives an app restart.
     */
    fun select(id: String) { bookId.value = id; Prefs.setBookId(getApplication(), id) }

    /**
     * WhileSubscribed(5000) keeps each query alive for five seconds after the last collector
     * leaves, so a screen rotation does not restart it.
     */
    val books = dao.books().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * flatMapLatest cancels the previous book's query whenever bookId changes, so these lists
     * never mix books.
     */
    val accounts = bookId.flatMapLatest { dao.accounts(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val categories = bookId.flatMapLatest { dao.categories(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val entries = bookId.flatMapLatest { dao.entries(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val budgets = bookId.flatMapLatest { dao.budgets(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val rules = bookId.flatMapLatest { dao.rules(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val plans = bookId.flatMapLatest { dao.plans(it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 所有账本的流水 */
    val allEntries: StateFlow<List<Entry>> = dao.allEntries().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 回收站里的流水 */
    val trash = dao.trashed().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private fun now() = System.currentTimeMillis()

    // ---- 账本增删改 ----

    fun saveEntry(entry: Entry) = viewModelScope.launch {
        dao.insertEntry(entry.copy(updatedAt = now()))
        syncLater()
    }

    fun deleteEntry(id: String) = viewModelScope.launch {
        dao.trashEntry(id, now())
        // 再写一次，刷新修改时间
        dao.entryList(bookId.value).firstOrNull { it.id == id }?.let {
            dao.insertEntry(it.copy(updatedAt = now()))
        }
        syncLater()
    }

    fun restoreEntry(entry: Entry) = viewModelScope.launch {
        // 原账本已不存在时，恢复到当前账本
        val alive = dao.bookList().any { it.id == entry.bookId }
        val target = if (alive) entry.bookId else bookId.value
        // With the original book gone and no book selected, nothing is restored.
        if (target.isBlank()) return@launch
        // A deletedAt of 0L takes the entry out of the trash.
        dao.insertEntry(entry.copy(bookId = target, deletedAt = 0L))
    }

    fun purgeEntry(id: String) = viewModelScope.launch {
        dao.deleteEntry(id)
    }

    fun purgeTrash() = viewModelScope.launch {
        dao.purgeTrashed()
    }
}

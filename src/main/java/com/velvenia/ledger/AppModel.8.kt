package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppModel(app: Application) : AndroidViewModel(app) {
    val dao: LedgerDao = LedgerDatabase.get(app).dao()

    /** Materialise due recurring rules into entries */
    fun runRules() = viewModelScope.launch {
        // Without VIP, nextDate is untouched, so overdue cycles are caught up later, up to the
        // cap.
        if (!Prefs.isVip(getApplication())) return@launch            // VIP feature
        val now = System.currentTimeMillis()
        for (r in dao.ruleList().filter { it.enabled }) {
            var next = r.nextDate
            var guard = 0
            // At most 36 entries per rule per run; a rule further behind keeps a past nextDate and
            // resumes on the next run.
            while (next <= now && guard < 36) {                      // cap to avoid runaway
                dao.insertEntry(Entry(
                    newId(), r.bookId, r.flow,
                    r.cents, next,
                    r.note, r.payee,
                    r.accountId, r.categoryId,
                ))
                next = advanceCycle(next, r.cycle); guard++
            }
            // Rules with nothing due are not rewritten.
            if (guard > 0) dao.insertRule(r.copy(nextDate = next))
        }
    }

    /** Receive a shared-text bill: parse → default ledger → default category → save */
    fun receiveShare(text: String, done: (String) -> Unit) = viewModelScope.launch {
        val parsed = BillParser.parse(text) ?: return@launch done("没识别出金额")
        val books = dao.bookList()
        // A missing or stale default book id falls back to the first book.
        val book = books.firstOrNull { it.id == Prefs.getDefaultBookId(getApplication()) }
            ?: books.firstOrNull() ?: return@launch done("还没有账本")
        // May be null; the entry is then saved uncategorised.
        val cat = dao.categoryList(book.id).firstOrNull { it.kind == "out" }
        val id = newId()
        dao.insertEntry(Entry(
            id, book.id, "out",
            parsed.cents, parsed.at,
            parsed.note, parsed.app,
            null, cat?.id,
        ))
        done("✅ 已记入「${book.name}」：${cat?.name ?: "其他"} ${formatMoney(parsed.cents)}（点一下可修改）")
    }

    /* ---------------- Backup ---------------- */
    fun restoreBackup(bookId: String, text: String, done: (String) -> Unit) = viewModelScope.launch {

    }


}

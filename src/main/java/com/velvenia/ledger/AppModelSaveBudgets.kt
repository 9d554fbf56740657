/*
 * Replaces one book month's stored budgets with the given rows, skipping zero or negative amounts,
 * then schedules a sync.
 */
package com.velvenia.ledger

internal suspend fun AppModel.saveBudgetRows(rows: List<Budget>) {
    if (rows.isEmpty()) return
    val first = rows.first()
    // Only the first row's book, year and month are cleared.
    dao.clearBudgets(first.bookId, first.year, first.month)
    rows.filter { it.cents > 0 }.forEach { dao.insertBudget(it.copy(updatedAt = now())) }
    syncLater()
}

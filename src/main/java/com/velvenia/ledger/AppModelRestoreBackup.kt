/*
 * Restores entries from a JSON backup into the given book. Each row in the "entries" array is
 * matched to the book's accounts and categories by name, checked against live entries for
 * duplicates, and inserted with a fresh id. done receives a count summary, or the not-a-backup
 * message when the array is missing.
 */
package com.velvenia.ledger

import org.json.JSONObject

internal suspend fun AppModel.restoreBackupFlow(text: String, bookId: String, done: (String) -> Unit) {
    try {
        val rows = JSONObject(text).optJSONArray("entries")
        if (rows == null) { done("这个文件不是一建记账的备份"); return }
        val accs = dao.accountList(bookId)
        val cats = dao.categoryList(bookId)
        // Kept mutable so rows inserted in this run also count as duplicates of later rows. Only
        // live entries count, so entries in the trash (e.g. after 清空当前账本) can be restored.
        val existing = dao.entryList(bookId).filter { it.deletedAt == 0L }.toMutableList()
        var added = 0; var skipped = 0
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val flow = row.optString("flow")
            val account = accs.firstOrNull { it.name == row.optString("account") }
            // A category must match both name and flow, so an income row never picks up an expense
            // category with the same name.
            val category = cats.firstOrNull { it.name == row.optString("category") && it.flow == flow }
            val toName = row.optString("toAccount")
            val toAccount = if (toName.isNotBlank()) accs.firstOrNull { it.name == toName } else null
            // 账户、分类或转入账户对不上时计入跳过
            if (account == null || (flow != "transfer" && category == null) || (flow == "transfer" && toAccount == null)) { skipped++; continue }
            val happened = parseIso(row.optString("happenedAt"))
            val note = row.optString("note")
            val payee = row.optString("payee")
            // optLong yields 0 when the key is absent, so rows without cents or feeCents restore
            // as zero amounts.
            val cents = row.optLong("cents")
            val dup = existing.any { it.sameAs(flow, cents, happened, note, payee) }
            if (dup) { skipped++; continue }
            val entry = Entry(
                newId(), bookId, flow, cents,
                happened, note, payee,
                account.id, category?.id ?: "", "",
                row.optLong("feeCents"), toAccount?.id ?: "",
                row.optString("member")
            )
            dao.insertEntry(entry)
            existing.add(entry)
            added++
        }
        // For example, 10 rows with 3 unmatched or duplicate give "恢复 7 笔，跳过 3 笔".
        done("恢复 $added 笔，跳过 $skipped 笔")
    } catch (_: Exception) {
        done("这个文件不是一建记账的备份")
    }
}

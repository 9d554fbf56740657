package com.velvenia.ledger

import android.app.Application
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel

// Cloud sync: pulls the remote bundle, merges it into the local database table by table,
// then pushes the local book data back up and records the sync time and note.
class AppModel(application: Application) : AndroidViewModel(application) {
    private var syncing = false

    suspend fun syncNow(): String {
        val app = getApplication<Application>()
        if (!Prefs.cloudOn(app)) return "还没有登录云端账号"
        val uid = Prefs.userId(app)
        val bid = bookId.value
        if (uid.isBlank() || bid.isBlank()) return "还没有账本"
        // A second call during a sync returns this message without syncing. The finally block
        // clears the flag even when pull or push throws.
        if (syncing) return "正在同步"
        syncing = true
        try {
            // 先拉一份云端的；较新的或本地没有的写进本地，标了删除的在本地删掉。
            val snap = Sync.pull(uid, bid, 0L)
            // Counts only inserted or overwritten rows. Remote deletions are applied but never
            // counted, so the note can report nothing fetched after deletions.
            var pulled = 0
            val accounts = dao.accountList(bid).associateBy { it.id }
            // A remote row overwrites the local one when its updatedAt is newer or equal, so on a
            // tie the cloud copy wins. A row missing locally counts as updatedAt 0 and is always
            // inserted. The same rule applies to every table below.
            snap.accounts.forEach { c ->
                if (c.deleted) dao.deleteAccount(c.id)
                else if ((accounts[c.id]?.updatedAt ?: 0L) <= c.updatedAt) {
                    dao.insertAccount(Account(c.id, bid, c.name, c.kind, c.openingCents, c.sort, c.archived, c.updatedAt)); pulled++
                }
            }
            val cats = dao.categoryList(bid).associateBy { it.id }
            snap.categories.forEach { c ->
                if (c.deleted) dao.deleteCategory(c.id)
                else if ((cats[c.id]?.updatedAt ?: 0L) <= c.updatedAt) {
                    dao.insertCategory(Category(c.id, bid, c.name, c.flow, c.symbol, c.color, c.sort, c.archived, c.updatedAt)); pulled++
                }
            }
            val localEntries = dao.entryList(bid).associateBy { it.id }
            snap.entries.forEach { c ->
                if (c.deleted) dao.deleteEntry(c.id)
                else if ((localEntries[c.id]?.updatedAt ?: 0L) <= c.updatedAt) {
                    dao.insertEntry(
                        Entry(
                            c.id, bid, c.flow, c.cents, c.happenedAt, c.note, c.payee, c.accountId, c.categoryId,
                            c.imageKeys.joinToString("\n"), c.feeCents, c.toAccountId, c.member, 0L, c.updatedAt
                        )
                    ); pulled++
                }
            }
            val localBudgets = dao.budgetList(bid).associateBy { it.id }
            snap.budgets.forEach { c ->
                if (c.deleted) dao.deleteBudget(c.id)
                else if ((localBudgets[c.id]?.updatedAt ?: 0L) <= c.updatedAt) {
                    dao.insertBudget(Budget(c.id, bid, c.year, c.month, c.categoryId, c.cents, c.updatedAt)); pulled++
                }
            }
            // ruleList takes no book id, so rules are filtered to this book in memory. This keeps
            // other books' rules from being compared or uploaded.
            val localRules = dao.ruleList().filter { it.bookId == bid }.associateBy { it.id }
            snap.rules.forEach { c ->
                if (c.deleted) dao.deleteRule(c.id)
                else if ((localRules[c.id]?.updatedAt ?: 0L) <= c.updatedAt) {
                    dao.insertRule(Rule(c.id, bid, c.flow, c.cents, c.note, c.payee, c.accountId, c.categoryId, c.cycle, c.nextDate, c.enabled, c.updatedAt)); pulled++
                }
            }
            val localPlans = dao.planList(bid).associateBy { it.id }
            snap.plans.forEach { c ->
                if (c.deleted) dao.deletePlan(c.id)
                else if ((localPlans[c.id]?.updatedAt ?: 0L) <= c.updatedAt) {
                    dao.insertPlan(DayPlan(c.id, bid, c.day, c.note, c.cents, c.updatedAt)); pulled++
                }
            }
            // 再把整账本传上去。
            val bundle = SyncBundle(
                books = dao.bookList().filter { it.id == bid }.map {
                    SyncBook(it.id, it.name, it.createdAt, it.shareId, it.ownerId, it.partnerId, it.updatedAt)
                },
                accounts = dao.accountList(bid).map {
                    SyncAccount(it.id, bid, it.name, it.kind, it.openingCents, it.sort, it.archived, it.updatedAt)
                },
                categories = dao.categoryList(bid).map {
                    SyncCategory(it.id, bid, it.name, it.flow, it.symbol, it.color, it.sort, it.archived, it.updatedAt)
                },
                entries = dao.entryList(bid).map {
                    // This reverses the join on pull. Blank segments are dropped, so an empty
                    // imagePath uploads an empty list instead of one empty key.
                    SyncEntry(
                        it.id, bid, it.flow, it.cents, it.happenedAt, it.note, it.payee, it.accountId, it.categoryId,
                        it.imagePath.split("\n").filter { p -> p.isNotBlank() },
                        it.feeCents, it.toAccountId, it.member, it.updatedAt, it.deletedAt > 0L
                    )
                },
                budgets = dao.budgetList(bid).map {
                    SyncBudget(it.id, bid, it.year, it.month, it.categoryId, it.cents, it.updatedAt)
                },
                rules = dao.ruleList().filter { it.bookId == bid }.map {
                    SyncRule(it.id, bid, it.flow, it.cents, it.note, it.payee, it.accountId, it.categoryId, it.cycle, it.nextDate, it.enabled, it.updatedAt)
                },
                plans = dao.planList(bid).map {
                    SyncPlan(it.id, bid, it.day, it.note, it.cents, it.updatedAt)
                },
            )
            Sync.push(uid, bid, bundle)
            // The sync time and note are stored only after push returns without throwing.
            val now = System.currentTimeMillis()
            Prefs.setLastSync(app, now)
            val time = DateFormat.format("MM-dd HH:mm", now)
            // For example, 3 merged rows give "已同步 · <month-day hour:minute>，从云端取回 3 条". With 0
            // rows the suffix is left off.
            val note = "已同步 · $time" + (if (pulled > 0) "，从云端取回 $pulled 条" else "")
            Prefs.setSyncNote(app, note)
            return note
        } finally { syncing = false }
    }

}

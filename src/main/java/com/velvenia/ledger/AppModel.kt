/*
 * Holds the ledger's screen state and every write the UI makes, keeping a selected book id that is
 * stored in Prefs and feeding per-book StateFlows that re-query LedgerDao whenever that id
 * changes. Each write runs in viewModelScope, stamps updatedAt with now(), and writes through the
 * DAO; most then call syncLater. When the cloud is on, syncLater runs syncNow after a short delay.
 * syncNow pulls the cloud snapshot for the current user and book, keeps any remote row whose
 * updatedAt is at least the local one, then pushes the whole book back. The syncing flag lets one
 * sync run at a time.
 */
package com.velvenia.ledger

import android.app.Application
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for flatMapLatest, which the per-book flows below use.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppModel(val app: Application) : AndroidViewModel(app) {
    /**
     * Set at the start of syncNow and cleared in its finally block, so a call made while a sync is
     * running returns the busy message instead of starting a second pass.
     */
    private var syncing = false
    val dao: LedgerDao = LedgerDatabase.get(app).dao()

    /**
     * Starts from the id saved in Prefs; select updates both this flow and Prefs so the choice
     * survives a restart.
     */
    val bookId = MutableStateFlow(Prefs.bookId(app))
    fun select(id: String) { bookId.value = id; Prefs.setBookId(getApplication(), id) }

    /**
     * Upstreams stay active for 5 seconds after the last collector leaves and start as empty
     * lists; accounts.value and categories.value, read by the pin and add methods, hold the last
     * emitted rows.
     */
    val books = dao.books().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * flatMapLatest drops the previous book's query when bookId changes, so these lists only ever
     * show rows of the selected book.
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

    fun now() = System.currentTimeMillis()

    // ---- 账本增删改 ----

    fun saveEntry(entry: Entry) = viewModelScope.launch {
        // The fresh updatedAt lets this row win over an older cloud copy in the next syncNow pass.
        dao.insertEntry(entry.copy(updatedAt = now()))
        syncLater()
    }

    fun deleteEntry(id: String) = viewModelScope.launch {
        // The trash call sets deletedAt; on push, any entry with deletedAt > 0 is sent flagged as
        // deleted.
        dao.trashEntry(id, now())
        // 再写一次，刷新修改时间
        dao.entryById(id)?.let {
            // If entryById finds no row after trashing, nothing is rewritten.
            dao.insertEntry(it.copy(updatedAt = now()))
        }
        syncLater()
    }

    fun restoreEntry(entry: Entry) = viewModelScope.launch {
        // 原账本已不存在时，恢复到当前账本
        val alive = dao.bookList().any { it.id == entry.bookId }
        val target = if (alive) entry.bookId else bookId.value
        // With no surviving original book and no selected book the target is blank, so nothing is
        // written.
        if (target.isBlank()) return@launch
        // Clearing deletedAt takes the row out of the trash; updatedAt keeps the value the entry
        // already had.
        dao.insertEntry(entry.copy(bookId = target, deletedAt = 0L))
    }

    fun purgeEntry(id: String) = viewModelScope.launch {
        // Hard delete of one row; no sync is scheduled.
        dao.deleteEntry(id)
    }

    fun purgeTrash() = viewModelScope.launch {
        dao.purgeTrashed()
    }

    fun wipe() = viewModelScope.launch {
        // Trashes every entry of the selected book, then rewrites each row entryList returns with
        // fresh updatedAt and deletedAt so the next push carries the deletion.
        dao.trashBookEntries(bookId.value, now())
        dao.entryList(bookId.value).forEach { dao.insertEntry(it.copy(updatedAt = now(), deletedAt = now())) }
        syncLater()
    }

    fun addAccount(name: String, kind: String) = viewModelScope.launch {
        // The new sort equals the current account count, so with sorts 0, 1, 2 the new account
        // gets 3 and is listed last; opening balance starts at 0.
        dao.insertAccount(Account(newId(), bookId.value, name, kind, 0, accounts.value.size, updatedAt = now()))
        syncLater()
    }

    fun archiveAccount(account: Account) = viewModelScope.launch {
        // Toggles archived, so the same call both archives and unarchives.
        dao.insertAccount(account.copy(archived = !account.archived, updatedAt = now()))
        syncLater()
    }

    // Pinned accounts get a sort value below every other account.
    fun pinAccount(account: Account) = viewModelScope.launch {
        // Example: with sorts -1, 0 and 2 the pinned account gets -2; with no accounts loaded it
        // gets -1.
        dao.insertAccount(account.copy(sort = (accounts.value.minOfOrNull { it.sort } ?: 0) - 1, updatedAt = now()))
        syncLater()
    }

    // Unpinned accounts go after the last account with a non-negative sort value.
    fun unpinAccount(account: Account) = viewModelScope.launch {
        // Example: other non-negative sorts 0, 1 and 4 give 5; if no other account has a
        // non-negative sort the result is 0.
        dao.insertAccount(account.copy(sort = (accounts.value.filter { it.id != account.id && it.sort >= 0 }.maxOfOrNull { it.sort } ?: -1) + 1, updatedAt = now()))
        syncLater()
    }

    fun prepare(done: () -> Unit = {}) = viewModelScope.launch {
        // Runs before the selection check so the book table exists when bookList is read.
        ensureReady(dao, getApplication())
        val id = Prefs.userId(getApplication())
        val rows = dao.bookList()
        // Only when the stored id matches no book does this pick the user's own personal book, one
        // with no partner; with none, the selection stays as it was.
        if (rows.none { it.id == bookId.value }) rows.firstOrNull { it.ownerId == id && it.partnerId.isEmpty() }?.let { select(it.id) }
        // done is called before the cloud sync, so the caller does not wait on the network.
        done()
        if (Prefs.cloudOn(getApplication())) {
            try {
                // Any sync failure here is caught and dropped, so startup goes on offline.
                syncNow()
            } catch (e: Exception) {
            }
        }
    }

    /** 离开共用账本，切回自己的个人账本 */
    fun leaveTogether() = viewModelScope.launch {
        val me = Prefs.userId(getApplication())
        // With no personal book owned by this user, the selection is left unchanged.
        val book = dao.bookList().firstOrNull { it.ownerId == me && it.partnerId.isEmpty() } ?: return@launch
        select(book.id)
    }

    /** 打开和另一个账号共用的账本，没有就新建一个 */
    fun openTogether(raw: String, done: (String) -> Unit) = viewModelScope.launch {
        val me = Prefs.userId(getApplication())
        val partner = raw.trim()
        // Each rejection reports a message through done and stops; an empty string passed to done
        // below means success.
        if (partner.length != 9 || !partner.all(Char::isDigit)) { done("账号是 9 位数字"); return@launch }
        if (partner == me) { done("这是你自己的账号"); return@launch }
        // The partner must already be among the users stored in Prefs on this device.
        if (Prefs.users(getApplication()).none { it.first == partner }) {
            done("没有这个账号。让对方先在这台手机登录，再把他的 9 位账号发你。")
            return@launch
        }
        // Sorting the two ids makes both users derive the same shareId, e.g. 200000000 and
        // 100000000 both give pair:100000000-200000000.
        val shareId = "pair:" + listOf(me, partner).sorted().joinToString("-")
        val existing = dao.bookList().firstOrNull { it.shareId == shareId }
        // 已经有这本共用账本，直接打开
        if (existing != null) { select(existing.id); done(""); return@launch }

        // The user's personal book, if any, is the source for the accounts and categories copied
        // below.
        val mine = dao.bookList().firstOrNull { it.ownerId == me && it.partnerId.isEmpty() }
        val book = Book(id = newId(), name = "和 $partner 一起记",
            createdAt = System.currentTimeMillis(), shareId = shareId, ownerId = me, partnerId = partner)
        dao.insertBook(book)
        // 把自己个人账本里未归档的账户和分类复制到共用账本
        if (mine != null) {
            // Each copy gets a new id and the new book's id; opening balances are reset to 0 so
            // the shared book starts from zero.
            dao.accountList(mine.id).filter { !it.archived }.forEach { dao.insertAccount(it.copy(newId(), book.id, openingCents = 0L)) }
            dao.categoryList(mine.id).filter { !it.archived }.forEach { dao.insertCategory(it.copy(newId(), book.id)) }
        }
        // Default accounts are added only when nothing was copied; fillCategories below runs in
        // either case.
        if (dao.accountList(book.id).isEmpty()) fillAccounts(dao, book.id)
        fillCategories(dao, book.id)
        select(book.id)
        done("")
    }

    /** 给一个不和现有账号重复的新账号 */
    fun suggestId(): String = freshId(Prefs.users(getApplication()).map { it.first })

    fun createUser(rawName: String, wantId: String = "", done: (String?) -> Unit = {}) = viewModelScope.launch { createUserBody(rawName, wantId, done) }

    fun enterUser(raw: String, done: (String?) -> Unit = {}) = viewModelScope.launch { enterUserBody(raw, done) }

    fun addBook(name: String) = viewModelScope.launch { addBookBody(name) }

    fun deleteBook(book: Book) = viewModelScope.launch {
        // Entries are moved to the trash rather than removed, while accounts, categories, budgets,
        // rules and plans are deleted outright.
        dao.trashBookEntries(book.id, System.currentTimeMillis())
        dao.deleteAccounts(book.id); dao.deleteCategories(book.id); dao.deleteBudgets(book.id); dao.deleteRules(book.id)
        dao.deletePlans(book.id); dao.deleteBook(book.id)
        // Move the selection to another book this user sees when the selected one was deleted.
        val me = Prefs.userId(getApplication())
        // books.value is the last emitted list; if no other visible book remains, the id becomes
        // empty, and syncNow then returns early for the blank book.
        if (bookId.value == book.id) select(books.value.firstOrNull { it.id != book.id && it.seenBy(me) }?.id.orEmpty())
    }

    fun saveCategory(item: Category) = viewModelScope.launch { dao.insertCategory(item.copy(updatedAt = now())); syncLater() }

    fun deleteCategory(id: String) = viewModelScope.launch { dao.deleteCategory(id); syncLater() }

    fun pinCategory(item: Category) = viewModelScope.launch {
        // Pinning works within one flow: with sorts 0 and 3 for that flow the item gets -1.
        val top = categories.value.filter { it.flow == item.flow }.minOfOrNull { it.sort } ?: 0
        dao.insertCategory(item.copy(sort = top - 1, updatedAt = now()))
        syncLater()
    }

    fun unpinCategory(item: Category) = viewModelScope.launch {
        // Only categories of the same flow count, so unpinning one flow does not move the other
        // flow's order.
        val next = categories.value.filter { it.flow == item.flow && it.id != item.id && it.sort >= 0 }
            .maxOfOrNull { it.sort } ?: -1
        dao.insertCategory(item.copy(sort = next + 1, updatedAt = now()))
        syncLater()
    }

    fun saveBudgets(rows: List<Budget>) = viewModelScope.launch { saveBudgetRows(rows) }

    fun saveRule(rule: Rule) = viewModelScope.launch {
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

    /**
     * Only shareId and updatedAt change; the book's entries and other rows are not touched.
     */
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

    /**
     * The bookId parameter shadows the property, so this locks rows in the given book, not
     * necessarily the selected one.
     */
    fun lockEntries(bookId: String, member: String, done: (Int) -> Unit = {}) = viewModelScope.launch {
        // Rows already locked are skipped, so done receives only the count newly locked.
        val items = dao.entryList(bookId).filter { it.member == member && !it.locked }
        items.forEach { dao.insertEntry(it.copy(locked = true, updatedAt = now())) }
        done(items.size)
        syncLater()
    }

    fun syncLater() {
        // With the cloud off, nothing is scheduled.
        if (!Prefs.cloudOn(getApplication())) return
        // Each call launches its own delayed sync; a call that starts while another sync runs gets
        // the busy message from syncNow, and the returned message is ignored here.
        viewModelScope.launch { delay(1200); syncNow() }
    }
    fun loginCloud(id: String, done: (String) -> Unit) = viewModelScope.launch { loginCloudFlow(id, done) }
    fun afterPhoneLogin(card: AccountCard, done: (String) -> Unit) = viewModelScope.launch {
        afterPhoneLoginBody(card, done)
    }
    fun registerCloud(name: String, done: (String) -> Unit) = viewModelScope.launch { registerCloudFlow(name, done) }
    // Makes book [bookId] the current one: takes over the user's own local book (or the first one) under the new id.
    internal suspend fun adoptBook(bookId: String, ownerName: String) {
        // The user id decides which local book counts as this user's own personal book.
        val app = getApplication<Application>(); val myId = Prefs.userId(app)
        val books = dao.bookList()
        // If that book is already stored locally, just switch to it; nothing is moved or created.
        if (books.any { it.id == bookId }) { select(bookId); return }
        // Prefers this user's personal book; otherwise the first local book is taken over.
        val cur = books.firstOrNull { it.ownerId == myId && it.partnerId.isEmpty() } ?: books.firstOrNull()
        // With no local books at all, a fresh book under bookId gets default accounts and categories.
        if (cur == null) {
            dao.insertBook(Book(bookId, "日常账本", now(), ownerId = myId, updatedAt = now()))
            fillAccounts(dao, bookId); fillCategories(dao, bookId)
            select(bookId)
        } else if (cur.id == bookId) select(bookId)
        else {
            // Child rows are moved to bookId before the book row is renamed and re-inserted, so none
            // stay tied to the old id.
            dao.moveAccounts(cur.id, bookId)
            dao.moveCategories(cur.id, bookId)
            dao.moveEntries(cur.id, bookId)
            dao.moveBudgets(cur.id, bookId)
            dao.moveRules(cur.id, bookId)
            dao.movePlans(cur.id, bookId)
            // renameBook runs before the copy is inserted under bookId.
            dao.renameBook(cur.id, bookId)
            // A blank name falls back to the default book name, and ownership passes to the
            // current user.
            dao.insertBook(cur.copy(id = bookId, name = cur.name.ifBlank { "日常账本" }, shareId = if (cur.shareId.startsWith("pair:")) cur.shareId else cur.shareId, ownerId = myId, updatedAt = now()))
            select(bookId)
        }
    }

    /**
     * Returns a status message for the UI in every case, including the early exits below.
     */
    suspend fun syncNow(): String {
        val app = getApplication<Application>()
        // The three checks run before syncing is set, so an early return never leaves the flag on.
        if (!Prefs.cloudOn(app)) return "还没有登录云端账号"
        val uid = Prefs.userId(app)
        val bid = bookId.value
        if (uid.isBlank() || bid.isBlank()) return "还没有账本"
        if (syncing) return "正在同步"
        syncing = true
        try {
            // 先拉一份云端的；较新的或本地没有的写进本地，标了删除的在本地删掉。
            val snap = Sync.pull(uid, bid, 0L)
            var pulled = 0
            // Local rows are indexed by id so each remote row is compared with its local copy in
            // one lookup.
            val accounts = dao.accountList(bid).associateBy { it.id }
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
                    // deletedAt is set to 0, so a pulled entry is never in the trash; image keys
                    // are joined by newlines into one field and split back apart on push.
                    dao.insertEntry(
                        Entry(
                            c.id, bid, c.flow, c.cents, c.happenedAt, c.note, c.payee, c.accountId, c.categoryId,
                            c.imageKeys.joinToString("\n"), c.feeCents, c.toAccountId, c.member, 0L, c.updatedAt,
                            // The cloud keeps no lock, so a pulled row keeps the local one.
                            localEntries[c.id]?.locked == true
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
            // Rules are listed for all books and filtered here, unlike the per-book lists above.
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
                    // Trashed entries are pushed too, marked deleted when deletedAt is above 0, so
                    // other devices drop them on their next pull.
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
            // If pull or push throws, the exception propagates, the finally block clears syncing,
            // and the last-sync time and note stay unchanged.
            Sync.push(uid, bid, bundle)
            val now = System.currentTimeMillis()
            Prefs.setLastSync(app, now)
            // The sync time is shown as month-day hour:minute in the returned note.
            val time = DateFormat.format("MM-dd HH:mm", now)
            val note = "已同步 · $time" + (if (pulled > 0) "，从云端取回 $pulled 条" else "")
            Prefs.setSyncNote(app, note)
            return note
        } finally { syncing = false }
    }

    /** Materialise due recurring rules into entries */
    fun runRules() = viewModelScope.launch {
        // Without VIP, no rule produces entries.
        if (!Prefs.isVip(getApplication())) return@launch            // VIP feature
        val now = System.currentTimeMillis()
        for (r in dao.ruleList().filter { it.enabled }) {
            var next = r.nextDate
            var guard = 0
            // At most 36 entries per rule per run; for a monthly rule 40 periods behind, 36 are
            // written and nextDate stays in the past, so the next run continues from there.
            while (next <= now && guard < 36) {                      // cap to avoid runaway
                dao.insertEntry(Entry(
                    newId(), r.bookId, r.flow,
                    r.cents, next,
                    r.note, r.payee,
                    r.accountId, r.categoryId,
                ))
                // The next date comes from advanceCycle for the rule's cycle.
                next = advanceCycle(next, r.cycle); guard++
            }
            // The rule is rewritten only when at least one entry was created, saving its advanced
            // nextDate.
            if (guard > 0) dao.insertRule(r.copy(nextDate = next))
        }
    }

    /* ---------------- Backup ---------------- */
    fun restoreBackup(bookId: String, text: String, done: (String) -> Unit) = viewModelScope.launch {
        // Note that restoreBackupFlow takes the text first and the book id second, the reverse of
        // this method's parameters.
        restoreBackupFlow(text, bookId, done)
    }
}

/*
 * Sets up local data when the app starts and keeps it consistent. onCreate opens the shared
 * database and launches ensureReady on an IO coroutine. ensureReady holds one mutex while it runs.
 * It first moves stored user ids to nine-digit ids from freshId and rewrites book ownership to
 * match. Then it makes sure there is a current user, a personal book, and default accounts and
 * categories. The two category lists are seed data for fillCategories, which matches rows by flow
 * and name, so it can run on every start without adding duplicates.
 */
package com.velvenia.ledger

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 启动时在 IO 线程准备本地数据。 */
class LedgerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val db = LedgerDatabase.get(this)
        // The coroutine is not awaited, so onCreate returns before setup finishes. The readyLock
        // mutex inside ensureReady makes any other caller wait for this run to complete.
        CoroutineScope(Dispatchers.IO).launch { ensureReady(db.dao(), this@LedgerApp) }
    }
}

/**
 * Each triple is passed to Category in the order name, icon, then the next constructor argument.
 * List order sets the sort positions of newly added categories. Rows are matched by flow plus
 * name, so renaming an entry here adds a new category on the next start and leaves the old row in
 * place.
 */
internal val expenseCategories = listOf(
    Triple("餐饮", "fork.knife", "E25B45"),
    Triple("早餐", "cup.and.saucer", "F29A2E"),
    Triple("午餐", "fork.knife", "E25B45"),
    Triple("晚餐", "restaurant", "D4537E"),
    Triple("外卖", "bag", "E25B45"),
    Triple("买菜", "cart", "1F9D62"),
    Triple("水果", "heart", "1F9D62"),
    Triple("零食", "gift", "F29A2E"),
    Triple("交通", "car", "F29A2E"),
    Triple("地铁", "tram", "3D7EDB"),
    Triple("公交", "tram", "2F6FE8"),
    Triple("打车", "car", "F29A2E"),
    Triple("加油", "bolt", "E25B45"),
    Triple("停车", "car", "6B7C85"),
    Triple("购物", "bag", "D4537E"),
    Triple("衣服", "tshirt", "D4537E"),
    Triple("日用", "house", "2F6FE8"),
    Triple("住房", "building.2", "3D7EDB"),
    Triple("房租", "building.2", "3D7EDB"),
    Triple("水电", "bolt", "F29A2E"),
    Triple("话费", "phone", "3D7EDB"),
    Triple("通讯", "phone", "3D7EDB"),
    Triple("维修", "house", "8D6E63"),
    Triple("医疗", "cross.case", "E25B45"),
    Triple("教育", "book", "7A5AF8"),
    Triple("学习", "book", "2F6FE8"),
    Triple("娱乐", "film", "D4537E"),
    Triple("电影", "film", "7A5AF8"),
    Triple("游戏", "gamecontroller", "7A5AF8"),
    Triple("聚会", "figure.2", "D4537E"),
    Triple("人情", "gift", "E25B45"),
    Triple("红包", "envelope", "E25B45"),
    Triple("礼物", "gift", "E25B45"),
    Triple("旅行", "airplane", "3D7EDB"),
    Triple("住宿", "house", "7A5AF8"),
    Triple("宠物", "pawprint", "F29A2E"),
    Triple("数码", "desktopcomputer", "7A5AF8"),
    Triple("美容", "sparkles", "D4537E"),
    Triple("理发", "sparkles", "8D6E63"),
    Triple("运动", "figure.run", "1F9D62"),
    Triple("孩子", "figure.2", "F29A2E"),
    Triple("母婴", "figure.2", "F29A2E"),
    Triple("烟酒", "wineglass", "8D6E63"),
    Triple("快递", "bag", "F29A2E"),
    Triple("保险", "cross.case", "3D7EDB"),
    Triple("还款", "creditcard", "3D7EDB"),
    Triple("捐赠", "heart", "E25B45"),
    Triple("其他", "ellipsis.circle", "6B7C85"),
)

/**
 * These names only need to be unique within income. "红包" appears in both lists and still produces
 * two categories, because the flow is part of the key.
 */
internal val incomeCategories = listOf(
    Triple("工资", "banknote", "1F9D62"),
    Triple("奖金", "star", "F29A2E"),
    Triple("理财", "chart.line.uptrend.xyaxis", "2F6FE8"),
    Triple("兼职", "briefcase", "3D7EDB"),
    Triple("副业", "briefcase", "3D7EDB"),
    Triple("红包", "envelope", "E25B45"),
    Triple("礼金", "envelope", "E25B45"),
    Triple("租金", "building.2", "1F9D62"),
    Triple("报销", "doc.text", "7A5AF8"),
    Triple("退款", "arrow.uturn.backward", "1F9D62"),
    Triple("投资", "chart.line.uptrend.xyaxis", "2F6FE8"),
    Triple("其他", "plus.circle", "6B7C85"),
)

/**
 * Tries random numbers until one is not in used. The range 100_000_000..999_999_999 always gives
 * nine digits, which matches the length == 9 test in widenIds.
 */
internal fun freshId(used: Collection<String>): String {
    var id: String
    do {
        id = (100_000_000..999_999_999).random().toString() // 9 位
    } while (id in used)
    return id
}

/** 账户为空时补上默认账户 */
suspend fun fillAccounts(dao: LedgerDao, bookId: String) {
    // Defaults are added only when the book has no accounts at all, so an account the user deleted
    // is not re-added while any other account remains.
    if (dao.accountList(bookId).isNotEmpty()) return
    // The index i becomes each account's sort position, 0 to 4 in list order.
    listOf("现金" to "cash", "微信" to "wechat", "支付宝" to "alipay", "银行卡" to "bank", "信用卡" to "credit").forEachIndexed { i, (n, ic) ->
        dao.insertAccount(Account(newId(), bookId, n, ic, 0, i, false, System.currentTimeMillis()))
    }
}

suspend fun fillCategories(dao: LedgerDao, bookId: String) {
    // 按“类型+名称”补齐缺失的默认分类
    val have = dao.categoryList(bookId).map { it.flow to it.name }.toSet()
    // New rows are numbered after the existing count. For example, a book with 10 categories that
    // is missing 2 defaults gives them positions 10 and 11, in expense-then-income list order.
    var s = have.size
    expenseCategories.forEach { (n, ic, c) ->
        if ("expense" to n !in have) dao.insertCategory(Category(newId(), bookId, n, "expense", ic, c, s++, false, System.currentTimeMillis()))
    }
    incomeCategories.forEach { (n, ic, c) ->
        if ("income" to n !in have) dao.insertCategory(Category(newId(), bookId, n, "income", ic, c, s++, false, System.currentTimeMillis()))
    }
}

/**
 * Gives every known user a nine-digit id. Any stored id of another length is replaced by a
 * freshId, and the same old-to-new mapping is applied to each book's ownerId, partnerId and
 * "pair:" shareId.
 */
private suspend fun widenIds(dao: LedgerDao, context: Context) {
    val cur = Prefs.userId(context)
    val users = Prefs.users(context).toMutableList()
    // The current id is added before the length check, so a current user missing from the list
    // still gets converted.
    if (cur.isNotBlank() && users.none { it.first == cur }) users.add(cur to Prefs.name(context))
    if (users.isEmpty() || users.all { it.first.length == 9 }) return
    // Existing nine-digit ids are reserved, and each new id is added as soon as it is drawn, so no
    // two users end up sharing an id.
    val taken = users.map { it.first }.filter { it.length == 9 }.toMutableSet()
    val map = mutableMapOf<String, String>()
    val out = users.map { (id, n) ->
        if (id.length == 9) id to n else freshId(taken).also { taken += it }.let { map[id] = it; it to n }
    }
    Prefs.replaceUsers(context, out)
    // The current user id is updated only if it was remapped. This must happen before ensureReady
    // reads Prefs.userId.
    if (cur in map) Prefs.setUserId(context, map[cur]!!)
    if (map.isEmpty()) return
    dao.bookList().forEach { b ->
        val owner = map[b.ownerId] ?: b.ownerId
        val partner = map[b.partnerId] ?: b.partnerId
        var shareId = b.shareId
        var name = b.name
        if (shareId.startsWith("pair:")) {
            // Each member id of the pair is remapped, then the ids are sorted and rejoined. For
            // example, "pair:abc-123456789" with abc mapped to 987654321 becomes
            // "pair:123456789-987654321".
            shareId = "pair:" + shareId.removePrefix("pair:").split("-").map { map[it] ?: it }.sorted().joinToString("-")
            if (partner.isNotBlank()) name = "和 $partner 一起记"
        }
        // A book is written back only when a field actually changed. insertBook uses REPLACE, so
        // the write overwrites the row with the same id.
        if (owner != b.ownerId || partner != b.partnerId || shareId != b.shareId || name != b.name) {
            dao.insertBook(b.copy(name = name, shareId = shareId, ownerId = owner, partnerId = partner))
        }
    }
}

// 串行执行 ensureReady，避免并发时重复插入
private val readyLock = Mutex()

/**
 * The order matters: ids are widened first, so every later step reads the final user id.
 */
suspend fun ensureReady(dao: LedgerDao, context: Context) = readyLock.withLock {
    widenIds(dao, context)
    var uid = Prefs.userId(context)
    // A new user gets an id that does not clash with any stored user, and the name "一建用户" when no
    // name is saved.
    if (uid.isBlank()) {
        uid = freshId(Prefs.users(context).map { it.first })
        val nm = Prefs.name(context).ifBlank { "一建用户" }
        Prefs.addUser(context, uid, nm); Prefs.setUserId(context, uid); Prefs.setName(context, nm)
    } else if (Prefs.users(context).none { it.first == uid }) {
        Prefs.addUser(context, uid, Prefs.name(context))
    }
    // This creates the first book, with its accounts and categories, and selects it. It also
    // satisfies the owned-book check further down, so a fresh install gets only one default book.
    if (dao.bookCount() == 0) {
        val b = Book(newId(), "日常账本", System.currentTimeMillis(), ownerId = uid)
        dao.insertBook(b); fillAccounts(dao, b.id); fillCategories(dao, b.id)
        Prefs.setBookId(context, b.id)
    }
    // 认领“无拥有者”的遗留账本
    dao.bookList().filter { it.ownerId.isEmpty() && it.partnerId.isEmpty() }.forEach {
        // Books with an empty ownerId and partnerId, the defaults the 2→3 migration fills in, are
        // assigned to the current user.
        dao.insertBook(it.copy(ownerId = uid))
    }
    // 当前用户名下的独享账本若被删到归零，自动补一本默认的
    if (dao.bookList().none { it.ownerId == uid && it.partnerId.isEmpty() }) {
        // Only a book with this owner and no partner counts, so shared books alone do not stop a
        // new personal book from being created.
        val b = Book(newId(), "日常账本", System.currentTimeMillis(), ownerId = uid)
        dao.insertBook(b); fillAccounts(dao, b.id); fillCategories(dao, b.id)
        Prefs.setBookId(context, b.id)
    }
    // 给已有账本补齐新增的默认分类（只补缺，不动已有）
    dao.bookList().forEach { fillCategories(dao, it.id) }
}

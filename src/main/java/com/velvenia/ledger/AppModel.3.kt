package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppModel(application: Application, private val dao: LedgerDao) : AndroidViewModel(application) {

    /** 离开共用账本，切回自己的个人账本 */
    fun leaveTogether() = viewModelScope.launch {
        val me = Prefs.userId(getApplication())
        // If there is no personal book, the current selection stays unchanged.
        val book = dao.bookList().firstOrNull { it.ownerId == me && it.partnerId.isEmpty() } ?: return@launch
        select(book.id)
    }

    /** 打开和另一个账号共用的账本，没有就新建一个 */
    fun openTogether(raw: String, done: (String) -> Unit) = viewModelScope.launch {
        val me = Prefs.userId(getApplication())
        val partner = raw.trim()
        if (partner.length != 9 || !partner.all(Char::isDigit)) { done("账号是 9 位数字"); return@launch }
        if (partner == me) { done("这是你自己的账号"); return@launch }
        if (Prefs.users(getApplication()).none { it.first == partner }) {
            done("没有这个账号。让对方先在这台手机登录，再把他的 9 位账号发你。")
            return@launch
        }
        // Sorting the two ids gives both accounts the same share id whoever opens it, e.g.
        // 222222222 with 111111111 gives "pair:111111111-222222222".
        val shareId = "pair:" + listOf(me, partner).sorted().joinToString("-")
        val existing = dao.bookList().firstOrNull { it.shareId == shareId }
        // 已经有这本共用账本，直接打开
        if (existing != null) { select(existing.id); done(""); return@launch }

        val mine = dao.bookList().firstOrNull { it.ownerId == me && it.partnerId.isEmpty() }
        val book = Book(id = newId(), name = "和 $partner 一起记",
            createdAt = System.currentTimeMillis(), shareId = shareId, ownerId = me, partnerId = partner)
        dao.insertBook(book)
        // 把自己个人账本里未归档的账户和分类复制到共用账本
        if (mine != null) {
            // Only unarchived accounts are copied, under new ids and with balance reset to 0.
            dao.accountList(mine.id).filter { !it.archived }.forEach { dao.insertAccount(it.copy(newId(), book.id, balance = 0L)) }
            dao.categoryList(mine.id).filter { !it.archived }.forEach { dao.insertCategory(it.copy(newId(), book.id)) }
        }
        // Default accounts are added only if nothing was copied, either because there is no
        // personal book or because all its accounts are archived.
        if (dao.accountList(book.id).isEmpty()) fillAccounts(dao, book.id)
        fillCategories(dao, book.id)
        select(book.id)
        done("")
    }

    /** 给一个不和现有账号重复的新账号 */
    fun suggestId(): String = freshId(Prefs.users(getApplication()).map { it.first })

}

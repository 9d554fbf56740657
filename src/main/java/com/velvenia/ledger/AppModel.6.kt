package com.velvenia.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppModel(app: Application) : AndroidViewModel(app) {
    private val dao = AppDb.get(app).dao()
    private fun syncLater() {
        if (!Prefs.cloudOn(getApplication())) return
        viewModelScope.launch { delay(1200); syncNow() }
    }
    fun loginCloud(id: String, done: (String) -> Unit) = viewModelScope.launch {
        val err = try {
            val n = BookSync.loginOld(getApplication(), id); restoreFromCloud(false)
            val name = if (n.isNullOrBlank()) "已有账本" else n
            // Demoting local defaults happens once, the first time cloud is prompted, and only
            // when cloud books exist.
            if (!Prefs.cloudPrompted(getApplication())) { if (BookSync.hasCloudBooks(getApplication())) BookSync.demoteLocalDefaults(dao); Prefs.setCloudPrompted(getApplication(), true) }
            if (Prefs.syncMode(getApplication()) != Prefs.SYNC_OFF) upload()
            done("已登录并同步「$name」（${shortId(id)}）")
            null
        } catch (e: Throwable) { e.messageTrim() }
        // On success done already ran inside try, so it runs once either way.
        if (err != null) done(err)
    }
    fun afterPhoneLogin(card: AccountCard, done: (String) -> Unit) = viewModelScope.launch {
        done(afterPhoneLoginTask(card))
    }
    fun registerCloud(name: String, done: (String) -> Unit) = viewModelScope.launch {
        val (id, err) = try { BookSync.register(getApplication(), name) } catch (e: Throwable) { "" to e.messageTrim() }
        if (err == null) { dao.setDefaultBook("", null); if (BookSync.hasCloudBooks(getApplication())) BookSync.demoteLocalDefaults(dao); Prefs.setCloudPrompted(getApplication(), true); if (Prefs.syncMode(getApplication()) != Prefs.SYNC_OFF) upload() }
        done(err ?: "云端身份已创建（${shortId(id)}）")
    }
    // Makes book [s] the current one: takes over the user's own local book (or the first one) under the new id.
    private suspend fun adoptBook(s: String, ownerName: String) {
        val app = getApplication<Application>(); val myId = Prefs.userId(app)
        val books = dao.bookList()
        // If book s is already stored locally, just switch to it; nothing is moved or created.
        if (books.any { it.id == s }) { select(s); return }
        // Prefers the user's own unshared book; otherwise falls back to the first book.
        val cur = books.firstOrNull { it.ownerId == myId && it.partnerId.isEmpty() } ?: books.firstOrNull()
        // With no local books at all, a fresh book under s gets default accounts and categories.
        if (cur == null) {
            dao.insertBook(Book(s, "日常账本", now(), ownerId = myId, updatedAt = now()))
            fillAccounts(dao, s); fillCategories(dao, s)
            select(s)
        } else if (cur.id == s) select(s)
        else {
            // Child rows are moved to s before the book row is renamed and re-inserted, so none
            // stay tied to the old id.
            dao.moveAccounts(cur.id, s)
            dao.moveCategories(cur.id, s)
            dao.moveEntries(cur.id, s)
            dao.moveBudgets(cur.id, s)
            dao.moveRules(cur.id, s)
            dao.movePlans(cur.id, s)
            dao.renameBook(cur.id, s)
            dao.insertBook(cur.copy(id = s, name = cur.name.ifBlank { "日常账本" }, shareId = if (cur.shareId.startsWith("pair:")) cur.shareId else cur.shareId, ownerId = myId, updatedAt = now()))
            select(s)
        }
    }
}

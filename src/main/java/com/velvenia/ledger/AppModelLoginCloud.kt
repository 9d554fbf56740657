/*
 * Logs into the cloud with a trimmed nine-digit account id, saves the returned user card in Prefs,
 * switches to that user's book, then runs a first sync. An empty string passed to done means
 * success; otherwise done gets the error message.
 */
package com.velvenia.ledger

import android.app.Application

internal suspend fun AppModel.loginCloudFlow(id: String, done: (String) -> Unit) {
    val clean = id.trim()
    if (clean.length != 9 || !clean.all { it.isDigit() }) { done("账号是 9 位数字"); return }
    val card = try {
        Sync.login(clean)
    } catch (e: Exception) {
        done(e.message?.takeIf { it.isNotBlank() } ?: "连不上服务器")
        return
    }
    val app = getApplication<Application>()
    Prefs.addUser(app, card.id, card.name); Prefs.setUserId(app, card.id); Prefs.setName(app, card.name)
    Prefs.setCloudOn(app, true); Prefs.setLastSync(app, 0L)
    // A card with a blank book id falls back to "b" plus the user id, so user 123456789 gets book
    // b123456789.
    val target = card.bookId.ifBlank { "b${card.id}" }
    adoptBook(target, card.name)
    val error = try {
        syncNow(); ""
    } catch (e: Exception) {
        e.message?.takeIf { it.isNotBlank() } ?: "同步没有完成"
    }
    done(error)
}

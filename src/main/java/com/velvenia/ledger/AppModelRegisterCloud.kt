/*
 * Registers a new cloud user, using a default name when the given name is blank, then saves the
 * card and adopts its book the same way the login flow does.
 */
package com.velvenia.ledger

import android.app.Application

internal suspend fun AppModel.registerCloudFlow(name: String, done: (String) -> Unit) {
    val card = try {
        Sync.register(name.trim().ifBlank { "一建用户" })
    } catch (e: Exception) {
        done(e.message?.takeIf { it.isNotBlank() } ?: "连不上服务器")
        return
    }
    val app = getApplication<Application>()
    Prefs.addUser(app, card.id, card.name); Prefs.setUserId(app, card.id); Prefs.setName(app, card.name)
    Prefs.setCloudOn(app, true); Prefs.setLastSync(app, 0L)
    val target = card.bookId.ifBlank { "b${card.id}" }
    adoptBook(target, card.name)
    // A failed first sync is ignored, so registration still reports success with an empty message.
    try { syncNow() } catch (_: Exception) { }
    done("")
}

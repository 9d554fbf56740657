/*
 * Runs a model sync with busy set, then shows the resulting note as a success or an error.
 */
package com.velvenia.ledger

import androidx.compose.runtime.MutableState

/** 立即同步 */
internal suspend fun syncCloudNow(
    model: AppModel,
    busy: MutableState<Boolean>,
    ok: MutableState<String>,
    error: MutableState<String>,
) {
    busy.value = true
    val note = try {
        model.syncNow()
    } catch (e: Exception) {
        e.message?.takeIf { it.isNotBlank() } ?: "同步没有完成"
    }
    busy.value = false
    // Success is judged only by the note's text, whether the note came from syncNow or from an
    // exception.
    if (note.contains("已同步")) ok.value = note else error.value = note
}

/*
 * Checks the phone code with Sync and records the returned card in Prefs as the current user, with
 * cloud sync on and the last sync time reset to zero. It then hands the card to the model. busy is
 * cleared in the model's callback or when any exception is thrown.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.runtime.MutableState

/** 验证验证码，登记账本 */
internal suspend fun verifyPhoneLogin(
    context: Context,
    model: AppModel,
    phone: MutableState<String>,
    code: MutableState<String>,
    done: () -> Unit,
    busy: MutableState<Boolean>,
    ok: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        val card = Sync.verifyPhone(phone.value, code.value)
        // 登记进账本
        Prefs.addUser(context, card.id, card.name)
        Prefs.setUserId(context, card.id)
        Prefs.setName(context, card.name)
        Prefs.setPhone(context, phone.value)
        Prefs.setCloudOn(context, true)
        Prefs.setLastSync(context, 0L)
        model.afterPhoneLogin(card) { note ->
            busy.value = false
            // An empty note from the model means success. Any other text is shown as the error,
            // and done is not called.
            if (note.isEmpty()) {
                ok.value = "已登录，正在同步"
                done()
            } else {
                error.value = note
            }
        }
    } catch (e: Exception) {
        busy.value = false
        error.value = e.message?.takeIf { it.isNotBlank() } ?: "没有登录上"
    }
}

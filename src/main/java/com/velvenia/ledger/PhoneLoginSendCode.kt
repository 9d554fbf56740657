/*
 * Asks Sync to send a login code to the number in phone. It then clears busy, and either marks the
 * code as sent with left set to 60 or stores Sync's failure message in error.
 */
package com.velvenia.ledger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 发验证码 */
internal suspend fun sendPhoneLoginCode(
    phone: MutableState<String>,
    busy: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    left: MutableIntState,
    error: MutableState<String>,
    ok: MutableState<String>,
) {
    val (good, msg) = Sync.sendCode(phone.value)
    busy.value = false
    if (good) {
        sent.value = true
        left.value = 60
        error.value = ""
        ok.value = "验证码已发出，5 分钟内有效"
    } else {
        error.value = msg
    }
}

/*
 * Drives cloud sign-in and sync from local state. on and note mirror Prefs and are reread whenever
 * busy changes. begin() refuses to start while busy; otherwise it sets busy and clears both
 * messages, and each action ends through done or through helpers that receive busy, ok and error.
 * Signed out, the page offers registration, account-id login and phone login with a resend
 * countdown. Signed in, it shows the stored id, name and sync note, with sync and sign-out
 * actions.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 云端同步：没登录时注册、用账号登录或手机号登录；登录后看云端账号和同步说明，立即同步或退出云端。 */
@Composable
fun CloudPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val ok = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    val left = remember { mutableIntStateOf(0) }
    // These are plain local copies of Prefs values, not observed; they change only through the
    // effect below or the sign-out action.
    var on by remember { mutableStateOf(Prefs.cloudOn(context)) }
    var note by remember { mutableStateOf(Prefs.syncNote(context)) }
    // 每次忙完都重读登录状态和同步说明（登录后同步失败时也已登录）。
    LaunchedEffect(busy.value) { on = Prefs.cloudOn(context); note = Prefs.syncNote(context) }
    // 验证码的重发倒计时。
    LaunchedEffect(left.intValue) { if (left.intValue > 0) { delay(1000); left.intValue -= 1 } }
    fun begin(): Boolean {
        if (busy.value) return false
        busy.value = true; ok.value = ""; error.value = ""
        return true
    }
    // An empty message means success.
    val done: (String) -> Unit = { msg -> busy.value = false; if (msg.isEmpty()) ok.value = "已登录" else error.value = msg }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (on) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
                Text("云端账号", color = mute, fontSize = 13.sp)
                Text(Prefs.userId(context), color = ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(Prefs.name(context), color = ink)
                Text(note.ifBlank { "还没有同步过" }, Modifier.padding(top = 6.dp), color = mute, fontSize = 13.sp)
            }
            Text(if (busy.value) "正在同步…" else "立即同步", Modifier.clickable { if (begin()) scope.launch { syncCloudNow(model, busy, ok, error) } }.padding(12.dp), color = blue)
            // Signing out only clears the Prefs flag and the local messages.
            Text("退出云端", Modifier.clickable { Prefs.setCloudOn(context, false); on = false; ok.value = ""; error.value = "" }.padding(12.dp), color = expenseRed)
        } else {
            Text("登录云端账号后，账本在几台手机间同步。", color = mute, fontSize = 13.sp)
            FieldLine("注册云端账号", "起个称呼") { name -> if (begin()) model.registerCloud(name, done) }
            FieldLine("用账号登录", "9 位数字账号") { id -> if (begin()) model.loginCloud(id, done) }
            // Submitting a number stores it and hides the code field until a code is sent again.
            FieldLine("手机号登录", phone.value.ifBlank { "输入手机号" }) { phone.value = it; sent.value = false }
            // Sending needs a number and no countdown running.
            val canSend = left.intValue == 0 && phone.value.isNotBlank()
            Text(
                when { left.intValue > 0 -> "${left.intValue} 秒后可重发"; sent.value -> "重新发送验证码"; else -> "发送验证码" },
                Modifier.clickable(enabled = canSend) { if (begin()) scope.launch { sendPhoneLoginCode(phone, busy, sent, left, error, ok) } }.padding(12.dp),
                color = if (canSend) blue else mute,
            )
            if (sent.value) FieldLine("验证码", "输入 6 位验证码") { c ->
                code.value = c
                if (begin()) scope.launch { verifyPhoneLogin(context, model, phone, code, { sent.value = false }, busy, ok, error) }
            }
        }
        // ok is hidden when it equals the sync note already shown in the account card.
        if (ok.value.isNotBlank() && ok.value != note) Text(ok.value, Modifier.padding(top = 8.dp), color = IncomeGreen)
        if (error.value.isNotBlank()) Text(error.value, Modifier.padding(top = 8.dp), color = expenseRed)
    }
}

/*
 * Shows the current local user, lists every user on this device, and offers three ways to switch:
 * tapping a row, typing an account, or creating a new user. Prefs is read directly during
 * composition. So every model callback that may change the user bumps turn, which makes the page
 * recompose and read Prefs again. The message line shows whatever text the latest callback
 * reported.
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 账号：本机当前用户、本机所有用户；新建用户（新建后就切过去）或按编号切换。 */
@Composable
fun UsersPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    // Prefs 不会通知变化，新建或切换之后加一，让下面的读数重新取。
    val turn = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // Prefilled with a suggestion from the model, and refilled with a new suggestion after each
    // successful creation.
    val wantId = remember { mutableStateOf(model.suggestId()) }
    val card = Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
    // Reading turn ties this value to the counter; the let ignores it and returns Prefs.userId.
    val me = turn.intValue.let { Prefs.userId(context) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Column(card.padding(16.dp)) {
            // The name line has no tie to turn, but it is read again on each recomposition that
            // turn triggers.
            Text(Prefs.name(context), color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("账号 $me", color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Column(card.padding(vertical = 6.dp)) {
            Text("这台手机上的用户", color = mute, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 6.dp))
            Prefs.users(context).forEach { (id, n) ->
                MineRow("$n  $id", if (id == me) "当前" else "") {
                    // A null reply from enterUser clears the message. turn is bumped either way,
                    // so the header and the list are read again.
                    model.enterUser(id) { message.value = it.orEmpty(); turn.intValue++ }
                }
            }
        }
        // The typed text goes to enterUser unchanged, with the same callback as a row tap.
        FieldLine("切换到", "输入 9 位账号") { id ->
            model.enterUser(id) { message.value = it.orEmpty(); turn.intValue++ }
        }
        Column(card.padding(16.dp)) {
            Text("新建用户", color = ink, fontWeight = FontWeight.Bold)
            FieldLine("名字", name.value) { name.value = it }
            FieldLine("想要的账号", wantId.value) { wantId.value = it }
            Text("新建并切换过去", Modifier.padding(top = 12.dp).clickable {
                // The callback receives the new id. Only then is the form cleared and the page
                // reread.
                model.createUser(name.value, wantId.value) { id ->
                    message.value = "已切换到新用户 $id"
                    name.value = ""; wantId.value = model.suggestId(); turn.intValue++
                }
            }, color = blue)
        }
        // One shared line carries the result of switching, typed entry and creation alike.
        if (message.value.isNotEmpty()) Text(message.value, color = blue, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

/*
 * Shows the user's id and invite count, plus a field for a friend's id. Claiming passes that text
 * to Prefs.claimInvite. An empty result is treated as success and replaced by a message built from
 * Prefs.vipUntil, and any other result is shown as it is. The count is re-read from Prefs after
 * every claim attempt.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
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

/** 邀请好友：我的账号、填好友的 9 位账号领 7 天会员、已邀请人数。 */
@Composable
fun InvitePage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val friend = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The count is cached in state for display and refreshed only by the claim action below.
    val count = remember { mutableIntStateOf(Prefs.inviteCount(context)) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
            Text("我的账号", color = mute, fontSize = 12.sp)
            Text(Prefs.userId(context), color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("已邀请 ${count.intValue} 位好友，每邀请一位送 7 天会员", color = mute, fontSize = 12.sp)
        }
        Column(Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
            TextField(friend.value, { friend.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("好友的 9 位账号") })
            Text("领取邀请奖励", Modifier.padding(top = 12.dp).clickable {
                // The friend text is passed unchecked, and claimInvite's returned string decides
                // which message shows. Only an empty string counts as success.
                note.value = Prefs.claimInvite(context, friend.value).ifEmpty { "邀请成功，会员加 7 天，用到 ${Prefs.vipUntil(context)}" }
                // The count is re-read even when the claim failed, so the shown number always
                // matches Prefs.
                count.intValue = Prefs.inviteCount(context)
            }.padding(vertical = 4.dp), color = blue, fontWeight = FontWeight.Bold)
            // Before any claim, note is empty and no message line is shown.
            if (note.value.isNotEmpty()) Text(note.value, Modifier.padding(top = 8.dp), color = ink, fontSize = 13.sp)
        }
    }
}

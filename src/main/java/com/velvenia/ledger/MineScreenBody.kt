/*
 * Renders the profile header of the Mine tab from state owned by the caller. The avatar path, name
 * text and edit flag arrive as values and MutableStates, so edits made here write straight back
 * into the caller's state. Tapping the avatar launches the caller's image picker, whose result
 * changes the avatar path and, through the remember key below, the decoded bitmap. Saving a name
 * writes Prefs first, may then push the name to the cloud in the background, and finally leaves
 * edit mode.
 */
package com.velvenia.ledger

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 我的页头部：头像（点一下换）、名字（点一下改）、9 位编号、记账天数与笔数。 */
@Composable
internal fun MineScreenBody(
    pick: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    tone: BlockTone,
    open: (String) -> Unit,
    avatar: String,
    nameTextState: MutableState<String>,
    nameEditState: MutableState<Boolean>,
    days: Int,
    mineEntries: List<Entry>,
) {
    val scope = rememberCoroutineScope()
    Row(Modifier.padding(horizontal = 20.dp, vertical = 28.dp), verticalAlignment = Alignment.CenterVertically) {
        // Decoding is keyed on the path, so the file is read once per avatar value. A blank path,
        // or a file that fails to decode, yields null and the default drawable is shown instead.
        val bitmap = remember(avatar) { if (avatar.isBlank()) null else BitmapFactory.decodeFile(avatar)?.asImageBitmap() }
        val avatarModifier = Modifier.size(64.dp).clip(CircleShape).clickable { pick.launch("image/*") }
        if (bitmap != null) Image(bitmap, "头像", avatarModifier, contentScale = ContentScale.Crop)
        else Image(painterResource(R.drawable.avatar_default), "头像", avatarModifier, contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            if (nameEditState.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextField(nameTextState.value, { nameTextState.value = it }, Modifier.weight(1f), singleLine = true)
                    Text("保存", Modifier.padding(start = 8.dp).clickable {
                        // A blank name keeps the old one.
                        val name = nameTextState.value.trim()
                        if (name.isNotEmpty()) {
                            // The name is stored locally and is also recorded against the current
                            // user id through addUser.
                            val id = Prefs.userId(context)
                            Prefs.setName(context, name); Prefs.addUser(context, id, name)
                            // The cloud update runs only when cloud sync is on, in this
                            // composable's scope. Any exception is swallowed, so a failed upload
                            // leaves the local name saved and shows nothing to the user.
                            if (Prefs.cloudOn(context)) scope.launch { try { Sync.updateProfile(id, name) } catch (_: Exception) { } }
                        }
                        // The field is reloaded from Prefs instead of being kept from the input.
                        // After a blank attempt it therefore shows the stored name again, and
                        // after a save it shows the stored value.
                        nameTextState.value = Prefs.name(context)
                        nameEditState.value = false
                    }, color = tone.fg, fontWeight = FontWeight.Bold)
                }
            } else {
                Text(nameTextState.value, Modifier.clickable { nameEditState.value = true }, color = tone.fg,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Text("编号 ${Prefs.userId(context)}", color = tone.sub, fontSize = 12.sp)
            // The day count and entry count come from the caller. Tapping this line opens the 勋章
            // route.
            Text("记账 $days 天 · ${mineEntries.size} 笔", Modifier.padding(top = 6.dp).clip(CircleShape)
                .clickable { open("勋章") }, color = tone.chipText, fontSize = 12.sp)
        }
    }
}

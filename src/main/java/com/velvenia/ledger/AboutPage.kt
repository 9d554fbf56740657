/*
 * Shows the app's installed label, a tagline, two rows that open the user agreement and privacy
 * policy pages through nav.open, and a button that clears the current book. Clearing takes two
 * steps: the button only sets asking, which shows a confirmation dialog. The dialog's confirm
 * action calls model.wipe(), closes the dialog and sets message, which then appears under the
 * button.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 关于：名字和标语、用户协议与隐私政策，以及清空当前账本（记录进回收站）。 */
@Composable
fun AboutPage(model: AppModel, nav: Nav) {
    // True while the confirmation dialog is up; dismissing, cancelling or confirming sets it back
    // to false.
    val asking = remember { mutableStateOf(false) }
    // Empty until a wipe is confirmed; after that the note stays for as long as this page stays in
    // composition.
    val message = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val context = androidx.compose.ui.platform.LocalContext.current
        // The title comes from the application label in the package manager, so it follows
        // whatever name the app is installed under.
        Text(context.applicationInfo.loadLabel(context.packageManager).toString(), Modifier.padding(top = 28.dp), color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("按一下，就记上一笔", color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 18.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)) {
            // Each row passes its own title to nav.open as the page name.
            MineRow("用户协议") { nav.open("用户协议") }
            MineRow("隐私政策") { nav.open("隐私政策") }
        }
        // Tapping only raises the confirmation dialog; nothing is cleared until its confirm action
        // runs.
        Text("清空当前账本", Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
            .clickable { asking.value = true }.padding(14.dp), color = expenseRed, textAlign = TextAlign.Center)
        if (message.value.isNotEmpty()) Text(message.value, color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    }
    if (asking.value) AlertDialog(
        onDismissRequest = { asking.value = false },
        title = { Text("清空当前账本？") },
        text = { Text("这本账里的记录都会移到回收站，在回收站里还能恢复。") },
        confirmButton = { Text("清空", Modifier.clickable { model.wipe(); asking.value = false; message.value = "已移到回收站" }.padding(8.dp), color = expenseRed) },
        dismissButton = { Text("取消", Modifier.clickable { asking.value = false }.padding(8.dp), color = mute) },
    )
}

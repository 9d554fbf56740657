/*
 * Lists deleted entries from model.trash and offers three actions: restore, delete one entry for
 * good, or empty the whole trash. Restoring runs at once through RestoreEntryAction. The two
 * destructive actions only set a pending state. The matching AlertDialog, drawn after the list,
 * calls purgeEntry or purgeTrash on confirm and then clears that state. Rows come from the model's
 * flow, so nothing here removes them by hand.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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

/** 回收站：删掉的流水，每条可以恢复或彻底删除；也可以一次清空。 */
@Composable
fun TrashPage(model: AppModel, nav: Nav) {
    val trash by model.trash.collectAsState()
    val categories by model.categories.collectAsState()
    // The entry waiting for confirmation; null means no single-delete dialog is shown.
    val askOne = remember { mutableStateOf<Entry?>(null) }
    val askAll = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // When the trash is empty, the placeholder replaces the clear button, so the clear dialog
        // cannot be opened with nothing to clear.
        if (trash.isEmpty()) Text("回收站是空的", Modifier.fillMaxWidth().padding(24.dp), color = mute, textAlign = TextAlign.Center)
        else Text("清空回收站", Modifier.padding(vertical = 12.dp).clickable { askAll.value = true }, color = expenseRed)
        // weight(1f) gives the list all the height left below the header text.
        LazyColumn(Modifier.weight(1f)) {
            // Keyed by entry id, so rows keep their identity as entries leave the list.
            items(trash, key = { it.id }) { entry ->
                val title = if (entry.flow == "transfer") "转账" else categories.firstOrNull { it.id == entry.categoryId }?.name ?: "其他"
                Row(Modifier.padding(bottom = 8.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Transfers are titled 转账 with no category lookup. Other entries use their
                        // category name, or 其他 when no category matches.
                        Text(title, color = ink, fontWeight = FontWeight.Medium)
                        // Blank parts are dropped, so an entry without a note shows only its day
                        // and no dangling separator.
                        Text(listOf(dayTitle(entry.happenedAt), entry.note).filter { it.isNotBlank() }.joinToString(" · "), color = mute, fontSize = 12.sp, maxLines = 1)
                        // Expenses are negated before formatting, so an expense of 1250 cents is
                        // passed as −1250. Income and transfers are passed as stored.
                        Text(if (entry.flow == "expense") Money.display(-entry.cents) else Money.display(entry.cents), color = ink, fontWeight = FontWeight.Bold)
                    }
                    Text("恢复", Modifier.clickable(onClick = RestoreEntryAction(model, entry)).padding(8.dp), color = blue)
                    // This only records the entry in askOne; the actual delete waits for the
                    // dialog.
                    Text("彻底删除", Modifier.clickable(onClick = AskOneAction(entry, askOne)).padding(8.dp), color = expenseRed)
                }
            }
        }
    }
    // The dialog uses the entry captured in askOne, so confirming purges that id even if the list
    // changed meanwhile.
    askOne.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { askOne.value = null },
            title = { Text("彻底删除这笔？") },
            text = { Text("删除后无法找回") },
            confirmButton = { Text("删除", Modifier.clickable { model.purgeEntry(entry.id); askOne.value = null }.padding(8.dp), color = expenseRed) },
            dismissButton = { Text("取消", Modifier.clickable { askOne.value = null }.padding(8.dp), color = mute) },
        )
    }
    // The count in the dialog text is the trash size at the time the dialog is drawn.
    if (askAll.value) {
        AlertDialog(
            onDismissRequest = { askAll.value = false },
            title = { Text("清空回收站？") },
            text = { Text("回收站里的 ${trash.size} 笔都将无法找回") },
            confirmButton = { Text("清空", Modifier.clickable { model.purgeTrash(); askAll.value = false }.padding(8.dp), color = expenseRed) },
            dismissButton = { Text("取消", Modifier.clickable { askAll.value = false }.padding(8.dp), color = mute) },
        )
    }
}

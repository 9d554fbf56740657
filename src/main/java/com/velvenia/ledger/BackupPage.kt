/*
 * Exports and restores the current book, found by matching bookId against the books list. Export
 * reads the book's accounts, categories and entries straight from model.dao, keeps entries whose
 * deletedAt is 0, builds JSON with backupJson and hands it to offerFile. Restore opens the system
 * content picker and passes the chosen file's text to model.restoreBackup, whose callback fills
 * message. With no current book, the buttons are hidden and a picker result is ignored.
 */
package com.velvenia.ledger

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 账单备份：当前账本的记录导出成文件（经分享面板发走），或从备份文件恢复回当前账本。 */
@Composable
fun BackupPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val books = model.books.collectAsState()
    val bookId = model.bookId.collectAsState()
    val message = remember { mutableStateOf("") }
    val book = books.value.firstOrNull { it.id == bookId.value }
    // GetContent gives a null uri when the user backs out of the picker, and then nothing happens.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && book != null) model.restoreBackup(book.id, pickedText(context, uri)) { message.value = it }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
            Text("「${book?.name.orEmpty()}」的备份", color = ink, fontWeight = FontWeight.Bold)
            Text("备份只含记录，不含图片；恢复时账户和分类按名字对上，已有的同一笔会跳过。", color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            if (book != null) Row(Modifier.padding(top = 12.dp)) {
                Text("导出备份", Modifier.clickable {
                    scope.launch {
                        // Entries with a nonzero deletedAt are left out, so the count reported in
                        // message covers only live records.
                        val live = model.dao.entryList(book.id).filter { it.deletedAt == 0L }
                        val text = backupJson(book, model.dao.accountList(book.id), model.dao.categoryList(book.id), live)
                        // The file name combines dayKey() with the current millisecond time, so
                        // two exports on the same day get different files.
                        offerFile(context, "backups", "backup-${dayKey()}-${System.currentTimeMillis()}.json", text, "导出备份")
                        message.value = "已导出 ${live.size} 笔"
                    }
                }, color = blue)
                Text("恢复备份", Modifier.padding(start = 20.dp).clickable { pick.launch("*/*") }, color = blue)
            }
            if (message.value.isNotEmpty()) Text(message.value, color = blue, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/*
 * Handles shared bookkeeping: opening a joint book with another local account, listing and adding
 * members of the current book, exporting that book as a JSON share file or importing one, and
 * showing a log of past exports. The current book is the entry in model.books whose id matches
 * model.bookId. Its card is an item keyed by book.id, so the remembered Prefs copies inside are
 * read afresh whenever the book changes. Model calls report back through callbacks that fill the
 * message states shown under each card.
 */
package com.velvenia.ledger

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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

/** 一起记：和本机另一个账号共用账本；本账的成员、记录锁；发出 / 导入共享账本文件，以及发出记录。 */
@Composable
fun TogetherPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val books = model.books.collectAsState()
    val bookId = model.bookId.collectAsState()
    val entries = model.entries.collectAsState()
    // Holds the partner account text as typed, until 打开共用账本 is tapped.
    val partner = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val fileMessage = remember { mutableStateOf("") }
    // A remembered copy of the export log, refreshed by hand right after each addShareLog.
    val log = remember { mutableStateOf(Prefs.shareLog(context)) }
    // A cancelled pick does nothing. Otherwise the document is read as text, and an unreadable one
    // arrives as an empty string. The text goes to receiveShare, whose reply fills fileMessage.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.receiveShare(pickedText(context, uri)) { fileMessage.value = it }
    }
    // Null when the selected id is not in the list. The per-book cards are then left out and only
    // the top card and the log show.
    val book = books.value.firstOrNull { it.id == bookId.value }
    // Shared card style. The padding comes after the background, so content is inset inside the
    // white area.
    val card = Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Column(card) {
                Text("和本机另一个账号一起记", color = ink, fontWeight = FontWeight.Bold)
                FieldLine("对方的 9 位账号", partner.value) { partner.value = it }
                Row(Modifier.padding(top = 12.dp)) {
                    // The partner text is passed as typed, and openTogether's reply is shown in
                    // message.
                    Text("打开共用账本", Modifier.clickable { model.openTogether(partner.value) { message.value = it } }, color = blue)
                    // The old message is cleared first, so an earlier result does not linger after
                    // leaving.
                    Text("回到我的账本", Modifier.padding(start = 20.dp).clickable { message.value = ""; model.leaveTogether() }, color = blue)
                }
                if (message.value.isNotEmpty()) Text(message.value, color = blue, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        if (book != null) {
            item(key = book.id) {
                // 成员、记录锁和「我叫」都按账本存，换了账本就重新读。
                val names = remember { mutableStateOf(Prefs.members(context, book.id)) }
                val myName = remember { mutableStateOf(Prefs.myMember(context, book.id)) }
                val lockMine = remember { mutableStateOf(Prefs.lockMine(context, book.id)) }
                val lockHint = remember { mutableStateOf("") }
                Column(card) {
                    Text("「${book.name}」的成员", color = ink, fontWeight = FontWeight.Bold)
                    Text(names.value.joinToString("、"), color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    FieldLine("添加成员", "") { name ->
                        Prefs.setMembers(context, book.id, names.value + name)
                        names.value = Prefs.members(context, book.id)
                    }
                }
                // Lock and member-name controls come from ShareBodyLazyItem, which shares the
                // remembered states declared above.
                ShareBodyLazyItem(model, book, context, lockMine, lockHint, names, myName, entries)
                Column(card) {
                    Text("共享账本文件", color = ink, fontWeight = FontWeight.Bold)
                    Text("发给对方，对方导入后就是同一本账；同一份导入两次不会多记。", color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    Row(Modifier.padding(top = 12.dp)) {
                        Text("发出共享账本", Modifier.clickable {
                            // Runs in the page's coroutine scope because it waits on setShare and
                            // on database reads.
                            scope.launch {
                                // 还没有共享编号的账本先给一个，对方按它找到同一本账。
                                val shareId = book.shareId.ifBlank { newId() }
                                // join makes the new share id finish saving before the export file
                                // is built.
                                if (book.shareId.isBlank()) model.setShare(book, shareId).join()
                                // Only entries whose deletedAt is 0 are exported, which leaves
                                // trashed entries out. live.size is also the count written to the
                                // log line.
                                val live = model.dao.entryList(book.id).filter { it.deletedAt == 0L }
                                // book.copy puts the new shareId into the file even if the book
                                // state collected here has not picked it up yet.
                                val text = shareJson(book.copy(shareId = shareId), model.dao.accountList(book.id),
                                    model.dao.categoryList(book.id), live, Prefs.members(context, book.id))
                                // The timestamped name gives each export its own file under
                                // files/shares.
                                offerFile(context, "shares", "share-${System.currentTimeMillis()}.json", text, "发出共享账本")
                                Prefs.addShareLog(context, "${dayKey()} ${clock(System.currentTimeMillis())} 发出「${book.name}」${live.size} 笔")
                                log.value = Prefs.shareLog(context)
                            }
                        }, color = blue)
                        // Any document type can be picked; the result goes to the launcher
                        // declared at the top.
                        Text("导入共享账本", Modifier.padding(start = 20.dp).clickable { pick.launch("*/*") }, color = blue)
                    }
                    if (fileMessage.value.isNotEmpty()) Text(fileMessage.value, color = blue, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        item {
            Column(card) {
                Text("发出记录", color = ink, fontWeight = FontWeight.Bold)
                // The placeholder shows only when the log is empty; otherwise each line is listed
                // in the order Prefs returns.
                if (log.value.isEmpty()) Text("还没有发出过", color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                log.value.forEach { Text(it, color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
        }
    }
}

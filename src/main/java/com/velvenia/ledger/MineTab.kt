/*
 * Builds the Mine tab. It collects books, the current book id and all entries from AppModel,
 * narrows the entries to the books the current account can see, and derives the day count shown in
 * the header. Screen state lives here and is handed down to the header and book sections: the
 * avatar path, the name editing states, and the two book dialog states. The dialogs at the bottom
 * are driven only by those dialog states. The row labels double as route names passed to nav.open.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 账号 me 看得到这个账本：无主、自己的、参与或共享给自己的。 */
internal fun Book.seenBy(me: String) = ownerId.isEmpty() || ownerId == me || partnerId == me || shareId.contains(me)

/** 这个账号看得到的账本里的流水。 */
internal fun mineEntries(context: Context, books: List<Book>, entries: List<Entry>): List<Entry> {
    val me = Prefs.userId(context)
    val mine = books.filter { it.seenBy(me) }.map { it.id }.toSet()
    return entries.filter { it.bookId in mine }
}

/** 我的：头部、会员横幅、快捷入口、账本与功能，再是其余各页的入口。 */
@Composable
fun MineTab(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val books = model.books.collectAsState()
    val bookId = model.bookId.collectAsState()
    val all = model.allEntries.collectAsState()
    val vip = Prefs.isVip(context)
    val avatar = remember { mutableStateOf(Prefs.avatar(context)) }
    // A cancelled pick gives a null uri and so an empty path, which leaves the stored avatar
    // untouched. Otherwise the path returned by keepPhoto is saved and pushed into avatar, which
    // makes the header decode the image again.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val path = uri?.let { keepPhoto(context, it) }.orEmpty()
        if (path.isNotBlank()) { Prefs.setAvatar(context, path); avatar.value = path }
    }
    val nameText = remember { mutableStateOf(Prefs.name(context)) }
    val nameEdit = remember { mutableStateOf(false) }
    val deleteBook = remember { mutableStateOf<Book?>(null) }
    val newBook = remember { mutableStateOf(false) }
    val mine = mineEntries(context, books.value, all.value)
    // Counts days with at least one visible entry. Entries on the same dayKey count once, so three
    // entries spread over two days give 2.
    val days = mine.map { dayKey(it.happenedAt) }.distinct().size
    // Falls back to the first book when the current id matches none. With no books at all, the
    // book section is left out.
    val book = books.value.firstOrNull { it.id == bookId.value } ?: books.value.firstOrNull()

    LazyColumn(Modifier.fillMaxSize()) {
        item(content = mineScreenItem(pick, context, nav.open, avatar.value, nameText, nameEdit, days, mine))
        item { VipBanner(nav.open, vip, context).run { Content() } }
        item { MineScreenItemContent(nav.open).run { invoke() } }
        if (book != null) item {
            MineScreenItems(vip, nav::needVip, nav.open, books, context, book, model, deleteBook, newBook).run { invoke() }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).padding(bottom = 16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(16.dp)).background(Color.White)) {
                // Each label is both the row title and the route passed to nav.open.
                listOf("账户", "回收站", "记账伙伴", "主题", "账号", "云端同步", "账单备份", "设置", "关于").forEach { label ->
                    MineRow(label, onClick = { nav.open(label) })
                }
            }
        }
    }

    if (newBook.value) {
        // The name is remembered inside the if block, so the typed text is dropped when the dialog
        // closes and starts empty the next time it opens.
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { newBook.value = false },
            title = { Text("新建账本") },
            text = { TextField(name.value, { name.value = it }, singleLine = true, placeholder = { Text("账本名字") }) },
            confirmButton = {
                Text("确定", Modifier.clickable {
                    // A blank name keeps the dialog open. Otherwise the trimmed name is added and
                    // the dialog closes.
                    if (name.value.isNotBlank()) { model.addBook(name.value.trim()); newBook.value = false }
                }.padding(8.dp), color = blue)
            },
            dismissButton = { Text("取消", Modifier.clickable { newBook.value = false }.padding(8.dp), color = mute) },
        )
    }
    // The dialog shows while a book is held here. Both buttons and dismissal reset it to null, and
    // only 确定 calls model.deleteBook.
    deleteBook.value?.let { b ->
        AlertDialog(
            onDismissRequest = { deleteBook.value = null },
            title = { Text("删除账本") },
            text = { Text("删除「${b.name}」？它的账户、分类、预算和周期账单一起删掉，流水进回收站。") },
            confirmButton = {
                Text("确定", Modifier.clickable { model.deleteBook(b); deleteBook.value = null }.padding(8.dp), color = expenseRed)
            },
            dismissButton = { Text("取消", Modifier.clickable { deleteBook.value = null }.padding(8.dp), color = mute) },
        )
    }
}

/*
 * Searches entries from every book by note, payee or category name, ignoring case, and lists the
 * matches through EntryContent. Categories and accounts for all books are loaded asynchronously
 * with produceState and start as empty lists. Until they arrive, matches by category name are
 * missed.
 */
package com.velvenia.ledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 搜索：所有账本里备注、商家或分类名含有这段字的账，新的在前；点一下打开编辑。 */
@Composable
fun SearchPage(model: AppModel, nav: Nav) {
    val text = remember { mutableStateOf("") }
    val all = model.allEntries.collectAsState()
    val books = model.books.collectAsState()
    // 各账本的分类和账户都要：别的账本里的账也按它自己的分类名来找、来显示。
    val categories = produceState(emptyList<Category>(), books.value) { value = books.value.flatMap { model.dao.categoryList(it.id) } }
    val accounts = produceState(emptyList<Account>(), books.value) { value = books.value.flatMap { model.dao.accountList(it.id) } }
    // Surrounding spaces are ignored. An empty or all-space query gives no results at all, rather
    // than every entry.
    val q = text.value.trim()
    // allEntries 已按时间新的在前排好。
    val found = if (q.isEmpty()) emptyList() else all.value.filter { e ->
        e.note.contains(q, ignoreCase = true) || e.payee.contains(q, ignoreCase = true) ||
            categories.value.firstOrNull { it.id == e.categoryId }?.name.orEmpty().contains(q, ignoreCase = true)
    }
    Column(Modifier.fillMaxSize()) {
        TextField(text.value, { text.value = it }, Modifier.fillMaxWidth().padding(16.dp), singleLine = true,
            label = { Text("备注、商家或分类") })
        // The no-results note only appears for a non-empty query.
        if (q.isNotEmpty() && found.isEmpty()) Text("没有找到", Modifier.padding(horizontal = 16.dp), color = mute, fontSize = 13.sp)
        LazyColumn(Modifier.fillMaxSize()) {
            items(found, key = { it.id }) { entry ->
                Column(Modifier.padding(horizontal = 16.dp, vertical = 2.dp).clip(RoundedCornerShape(16.dp))) {
                    EntryContent(entry, nav.openEditor, categories, accounts)
                }
            }
        }
    }
}

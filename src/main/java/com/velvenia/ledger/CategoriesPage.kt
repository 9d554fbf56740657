/*
 * Manages the current book's categories one flow at a time, chosen by the expense/income tabs. A
 * single inline form serves both create and edit: open copies a category, or the defaults, into
 * the name, symbol and color states and shows the form. Save either copies the matched category
 * with the new fields or builds a new one, then passes it to model.saveCategory. Pin, unpin and
 * delete act immediately from each row through the model.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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

/** 默认分类用到的符号和颜色，表单里从这些里挑。 */
private val categorySymbols = (expenseCategories + incomeCategories).map { it.second }.distinct()
/**
 * Both lists keep the declared order of the default category tables, and the first entry of each
 * is the default for a new category.
 */
private val categoryColors = (expenseCategories + incomeCategories).map { it.third }.distinct()

/** 分类管理：按支出 / 收入列出本账本的分类，置顶、删除；新建或点一行打开表单。 */
@Composable
fun CategoriesPage(model: AppModel, nav: Nav) {
    val categories = model.categories.collectAsState()
    val bookId = model.bookId.collectAsState()
    val flow = remember { mutableStateOf("expense") }
    // 表单：editing 为真时打开，editId 为空是新建。
    val editing = remember { mutableStateOf(false) }
    val editId = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val symbol = remember { mutableStateOf(categorySymbols.first()) }
    val color = remember { mutableStateOf(categoryColors.first()) }
    val message = remember { mutableStateOf("") }
    // An empty editId marks a new category; the message is cleared so an old error does not carry
    // over.
    val open = { item: Category? ->
        editId.value = item?.id.orEmpty(); name.value = item?.name.orEmpty()
        symbol.value = item?.symbol ?: categorySymbols.first(); color.value = item?.color ?: categoryColors.first()
        message.value = ""; editing.value = true
    }
    // Every category of the selected flow is listed, archived ones included.
    val shown = categories.value.filter { it.flow == flow.value }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Row(Modifier.padding(top = 10.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(3.dp)) {
                listOf("expense" to "支出", "income" to "收入").forEach { (key, label) ->
                    val on = flow.value == key
                    Text(label, Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (on) blue else Color.Transparent)
                        .clickable { flow.value = key; editing.value = false }.padding(vertical = 8.dp),
                        color = if (on) Color.White else ink, textAlign = TextAlign.Center)
                }
            }
            // The same button closes an open form or opens a blank one.
            Text(if (editing.value) "收起" else "新建", Modifier.padding(top = 10.dp).clickable { if (editing.value) editing.value = false else open(null) },
                color = blue, fontWeight = FontWeight.SemiBold)
        }
        if (editing.value) item {
            Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp)) {
                // Names are capped at 10 characters as they are typed.
                TextField(name.value, { name.value = it.take(10) }, Modifier.fillMaxWidth(), placeholder = { Text("名称") }, singleLine = true)
                Text("图标", Modifier.padding(top = 10.dp), color = mute, fontSize = 12.sp)
                CategoryFormSymbols(categorySymbols, symbol, color)
                Text("颜色", Modifier.padding(top = 10.dp), color = mute, fontSize = 12.sp)
                Row(Modifier.padding(top = 4.dp)) {
                    // Each color is an equal-width circle. The selected one gets an ink ring of
                    // the same 2dp width that the transparent ring takes, so nothing shifts.
                    categoryColors.forEach { c ->
                        Box(Modifier.weight(1f).padding(4.dp).aspectRatio(1f).clip(CircleShape).background(parseColor(c))
                            .border(2.dp, if (color.value == c) ink else Color.Transparent, CircleShape).clickable { color.value = c })
                    }
                }
                if (message.value.isNotEmpty()) Text(message.value, Modifier.padding(top = 6.dp), color = expenseRed, fontSize = 13.sp)
                Text(
                    "保存",
                    Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(12.dp)).background(blue).clickable {
                        if (name.value.isBlank()) { message.value = "先填名称"; return@clickable }
                        // Looks up the edited category in the current list; if none matches, a new
                        // one is built.
                        val old = categories.value.firstOrNull { it.id == editId.value }
                        // An edit keeps the category's id, flow and sort. A new category takes a
                        // sort one above the highest in the current tab, so sorts 0, 1 and 4 give
                        // 5, and an empty tab gives 0.
                        model.saveCategory(
                            old?.copy(name = name.value.trim(), symbol = symbol.value, color = color.value)
                                ?: Category(newId(), bookId.value, name.value.trim(), flow.value, symbol.value, color.value, (shown.maxOfOrNull { it.sort } ?: -1) + 1)
                        )
                        editing.value = false
                    }.padding(vertical = 11.dp),
                    color = Color.White, textAlign = TextAlign.Center,
                )
            }
        }
        items(shown, key = { it.id }) { item ->
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                    .clickable { open(item) }.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Badge(item.symbol, parseColor(item.color))
                Text(item.name, Modifier.weight(1f).padding(start = 10.dp), color = ink)
                // A negative sort means pinned; this button toggles it through the model.
                Text(if (item.sort < 0) "取消置顶" else "置顶", Modifier.clickable {
                    if (item.sort < 0) model.unpinCategory(item) else model.pinCategory(item)
                }.padding(8.dp), color = blue, fontSize = 12.sp)
                Text("删除", Modifier.clickable {
                    // Closes the form when its category is deleted; if the form stayed open, Save
                    // would find no match and create a new category.
                    if (editId.value == item.id) editing.value = false
                    model.deleteCategory(item.id)
                }.padding(8.dp), color = mute, fontSize = 12.sp)
            }
        }
    }
}

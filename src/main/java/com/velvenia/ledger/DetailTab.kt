/*
 * Shows one period of the ledger. The anchor time is turned into a [start, end) range by period,
 * model.entries is filtered into that range, and the income, expense and balance totals are
 * computed from it. The rows are grouped by day, newest first, and each day is drawn by
 * DayEntries. The arrow taps move the anchor with shiftMonth, so the range, totals and list are
 * all recomputed on the next composition. lockNote and pendingDelete are handed down to the day
 * groups, and setting either one to an entry opens its dialog at the bottom. model.deleteEntry
 * runs only from the confirm button.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 明细：一期的收入、支出、结余，这期的流水按天分组（新的在前）；左滑删除，点一行编辑。 */
@Composable
fun DetailTab(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val startDay = Prefs.monthStart(context)
    // The anchor is any instant inside the period on screen. rememberSaveable keeps it across
    // activity recreation, so the view does not jump back to the current period.
    var anchor by rememberSaveable { mutableLongStateOf(System.currentTimeMillis()) }
    // The range is half-open: first is inclusive and second is exclusive, as the filter below
    // reads it.
    val range = period(anchor, startDay)
    val books by model.books.collectAsState()
    val bookId by model.bookId.collectAsState()
    val entries by model.entries.collectAsState()
    // Categories and accounts are passed down as State rather than unwrapped, so the day groups
    // read the latest lists when they compose.
    val categories = model.categories.collectAsState()
    val accounts = model.accounts.collectAsState()
    // A non-null value means that dialog is open for that entry. These use plain remember, so an
    // open dialog does not survive recreation.
    val lockNote = remember { mutableStateOf<Entry?>(null) }
    val pendingDelete = remember { mutableStateOf<Entry?>(null) }
    // An entry stamped exactly at range.second belongs to the next period and is left out here.
    val shown = entries.filter { it.happenedAt >= range.first && it.happenedAt < range.second }
    // Flow is compared as a literal string, so transfers count toward neither total and do not
    // move the balance.
    val income = shown.filter { it.flow == "income" }.sumOf { it.cents }
    val expense = shown.filter { it.flow == "expense" }.sumOf { it.cents }
    // If bookId matches none of books, book is null. The list then renders no day groups, while
    // the totals above still count every entry in shown.
    val book = books.firstOrNull { it.id == bookId }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Assigning a new anchor is all that is needed; the recomposition recomputes range
                // from it with the same startDay.
                Text("‹", Modifier.clickable { anchor = shiftMonth(anchor, -1, startDay) }.padding(horizontal = 12.dp), color = blue, fontSize = 20.sp)
                Text(periodTitle(range, startDay), Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Text("›", Modifier.clickable { anchor = shiftMonth(anchor, 1, startDay) }.padding(horizontal = 12.dp), color = blue, fontSize = 20.sp)
            }
            Row(Modifier.padding(top = 12.dp)) {
                // The balance is income minus expense, for example 500000 − 120050 = 379950 cents.
                // It can be negative.
                listOf(Triple("收入", income, IncomeGreen), Triple("支出", expense, expenseRed), Triple("结余", income - expense, ink)).forEach { (label, cents, color) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(label, color = mute, fontSize = 12.sp)
                        Text(Money.display(cents), color = color, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Draft(null, "expense", "", "") opens the editor for a new expense with no category
            // and no photo preset.
            Text("记一笔", Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(blue)
                .clickable { nav.openEditor(Draft(null, "expense", "", "")) }.padding(vertical = 10.dp),
                color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
        // The empty hint sits above the list. The LazyColumn is still composed, with no items.
        if (shown.isEmpty()) Text("这期还没有记账", Modifier.fillMaxWidth().padding(24.dp), color = mute, textAlign = TextAlign.Center)
        LazyColumn(Modifier.weight(1f)) {
            // Each entry maps to the start of its day, and distinct leaves one item per day. The
            // day value is the item key, and distinct also keeps those keys unique, which
            // LazyColumn requires. sortedDescending puts the newest day first.
            if (book != null) shown.map { startOfDay(it.happenedAt) }.distinct().sortedDescending().forEach { day ->
                item(key = day) {
                    // DayEntries gets the day plus the whole shown list, along with both dialog
                    // states, the editor callback and the live category and account State.
                    with(DayEntries(day, shown, context, book, lockNote, pendingDelete, nav.openEditor, categories, accounts)) { invoke() }
                }
            }
        }
    }
    // Confirming deletes by id and then clears the state. Dismissing or cancelling only clears it.
    pendingDelete.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除这笔？") },
            text = { Text("删除后可在回收站恢复") },
            confirmButton = { Text("删除", Modifier.clickable { model.deleteEntry(entry.id); pendingDelete.value = null }.padding(8.dp), color = expenseRed) },
            dismissButton = { Text("取消", Modifier.clickable { pendingDelete.value = null }.padding(8.dp), color = mute) },
        )
    }
    // This dialog only informs: it names the entry's member and offers no action besides closing.
    lockNote.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { lockNote.value = null },
            title = { Text("这笔已锁定") },
            text = { Text("这笔是「${entry.member}」记的，已锁定，只有 TA 能删除。") },
            confirmButton = { Text("知道了", Modifier.clickable { lockNote.value = null }.padding(8.dp), color = blue) },
        )
    }
}

/*
 * Shows statistics for one accounting period, with arrows to step back or forward a month at a
 * time. The period comes from a remembered anchor time and the month start day in Prefs. period
 * turns these into a range that includes its start and excludes its end. Entries inside the range
 * are filtered once, and that same list feeds both the expense card and the income item.
 */
package com.velvenia.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 统计：按账期翻看，支出构成和收入构成，每块是一个分类的金额和占比。 */
@Composable
fun StatsTab(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val entries = model.entries.collectAsState()
    val categories = model.categories.collectAsState()
    // The anchor starts at the current time. Each arrow moves it with shiftMonth, and every
    // recomposition derives the range from it again.
    val anchor = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // This is read in the composable body, so a changed start day takes effect the next time this
    // tab recomposes.
    val startDay = Prefs.monthStart(context)
    val range = period(anchor.longValue, startDay)
    // The upper bound is exclusive, so an entry stamped exactly at range.second belongs to the
    // following period.
    val current = entries.value.filter { it.happenedAt >= range.first && it.happenedAt < range.second }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The start day is passed along so that stepping lands on a period boundary of the
                // same kind that period computes.
                Text("‹", Modifier.clickable { anchor.longValue = shiftMonth(anchor.longValue, -1, startDay) }.padding(horizontal = 12.dp), color = blue, fontSize = 20.sp)
                Text(periodTitle(range, startDay), Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Text("›", Modifier.clickable { anchor.longValue = shiftMonth(anchor.longValue, 1, startDay) }.padding(horizontal = 12.dp), color = blue, fontSize = 20.sp)
            }
        }
        // Only entries whose flow is exactly "expense" count here.
        item { SliceCard("支出构成", "这段时间没有支出", statsScreenSlices(current, categories, "expense")) }
        // Called inside the LazyColumn scope with the same filtered list and category state as the
        // expense card.
        statsIncomeSliceItem(current, categories)
    }
}

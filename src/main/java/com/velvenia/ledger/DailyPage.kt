/*
 * Shows a monthly calendar of the current book's entries and a panel for one picked day. Entries
 * are grouped by start of day on each recomposition. month holds the first day of the shown month
 * and day holds the picked day, and the two change independently. The calendar lays out the
 * previous, current and next month, shifted by a horizontal drag. The list below shows the picked
 * day's entries and a panel built by DayPanelItem with that day's plans.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** 某月 1 日零点。 */
private fun monthOf(time: Long, by: Int = 0): Long = Calendar.getInstance().apply {
    // The time is moved to local midnight and day 1 before the months are added; for example,
    // March 15 at 14:00 with by = -1 gives February 1 at 00:00.
    timeInMillis = startOfDay(time); set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, by)
}.timeInMillis

/** 每日收支：月历（左右滑或点箭头翻月），每天的收入和支出；点一天看当天的账和备注。 */
@Composable
fun DailyPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val entries = model.entries.collectAsState()
    val plans = model.plans.collectAsState()
    val categories = model.categories.collectAsState()
    val accounts = model.accounts.collectAsState()
    val bookId = model.bookId.collectAsState()
    val month = remember { mutableLongStateOf(monthOf(System.currentTimeMillis())) }
    val day = remember { mutableLongStateOf(startOfDay(System.currentTimeMillis())) }
    val shift = remember { mutableFloatStateOf(0f) }
    val note = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    // Keys are local midnights. MonthCells builds its cell times from a month's midnight by
    // changing only the day of month, so they match these keys.
    val byDay = entries.value.groupBy { startOfDay(it.happenedAt) }
    val shown = byDay[day.longValue].orEmpty()
    val today = startOfDay(System.currentTimeMillis())
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("‹", Modifier.clickable { month.longValue = monthOf(month.longValue, -1) }.padding(horizontal = 12.dp), color = blue, fontSize = 20.sp)
                // The title uses the month's own range with start day 1, so it names the calendar
                // month regardless of the user's period start.
                Text(periodTitle(month.longValue to monthOf(month.longValue, 1), 1), Modifier.weight(1f), color = ink,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Text("›", Modifier.clickable { month.longValue = monthOf(month.longValue, 1) }.padding(horizontal = 12.dp), color = blue, fontSize = 20.sp)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Sunday comes first, matching the lead count in MonthCells.
                listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                    Text(it, Modifier.weight(1f), color = mute, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
            // 上月、本月、下月三页横排；手指拖动整体平移，松手过四分之一宽就翻月。
            Layout(
                content = {
                    (-1..1).forEach { by ->
                        MonthCells(monthOf(month.longValue, by), byDay, day.longValue, today) { day.longValue = it }
                    }
                },
                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(CELL * 6).clipToBounds()
                    .pointerInput(Unit) {
                        // pointerInput(Unit) installs the detector once; the callbacks still see
                        // the current month because they read and write the state objects. For a
                        // grid 1000px wide the edge is 250px, so a 300px drag to the right shows
                        // the previous month, while a 200px drag snaps back.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val edge = size.width / 4f
                                if (shift.floatValue > edge) month.longValue = monthOf(month.longValue, -1)
                                else if (shift.floatValue < -edge) month.longValue = monthOf(month.longValue, 1)
                                shift.floatValue = 0f
                            },
                            onDragCancel = { shift.floatValue = 0f },
                        ) { _, drag -> shift.floatValue += drag }
                    },
                measurePolicy = MonthGridMeasurePolicy(shift.floatValue),
            )
            // The picked day stays selected while months are flipped, so it may lie outside the
            // month shown.
            Text(dayTitle(day.longValue), Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp), color = mute, fontSize = 12.sp)
            if (shown.isEmpty()) Text("这一天没有记账", Modifier.padding(horizontal = 16.dp), color = mute, fontSize = 13.sp)
        }
        // Entries are keyed by id through DayPanelKeyFunction.
        items(
            shown.size,
            DayPanelKeyFunction({ (it as Entry).id }, shown),
            DayPanelContentTypeFunction(DayPanelNoContentType, shown),
        ) { i ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 2.dp).clip(RoundedCornerShape(16.dp))) {
                EntryContent(shown[i], nav.openEditor, categories, accounts)
            }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
                // note and amount are remembered at page level, so text typed in the panel is kept
                // when another day is picked. The first argument is true for days after today.
                DayPanelItem(
                    day.longValue > today,
                    Prefs.isVip(context),
                    plans.value.filter { it.day == day.longValue },
                    nav::needVip,
                    model,
                    bookId.value,
                    day.longValue,
                    note,
                    amount,
                )(this@item)
            }
        }
    }
}

/**
 * Six rows of 52dp make the grid 312dp, enough for the most weeks a month can span.
 */
private val CELL = 52.dp

/** 一个月的格子：周日起排，每天显示日期、收入（绿）和支出（红）；点一下选中那天。 */
@Composable
private fun MonthCells(first: Long, byDay: Map<Long, List<Entry>>, picked: Long, today: Long, pick: (Long) -> Unit) {
    val cal = Calendar.getInstance().apply { timeInMillis = first }
    // DAY_OF_WEEK counts Sunday as 1, so lead is the number of blank cells before the 1st; a month
    // starting on a Wednesday has lead 3.
    val lead = cal.get(Calendar.DAY_OF_WEEK) - 1
    val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // The number of week rows is the ceiling of (lead + days) / 7: lead 3 with 31 days gives 40 /
    // 7 = 5 rows, and lead 6 with 31 days gives 6.
    Column {
        (0 until (lead + days + 6) / 7).forEach { week ->
            Row {
                (0 until 7).forEach { col ->
                    val n = week * 7 + col - lead + 1
                    // n starts at 1 - lead in the first cell. Values outside 1..days become empty
                    // cells of the same size, so with lead 3 the first three cells are blank.
                    if (n < 1 || n > days) Text("", Modifier.weight(1f).height(CELL))
                    else {
                        // This uses the same midnight-based time as the byDay keys, and it is also
                        // passed to pick and compared with picked and today.
                        val at = Calendar.getInstance().apply { timeInMillis = first; set(Calendar.DAY_OF_MONTH, n) }.timeInMillis
                        val rows = byDay[at].orEmpty()
                        val income = rows.filter { it.flow == "income" }.sumOf { it.cents }
                        val expense = rows.filter { it.flow == "expense" }.sumOf { it.cents }
                        Column(
                            Modifier.weight(1f).height(CELL).clip(RoundedCornerShape(8.dp))
                                .background(if (at == picked) blue.copy(alpha = 0.12f) else Color.Transparent)
                                .clickable { pick(at) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("$n", color = if (at == today) blue else ink, fontSize = 14.sp,
                                fontWeight = if (at == today) FontWeight.Bold else FontWeight.Normal)
                            // Only positive totals are shown, each with its own sign prefix.
                            if (income > 0) Text("+" + Money.plain(income), color = IncomeGreen, fontSize = 9.sp, maxLines = 1)
                            if (expense > 0) Text("-" + Money.plain(expense), color = expenseRed, fontSize = 9.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

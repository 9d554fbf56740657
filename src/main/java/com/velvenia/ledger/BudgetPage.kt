/*
 * Edits one budget amount per active expense category for the period containing today, as returned
 * by period() with the month start day from Prefs. Inputs live in texts, seeded from the stored
 * budgets for the period's year and month. Save validates every non-blank input, then sends one
 * Budget per expense category to model.saveBudgets. Each row compares spending in the period with
 * the stored budget.
 */
package com.velvenia.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** 预算：本期（年、月取账期起点）每个支出分类一个金额，保存时 0 或空的清掉；每行显示已花 / 预算。 */
@Composable
fun BudgetPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val categories = model.categories.collectAsState()
    val entries = model.entries.collectAsState()
    val budgets = model.budgets.collectAsState()
    val bookId = model.bookId.collectAsState()
    // The start day and range are remembered once, so the period stays fixed while the page is
    // shown, even if the setting changes or the date rolls over.
    val startDay = remember { Prefs.monthStart(context) }
    val range = remember { period(System.currentTimeMillis(), startDay) }
    val cal = Calendar.getInstance().apply { timeInMillis = range.first }
    // Year and month come from the period start rather than from today, so a period that began
    // last month keeps its budgets under last month.
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH) + 1
    val expense = categories.value.filter { it.flow == "expense" && !it.archived }
    val saved = budgets.value.filter { it.year == year && it.month == month }
    // 输入框里的字按分类存；存过之后随已存的预算重来。
    val texts = remember(saved) { mutableStateMapOf<String, String>().apply { saved.forEach { put(it.categoryId, Money.plain(it.cents)) } } }
    val message = remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(periodTitle(range, startDay), Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold)
                Text("保存", Modifier.clickable {
                    // The first category whose text Money.cents cannot parse stops the whole save;
                    // empty or blank text is allowed and becomes 0.
                    val bad = expense.firstOrNull { texts[it.id].orEmpty().isNotBlank() && Money.cents(texts[it.id].orEmpty()) == null }
                    if (bad != null) { message.value = "${bad.name}的金额不对"; return@clickable }
                    // Existing budgets keep their id, so they are overwritten rather than
                    // duplicated; categories without a budget get newId().
                    model.saveBudgets(expense.map { cat ->
                        Budget(saved.firstOrNull { it.categoryId == cat.id }?.id ?: newId(), bookId.value, year, month, cat.id,
                            Money.cents(texts[cat.id].orEmpty()) ?: 0L)
                    })
                    message.value = "已保存"
                }.padding(8.dp), color = blue, fontWeight = FontWeight.SemiBold)
            }
            if (message.value.isNotEmpty()) Text(message.value, color = if (message.value == "已保存") mute else expenseRed, fontSize = 13.sp)
        }
        items(expense, key = { it.id }) { cat ->
            val spent = entries.value.filter { it.flow == "expense" && it.categoryId == cat.id && it.happenedAt >= range.first && it.happenedAt < range.second }
                .sumOf { it.cents }
            // Uses the saved amount, not the text being typed, so this line changes only after
            // Save.
            val budget = saved.firstOrNull { it.categoryId == cat.id }?.cents ?: 0L
            Column {
                FieldLine(cat.name, texts[cat.id].orEmpty()) { texts[cat.id] = it }
                Text(
                    "已花 ${Money.display(spent)} / " + if (budget > 0) Money.display(budget) else "未设预算",
                    Modifier.padding(start = 12.dp, top = 2.dp),
                    color = if (budget in 1 until spent) expenseRed else mute, fontSize = 12.sp,
                )
            }
        }
    }
}

/*
 * Lets the user view, add and delete recurring bill rules. The form fields are separate remembered
 * states handed to the form item. The category and account lists offered are filtered here to the
 * chosen flow and to items that are not archived. An effect keeps the selected category and
 * account ids valid whenever those lists change, so the form starts with a usable choice whenever
 * one exists.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 周期账单：说明和新建开关、新建表单，然后本账本的规则（收支、金额、分类、周期、下次日期），各带删除。 */
@Composable
fun RulesPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val categories = model.categories.collectAsState()
    val accounts = model.accounts.collectAsState()
    val rules = model.rules.collectAsState()
    val bookId = model.bookId.collectAsState()
    val adding = remember { mutableStateOf(false) }
    val flow = remember { mutableStateOf("expense") }
    val amount = remember { mutableStateOf("") }
    val categoryId = remember { mutableStateOf("") }
    val accountId = remember { mutableStateOf("") }
    val cycle = remember { mutableStateOf("monthly") }
    val note = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Changing flow changes this list, which in turn restarts the effect below.
    val choices = categories.value.filter { it.flow == flow.value && !it.archived }
    val usable = accounts.value.filter { !it.archived }
    // 表单只在有两个以上账户时让人挑账户，所以先替人选好：默认账户，没有就第一个；分类同理选第一个。
    LaunchedEffect(choices, usable) {
        // If the selected category isn't among the current choices, it is replaced by the first
        // choice, or by an empty id when there are none. For example, an expense category left
        // selected after switching to income is replaced this way.
        if (choices.none { it.id == categoryId.value }) categoryId.value = choices.firstOrNull()?.id.orEmpty()
        if (usable.none { it.id == accountId.value }) {
            // The book's default account is chosen only if it is still usable. Otherwise the first
            // usable account is chosen, or an empty id when none exist.
            val preferred = Prefs.defaultAccount(context, bookId.value)
            accountId.value = (usable.firstOrNull { it.id == preferred } ?: usable.firstOrNull())?.id.orEmpty()
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // This overload gets only the adding flag. The form item below is shown only while that
        // flag is true.
        item { Column(Modifier.padding(top = 12.dp)) { RuleBodyItem(adding) } }
        if (adding.value) item {
            // The form receives every field state, so anything it writes, including message and
            // adding, updates this page directly.
            RuleBodyItem(choices, usable, model, bookId.value, flow, amount, categoryId, accountId, cycle, note, message, adding)(this)
        }
        // Rows are keyed by rule id, so each row keeps its state when rules are added or removed.
        items(rules.value, key = { it.id }) { rule ->
            val category = categories.value.firstOrNull { it.id == rule.categoryId }
            Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any flow other than income is labelled 支出. The note segment is added only
                    // when the note isn't blank.
                    Text((if (rule.flow == "income") "收入" else "支出") + " · " + (category?.name ?: "其他") +
                        if (rule.note.isNotBlank()) " · " + rule.note else "", Modifier.weight(1f), color = ink, fontWeight = FontWeight.Medium)
                    Text(Money.display(rule.cents), color = if (rule.flow == "income") IncomeGreen else expenseRed, fontWeight = FontWeight.Bold)
                }
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Cycle values other than daily, weekly and yearly fall through to 每月.
                    val every = when (rule.cycle) { "daily" -> "每天"; "weekly" -> "每周"; "yearly" -> "每年"; else -> "每月" }
                    Text("$every · 下次 ${dayKey(rule.nextDate)}", Modifier.weight(1f), color = mute, fontSize = 12.sp)
                    Text("删除", Modifier.clickable(onClick = DeleteRuleAction(model, rule)).padding(start = 8.dp), color = mute, fontSize = 12.sp)
                }
            }
        }
    }
}

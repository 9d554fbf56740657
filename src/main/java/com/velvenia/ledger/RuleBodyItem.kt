/*
 * Draws the recurring-bill section of a lazy list. A LazyItemScope extension shows a hint line and
 * a link that flips the shared adding flag. A class draws the entry form over MutableState objects
 * owned by the caller, so every edit goes straight into the caller's state. Saving checks the
 * amount and then the account, builds a Rule stamped with the current time, and passes it to the
 * model. It then clears amount, note and message and sets adding to false, which collapses the
 * form.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads and writes only the adding flag; the form itself is drawn by the RuleBodyItem class.
 */
@Composable
internal fun LazyItemScope.RuleBodyItem(adding: MutableState<Boolean>) {
    Text(
        text = "周期账单会在打开应用时自动补记。到了日子就记一笔，不会重复。",
        color = mute,
        fontSize = 12.sp
    )
    // Toggles the "new recurring bill" form open and closed
    Text(
        text = if (adding.value) "收起" else "新建周期账单",
        color = blue,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp).clickable { adding.value = !adding.value }
    )
}

/**
 * Owns no state of its own: every field is a caller-supplied state or list, and invoke draws the
 * form as a white rounded card.
 */
class RuleBodyItem(
    private val choices: List<Category>,
    private val usable: List<Account>,
    private val model: AppModel,
    private val bookId: String,
    private val flow: MutableState<String>,
    private val amount: MutableState<String>,
    private val categoryId: MutableState<String>,
    private val accountId: MutableState<String>,
    private val cycle: MutableState<String>,
    private val note: MutableState<String>,
    private val message: MutableState<String>,
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp),
                ) {
                    Row(Modifier.clip(RoundedCornerShape(10.dp)).background(paper).padding(3.dp)) {
                        // Each pair is the stored key and its shown label; tapping stores the key
                        // in flow, and the selected one is drawn blue with white text. Only
                        // expense and income are offered here.
                        listOf("expense" to "支出", "income" to "收入").forEach { (key, label) ->
                            val on = flow.value == key
                            Text(label, Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (on) blue else Color.Transparent).clickable { flow.value = key }.padding(vertical = 8.dp), color = if (on) Color.White else ink, textAlign = TextAlign.Center)
                        }
                    }
                    TextField(
                        amount.value,
                        { amount.value = it.filter { c -> c.isDigit() || c == '.' }.take(12) },
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        placeholder = { Text("金额") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    // With no categories the picker is hidden and categoryId keeps whatever value
                    // the caller gave it.
                    if (choices.isNotEmpty()) {
                        Text("分类", Modifier.padding(top = 10.dp), color = mute, fontSize = 12.sp)
                        // Scrolls sideways so a long list of chips stays on one line.
                        Row(Modifier.padding(top = 4.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            choices.forEach { cat ->
                                val on = cat.id == categoryId.value
                                Text(cat.name, Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) blue else paper).clickable { categoryId.value = cat.id }.padding(horizontal = 12.dp, vertical = 6.dp), color = if (on) Color.White else ink, fontSize = 13.sp, maxLines = 1)
                            }
                        }
                    }
                    // The picker appears only for two or more accounts; otherwise accountId stays
                    // as the caller set it, and a blank id is rejected on save.
                    if (usable.size > 1) {
                        Text("账户", Modifier.padding(top = 10.dp), color = mute, fontSize = 12.sp)
                        Row(Modifier.padding(top = 4.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            usable.forEach { acc ->
                                val on = acc.id == accountId.value
                                Text(acc.name, Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) blue else paper).clickable { accountId.value = acc.id }.padding(horizontal = 12.dp, vertical = 6.dp), color = if (on) Color.White else ink, fontSize = 13.sp, maxLines = 1)
                            }
                        }
                    }
                    Text("多久一次", Modifier.padding(top = 10.dp), color = mute, fontSize = 12.sp)
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Stores the key monthly, weekly or yearly in cycle, with the same
                        // selected styling as the chips above.
                        listOf("monthly" to "每月", "weekly" to "每周", "yearly" to "每年").forEach { (key, label) ->
                            val on = cycle.value == key
                            Text(label, Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) blue else paper).clickable { cycle.value = key }.padding(horizontal = 12.dp, vertical = 6.dp), color = if (on) Color.White else ink, fontSize = 13.sp)
                        }
                    }
                    // Caps the note at 20 characters; surrounding spaces are trimmed only when the
                    // rule is built.
                    TextField(note.value, { note.value = it.take(20) }, Modifier.fillMaxWidth().padding(top = 10.dp), placeholder = { Text("备注") }, singleLine = true)
                    Text("下次从今天开始算", Modifier.padding(top = 8.dp), color = mute, fontSize = 12.sp)
                    // Shown in red only while a validation message is set; a successful save
                    // clears it.
                    if (message.value.isNotEmpty()) Text(message.value, Modifier.padding(top = 6.dp), color = expenseRed, fontSize = 13.sp)
                    // Keyed on model and bookId, so the lambda is rebuilt only when those change;
                    // it reads the state objects at click time and therefore always sees the
                    // current input.
                    val onSave: () -> Unit = remember(model, bookId) { {
                        val cents = Money.cents(amount.value)
                        when {
                            // The amount is checked first: "" or "0" both land here, because
                            // Money.cents yields null or a value that is not positive.
                            cents == null || cents <= 0 -> message.value = "先填金额"
                            accountId.value.isBlank() -> message.value = "还没有可用账户"
                            else -> {
                                // Fresh id and the current time as the start; the trimmed note is
                                // passed twice, the second copy only for income, and the category
                                // is dropped only for transfer.
                                model.saveRule(
                                    Rule(
                                        newId(), bookId, flow.value, cents,
                                        note.value.trim(),
                                        if (flow.value == "income") note.value.trim() else "",
                                        accountId.value,
                                        if (flow.value == "transfer") "" else categoryId.value,
                                        cycle.value,
                                        System.currentTimeMillis(),
                                    )
                                )
                                // Flow, category, account and cycle are kept, so the next new rule
                                // starts from the same choices.
                                amount.value = ""; note.value = ""; message.value = ""
                                adding.value = false
                            }
                        }
                    } }
                    // Full-width blue button that runs the remembered onSave.
                    Text(
                        "保存周期账单",
                        Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(12.dp)).background(blue).clickable(onClick = onSave).padding(vertical = 11.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
    }
}

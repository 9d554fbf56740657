/*
 * Renders one day's notes section in a lazy list: a heading, a hint, each saved plan with a delete
 * link, then two text fields and a save button. Typed text lives in the note and amount states
 * passed in, so it is held outside this class. Saving builds a DayPlan for the given book and day
 * and hands it to the model. It then clears both fields. Deleting passes the plan id to the model.
 * On an upcoming day without vip, saving calls needVip instead.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DayPanelItem(
    private val upcoming: Boolean,
    private val vip: Boolean,
    private val dayPlans: List<DayPlan>,
    private val needVip: () -> Unit,
    private val model: AppModel,
    private val bookId: String,
    private val day: Long,
    private val note: MutableState<String>,
    private val amount: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The heading depends only on upcoming. The hint below also depends on vip and on whether
        // any plans exist.
        val label = if (upcoming) "提前备注" else "当天备注"
        Text(label, fontWeight = FontWeight.Bold, color = ink, modifier = Modifier.padding(top = 12.dp))
        // The membership hint takes precedence, so a non-vip upcoming day with no plans shows only
        // that hint.
        if (upcoming && !vip) {
            Text("这一天还没到。看得到，写提前备注提醒要开通会员。", color = mute, fontSize = 12.sp)
        } else if (dayPlans.isEmpty()) {
            Text("记下要办的事，以及准备花多少钱", color = mute, fontSize = 12.sp)
        }
        dayPlans.forEach { plan ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(plan.note, color = ink, modifier = Modifier.weight(1f))
                // Cents of zero or less show the no-amount text in a muted colour. A blank amount
                // is saved as 0, so those plans show that text.
                Text(if (plan.cents > 0) Money.display(plan.cents) else "未写金额", color = if (plan.cents > 0) blue else mute)
                // Deletion goes straight to the model with no confirmation step.
                Text(" 删除", color = expenseRed, modifier = Modifier.clickable { model.deletePlan(plan.id) })
            }
        }
        TextField(note.value, { note.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("要办的事") })
        // The Decimal keyboard only suggests digits, so the text is still parsed and checked on
        // save.
        TextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), label = { Text("准备花多少钱") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        // The grey background marks a blank note, but the button stays clickable, so the handler
        // checks for a blank note again.
        Text(
            "记下",
            color = Color.White,
            modifier = Modifier
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (note.value.isBlank()) mute else blue)
                .clickable {
                    // 金额留空 = 只记「要办的事」。
                    if (note.value.isBlank()) {
                        // 什么都不做。
                    } else if (upcoming && !vip) {
                        // 提前备注是会员功能。
                        needVip()
                    } else {
                        // A blank amount becomes 0 cents, for example a note with no amount.
                        // Otherwise Money.cents parses the text, and a null result skips saving.
                        val value = if (amount.value.isBlank()) 0L else Money.cents(amount.value)
                        if (value != null) {
                            // The plan is stored with startOfDay(day) rather than day itself, and
                            // with the trimmed note.
                            model.savePlan(
                                DayPlan(
                                    newId(),
                                    bookId,
                                    startOfDay(day),
                                    note.value.trim(),
                                    value
                                )
                            )
                            // The fields are cleared only after savePlan, so input whose amount
                            // yields null stays for editing.
                            note.value = ""
                            amount.value = ""
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}

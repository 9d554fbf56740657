/*
 * Builds the settings page: switches for the coin sound and for vibration, a field for the day
 * each month starts, and a row that opens 记账伙伴. Each control writes to Prefs the moment it changes
 * and also updates a remembered copy. The copy is needed because the page reads Prefs only once,
 * when first composed. The month start value is checked before it is stored. A rejected input
 * leaves Prefs untouched and shows a red message instead.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 设置：记账时的钱声和震动、每月从哪一天起算，以及去记账伙伴。 */
@Composable
fun SettingsPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    // Each remember block runs once, so these states, not Prefs, are what the controls draw from
    // afterwards.
    val coin = remember { mutableStateOf(Prefs.coinSound(context)) }
    val haptic = remember { mutableStateOf(Prefs.hapticOn(context)) }
    val start = remember { mutableIntStateOf(Prefs.monthStart(context)) }
    val message = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("钱声", Modifier.weight(1f), color = ink)
                // The local state is set first so the switch moves at once, then the value is
                // saved; vibration below follows the same order.
                Switch(coin.value, { coin.value = it; Prefs.setCoinSound(context, it) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("震动", Modifier.weight(1f), color = ink)
                Switch(haptic.value, { haptic.value = it; Prefs.setHaptic(context, it) })
            }
        }
        // The field shows text such as "15 日", and the handler strips a trailing 日 and spaces. So
        // "15", "15日" and "15 日" all parse to 15.
        FieldLine("每月起始日", "${start.intValue} 日") { raw ->
            val day = raw.removeSuffix("日").trim().toIntOrNull()
            // Only 1 to 28 is accepted, since 28 is the last day that every month has. For
            // example, 30 is refused, nothing is saved, and the start value stays as it was. On
            // success the message is cleared.
            if (day == null || day !in 1..28) message.value = "起始日是 1 到 28 之间的数"
            else { Prefs.setMonthStart(context, day); start.intValue = day; message.value = "" }
        }
        // For start 15 this reads 每月 15 日到下月 14 日. Start 1 gets its own wording, because start − 1
        // would be 0.
        Text(if (start.intValue == 1) "明细和统计按自然月算" else "明细和统计按每月 ${start.intValue} 日到下月 ${start.intValue - 1} 日算",
            color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        // The error line takes no space unless a message is set.
        if (message.value.isNotEmpty()) Text(message.value, color = expenseRed, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)) {
            MineRow("记账伙伴") { nav.open("记账伙伴") }
        }
    }
}

/*
 * Shows the membership page: a header card with the status read from Prefs, the plan list drawn by
 * VipPlanItem from vipPlans, and a note. Tapping a plan fills pending, which opens a confirm
 * dialog. 开通 writes the plan through Prefs.choosePlan, then reads isVip and vipUntil back into
 * local state so the header and list redraw. Dismissing only clears pending.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 会员方案：id、名字、(价格元, 天数)。 */
private val vipPlans = listOf(
    Triple(VipPlanId.MONTH, "月度", 12 to 30),
    Triple(VipPlanId.SEASON, "季度", 30 to 90),
    Triple(VipPlanId.YEAR, "年度", 98 to 365),
)

/** 会员：当前状态、三个方案；点一个方案先确认，「开通」才生效。 */
@Composable
fun VipPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    // Read from Prefs once, when the page enters composition; after that only the dialog's 开通
    // updates it.
    val vip = remember { mutableStateOf(Prefs.isVip(context)) }
    // 续费只改到期日和方案，vip 不变；页面靠它重画
    val until = remember { mutableStateOf(Prefs.vipUntil(context)) }
    // The plan waiting for confirmation, shaped like a vipPlans entry; null means no dialog.
    // VipPlanItem is handed the state itself, so a tap there can set it.
    val pending = remember { mutableStateOf<Triple<String, String, Pair<Int, Int>>?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Column(
                Modifier.padding(vertical = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF1A2744), Color(0xFF3A2A16)))).padding(16.dp)
            ) {
                Text(if (vip.value) "会员使用中" else "还不是会员", color = Color(0xFFF6E7C1), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(
                    if (vip.value) "用到 ${until.value}" else "开通后，多账本、预算、周期账单、每日收支全部打开",
                    Modifier.padding(top = 4.dp), color = Color(0xFFE8C56B), fontSize = 12.sp,
                )
            }
        }
        // Keying on the expiry date makes Compose drop and rebuild the plan item's remembered
        // state whenever a purchase moves the date.
        item { key(until.value) { VipPlanItem(vipPlans, vip.value, context, pending).run { invoke() } } }
        item {
            Box(Modifier.padding(vertical = 12.dp)) {
                Text("续费从现在的到期日往后加。当前版本不涉及真实扣款，也不自动续费。", color = mute, fontSize = 12.sp)
            }
        }
    }
    // Drawn outside the list, and only while a plan is pending; tapping outside or on 取消 drops the
    // choice without touching Prefs.
    pending.value?.let { p ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text("开通会员") },
            text = { Text("${p.second}会员 · ¥${p.third.first} · ${p.third.second} 天") },
            confirmButton = {
                Text("开通", Modifier.clickable {
                    // Only the plan id and the day count reach Prefs; the price is for display
                    // only. Days are added onto the current expiry, so a season plan followed by a
                    // year plan ends 455 days out.
                    Prefs.choosePlan(context, p.first, p.third.second)
                    // Both values are read back from Prefs rather than worked out here, so the
                    // page shows exactly what was stored.
                    vip.value = Prefs.isVip(context)
                    until.value = Prefs.vipUntil(context)
                    pending.value = null
                }.padding(8.dp), color = blue)
            },
            dismissButton = { Text("取消", Modifier.clickable { pending.value = null }.padding(8.dp), color = mute) },
        )
    }
}

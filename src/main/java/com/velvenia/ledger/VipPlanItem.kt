/*
 * Renders a horizontal row of plan cards, one per entry in plans, where each Triple holds a plan
 * id, a display label and a Pair of price and length in days. A card counts as current when the
 * vip flag is set and the plan id stored in Prefs matches its id. The season plan gets a badge and
 * an accent border unless it is current. Tapping a card only writes that plan into the
 * caller-owned pending state, and confirming or buying it is left to whatever observes that state.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 会员计划卡片行：每个计划一张可点选的卡片，点击后记入待确认的计划。
 */
class VipPlanItem(
    private val plans: List<Triple<String, String, Pair<Int, Int>>>,
    private val vip: Boolean,
    private val context: Context,
    private val pending: MutableState<Triple<String, String, Pair<Int, Int>>?>,
) {

    /**
     * Declared as an extension on LazyItemScope, so it is called from inside a lazy list item;
     * each card takes weight 1f, splitting the row width equally among however many plans are
     * passed.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            plans.forEach { p ->
                val on = vip && (Prefs.vipPlan(context) == p.first)
                val best = p.first == VipPlanId.SEASON
                // Keyed on p, so the same click lambda is reused across recompositions until the
                // plan value changes.
                val onClick = remember(p) { { pending.value = p } }
                val borderWidth = if (on) 1.5.dp else if (best) 1.5.dp else 1.dp
                // The current state is checked first, so a current season card uses the current
                // gold rather than the best-value colour.
                val borderColor = when {
                    on -> Color(0xFFE8C56B)
                    best -> Color(0xFFE0BC72)
                    else -> Color(0xFFE6EBF1)
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (on) Color(0xFF1A2744) else Color.White)
                        .border(borderWidth, borderColor, RoundedCornerShape(18.dp))
                        .clickable(onClick = onClick)
                        .padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The badge is hidden once the season plan is current, because the card then
                    // shows its in-use styling instead.
                    if (best && !on) {
                        Text(
                            text = "最划算",
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFFBEBC8))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            color = Color(0xFF8A5A16),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The 6dp top padding appears only alongside the badge, to separate it from
                    // the label.
                    Text(
                        text = p.second,
                        modifier = Modifier.padding(top = if (best && !on) 6.dp else 0.dp),
                        color = if (on) Color(0xFFE8C56B) else ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = "¥",
                            modifier = Modifier.padding(bottom = 3.dp),
                            color = if (on) Color(0xFFE8C56B) else ink,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = p.third.first.toString(),
                            color = if (on) Color.White else ink,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    val days = p.third.second
                    // Price per 30 days to one decimal; for example, a price of 68 over 90 days
                    // gives 68 / 90 * 30 = 22.67, shown as 22.7.
                    val perMonth = "%.1f".format(p.third.first.toFloat() / p.third.second.toFloat() * 30)
                    Text(
                        text = "$days 天 · 约 ¥$perMonth/月",
                        modifier = Modifier.padding(top = 2.dp),
                        color = if (on) Color.White.copy(alpha = .7f) else mute,
                        fontSize = 10.5.sp,
                    )
                    // The pill reads "in use" for the current plan and "choose this" otherwise,
                    // with its colours inverted between the two states.
                    Text(
                        text = if (on) "使用中" else "选这个",
                        modifier = Modifier
                            .padding(top = 9.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (on) Color(0xFFE8C56B) else Color(0xFFFBEBC8))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = if (on) Color(0xFF1A2744) else Color(0xFF8A5A16),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

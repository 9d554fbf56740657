/*
 * Turns one period's entries into per-category slices for a single flow and draws them as a card.
 * statsScreenSlices sums cents per categoryId, takes the name and colour from the category state,
 * and sorts by amount. SliceCard renders rows in that order, each with a proportion bar, or shows
 * the placeholder text when the list is empty.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** 构成里的一块：分类名、颜色、金额和占比（0–1）。 */
data class Slice(val name: String, val color: Color, val cents: Long, val share: Float)

/** 某个方向（expense / income）的流水按分类合计，大的在前。 */
fun statsScreenSlices(current: List<Entry>, categories: State<List<Category>>, flow: String): List<Slice> {
    val rows = current.filter { it.flow == flow }
    val total = rows.sumOf { it.cents }
    /**
     * A zero or negative total yields no slices, which also keeps the share division below from
     * dividing by zero.
     */
    if (total <= 0L) return emptyList()
    /**
     * Example: food entries of 300 and 100 and a rent entry of 600 give rent 600 at share 0.6 and
     * food 400 at share 0.4.
     */
    return rows.groupBy { it.categoryId }.map { (id, list) ->
        val cat = categories.value.firstOrNull { it.id == id }
        val cents = list.sumOf { it.cents }
        // A categoryId with no matching category falls back to 其他 and the mute colour. Grouping is
        // still by id, so each unmatched id forms its own slice.
        Slice(cat?.name ?: "其他", cat?.let { parseColor(it.color) } ?: mute, cents, cents.toFloat() / total)
    }.sortedByDescending { it.cents }
}

/** 一张构成卡：每块一行，色点、名字、占比、金额和一条比例条。 */
@Composable
fun SliceCard(title: String, empty: String, slices: List<Slice>) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(Color.White).padding(16.dp)) {
        Text(title, color = ink, fontWeight = FontWeight.SemiBold)
        // The rows below are still iterated; with an empty list they draw nothing.
        if (slices.isEmpty()) Text(empty, Modifier.padding(top = 8.dp), color = mute, fontSize = 13.sp)
        slices.forEach { s ->
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(s.color))
                Text(s.name, Modifier.padding(start = 8.dp).weight(1f), color = ink)
                // A share of 0.375 shows as 38%. Because each row is rounded on its own, the shown
                // percentages need not add up to exactly 100.
                Text("${(s.share * 100).roundToInt()}%", color = mute, fontSize = 12.sp)
                Text(Money.display(s.cents), Modifier.padding(start = 10.dp), color = ink, fontWeight = FontWeight.Medium)
            }
            // The bar width is clamped to at least 1%, so a tiny slice still shows a sliver, and
            // to at most the full width.
            Box(Modifier.padding(top = 4.dp).fillMaxWidth(s.share.coerceIn(0.01f, 1f)).height(4.dp).clip(CircleShape).background(s.color))
        }
    }
}

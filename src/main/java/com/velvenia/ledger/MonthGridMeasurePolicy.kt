/*
 * Lays out the children as full-size pages in a row, with child 1 at the origin moved by shift and
 * its neighbours one width to either side.
 */
package com.velvenia.ledger

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

internal class MonthGridMeasurePolicy(private val shift: Float) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val w = constraints.maxWidth.coerceAtLeast(1); val h = constraints.maxHeight.coerceAtLeast(1)
        val ps = measurables.map { it.measure(Constraints.fixed(w, h)) }
        return layout(w, h) {
            val s = shift.roundToInt()
            // Example: with w=1000 and shift=-250, the children land at x=-1250, -250 and 750.
            ps.forEachIndexed { i, p -> p.place(s + (i - 1) * w, 0) } // 各页横排，整体偏移 = shift
        }
    }
}

/*
 * Draws a tappable grid of category icons inside a lazy list item. Tapping a cell writes its name
 * into the caller-owned symbol state, and the cell whose name matches that state gets a
 * translucent blue circle. Every icon is tinted from the shared color string through parseColor.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Symbol picker grid: six icons per row, empty cells padded with spacers.
@Composable
internal fun LazyItemScope.CategoryFormSymbols(
    symbols: List<String>,
    symbol: MutableState<String>,
    color: MutableState<String>
) {
    // chunked(6) makes rows of at most six, e.g. 14 symbols give rows of 6, 6 and 2; an empty list
    // draws no rows.
    symbols.chunked(6).forEach { row ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each cell has weight 1, so the six slots share the row width equally; duplicate
            // names would all highlight together.
            row.forEach { name ->
                Box(
                    Modifier
                        .weight(1f)
                        .padding(4.dp)
                        .clip(CircleShape)
                        .background(if (symbol.value == name) blue.copy(alpha = 0.2f) else Color.Transparent)
                        .clickable { symbol.value = name },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(iconFor(name),
                        null,
                        Modifier.padding(6.dp),
                        tint = parseColor(color.value)
                    )
                }
            }
            // A short row gets 6 - row.size spacers, e.g. 4 for a row of 2, so its cells keep
            // full-row width instead of stretching; full rows add none.
            repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

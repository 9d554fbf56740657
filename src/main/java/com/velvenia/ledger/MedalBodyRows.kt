/*
 * Builds one lazy-list item that lays medals out in rows of three, keeping the list order row by
 * row. Each cell draws a SealMark above the medal title. The returned lambda runs inside a
 * LazyItemScope.
 */
package com.velvenia.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** [MedalBody] 使用的行分组块：每行三枚勋章，不足三枚时用空白补齐。 */
internal fun medalBodyRows(medals: List<Medal>): @Composable LazyItemScope.() -> Unit = {
    medals.chunked(3).forEach { row ->
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each cell takes weight 1f, so the three slots of a row share the width equally.
            row.forEach { medal ->
                Column(
                    Modifier
                        .weight(1f)
                        .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The earned flag goes to SealMark and also sets the title's alpha below.
                    SealMark(medal.value, medal.unit, medal.earned, medal.motif)
                    // Unearned titles are dimmed to 0.55 alpha against 0.95, and maxLines = 1
                    // stops long titles from adding height to the row.
                    Text(
                        medal.title,
                        color = Color.White.copy(alpha = if (medal.earned) 0.95f else 0.55f),
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
            // Example: 7 medals chunk into rows of 3, 3 and 1, and the last row adds 3 − 1 = 2
            // weighted spacers, so its single medal keeps a third of the width.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/*
 * Renders one lazy-list item: a white rounded card holding a row of five shortcut entries, each an
 * icon in a tinted circle above a one-line label. Tapping an entry passes that entry's label
 * string to the open callback given to the constructor, so callers must match on the label text
 * itself. The invoke operator is an extension on LazyItemScope, so it can only be called from
 * inside a lazy list item block.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The open callback is the only state, and every entry shares it.
 */
class MineScreenItemContent(private val open: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The outer 16dp padding comes before clip and background, so it is a margin outside the
        // card, while the vertical padding comes after, inside the white area; the negative y
        // offset draws the card 10dp up over the content above it without changing its measured
        // size.
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .offset(y = (-10).dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(vertical = 14.dp),
        ) {
            // List order sets the left-to-right order, and each column takes weight 1f, so the
            // entries split the width equally, e.g. a 360dp row minus 32dp of margin leaves about
            // 65.6dp each; changing a label also changes the string open receives.
            listOf(
                "勋章" to Icons.Default.MilitaryTech,
                "邀请好友" to Icons.Default.PersonAdd,
                "积分" to Icons.Default.Stars,
                "小票记录" to Icons.Default.ReceiptLong,
                "搜索" to Icons.Default.Search,
            ).forEach { (label, icon) ->
                Column(
                    Modifier
                        .weight(1f)
                        .clickable { open(label) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 40dp circle leaves 9dp on each side of the 22dp centered icon.
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(blue.copy(alpha = 0.10f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The content description is null because the label text below already
                        // names the entry.
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = blue,
                        )
                    }
                    // A single line keeps all five entries the same height even when a label is
                    // too long for its column.
                    Text(
                        text = label,
                        color = ink,
                        fontSize = 12.sp,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }

}

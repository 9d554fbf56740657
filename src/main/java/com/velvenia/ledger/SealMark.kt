/*
 * Draws one medal as a 76 dp ring with an icon, value and unit stacked in the middle. A single
 * tint colours the ring, the icon and both texts.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 一枚勋章：圆形印章，中间是图样、数值和单位；点亮的是金色，没点亮的是灰色。 */
@Composable
fun SealMark(value: String, unit: String, earned: Boolean, motif: String) {
    // Earned medals use a gold tint and a faint gold fill at 18% alpha. Unearned ones use white at
    // 35% alpha with a transparent fill.
    val tint = if (earned) Color(0xFFF2C14E) else Color.White.copy(alpha = 0.35f)
    Box(
        Modifier.size(76.dp).clip(CircleShape).background(if (earned) tint.copy(alpha = 0.18f) else Color.Transparent)
            .border(2.dp, tint, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon has no content description; the value and unit texts carry the meaning.
            Icon(iconFor(motif), null, Modifier.size(16.dp), tint = tint)
            Text(value, color = tint, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(unit, color = tint, fontSize = 10.sp)
        }
    }
}

/*
 * Draws a circular icon badge: a 36dp circle tinted with color at 14% alpha, holding a 20dp icon
 * from iconFor. The ring is a 2dp border drawn 1dp outside the circle. The badge is 46dp across
 * either way, so ringed and plain badges line up.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 圆形小图标：底色是 color 的淡色，图标用 color；ring 不透明时画一圈选中框。 */
@Composable
fun Badge(symbol: String, color: Color, ring: Color = Color.Transparent) {
    Box(
        Modifier.padding(2.dp).border(2.dp, ring, CircleShape).padding(3.dp).size(36.dp)
            .clip(CircleShape).background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) { Icon(iconFor(symbol), null, Modifier.size(20.dp), tint = color) }
}

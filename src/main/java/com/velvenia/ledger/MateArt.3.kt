package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A bubble showing the text and a "tuck back" action.
@Composable
private fun PetBubble(text: String, onTuck: () -> Unit) {
    // Clip precedes background so the white fill follows the rounded corners, and padding comes
    // last so text sits inside the border. The fixed 168dp width makes long text wrap.
    Column(
        modifier = Modifier
            .width(168.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE2E8EC), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Text(text, color = ink, fontSize = 12.sp)
        // Padding precedes clickable, so the 4dp gap above the label doesn't trigger onTuck.
        Text(
            "缩回去",
            color = blue,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(top = 4.dp)
                .clickable(onClick = onTuck)
        )
    }
}

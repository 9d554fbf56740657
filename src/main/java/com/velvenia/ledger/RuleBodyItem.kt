package com.velvenia.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a note that recurring bills are booked automatically on app open, then the form toggle;
 * adding is shared state, so its reader redraws.
 */
@Composable
internal fun LazyItemScope.RuleBodyItem(adding: MutableState<Boolean>) {
    Text(
        text = "周期账单会在打开应用时自动补记。到了日子就记一笔，不会重复。",
        color = mute,
        fontSize = 12.sp
    )
    // Toggles the "new recurring bill" form open and closed
    Text(
        text = if (adding.value) "收起" else "新建周期账单",
        color = blue,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp).clickable { adding.value = !adding.value }
    )
}

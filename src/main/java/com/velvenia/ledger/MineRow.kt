/*
 * Draws one tappable row: the title takes the remaining width, then an optional tag, an optional
 * delete link and a trailing chevron, and a tap anywhere on the row calls onClick.
 */
package com.velvenia.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 我的页里的一行：标题、小标签，可选的「删除」。 */
@Composable
fun MineRow(title: String, tag: String = "", onDelete: (() -> Unit)? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = ink)
        // A blank tag draws nothing. The exact text 会员 is drawn red and any other tag is drawn
        // blue.
        if (tag.isNotBlank()) Text(tag, color = if (tag == "会员") expenseRed else blue, fontSize = 12.sp)
        // This is shown only when onDelete is given. Its own clickable sits inside the row's
        // clickable, so a tap on 删除 is consumed there and does not also fire onClick.
        if (onDelete != null) Text("删除", Modifier.padding(start = 12.dp).clickable { onDelete() }, color = mute, fontSize = 12.sp)
        Text("  ›", color = mute)
    }
}

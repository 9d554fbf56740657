/*
 * Draws the membership card as a tappable lazy list row whose texts and trailing lock icon switch
 * on the vip flag. Tapping it passes "会员" to the open callback. For members, the expiry text is
 * read through Prefs.vipUntil with the given context each time the row composes.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** “我的”页的会员横幅：会员显示到期日，非会员显示开通提示；点击打开会员页 */
class VipBanner(
    private val open: (String) -> Unit,
    private val vip: Boolean,
    private val context: Context,
) {
    /**
     * This is a member extension, so a caller needs both a VipBanner and a LazyItemScope receiver,
     * such as with(banner) { Content() } inside an item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters here. The outer padding sets the side margins, and the negative
        // offset moves the card up 22dp without changing the space it takes. The clip comes before
        // background and clickable so the gradient and ripple keep the rounded corners. The inner
        // padding comes last, so the padded area is tappable too.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .offset(y = (-22).dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF1A2744), Color(0xFF3A2A16))
                    )
                )
                .clickable { open("会员") }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative.
            Icon(
                Icons.Filled.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color(0xFFE8C56B),
            )
            // The weight makes the text column take the leftover width, which pushes the lock icon
            // to the right edge.
            Column(
                Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                Text(
                    if (vip) "会员使用中，功能已全部打开" else "升级为会员",
                    color = Color(0xFFF6E7C1),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (vip) "用到 ${Prefs.vipUntil(context)}" else "开通后，锁着的功能全部解锁",
                    color = Color(0xFFE8C56B),
                    fontSize = 12.sp,
                )
            }
            // The open lock matches the member state.
            Icon(
                if (vip) Icons.Filled.LockOpen else Icons.Filled.Lock,
                contentDescription = null,
                tint = Color(0xFFE8C56B),
            )
        }
    }
}

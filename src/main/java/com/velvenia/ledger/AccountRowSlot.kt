/*
 * Renders one account as a composable row: a kind badge, the name with an optional pin marker,
 * kind and status text, the balance, and an archive toggle. A click anywhere on the row passes the
 * account and the shared opened state to openAccount. The toggle text has its own clickable, which
 * calls toggleAccount with the model.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 单个账户行的渲染槽：点击账户行打开该账户（openAccount）；
// 停用/启用按钮独立 clickable
internal class AccountRowSlot(
    private val account: Account,
    private val opened: MutableState<Account?>,
    private val bal: Long,
    private val model: AppModel,
    private val pinned: Boolean,     // 是否置顶
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Padding comes after clickable, so the 14dp inset lies inside the tap area.
        Row(
            modifier = modifier.background(Color.White)
                .clickable { openAccount(account, opened) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Badge(
                kindSymbol(account.kind),
                blue,
            )
            // weight(1f) gives this column the leftover width, which pushes the balance and toggle
            // to the right edge.
            Column(
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(account.name, color = ink, fontWeight = FontWeight.Medium)
                    if (pinned) {
                        Text(" 置顶", color = blue, fontSize = 11.sp)
                    }
                }
                // The status suffix follows archived: true appends " · 停用" and false appends " ·
                // 在用".
                Text(
                    kindTitle(account.kind) + if (account.archived) " · 停用" else " · 在用",
                    color = mute,
                    fontSize = 12.sp,
                )
            }
            // Red applies to any negative balance, not only credit. For example, a credit balance
            // of -1250 shows 欠 plus Money.display(1250), while a negative non-credit balance shows
            // the negative value.
            Text(
                // 信用卡欠款（负余额）显示为「欠 x」，其余按原值展示
                if (account.kind == "credit" && bal < 0) "欠 " + Money.display(-bal) else Money.display(bal),
                color = if (bal < 0) expenseRed else ink,
                fontWeight = FontWeight.Bold,
            )
            // 停用/启用按钮：独立 clickable
            Text(
                if (account.archived) "启用" else "停用",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clickable { toggleAccount(model, account) },
                color = blue,
                fontSize = 12.sp,
            )
        }
    }
}

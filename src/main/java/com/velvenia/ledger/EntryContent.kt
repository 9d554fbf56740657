/*
 * Renders one ledger row from an Entry. It looks up the entry's category and account by id in the
 * live State lists, and a tap opens the editor with a Draft built from the entry's own fields.
 * dismissBackground gives the modifier for the faded red backdrop shown behind a row while it is
 * swiped.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 滑动删除时露出的底：淡红底，「删除」靠右。 */
fun dismissBackground(): Modifier = Modifier.fillMaxSize().background(expenseRed.copy(alpha = 0.12f)).padding(end = 20.dp)

/** 明细里的一行：分类图标、分类名与备注、账户和时间、金额；点一下打开编辑。 */
@Composable
fun EntryContent(entry: Entry, openEditor: (Draft) -> Unit, categories: State<List<Category>>, accounts: State<List<Account>>) {
    val category = categories.value.firstOrNull { it.id == entry.categoryId }
    val account = accounts.value.firstOrNull { it.id == entry.accountId }
    // A transfer is titled by its destination account, and an unknown destination leaves only "转账
    // → ". Other flows fall back to 其他 when the category is missing.
    val title = if (entry.flow == "transfer") {
        "转账 → " + (accounts.value.firstOrNull { it.id == entry.toAccountId }?.name ?: "")
    } else category?.name ?: "其他"
    Row(
        Modifier.fillMaxWidth().background(Color.White)
            .clickable { openEditor(Draft(entry, entry.flow, entry.categoryId, entry.imagePath)) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Transfers always use the undo symbol. A missing category uses the ellipsis symbol, and
        // any entry without a category is tinted blue.
        Badge(if (entry.flow == "transfer") "arrow.uturn.backward" else category?.symbol ?: "ellipsis.circle",
            if (category != null) parseColor(category.color) else blue)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(title + if (entry.locked) " · 已锁" else "", color = ink, fontWeight = FontWeight.Medium)
            // Blank parts are dropped before joining, and the note falls back to the payee. For
            // example, account "现金", time "12:30", no member, no note, payee "超市" gives "现金 ·
            // 12:30 · 超市".
            val sub = listOf(account?.name.orEmpty(), clock(entry.happenedAt), entry.member, entry.note.ifBlank { entry.payee })
                .filter { it.isNotBlank() }.joinToString(" · ")
            Text(sub, color = mute, fontSize = 12.sp, maxLines = 1)
        }
        Text(
            when (entry.flow) { "income" -> Money.display(entry.cents, signed = true); "expense" -> Money.display(-entry.cents); else -> Money.display(entry.cents) },
            color = when (entry.flow) { "income" -> IncomeGreen; "expense" -> expenseRed; else -> ink },
            fontWeight = FontWeight.Bold,
        )
    }
}

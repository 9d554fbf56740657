/*
 * Draws one lazy-list item: a white rounded card with a header, a row per ledger the current user
 * can see, a new-ledger row, then fixed navigation rows. The class only holds inputs. Calling it
 * inside a LazyItemScope emits the UI, and each action goes back out through the callbacks or by
 * writing deleteBook or newBook.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MineScreenItems(
    private val vip: Boolean,
    private val needVip: () -> Unit,
    private val open: (String) -> Unit,
    private val books: State<List<Book>>,
    private val context: Context,
    private val book: Book,
    private val model: AppModel,
    private val deleteBook: MutableState<Book?>,
    private val newBook: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 分组标题：账本
            Text(
                "我的账本",
                color = mute,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, top = 12.dp),
            )

            // 只显示无主、自己拥有、参与或共享给自己的账本
            val seen = books.value.filter { it.seenBy(Prefs.userId(context)) }
            // Delete is offered only while more than one ledger is visible, so the last visible
            // ledger cannot be deleted; a click only records the ledger in deleteBook.
            seen.forEach { b ->
                MineRow(
                    title = b.name,
                    tag = when {
                        // The current ledger takes priority over the member tag. "First" comes
                        // from the unfiltered books, not from seen, so if that ledger is hidden,
                        // every other row is tagged for a non-VIP user. Example: books A, B, C
                        // with B current and no VIP gives A "", B "当前", C "会员".
                        b.id == book.id -> "当前"
                        !vip && b.id != books.value.firstOrNull()?.id -> "会员"
                        else -> ""
                    },
                    onDelete = if (seen.size > 1) {
                        { deleteBook.value = b }
                    } else null,
                    onClick = {
                        // 非会员只能进第一个账本，其余账本提示开通会员
                        if (vip || b.id == books.value.firstOrNull()?.id) model.select(b.id) else needVip()
                    },
                )
            }
            MineRow(
                title = "新建账本",
                tag = if (vip) "" else "会员",
                onDelete = null,
                onClick = { if (vip) newBook.value = true else needVip() },
            )
            // These rows open by their own title with no VIP check, unlike the three gated rows
            // below.
            MineRow("一起记", onClick = { open("一起记") })
            MineRow("分类管理", onClick = { open("分类管理") })
            listOf("预算", "周期账单", "每日收支").forEach { t ->
                MineRow(t, tag = if (vip) "" else "会员", onDelete = null, onClick = {
                    if (vip) open(t) else needVip()
                })
            }
        }
    }
}

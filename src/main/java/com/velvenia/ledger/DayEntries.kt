/*
 * Draws one day's group in a lazy list: a small grey date heading, then a white rounded card with
 * a swipeable row for each entry that falls on that day. Swiping never removes a row itself. It
 * only writes the entry into one of two shared states, lockNote or pendingDelete, which the host
 * screen watches to show a lock notice or a delete confirmation. Row content and editing are
 * handed to EntryContent with openEditor.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DayEntries(
    private val day: Long,
    private val shown: List<Entry>,
    private val context: Context,
    private val book: Book,
    private val lockNote: MutableState<Entry?>,
    private val pendingDelete: MutableState<Entry?>,
    private val openEditor: (Draft) -> Unit,
    private val categories: State<List<Category>>,
    private val accounts: State<List<Account>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(dayTitle(day), color = mute, fontSize = 12.sp,
            modifier = Modifier.padding(start = 16.dp, top = 6.dp, bottom = 2.dp))
        Column(
            Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp))
                .background(Color.White)
        ) {
            // Shown may hold entries from other days, so only those whose startOfDay equals day
            // are drawn. If none match, the heading and an empty card still appear. Keying each
            // row by entry.id keeps its swipe state with that entry when the list above it
            // changes.
            shown.filter { startOfDay(it.happenedAt) == day }.forEach { entry ->
                key(entry.id) {
                    // The swipe state keeps its first callback, so the check reads the entry through
                    // rememberUpdatedState to see the current lock and member after an edit.
                    val current by rememberUpdatedState(entry)
                    // Remembering the lambda on context, book and entry rebuilds it when any of
                    // them changes.
                    val dismiss = rememberSwipeToDismissBoxState(confirmValueChange = remember(context, book, entry) {
                        {
                            if (it == SwipeToDismissBoxValue.EndToStart) {
                                // 锁定保护：他人锁定的条目不可滑动删除，只弹出提示。
                                val mine = Prefs.myMember(context, book.id)
                                // A swipe is blocked only when all three conditions hold. A locked
                                // entry with a blank member, or one whose member matches this
                                // device's member for the book, still goes to pendingDelete.
                                if (current.locked && current.member.isNotBlank() && current.member != mine) lockNote.value = current
                                else pendingDelete.value = current
                            }
                            // Returning false in every case rejects the move to the dismissed
                            // state, so the row slides back and nothing is deleted here.
                            false
                        }
                    })
                    // Start-to-end swipes are disabled, so only end-to-start swipes ever reach the
                    // callback above.
                    SwipeToDismissBox(state = dismiss, enableDismissFromStartToEnd = false,
                        backgroundContent = { Box(dismissBackground(), contentAlignment = Alignment.CenterEnd) { Text("删除", color = expenseRed) } }) {
                        EntryContent(entry, openEditor, categories, accounts)
                    }
                }
            }
        }
    }
}

/*
 * Wraps the Mine screen body in a full-width ThemeBlock as one lazy-list item. It computes the
 * block tone and passes every other input straight through.
 */
package com.velvenia.ledger

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** [MineScreen] 列表中使用的主题块。 */
internal fun mineScreenItem(
    pick: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    open: (String) -> Unit,
    avatar: String,
    nameTextState: MutableState<String>,
    nameEditState: MutableState<Boolean>,
    days: Int,
    mineEntries: List<Entry>,
): @Composable LazyItemScope.() -> Unit = {
    val tone = blockTone()
    ThemeBlock(modifier = Modifier.fillMaxWidth()) {
        // Name text and edit flag stay MutableState, so MineScreenBody can change the caller's
        // state.
        MineScreenBody(pick, context, tone, open, avatar, nameTextState, nameEditState, days, mineEntries)
    }
}

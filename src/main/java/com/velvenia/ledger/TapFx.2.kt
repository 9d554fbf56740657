package com.velvenia.ledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * 记住一个点击回调，调用时用当前的 context 和 view 交给 `TapFx.play` 处理。
 *
 * 它用到的是 Compose 的 `remember`，所以只能在组合里的界面用；
 * 组合之外的地方直接调 `TapFx.play`。
 */
@Composable
fun rememberTap(coin: Boolean = false): () -> Unit {
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed on context, view and coin, so the same lambda survives recomposition until one of them
    // changes.
    return remember(context, view, coin) {
        { TapFx.play(context, view, coin) }
    }
}

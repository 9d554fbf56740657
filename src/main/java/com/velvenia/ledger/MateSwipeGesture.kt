/*
 * Tracks one pointer on the Initial pass and decides, once it moves past touch slop, whether the
 * slide is mostly horizontal. If it is, each horizontal delta goes to onDrag, and onSettle fires
 * at the end.
 */
package com.velvenia.ledger

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

// 横滑交互：只识别“水平为主”的滑动，把横向增量交给调用方。
// Initial 阶段抢先消费横向位移；竖向为主的滑动直接放弃，不消费。
// 结束时若曾横滑则回调 onSettle。
internal suspend fun AwaitPointerEventScope.mateSwipeGesture(
    onDrag: (Float) -> Unit,
    onSettle: () -> Unit
) {
    // The Initial pass lets this see the pointer before descendants do.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var totalX = 0f
    var totalY = 0f
    var horizontal = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only the first pointer is followed, and the loop ends if it vanishes.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            val delta = change.positionChange()
            totalX += delta.x
            totalY += delta.y
            val slop = viewConfiguration.touchSlop
            if (!horizontal) {
                if (abs(totalX) <= slop && abs(totalY) <= slop) continue
                // A tie counts as vertical and gives the gesture up unconsumed.
                if (abs(totalX) > abs(totalY)) horizontal = true else break
            }
            change.consume()
            // Movement inside the slop was never passed on.
            onDrag(delta.x)
        }
    } finally {
        // Putting this in finally makes onSettle run on cancellation too.
        if (horizontal) onSettle()
    }
}

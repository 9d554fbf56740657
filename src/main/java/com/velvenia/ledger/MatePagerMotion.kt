/*
 * Moves the mate pager sideways through offsetPx, which it shares with a glide Job. A drag cancels
 * any running glide and adds dx, clamped to ±pageWidth[0]. A glide cancels the previous one and
 * launches a new animation. pageWidth is a one-element array read when each call runs.
 */
package com.velvenia.ledger

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 画面当前的横向位移（像素）。 */
internal fun matePagerOffset(offsetPx: MutableFloatState): Float = offsetPx.floatValue

/** 跟手：停下正在进行的滑动，位移加上 dx，最多一整页宽。 */
internal fun matePagerDrag(pageWidth: FloatArray, glideJob: MutableState<Job?>, offsetPx: MutableFloatState, dx: Float) {
    glideJob.value?.cancel()
    // With a width of 400, an offset of 350 plus a dx of 100 clamps to 400.
    offsetPx.floatValue = (offsetPx.floatValue + dx).coerceIn(-pageWidth[0], pageWidth[0])
}

/**
 * 短滑一下：dir 为 0 时回到原位；否则先滑出（向左翻下一页，向右翻上一页），
 * 换成相邻的伙伴（首尾相接），再从另一边滑回原位。
 */
internal fun matePagerGlide(
    scope: CoroutineScope, glideJob: MutableState<Job?>, pageWidth: FloatArray, onIndex: (Int) -> Unit,
    index: Int, mates: List<Mate>, offsetPx: MutableFloatState, dir: Int,
) {
    glideJob.value?.cancel()
    glideJob.value = scope.launch {
        if (dir != 0) {
            // The page slides half a width against dir, then the index changes with wraparound.
            // For example, index 0, dir −1 and 3 mates gives (0−1+3)%3 = 2. The offset then jumps
            // to the opposite half.
            animate(offsetPx.floatValue, -dir * pageWidth[0] * 0.5f, animationSpec = tween(120)) { v, _ -> offsetPx.floatValue = v }
            onIndex((index + dir + mates.size) % mates.size)
            offsetPx.floatValue = dir * pageWidth[0] * 0.5f
        }
        // This settles back to 0 in 140 ms. For dir 0 it is the only step.
        animate(offsetPx.floatValue, 0f, animationSpec = tween(140)) { v, _ -> offsetPx.floatValue = v }
    }
}

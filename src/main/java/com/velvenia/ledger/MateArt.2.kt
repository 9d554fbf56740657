package com.velvenia.ledger

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun edgePetBump(pulse: MutableIntState) { pulse.intValue = pulse.intValue + 1 }

/** 微动结束后平滑收回静止位（指数逼近，约 0.2s 内归零），临终让 bob 回 1。 */
internal fun edgePetSettleBack(
    settle: MutableState<Job?>, scope: CoroutineScope,
    leanX: MutableFloatState, leanY: MutableFloatState, tilt: MutableFloatState, bob: MutableFloatState,
) {
    // Cancel any running settle first so two loops never scale the same states at once.
    settle.value?.cancel()
    settle.value = scope.launch {
        // 8 steps of 28 ms each take about 0.22 s.
        repeat(8) {
            leanX.floatValue *= 0.55f; leanY.floatValue *= 0.55f; tilt.floatValue *= 0.50f
            // bob rests at 1, so only its distance from 1 shrinks.
            bob.floatValue = 1f + (bob.floatValue - 1f) * 0.45f
            delay(28)
        }
        // After 8 steps lean keeps about 0.8% (0.55^8 ≈ 0.0084) and tilt about 0.4%, so the exact
        // rest values are set here.
        leanX.floatValue = 0f; leanY.floatValue = 0f; tilt.floatValue = 0f; bob.floatValue = 1f
    }
}

private fun edgePetShownMate(shownMateDelegate: MutableState<String>): String = shownMateDelegate.value

private fun edgePetSetShownMate(shownMateDelegate: MutableState<String>, value: String) {
    shownMateDelegate.value = value
}

private fun edgePetSkin(skinDelegate: MutableState<String>): String = skinDelegate.value

private fun edgePetSetSkin(skinDelegate: MutableState<String>, value: String) {
    skinDelegate.value = value
}

@Composable
private fun HeadOnly(id: String, skin: String, leanRight: Boolean, modifier: Modifier = Modifier) {
    val img = painterResource(mateDrawable(id, skin))
    Canvas(modifier = modifier.clipToBounds()) {
        val src = img.intrinsicSize
        if (src.width <= 1f || src.height <= 1f) return@Canvas  // 未解码尺寸无效，不绘制
        // 按画布尺寸放大绘制，只露出头部
        val dw = 0.773f * size.width; val dh = 1.648f * size.height
        val ax = size.width * if (leanRight) 0.86f else 0.14f
        val ay = 0.36f * size.height
        val deg = if (leanRight) -30f else 30f
        rotate(degrees = deg, pivot = Offset(ax, ay)) {
            val face = 0.5f
            // The pivot lands at the image's horizontal centre, 20% down its height.
            val dx = ax - (dw * face)
            val dy = ay - (dh * 0.20f)
            translate(dx, dy) {
                with(img) { draw(size = Size(dw, dh)) }
            }
        }
    }
}

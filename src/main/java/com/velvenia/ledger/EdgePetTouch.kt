/*
 * Runs one pointer gesture at a time on the pet overlay and sorts it by movement and timing. Once
 * total movement passes 10px, a press held under a second becomes stroking and a longer one
 * becomes lifting. Stroking tilts and bobs the pet and shows one bubble line, and lifting moves
 * posX/posY inside screen bounds. On release, a drag saves the side and height through Prefs, a
 * near-still press greets, and anything else calls edgePetSettleBack. busy stays true from the
 * first down until release.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs

// === 猫猫指针交互：点=打招呼 + 弹性回弹；轻抚=安抚或挠痒；拖=拎猫 ===
// 说明：
// - 点=打招呼 + 回弹
// - 左右擦摸=挠痒 + 回弹
// - 长按后拎起拖动，松手贴边
// - 以移动距离阈值区分点/抚摸
internal suspend fun PointerInputScope.edgePetTouch(
    busy: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    leanX: MutableFloatState,
    leanY: MutableFloatState,
    tilt: MutableFloatState,
    out: MutableState<Boolean>,
    bodyWpx: Float,
    peekWpx: Float,
    bodyHpx: Float,
    peekHpx: Float,
    hangPx: Float,
    hPx: Float,
    wPx: Float,
    posX: MutableFloatState,
    posY: MutableFloatState,
    bob: MutableFloatState,
    bubble: MutableState<String>,
    context: Context,
    pulse: MutableIntState,
    right: MutableState<Boolean>,
    settle: MutableState<Job?>,
    scope: CoroutineScope
) {
    awaitEachGesture {
        awaitFirstDown()
        // These sums are net offsets, so back-and-forth motion cancels out here, unlike travel.
        var accX = 0f
        var accY = 0f
        var mode = 0 // 0=未定 1=抚摸 2=拎猫
        var travel = 0f
        var reversals = 0
        var lastDir = 0
        var said = false
        val t0 = System.nanoTime()
        var dragged = false
        busy.value = true
        while (true) {
            val event = awaitPointerEvent()
            val ch = event.changes.firstOrNull()
            if (ch == null || !ch.pressed) {
                dragging.value = false
                if (dragged) {
                    // 拖拽松手：贴边记住选择
                    right.value = (posX.floatValue + peekWpx / 2f) >= wPx / 2f
                    // The floor of 1 keeps the saved ratio below from dividing by zero.
                    val range = (hPx - peekHpx).coerceAtLeast(1f)
                    posY.floatValue = posY.floatValue.coerceIn(0f, range)
                    Prefs.setMateSpot(context, right.value, posY.floatValue / range)
                } else if (abs(accX) + abs(accY) < 12f) {
                    // 几乎没动 = 点
                    out.value = true
                    bubble.value = Mates.hello(context).text
                    pulse.intValue += 1
                    // The pose is pushed past rest first, so edgePetSettleBack has something to
                    // spring back from.
                    tilt.floatValue = 7f
                    bob.floatValue = 1.08f
                    edgePetSettleBack(settle, scope, leanX, leanY, tilt, bob)
                } else {
                    edgePetSettleBack(settle, scope, leanX, leanY, tilt, bob)
                }
                busy.value = false
                break
            }
            val delta = ch.positionChange()
            accX += delta.x
            accY += delta.y
            val dist = abs(accX) + abs(accY)
            // Milliseconds since the down; it is only read when movement crosses the threshold, so
            // a still long press lifts only once it starts to move.
            val elapsed = (System.nanoTime() - t0) / 1_000_000

            if (mode == 0 && dist > 10f) {
                mode = if (elapsed >= 1000) 2 else 1
                if (mode == 2) {
                    // 拎起
                    dragged = true
                    dragging.value = true
                    leanX.floatValue = 0f
                    leanY.floatValue = 0f
                    tilt.floatValue = 0f
                }
            }

            when (mode) {
                1 -> {
                    // 擦摸：记录方向变化与累计距离
                    val dir = if (delta.x > 2f) 1 else if (delta.x < -2f) -1 else 0
                    if (dir != 0 && lastDir != 0 && dir != lastDir) reversals++
                    if (dir != 0) lastDir = dir
                    travel += abs(delta.x) + abs(delta.y)
                    // The tilt is 0.05° per pixel of net horizontal offset, so 100px gives 5 and
                    // it caps at ±8 from 160px.
                    tilt.floatValue = (accX * 0.05f).coerceIn(-8f, 8f)
                    bob.floatValue = if (reversals >= 2) 1.06f else 1.03f
                    // said limits each gesture to one bubble, and travel adds raw per-event
                    // movement.
                    if (!said && travel > 16f) {
                        said = true
                        bubble.value = (if (reversals >= 2) Mates.tickle(context) else Mates.comfort(context)).text
                        pulse.intValue += 1
                    }
                    ch.consume()
                }
                2 -> {
                    // Bounds depend on whether the full body is out or only the peek shows, and
                    // only the peek may hang hangPx past each edge.
                    val curW = if (out.value) bodyWpx else peekWpx
                    val curH = if (out.value) bodyHpx else peekHpx
                    val hang = if (out.value) 0f else hangPx
                    val maxY = (hPx - curH).coerceAtLeast(0f)
                    val minX = -hang
                    // coerceAtLeast(minX) keeps the range valid for coerceIn when the pet is wider
                    // than the screen.
                    val maxX = (wPx - curW + hang).coerceAtLeast(minX)
                    posX.floatValue = (posX.floatValue + delta.x).coerceIn(minX, maxX)
                    posY.floatValue = (posY.floatValue + delta.y).coerceIn(0f, maxY)
                    ch.consume()
                }
            }
        }
    }
}

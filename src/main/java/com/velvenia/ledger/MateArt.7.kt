package com.velvenia.ledger

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

// Reports horizontal drag deltas for each gesture and settles once the pointer is lifted.
private fun Modifier.mateSwipe(onDrag: (Float) -> Unit, onSettle: () -> Unit): Modifier =
    pointerInput(Unit) {
        // Loops for every new gesture, so handling restarts after each lift.
        awaitEachGesture {
            val down = awaitFirstDown()
            // Only the first pointer is tracked, and this returns once it lifts or its movement is
            // consumed elsewhere.
            horizontalDrag(down.id) { change ->
                onDrag(change.positionChange().x)
                // Consuming each move keeps parent scrollables from also reacting to the same
                // horizontal drag.
                change.consume()
            }
            // Runs after every gesture that starts with a touch, including a tap with no drag and
            // a cancelled drag, so callers can settle from any offset.
            onSettle()
        }
    }

/**
 * Any mate and skin pair with no entry in mateDrawable shows mate_jin_su.
 */
@Composable
fun MateArt(mateId: String, skinId: String, pose: String, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(mateDrawable(mateId, Mates.skinKey(skinId))),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

// Maps a mate and skin to its drawable; unknown pairs fall back to mate_jin_su.
private fun mateDrawable(id: String, skin: String): Int = when ("${Mates.of(id).id}|${Mates.skinKey(skin)}") {
    "jin|chi" -> R.drawable.mate_jin_chi
    "jin|tao" -> R.drawable.mate_jin_tao
    "jin|yue" -> R.drawable.mate_jin_yue
    "zhao|chi" -> R.drawable.mate_zhao_chi
    "zhao|tao" -> R.drawable.mate_zhao_tao
    "zhao|yue" -> R.drawable.mate_zhao_yue
    "zhao|qing" -> R.drawable.mate_zhao_qing
    "fu|chi" -> R.drawable.mate_fu_chi
    "fu|tao" -> R.drawable.mate_fu_tao
    "fu|yue" -> R.drawable.mate_fu_yue
    "jin|mo" -> R.drawable.mate_jin_mo
    "jin|su" -> R.drawable.mate_jin_su
    "li|chi" -> R.drawable.mate_li_chi
    "li|tao" -> R.drawable.mate_li_tao
    "li|yue" -> R.drawable.mate_li_yue
    "yuan|mo" -> R.drawable.mate_yuan_mo
    "yuan|su" -> R.drawable.mate_yuan_su
    "fu|qing" -> R.drawable.mate_fu_qing
    "zhao|mo" -> R.drawable.mate_zhao_mo
    "zhao|su" -> R.drawable.mate_zhao_su
    "yuan|chi" -> R.drawable.mate_yuan_chi
    "yuan|tao" -> R.drawable.mate_yuan_tao
    "yuan|yue" -> R.drawable.mate_yuan_yue
    "nian|chi" -> R.drawable.mate_nian_chi
    "nian|tao" -> R.drawable.mate_nian_tao
    "nian|yue" -> R.drawable.mate_nian_yue
    "fu|mo" -> R.drawable.mate_fu_mo
    "fu|su" -> R.drawable.mate_fu_su
    "li|mo" -> R.drawable.mate_li_mo
    "li|su" -> R.drawable.mate_li_su
    "li|qing" -> R.drawable.mate_li_qing
    "nian|qing" -> R.drawable.mate_nian_qing
    "yuan|qing" -> R.drawable.mate_yuan_qing
    "nian|mo" -> R.drawable.mate_nian_mo
    "nian|su" -> R.drawable.mate_nian_su
    "jin|qing" -> R.drawable.mate_jin_qing
    else -> R.drawable.mate_jin_su
}

/*
 * Draws a companion figure in two places: pinned to a screen edge over its parent box, and on a
 * settings screen for choosing the figure and its skin. EdgePet keeps its position and motion in
 * remembered state holders. Its effects pass control along a chain: a new remark sets the bubble
 * text and the out flag and bumps pulse. The pulse change starts a five second tuck-back timer,
 * and the out flag drives a breathing loop. MateShopBody and MatePager save each choice through
 * Prefs and preview it through Mates. mateDrawable turns any mate and skin pair into the image
 * every view draws.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * id is the key matched against the stored skin and passed to mateDrawable; label is the text
 * under each thumbnail in the picker.
 */
class MateSkin(val id: String, val label: String)

/**
 * Order matters: the skin picker shows them three to a row in this order.
 */
val mateSkins = listOf(
    MateSkin("su", "素锦"), MateSkin("chi", "赤金"), MateSkin("yue", "月白"),
    MateSkin("qing", "青花"), MateSkin("mo", "墨金"), MateSkin("tao", "桃粉")
)

// Mate pinned to the screen edge: a peeking head until a remark brings the whole body out
@Composable
fun BoxScope.EdgePet(note: MateRemark?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    /**
     * True while the whole body is shown instead of the head; it selects the size, image, rest x
     * and breathing.
     */
    val out = remember { mutableStateOf(false) }
    /**
     * An empty or blank string means no bubble; every check uses isBlank or isNotBlank, so
     * whitespace-only text also hides it.
     */
    val bubble = remember { mutableStateOf("") }
    val right = remember { mutableStateOf(Prefs.mateRight(context)) }
    /**
     * NaN until the one-time placement below writes restX() into it.
     */
    val posX = remember { mutableFloatStateOf(Float.NaN) }
    val posY = remember { mutableFloatStateOf(0f) }
    /**
     * Guards the one-time placement; nothing is drawn and the rest animation does nothing until it
     * is true.
     */
    val placed = remember { mutableStateOf(false) }
    val leanX = remember { mutableFloatStateOf(0f) }
    val leanY = remember { mutableFloatStateOf(0f) }
    val tilt = remember { mutableFloatStateOf(0f) }
    val bob = remember { mutableFloatStateOf(1f) }
    val breath = remember { mutableFloatStateOf(1f) }
    val breathY = remember { mutableFloatStateOf(0f) }
    val busy = remember { mutableStateOf(false) }
    /**
     * Only used as an effect key: each increment restarts the tuck-back timer with a fresh five
     * seconds.
     */
    val pulse = remember { mutableIntStateOf(0) }
    val dragging = remember { mutableStateOf(false) }
    /**
     * Holds the running settle-back job so edgePetSettleBack can cancel it before starting
     * another.
     */
    val settle = remember { mutableStateOf<Job?>(null) }
    /**
     * These pixel sizes must stay equal to the dp literals in shownW and shownH, or hit areas,
     * rest positions and bubble placement drift from what is drawn.
     */
    val peekWpx = with(density) { 88.dp.toPx() }
    val peekHpx = with(density) { 100.dp.toPx() }
    val bodyWpx = with(density) { 64.dp.toPx() }
    val bodyHpx = with(density) { 156.dp.toPx() }
    /**
     * How far the peeking head is pushed past the edge; at 0 it sits flush with the edge.
     */
    val hangPx = with(density) { 0.dp.toPx() }

    // A new remark shows its text and brings the mate out
    LaunchedEffect(note?.token) {
        val text = note?.text ?: ""
        if (text.isBlank()) return@LaunchedEffect
        bubble.value = text
        out.value = true
        // Bumping pulse restarts the tuck-back timer even when the mate was already out.
        pulse.intValue = pulse.intValue + 1
    }
    // Tuck back in after 5 s unless busy
    LaunchedEffect(pulse.intValue, busy.value) {
        if (!busy.value && (bubble.value.isNotBlank() || out.value)) {
            delay(5000L)
            bubble.value = ""
            out.value = false
            // The pose is cleared along with the bubble so the next appearance starts upright at
            // normal scale.
            leanX.floatValue = 0f
            leanY.floatValue = 0f
            tilt.floatValue = 0f
            bob.floatValue = 1f
        }
    }
    // Breathing loop while out
    LaunchedEffect(out.value) {
        // When out turns false, the running loop is cancelled by the key change, and this restart
        // puts breath back at rest.
        if (!out.value) {
            breath.floatValue = 1f
            breathY.floatValue = 0f
            return@LaunchedEffect
        }
        // Each cycle takes about 1360 ms: the scale rises to 1.03, then falls back to 1, with
        // breathY set to -2 then 1 between the halves. While busy, the animation still runs but
        // breath is not written, so the scale holds still.
        while (isActive && out.value) {
            animate(breath.floatValue, 1.03f, animationSpec = tween(680)) { v, _ ->
                if (!busy.value) breath.floatValue = v
            }
            breathY.floatValue = -2f
            animate(breath.floatValue, 1f, animationSpec = tween(680)) { v, _ ->
                if (!busy.value) breath.floatValue = v
            }
            breathY.floatValue = 1f
        }
    }

    /**
     * Read from Prefs on every composition and passed through Mates.of, so the remembered values
     * below start from that result.
     */
    val mateId = Mates.of(Prefs.mateId(context)).id
    var shownMate by remember { mutableStateOf(mateId) }
    var skin by remember { mutableStateOf(Mates.skinKey(Prefs.mateSkin(context, mateId))) }
    /**
     * Runs after every composition and re-reads Prefs, so a mate or skin saved from the picker
     * changes the drawn image the next time EdgePet recomposes.
     */
    SideEffect {
        val id = Mates.of(Prefs.mateId(context)).id
        val nextSkin = Mates.skinKey(Prefs.mateSkin(context, id))
        if (id != shownMate) shownMate = id
        if (nextSkin != skin) skin = nextSkin
    }
    val showBubble = bubble.value.isNotBlank()

    /**
     * matchParentSize takes the parent's size without making the parent grow to fit the pet.
     */
    BoxWithConstraints(Modifier.matchParentSize()) {
        // Clamped to at least 1 so the span math stays positive; placement still waits for a width
        // above 1.
        val wPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val hPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)

        // Resting x on the chosen edge
        fun restX(): Float {
            val w = if (out.value) bodyWpx else peekWpx
            val hang = if (out.value) 0f else hangPx
            return if (right.value) wPx - w + hang else -hang
        }

        // Prefs.mateY holds a fraction of the free height. With hPx 2000 and peekHpx 300, span is
        // 1700, so 0.5 gives 850; values outside 0..1 are clamped to the edges.
        SideEffect {
            if (!placed.value && wPx > 1f) {
                right.value = Prefs.mateRight(context)
                posX.floatValue = restX()
                val span = (hPx - peekHpx).coerceAtLeast(1f)
                posY.floatValue = (Prefs.mateY(context) * span).coerceIn(0f, span)
                placed.value = true
            }
        }
        // Skipped while dragging or busy so it does not fight the finger. Otherwise y is pulled
        // back inside the screen for the current height, and x glides to restX(), whose target
        // moves when out changes the width.
        LaunchedEffect(busy.value, right.value, placed.value, dragging.value, out.value) {
            if (!placed.value || busy.value || dragging.value) return@LaunchedEffect
            val h = if (out.value) bodyHpx else peekHpx
            // When the body comes out (156dp = 468 px at density 3, hPx 2000), y above 1532 is
            // clamped to 1532 so the feet stay on screen.
            posY.floatValue = posY.floatValue.coerceIn(0f, (hPx - h).coerceAtLeast(0f))
            animate(posX.floatValue, restX()) { v, _ -> posX.floatValue = v }
        }
        if (placed.value) {
            // Keyed on the size so a new window size restarts the gesture detector with it.
            // edgePetTouch reads the state holders directly.
            val touch = Modifier.pointerInput(wPx, hPx) {
                edgePetTouch(busy, dragging, leanX, leanY, tilt, out, bodyWpx, peekWpx, bodyHpx, peekHpx, hangPx, hPx, wPx,
                    posX, posY, bob, bubble, context, pulse, right, settle, scope)
            }
            // Must match the pixel sizes above.
            val shownW = if (out.value) 64.dp else 88.dp
            val shownH = if (out.value) 156.dp else 100.dp
            Box(
                Modifier.offset { IntOffset(posX.floatValue.roundToInt(), posY.floatValue.roundToInt()) }
                    .size(shownW, shownH).then(touch).semantics { contentDescription = "记账伙伴" }
            ) {
                // The layer lambda reads the states while drawing, so lean, tilt, bob and breath
                // redraw without recomposing. The two scales multiply: bob 1.1 with breath 1.03
                // gives 1.133.
                val motion = Modifier.fillMaxSize().graphicsLayer {
                    translationX = leanX.floatValue
                    translationY = leanY.floatValue + breathY.floatValue
                    rotationZ = tilt.floatValue
                    scaleX = bob.floatValue * breath.floatValue
                    scaleY = bob.floatValue * breath.floatValue
                }
                if (out.value) {
                    Image(
                        painterResource(mateDrawable(shownMate, skin)), null, motion,
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // HeadOnly gets the side so the head tips toward the screen from the edge it
                    // is pinned to.
                    HeadOnly(shownMate, skin, right.value, motion)
                }
            }
            if (showBubble) {
                val onRightSide = right.value
                val bubW = with(density) { 168.dp.toPx() }
                // The bubble sits on the inner side with a 6 px gap. On the right edge it goes
                // left of the mate, at least 4 px from the left. On the left edge it goes right of
                // the mate, capped so its right side stays 4 px in. For example, posX 888 and bubW
                // 504 give 378.
                val bubX = if (onRightSide) (posX.floatValue - bubW - 6f).coerceAtLeast(4f)
                else (posX.floatValue + (if (out.value) bodyWpx else peekWpx) + 6f).coerceAtMost(wPx - bubW - 4f)
                // The 80 is raw pixels, not dp, so the bubble's bottom margin shrinks on denser
                // screens.
                val bubY = posY.floatValue.coerceIn(0f, (hPx - 80f).coerceAtLeast(0f))
                Box(Modifier.offset { IntOffset(bubX.roundToInt(), bubY.roundToInt()) }) {
                    // Tucking in clears both values directly and does not touch pulse, so the
                    // timer is not restarted.
                    PetBubble(bubble.value) {
                        bubble.value = ""
                        out.value = false
                    }
                }
            }
        }
    }
}

/**
 * Returns a pair of colours for a skin id; any id not listed, including su, gets the else pair.
 */
fun boxSkinPaint(skin: String): Pair<Color, Color> = when (skin) {
    "chi" -> Color(0xFFC8AE79) to Color(0xFF7F1D1D)
    "yue" -> Color(0xFFEDEBE6) to Color(0xFF78716C)
    "qing" -> Color(0xFFE8EEF2) to Color(0xFF1E3A5F)
    "mo" -> Color(0xFF1C1917) to Color(0xFFC8AE79)
    "tao" -> Color(0xFFF7EADF) to Color(0xFF9D6E52)
    else -> Color(0xFFEDEBE6) to Color(0xFF292524)
}

/**
 * Increments pulse, which restarts EdgePet's tuck-back timer.
 */
private fun edgePetBump(pulse: MutableIntState) { pulse.intValue = pulse.intValue + 1 }

/** 微动结束后平滑收回静止位（指数逼近，约 0.2s 内归零），临终让 bob 回 1。 */
internal fun edgePetSettleBack(
    settle: MutableState<Job?>, scope: CoroutineScope,
    leanX: MutableFloatState, leanY: MutableFloatState, tilt: MutableFloatState, bob: MutableFloatState,
) {
    // The old job is cancelled first so two loops never shrink the same values at once.
    settle.value?.cancel()
    settle.value = scope.launch {
        // Eight steps 28 ms apart, about 224 ms. A lean of 30 px keeps 0.55 of itself each step
        // and ends near 0.25 px. Tilt ends at 1/256 of its start, and bob's distance from 1
        // shrinks by 0.45 each step; then all four are set exactly.
        repeat(8) {
            leanX.floatValue *= 0.55f; leanY.floatValue *= 0.55f; tilt.floatValue *= 0.50f
            bob.floatValue = 1f + (bob.floatValue - 1f) * 0.45f
            delay(28)
        }
        leanX.floatValue = 0f; leanY.floatValue = 0f; tilt.floatValue = 0f; bob.floatValue = 1f
    }
}

private fun edgePetShownMate(shownMate: MutableState<String>): String = shownMate.value

private fun edgePetSetShownMate(shownMate: MutableState<String>, value: String) {
    shownMate.value = value
}

private fun edgePetSkin(skin: MutableState<String>): String = skin.value

private fun edgePetSetSkin(skin: MutableState<String>, value: String) {
    skin.value = value
}

/**
 * Draws the full-body image enlarged and rotated inside a clipped canvas, so only the head shows
 * in the peek box.
 */
@Composable
private fun HeadOnly(id: String, skin: String, leanRight: Boolean, modifier: Modifier = Modifier) {
    val img = painterResource(mateDrawable(id, skin))
    Canvas(modifier = modifier.clipToBounds()) {
        val src = img.intrinsicSize
        if (src.width <= 1f || src.height <= 1f) return@Canvas  // 未解码尺寸无效，不绘制
        // 按画布尺寸放大绘制，只露出头部
        val dw = 0.773f * size.width; val dh = 1.648f * size.height
        // The anchor sits near the side that faces into the screen, 36% down; the image is rotated
        // -30° about it on the right edge and 30° on the left.
        val ax = size.width * if (leanRight) 0.86f else 0.14f
        val ay = 0.36f * size.height
        val deg = if (leanRight) -30f else 30f
        rotate(degrees = deg, pivot = Offset(ax, ay)) {
            val face = 0.5f
            // The image is centred on the anchor horizontally and starts 20% of its height above
            // it. With the numbers above, ax 227 and ay 108 give dx ≈ 125 and dy ≈ 9.
            val dx = ax - (dw * face)
            val dy = ay - (dh * 0.20f)
            translate(dx, dy) {
                with(img) { draw(size = Size(dw, dh)) }
            }
        }
    }
}

// A bubble showing the text and a "tuck back" action.
@Composable
private fun PetBubble(text: String, onTuck: () -> Unit) {
    // The 168dp width must match bubW in EdgePet, which uses it to keep the bubble on screen.
    Column(
        modifier = Modifier
            .width(168.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE2E8EC), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Text(text, color = ink, fontSize = 12.sp)
        Text(
            "缩回去",
            color = blue,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(top = 4.dp)
                .clickable(onClick = onTuck)
        )
    }
}

@Composable
fun MateShopBody() {
    val context = LocalContext.current
    val enabled = remember { mutableStateOf(Prefs.mateOn(context)) }
    // indexOfFirst returns -1 when the stored id is not in Mates.all; coercing to 0 shows the
    // first mate instead of crashing.
    val mateIndex = remember {
        mutableStateOf(Mates.all.indexOfFirst { it.id == Prefs.mateId(context) }.coerceAtLeast(0))
    }
    // Loads the saved skin of the mate picked above; later mate changes reload it in onIndex.
    val skinId = remember { mutableStateOf(Mates.skinKey(Prefs.mateSkin(context, Mates.all[mateIndex.value].id))) }
    val mate = Mates.all[mateIndex.value]

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("记账伙伴", color = ink, fontWeight = FontWeight.SemiBold)
                Text("关掉后，边上的小人和记账后的话都先歇着。", color = mute, fontSize = 12.sp)
            }
            // Saves the flag, then shows or hides the mate through Mates so the screen reflects
            // the change at once.
            Switch(
                checked = enabled.value,
                onCheckedChange = { on ->
                    enabled.value = on
                    Prefs.setMateOn(context, on)
                    if (on) {
                        Mates.showAt(context)
                    } else {
                        Mates.hide(context)
                    }
                }
            )
        }
        // Order matters: the new id is saved before its own saved skin is read, then skinId is
        // updated and the pair previewed.
        MatePager(
            index = mateIndex.value,
            skinId = skinId.value,
            onIndex = { next ->
                mateIndex.value = next
                Prefs.setMateId(context, Mates.all[next].id)
                val sid = Mates.skinKey(Prefs.mateSkin(context, Mates.all[next].id))
                skinId.value = sid
                Mates.showSkin(context, Mates.all[next], sid)
            }
        )
        Text(
            mate.trait,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = mute,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Text("换衣服", modifier = Modifier.padding(top = 14.dp, bottom = 8.dp), color = mute, fontSize = 13.sp)
        // Six skins give two rows of three; with a count not divisible by three, the last row's
        // weighted tiles would grow wider.
        mateSkins.chunked(3).forEach { row: List<MateSkin> ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                row.forEach { skin: MateSkin ->
                    val on = skin.id == skinId.value
                    Column(
                        Modifier.weight(1f).padding(horizontal = 4.dp)
                            .clip(RoundedCornerShape(16.dp)).background(Color.White)
                            .border(
                                if (on) 2.dp else 1.dp,
                                if (on) blue else Color(0xFFE2E8EC),
                                RoundedCornerShape(16.dp)
                            )
                            .clickable {
                                // Updates the highlight, saves the skin for this mate only, then
                                // previews it.
                                skinId.value = skin.id
                                Prefs.setMateSkin(context, mate.id, skin.id)
                                Mates.showSkin(context, mate, skin.id)
                            }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each tile shows the current mate wearing that tile's skin.
                        Image(
                            painter = painterResource(mateDrawable(mate.id, skin.id)),
                            contentDescription = null,
                            modifier = Modifier.size(width = 48.dp, height = 64.dp),
                            contentScale = ContentScale.Fit
                        )
                        Text(
                            skin.label,
                            modifier = Modifier.padding(top = 4.dp),
                            color = ink,
                            fontSize = 12.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
        Text(
            "平时整个人斜着贴在屏幕边上，只露出三分之一。点一下，整个人出来，并说一句。滑动是摸头和挠痒，人不动。按住不动满一秒，再拖才会跟着手走。五秒不碰就缩回边上。",
            modifier = Modifier.padding(top = 8.dp),
            color = mute,
            fontSize = 12.sp
        )
    }
}

// Helpers for the mate shop screen: reading and writing the mate-enabled flag, the selected
// mate index and the selected skin id through their state holders, plus the callbacks that
// persist those choices.

internal fun readEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

internal fun writeEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

internal fun readIndex(index: MutableState<Int>): Int = index.value

internal fun writeIndex(index: MutableState<Int>, value: Int) {
    index.value = value
}

internal fun readSkinId(skinId: MutableState<String>): String = skinId.value

internal fun writeSkinId(skinId: MutableState<String>, value: String) {
    skinId.value = value
}

/**
 * Updates the state, then saves the flag in Prefs.
 */
internal fun onEnabledChanged(context: Context, enabled: MutableState<Boolean>, checked: Boolean) {
    writeEnabled(enabled, checked)
    Prefs.setMateOn(context, checked)
}

/**
 * Saves the new mate id before reading that mate's saved skin into skinId.
 */
internal fun onIndexSelected(
    context: Context,
    index: MutableState<Int>,
    skinId: MutableState<String>,
    next: Int,
) {
    writeIndex(index, next)
    val mateId = Mates.all[next].id
    Prefs.setMateId(context, mateId)
    // Switching mates restores the skin last saved for the newly selected mate.
    writeSkinId(skinId, Mates.skinKey(Prefs.mateSkin(context, mateId)))
}

/**
 * Sets the highlighted skin and saves it under the given mate's id.
 */
internal fun onSkinSelected(skin: MateSkin, context: Context, mate: Mate, skinId: MutableState<String>) {
    writeSkinId(skinId, skin.id)
    Prefs.setMateSkin(context, mate.id, skin.id)
}

/**
 * offsetPx is shared by the drag, the settle glide and the image offset; glideJob is passed to
 * both matePagerDrag and matePagerGlide.
 */
@Composable
fun MatePager(index: Int, skinId: String, onIndex: (Int) -> Unit) {
    val context = LocalContext.current
    val mates = Mates.all
    val scope = rememberCoroutineScope()
    val offsetPx = remember { mutableFloatStateOf(0f) }
    // A plain array so the layout block can store the width without triggering recomposition; it
    // starts at 1 so the threshold is defined before the first layout.
    val pageWidth = remember { floatArrayOf(1f) }
    val glideJob = remember { mutableStateOf<Job?>(null) }
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(blue.copy(alpha = 0.12f))
                    .clickable { matePagerGlide(scope, glideJob, pageWidth, onIndex, index, mates, offsetPx, -1) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.ChevronLeft, "上一个", tint = blue) }
            Text(
                mates[index].name,
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(blue.copy(alpha = 0.12f))
                    .clickable { matePagerGlide(scope, glideJob, pageWidth, onIndex, index, mates, offsetPx, 1) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.ChevronRight, "下一个", tint = blue) }
        }
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .padding(top = 8.dp)
                .height(200.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .mateSwipe(
                    onDrag = { dx -> matePagerDrag(pageWidth, glideJob, offsetPx, dx) },
                    onSettle = {
                        // A drag past 18% of the page width turns to the neighbouring page.
                        val pw = pageWidth[0]
                        val dir = when {
                            // With a 1000 px page the threshold is 180. An offset of +200 goes to
                            // the previous mate, -200 to the next, and +100 gives 0, which glides
                            // back to the current one.
                            matePagerOffset(offsetPx) > pw * 0.18f -> -1
                            matePagerOffset(offsetPx) < -pw * 0.18f -> 1
                            else -> 0
                        }
                        matePagerGlide(scope, glideJob, pageWidth, onIndex, index, mates, offsetPx, dir)
                    },
                ),
            propagateMinConstraints = false,
        ) {
            // Rewritten on each measure, so a width change is seen by the next settle.
            pageWidth[0] = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val person = mates[index]
            Box(
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(matePagerOffset(offsetPx).roundToInt(), 0) },
                contentAlignment = Alignment.Center,
            ) {
                // The key gives the image a new identity whenever the mate or skin changes.
                key(person.id, skinId) {
                    Image(
                        painter = painterResource(mateDrawable(person.id, skinId)),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.size(width = 108.dp, height = 151.dp),
                    )
                }
            }
        }
    }
}

// Reports horizontal drag deltas for each gesture and settles once the pointer is lifted.
private fun Modifier.mateSwipe(onDrag: (Float) -> Unit, onSettle: () -> Unit): Modifier =
    pointerInput(Unit) {
        // Each gesture waits for a press, follows that pointer horizontally until it lifts, and
        // consumes the moves so a parent scroll does not take them. onSettle also runs after a
        // plain tap with no movement.
        awaitEachGesture {
            val down = awaitFirstDown()
            horizontalDrag(down.id) { change ->
                onDrag(change.positionChange().x)
                change.consume()
            }
            onSettle()
        }
    }

@Composable
fun MateArt(mateId: String, skinId: String, pose: String, modifier: Modifier = Modifier) {
    // The skin is passed through Mates.skinKey before mateDrawable, which applies skinKey again.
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

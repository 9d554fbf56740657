package com.velvenia.ledger

import android.content.Context
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class MateSkin(val id: String, val label: String)

/**
 * Order matters: mateBoxCompute emits one allowed flag per entry in this order.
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
    val out = remember { mutableStateOf(false) }
    val bubble = remember { mutableStateOf("") }
    val right = remember { mutableStateOf(Prefs.mateRight(context)) }
    /**
     * NaN marks "not yet placed". The placement SideEffect below replaces it before the Box first
     * reads it.
     */
    val posX = remember { mutableFloatStateOf(Float.NaN) }
    val posY = remember { mutableFloatStateOf(0f) }
    val placed = remember { mutableStateOf(false) }
    val leanX = remember { mutableFloatStateOf(0f) }
    val leanY = remember { mutableFloatStateOf(0f) }
    val tilt = remember { mutableFloatStateOf(0f) }
    val bob = remember { mutableFloatStateOf(1f) }
    val breath = remember { mutableFloatStateOf(1f) }
    val breathY = remember { mutableFloatStateOf(0f) }
    val busy = remember { mutableStateOf(false) }
    val pulse = remember { mutableIntStateOf(0) }
    val dragging = remember { mutableStateOf(false) }
    val settle = remember { mutableStateOf<Job?>(null) }
    /**
     * These pixel sizes must stay in step with shownW/shownH below. Drag clamping and edge
     * snapping use them while the Box is sized in dp.
     */
    val peekWpx = with(density) { 88.dp.toPx() }
    val peekHpx = with(density) { 100.dp.toPx() }
    val bodyWpx = with(density) { 64.dp.toPx() }
    val bodyHpx = with(density) { 156.dp.toPx() }
    /**
     * A zero hang means the peeking head sits flush with the edge instead of partly off screen.
     */
    val hangPx = with(density) { 0.dp.toPx() }

    // A new remark shows its text and brings the mate out
    LaunchedEffect(note?.token) {
        val text = note?.text ?: ""
        if (text.isBlank()) return@LaunchedEffect
        bubble.value = text
        out.value = true
        // Bumping pulse restarts the tuck-in timer, so each new remark gets a full 5 s.
        pulse.intValue = pulse.intValue + 1
    }
    // Tuck back in after 5 s unless busy
    LaunchedEffect(pulse.intValue, busy.value) {
        // Resetting lean, tilt and bob here leaves the mate at rest pose once it is tucked in.
        if (!busy.value && (bubble.value.isNotBlank() || out.value)) {
            delay(5000L)
            bubble.value = ""
            out.value = false
            leanX.floatValue = 0f
            leanY.floatValue = 0f
            tilt.floatValue = 0f
            bob.floatValue = 1f
        }
    }
    // Breathing loop while out
    LaunchedEffect(out.value) {
        // Reset to rest values so a head tucked mid-breath is not left scaled or shifted.
        if (!out.value) {
            breath.floatValue = 1f
            breathY.floatValue = 0f
            return@LaunchedEffect
        }
        // Each cycle scales 1 → 1.03 → 1, 680 ms per leg, with a 3 px vertical swing. Scale writes
        // are skipped while busy, but the loop keeps its timing.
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

    val mateId = Mates.of(Prefs.mateId(context)).id
    var shownMate by remember { mutableStateOf(mateId) }
    var skin by remember { mutableStateOf(Mates.skinKey(Prefs.mateSkin(context, mateId))) }
    /**
     * Prefs are read again on every recomposition so a mate or skin change appears without a
     * restart. State is written only on change to avoid extra recompositions.
     */
    SideEffect {
        val id = Mates.of(Prefs.mateId(context)).id
        val nextSkin = Mates.skinKey(Prefs.mateSkin(context, id))
        if (id != shownMate) shownMate = id
        if (nextSkin != skin) skin = nextSkin
    }
    val showBubble = bubble.value.isNotBlank()

    BoxWithConstraints(Modifier.matchParentSize()) {
        // Clamped to 1 so spans never go to zero. Placement waits for a real width (> 1).
        val wPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val hPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)

        // Resting x on the chosen edge
        fun restX(): Float {
            val w = if (out.value) bodyWpx else peekWpx
            val hang = if (out.value) 0f else hangPx
            return if (right.value) wPx - w + hang else -hang
        }

        SideEffect {
            if (!placed.value && wPx > 1f) {
                right.value = Prefs.mateRight(context)
                posX.floatValue = restX()
                // The stored Y is a fraction of the free height. With hPx 2000 and a 300 px peek,
                // 0.5 gives y = 850.
                val span = (hPx - peekHpx).coerceAtLeast(1f)
                posY.floatValue = (Prefs.mateY(context) * span).coerceIn(0f, span)
                placed.value = true
            }
        }
        // Snaps back to the edge after a drag ends, a side change or an out/in switch. It never
        // fights an active drag or a busy animation.
        LaunchedEffect(busy.value, right.value, placed.value, dragging.value, out.value) {
            if (!placed.value || busy.value || dragging.value) return@LaunchedEffect
            val h = if (out.value) bodyHpx else peekHpx
            // The body is taller than the peek, so y is clamped again to keep it on screen.
            posY.floatValue = posY.floatValue.coerceIn(0f, (hPx - h).coerceAtLeast(0f))
            animate(posX.floatValue, restX()) { v, _ -> posX.floatValue = v }
        }
        if (placed.value) {
            // Keyed on Unit so the gesture detector is never restarted. Its handlers read the
            // state holders directly.
            val touch = Modifier.pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = {
                        settle.value?.cancel()
                        dragging.value = true
                    },
                    onDragEnd = {
                        val w = if (out.value) bodyWpx else peekWpx
                        right.value = posX.floatValue + w / 2f > wPx / 2f
                        dragging.value = false
                    },
                    onDragCancel = { dragging.value = false },
                    onDrag = { change, drag ->
                        change.consume()
                        val h = if (out.value) bodyHpx else peekHpx
                        posX.floatValue = posX.floatValue + drag.x
                        posY.floatValue = (posY.floatValue + drag.y).coerceIn(0f, (hPx - h).coerceAtLeast(0f))
                    }
                )
            }
            // Must match peekWpx/peekHpx and bodyWpx/bodyHpx above.
            val shownW = if (out.value) 64.dp else 88.dp
            val shownH = if (out.value) 156.dp else 100.dp
            Box(
                Modifier.offset { IntOffset(posX.floatValue.roundToInt(), posY.floatValue.roundToInt()) }
                    .size(shownW, shownH).then(touch)
            ) {
                // Values are read inside the layer block, so lean, breath and tilt changes redraw
                // without recomposing.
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
                    HeadOnly(shownMate, skin, right.value, motion)
                }
            }
            if (showBubble) {
                val onRightSide = right.value
                val bubW = with(density) { 168.dp.toPx() }
                // The bubble sits 6 px beside the mate, on the side away from its edge, and is
                // kept at least 4 px inside the screen.
                val bubX = if (onRightSide) (posX.floatValue - bubW - 6f).coerceAtLeast(4f)
                else (posX.floatValue + peekWpx + 6f).coerceAtMost(wPx - bubW - 4f)
                // Keeps the bubble top no lower than 80 px above the bottom.
                val bubY = posY.floatValue.coerceIn(0f, (hPx - 80f).coerceAtLeast(0f))
                Box(Modifier.offset { IntOffset(bubX.roundToInt(), bubY.roundToInt()) }) {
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
 * Any zodiac other than "cat" gets the dog art. Unknown ids give null.
 */
fun mateArt(id: String, zodiac: String): Int? = when (Mates.of(id).id) {
    "snow" -> if (zodiac == "cat") R.drawable.mate_snow_cat else R.drawable.mate_snow_dog
    "blaze" -> if (zodiac == "cat") R.drawable.mate_blaze_cat else R.drawable.mate_blaze_dog
    "biscuit" -> if (zodiac == "cat") R.drawable.mate_biscuit_cat else R.drawable.mate_biscuit_dog
    "pearl" -> if (zodiac == "cat") R.drawable.mate_pearl_cat else R.drawable.mate_pearl_dog
    "sakura" -> if (zodiac == "cat") R.drawable.mate_sakura_cat else R.drawable.mate_sakura_dog
    "panda" -> if (zodiac == "cat") R.drawable.mate_panda_cat else R.drawable.mate_panda_dog
    "yan" -> R.drawable.mate_yan
    "xiao" -> R.drawable.mate_xiao
    "min" -> R.drawable.mate_min
    "sui" -> R.drawable.mate_sui
    else -> null
}

/**
 * Art is kept only when it appears in the allowed skins. A "haku" zodiac or a false lentBox always
 * yields no art and the fallback name "纸".
 */
fun mateBoxCompute(ctx: Context): String {
    val mate = Mates.of(Prefs.mateId(ctx))
    val z = Mates.zodiacOf(Prefs.mateId(ctx))
    val allowed = Prefs.mateSkins(ctx, mate.id)
    var art = if (z == "haku") null else {
        val despaired = Mates.despaired(ctx, mate)
        (if (despaired) Mates.treasures(mate.id, mate.bornAt)[z] else mateArt(mate.id, z))?.takeIf { it in allowed }
    }
    var artName = if (art != null)
        (if (z == "cat") "猫" else "狗") + (mateSkins.getOrNull(allowed.indexOf(art))?.label ?: "纸")
        else "纸"
    if (!Prefs.lentBox(ctx)) { art = null; artName = "纸" }
    return Json.enc(MateBox(art, artName, mateSkins.map { allowed.contains(it.id) }, activeSkin = mate.skin))
}

/**
 * "su" and any unknown key fall to the last pair.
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
 * Crop with TopStart keeps only the top-left of the full art as the head. On the left edge the
 * image is mirrored.
 */
@Composable
private fun HeadOnly(id: String, skin: String, leanRight: Boolean, modifier: Modifier = Modifier) = Image(
    bitmap = remember(id, skin, leanRight) { ImageBitmap.imageResource(mateDrawable(id, skin)) }, contentDescription = null,
    modifier = modifier.then(
        if (leanRight) Modifier else Modifier.graphicsLayer(scaleX = -1f)
    ), contentScale = ContentScale.Crop, alignment = Alignment.TopStart
)

// Tapping the bubble tucks the mate back in
@Composable
private fun PetBubble(text: String, onTuck: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.widthIn(max = 168.dp).clip(RoundedCornerShape(14.dp))
                .background(Ink.Paper)
                .border(1.dp, Ink.GoldSoft.copy(0.55f), RoundedCornerShape(14.dp))
                .clickable { onTuck() }.padding(horizontal = 11.dp, vertical = 7.dp)
        ) { Text(text, fontFamily = Mono, fontWeight = FontWeight.Medium, fontSize = 11.sp, color = Ink.G, maxLines = 3, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Ids go through Mates.of first, so unknown ids end at the default drawable. Unknown skins use
 * each mate's base art.
 */
private fun mateDrawable(id: String, skin: String): Int = when {
    Mates.of(id).id == "su" -> when (skin) {
        "chi" -> R.drawable.mate_dog_chi; "yue" -> R.drawable.mate_dog_yue
        "qing" -> R.drawable.mate_dog_qing; "mo" -> R.drawable.mate_dog_mo
        "tao" -> R.drawable.mate_dog_tao; else -> R.drawable.mate_dog_su
    }
    Mates.of(id).id == "mai" -> when (skin) {
        "chi" -> R.drawable.mate_cat_chi; "yue" -> R.drawable.mate_cat_yue
        "qing" -> R.drawable.mate_cat_qing; "mo" -> R.drawable.mate_cat_mo
        "tao" -> R.drawable.mate_cat_tao; else -> R.drawable.mate_cat_su
    }
    Mates.of(id).id == "blaze" -> when (skin) {
        "chi" -> R.drawable.mate_blaze_cat_chi; "yue" -> R.drawable.mate_blaze_cat_yue
        "qing" -> R.drawable.mate_blaze_cat_qing; "mo" -> R.drawable.mate_blaze_cat_mo
        "tao" -> R.drawable.mate_blaze_cat_tao; else -> R.drawable.mate_blaze
    }
    Mates.of(id).id == "snow" -> when (skin) {
        "chi" -> R.drawable.mate_snow_dog_chi; "yue" -> R.drawable.mate_snow_dog_yue
        "qing" -> R.drawable.mate_snow_dog_qing; "mo" -> R.drawable.mate_snow_dog_mo
        "tao" -> R.drawable.mate_snow_dog_tao; else -> R.drawable.mate_snow_dog_su
    }
    // The "chi" case must come before the plain branch, or it would never match.
    Mates.of(id).id == "buddha" && skin == "chi" -> R.drawable.mate_buddha_chi
    Mates.of(id).id == "buddha" -> R.drawable.mate_buddha
    Mates.of(id).id == "scholar" && skin == "chi" -> R.drawable.mate_scholar_chi
    Mates.of(id).id == "scholar" -> R.drawable.mate_scholar
    Mates.of(id).id == "biscuit" -> R.drawable.mate_biscuit
    Mates.of(id).id == "pearl" -> R.drawable.mate_pearl
    Mates.of(id).id == "sakura" -> when (skin) {
        "yue" -> R.drawable.mate_sakura_cat; "qing" -> R.drawable.mate_sakura_dog
        else -> R.drawable.mate_sakura
    }
    Mates.of(id).id == "panda" -> when (skin) {
        "qing" -> R.drawable.mate_panda_cat; "mo" -> R.drawable.mate_panda_dog
        else -> R.drawable.mate_panda
    }
    else -> R.drawable.mate_maizi
}

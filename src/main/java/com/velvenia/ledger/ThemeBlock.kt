/*
 * Resolves the header theme from Prefs and paints it. A saved photo takes priority over a skin,
 * and either one is drawn over a vertical gradient from the base colour toward black. blockTone
 * picks dark text only when no photo or skin is saved and the look is paper; every other case gets
 * white text. These functions read Prefs directly during composition, so callers recompose them
 * after changing theme settings.
 */
package com.velvenia.ledger

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

/** 主题皮肤：id、名字、图。 */
internal val themeSkins = listOf(
    Triple("cloud", "云", R.drawable.skin_cloud), Triple("dawn", "晨", R.drawable.skin_dawn),
    Triple("dusk", "暮", R.drawable.skin_dusk), Triple("harbor", "港", R.drawable.skin_harbor),
    Triple("pine", "松", R.drawable.skin_pine), Triple("tide", "潮", R.drawable.skin_tide),
)

/**
 * Looks up the saved theme id among blockLooks. An unknown or empty id falls back to the first
 * look.
 */
internal fun currentLook(context: android.content.Context): BlockLook =
    blockLooks.firstOrNull { it.id == Prefs.themeId(context) } ?: blockLooks.first()

/** 头部的字色：素白底用深字，其余（含皮肤、照片）用白字。 */
@Composable
internal fun blockTone(): BlockTone {
    val context = LocalContext.current
    // Plain means neither a photo path nor a skin id is saved.
    val plain = Prefs.themePhoto(context).isBlank() && Prefs.themeSkin(context).isBlank()
    return if (plain && currentLook(context).id == "paper") BlockTone(ink, mute, Color.White, blue, true)
    else BlockTone(Color.White, Color.White.copy(alpha = 0.8f), Color.White.copy(alpha = 0.2f), Color.White, false)
}

/** 按主题画的头部底：自己的照片 > 皮肤 > 底色渐变；depth（8–100）是压在上面的暗影深浅。 */
@Composable
fun ThemeBlock(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val context = LocalContext.current
    val photo = Prefs.themePhoto(context)
    val skin = themeSkins.firstOrNull { it.first == Prefs.themeSkin(context) }
    val look = currentLook(context)
    // Depth 8–100 becomes a 0.08–1 fraction. It sets both how far the gradient darkens toward
    // black and the strength of the overlay below.
    val shade = Prefs.themeDepth(context) / 100f
    Box(modifier.background(Brush.verticalGradient(listOf(look.base, lerp(look.base, Color.Black, shade))))) {
        // The decoded bitmap is cached per photo path. A missing or undecodable file yields null,
        // and the skin or bare gradient shows instead.
        val bitmap = remember(photo) { if (photo.isBlank()) null else BitmapFactory.decodeFile(photo)?.asImageBitmap() }
        if (bitmap != null) Image(bitmap, "主题照片", Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        else if (skin != null) Image(painterResource(skin.third), "皮肤：${skin.second}", Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        // The overlay alpha is 60% of the shade, so depth 50 gives 0.3. It is drawn only over an
        // image, which would otherwise hide the darkened gradient.
        if (bitmap != null || skin != null) Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = shade * 0.6f)))
        // Content is drawn last, so the text sits above the image and the overlay.
        content()
    }
}

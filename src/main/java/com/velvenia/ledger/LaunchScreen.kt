/*
 * Shows a timed splash: one coroutine waits, flips a single state flag, and two animated floats
 * read that flag and ease toward their exit values, which the root Box applies to its contents.
 * After a second wait the coroutine invokes the callback, so the caller decides what replaces this
 * screen.
 */
package com.velvenia.ledger

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 启动页。渐变底 + 品牌图标、中文名"一建记账"与一句标语，
 * 停留片刻后淡出放大，再回调 [onDone]。
 */
@Composable
fun LaunchScreen(onDone: () -> Unit) {
    // Starts false, so the first frame is fully opaque at normal size; only the effect below sets
    // it to true, once.
    var leave by remember { mutableStateOf(false) }
    val fadeAlpha by animateFloatAsState(if (leave) 0f else 1f, tween(320), label = "splash-alpha")
    val fadeScale by animateFloatAsState(if (leave) 1.06f else 1f, tween(360), label = "splash-scale")

    // Keyed on Unit, so it runs once while on screen. If the screen leaves composition early, the
    // coroutine is cancelled and onDone is not called. Timeline: the flag flips at 1050 ms and the
    // callback runs at 1050 + 330 = 1380 ms, after the 320 ms fade has finished.
    LaunchedEffect(Unit) {
        delay(1050)
        leave = true
        delay(330)
        onDone()
    }

    // Alpha and scale come after background in the chain, so they act on the logo and texts while
    // the gradient stays in place.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFB0DBFA), Color(0xFF6CB0E8))
                )
            )
            .alpha(fadeAlpha)
            .scale(fadeScale),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.brand_icon),
                contentDescription = "一建记账",
                modifier = Modifier
                    .size(156.dp)
                    .clip(RoundedCornerShape(38.dp)),
            )
            Text(
                text = "一建记账",
                modifier = Modifier.padding(top = 26.dp),
                color = Color(0xFF14314A),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "按一下，就记上一笔",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF3A5670),
                fontSize = 14.sp,
            )
        }
        // Placed outside the Column, so it pins to the bottom edge apart from the centred group.
        Text(
            text = "账目只存在这台手机",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp),
            color = Color(0x663A5670),
            fontSize = 12.sp,
        )
    }
}

package com.velvenia.ledger

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MateShopBody() {
    val context = LocalContext.current
    val enabled = remember { mutableStateOf(Prefs.mateOn(context)) }
    val mateIndex = remember {
        // indexOfFirst gives -1 when the saved id is not in Mates.all; coerceAtLeast(0) falls back
        // to the first mate so the list lookups below never get -1. Mates.all must not be empty.
        mutableStateOf(Mates.all.indexOfFirst { it.id == Prefs.mateId(context) }.coerceAtLeast(0))
    }
    // Skins are saved per mate, so this reads the saved skin of the starting mate once; onIndex
    // reloads it whenever the mate changes.
    val skinId = remember { mutableStateOf(Mates.skinKey(Prefs.mateSkin(context, Mates.all[mateIndex.value].id))) }
    // Derived from the index on each recomposition, so the trait text and thumbnails follow the
    // pager.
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
            // Update the state and the stored flag together so the switch matches Prefs after a
            // restart.
            Switch(
                checked = enabled.value,
                onCheckedChange = { on ->
                    enabled.value = on
                    Prefs.setMateOn(context, on)
                    if (on) {
                        // Show or hide the overlay right away rather than waiting for the next
                        // launch.
                        Mates.showAt(context)
                    } else {
                        Mates.hide(context)
                    }
                }
            )
        }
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
        // Three cards per row; a short last row keeps weight(1f), so with 7 skins the rows are 3,
        // 3, 1 and the lone card spans the full width.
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
                                skinId.value = skin.id
                                // The skin is stored under the mate currently shown, not a global
                                // key.
                                Prefs.setMateSkin(context, mate.id, skin.id)
                            }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(mateDrawable(mate.id, skin.id)),
                            contentDescription = null,
                            modifier = Modifier.size(width = 48.dp, height = 64.dp),
                            contentScale = ContentScale.Fit
                        )
                        Text(
                            skin.name,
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

/*
 * Lets the user pick the header look: a base colour from blockLooks, a skin from themeSkins, or a
 * gallery photo, plus a depth slider. Each choice is written straight to Prefs and then bumps
 * tick. Reading tick makes the whole page recompose and read Prefs again. Keying the preview on
 * tick rebuilds ThemeBlock, so its cached bitmap and its Prefs reads start over. Choosing a colour
 * clears both skin and photo, and choosing a skin clears the photo; this lines the saved values up
 * with ThemeBlock's photo, then skin, then colour order.
 */
package com.velvenia.ledger

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 主题：底色、皮肤或自己的照片三选一，再调暗影深浅；换底色要 colorOn 或会员。 */
@Composable
fun ThemePage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    // tick is only a counter whose change forces rereads; its value means nothing by itself.
    val tick = remember { mutableIntStateOf(0) }
    // Set when a locked colour is tapped, and cleared by any successful change.
    val refused = remember { mutableStateOf(false) }
    // The slider works on this copy, so dragging does not write Prefs on every move.
    val depth = remember { mutableFloatStateOf(Prefs.themeDepth(context).toFloat()) }
    // Every Prefs write on this page must be followed by changed(), or the page keeps showing the
    // old selection.
    fun changed() { refused.value = false; tick.intValue++ }
    // A cancelled picker gives a null uri, and a failed copy gives an empty path. In both cases
    // the theme is left unchanged.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val path = uri?.let { keepPhoto(context, it) }.orEmpty()
        if (path.isNotBlank()) { Prefs.setThemePhoto(context, path); changed() }
    }
    // 读 tick，改过之后整页按 Prefs 重画
    tick.intValue
    // These three reads decide which swatch and which skin are drawn as selected.
    val look = currentLook(context)
    val skin = Prefs.themeSkin(context)
    val photo = Prefs.themePhoto(context)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // 预览：ThemeBlock 和 blockTone 直接读 Prefs，改了就重建这一块
        key(tick.intValue) {
            ThemeBlock(Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(16.dp))) {
                val tone = blockTone()
                Column(Modifier.padding(16.dp)) {
                    Text(Prefs.name(context), color = tone.fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("编号 ${Prefs.userId(context)}", color = tone.sub, fontSize = 12.sp)
                }
            }
        }
        Text("底色", Modifier.padding(top = 16.dp, bottom = 6.dp), color = mute, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // A colour counts as selected only while no skin or photo overrides it.
            blockLooks.forEach { l ->
                val on = skin.isBlank() && photo.isBlank() && l.id == look.id
                Column(Modifier.clickable {
                    // 默认的海蓝谁都能用；换成别的颜色要积分解锁过或是会员
                    if (l.id != blockLooks.first().id && !Prefs.colorOn(context) && !Prefs.isVip(context)) {
                        refused.value = true
                    } else {
                        // Clearing skin and photo here is what lets the chosen colour show in
                        // ThemeBlock.
                        Prefs.setThemeId(context, l.id); Prefs.setThemeSkin(context, ""); Prefs.setThemePhoto(context, ""); changed()
                    }
                }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(36.dp).clip(CircleShape).background(l.base)
                        .border(if (on) 3.dp else 1.dp, if (on) ink else Color(0xFFD3DBE1), CircleShape))
                    Text(l.name, color = if (on) ink else mute, fontSize = 11.sp)
                }
            }
        }
        // The refusal row stays visible until the next successful change calls changed().
        if (refused.value) Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("更改颜色需要会员，或在积分里用 40 积分解锁", Modifier.weight(1f), color = expenseRed, fontSize = 12.sp)
            Text("去积分", Modifier.clickable { nav.open("积分") }.padding(8.dp), color = blue)
        }
        Text("皮肤", Modifier.padding(top = 16.dp, bottom = 6.dp), color = mute, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // A skin is marked only while no photo is set, matching ThemeBlock, where a photo
            // hides the skin.
            themeSkins.forEach { (id, name, res) ->
                val on = photo.isBlank() && skin == id
                Column(Modifier.clickable {
                    // Unlike the base colours after the first, skins are not gated by colorOn or
                    // isVip here.
                    Prefs.setThemeSkin(context, id); Prefs.setThemePhoto(context, ""); changed()
                }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(res), null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                        .border(if (on) 3.dp else 0.dp, if (on) ink else Color.Transparent, RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop)
                    Text(name, color = if (on) ink else mute, fontSize = 11.sp)
                }
            }
        }
        Row(Modifier.padding(top = 12.dp)) {
            // The picked image is copied into app storage by keepPhoto in the launcher callback
            // above.
            Text("用自己的照片", Modifier.clickable { pick.launch("image/*") }.padding(vertical = 6.dp), color = blue)
            // Offered only while a photo is saved. Clearing it reveals the saved skin, or the base
            // colour if no skin is saved.
            if (photo.isNotBlank()) Text("不用照片", Modifier.padding(start = 20.dp).clickable {
                Prefs.setThemePhoto(context, ""); changed()
            }.padding(vertical = 6.dp), color = mute)
        }
        // The label follows the live slider value, truncated, so 42.7 shows as 42.
        Text("暗影深浅 ${depth.floatValue.toInt()}", Modifier.padding(top = 16.dp), color = mute, fontSize = 12.sp)
        // Prefs is written only when a drag ends, and only then is the preview rebuilt; during the
        // drag just the label updates.
        Slider(
            value = depth.floatValue,
            onValueChange = { depth.floatValue = it },
            valueRange = 8f..100f,
            onValueChangeFinished = { Prefs.setThemeDepth(context, depth.floatValue.toInt()); changed() },
        )
    }
}

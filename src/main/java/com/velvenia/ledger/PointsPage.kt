/*
 * Shows and changes the points stored in Prefs: the balance, the check-in streak, check-in and
 * make-up check-in, two claimable rewards and a shop. Every action calls a Prefs method and passes
 * its result to done, which shows a one-line note and bumps a counter. Because the Prefs values
 * aren't observed by Compose, that counter is what makes the page redraw with the new numbers.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 积分商店：sku、名字、价格、兑换动作（成功返回空串）。 */
private val pointShop: List<Triple<String, Pair<String, Int>, (Context) -> String>> = listOf(
    Triple(PointSku.COLOR, "更改主题颜色" to 40, Prefs::unlockColor),
    Triple("bonus", "下次签到加倍" to 20, Prefs::buyBonus),
    Triple(PointSku.SHIELD, "连续签到保护" to 35, Prefs::buyShield),
    Triple(PointSku.ENTRY_BOOST, "记账积分加码" to 15, Prefs::buyEntryBoost),
    Triple(PointSku.VIP_DAY, "一日会员" to 80, Prefs::buyVipDay),
    Triple(PointSku.VIP_WEEK, "七天会员" to 360, Prefs::buyVipWeek),
)

/** 积分：余额、连续签到、签到/补签、两项领取和积分兑换；每个动作回一句话。 */
@Composable
fun PointsPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val books = model.books.collectAsState()
    val all = model.allEntries.collectAsState()
    val tick = remember { mutableIntStateOf(0) }
    val note = remember { mutableStateOf("") }
    // True when any visible entry has the same dayKey as dayKey(). The result is passed to
    // claimEntryPoint.
    val wroteToday = mineEntries(context, books.value, all.value).any { dayKey(it.happenedAt) == dayKey() }
    // 读 tick，动作之后整页按 Prefs 重画
    tick.intValue
    // A non-empty message is shown as it is, and an empty one is replaced by ok. For example,
    // done("", "X") shows X, while done("err", "X") shows err. Incrementing tick then forces the
    // redraw.
    fun done(message: String, ok: String) { note.value = message.ifEmpty { ok }; tick.intValue++ }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
            Text("我的积分", color = mute, fontSize = 12.sp)
            Text("${Prefs.points(context)}", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("连续签到 ${Prefs.streak(context)} 天 · 上次签到 ${Prefs.lastCheck(context).ifEmpty { "还没签过" }}", color = mute, fontSize = 12.sp)
            Row(Modifier.padding(top = 12.dp)) {
                Text("签到", Modifier.clickable {
                    val before = Prefs.points(context)
                    // The balance is read before checkIn so the gain can be shown as a difference;
                    // for example, 120 before and 130 after gives +10. When checkIn returns false,
                    // the already-checked text is passed as the message itself, so ok is not used.
                    if (Prefs.checkIn(context)) done("", "签到成功，积分 +${Prefs.points(context) - before}")
                    else done("今天已经签过了", "")
                }.padding(end = 24.dp, top = 4.dp, bottom = 4.dp), color = blue, fontWeight = FontWeight.Bold)
                // The string returned by makeupCheck decides the note. An empty result shows the
                // success text, and anything else is shown as the reason.
                Text("补签", Modifier.clickable { done(Prefs.makeupCheck(context), "补签成功，扣 30 积分") }
                    .padding(vertical = 4.dp), color = blue, fontWeight = FontWeight.Bold)
            }
        }
        if (note.value.isNotEmpty()) Text(note.value, Modifier.padding(top = 10.dp), color = blue, fontSize = 13.sp)
        Column(Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)) {
            // The tag reads 已领 once the reward is claimed. Otherwise it reads +5 while the entry
            // boost is armed and +1 without it.
            MineRow("领今天记账积分", tag = if (Prefs.entryPointTaken(context)) "已领" else if (Prefs.entryBoostArmed(context)) "+5" else "+1") {
                done(Prefs.claimEntryPoint(context, wroteToday), "已领取今天的记账积分")
            }
            MineRow("领绑定手机积分", tag = if (Prefs.phonePointsTaken(context)) "已领" else "+5") {
                done(Prefs.claimPhonePoints(context), "已领取绑定手机积分")
            }
        }
        Text("积分兑换", Modifier.padding(top = 16.dp, bottom = 6.dp), color = mute, fontSize = 12.sp)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)) {
            // The sku in the first slot isn't used here. Each row shows the name and price and
            // runs the buy function, whose empty result means success.
            pointShop.forEach { (_, item, buy) ->
                MineRow(item.first, tag = "${item.second} 积分") { done(buy(context), "${item.first}：兑换成功") }
            }
        }
        // Lists the perks currently armed, joined with 、, or shows 无 when none are armed.
        Text(
            "已开：" + listOfNotNull(
                "主题颜色".takeIf { Prefs.colorOn(context) }, "签到加倍".takeIf { Prefs.bonusArmed(context) },
                "连续保护".takeIf { Prefs.shieldArmed(context) }, "记账加码".takeIf { Prefs.entryBoostArmed(context) },
            ).ifEmpty { listOf("无") }.joinToString("、"),
            Modifier.padding(top = 10.dp), color = mute, fontSize = 12.sp,
        )
    }
}

/*
 * Computes the user's record day count, entry count and check-in streak, then builds three medal
 * groups whose medals light when the value reaches each threshold. Entries come from mineEntries
 * over all books and all entries. The LazyColumn shows a summary line, then a header item and a
 * rows item for each group.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 勋章：记账天数、记账笔数、连续签到三组，按这个账号的真实数据点亮。 */
@Composable
fun MedalBody(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val books = model.books.collectAsState()
    val all = model.allEntries.collectAsState()
    // mineEntries filters the full entry list across books, not just the current book.
    val mine = mineEntries(context, books.value, all.value)
    // Days are counted as distinct dayKey values, so three entries on one day count as 1.
    val days = mine.map { dayKey(it.happenedAt) }.distinct().size
    val streak = Prefs.streak(context)
    // 每组几档门槛，达到就点亮
    val groups = listOf(
        "记账天数" to listOf(1, 3, 7, 30, 100, 365).map { Medal("记账 $it 天", "$it", "天", days >= it, "book") },
        "记账笔数" to listOf(1, 10, 50, 100, 500, 1000).map { Medal("记满 $it 笔", "$it", "笔", mine.size >= it, "doc.text") },
        "连续签到" to listOf(3, 7, 30, 100).map { Medal("连签 $it 天", "$it", "天", streak >= it, "sparkles") },
    )
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF1A2744))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        item {
            Text("记账 $days 天 · ${mine.size} 笔 · 连续签到 $streak 天", Modifier.padding(vertical = 8.dp),
                color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        }
        groups.forEach { (title, medals) ->
            item { MedalItem(title, medals).run { invoke() } }
            item(content = medalBodyRows(medals))
        }
    }
}

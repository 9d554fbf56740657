/*
 * Renders a lazy-list card where the user turns on automatic locking of their own entries in a
 * book, picks which member name is theirs, and locks their existing unlocked entries in one step.
 * The caller owns lockMine, myName and lockHint, so this item only reads and writes them. Each
 * control updates that state and passes the same value to Prefs or the model, keyed by book.id.
 * Every action reports back through lockHint, and the bulk-lock button counts entries by myName,
 * so picking a name changes what it offers.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ShareBodyLazyItem(
  model: AppModel,
  book: Book,
  context: Context,
  lockMine: MutableState<Boolean>,
  lockHint: MutableState<String>,
  names: MutableState<List<String>>,
  myName: MutableState<String>,
  entries: State<List<Entry>>,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 10.dp)
      .clip(RoundedCornerShape(16.dp))
      .background(Color.White)
      .padding(16.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        modifier = Modifier
          .size(34.dp)
          .clip(CircleShape)
          .background(Color(0xFFFFF3D6)),
        contentAlignment = Alignment.Center,
      ) { Icon(Icons.Default.Lock, null, modifier = Modifier.size(18.dp), tint = Color(0xFF8A5A16)) }
      Column(modifier = Modifier
        .padding(start = 10.dp)
        .weight(1f)) {
        Text("记录锁", color = ink, fontWeight = FontWeight.Bold)
        Text("锁上后，对方改不了、删不了你的账", color = mute, fontSize = 12.sp)
      }
      // The local state is set before the Prefs call so the switch flips at once. The hint text
      // then reports whether future entries will be locked.
      Switch(
        checked = lockMine.value,
        onCheckedChange = {
          lockMine.value = it
          Prefs.setLockMine(context, book.id, it)
          lockHint.value = if (it) "已打开。之后你记的账会自动上锁。" else "已关闭。之后记的账不再自动上锁。"
        },
      )
    }
    Text("我在本账里叫", color = mute, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
    Row(
      modifier = Modifier
        .padding(top = 6.dp)
        .horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // One chip is drawn per name, and a chip is highlighted when its text equals myName. If
      // myName matches no name, no chip is highlighted. Duplicate names would both highlight.
      names.value.forEach { n ->
        val on = myName.value == n
        Text(
          n,
          modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (on) blue else paper)
            .clickable {
              myName.value = n
              Prefs.setMyMember(context, book.id, n)
              lockHint.value = "以后按「$n」判断哪些是你自己的记录。"
            }
            .padding(horizontal = 12.dp, vertical = 7.dp),
          color = if (on) Color.White else ink,
          fontSize = 13.sp,
          maxLines = 1,
        )
      }
    }
    // Only unlocked entries whose member equals the chosen name are counted. For example, with
    // myName "A" and entries A unlocked, A unlocked, A locked and B unlocked, mineCount is 2.
    val mineCount = entries.value.count { it.member == myName.value && !it.locked }
    // The button is hidden when nothing is left to lock, for example when every matching entry is
    // already locked.
    if (mineCount > 0) {
      Text(
        "把已有的 $mineCount 笔也锁上",
        modifier = Modifier
          .padding(top = 12.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(blue)
          .clickable {
            // The hint is set inside the callback passed to lockEntries, not directly on click. It
            // quotes mineCount as captured when this composition ran.
            model.lockEntries(book.id, myName.value) { lockHint.value = "已锁上 $mineCount 笔。对方现在改不了了。" }
          }
          .padding(horizontal = 14.dp, vertical = 9.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
    // An empty hint means nothing to report, so no text row is drawn.
    if (lockHint.value.isNotEmpty()) Text(lockHint.value, color = Color(0xFF8A5A16), fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
  }
}

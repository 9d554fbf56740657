/*
 * Renders the account, transfer, time, note, member, payee, photo and category fields of a ledger
 * entry editor as one lazy-list item. The class below is itself the composable lambda, and every
 * value it shows comes from state holders handed to its constructor, which taps write back into so
 * the caller sees each edit. The value of flow decides which fields appear: "transfer" shows two
 * accounts and a fee, "income" adds a source field, and any non-transfer value shows member chips
 * and categories. Picking a time runs a date dialog and then a time dialog, and whenAt is written
 * only after both.
 */
package com.velvenia.ledger

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.core.content.ContextCompat
import java.util.Calendar

/**
 * Keeps no state of its own, so a recomposition or rebuilt instance shows the same values as long
 * as the caller keeps the same holders.
 */
internal class EditorFormItem(
    private val context: Context,
    private val memberChoices: List<String>,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val permit: ManagedActivityResultLauncher<String, Boolean>,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val choices: List<Category>,
    private val accountMenu: MutableState<Boolean>,
    private val flow: MutableState<String>,
    private val accounts: State<List<Account>>,
    private val accountId: MutableState<String>,
    private val toMenu: MutableState<Boolean>,
    private val toAccountId: MutableState<String>,
    private val fee: MutableState<String>,
    private val whenAt: MutableState<Long>,
    private val note: MutableState<String>,
    private val member: MutableState<String>,
    private val payee: MutableState<String>,
    private val photos: MutableState<List<String>>,
    private val photoMenu: MutableState<Boolean>,
    private val categoryId: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Box(contentAlignment = Alignment.TopStart, modifier = Modifier) {
            // A missing or stale accountId finds no match in firstOrNull and falls back to the
            // placeholder text instead of failing.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White).clickable { accountMenu.value = true }.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(if (flow.value == "transfer") "转出账户" else "账户", color = ink); Spacer(Modifier.weight(1f)); val account = accounts.value.firstOrNull { it.id == accountId.value }; Text(account?.name ?: "请选择", color = blue) }
            // Choosing an account also closes the menu, so the expanded flag stays false unless
            // the row is tapped again.
            DropdownMenu(expanded = accountMenu.value, onDismissRequest = { accountMenu.value = false }) { accounts.value.forEach { DropdownMenuItem(text = { Text(it.name) }, onClick = { accountId.value = it.id; accountMenu.value = false }) } }
        }
        if (flow.value == "transfer") {
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier) {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).clickable { toMenu.value = true }.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text("转入账户", color = ink); Spacer(Modifier.weight(1f)); val account = accounts.value.firstOrNull { it.id == toAccountId.value }; Text(account?.name ?: "请选择", color = blue) }
                // The destination list leaves out the current source account, so this menu never
                // offers the same account on both sides.
                DropdownMenu(expanded = toMenu.value, onDismissRequest = { toMenu.value = false }) { accounts.value.filter { it.id != accountId.value }.forEach { DropdownMenuItem(text = { Text(it.name) }, onClick = { toAccountId.value = it.id; toMenu.value = false }) } }
            }
            // When the fee is blank, the hint text is passed as the shown value, and the setter
            // receives whatever the field reports.
            FieldLine("手续费", fee.value.ifBlank { "没有就留空" }) { fee.value = it }
        }
        // Tapping the row starts the dialog chain in pickWhen, and the label is rebuilt from
        // whenAt on every recomposition.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).clickable { pickWhen(context, whenAt) }.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text("时间", color = ink); Spacer(Modifier.weight(1f)); Text("${dayTitle(whenAt.value)} ${clock(whenAt.value)}", color = blue, fontSize = 13.sp) }
        FieldLine("备注", note.value.ifBlank { "写一笔备注" }) { note.value = it }
        // Member chips appear only when there is a real choice, meaning two or more names, and
        // never for transfers.
        if (memberChoices.size > 1 && flow.value != "transfer") {
            Text("谁记的", modifier = Modifier.padding(top = 10.dp), color = ink, fontWeight = FontWeight.SemiBold)
            // The selected chip is drawn blue with white text and every other chip is white with a
            // grey border; horizontal scrolling keeps long name lists on one line.
            Row(modifier = Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { memberChoices.forEach { name -> val on = member.value == name; Text(name, modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (on) blue else Color.White).border(1.dp, if (on) blue else Color(0xFFE4E8EC), RoundedCornerShape(16.dp)).clickable { member.value = name }.padding(12.dp, 7.dp), color = if (on) Color.White else ink, fontSize = 13.sp, maxLines = 1) } }
        }
        if (flow.value == "income") FieldLine("来源", payee.value.ifBlank { "公司、客户或谁打来的" }) { payee.value = it }
        PhotoStrip(
            photos.value,
            photoMenu.value,
            { photoMenu.value = it },
            {
                // With camera permission already granted, the camera opens straight away on a new
                // target from shotUri; otherwise this tap requests the permission and a grant opens it.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(shotUri(context)) else permit.launch(android.Manifest.permission.CAMERA)
            },
            { gallery.launch("image/*") },
            { path -> photos.value = photos.value.filter { it != path } },
        )
        if (flow.value != "transfer") {
            Text(if (flow.value == "income") "收入分类" else "分类", modifier = Modifier.padding(top = 12.dp), color = ink, fontWeight = FontWeight.SemiBold)
            // Categories are laid out four per row; for example, 10 categories give rows of 4, 4
            // and 2, and the last row gets two weighted spacers so each cell keeps a quarter of
            // the width.
            choices.chunked(4).forEach { row -> Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start) { row.forEach { cat -> val on = categoryId.value == cat.id; Column(modifier = Modifier.weight(1f).clickable { categoryId.value = cat.id }, horizontalAlignment = Alignment.CenterHorizontally) { Badge(cat.symbol, parseColor(cat.color), if (on) blue else Color.Transparent); Text(cat.name, color = ink, fontSize = 11.sp, maxLines = 1) } }; repeat(4 - row.size) { Spacer(Modifier.weight(1f)) } } }
        }
    }
    /**
     * The result reaches the UI only through whenAt.
     */
    private fun pickWhen(context: Context, whenAt: MutableState<Long>) {
        // The calendar starts from the stored time, so both dialogs open on the current date and
        // time.
        val cal = Calendar.getInstance().apply { timeInMillis = whenAt.value }
        DatePickerDialog(context, { _, y, m, d ->
            cal.set(y, m, d)
            // The time dialog opens only after a date is accepted and uses a 24-hour clock;
            // cancelling it discards the chosen date because whenAt is still unchanged.
            TimePickerDialog(context, { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h)
                cal.set(Calendar.MINUTE, min)
                // Seconds and milliseconds are carried over from the old value, because only the
                // date, hour and minute are set.
                whenAt.value = cal.timeInMillis
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }
}

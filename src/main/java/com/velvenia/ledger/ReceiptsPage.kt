/*
 * Lists the entries from model.entries that have a photo path, and offers three ways in: camera,
 * gallery, or tapping a row. Each way ends in nav.openEditor with a Draft. The camera goes through
 * a permission launcher first, and a gallery pick is stored with keepPhoto before its path goes
 * into the draft. Multi-select state is a flag plus a set of entry ids: turning the mode on or off
 * clears the set, and deleting calls model.deleteEntry for each id.
 */
package com.velvenia.ledger

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 小票记录：拍照或从相册选一张就开编辑页；下面是带照片的账，新的在前，可多选删除。 */
@Composable
fun ReceiptsPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val entries = model.entries.collectAsState()
    val categories = model.categories.collectAsState()
    val picking = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf(setOf<String>()) }
    val open = remember { mutableStateOf<Entry?>(null) }
    // On success, the draft is a new expense with no category that carries lastShot as its photo
    // path. A cancelled shot opens nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) nav.openEditor(Draft(null, "expense", "", lastShot))
    }
    // The camera is launched only after permission is granted, using the target uri from shotUri.
    val permit = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(shotUri(context))
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val path = uri?.let { keepPhoto(context, it) }.orEmpty()
        // A cancelled pick, or an empty kept path, opens nothing.
        if (path.isNotEmpty()) nav.openEditor(Draft(null, "expense", "", path))
    }
    // Row taps hand their entry over through open. The effect clears open before opening the
    // editor, so the same entry isn't opened again when the page recomposes. The restart caused by
    // setting null does nothing.
    LaunchedEffect(open.value) {
        open.value?.let { e -> open.value = null; nav.openEditor(Draft(e, e.flow, e.categoryId, e.imagePath)) }
    }
    // entries 已按时间新的在前。
    val rows = entries.value.filter { it.imagePath.isNotBlank() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The capture area is always the first item, even when no entry has a photo.
        item { ReceiptCaptureItem(context, camera, permit, gallery, rows) }
        if (rows.isNotEmpty()) item {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                // Entering or leaving multi-select always starts from an empty selection.
                Text(if (picking.value) "取消" else "多选", Modifier.clickable { picking.value = !picking.value; picked.value = emptySet() }, color = blue)
                Text("", Modifier.weight(1f))
                // With nothing picked, the button is greyed but still clickable. A tap then
                // deletes nothing and simply leaves multi-select.
                if (picking.value) Text("删除所选", Modifier.clickable {
                    picked.value.forEach { model.deleteEntry(it) }
                    picked.value = emptySet(); picking.value = false
                }, color = if (picked.value.isEmpty()) mute else expenseRed)
            }
        }
        // Keys come from each row's Entry id through the given lambda. The content type wraps
        // ReceiptItemsNoContentType, which returns null for every item.
        items(rows.size, ReceiptItemKey({ (it as Entry).id }, rows), ReceiptItemContentType(ReceiptItemsNoContentType, rows)) { i ->
            val entry = rows[i]
            val on = entry.id in picked.value
            // imagePath is split on newlines, and the first non-blank line is used as the
            // thumbnail. rows only holds entries whose imagePath is not blank, so at least one
            // line has a non-space character and first always finds one.
            val photo = entry.imagePath.split("\n").first { it.isNotBlank() }
            val bitmap = remember(photo) { BitmapFactory.decodeFile(photo)?.asImageBitmap() }
            // An entry whose categoryId matches none of the collected categories is shown as 其他.
            val category = categories.value.firstOrNull { it.id == entry.categoryId }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                    .clickable(onClick = ReceiptEntryClick(on, entry, picking, picked, open)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (picking.value) Checkbox(on, PickToggle(entry, picked))
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(paper), contentAlignment = Alignment.Center) {
                    if (bitmap != null) Image(bitmap, "小票", Modifier.size(48.dp), contentScale = ContentScale.Crop)
                    else Text("小票", color = mute, fontSize = 11.sp)
                }
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(category?.name ?: "其他", color = ink, fontWeight = FontWeight.Medium)
                    // Joins the day title with the note, or with the payee when the note is blank.
                    // Blank parts are dropped, so no stray separator appears.
                    Text(listOf(dayTitle(entry.happenedAt), entry.note.ifBlank { entry.payee }).filter { it.isNotBlank() }.joinToString(" · "),
                        color = mute, fontSize = 12.sp, maxLines = 1)
                }
                // Income is shown signed. Expense is negated before display, so 1250 cents becomes
                // display(-1250). Any other flow is shown as stored.
                Text(
                    when (entry.flow) { "income" -> Money.display(entry.cents, signed = true); "expense" -> Money.display(-entry.cents); else -> Money.display(entry.cents) },
                    color = when (entry.flow) { "income" -> IncomeGreen; "expense" -> expenseRed; else -> ink },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

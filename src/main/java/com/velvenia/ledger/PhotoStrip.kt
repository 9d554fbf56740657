/*
 * Shows a horizontally scrolling strip of photo thumbnails, followed by an add button with a
 * two-item menu. It holds no state of its own: the caller owns the photo list and whether the menu
 * is open, and receives every action through callbacks. Removing or adding a photo therefore only
 * takes effect once the caller updates photos.
 */
package com.velvenia.ledger

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 这笔账的照片：每张一个小图（点一下移除），末尾「加照片」弹出 拍照 / 从相册选。 */
@Composable
fun PhotoStrip(
    photos: List<String>,
    menuOpen: Boolean,
    setMenu: (Boolean) -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onRemove: (String) -> Unit,
) {
    Row(
        Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each path's bitmap is remembered per path, so a file is decoded once rather than on
        // every recomposition. A failed decode gives null.
        photos.forEach { path ->
            val bitmap = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
            // Any tap on a thumbnail calls onRemove at once with its path; there is no
            // confirmation step here.
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(paper).clickable { onRemove(path) },
                contentAlignment = Alignment.Center,
            ) {
                // Falls back to a 照片 label when the file can't be decoded.
                if (bitmap != null) Image(bitmap, "照片", Modifier.size(56.dp), contentScale = ContentScale.Crop)
                else Text("照片", color = mute, fontSize = 11.sp)
            }
        }
        Box {
            Text("加照片", Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White).clickable { setMenu(true) }
                .padding(horizontal = 14.dp, vertical = 18.dp), color = blue, fontSize = 13.sp)
            // The menu is anchored to this Box so it opens beside the add button. Its visibility
            // follows menuOpen.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { setMenu(false) }) {
                // Each item closes the menu before starting its action, so the close is already
                // requested when the camera or gallery callback runs.
                DropdownMenuItem(text = { Text("拍照") }, onClick = { setMenu(false); onCamera() })
                DropdownMenuItem(text = { Text("从相册选") }, onClick = { setMenu(false); onGallery() })
            }
        }
    }
}

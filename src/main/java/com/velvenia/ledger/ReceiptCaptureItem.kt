/*
 * Draws the receipt controls inside a lazy list item: a blue camera button, a gallery link and a
 * hint line. A fourth line appears when rows is empty, which is the only use of rows here. None of
 * the three launchers returns its result here; each result goes to the handlers the caller
 * registered.
 */
package com.velvenia.ledger

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** 拍一张入单，金额分类自己填，照片留在账上，这里可以回看 */
@Composable
fun LazyItemScope.ReceiptCaptureItem(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    permit: ManagedActivityResultLauncher<String, Boolean>,
    gallery: ManagedActivityResultLauncher<String, Uri?>,
    rows: List<Entry>,
) {
    Text(
        "拍小票记账",
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(blue)
            .clickable {
                // The permission is checked inside the click handler, on every tap. A grant or
                // revoke made in system settings therefore takes effect at the next tap.
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                // The camera opens on this tap only if the permission is already held. Otherwise
                // this tap just requests it.
                if (granted) camera.launch(shotUri(context)) else permit.launch(Manifest.permission.CAMERA)
            }
            .padding(vertical = 12.dp),
        color = Color.White,
        textAlign = TextAlign.Center
    )
    Text(
        "从相册选小票",
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clickable { gallery.launch("image/*") },
        color = blue,
        textAlign = TextAlign.Center
    )
    Text(
        "拍完填写金额和分类，照片会留在这笔账上，这里可以回看。",
        Modifier.padding(vertical = 8.dp),
        color = mute, fontSize = 12.sp
    )
    if (rows.isEmpty()) {
        Text("还没有小票。", color = mute)
    }
}

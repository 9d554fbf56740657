/*
 * Creates files under files/photos for camera shots and gallery picks, handing back a content URI
 * or a local path. shotUri records the new path in the shared lastShot before returning. A caller
 * must therefore read lastShot after the camera reports back, and before another shotUri call
 * replaces it.
 */
package com.velvenia.ledger

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** 最近一次 shotUri 给出的照片文件；相机回报成功后，页面从这里取路径。 */
var lastShot: String = ""

/** 新的一张照片文件（files/photos 下），经 FileProvider 交给相机写入。 */
fun shotUri(context: Context): Uri {
    val dir = File(context.filesDir, "photos").apply { mkdirs() }
    // The millisecond timestamp gives each shot its own file name.
    val file = File(dir, "shot-${System.currentTimeMillis()}.jpg")
    lastShot = file.absolutePath
    return FileProvider.getUriForFile(context, context.packageName + ".files", file)
}

/** 相册选中的图片复制进 files/photos，返回本地路径；读不到时返回空串。 */
fun keepPhoto(context: Context, uri: Uri): String = try {
    val dir = File(context.filesDir, "photos").apply { mkdirs() }
    val file = File(dir, "pick-${System.currentTimeMillis()}.jpg")
    // If openInputStream returns null, nothing is copied and the file never exists, so the check
    // below returns an empty string.
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    if (file.exists()) file.absolutePath else ""
} catch (e: Exception) { "" }

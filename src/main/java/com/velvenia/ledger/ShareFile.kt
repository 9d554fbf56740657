/*
 * Writes text into an app-private file and offers it through the system share chooser, and reads a
 * picked document back into a string.
 */
package com.velvenia.ledger

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** 把文字写进 files/<dir> 下的一个文件，经 FileProvider 交给系统的分享面板。 */
fun offerFile(context: Context, dir: String, name: String, text: String, title: String) {
    val file = File(File(context.filesDir, dir).apply { mkdirs() }, name)
    // A file already at this name is overwritten.
    file.writeText(text)
    // getUriForFile throws if no FileProvider with this authority covers files/<dir>.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    // The read grant lets the receiving app open the content URI.
    val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, title))
}

/** 选中的文件读成文字；读不到时给空串，交给调用方按「不是这类文件」处理。 */
fun pickedText(context: Context, uri: Uri): String =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.reader().readText() } }.getOrNull() ?: ""

/*
 * Shows one label and value row. A tap opens a dialog holding a TextFieldValue with the whole
 * value selected, so typing replaces it. Confirming reports the trimmed text through onChange only
 * when the text differs from value. Closing the dialog either way resets editing to null.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 一行「标签 … 值」；点一下弹出输入框，确定后把改过的字交给 onChange（没改动就什么也不变，提示语不会被存下）。
 * 输入框打开时整段选中，直接打字就替换掉原来的值或提示语。
 */
@Composable
fun FieldLine(label: String, value: String, onChange: (String) -> Unit) {
    // null means the dialog is closed, and a TextFieldValue means it is open. It carries the
    // selection as well as the text.
    var editing by remember { mutableStateOf<TextFieldValue?>(null) }
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(10.dp)).background(Color.White)
            .clickable { editing = TextFieldValue(value, TextRange(0, value.length)) }.padding(12.dp)
    ) {
        Text(label, color = ink); Spacer(Modifier.weight(1f)); Text(value, color = blue, fontSize = 13.sp, maxLines = 1)
    }
    editing?.let { text ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(label) },
            text = { TextField(text, { editing = it }, singleLine = true) },
            confirmButton = { Text("确定", Modifier.clickable { if (text.text != value) onChange(text.text.trim()); editing = null }.padding(8.dp), color = blue) },
            dismissButton = { Text("取消", Modifier.clickable { editing = null }.padding(8.dp), color = mute) },
        )
    }
}

/*
 * Shows one white, semi-bold heading line in a lazy list, made of the title and the number of
 * medals marked earned.
 */
package com.velvenia.ledger

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class MedalItem(
    private val title: String,
    private val medals: List<Medal>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // For example, with four medals of which two are earned, the text reads the title followed
        // by "已点亮 2 枚".
        Text("$title  已点亮 ${medals.count { it.earned }} 枚", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 8.dp))
    }
}

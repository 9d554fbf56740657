package com.velvenia.ledger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the editor's issue.
@Composable
fun EditorPage(model: AppModel, nav: Nav, draft: Draft) {
    Text("EditorPage")
}

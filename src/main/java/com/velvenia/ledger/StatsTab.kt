package com.velvenia.ledger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the page's own issue.
@Composable
fun StatsTab(model: AppModel, nav: Nav) {
    Text("StatsTab")
}

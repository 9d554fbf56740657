/*
 * Lists the current book's accounts with balances computed from the entries flow, plus an add
 * button, and drives two dialogs from local state. adding shows a create dialog whose name and
 * kind are sent to model.addAccount. opened holds the tapped account and shows an edit panel: its
 * name and opening amount go to model.saveAccount, while its pin, default and delete actions call
 * the model or Prefs directly and close the panel. On each recomposition the panel looks up the
 * account by id in the current list, so the panel closes by itself if that account drops out of
 * the list.
 */
package com.velvenia.ledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 账户：本账本的账户和余额，添加账户，点开一个账户改名、改起始金额、置顶、设为默认、删除。 */
@Composable
fun AccountsPage(model: AppModel, nav: Nav) {
    val context = LocalContext.current
    val accounts = model.accounts.collectAsState()
    val entries = model.entries.collectAsState()
    val bookId = model.bookId.collectAsState()
    val opened = remember { mutableStateOf<Account?>(null) }
    val adding = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Rows are keyed by account id. AccountRowSlot receives the opened state, the balance from
        // balanceOf and whether the account is pinned (negative sort), and the function it returns
        // is applied to the shared row modifier.
        items(accounts.value, key = { it.id }) { account ->
            AccountRowSlot(account, opened, balanceOf(account, entries.value), model, account.sort < 0)(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp))
            )
        }
        item {
            Text(
                "添加账户",
                Modifier.fillMaxWidth().padding(vertical = 12.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                    .clickable { adding.value = true }.padding(14.dp),
                color = blue, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
    }
    if (adding.value) {
        // name and kind are remembered inside the if, so they are dropped when the dialog closes
        // and the next add starts empty with cash selected.
        val name = remember { mutableStateOf("") }
        val kind = remember { mutableStateOf("cash") }
        AlertDialog(
            onDismissRequest = { adding.value = false },
            title = { Text("添加账户") },
            text = {
                Column {
                    TextField(name.value, { name.value = it.take(20) }, Modifier.fillMaxWidth(), placeholder = { Text("名称") }, singleLine = true)
                    Row(Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The six keys match the branches of kindTitle and kindSymbol; other falls
                        // to their else branch.
                        listOf("cash", "wechat", "alipay", "bank", "credit", "other").forEach { k ->
                            val on = kind.value == k
                            Text(kindTitle(k), Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) blue else paper).clickable { kind.value = k }
                                .padding(horizontal = 12.dp, vertical = 6.dp), color = if (on) Color.White else ink, fontSize = 13.sp)
                        }
                    }
                }
            },
            confirmButton = {
                Text("确定", Modifier.clickable {
                    // A blank name does nothing and leaves the dialog open; otherwise the trimmed
                    // name is saved and the dialog closes.
                    if (name.value.isNotBlank()) { model.addAccount(name.value.trim(), kind.value); adding.value = false }
                }.padding(8.dp), color = blue)
            },
            dismissButton = { Text("取消", Modifier.clickable { adding.value = false }.padding(8.dp), color = mute) },
        )
    }
    // 面板读列表里最新的那一行，置顶、改名之间不会拿旧值覆盖。
    accounts.value.firstOrNull { it.id == opened.value?.id }?.let { account ->
        val name = remember(account.id) { mutableStateOf(account.name) }
        // Keyed on account.id, so opening a different account reloads its values. The text carries
        // a leading minus for a negative amount, the form the save action parses: it strips one
        // leading minus, parses the rest with Money.cents and negates the result. If Money.cents
        // reads 12.50 as 1250, then -12.50 is stored as -1250.
        val opening = remember(account.id) { mutableStateOf((if (account.openingCents < 0) "-" else "") + Money.plain(account.openingCents)) }
        val message = remember(account.id) { mutableStateOf("") }
        // Clearing opened makes the id lookup above find nothing, which removes the panel.
        val close = { opened.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(account.name) },
            text = {
                Column {
                    TextField(name.value, { name.value = it.take(20) }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                    // Keeps only digits, dots and minus signs, at most 13 characters; whether the
                    // result is a valid amount is checked only on save.
                    TextField(opening.value, { opening.value = it.filter { c -> c.isDigit() || c == '.' || c == '-' }.take(13) },
                        Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("起始金额") }, singleLine = true)
                    if (message.value.isNotEmpty()) Text(message.value, Modifier.padding(top = 6.dp), color = expenseRed, fontSize = 13.sp)
                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(if (account.sort < 0) "取消置顶" else "置顶", Modifier.clickable {
                            if (account.sort < 0) model.unpinAccount(account) else model.pinAccount(account)
                            close()
                        }, color = blue)
                        // The default account is stored per book in Prefs and read on every
                        // recomposition; once this account is the default, the label is plain text
                        // instead of an action.
                        if (Prefs.defaultAccount(context, bookId.value) == account.id) Text("默认账户", color = mute)
                        else Text("设为默认", Modifier.clickable { Prefs.setDefaultAccount(context, bookId.value, account.id); close() }, color = blue)
                        Text("删除", Modifier.clickable { model.removeAccount(account.id); close() }, color = expenseRed)
                    }
                }
            },
            confirmButton = {
                Text("保存", Modifier.clickable {
                    val raw = opening.value.trim()
                    val cents = Money.cents(raw.removePrefix("-"))?.let { if (raw.startsWith("-")) -it else it }
                    when {
                        // The name is checked before the amount, so only one message shows at a
                        // time, and a bad amount is reported only once a name is present.
                        name.value.isBlank() -> message.value = "先填名称"
                        cents == null -> message.value = "起始金额不对"
                        else -> { model.saveAccount(account.copy(name = name.value.trim(), openingCents = cents)); close() }
                    }
                }.padding(8.dp), color = blue)
            },
            dismissButton = { Text("取消", Modifier.clickable(onClick = close).padding(8.dp), color = mute) },
        )
    }
}

/*
 * Edits one entry, either new or existing, as described by draft. Each form field is a remembered
 * MutableState seeded once from draft.existing if present, otherwise from draft and Prefs. Those
 * holders are shared with EditorFormItem, which is built from them and drawn through form.invoke.
 * save() checks the input in a fixed order and stops at the first failure with a message. It then
 * builds an Entry that keeps the old id, passes it to model.saveEntry, may raise a budget reminder
 * and a mate reply, and only then calls nav.back(). An existing entry can also be deleted through
 * a confirm dialog.
 */
package com.velvenia.ledger

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** 记一笔 / 改一笔：支出、收入、转账，金额，EditorFormItem 里的各项，保存；已有的一笔还能删除。 */
@Composable
fun EditorPage(model: AppModel, nav: Nav, draft: Draft) {
    val context = LocalContext.current
    val old = draft.existing
    // An existing entry stays in its own book, and a new one goes to the model's current book.
    // This reads .value without collecting, so a later book switch does not recompose this page.
    val bookId = old?.bookId ?: model.bookId.value
    val allAccounts = model.accounts.collectAsState()
    val categories = model.categories.collectAsState()
    val entries = model.entries.collectAsState()
    val budgets = model.budgets.collectAsState()
    val tap = rememberTap(coin = true)
    // These remember calls have no keys, so they seed only on first composition. A different draft
    // passed later does not reset them.
    val flow = remember { mutableStateOf(old?.flow ?: draft.flow) }
    // Stored cents are turned back into editable text with Money.plain. A new entry starts with an
    // empty field.
    val amount = remember { mutableStateOf(old?.let { Money.plain(it.cents) } ?: "") }
    val accountId = remember { mutableStateOf(old?.accountId ?: "") }
    val toAccountId = remember { mutableStateOf(old?.toAccountId ?: "") }
    // A fee of zero or below shows as an empty field rather than as a number.
    val fee = remember { mutableStateOf(old?.feeCents?.takeIf { it > 0 }?.let { Money.plain(it) } ?: "") }
    val whenAt = remember { mutableStateOf(old?.happenedAt ?: System.currentTimeMillis()) }
    val note = remember { mutableStateOf(old?.note ?: "") }
    val member = remember { mutableStateOf(old?.member ?: Prefs.myMember(context, bookId)) }
    val payee = remember { mutableStateOf(old?.payee ?: "") }
    // imagePath holds paths separated by newlines, and blank pieces are dropped. For example,
    // "a.jpg\n\nb.jpg" becomes [a.jpg, b.jpg], and "" becomes an empty list. save() joins them
    // back with "\n".
    val photos = remember { mutableStateOf((old?.imagePath ?: draft.imagePath).split("\n").filter { it.isNotBlank() }) }
    val categoryId = remember { mutableStateOf(old?.categoryId ?: draft.categoryId) }
    val accountMenu = remember { mutableStateOf(false) }
    val toMenu = remember { mutableStateOf(false) }
    val photoMenu = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val askDelete = remember { mutableStateOf(false) }
    // 停用的账户不再给选，除非这笔本来就记在上面
    val accounts = remember { derivedStateOf { allAccounts.value.filter { !it.archived || it.id == old?.accountId || it.id == old?.toAccountId } } }
    // This runs on first composition and whenever the account list changes, but it only fills a
    // blank accountId, so an existing or already chosen account is kept. It picks
    // Prefs.defaultAccount if that account is not archived, else the first non-archived account,
    // else "".
    LaunchedEffect(allAccounts.value) {
        if (accountId.value.isBlank()) {
            val open = allAccounts.value.filter { !it.archived }
            val preferred = Prefs.defaultAccount(context, bookId)
            accountId.value = (open.firstOrNull { it.id == preferred } ?: open.firstOrNull())?.id ?: ""
        }
    }
    // lastShot is appended only when TakePicture reports success and the path is non-blank.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok && lastShot.isNotBlank()) photos.value = photos.value + lastShot }
    // The camera is launched only after the permission is granted, with shotUri(context) as the
    // target.
    val permit = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) camera.launch(shotUri(context)) }
    // A cancelled pick gives a null uri, and a blank result from keepPhoto is also skipped, so
    // neither adds a photo.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { keepPhoto(context, it) }?.takeIf { it.isNotBlank() }?.let { photos.value = photos.value + it }
    }
    // Only categories of the current flow are listed. Archived ones are hidden unless already
    // selected. Switching flow does not clear categoryId; the check at save time handles that.
    val choices = categories.value.filter { it.flow == flow.value && (!it.archived || it.id == categoryId.value) }
    val form = EditorFormItem(context, Prefs.members(context, bookId), camera, permit, gallery, choices, accountMenu, flow, accounts,
        accountId, toMenu, toAccountId, fee, whenAt, note, member, payee, photos, photoMenu, categoryId)
    // This is true only for an existing, locked entry whose non-blank member differs from this
    // book's own member in Prefs. An entry with a blank member is never blocked.
    val lockedByOther = old != null && old.locked && old.member.isNotBlank() && old.member != Prefs.myMember(context, bookId)

    // Each check sets message and returns, so nothing is saved until every check passes.
    fun save() {
        if (lockedByOther) { message.value = "「${old?.member}」已锁定，不能修改"; return }
        val cents = Money.cents(amount.value)
        // A null result means the text did not parse, and zero is rejected as well. For example,
        // "0" and "abc" both stop here.
        if (cents == null || cents <= 0L) { message.value = "金额不对：请输入大于 0、最多两位小数的数字"; return }
        val transfer = flow.value == "transfer"
        // A fee is read only for transfers with a non-blank fee field, so otherwise it is 0L. For
        // a transfer, unparsable fee text gives null and stops at the next check.
        val feeCents = if (transfer && fee.value.isNotBlank()) Money.cents(fee.value) else 0L
        if (feeCents == null) { message.value = "手续费不对"; return }
        // The check runs against the filtered list, so an archived account fails unless the entry
        // already used it.
        if (accounts.value.none { it.id == accountId.value }) { message.value = "请选择账户"; return }
        // The category must match both the id and the current flow. A category left over from
        // another flow counts as none.
        val category = categories.value.firstOrNull { it.id == categoryId.value && it.flow == flow.value }
        // A transfer needs a destination that is set and differs from the source account.
        if (transfer && (toAccountId.value.isBlank() || toAccountId.value == accountId.value)) { message.value = "请选择另一个转入账户"; return }
        if (!transfer && category == null) { message.value = "请选择分类"; return }
        // Reusing old.id makes saveEntry replace the same entry. Transfers clear categoryId, and
        // other flows clear toAccountId. locked keeps the existing flag, and only new entries take
        // Prefs.lockMine.
        val entry = Entry(
            id = old?.id ?: newId(), bookId = bookId, flow = flow.value, cents = cents, happenedAt = whenAt.value,
            note = note.value, payee = payee.value, accountId = accountId.value,
            categoryId = if (transfer) "" else categoryId.value, imagePath = photos.value.joinToString("\n"),
            feeCents = feeCents, toAccountId = if (transfer) toAccountId.value else "", member = member.value,
            locked = old?.locked ?: Prefs.lockMine(context, bookId),
        )
        model.saveEntry(entry)
        tap()
        // The budget check runs only for an expense with a valid category, and only when
        // Prefs.isVip is true.
        if (entry.flow == "expense" && category != null && Prefs.isVip(context)) {
            // 这期（按每月起算日）该分类的支出，连同这一笔，超过当月预算就提醒
            val range = period(entry.happenedAt, Prefs.monthStart(context))
            // The budget is chosen by the year and month in which the period starts.
            // Calendar.MONTH is zero-based, hence the +1, so a January start matches budget month
            // 1.
            val start = Calendar.getInstance().apply { timeInMillis = range.first }
            val budget = budgets.value.firstOrNull {
                it.year == start.get(Calendar.YEAR) && it.month == start.get(Calendar.MONTH) + 1 && it.categoryId == category.id
            }
            // The entry itself is excluded from the stored list and its new amount added back, so
            // an edit is not counted twice. For example, 30000 from other entries plus this 5000
            // gives 35000, which against a 30000 budget triggers the reminder.
            val spent = entry.cents + entries.value.filter {
                it.id != entry.id && it.flow == "expense" && it.categoryId == category.id && it.happenedAt >= range.first && it.happenedAt < range.second
            }.sumOf { it.cents }
            // The check is strictly greater than, so spending exactly the budget raises no
            // reminder.
            if (budget != null && spent > budget.cents) {
                Remind.budget(context, "${category.name}已花 ${Money.display(spent)}，超出预算 ${Money.display(budget.cents)}")
            }
        }
        // The reply is written to the shared Mates.said state, using the category name or "" for
        // transfers.
        if (Prefs.mateOn(context)) {
            val s = MateSpeak(entry.flow, entry.cents, category?.name ?: "", entry.note, entry.imagePath.isNotBlank())
            Mates.said.value = Mates.reply(context, s.flow, s.cents, s.category, s.note, s.photo)
        }
        // Navigation back happens only after a successful save, so a failed check keeps the user
        // on the page.
        nav.back()
    }

    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            item {
                Column(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)) {
                        listOf("expense" to "支出", "income" to "收入", "transfer" to "转账").forEach { (key, label) ->
                            val on = flow.value == key
                            Text(label, Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(if (on) blue else Color.White)
                                .clickable { flow.value = key; message.value = "" }.padding(vertical = 10.dp),
                                color = if (on) Color.White else ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        }
                    }
                    // The Decimal keyboard only suggests the input type; Money.cents in save() is
                    // what actually validates the amount.
                    TextField(amount.value, { amount.value = it; message.value = "" }, Modifier.fillMaxWidth().padding(top = 10.dp),
                        label = { Text("金额") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    if (message.value.isNotBlank()) Text(message.value, Modifier.padding(top = 6.dp), color = expenseRed, fontSize = 13.sp)
                }
            }
            // The LazyItemScope of this item is passed to the form.
            item { Column(Modifier.fillMaxWidth()) { form.invoke(this@item) } }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only existing entries get a delete control. It is replaced by a notice when another
            // member's lock applies.
            if (old != null) {
                if (lockedByOther) Text("「${old.member}」已锁定，不能删除", Modifier.padding(vertical = 10.dp), color = mute, fontSize = 13.sp)
                else Text("删除", Modifier.clickable { askDelete.value = true }.padding(vertical = 10.dp), color = expenseRed)
            }
            Text("保存", Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(blue).clickable { save() }.padding(vertical = 10.dp),
                color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
    // Confirming deletes the entry and leaves the page in one tap. Cancelling only closes the
    // dialog.
    if (askDelete.value && old != null) {
        AlertDialog(
            onDismissRequest = { askDelete.value = false },
            title = { Text("删除这笔？") },
            text = { Text("删除后可在回收站恢复") },
            confirmButton = { Text("删除", Modifier.clickable { askDelete.value = false; model.deleteEntry(old.id); nav.back() }.padding(8.dp), color = expenseRed) },
            dismissButton = { Text("取消", Modifier.clickable { askDelete.value = false }.padding(8.dp), color = mute) },
        )
    }
}

package com.velvenia.ledger

import androidx.compose.runtime.MutableState

/** 账户种类 → 图标符号名（见 iconFor）。 */
fun kindSymbol(kind: String): String = when (kind) {
    "cash" -> "banknote"
    "wechat" -> "message"
    "alipay" -> "a.circle"
    "bank" -> "building.columns"
    "credit" -> "creditcard"
    else -> "ellipsis.circle"
}

/** 账户种类 → 中文名。 */
fun kindTitle(kind: String): String = when (kind) {
    "cash" -> "现金"
    "wechat" -> "微信"
    "alipay" -> "支付宝"
    "bank" -> "银行卡"
    "credit" -> "信用卡"
    else -> "其他"
}

/** 点开一个账户：交给账户页的编辑面板。 */
internal fun openAccount(account: Account, opened: MutableState<Account?>) { opened.value = account }

/** 停用 / 启用切换。 */
internal fun toggleAccount(model: AppModel, account: Account) { model.archiveAccount(account) }

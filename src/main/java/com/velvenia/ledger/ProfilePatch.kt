package com.velvenia.ledger

// 资料修改：字段都可选，null 表示不改。
data class ProfilePatch(val name: String? = null, val gender: String? = null, val phone: String? = null)

package com.velvenia.ledger

/** 一张名片：邀请码（shareID）+ 账本名 + 邀请人成员标识 + 接受者成员标识。 */
data class PairCard(val shareId: String, val bookName: String, val ownerId: String, val partnerId: String)

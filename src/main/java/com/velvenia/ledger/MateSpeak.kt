package com.velvenia.ledger

/** 结对伙伴的一句话对应的一笔记账：方向、金额（分）、分类、备注、是否带图。 */
internal data class MateSpeak(val flow: String, val cents: Long, val category: String, val note: String, val photo: Boolean)

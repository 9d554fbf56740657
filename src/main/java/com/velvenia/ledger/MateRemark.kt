package com.velvenia.ledger

/** 结对伙伴的一条备注：伙伴标识、名字、内容与 token。 */
data class MateRemark(val mateId: String, val name: String, val text: String, val token: Long)

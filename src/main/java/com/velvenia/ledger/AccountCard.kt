/*
 * Fields besides id and name default to empty strings when omitted.
 */
package com.velvenia.ledger

data class AccountCard(
    val id: String,
    val name: String,
    val gender: String = "",
    val phone: String = "",
    val avatarKey: String = "",
    val bookId: String = ""
)

/*
 * Stores each server endpoint as one string holding the HTTP method and the path. LOOKUP holds an
 * {id} placeholder, and PULL ends with since=, so callers must fill in or append the value.
 */
package com.velvenia.ledger

/** 业务接口路径常量（HTTP 方法 + 路径）。 */
object LedgerPaths {
    const val LOGIN = "POST /v1/account/login"
    const val REGISTER = "POST /v1/account/register"
    const val PROFILE = "PATCH /v1/account/profile"
    const val AVATAR = "POST /v1/account/avatar"
    const val LOOKUP = "GET /v1/account/{id}"
    const val INVITE = "POST /v1/invite"
    const val PAIR = "POST /v1/pair"
    const val VIP_RECEIPT = "POST /v1/vip/receipt"
    const val VIP = "GET /v1/vip"
    const val POINTS = "GET /v1/points"
    const val CHECK_IN = "POST /v1/points/check-in"
    const val REDEEM = "POST /v1/points/redeem"
    const val PHOTO = "POST /v1/photos"
    const val PUSH = "POST /v1/sync"
    const val PULL = "GET /v1/sync?since="
}

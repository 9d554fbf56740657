package com.velvenia.ledger

/**
 * Remote API for account, sync, points and VIP operations.
 */
interface LedgerApi {
    /** Today's check-in; returns the updated points. */
    suspend fun checkIn(): PointsCard

    /** Current points balance. */
    suspend fun points(): PointsCard

    /** Opens a sync pair with [friendId]. */
    suspend fun openPair(friendId: String): PairCard

    /** Pushes a sync bundle; returns the server's acknowledgement. */
    suspend fun push(bundle: SyncBundle): SyncAck

    /** Pulls remote changes newer than [since]. */
    suspend fun pull(since: Long): SyncBundle

    /** Uploads a photo; returns the server's result. */
    suspend fun uploadPhoto(bytes: ByteArray): String

    /** Claims the invite reward for [friendId]. */
    suspend fun claimInvite(friendId: String): VipGrant

    /** Redeems points for the product [sku]. */
    suspend fun redeem(sku: String): RedeemCard

    // ---- Authentication ----

    /** Looks up the account [id]. */
    suspend fun lookup(id: String): AccountCard

    /** Logs in as [id]. */
    suspend fun login(id: String): AccountCard

    /** Registers the account [name]. */
    suspend fun register(name: String): AccountCard

    /** Applies a profile patch. */
    suspend fun updateProfile(patch: ProfilePatch): AccountCard

    /** Uploads an avatar image. */
    suspend fun uploadAvatar(bytes: ByteArray): String

    // ---- VIP ----

    /** Submits a purchase receipt for [plan]; returns the VIP grant. */
    suspend fun submitReceipt(plan: String, receipt: String): VipGrant

    /** Current VIP status. */
    suspend fun vipStatus(): VipGrant
}

package com.galvono.shotset.entitlement

import java.util.UUID

/**
 * Entitlement policy. Grace/downgrade is fail-CLOSED on feature locks and
 * fail-OPEN on camera launches. Pure Kotlin, no Android dependencies.
 */
object EntitlementAccess {

    /**
     * Random install id. Never derived from IMEI, serial number or other
     * device identifiers; [acceptInstallId] rejects anything but a v4/v7 UUID.
     */
    fun newInstallId(): String = UUID.randomUUID().toString()

    fun acceptInstallId(installId: String): Boolean {
        if (installId.contains("imei", ignoreCase = true) ||
            installId.contains("serial", ignoreCase = true)
        ) return false
        return try {
            val u = UUID.fromString(installId)
            // Only version 4 or 7 passes, so name-based v3 or v5 ids are refused; malformed text
            // throws and maps to false.
            u.version() == 4 || u.version() == 7
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    /**
     * 24L widens the product to Long before multiplying, so large graceDays cannot overflow Int.
     * Example: 7 days adds 604,800,000 ms.
     */
    fun graceUntilEpochMs(verifiedAtEpochMs: Long, graceDays: Int): Long =
        verifiedAtEpochMs + graceDays * 24L * 60L * 60L * 1000L

    fun featureLevel(
        cachedEntitlement: String,
        cachedUntilEpochMs: Long?,
        backendReachable: Boolean,
        nowEpochMs: Long,
    ): Access {
        // Offline grace includes the deadline instant itself; a null deadline means no offline
        // grace at all.
        val paid = cachedEntitlement == ENTITLEMENT_PRO &&
            // Fail CLOSED on feature locks: with no backend and the grace
            // window gone, fall back to free.
            (backendReachable || (cachedUntilEpochMs != null && nowEpochMs <= cachedUntilEpochMs))
        val level = if (paid) ENTITLEMENT_PRO else ENTITLEMENT_FREE
        // Fail OPEN on camera launches: they stay available whatever the level.
        return Access(level = level, cameraLaunches = true)
    }

    /** Reinstall path: pro is restored only when bound to a non-blank store account id. */
    fun restore(storeAccountId: String?, storeReportsPro: Boolean): RestoreResult =
        if (storeReportsPro && !storeAccountId.isNullOrBlank())
            /**
             * The bound account id is always non-blank here; free results carry null.
             */
            RestoreResult(ENTITLEMENT_PRO, storeAccountId)
        else RestoreResult(ENTITLEMENT_FREE, null)

    const val ENTITLEMENT_PRO = "pro"
    const val ENTITLEMENT_FREE = "free"
}

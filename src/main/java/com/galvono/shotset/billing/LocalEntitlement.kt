/*
 * Persists the signed-in session and the last verified entitlement level in one private
 * SharedPreferences file, and works out the level that features should use. saveLevel also records
 * when the level was verified. effectiveLevel reads the stored level and grace deadline back and
 * lets EntitlementAccess decide, using the current clock and whether the backend is reachable.
 */
package com.galvono.shotset.billing

import android.content.Context
import android.content.SharedPreferences
import com.galvono.shotset.entitlement.EntitlementAccess

/**
 * SharedPreferences-backed session + entitlement store.
 */
object LocalEntitlement {

    fun saveSession(context: Context, token: String, email: String) {
        // apply updates memory at once but writes to disk in the background.
        prefs(context).edit()
            .putString(K_TOKEN, token)
            .putString(K_EMAIL, email)
            .apply()
    }

    fun token(context: Context): String? = prefs(context).getString(K_TOKEN, null)

    /**
     * Returns an empty string rather than null when no email is stored.
     */
    fun email(context: Context): String = prefs(context).getString(K_EMAIL, "") ?: ""

    fun saveLevel(context: Context, level: String, graceUntilEpochMs: Long) {
        prefs(context).edit()
            .putString(K_LEVEL, level)
            .putLong(K_GRACE_UNTIL, graceUntilEpochMs)
            .putLong(K_VERIFIED_AT, System.currentTimeMillis())
            .apply()
    }

    fun effectiveLevel(context: Context, backendReachable: Boolean): String {
        val p = prefs(context)
        // A missing level falls back to free.
        val stored = p.getString(K_LEVEL, "free")
            ?: "free"
        // A stored grace timestamp of 0 means no grace period.
        val graceUntil = p.getLong(K_GRACE_UNTIL, 0L).takeIf { it != 0L }
        return EntitlementAccess.featureLevel(
            stored,
            graceUntil,
            backendReachable,
            System.currentTimeMillis(),
        ).level
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("shotset_entitlement", Context.MODE_PRIVATE)

    private const val K_TOKEN = "token"
    private const val K_EMAIL = "email"
    private const val K_LEVEL = "level"
    private const val K_GRACE_UNTIL = "grace_until"
    private const val K_VERIFIED_AT = "verified_at"
}

package com.galvono.shotset

import android.content.Context
import com.galvono.shotset.entitlement.EntitlementAccess

/**
 * Returns the persisted install id while EntitlementAccess accepts it;
 * otherwise mints a new one and stores it.
 */
object InstallIdStore {
    private const val PREFS = "shotset.install"
    private const val KEY = "install_id"

    fun getOrCreate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY, null)
        if (existing != null && EntitlementAccess.acceptInstallId(existing)) return existing
        return EntitlementAccess.newInstallId().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }
}

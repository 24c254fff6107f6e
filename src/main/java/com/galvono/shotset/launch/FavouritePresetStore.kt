/*
 * Reads favourite preset ids from private shared preferences; a missing entry is decoded from an
 * empty string via QuickLaunch.
 */
package com.galvono.shotset.launch

import android.content.Context

object FavouritePresetStore {
    private const val PREFS = "shotset_favourites"
    private const val KEY = "ids"

    fun read(context: Context): List<String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "")
        return QuickLaunch.decodeFavouriteIds(raw)
    }
}

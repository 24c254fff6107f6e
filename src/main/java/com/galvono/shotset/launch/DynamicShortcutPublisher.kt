/*
 * Publishes launcher dynamic shortcuts, one per definition, each opening MainActivity on the
 * open-preset action with its preset id and a dynamic-shortcut source. Every shortcut uses the
 * same launcher foreground icon and reuses its short label as the long label.
 */
package com.galvono.shotset.launch

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.galvono.shotset.MainActivity
import com.galvono.shotset.R

object DynamicShortcutPublisher {
    fun publish(context: Context, shortcuts: List<ShortcutDefinition>) {
        val infos = shortcuts.map { shortcut ->
            ShortcutInfoCompat.Builder(context, shortcut.shortcutId)
                .setShortLabel(shortcut.shortLabel)
                .setLongLabel(shortcut.shortLabel)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher_foreground))
                .setIntent(presetIntent(context, shortcut.presetId))
                .build()
        }
        // setDynamicShortcuts replaces the whole published set, so shortcuts left out of the list
        // are removed and an empty list clears them all.
        ShortcutManagerCompat.setDynamicShortcuts(context, infos)
    }

    private fun presetIntent(context: Context, presetId: String): Intent =
        Intent(context, MainActivity::class.java).apply {
            action = QuickLaunch.ACTION_OPEN_PRESET
            putExtra(QuickLaunch.EXTRA_PRESET_ID, presetId)
            putExtra(QuickLaunch.EXTRA_SOURCE, QuickLaunch.SOURCE_DYNAMIC_SHORTCUT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
}

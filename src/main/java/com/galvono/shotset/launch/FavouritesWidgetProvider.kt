package com.galvono.shotset.launch

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.galvono.shotset.MainActivity
import com.galvono.shotset.PresetAssets
import com.galvono.shotset.R
import com.galvono.shotset.preset.Tier

/**
 * The home-screen widget that offers up to four favourite presets to launch in one tap.
 *
 * Slots come from [QuickLaunch.widgetSlots]; locked favourites are labelled " · Pro". Each slot
 * launches ShotSet through the normal open-preset action.
 */
class FavouritesWidgetProvider : AppWidgetProvider() {

    /**
     * Slots are computed once per refresh, so every widget instance shows the same four chips.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The catalogue is re-read from packaged assets on every refresh.
        val slots = slots(context)
        for (widgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, views(context, slots))
        }
    }

    private fun views(context: Context, slots: List<WidgetSlot>): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_favourites)
        // Only four views exist, so slots past index 3 are never shown.
        val slotViews = intArrayOf(R.id.widget_slot_0, R.id.widget_slot_1, R.id.widget_slot_2, R.id.widget_slot_3)
        slotViews.forEachIndexed { index, viewId ->
            val slot = slots.getOrNull(index)
            // getOrNull yields null past the end of the list, so an empty slot list hides all four
            // chips.
            if (slot == null) {
                // Empty slots are hidden rather than shown as inert chips.
                views.setViewVisibility(viewId, View.GONE)
            } else {
                views.setViewVisibility(viewId, View.VISIBLE)
                // A locked favourite still gets a click intent, so tapping it launches like any
                // other slot.
                views.setTextViewText(viewId, if (slot.locked) slot.label + " \u00b7 Pro" else slot.label)
                views.setOnClickPendingIntent(viewId, pending(context, slot))
            }
        }
        return views
    }

    /**
     * FLAG_UPDATE_CURRENT swaps in fresh extras when a slot's favourite changes; FLAG_IMMUTABLE is
     * mandatory on recent Android.
     */
    private fun pending(context: Context, slot: WidgetSlot): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = QuickLaunch.ACTION_OPEN_PRESET
            putExtra(QuickLaunch.EXTRA_PRESET_ID, slot.presetId)
            putExtra(QuickLaunch.EXTRA_SOURCE, QuickLaunch.SOURCE_WIDGET)
            // NEW_TASK is needed because a widget click starts from outside any task; CLEAR_TOP
            // drops activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Per-slot request code keeps the four PendingIntents distinct.
        return PendingIntent.getActivity(
            context,
            slot.index,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun slots(context: Context): List<WidgetSlot> {
        val catalogue = try {
            PresetAssets.load(context).map { preset ->
                CatalogueEntry(preset.id, preset.name, preset.tier == Tier.Pro)
            }
        } catch (e: RuntimeException) {
            // A catalogue that fails to load leaves the widget with no catalogue entries.
            emptyList()
        }
        return QuickLaunch.widgetSlots(FavouritePresetStore.read(context), catalogue, ProLaunchGate.unlocked)
    }
}

/*
 * Quick Settings tile that opens MainActivity with the open-camera action, tagged with a Quick
 * Settings source, and collapses the panel.
 */
package com.galvono.shotset.launch

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.galvono.shotset.MainActivity
import com.galvono.shotset.R

class CameraTileService : TileService() {

    /**
     * qsTile may be null, and then nothing is updated; otherwise the tile is shown with its label
     * in the inactive state.
     */
    override fun onStartListening() {
        qsTile?.apply {
            label = getString(R.string.qs_tile_label)
            state = Tile.STATE_INACTIVE
        }?.updateTile()
    }

    override fun onClick() {
        val launch = Intent(this, MainActivity::class.java).apply {
            action = QuickLaunch.ACTION_OPEN_CAMERA
            putExtra(QuickLaunch.EXTRA_SOURCE, QuickLaunch.SOURCE_QUICK_SETTINGS)
            // A service has no task of its own, so NEW_TASK is needed to start the activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // API 34 adds the PendingIntent overload, while older releases only accept the plain
        // Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this,
                    0,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(launch)
        }
    }
}

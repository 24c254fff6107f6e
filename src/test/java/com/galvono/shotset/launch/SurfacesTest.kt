/*
 * Robolectric tests for the ways into the camera that live outside the main screen: the quick
 * settings tile, the favourites widget, and the dynamic shortcuts published when MainActivity
 * starts. The shortcut and widget XML and the manifest entries are checked against QuickLaunch's
 * own tables, so the two cannot drift apart.
 */
package com.galvono.shotset.launch

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import com.galvono.shotset.Host
import com.galvono.shotset.MainActivity
import com.galvono.shotset.R
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SurfacesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes the favourites string where the widget and MainActivity read it; commit rather than
     * apply stores it before the next step runs.
     */
    private fun favourites(ids: String) =
        app.getSharedPreferences("shotset_favourites", Context.MODE_PRIVATE).edit().putString("ids", ids).commit()

    @Test
    fun tileShowsItsLabelAndOpensTheCamera() {
        val tile = Robolectric.buildService(CameraTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("ShotSet camera", tile.qsTile.label)

        // The system's side of the tile, which receives the PendingIntent to start.
        var started: PendingIntent? = null
        val system = Class.forName("android.service.quicksettings.IQSService")
        // IQSService is not public, so a dynamic proxy stands in for the tile's system connection.
        // It keeps the first PendingIntent of any call, or else the one already kept, and answers
        // every call with null.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(system.classLoader, arrayOf(system)) { _, _, args ->
            started = args?.filterIsInstance<PendingIntent>()?.firstOrNull() ?: started
            null
        })
        tile.onClick()
        // The PendingIntent's saved Intent shows where a tap leads without starting anything.
        val intent = shadowOf(started!!).savedIntent
        assertEquals(QuickLaunch.ACTION_OPEN_CAMERA, intent.action)
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Feeding the intent back through QuickLaunch.plan checks that the tile and the plan agree
        // on the source.
        assertEquals(LaunchSource.QuickSettings, QuickLaunch.plan(IncomingLaunch(intent.action, source = intent.getStringExtra(QuickLaunch.EXTRA_SOURCE))).source)
    }

    @Test
    fun widgetShowsFourSlotsThatOpenTheirPresets() {
        // gone is not a known preset, so the widget skips it and pads the last two slots.
        favourites("golden-landscape,gone,flower-macro")
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget through the shadow manager runs the provider and yields the views
        // read below.
        val id = manager.createWidgets(FavouritesWidgetProvider::class.java, R.layout.widget_favourites, 1).single()
        val view = manager.getViewFor(id)
        val slots = listOf(R.id.widget_slot_0, R.id.widget_slot_1, R.id.widget_slot_2, R.id.widget_slot_3).map { view.findViewById<TextView>(it) }
        assertEquals(listOf("Golden Landscape", "Flower Macro", "Night Road Light Trails", "Classic Portrait"), slots.map { it.text.toString() })
        slots[1].performClick()
        // The slot's click shows up as the application's next started activity.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(QuickLaunch.ACTION_OPEN_PRESET, opened.action)
        assertEquals("flower-macro", opened.getStringExtra(QuickLaunch.EXTRA_PRESET_ID))
        assertEquals(QuickLaunch.SOURCE_WIDGET, opened.getStringExtra(QuickLaunch.EXTRA_SOURCE))
    }

    @Test
    fun launchPublishesFavouritesAsDynamicShortcuts() {
        favourites("golden-landscape,classic-portrait")
        Host.start()
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app)
        // classic-portrait is left out, as QuickLaunch.dynamicShortcuts does for it.
        assertEquals(listOf("fav-golden-landscape"), shortcuts.map { it.id })
        val intent = shortcuts.single().intent
        assertEquals("golden-landscape", intent.getStringExtra(QuickLaunch.EXTRA_PRESET_ID))
        assertEquals(QuickLaunch.SOURCE_DYNAMIC_SHORTCUT, intent.getStringExtra(QuickLaunch.EXTRA_SOURCE))
        // There is no @After in this class, so this test shuts the camera down itself.
        Host.shutdownCamera(app)
    }

    @Test
    fun manifestAndXmlRegisterTheLaunchSurfaces() {
        val parser = app.resources.getXml(R.xml.shortcuts)
        val found = mutableListOf<String>()
        // Collects, for each shortcut tag, its id and resolved short label, then each extra's
        // value in document order.
        while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != org.xmlpull.v1.XmlPullParser.START_TAG) continue
            val ns = "http://schemas.android.com/apk/res/android"
            when (parser.name) {
                "shortcut" -> found += parser.getAttributeValue(ns, "shortcutId") + ":" + app.getString(parser.getAttributeResourceValue(ns, "shortcutShortLabel", 0))
                "extra" -> found += parser.getAttributeValue(ns, "value")
            }
        }
        // Each static shortcut must appear as id:label followed by its preset id and then the
        // static-shortcut source, with nothing in between.
        assertEquals(
            QuickLaunch.staticShortcuts.flatMap { listOf("${it.shortcutId}:${it.shortLabel}", it.presetId, QuickLaunch.SOURCE_STATIC_SHORTCUT) },
            found,
        )
        val info = app.resources.getXml(R.xml.favourites_widget_info)
        // Advances to the appwidget-provider start tag before reading its attributes.
        while (info.name != "appwidget-provider") info.next()
        assertEquals(R.layout.widget_favourites, info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0))

        val pm = app.packageManager
        // Every registered system action must resolve to MainActivity through the manifest.
        QuickLaunch.registeredSystemActions.forEach { action ->
            assertEquals(action, MainActivity::class.java.name, pm.resolveActivity(Intent(action), 0)?.activityInfo?.name)
        }
        assertTrue(pm.queryIntentActivities(Intent(QuickLaunch.VIDEO_CAPTURE), 0).isEmpty())
    }
}

/*
 * Checks the viewfinder screen under Robolectric: each test runs against a back camera that Host
 * registers before it and shuts down after. Each test starts MainActivity through Host, then reads
 * the Compose texts or sets fields on ViewfinderViewModel directly. The tests cover the permission
 * gate, preset categories and the Pro lock while Free, how switches and meter readings change the
 * shown plan, launches from outside the app, and the info pages.
 */
package com.galvono.shotset

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.galvono.shotset.launch.QuickLaunch
import com.galvono.shotset.resolve.MeteredExposure
import com.galvono.shotset.ui.loadShotSetPalette
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewfinderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun camera() = Host.addBackCamera(app)

    @After
    fun shutdown() = Host.shutdownCamera(app)

    /**
     * The grant is set on the application shadow before the start, so the activity skips the
     * permission gate.
     */
    private fun granted(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Host.start(intent)
    }

    /**
     * ViewModelProvider on the activity returns the same ViewfinderViewModel the screen uses, so
     * fields set here show up after a settle.
     */
    private fun model(activity: MainActivity) = ViewModelProvider(activity)[ViewfinderViewModel::class.java]

    @Test
    fun launcherShowsTheGateThenTheViewfinder() {
        // With no grant the first screen is the gate: "Allow camera" is shown and the "Go" button
        // is not.
        val gate = Host.texts(Host.start())
        assertTrue("Allow camera" in gate)
        assertFalse("Go" in gate)

        val activity = granted()
        // The preview binds through CameraX to the stand-in camera without an error.
        Host.await("CameraX") { ProcessCameraProvider.getInstance(app).isDone }
        assertNull(model(activity).error)
        val texts = Host.texts(activity)
        // Texts are in top-to-bottom order, so the entry right after the tagline is the selected
        // preset's name, here Classic Portrait.
        assertEquals("Classic Portrait", texts[texts.indexOf("Presets that say what they set and why.") + 1])
        assertTrue(texts.containsAll(listOf("What I set and why", "Portrait", "Water", "Night", "Cars", "Travel", "Close-up", "Go")))
        assertTrue("Stand about two metres from your subject." in texts)
        // These ranges come from the characteristics Host registered: 125000 ns to 250000000 ns is
        // 1/8000 s to 1/4 s, and the sensitivity range is 50 to 3200.
        assertTrue(texts.any { it.startsWith("This phone reported lens 0: shutter 1/8000–1/4, ISO 50–3200") })
        assertTrue("Free presets. Pro presets unlock with ShotSet Pro under Plans." in texts)
        assertEquals(Color(0xFF142A5C), loadShotSetPalette(app).surface)
    }

    @Test
    fun refusedPermissionShowsTheError() {
        val activity = Host.start()
        Host.click(activity, "Allow camera")
        val request = shadowOf(activity).lastRequestedPermission
        // Returning PERMISSION_DENIED with the recorded request code plays the user refusing the
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.settle()
        assertTrue("Camera permission is required. ShotSet cannot take a photo without it." in Host.texts(activity))
    }

    @Test
    fun categoriesPickPresetsAndProStaysLockedWhileFree() {
        val activity = granted()
        Host.click(activity, "Cars")
        // The header, the Preset line of the panel and the preset's button.
        assertEquals(3, Host.texts(activity).count { it == "Car Freeze" })
        // Water picks a Pro preset while the level is Free, so a notice is shown and the selection
        // stays on Car Freeze.
        Host.click(activity, "Water")
        val texts = Host.texts(activity)
        assertTrue("Silky Water is part of ShotSet Pro. The camera stays on the current preset." in texts)
        assertTrue("Car Freeze" in texts)
    }

    @Test
    fun switchesAndMeterChangeThePlan() {
        val activity = granted()
        val model = model(activity)
        assertTrue("OIS on" in Host.texts(activity))
        // The field is set on the model, bypassing the UI, so a settle is needed before the
        // recomposed text can be read.
        model.tripod = true
        Host.settle()
        assertTrue("OIS off" in Host.texts(activity))

        // A 20 ms reading at ISO 800 is reported as low light, yet the message keeps Classic
        // Portrait: a reading does not switch presets.
        model.onMeter(MeteredExposure(20_000_000L, 800))
        Host.settle()
        assertTrue("Scene reading: low_light. Your preset stays on Classic Portrait." in Host.texts(activity))

        Host.click(activity, "Travel")
        // With Travel picked and the camera registered with RAW_SENSOR, "JPEG + DNG" is shown
        // until rawWanted is cleared.
        assertTrue("JPEG + DNG" in Host.texts(activity))
        model.rawWanted = false
        Host.settle()
        assertFalse("JPEG + DNG" in Host.texts(activity))

        Host.click(activity, "Cars")
        model.onMeter(MeteredExposure(10_000_000L, 100))
        assertEquals(1000, model.resolved?.iso)
        // Within about 15% of the last reading nothing moves; past it, ISO follows.
        model.onMeter(MeteredExposure(10_500_000L, 110))
        assertEquals(1000, model.resolved?.iso)
        // ISO 125 at the same 10 ms is a reading 25% brighter than ISO 100, past the dead band, so
        // ISO moves from 1000 to 1250 in the same ratio.
        model.onMeter(MeteredExposure(10_000_000L, 125))
        Host.settle()
        assertEquals(1250, model.resolved?.iso)
        assertTrue("1250" in Host.texts(activity))
        // While capturing is true, readings are ignored: ISO 400 leaves the resolved ISO at 1250.
        model.capturing = true
        model.onMeter(MeteredExposure(10_000_000L, 400))
        assertEquals(1250, model.resolved?.iso)
    }

    @Test
    fun outsideLaunchesShapeTheScreen() {
        // The capture launch adds a Send button and leaves both lock-screen window flags off.
        val capture = granted(Intent(QuickLaunch.IMAGE_CAPTURE))
        assertTrue("Send" in Host.texts(capture))
        // Only a secure launch is shown over the keyguard.
        assertFalse(shadowOf(capture).showWhenLocked || shadowOf(capture).turnScreenOn)

        // The secure still-image launch sets showWhenLocked and turnScreenOn and hides the
        // Settings, Help and Plans entries.
        val onLockScreen = granted(Intent(QuickLaunch.STILL_IMAGE_CAMERA_SECURE))
        assertTrue(shadowOf(onLockScreen).showWhenLocked && shadowOf(onLockScreen).turnScreenOn)
        val secure = Host.texts(onLockScreen)
        assertFalse(secure.any { it in setOf("Settings", "Help", "Plans") })
        assertTrue(secure.any { it.startsWith("Opened on the lock screen.") })

        fun preset(id: String) = Intent(QuickLaunch.ACTION_OPEN_PRESET)
            .putExtra(QuickLaunch.EXTRA_PRESET_ID, id).putExtra(QuickLaunch.EXTRA_SOURCE, QuickLaunch.SOURCE_STATIC_SHORTCUT)
        // An unknown preset id falls back to Classic Portrait with a note saying so.
        assertTrue("That preset is not on this phone. Opened Classic Portrait." in Host.texts(granted(preset("gone"))))
        val pro = Host.texts(granted(preset(QuickLaunch.NIGHT_ROAD_ID)))
        assertTrue("Night Road Light Trails is part of ShotSet Pro. The camera stays on the current preset." in pro)
        // Three matches mean the header, the panel line and the button all still show Classic
        // Portrait, so the Pro preset from the shortcut did not open.
        assertEquals(3, pro.count { it == "Classic Portrait" })
    }

    @Test
    fun infoPagesShowSettingsDevicesAndPlans() {
        val activity = granted()
        Host.click(activity, "Settings")
        val settings = Host.texts(activity)
        assertTrue(settings.containsAll(listOf("Settings", "ShotSet", "Presets that say what they set and why.")))
        assertTrue("Under Galvono | GST: 29ABCDE1234F1Z5 | © 2026 ShotSet. All rights reserved." in settings)
        Host.click(activity, "This phone")
        val devices = Host.texts(activity)
        val id = devices[devices.indexOf("This phone") + 1]
        // The id listed under This phone parses as a UUID and reports version 4.
        assertEquals(4, java.util.UUID.fromString(id).version())
        Host.click(activity, "Back to camera")
        Host.click(activity, "Plans")
        // Plans opens on the yearly price; clicking Monthly switches the price and period texts.
        assertTrue(Host.texts(activity).containsAll(listOf("₹699", "per year", "7-day free trial. Price includes GST.")))
        Host.click(activity, "Monthly")
        assertTrue(Host.texts(activity).containsAll(listOf("₹99", "per month")))
        Host.click(activity, "Back to camera")
        Host.click(activity, "Help")
        assertTrue("RAW" in Host.texts(activity))
    }
}

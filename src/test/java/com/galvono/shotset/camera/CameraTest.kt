/*
 * Robolectric tests for the camera layer. CameraCapabilityProbe reads lens details from cameras
 * that Host registers. CaptureRequestMapper turns a resolved plan into Camera2 request options,
 * and ExifWriter stamps ExifPlanner's tags into a JPEG. MainActivity hands a finished capture back
 * to an app that asked for an image. Most tests share one plan: night-road-light-trails resolved
 * against Fixtures.s23UltraPublicApi.
 */
package com.galvono.shotset.camera

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.ImageCapture
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.galvono.shotset.Host
import com.galvono.shotset.MainActivity
import com.galvono.shotset.imaging.ExifPlanner
import com.galvono.shotset.launch.QuickLaunch
import com.galvono.shotset.preset.PresetCatalogue
import com.galvono.shotset.resolve.Facing
import com.galvono.shotset.resolve.Fixtures
import com.galvono.shotset.resolve.PresetResolver
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Shadows Kotlin's own byteArrayOf so byte tables can be written as Int literals; each value
     * keeps only its low eight bits, so 0xFF is stored as -1.
     */
    private fun byteArrayOf(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read from the source tree on disk, relative to the working directory; JUnit builds a new
     * instance per test, so this load repeats for each test.
     */
    private val road = PresetCatalogue.load(File("src/main/assets/presets")).first { it.id == QuickLaunch.NIGHT_ROAD_ID }
    private val plan = PresetResolver.resolve(road, Fixtures.s23UltraPublicApi)

    /**
     * Ends the camera state set up through Host after every test, so it does not carry into the
     * next one.
     */
    @After
    fun shutdown() = Host.shutdownCamera(app)

    @Test
    fun probeReadsEachLensFromCamera2() {
        Host.addBackCamera(app, "0")
        Host.addBackCamera(app, "1", raw = false)
        val device = CameraCapabilityProbe.probe(app)
        assertEquals("this-phone", device.label)
        val lens = device.lenses.first { it.id == "0" }
        assertEquals(Facing.Back, lens.facing)
        assertEquals(25.98, lens.equivalentFocalLengthMm, 0.01)
        assertEquals(1.8, lens.aperture, 1e-6)
        // Exposure bounds are in nanoseconds: 125,000 ns is 1/8000 s and 250,000,000 ns is 0.25 s.
        assertEquals(125_000L..250_000_000L, lens.exposureTimeNs)
        assertEquals(50..3200, lens.isoRange)
        assertEquals(setOf("off", "continuous_picture"), lens.afModes)
        assertEquals(2, lens.awbModes.size)
        // EV is kept as an index times a step, so -12..12 in steps of 1/3 covers -4 to +4 EV.
        assertEquals(-12..12, lens.evIndexRange)
        assertEquals(1.0 / 3, lens.evStep, 1e-9)
        assertEquals("FULL", lens.hardwareLevel)
        assertTrue(lens.raw && lens.ois && lens.manualSensor && lens.manualFocus)
        assertEquals(4000 to 3000, lens.rawWidth to lens.rawHeight)
        val noRaw = device.lenses.first { it.id == "1" }
        assertEquals(false to 0, noRaw.raw to noRaw.rawWidth)
    }

    @Test
    fun captureRequestCarriesTheManualPlan() {
        val builder = ImageCapture.Builder()
        CaptureRequestMapper.applyStill(Camera2Interop.Extender(builder), plan)
        // Building the use case and wrapping its config in Camera2ImplConfig reads back the
        // request options that the interop extender wrote.
        val options = Camera2ImplConfig(builder.build().currentConfig)
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, options.getCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE))
        assertEquals(Fixtures.S23_MAX_NS, options.getCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME))
        assertEquals(100, options.getCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY))
        // Focus distance is in diopters, so 0 means focus at infinity.
        assertEquals(0f, options.getCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE))
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT, options.getCaptureRequestOption(CaptureRequest.CONTROL_AWB_MODE))
        assertEquals(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON, options.getCaptureRequestOption(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE))
    }

    @Test
    fun captureWithNothingBoundAndDngWithoutRawSizeReport() {
        Host.addBackCamera(app, "1", raw = false)
        val activity = Host.start()
        var summary: String? = null
        // Capture runs with no camera use case bound; the report arrives through the second
        // callback as text plus the list of saved files.
        ShotSetCameraController(activity, activity).capture(road, plan, {}) { text, saved ->
            summary = text
            assertTrue(saved.isEmpty())
        }
        // The summary is checked only after Host.settle, since the report need not arrive during
        // the capture call.
        Host.settle()
        assertEquals("Capture failed: Camera is not ready.", summary)

        var failure: String? = null
        // Camera 1 has no RAW size, so the save callback must not run; error throws if it does.
        RawDngCapture(app).capture("1", null, null, null, "auto", false, "x.dng", { error("saved") }) { failure = it }
        assertEquals("This camera did not report a RAW size.", failure)
    }

    @Test
    @Config(shadows = [ShadowOsFiles::class])
    fun exifTagsAreWrittenIntoTheJpeg() {
        val jpeg = File(app.cacheDir, "shot.jpg")
        // A 1x1 baseline JPEG: SOI, quantisation table, frame, scan header, one byte of scan, EOI.
        jpeg.writeBytes(
            byteArrayOf(0xFF, 0xD8, 0xFF, 0xDB, 0, 0x43, 0) + ByteArray(64) { 1 } +
                byteArrayOf(0xFF, 0xC0, 0, 0x0B, 8, 0, 1, 0, 1, 1, 1, 0x11, 0) +
                byteArrayOf(0xFF, 0xDA, 0, 8, 1, 1, 0, 0, 0x3F, 0, 0, 0xFF, 0xD9),
        )
        // The tags are planned from the same preset and plan, written through a file Uri, then
        // read back with a fresh ExifInterface.
        ExifWriter.write(app, Uri.fromFile(jpeg), ExifPlanner.plan(road, plan))
        val exif = ExifInterface(jpeg)
        assertEquals("ShotSet", exif.getAttribute(ExifInterface.TAG_SOFTWARE))
        // The description joins the preset name, its id in parentheses and a note, here because
        // this plan does not meet the preset's minimum.
        assertEquals(
            "Night Road Light Trails (night-road-light-trails). Preset minimum was not met on this camera.",
            exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION),
        )
        assertEquals(road.fallback.whenExposureRangeTooShort, exif.getAttribute(ExifInterface.TAG_USER_COMMENT))
        // The clamped shutter reads back as 1/7 s, the value the resolver shows for this plan.
        assertEquals(1.0 / 7, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0), 1e-6)
        assertEquals("100", exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY))
        // 1 is the EXIF code for manual white balance, matching the fixed AWB mode.
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE))
        assertEquals(1.7, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0), 1e-6)
        // Long times print in seconds to three places, so 2,000,400,000 ns gives 2.000; short ones
        // print as a fraction, so 3,000,000 ns (0.003 s) gives 1/333.
        assertEquals("2.000", ExifPlanner.rational(2_000_400_000L))
        assertEquals("1/333", ExifPlanner.rational(3_000_000L))
    }

    @Test
    fun stillGoesBackToTheCallingApp() {
        val still = File(app.cacheDir, "still.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A DNG comes first and the JPEG second, to check that only the JPEG goes back to the
        // caller.
        val saved = listOf(Uri.parse("file:///raw/frame.dng"), Uri.fromFile(still))
        fun deliver(activity: MainActivity, uris: List<Uri>) =
            MainActivity::class.java.getDeclaredMethod("deliverToCaller", List::class.java)
                .apply { isAccessible = true }.invoke(activity, uris)

        val output = File(app.cacheDir, "caller.jpg")
        // With an output Uri, the JPEG's bytes are copied into it, the result is OK and the
        // activity finishes.
        val copying = Host.start(Intent(QuickLaunch.IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)))
        deliver(copying, saved)
        assertArrayEquals(byteArrayOf(1, 2, 3), output.readBytes())
        assertEquals(Activity.RESULT_OK, shadowOf(copying).resultCode)
        assertTrue(copying.isFinishing)

        // Without an output Uri, the JPEG's own Uri comes back as the result data.
        val returning = Host.start(Intent(QuickLaunch.IMAGE_CAPTURE))
        deliver(returning, saved)
        assertEquals(Uri.fromFile(still), shadowOf(returning).resultIntent.data)
        assertTrue(returning.isFinishing)

        val dngOnly = Host.start(Intent(QuickLaunch.IMAGE_CAPTURE))
        // A list with only the DNG ends in a cancelled result, as does an output Uri that cannot
        // be opened for writing below.
        deliver(dngOnly, saved.take(1))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dngOnly).resultCode)

        val unwritable = Host.start(Intent(QuickLaunch.IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://nowhere/out.jpg")))
        deliver(unwritable, saved)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unwritable).resultCode)
    }
}

package com.galvono.shotset

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** What the tests and the start example do as the app's host: a camera, the looper, the screen. */
object Host {
    /**
     * Registers a back camera: 26 mm equivalent, f/1.8, 1/8000 s to 1/4 s, ISO 50 to 3200, manual
     * sensor and focus, OIS, and RAW when [raw] is true.
     */
    fun addBackCamera(context: Context, id: String = "0", raw: Boolean = true) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(c)
        val map = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YUV_420_888.
        for (format in intArrayOf(0x21, 0x22, 0x23)) {
            for (size in listOf(Size(1920, 1080), Size(640, 480), Size(320, 240))) map.addOutputSize(format, size)
        }
        if (raw) map.addOutputSize(ImageFormat.RAW_SENSOR, Size(4000, 3000))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        val caps = mutableListOf(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
        )
        if (raw) caps += CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps.toIntArray())
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(5.6f))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(7.76f, 5.82f))
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(2.4f, 1.8f))
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(125_000L, 250_000_000L))
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 3200))
        shadow.set(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE),
        )
        shadow.set(
            CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
            intArrayOf(
                CameraCharacteristics.CONTROL_AWB_MODE_OFF,
                CameraCharacteristics.CONTROL_AWB_MODE_AUTO,
                CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT,
            ),
        )
        shadow.set(
            CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
            intArrayOf(CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON),
        )
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        shadow.set(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
        )
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    /** Starts MainActivity with [intent] as the launcher or another app would, and settles. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

    /** Shuts CameraX down once a test that bound it is over. */
    fun shutdownCamera(context: Context) {
        val provider = ProcessCameraProvider.getInstance(context)
        settle()
        // A test with no usable camera leaves CameraX uninitialised: nothing to shut down.
        if (provider.isDone) runCatching { provider.get() }.getOrNull()?.shutdownAsync()
        settle()
    }

    /** Waits for work off the main thread (a billing call) while the main looper runs. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
    }

    /** Lets the main looper run posted work and frames, in steps. */
    fun settle(steps: Int = 10) {
        repeat(steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** Every text the activity's Compose screen shows, top to bottom. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /** Clicks the first node whose text is [label], then settles. */
    fun click(activity: Activity, label: String) {
        owner(activity, label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [text] into the field labelled [label], then settles. */
    fun type(activity: Activity, label: String, text: String) {
        owner(activity, label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        settle()
    }

    /** The nearest node around the text [label] that has [action]: a button, a field. */
    private fun owner(activity: Activity, label: String, action: SemanticsPropertyKey<*>): SemanticsNode {
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
                ?: node.children.firstNotNullOfOrNull(::find)
        var node = find(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
            ?: error("No \"$label\" on screen: ${texts(activity)}")
        while (action !in node.config) node = node.parent!!
        return node
    }

    private fun root(view: View): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) }
        }
}

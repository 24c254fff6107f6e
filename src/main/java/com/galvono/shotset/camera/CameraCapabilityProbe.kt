/*
 * Builds a snapshot of the device's back- and front-facing cameras from Camera2 characteristics.
 * probe lists camera IDs through CameraManager and skips logical multi-cameras whose physical
 * members are already listed on their own. It also skips cameras facing neither back nor front,
 * and passes each remaining one to readLens. readLens turns the camera's ranges, flags and mode
 * lists into a LensCapability, filling absent keys with 0, 0.0, empty sets or null ranges. It uses
 * three helpers to translate Camera2 integer constants into presets and strings, and no state is
 * kept between calls.
 */
package com.galvono.shotset.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.galvono.shotset.preset.WhiteBalancePreset
import com.galvono.shotset.resolve.DeviceCapabilities
import com.galvono.shotset.resolve.Facing
import com.galvono.shotset.resolve.LensCapability

/**
 * Interrogates the device via Camera2 CameraCharacteristics and builds the [DeviceCapabilities]
 * for it. Every range, flag and mode list below is read back from the camera characteristics.
 */
object CameraCapabilityProbe {

    fun probe(context: Context): DeviceCapabilities {
        val cm = context.getSystemService(CameraManager::class.java)
        // All IDs the manager reports, used below to test whether a multi-camera's physical
        // members are also exposed on their own.
        val logicalIds = cm.cameraIdList.toSet()
        val lenses = cm.cameraIdList
            .mapNotNull { id ->
                val c = cm.getCameraCharacteristics(id)
                // An ordinary single camera has no physical IDs, so the test below never skips it,
                // and a logical camera is kept if even one of its physical IDs is absent from
                // logicalIds.
                val physical = c.physicalCameraIds
                // Skip logical multi-cameras whose physical cameras are all listed as their own IDs.
                if (physical.isNotEmpty() && physical.all { it in logicalIds }) return@mapNotNull null
                // A missing facing value or any other facing, such as external, drops the camera
                // entirely.
                val facing = when (c.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> Facing.Back
                    CameraCharacteristics.LENS_FACING_FRONT -> Facing.Front
                    else -> return@mapNotNull null
                }
                readLens(id, facing, c)
            }
        return DeviceCapabilities(label = "this-phone", lenses = lenses)
    }

    /**
     * Reads one camera's characteristics into a LensCapability, substituting zero or empty
     * defaults for any key the camera does not report, so the result never fails on a missing key.
     */
    private fun readLens(id: String, facing: Facing, c: CameraCharacteristics): LensCapability {
        val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
        // Only the first reported focal length is used, and a camera reporting none gets 0.0.
        val focalMm = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.firstOrNull()?.toDouble() ?: 0.0
        val physW = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width?.toDouble() ?: 0.0
        // Converts to a 35 mm equivalent by scaling the focal length by 36 mm over the sensor
        // width; for example 4.3 mm on a 6.4 mm wide sensor gives 36 × 4.3 / 6.4 ≈ 24.2 mm, and a
        // missing width or focal length falls back to the raw focal length.
        val eqv = if (physW > 0 && focalMm > 0) 36.0 * focalMm / physW else focalMm

        // Camera2 Range objects become Kotlin ranges, and a missing key leaves the range null
        // rather than empty.
        val shutterRange = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            ?.let { it.lower..it.upper }
        val isoRange = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            ?.let { it.lower..it.upper }

        val afModes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
        val awbModes = c.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: intArrayOf()
        val oisModes = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ?: intArrayOf()
        // Lowest f-number = widest aperture.
        val minAperture = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
            ?.minOrNull()?.toDouble() ?: 0.0

        // EV compensation range + step (a Rational -> stops).
        val evRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            ?.let { it.lower..it.upper }
        // For example a step of 1/3 becomes about 0.333 stops, and a zero denominator or missing
        // key yields 0.0.
        val evStep = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
            ?.let { r -> if (r.denominator != 0) r.numerator.toDouble() / r.denominator else 0.0 } ?: 0.0

        // Largest raw (RAW_SENSOR) output size, if RAW is offered.
        val rawSize = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.RAW_SENSOR)
            ?.maxByOrNull { it.width.toLong() * it.height }

        // RAW counts only when the capability is declared and a RAW_SENSOR size exists, manual
        // focus is inferred from AF mode OFF being offered, and a missing EV range becomes 0..0.
        return LensCapability(
            id = id,
            facing = facing,
            equivalentFocalLengthMm = eqv,
            focalLengthMm = focalMm,
            aperture = minAperture,
            ois = CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON in oisModes,
            raw = CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW in caps &&
                rawSize != null,
            manualSensor = CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR in caps,
            manualFocus = CameraCharacteristics.CONTROL_AF_MODE_OFF in afModes,
            exposureTimeNs = shutterRange,
            isoRange = isoRange,
            minFocusDiopters = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
                ?.toDouble() ?: 0.0,
            awbModes = awbModes.asList().mapNotNull { m -> awbPreset(m) }.toSet(),
            afModes = afModes.map { m -> afModeName(m) }.toSet(),
            evIndexRange = evRange ?: 0..0,
            evStep = evStep,
            hardwareLevel = hardwareLevel(
                c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL),
            ),
            rawWidth = rawSize?.width ?: 0,
            rawHeight = rawSize?.height ?: 0,
        )
    }

    /**
     * AWB modes without a preset here, such as OFF, return null and are dropped from the lens's
     * awbModes set.
     */
    private fun awbPreset(mode: Int): WhiteBalancePreset? = when (mode) {
        CameraCharacteristics.CONTROL_AWB_MODE_AUTO -> WhiteBalancePreset.Auto
        CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT -> WhiteBalancePreset.Tungsten
        CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT -> WhiteBalancePreset.Fluorescent
        CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT -> WhiteBalancePreset.WarmFluorescent
        CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT -> WhiteBalancePreset.Daylight
        CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT -> WhiteBalancePreset.Cloudy
        CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT -> WhiteBalancePreset.Twilight
        CameraCharacteristics.CONTROL_AWB_MODE_SHADE -> WhiteBalancePreset.Shade
        else -> null
    }

    /**
     * Several unlisted modes collapse to "other" and merge in the resulting set, and
     * CaptureRequestMapper matches focus modes against these same strings.
     */
    private fun afModeName(mode: Int): String = when (mode) {
        CameraCharacteristics.CONTROL_AF_MODE_OFF -> "off"
        CameraCharacteristics.CONTROL_AF_MODE_AUTO -> "auto"
        CameraCharacteristics.CONTROL_AF_MODE_MACRO -> "macro"
        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> "continuous_video"
        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> "continuous_picture"
        CameraCharacteristics.CONTROL_AF_MODE_EDOF -> "edof"
        else -> "other"
    }

    /**
     * A null or unrecognised hardware level becomes "UNKNOWN".
     */
    private fun hardwareLevel(level: Int?): String = when (level) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
        else -> "UNKNOWN"
    }
}

/*
 * Writes a resolved plan onto a CameraX use-case builder as Camera2 capture-request options.
 * applyStill chooses manual or automatic exposure, then sets the AF mode from a string, the AWB
 * mode and lock, and stabilisation. Options it does not set are left as the builder already has
 * them. Because the options go into the builder, applyStill has to run before the use case is
 * built.
 */
package com.galvono.shotset.camera

import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.interop.Camera2Interop
import com.galvono.shotset.resolve.ExposureMode
import com.galvono.shotset.resolve.ResolvedSettings

/**
 * Translates a fully-resolved [ResolvedSettings] into Camera2 [CaptureRequest] keys for a still,
 * applied to a CameraX capture via Camera2Interop.
 */
object CaptureRequestMapper {

    /**
     * Apply [plan] to a CameraX [Camera2Interop.Extender] (obtain via
     * `Camera2Interop.Extender(imageCaptureBuilder)`).
     */
    fun <T> applyStill(extender: Camera2Interop.Extender<T>, plan: ResolvedSettings) {
        val shutter = plan.shutterNs
        val iso = plan.iso
        // Manual exposure needs the Manual mode and both values, so a Manual plan with a null ISO
        // falls through to auto exposure with compensation.
        if (plan.exposureMode == ExposureMode.Manual && shutter != null && iso != null) {
            extender.setCaptureRequestOption(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_OFF,
            )
            extender.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, shutter)
            extender.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, iso)
        } else {
            extender.setCaptureRequestOption(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON,
            )
            // The index counts compensation steps, not stops; with a step of 1/3, index 3 gives +1
            // EV.
            plan.evIndex?.let {
                extender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, it)
            }
        }

        // Only "off", "auto" and "continuous_video" are matched, so "macro", "edof", "other" or
        // any unknown string selects continuous picture.
        when (plan.focus.afMode) {
            "off" -> {
                extender.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF,
                )
                // Focus distance is applied only with AF off and is in diopters, so 2.0 focuses at
                // 0.5 m.
                plan.focus.diopters?.let {
                    extender.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, it.toFloat())
                }
            }
            "auto" -> extender.setCaptureRequestOption(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO,
            )
            "continuous_video" -> extender.setCaptureRequestOption(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            )
            else -> extender.setCaptureRequestOption(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            )
        }

        extender.setCaptureRequestOption(
            CaptureRequest.CONTROL_AWB_MODE,
            awbMode(plan.whiteBalance.preset),
        )
        // A false lock leaves the key unset rather than writing false.
        if (plan.whiteBalance.lock) {
            extender.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
        }

        // Stabilisation is set only when the plan names a lens that reports OIS, otherwise the
        // builder's own setting stays.
        plan.lens?.let { lens ->
            if (lens.ois) {
                extender.setCaptureRequestOption(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    if (plan.oisEnabled) CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                    else CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                )
            }
        }
    }

    /**
     * Maps preset strings to Camera2 AWB modes, and "auto" or any unrecognised string yields AUTO.
     */
    fun awbMode(preset: String): Int = when (preset) {
        "tungsten" -> CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT
        "fluorescent" -> CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT
        "warm_fluorescent" -> CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT
        "daylight" -> CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT
        "cloudy" -> CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT
        "twilight" -> CaptureRequest.CONTROL_AWB_MODE_TWILIGHT
        "shade" -> CaptureRequest.CONTROL_AWB_MODE_SHADE
        else -> CaptureRequest.CONTROL_AWB_MODE_AUTO
    }
}

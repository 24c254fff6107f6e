/*
 * Turns a metered exposure into a coarse scene guess, using EV100 to flag low light.
 */
package com.galvono.shotset.ai

import com.galvono.shotset.preset.SceneClass
import com.galvono.shotset.resolve.MeteredExposure
import kotlin.math.log2

object MeterSceneHeuristic {
    fun fromMeter(meter: MeteredExposure?): SceneObservation {
        // Missing or non-positive meter values give a zero-confidence General observation.
        if (meter == null || meter.exposureTimeNs <= 0 || meter.iso <= 0) {
            return SceneObservation(setOf(SceneClass.General), 0.0, source = "none")
        }
        val exposureSeconds = meter.exposureTimeNs / 1e9
        // For example, 1/30 s at ISO 800 gives log2(30) - log2(8), about 1.9, so the result is
        // LowLight.
        val ev100 =
            log2(1.0 / exposureSeconds) - log2(meter.iso.toDouble() / 100.0)
        return if (ev100 < 5.0) {
            SceneObservation(setOf(SceneClass.LowLight), 0.55, source = "meter-heuristic")
        } else {
            SceneObservation(setOf(SceneClass.General), 0.4, source = "meter-heuristic")
        }
    }
}

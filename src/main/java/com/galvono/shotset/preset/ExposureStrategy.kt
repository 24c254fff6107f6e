/*
 * Serializable record that pairs an ExposureIntent and ExposurePriority with shutter and EV
 * NumberBands and two fallback settings; no field has a default, so decoding needs every field.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class ExposureStrategy(
    val intent: ExposureIntent,
    val priority: ExposurePriority,
    val manualRequired: Boolean,
    val targetShutterSeconds: NumberBand,
    val evCompensation: NumberBand,
    val whenManualUnavailable: ManualFallback,
    val whenTargetOutsideDeviceRange: RangeFallback,
)

package com.galvono.shotset.resolve

import com.galvono.shotset.preset.WhiteBalancePreset

/** Per-lens snapshot of the facts the resolver needs. */
data class LensCapability(
    val id: String,
    val facing: Facing,
    val equivalentFocalLengthMm: Double,
    val focalLengthMm: Double,
    val aperture: Double,
    val ois: Boolean,
    val raw: Boolean,
    val manualSensor: Boolean,
    val manualFocus: Boolean,
    val exposureTimeNs: LongRange?,
    val isoRange: IntRange?,
    val minFocusDiopters: Double,
    val awbModes: Set<WhiteBalancePreset>,
    val afModes: Set<String>,
    val evIndexRange: IntRange,
    val evStep: Double,
    val hardwareLevel: String,
    val rawWidth: Int,
    val rawHeight: Int,
)

/*
 * Holds one resolved lens with its actual and equivalent focal lengths, aperture, capability
 * flags, nullable exposure-time and ISO bounds, a hardware level string and a text reason.
 */
package com.galvono.shotset.resolve

data class ResolvedLens(
    val id: String,
    val equivalentFocalLengthMm: Double,
    val focalLengthMm: Double,
    val aperture: Double,
    val ois: Boolean,
    val raw: Boolean,
    val manualSensor: Boolean,
    val exposureMinNs: Long?,
    val exposureMaxNs: Long?,
    val isoMin: Int?,
    val isoMax: Int?,
    val hardwareLevel: String,
    val reason: String,
)

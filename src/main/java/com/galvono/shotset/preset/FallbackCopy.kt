/*
 * Serializable holder of a summary string plus five strings, each tied by its property name to one
 * unmet condition.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class FallbackCopy(
    val summary: String,
    val whenManualSensorMissing: String,
    val whenExposureRangeTooShort: String,
    val whenRawMissing: String,
    val whenLensRoleMissing: String,
    val whenWhiteBalanceUnsupported: String,
)

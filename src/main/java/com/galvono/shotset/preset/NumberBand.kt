/*
 * Serializable band of min, preferred and max values, with no ordering enforced.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class NumberBand(
    val min: Double,
    val preferred: Double,
    val max: Double,
)

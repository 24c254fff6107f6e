/*
 * Serializable record pairing a stabilisation requirement with an OIS-on-tripod flag and free-text
 * notes.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class StabilisationStrategy(
    val requirement: StabilisationRequirement,
    val disableOisOnTripod: Boolean,
    val notes: String,
)

/*
 * Serializable pairing of a motion requirement with free-text notes.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class MotionStrategy(
    val requirement: MotionRequirement,
    val notes: String,
)

/*
 * Serializable pairing of the lighting conditions a preset suits with free-text notes.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class LightingStrategy(
    val conditions: List<LightingCondition>,
    val notes: String,
)

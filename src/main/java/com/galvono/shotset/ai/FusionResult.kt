/*
 * Holds the active preset id, scene agreement flag and optional suggestion.
 */
package com.galvono.shotset.ai

data class FusionResult(
    val activePresetId: String,
    val sceneAgrees: Boolean?,
    val suggestion: String?,
)

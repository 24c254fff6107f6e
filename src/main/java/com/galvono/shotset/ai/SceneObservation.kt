/*
 * Bundles scene labels with a confidence score and the name of their source.
 */
package com.galvono.shotset.ai

import com.galvono.shotset.preset.SceneClass

data class SceneObservation(
    val labels: Set<SceneClass>,
    val confidence: Double,
    val source: String,
)

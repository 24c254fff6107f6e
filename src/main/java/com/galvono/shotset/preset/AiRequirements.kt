package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

/**
 * Scene-analysis requirements a preset declares up front: the [sceneClasses] it reacts to, which
 * estimates it needs, and whether the user's intent outranks the model's result.
 */
@Serializable
data class AiRequirements(
    val sceneClasses: List<SceneClass>,
    val needsFaceDetection: Boolean,
    val needsMotionEstimate: Boolean,
    val needsLightingEstimate: Boolean,
    val userIntentOutranksModel: Boolean,
)

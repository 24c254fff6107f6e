/*
 * Compares a scene observation with a preset's AI scene classes but never switches presets; it
 * returns agreement, or null when unsure, and a message only when the scene disagrees.
 */
package com.galvono.shotset.ai

import com.galvono.shotset.preset.Preset
import com.galvono.shotset.preset.SceneClass
import com.galvono.shotset.preset.wireName

object IntentFusion {
    fun fuse(preset: Preset, scene: SceneObservation): FusionResult {
        val informative = scene.labels.filterNot { it == SceneClass.General }
        val agrees: Boolean? =
            if (informative.isEmpty() || scene.confidence < 0.3) {
                null
            } else {
                informative.any { it in preset.ai.sceneClasses }
            }
        val suggestion =
            if (agrees != false) {
                null
            } else {
                val reading = informative.joinToString { it.wireName() }
                "Scene reading: $reading. Your preset stays on ${preset.name}."
            }
        return FusionResult(
            activePresetId = preset.id,
            sceneAgrees = agrees,
            suggestion = suggestion,
        )
    }
}

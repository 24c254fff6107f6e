/*
 * Holds one capture preset as an immutable record of catalogue fields plus one strategy object per
 * camera setting, with capture, device, AI, fallback and guidance data.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding input that lacks any field fails, and every nested type
 * must itself be serializable.
 */
@Serializable
data class Preset(
    val schemaVersion: String,
    val order: Int,
    val id: String,
    val name: String,
    val category: Category,
    val tier: Tier,
    val proofOfConcept: Boolean,
    val description: String,
    val intendedResult: String,
    val lens: LensStrategy,
    val exposure: ExposureStrategy,
    val iso: IsoStrategy,
    val focus: FocusStrategy,
    val whiteBalance: WhiteBalanceStrategy,
    val lighting: LightingStrategy,
    val motion: MotionStrategy,
    val stabilisation: StabilisationStrategy,
    val capture: CapturePlan,
    val ai: AiRequirements,
    val device: DeviceRequirements,
    val fallback: FallbackCopy,
    val userGuidance: UserGuidance,
    val qualityAcceptance: QualityAcceptance,
)

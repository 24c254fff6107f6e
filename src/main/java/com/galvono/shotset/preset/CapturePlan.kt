/*
 * Serializable capture plan combining strategy, blend mode, frame count and raw requirement.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class CapturePlan(
    val strategy: CaptureStrategy,
    val blend: BlendMode,
    val frameCount: Int,
    val raw: Need,
)

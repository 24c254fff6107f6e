/*
 * Fallback strategies decoded from the snake_case string in each SerialName; any other string
 * fails decoding.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RangeFallback {
    @SerialName("clamp_to_supported")
    ClampToSupported,

    @SerialName("multi_frame_stack")
    MultiFrameStack,

    @SerialName("reject_with_guidance")
    RejectWithGuidance,
}

/*
 * Capture strategies are serialized by their snake_case SerialName strings, not their Kotlin
 * constant names.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CaptureStrategy {
    @SerialName("single") Single,
    @SerialName("burst") Burst,
    @SerialName("multi_frame_stack") MultiFrameStack,
    @SerialName("long_exposure") LongExposure,
}

/*
 * Serializable enum of three focus values, each read and written by its snake_case serial name
 * rather than its Kotlin name.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FocusFallback {
    @SerialName("continuous_picture")
    ContinuousPicture,

    @SerialName("continuous_video")
    ContinuousVideo,

    @SerialName("auto")
    Auto,
}

/*
 * Serializable enum of five focus modes; the first two share serial names with FocusFallback
 * constants.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FocusMode {
    @SerialName("continuous_picture")
    ContinuousPicture,

    @SerialName("continuous_video")
    ContinuousVideo,

    @SerialName("locked")
    Locked,

    @SerialName("infinity")
    Infinity,

    /**
     * The serial name, not the Kotlin name, is what appears in encoded data.
     */
    @SerialName("macro_close")
    MacroClose,
}

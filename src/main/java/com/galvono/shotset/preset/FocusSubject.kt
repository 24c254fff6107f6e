/*
 * Lists focus targets; each encodes as its lowercase @SerialName, so Kotlin constant names stay
 * out of serialized data.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FocusSubject {
    @SerialName("faces") Faces,
    @SerialName("center") Center,
    @SerialName("hyperfocal") Hyperfocal,
    @SerialName("infinity") Infinity,
    @SerialName("nearest") Nearest,
    @SerialName("tracking") Tracking,
}

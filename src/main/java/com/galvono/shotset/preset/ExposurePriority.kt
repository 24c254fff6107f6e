/*
 * Serializable priority enum; stored data uses the lowercase serial names, so renaming a constant
 * keeps it readable.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ExposurePriority {
    @SerialName("shutter") Shutter,
    @SerialName("iso") Iso,
    @SerialName("balanced") Balanced,
}

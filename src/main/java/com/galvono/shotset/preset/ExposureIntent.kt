/*
 * Enum serialized through kotlinx.serialization, with each constant read and written under its
 * lowercase serial name.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ExposureIntent {
    @SerialName("freeze") Freeze,
    @SerialName("neutral") Neutral,
    @SerialName("drag") Drag,
    @SerialName("long") Long,
    @SerialName("night") Night,
}

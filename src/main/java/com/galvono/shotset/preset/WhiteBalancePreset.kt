/*
 * Serializable set of eight white-balance presets; each constant is stored under its @SerialName
 * string, so renaming a constant alone keeps previously serialized data decodable.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WhiteBalancePreset {
    @SerialName("auto") Auto,
    @SerialName("daylight") Daylight,
    @SerialName("cloudy") Cloudy,
    @SerialName("shade") Shade,
    @SerialName("tungsten") Tungsten,
    @SerialName("fluorescent") Fluorescent,
    @SerialName("twilight") Twilight,
    @SerialName("warm_fluorescent") WarmFluorescent,
}

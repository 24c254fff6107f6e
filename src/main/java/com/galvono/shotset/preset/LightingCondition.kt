/*
 * Lists the lighting situations a preset can target, ending with a catch-all constant.
 * kotlinx.serialization encodes each constant as its lowercase SerialName string, so the Kotlin
 * names can change without breaking stored presets, but those strings cannot.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LightingCondition {
    @SerialName("daylight") Daylight,
    @SerialName("golden_hour") GoldenHour,
    @SerialName("blue_hour") BlueHour,
    @SerialName("overcast") Overcast,
    @SerialName("open_shade") OpenShade,
    @SerialName("indoor_warm") IndoorWarm,
    @SerialName("indoor_mixed") IndoorMixed,
    @SerialName("night") Night,
    @SerialName("low_light") LowLight,
    @SerialName("backlit") Backlit,
    @SerialName("bright_point_sources") BrightPointSources,
    @SerialName("any") Any,
}

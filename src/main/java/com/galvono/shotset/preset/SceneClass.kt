/*
 * Closed set of scene categories read from presets; each SerialName is the JSON string, and
 * wireName in PresetModels.kt returns the same strings, so changing one needs the other.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SceneClass {
    @SerialName("people_faces")
    PeopleFaces,

    @SerialName("vehicles_moving")
    VehiclesMoving,

    @SerialName("vehicles_stationary")
    VehiclesStationary,

    @SerialName("landscape")
    Landscape,

    @SerialName("low_light")
    LowLight,

    @SerialName("fireworks_point_lights")
    FireworksPointLights,

    @SerialName("water_flowing")
    WaterFlowing,

    @SerialName("flowers_closeup")
    FlowersCloseup,

    @SerialName("sports_action")
    SportsAction,

    @SerialName("night_sky")
    NightSky,

    @SerialName("general")
    General,
}

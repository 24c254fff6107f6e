/*
 * Maps each SceneClass to the same snake_case string as its SerialName; the when has no else, so a
 * new constant fails compilation until it is mapped here.
 */
package com.galvono.shotset.preset

fun SceneClass.wireName(): String =
    when (this) {
        SceneClass.PeopleFaces -> "people_faces"
        SceneClass.VehiclesMoving -> "vehicles_moving"
        SceneClass.VehiclesStationary -> "vehicles_stationary"
        SceneClass.Landscape -> "landscape"
        SceneClass.LowLight -> "low_light"
        SceneClass.FireworksPointLights -> "fireworks_point_lights"
        SceneClass.WaterFlowing -> "water_flowing"
        SceneClass.FlowersCloseup -> "flowers_closeup"
        SceneClass.SportsAction -> "sports_action"
        SceneClass.NightSky -> "night_sky"
        SceneClass.General -> "general"
    }

/*
 * Preset categories are encoded through kotlinx.serialization using the lowercase snake_case names
 * given in SerialName.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming a Kotlin constant keeps the encoded form, but editing a SerialName changes it.
 */
@Serializable
enum class Category {
    @SerialName("portrait") Portrait,
    @SerialName("water_nature") WaterNature,
    @SerialName("night_events") NightEvents,
    @SerialName("automotive") Automotive,
    @SerialName("travel_landscape") TravelLandscape,
    @SerialName("closeup_action") CloseupAction,
}

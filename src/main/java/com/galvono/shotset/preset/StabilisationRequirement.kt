/*
 * Stabilisation levels a preset can demand, decoded from the snake_case string in each SerialName;
 * any other string fails decoding.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StabilisationRequirement {
    @SerialName("none")
    None,

    @SerialName("ois_preferred")
    OisPreferred,

    @SerialName("ois_required")
    OisRequired,

    @SerialName("tripod_required")
    TripodRequired,

    @SerialName("tripod_or_brace")
    TripodOrBrace,
}

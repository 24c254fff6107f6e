/*
 * Lists serializable lens fallback choices, each encoded under its snake_case serial name, not the
 * constant name.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LensFallback {
    @SerialName("closest_equivalent_focal_length") ClosestEquivalentFocalLength,
    @SerialName("brightest_back") BrightestBack,
}

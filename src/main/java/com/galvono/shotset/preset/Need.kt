/*
 * Three-level need rating; each value serializes under a lowercase snake_case name.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Need {
    @SerialName("required") Required,
    @SerialName("preferred") Preferred,
    @SerialName("not_needed") NotNeeded,
}

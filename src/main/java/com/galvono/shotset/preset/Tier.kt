/*
 * Serializable enum of two tiers, stored as "free" and "pro", so renaming a constant leaves saved
 * data readable.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Tier {
    @SerialName("free") Free,
    @SerialName("pro") Pro,
}

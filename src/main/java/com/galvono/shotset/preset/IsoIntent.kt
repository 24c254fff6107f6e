/*
 * Enumerates ISO intents; serialized names are snake_case strings, so renaming constants keeps the
 * encoded form unchanged.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IsoIntent {
    @SerialName("lowest_native") LowestNative,
    @SerialName("moderate") Moderate,
    @SerialName("raise_to_protect_shutter") RaiseToProtectShutter,
    @SerialName("bounded") Bounded,
}

/*
 * Serializable choice among three white-balance modes, each stored under its lowercase snake_case
 * name rather than its Kotlin constant name.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WhiteBalanceMode {
    @SerialName("auto") Auto,
    @SerialName("lock_after_meter") LockAfterMeter,
    @SerialName("preset") Preset,
}

/*
 * Holds serializable ISO settings: an intent, a target number band and two fallback options.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class IsoStrategy(
    val intent: IsoIntent,
    val target: NumberBand,
    val allowRaiseToMeetShutter: Boolean,
    val whenRangeUnsupported: String,
)

/*
 * Serializable choice of automatic exposure, with or without EV compensation, encoded by its
 * SerialName strings.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ManualFallback {
    @SerialName("auto_exposure") AutoExposure,
    @SerialName("auto_exposure_with_ev") AutoExposureWithEv,
}

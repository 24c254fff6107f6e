/*
 * Enumerates what a preset needs from scene motion, from none to frozen action or trails; each
 * constant serializes as its SerialName string.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MotionRequirement {
    @SerialName("none") None,
    @SerialName("subject_still") SubjectStill,
    @SerialName("subject_moving") SubjectMoving,
    @SerialName("flowing") Flowing,
    @SerialName("freeze_required") FreezeRequired,
    @SerialName("trails_required") TrailsRequired,
}

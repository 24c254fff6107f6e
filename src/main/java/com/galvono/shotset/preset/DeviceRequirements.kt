/*
 * Serializable device capability requirements, including a minimum number of back cameras.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequirements(
    val manualSensor: Need,
    val raw: Need,
    val ois: Need,
    val minBackCameras: Int,
)

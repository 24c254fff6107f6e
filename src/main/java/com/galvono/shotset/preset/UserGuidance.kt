/*
 * Serializable holder of guidance strings grouped into before-, during- and after-capture lists.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class UserGuidance(
    val beforeCapture: List<String>,
    val duringCapture: List<String>,
    val afterCapture: List<String>,
)

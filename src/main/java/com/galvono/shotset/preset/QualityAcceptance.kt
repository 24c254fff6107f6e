/*
 * Decoded from the JSON keys criteria and failIf, both required lists.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class QualityAcceptance(
    val criteria: List<String>,
    val failIf: List<String>,
)

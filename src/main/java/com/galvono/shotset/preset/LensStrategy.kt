/*
 * Serializable preset rule for picking a lens by role, falling back when that role is missing.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class LensStrategy(
    val role: LensRole,
    val preferredEquivalentFocalLengthMm: NumberBand,
    val avoidUltraWideDistortion: Boolean,
    val whenRoleMissing: LensFallback,
)

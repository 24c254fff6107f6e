/*
 * Serializable focus settings; the distance is nullable and a fallback covers unsupported manual
 * focus.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

@Serializable
data class FocusStrategy(
    val mode: FocusMode,
    val subject: FocusSubject,
    val preferredDistanceMeters: Double?,
    val lockAfterAcquire: Boolean,
    val whenManualFocusUnsupported: FocusFallback,
)

package com.galvono.shotset.resolve

/**
 * The resolved focus target.
 * [afMode] is the AF mode to bind.
 * [diopters] is the focus distance in diopters, if any.
 * [locked] tells whether the focus is locked.
 * [reason] is a short human-readable provenance string.
 */
data class ResolvedFocus(
    val afMode: String,
    val diopters: Double?,
    val locked: Boolean,
    val reason: String,
)

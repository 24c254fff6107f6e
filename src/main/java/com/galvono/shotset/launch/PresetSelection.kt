package com.galvono.shotset.launch

/**
 * Which preset a launch request opens.
 */
data class PresetSelection(
    /** The preset to open; null when no preset exists at all. */
    val presetId: String?,
    val locked: Boolean,
    /** Whether the preset opened differs from the one the caller asked for. */
    val substituted: Boolean,
    /** Note explaining a fallback; null for a clean open. */
    val reason: String?,
)

package com.galvono.shotset.ui

import androidx.compose.ui.graphics.Color

/** Colour tokens, loaded from tokens.json. */
data class ShotSetPalette(
    val background: Color,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val accentOn: Color,
    val warning: Color,
    val danger: Color,
    val success: Color,
)

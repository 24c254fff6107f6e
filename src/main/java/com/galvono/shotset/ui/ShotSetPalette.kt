/*
 * Builds the app's colour palette from the "color" object in the tokens.json asset, turning each
 * hex string into a Compose Color. A runtime or JSON failure, such as a missing key or bad hex,
 * returns the fixed built-in palette instead.
 */
package com.galvono.shotset.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import org.json.JSONException
import org.json.JSONObject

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

fun loadShotSetPalette(context: Context): ShotSetPalette =
    try {
        val json = context.assets.open("tokens.json").bufferedReader().use { it.readText() }
        /**
         * Each of the nine keys is required; one missing key makes getString throw, so the whole
         * fallback palette is used rather than a mix.
         */
        val color = JSONObject(json).getJSONObject("color")
        ShotSetPalette(
            background = color.getString("background").toComposeColor(),
            surface = color.getString("surface").toComposeColor(),
            textPrimary = color.getString("textPrimary").toComposeColor(),
            textSecondary = color.getString("textSecondary").toComposeColor(),
            accent = color.getString("accent").toComposeColor(),
            accentOn = color.getString("accentOn").toComposeColor(),
            warning = color.getString("warning").toComposeColor(),
            danger = color.getString("danger").toComposeColor(),
            success = color.getString("success").toComposeColor(),
        )
    } catch (_: RuntimeException) {
        // Catches NumberFormatException thrown by toComposeColor on malformed hex.
        fallbackPalette()
    } catch (_: JSONException) {
        fallbackPalette()
    }

private fun fallbackPalette() =
    ShotSetPalette(
        background = Color(0xFF0B1B4A),
        surface = Color(0xFF102456),
        textPrimary = Color(0xFFFFFFFF),
        textSecondary = Color(0xFFC5D0E6),
        accent = Color(0xFF6CE01A),
        accentOn = Color(0xFF0B1B4A),
        warning = Color(0xFFE0A15A),
        danger = Color(0xFFFF6B6B),
        success = Color(0xFF6CE01A),
    )

// "#RRGGBB" gets an opaque alpha; "#AARRGGBB" is taken as is.
private fun String.toComposeColor(): Color {
    val hex = removePrefix("#")
    // Parsing as Long lets eight digits starting above 7F fit without overflow.
    val rgb = hex.toLong(16)
    val argb =
        if (hex.length <= 6) {
            // For example "#102456" has six digits and becomes 0xFF102456, fully opaque.
            0xFF000000L or rgb
        } else {
            rgb
        }
    // toInt keeps the low 32 bits, the ARGB int Color expects.
    return Color(argb.toInt())
}

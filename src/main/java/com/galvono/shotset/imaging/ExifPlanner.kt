package com.galvono.shotset.imaging

import com.galvono.shotset.preset.Brand
import com.galvono.shotset.preset.Preset
import com.galvono.shotset.resolve.ResolvedSettings
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.round

/**
 * Pure tag-plan. Software always carries the app brand name. ImageDescription
 * carries the preset identity and UserComment the preset's intended result, or
 * the fallbacks taken when the camera could not meet it.
 */
object ExifPlanner {

    fun plan(
        preset: Preset,
        resolved: ResolvedSettings,
    ): Map<String, String> {
        // LinkedHashMap keeps insertion order, so tags come out in the order set below.
        val tags = LinkedHashMap<String, String>()

        // Always name the app — never fake the vendor.
        tags["Software"] = Brand.name
        // Preset identity, plus a note when its minimum was not met.
        val recipe = buildString {
            append("${preset.name} (${preset.id})")
            if (!resolved.minimumMet) append(". Preset minimum was not met on this camera.")
        }
        tags["ImageDescription"] = recipe
        // Fallbacks replace the intended result rather than adding to it; either text is cut to
        // 900 characters.
        tags["UserComment"] = (
            if (resolved.fallbacks.isEmpty()) preset.intendedResult
            else resolved.fallbacks.joinToString(" ")
            ).take(900)

        // Exposure, ISO and lens tags are left out entirely when null, never written empty.
        resolved.shutterNs?.let { tags["ExposureTime"] = rational(it) }
        resolved.iso?.let { tags["PhotographicSensitivity"] = it.toString() }
        // EXIF WhiteBalance: 0 = auto, 1 = manual (including a locked auto).
        tags["WhiteBalance"] = if (resolved.whiteBalance.mode == "auto" && !resolved.whiteBalance.lock) "0" else "1"
        resolved.lens?.let {
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            tags["FNumber"] = String.format(Locale.US, "%.1f", it.aperture)
            tags["FocalLength"] = String.format(Locale.US, "%.2f", it.focalLengthMm)
        }
        return tags
    }

    /** Reduce a duration to EXIF ExposureTime text (e.g. "1/1000", "2.000"). */
    fun rational(ns: Long): String {
        // Zero or negative durations return "0" instead of dividing by zero below.
        if (ns <= 0) return "0"
        val sec = ns / 1e9
        if (sec >= 1.0) {
            // Rounded to milliseconds: 2,000,400,000 ns gives "2.000".
            val r = round(sec * 1000.0) / 1000.0
            return String.format(Locale.US, "%.3f", r)
        }
        // Nearest whole reciprocal: 1,000,000 ns gives "1/1000", 3,000,000 ns gives "1/333".
        val denom = (1.0 / sec).let { round(it).toInt() }.coerceAtLeast(1)
        return "1/$denom"
    }
}

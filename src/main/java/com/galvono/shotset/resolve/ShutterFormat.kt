package com.galvono.shotset.resolve

import java.util.Locale

// Shutter formatting for the hero. Long exposures read as seconds ("2.00s"); short ones keep the
// photographer's fractional convention ("1/60").
object ShutterFormat {
    fun text(ns: Long): String {
        if (ns <= 0) return "0s"
        val seconds = ns / 1e9
        if (seconds >= 0.3) return String.format(Locale.US, "%.2fs", seconds)
        // Example: 1/60 s is 16,666,667 ns, so 0.0167 s, and 1/0.0167 rounds to 60, giving "1/60".
        val denom = Math.rint(1.0 / seconds).toInt().coerceAtLeast(1)
        return "1/$denom"
    }

    fun secondsToNs(seconds: Double): Long = Math.rint(seconds * 1e9).toLong()
}

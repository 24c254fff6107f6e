/*
 * Strict JSON settings: an unknown key makes decoding fail instead of being skipped.
 */
package com.galvono.shotset.preset

import kotlinx.serialization.json.Json

object PresetJson {
    val format: Json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }

    fun decode(text: String): Preset = format.decodeFromString(text)
}

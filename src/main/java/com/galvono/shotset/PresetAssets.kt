/*
 * Reads every .json file in the presets asset folder, decodes each with PresetJson and returns the
 * presets sorted by their order field.
 */
package com.galvono.shotset

import android.content.Context
import com.galvono.shotset.preset.Preset
import com.galvono.shotset.preset.PresetJson

object PresetAssets {
    fun load(context: Context): List<Preset> {
        val names = context.assets.list("presets")?.filter { it.endsWith(".json") }?.sorted().orEmpty()
        if (names.isEmpty()) {
            error("Preset assets are missing. copyPresetAssets should fill assets/presets from shared/presets.")
        }
        // Names are sorted before decoding and sortedBy is stable, so presets with equal order
        // keep file-name order; a decode failure is rethrown naming the file.
        return names.map { name ->
            context.assets.open("presets/$name").bufferedReader().use { reader ->
                try {
                    PresetJson.decode(reader.readText())
                } catch (error: RuntimeException) {
                    throw IllegalStateException("Could not read preset asset $name", error)
                }
            }
        }.sortedBy { it.order }
    }
}

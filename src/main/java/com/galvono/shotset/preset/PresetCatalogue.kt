/*
 * Decodes each .json file in a directory into a Preset through PresetJson and returns them sorted
 * by order; directoryFromSystemProperty supplies the directory.
 */
package com.galvono.shotset.preset

import java.io.File
import java.io.IOException

object PresetCatalogue {
    @Throws(IOException::class)
    fun load(directory: File): List<Preset> {
        val files =
            directory
                .listFiles { file -> file.isFile && file.extension == "json" }
                ?.sortedBy { it.name }
                ?: error("Preset directory is missing: ${directory.absolutePath}")

        return files
            .ifEmpty { error("No preset JSON files in ${directory.absolutePath}") }
            .map { file ->
                try {
                    PresetJson.decode(file.readText())
                } catch (error: RuntimeException) {
                    throw IllegalStateException("Could not parse ${file.name}", error)
                }
            }
            .sortedBy { it.order }
    }

    /**
     * An unset or blank property falls back to a path relative to the working directory.
     */
    fun directoryFromSystemProperty(): File =
        System.getProperty("shotset.presets")
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?: File("../../shared/presets")
}

/*
 * Checks that the preset JSON in src/main/assets/presets loads in order, that a bad file or an
 * empty folder fails with a message naming it, and that Brand reads its product settings.
 */
package com.galvono.shotset.preset

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PresetCatalogueTest {
    @Test
    fun loadsTheShippedPresetsInOrder() {
        val presets = PresetCatalogue.load(File("src/main/assets/presets"))
        // One preset per category, in Category order, with order values 1 to 6 on the next line.
        assertEquals(Category.entries.toList(), presets.map { it.category })
        assertEquals((1..6).toList(), presets.map { it.order })
        assertEquals(Tier.Free, presets.first { it.id == "classic-portrait" }.tier)
        assertEquals(Tier.Pro, presets.first { it.id == "night-road-light-trails" }.tier)
        assertTrue(presets.any { it.proofOfConcept })
    }

    @Test
    fun aBrokenFileNamesItself() {
        val dir = Files.createTempDirectory("presets").toFile()
        File("src/main/assets/presets/01-classic-portrait.json").copyTo(File(dir, "a.json"))
        // b.json is a.json with its order key renamed, so only b.json fails and the message must
        // name it.
        File(dir, "b.json").writeText(File(dir, "a.json").readText().replace("\"order\"", "\"ordre\""))
        val error = assertThrows(IllegalStateException::class.java) { PresetCatalogue.load(dir) }
        assertEquals("Could not parse b.json", error.message)
        File(dir, "b.json").delete()
        File(dir, "a.json").delete()
        assertEquals("No preset JSON files in ${dir.absolutePath}", assertThrows(IllegalStateException::class.java) { PresetCatalogue.load(dir) }.message)
    }

    @Test
    fun brandReadsProductJson() {
        assertEquals("ShotSet", Brand.name)
        assertEquals(com.galvono.shotset.BuildConfig.API_BASE, Brand.apiBase)
        // Periods are ISO 8601 durations of one month and one year.
        assertEquals(listOf("P1M" to "₹99", "P1Y" to "₹699"), Brand.plans.map { it.period to it.displayPrice })
        assertEquals(7, Brand.plans.first().trialDays)
        assertTrue(Brand.legalFooter.startsWith("Under "))
    }
}

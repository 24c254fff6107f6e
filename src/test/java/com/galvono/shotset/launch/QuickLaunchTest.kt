/*
 * Plain JVM tests of QuickLaunch's decisions, with no Android runtime. They cover how each
 * incoming action becomes a launch plan and which preset opens when the requested one is missing
 * or locked. They also cover how a capture is handed back, how favourites feed widget slots and
 * shortcuts, and which surfaces a secure launch hides. The four-entry catalogue mixes free and Pro
 * presets so each fallback path is reached.
 */
package com.galvono.shotset.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickLaunchTest {
    /**
     * Order and tiers matter here: two entries are Pro, and classic-portrait is the preset the
     * selection falls back to.
     */
    private val catalogue = listOf(
        CatalogueEntry("classic-portrait", "Classic Portrait", pro = false),
        CatalogueEntry("night-road-light-trails", "Night Road Light Trails", pro = true),
        CatalogueEntry("car-freeze", "Car Freeze", pro = false),
        CatalogueEntry("silky-water", "Silky Water", pro = true),
    )

    @Test
    fun everyActionHasAPlan() {
        fun plan(action: String?, source: String? = null) = QuickLaunch.plan(IncomingLaunch(action, " ", source))
        // A null action is treated like the launcher, and an unrecognised one maps to Unknown.
        val expected = mapOf(
            QuickLaunch.MAIN to LaunchSource.Launcher,
            null to LaunchSource.Launcher,
            QuickLaunch.STILL_IMAGE_CAMERA to LaunchSource.StillImageCamera,
            QuickLaunch.STILL_IMAGE_CAMERA_SECURE to LaunchSource.SecureStillImageCamera,
            QuickLaunch.IMAGE_CAPTURE to LaunchSource.ImageCapture,
            QuickLaunch.IMAGE_CAPTURE_SECURE to LaunchSource.SecureImageCapture,
            QuickLaunch.ACTION_OPEN_CAMERA to LaunchSource.QuickSettings,
            QuickLaunch.ACTION_OPEN_PRESET to LaunchSource.StaticShortcut,
            QuickLaunch.VIDEO_CAPTURE to LaunchSource.VideoCapture,
            QuickLaunch.VIDEO_CAMERA to LaunchSource.VideoCamera,
            "com.example.SOMETHING" to LaunchSource.Unknown,
        )
        expected.forEach { (action, source) ->
            val plan = plan(action)
            assertEquals(action, source, plan.source)
            assertTrue(plan.cameraLaunches)
            assertNull("a blank preset id counts as none", plan.requestedPresetId)
            // A plan counts as registered when its action is in registeredSystemActions or it came
            // from the launcher, the tile or a static shortcut; the null action counts through its
            // Launcher source.
            assertEquals(action in QuickLaunch.registeredSystemActions || source in setOf(LaunchSource.Launcher, LaunchSource.QuickSettings, LaunchSource.StaticShortcut), plan.registeredWithSystem)
        }
        assertEquals(CaptureContract.ReturnStill, plan(QuickLaunch.IMAGE_CAPTURE_SECURE).contract)
        assertEquals(CaptureContract.VideoNotOffered, plan(QuickLaunch.VIDEO_CAMERA).contract)
        assertTrue(plan(QuickLaunch.STILL_IMAGE_CAMERA_SECURE).secure)
        assertFalse(plan(QuickLaunch.STILL_IMAGE_CAMERA).secure)
        assertTrue(plan(QuickLaunch.STILL_IMAGE_CAMERA_SECURE).note!!.startsWith("Opened on the lock screen."))
        // For ACTION_OPEN_PRESET the source extra decides: no extra means a static shortcut, and
        // an unknown value means Unknown.
        assertEquals(LaunchSource.DynamicShortcut, plan(QuickLaunch.ACTION_OPEN_PRESET, QuickLaunch.SOURCE_DYNAMIC_SHORTCUT).source)
        assertEquals(LaunchSource.Widget, plan(QuickLaunch.ACTION_OPEN_PRESET, QuickLaunch.SOURCE_WIDGET).source)
        assertEquals(LaunchSource.Unknown, plan(QuickLaunch.ACTION_OPEN_PRESET, "elsewhere").source)
    }

    @Test
    fun presetSelectionFallsBackSafely() {
        val none = QuickLaunch.selectPreset(null, catalogue, proUnlocked = false)
        // A null request selects nothing and gives no reason; the third flag is clear here and set
        // for the missing id below.
        assertEquals(PresetSelection(null, false, false, null), none)
        val missing = QuickLaunch.selectPreset("gone", catalogue, proUnlocked = false)
        assertEquals(PresetSelection("classic-portrait", false, true, "That preset is not on this phone. Opened Classic Portrait."), missing)
        val locked = QuickLaunch.selectPreset("silky-water", catalogue, proUnlocked = false)
        assertEquals("classic-portrait", locked.presetId)
        assertTrue(locked.locked)
        assertEquals("Silky Water is part of ShotSet Pro. The camera opened on Classic Portrait.", locked.reason)
        assertEquals(PresetSelection("silky-water", false, false, null), QuickLaunch.selectPreset("silky-water", catalogue, proUnlocked = true))
        // Without classic-portrait in the catalogue, a missing id opens no preset; car-freeze,
        // though free, is not used instead.
        val noPortrait = QuickLaunch.selectPreset("gone", catalogue.drop(1), proUnlocked = true)
        assertEquals(null to "That preset is not on this phone. The camera still opens.", noPortrait.presetId to noPortrait.reason)
    }

    @Test
    fun handoffCopiesToTheCallerOrReturnsTheGalleryUri() {
        // For ReturnStill the second flag follows callerOutputPresent and the third is its
        // opposite; OpenStill leaves both clear even when an output is present.
        assertEquals(CaptureHandoff(true, true, false), QuickLaunch.handoff(CaptureContract.ReturnStill, callerOutputPresent = true))
        assertEquals(CaptureHandoff(true, false, true), QuickLaunch.handoff(CaptureContract.ReturnStill, callerOutputPresent = false))
        assertEquals(CaptureHandoff(true, false, false), QuickLaunch.handoff(CaptureContract.OpenStill, callerOutputPresent = true))
        // One file needs no note; with three, the note says the caller gets the first JPEG, and
        // OpenStill gets none even with three.
        assertNull(QuickLaunch.callerResultNote(CaptureContract.ReturnStill, 1))
        assertTrue(QuickLaunch.callerResultNote(CaptureContract.ReturnStill, 3)!!.startsWith("The other app receives the first JPEG."))
        assertNull(QuickLaunch.callerResultNote(CaptureContract.OpenStill, 3))
    }

    @Test
    fun widgetSlotsAndShortcutsComeFromFavourites() {
        // Decoding trims each id and drops blank ones, but keeps duplicates and unknown ids in
        // their order.
        val favourites = QuickLaunch.decodeFavouriteIds(" car-freeze, ,silky-water,car-freeze,gone ")
        assertEquals(listOf("car-freeze", "silky-water", "car-freeze", "gone"), favourites)
        val slots = QuickLaunch.widgetSlots(favourites, catalogue, proUnlocked = false)
        // Slots take known favourites once each, in order, then fill the remaining places with
        // night-road-light-trails and classic-portrait to reach four; with Pro locked, the two Pro
        // presets come back locked.
        assertEquals(listOf("car-freeze", "silky-water", "night-road-light-trails", "classic-portrait"), slots.map { it.presetId })
        assertEquals(listOf(false, true, true, false), slots.map { it.locked })
        // With an empty catalogue only the two fill-in slots remain, under their own short labels.
        assertEquals(listOf("Night Road", "Portrait"), QuickLaunch.widgetSlots(favourites, emptyList(), true).map { it.label })

        val shortcuts = QuickLaunch.dynamicShortcuts(listOf("gone", "car-freeze", "silky-water", "classic-portrait"), catalogue, proUnlocked = false)
        // Shortcuts skip unknown ids, Pro presets while locked, and classic-portrait, and prefix
        // each id with fav-.
        assertEquals(listOf(ShortcutDefinition("fav-car-freeze", "car-freeze", "Car Freeze")), shortcuts)
        // Unlocking Pro lets silky-water in; distinct() here drops the repeated car-freeze before
        // the call.
        assertEquals(listOf("fav-car-freeze", "fav-silky-water"), QuickLaunch.dynamicShortcuts(favourites.distinct(), catalogue, true).map { it.shortcutId })
        // Encoding trims, drops blanks and duplicates, and joins with bare commas.
        assertEquals("a,b", QuickLaunch.encodeFavouriteIds(listOf(" a", "b", "a", "")))
    }

    @Test
    fun secureLaunchesHideAccountSurfaces() {
        // A secure launch hides account surfaces, and a locked keyguard hides the gallery even for
        // a normal launch.
        assertFalse(QuickLaunch.surfaces(secureLaunch = true, keyguardLocked = false).showAccountSurfaces)
        assertFalse(QuickLaunch.surfaces(secureLaunch = false, keyguardLocked = true).showGallery)
        assertTrue(QuickLaunch.surfaces(secureLaunch = false, keyguardLocked = false).showAccountSurfaces)
    }
}

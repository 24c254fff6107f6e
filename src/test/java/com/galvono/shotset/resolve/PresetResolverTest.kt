/*
 * Resolves the shipped presets against fixture devices and checks the resulting plan: lens,
 * capture method, shutter and ISO, focus, white balance, RAW, stabilisation and fallback messages.
 * Fixtures.lowEndNoManual lacks manual control. s23UltraPublicApi has a longest shutter shorter
 * than some presets want. manualThirtySeconds holds the 8 s that night-road-light-trails asks for.
 */
package com.galvono.shotset.resolve

import com.galvono.shotset.preset.Preset
import com.galvono.shotset.preset.PresetCatalogue
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PresetResolverTest {
    /**
     * getValue throws for an unknown id, so a renamed preset file fails the test at once.
     */
    private val presets = PresetCatalogue.load(File("src/main/assets/presets")).associateBy { it.id }
    private fun preset(id: String): Preset = presets.getValue(id)

    @Test
    fun lowEndDeviceFallsBackToAutoAndSaysWhy() {
        val water = preset("silky-water")
        val plan = PresetResolver.resolve(water, Fixtures.lowEndNoManual)
        assertTrue(plan.applied)
        assertEquals(CaptureMethod.Auto, plan.method)
        assertEquals(ExposureMode.Auto, plan.exposureMode)
        assertFalse(plan.minimumMet)
        assertFalse(plan.requestRaw)
        assertEquals("continuous_picture", plan.focus.afMode)
        assertEquals("auto", plan.whiteBalance.preset)
        // The order is checked too: focus, then white balance, manual sensor and RAW; the focus
        // message is built by the resolver, and the rest are the preset's own texts.
        assertEquals(
            listOf(
                "Manual focus is not available on this lens. continuous_picture is used instead.",
                water.fallback.whenWhiteBalanceUnsupported,
                water.fallback.whenManualSensorMissing,
                water.fallback.whenRawMissing,
            ),
            plan.fallbacks,
        )
        // A Neutral preset stays automatic and still meets its minimum.
        assertTrue(PresetResolver.resolve(preset("classic-portrait"), Fixtures.lowEndNoManual).minimumMet)
    }

    @Test
    fun shutterBeyondTheDeviceIsClampedOrStacked() {
        val road = PresetResolver.resolve(preset("night-road-light-trails"), Fixtures.s23UltraPublicApi)
        assertEquals("wide", road.lens?.id)
        assertEquals(CaptureMethod.SingleManual, road.method)
        // The wanted time is cut to the device's longest shutter, so the minimum is unmet and the
        // too-short message is the one fallback.
        assertEquals(Fixtures.S23_MAX_NS, road.shutterNs)
        assertEquals(100, road.iso)
        assertFalse(road.minimumMet)
        assertEquals(listOf(preset("night-road-light-trails").fallback.whenExposureRangeTooShort), road.fallbacks)
        assertEquals("1/7", road.explanations.single { it.setting == "Exposure" }.value)

        val water = PresetResolver.resolve(preset("silky-water"), Fixtures.s23UltraPublicApi)
        // silky-water instead adds up 14 frames of the same 1/7 s, which reaches its minimum but
        // not its preferred time.
        assertEquals(CaptureMethod.StackedManual, water.method)
        assertEquals(14, water.stackFrames)
        assertTrue(water.minimumMet)
        assertFalse(water.preferredMet)
        assertEquals("1/7 × 14 frames", water.explanations.single { it.setting == "Exposure" }.value)

        // A device that holds the time takes it in one frame.
        val long = PresetResolver.resolve(preset("night-road-light-trails"), Fixtures.manualThirtySeconds)
        assertEquals(8_000_000_000L, long.shutterNs)
        assertTrue(long.preferredMet)
        // stackCount acts as the first value over the second, rounded up and capped by the third:
        // 1,000/2,000 gives 1, 30,000/8,000 = 3.75 gives 4, and a cap of 2 gives 2.
        assertEquals(1, PresetResolver.stackCount(1_000L, 2_000L, 16))
        assertEquals(4, PresetResolver.stackCount(30_000L, 8_000L, 16))
        assertEquals(2, PresetResolver.stackCount(30_000L, 8_000L, 2))
    }

    @Test
    fun freezeHoldsTheFastShutterInABurst() {
        val plan = PresetResolver.resolve(preset("car-freeze"), Fixtures.s23UltraPublicApi)
        // A freeze preset keeps its 1 ms shutter (1,000,000 ns) at ISO 400 and takes three frames
        // in a burst.
        assertEquals(CaptureMethod.Burst, plan.method)
        assertEquals(3, plan.stackFrames)
        assertEquals(1_000_000L, plan.shutterNs)
        assertEquals(400, plan.iso)
        assertTrue(plan.minimumMet)
    }

    @Test
    fun focusWhiteBalanceAndRawFollowTheLens() {
        val macro = PresetResolver.resolve(preset("flower-macro"), Fixtures.s23UltraPublicApi)
        assertEquals("off", macro.focus.afMode)
        // Focus is in diopters, the reciprocal of metres: 10 diopters is 0.1 m, and the 0 checked
        // next is infinity.
        assertEquals(10.0, macro.focus.diopters!!, 1e-9)
        val infinity = PresetResolver.resolve(preset("night-road-light-trails"), Fixtures.s23UltraPublicApi)
        assertEquals(0.0, infinity.focus.diopters!!, 0.0)
        assertEquals("tungsten", infinity.whiteBalance.preset)
        assertTrue(infinity.requestRaw)

        val water = preset("silky-water")
        // 0.05 m is 20 diopters, closer than the 10 this lens is clamped to, so the plan carries a
        // fallback saying so.
        val near = water.copy(focus = water.focus.copy(preferredDistanceMeters = 0.05))
        val clamped = PresetResolver.resolve(near, Fixtures.s23UltraPublicApi)
        assertEquals(10.0, clamped.focus.diopters!!, 1e-9)
        assertTrue("The preset wanted closer focus than this lens allows." in clamped.fallbacks)

        val landscape = PresetResolver.resolve(preset("golden-landscape"), Fixtures.s23UltraPublicApi)
        // golden-landscape resolves to the uw lens, where RAW is not requested and the preset's
        // RAW fallback appears.
        assertEquals("uw", landscape.lens?.id)
        assertTrue(landscape.whiteBalance.lock)
        assertEquals(-3, landscape.evIndex)
        assertFalse(landscape.requestRaw)
        assertTrue(preset("golden-landscape").fallback.whenRawMissing in landscape.fallbacks)
        // Even where RAW is available, userWantsRaw = false turns the request off.
        assertFalse(PresetResolver.resolve(preset("night-road-light-trails"), Fixtures.s23UltraPublicApi, userWantsRaw = false).requestRaw)
    }

    @Test
    fun tripodTurnsStabilisationOffAndDropsItsWarning() {
        val water = preset("silky-water")
        val handheld = PresetResolver.resolve(water, Fixtures.s23UltraPublicApi)
        val tripod = PresetResolver.resolve(water, Fixtures.s23UltraPublicApi, tripodMounted = true)
        assertTrue(handheld.oisEnabled)
        assertFalse(tripod.oisEnabled)
        // On a tripod stabilisation is switched off and the guidance loses only its last line.
        assertEquals(handheld.guidance.dropLast(1), tripod.guidance)
        assertTrue(handheld.tripodRecommended)
    }

    @Test
    fun meterScalesIsoAndReportsACap() {
        val road = preset("night-road-light-trails")
        // 20 ms metered at ISO 400, scaled to the 8 s shutter, gives 400 × 0.02 / 8 = 1, so ISO
        // stops at 50 and that cap is the one fallback.
        val plan = PresetResolver.resolve(road, Fixtures.manualThirtySeconds, MeteredExposure(20_000_000L, 400))
        assertEquals(50, plan.iso)
        assertTrue(plan.fallbacks.single().startsWith("ISO had to stop at 50."))
        // 4 s at ISO 400 metered gives ISO 200 at the chosen 8 s, inside the bounds.
        assertEquals(200, PresetResolver.resolve(road, Fixtures.manualThirtySeconds, MeteredExposure(4_000_000_000L, 400)).iso)
    }

    @Test
    fun noCameraLeavesThePresetUnapplied() {
        // With an empty lens list, nothing is applied and the plan carries a single explanation.
        val plan = PresetResolver.resolve(preset("classic-portrait"), DeviceCapabilities("none", emptyList()))
        assertFalse(plan.applied)
        assertNull(plan.lens)
        assertEquals(listOf("No camera was reported, so nothing was configured."), plan.fallbacks)
    }
}

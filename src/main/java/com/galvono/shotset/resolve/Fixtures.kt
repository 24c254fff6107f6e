package com.galvono.shotset.resolve

import com.galvono.shotset.preset.WhiteBalancePreset

// Golden device fixtures with representative capability values.
object Fixtures {

    /**
     * Shortest exposure on the uw, wide and tele-3x lenses; tele-10x overrides it with 36_504 ns.
     * Kept public so tests can assert against the same value.
     */
    const val S23_MIN_NS = 53_847L
    /**
     * 1_000_000_000 / 7 ≈ 142_857_142.9, rounded up to 142_857_143, so every S23 lens caps at
     * about 1/7 s.
     */
    const val S23_MAX_NS = 142_857_143L

    /**
     * Every WhiteBalancePreset entry, so any lens built by lens() supports every preset; only
     * lowEndNoManual restricts presets to Auto.
     */
    private val fullAwb: Set<WhiteBalancePreset> = WhiteBalancePreset.entries.toSet()
    /**
     * Includes "off", which lowEndNoManual lacks; its only AF mode is continuous_picture.
     */
    private val manualAf: Set<String> = setOf(
        "continuous_picture", "continuous_video", "auto", "off",
    )

    // Exposure tops out at about 1/7 s on every lens; only the wide lens reports a RAW size.
    val s23UltraPublicApi: DeviceCapabilities = DeviceCapabilities(
        label = "s23-ultra-public-camera2-representative",
        lenses = listOf(
            lens("uw", 13.0, 2.2, 2.2, false, false, S23_MIN_NS, S23_MAX_NS, 50..1600, 8.0),
            lens(
                "wide", 23.2, 6.3, 1.7, true, true, S23_MIN_NS, S23_MAX_NS, 50..3200, 10.0,
                4000, 3000,
            ),
            lens("tele-3x", 70.0, 7.0, 2.4, true, false, S23_MIN_NS, S23_MAX_NS, 50..3200, 5.0),
            // The 10x lens reports a finer exposure floor.
            lens("tele-10x", 230.0, 23.0, 4.9, true, false, 36_504L, S23_MAX_NS, 50..3200, 0.4),
        ),
    )

    // Low-end device negative test: every optional control absent, auto-only focus and white balance.
    val lowEndNoManual: DeviceCapabilities = DeviceCapabilities(
        label = "low-end-no-manual-sensor",
        lenses = listOf(
            LensCapability(
                id = "0", facing = Facing.Back, equivalentFocalLengthMm = 26.0,
                focalLengthMm = 3.4, aperture = 2.2, ois = false, manualSensor = false, manualFocus = false,
                hardwareLevel = "LEGACY",
                raw = false,
                exposureTimeNs = null, isoRange = null, minFocusDiopters = 0.0,
                rawWidth = 0, rawHeight = 0,
                awbModes = setOf(WhiteBalancePreset.Auto),
                afModes = setOf("continuous_picture"),
                evIndexRange = -2..2, evStep = 0.5,
            ),
        ),
    )

    // Reference device with manual exposure up to 30 s.
    val manualThirtySeconds: DeviceCapabilities = DeviceCapabilities(
        label = "reference-manual-30s",
        lenses = listOf(
            lens(
                "main", 24.0, 6.0, 1.8, true, true, 100_000L, 30_000_000_000L, 50..12_800, 10.0,
                4000, 3000, "LEVEL_3",
            ),
        ),
    )

    // Back-facing lens with full white-balance presets, manual AF modes and EV -20..20 in 0.1 steps.
    private fun lens(
        id: String,
        equivalent: Double,
        focal: Double,
        aperture: Double,
        ois: Boolean,
        raw: Boolean,
        minNs: Long,
        maxNs: Long,
        iso: IntRange,
        closestDiopters: Double,
        rawWidth: Int = 0,
        rawHeight: Int = 0,
        hardwareLevel: String = "LEVEL_3",
    ): LensCapability = LensCapability(
        id, Facing.Back, equivalent, focal, aperture, ois, raw, true, true,
        minNs..maxNs, iso, closestDiopters, fullAwb, manualAf, -20..20, 0.1,
        hardwareLevel, rawWidth, rawHeight,
    )
}

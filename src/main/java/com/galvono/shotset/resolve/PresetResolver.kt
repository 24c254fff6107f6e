/*
 * Turns a Preset, the reported device capabilities, an optional metered exposure and three caller
 * flags into one ResolvedSettings. resolve first picks a lens by score. It then asks the focus,
 * white balance, exposure, OIS and RAW helpers for their part, and each of them may append a
 * plain-language note to one shared fallbacks list. The exposure planner chooses between automatic
 * exposure, one clamped manual time, a burst, or a stack of the longest frames, and derives ISO
 * from the meter when one is supplied. Guidance and per-setting explanations are built last from
 * those results, and whether the finished fallbacks list is empty becomes preferredMet.
 */
package com.galvono.shotset.resolve

import com.galvono.shotset.preset.CaptureStrategy
import com.galvono.shotset.preset.ExposureIntent
import com.galvono.shotset.preset.FocusFallback
import com.galvono.shotset.preset.FocusMode
import com.galvono.shotset.preset.IsoIntent
import com.galvono.shotset.preset.IsoStrategy
import com.galvono.shotset.preset.LensRole
import com.galvono.shotset.preset.Need
import com.galvono.shotset.preset.Preset
import com.galvono.shotset.preset.RangeFallback
import com.galvono.shotset.preset.StabilisationRequirement
import com.galvono.shotset.preset.WhiteBalanceMode
import com.galvono.shotset.preset.WhiteBalancePreset
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The one translation from a Preset to the settings the camera layer uses.
 *
 * It is pure and synchronous. Nothing here touches a camera, a file or a clock.
 *
 * [ResolvedSettings.minimumMet] says whether the photograph still meets the preset's minimum.
 */
object PresetResolver {

    /**
     * Entry point. The optional meter changes only how ISO is chosen in manual plans.
     * tripodMounted affects OIS, the stabilisation note and guidance. The two RAW flags are
     * checked in order: entitlement first, then the user's wish.
     */
    fun resolve(
        preset: Preset,
        device: DeviceCapabilities,
        meter: MeteredExposure? = null,
        tripodMounted: Boolean = false,
        entitlementAllowsRaw: Boolean = true,
        userWantsRaw: Boolean = true,
    ): ResolvedSettings {
        // selectLens returns null only when the device reports no lenses at all, so this early
        // return is the only path where applied is false.
        val lens = selectLens(preset, device) ?: return unresolved(preset, "No camera was reported, so nothing was configured.")

        // A single mutable list is shared by every helper below. Its order is the order in which
        // the helpers run, and it ends up both in the result and in the preferredMet test.
        val fallbacks = mutableListOf<String>()

        // describeLens runs before the other helpers, so a lens outside the preset band is always
        // the first fallback listed.
        val chosenLens = describeLens(preset, lens, fallbacks)
        val focus = resolveFocus(preset, lens, fallbacks)
        val whiteBalance = resolveWhiteBalance(preset, lens, fallbacks)
        // planExposure may add up to three notes: missing manual control, a preferred time outside
        // the device range, and an ISO cap that breaks the match with the preview.
        val plan = planExposure(preset, lens, meter, fallbacks)
        // resolveOis appends nothing; the missing-OIS note for OisRequired is added separately
        // just below.
        val oisOn = resolveOis(preset, lens, tripodMounted)
        val rawOn = resolveRaw(preset, lens, entitlementAllowsRaw, userWantsRaw, fallbacks)

        // A tripod counts as meeting an OIS requirement, so the note appears only for a handheld
        // shot on a lens without OIS.
        if (preset.stabilisation.requirement == StabilisationRequirement.OisRequired &&
            !lens.ois && !tripodMounted
        ) {
            fallbacks += "This preset wants optical stabilisation and the chosen lens does not have it."
        }
        // Example: a Long preset whose stacked total falls short of its minimum but whose time fit
        // inside the device range would otherwise add no note. The summary is added so that a
        // missed minimum is never reported with preferredMet true.
        if (!plan.minimumMet && fallbacks.isEmpty()) {
            // A shot outside the minimum without a camera rule to say so still has to say so.
            fallbacks += preset.fallback.summary
        }

        // Guidance and explanations read only the resolved values and never append to fallbacks.
        val guidance = buildGuidance(preset, tripodMounted)
        val explanations = buildExplanations(
            preset = preset,
            lens = chosenLens,
            plan = plan,
            focus = focus,
            whiteBalance = whiteBalance,
            oisEnabled = oisOn,
            requestRaw = rawOn,
            tripodMounted = tripodMounted,
        )

        // preferredMet reads the finished fallbacks list, so every step that appends must run before
        // this point.
        return ResolvedSettings(
            presetId = preset.id,
            presetName = preset.name,
            applied = true,
            minimumMet = plan.minimumMet,
            preferredMet = fallbacks.isEmpty(),
            method = plan.method,
            exposureMode = plan.mode,
            lens = chosenLens,
            shutterNs = plan.shutterNs,
            iso = plan.iso,
            evCompensation = preset.exposure.evCompensation.preferred,
            evIndex = plan.evIndex,
            stackFrames = plan.frames,
            blend = preset.capture.blend.name.lowercase(),
            focus = focus,
            whiteBalance = whiteBalance,
            oisEnabled = oisOn,
            requestRaw = rawOn,
            tripodRecommended = preset.stabilisation.requirement == StabilisationRequirement.TripodRequired ||
                preset.stabilisation.requirement == StabilisationRequirement.TripodOrBrace,
            fallbacks = fallbacks.toList(),
            guidance = guidance,
            explanations = explanations,
        )
    }

    // ---- lens ----------------------------------------------------------------------

    private fun selectLens(preset: Preset, device: DeviceCapabilities): LensCapability? {
        // Back cameras first; the others are used only when no back camera is reported.
        val backs = device.lenses.filter { it.facing == Facing.Back }.ifEmpty { device.lenses }
        // Reached only when the device list itself is empty, because ifEmpty falls back to every
        // lens when none faces back.
        if (backs.isEmpty()) return null

        // Score, then break ties by manual sensor, RAW support and finally the lens id.
        return backs.maxWith(
            compareBy<LensCapability> { lensScore(preset, it) }
                .thenBy { it.manualSensor }
                .thenBy { it.raw }
                .thenBy { it.id },
        )
    }

    /**
     * Higher is better, and the score is only compared between lenses. It starts at minus the
     * distance in mm from the preferred focal length. Example: preferred 26 in band 22–30, and a
     * 24 mm lens with no other bonuses scores -2 + 15 = 13.
     */
    internal fun lensScore(preset: Preset, lens: LensCapability): Double {
        val band = preset.lens.preferredEquivalentFocalLengthMm
        var score = -abs(lens.equivalentFocalLengthMm - band.preferred)

        // The in-band bonus of 15 lets a lens just inside the band beat one a few mm closer to the
        // preferred value but outside it.
        if (lens.equivalentFocalLengthMm in band.min..band.max) score += 15.0
        // The -40 penalty outweighs every bonus for lenses wider than 16 mm equivalent when the
        // preset avoids ultra-wide distortion.
        if (preset.lens.avoidUltraWideDistortion && lens.equivalentFocalLengthMm < 16.0) score -= 40.0
        if (preset.lens.role == LensRole.PortraitTele && lens.equivalentFocalLengthMm in 45.0..90.0) score += 8.0
        if (preset.lens.role == LensRole.UltraWide && lens.equivalentFocalLengthMm <= 18.0) score += 12.0

        // A preset that requires manual sensor control rewards lenses that have it and penalises the rest.
        if (preset.device.manualSensor == Need.Required) {
            // This ±20 swing is the largest adjustment after the distortion penalty, so a required
            // manual sensor usually decides between lenses of similar focal length.
            if (lens.manualSensor) score += 20.0 else score -= 20.0
        }
        // The RAW and OIS bonuses of 3 are small enough to act as tie-breakers between lenses of
        // similar focal length.
        if (preset.capture.raw != Need.NotNeeded && lens.raw) score += 3.0
        if (preset.stabilisation.requirement != StabilisationRequirement.None && lens.ois) score += 3.0
        // Example: an f/1.8 lens adds 2.2 and an f/2.8 lens adds 1.2. Lenses slower than f/4 lose
        // points.
        if (preset.exposure.intent == ExposureIntent.Freeze) {
            // A wider aperture (smaller f-number) scores higher for a freeze.
            score += (4.0 - lens.aperture)
        }
        return score
    }

    /**
     * Builds the ResolvedLens record and its human reason, and records a fallback when the chosen
     * lens lies outside the preset's band.
     */
    private fun describeLens(
        preset: Preset,
        lens: LensCapability,
        fallbacks: MutableList<String>,
    ): ResolvedLens {
        val band = preset.lens.preferredEquivalentFocalLengthMm
        // The band is inclusive at both ends, matching the bonus test in lensScore.
        val inBand = lens.equivalentFocalLengthMm in band.min..band.max

        // The chosen lens is still used even when it is out of band. Only the note records the
        // miss.
        if (!inBand) fallbacks += preset.fallback.whenLensRoleMissing

        val reason = if (inBand) {
            "Chose ${mm(lens.equivalentFocalLengthMm)} mm equivalent. " +
                "It sits in the preset band ${mm(band.min)}–${mm(band.max)} mm (preferred ${mm(band.preferred)})."
        } else {
            "The preset wanted ${mm(band.min)}–${mm(band.max)} mm. " +
                "The closest lens is ${mm(lens.equivalentFocalLengthMm)} mm, so that is the one in use."
        }

        // Manual control counts only when the lens also reports both an exposure range and an ISO range.
        val manualUsable = lens.manualSensor &&
            lens.exposureTimeNs != null &&
            lens.isoRange != null

        // The exposure and ISO bounds are copied as nullable ends of the ranges, so callers see
        // null when the lens reported no range.
        return ResolvedLens(
            id = lens.id,
            equivalentFocalLengthMm = lens.equivalentFocalLengthMm,
            focalLengthMm = lens.focalLengthMm,
            aperture = lens.aperture,
            ois = lens.ois,
            raw = lens.raw,
            manualSensor = manualUsable,
            exposureMinNs = lens.exposureTimeNs?.first,
            exposureMaxNs = lens.exposureTimeNs?.last,
            isoMin = lens.isoRange?.first,
            isoMax = lens.isoRange?.last,
            hardwareLevel = lens.hardwareLevel,
            reason = reason,
        )
    }

    // ---- focus ---------------------------------------------------------------------

    private fun resolveFocus(
        preset: Preset,
        lens: LensCapability,
        fallbacks: MutableList<String>,
    ): ResolvedFocus {
        // These three modes need a fixed focus distance. The continuous modes never reach the
        // fallback branch below.
        val wantsManual = preset.focus.mode == FocusMode.Infinity ||
            preset.focus.mode == FocusMode.Locked ||
            preset.focus.mode == FocusMode.MacroClose

        // When the lens has no manual focus, the preset's chosen AF mode replaces any locked
        // distance and a fallback is recorded.
        if (wantsManual && !lens.manualFocus) {
            // The wire strings here match the ones used by the continuous branches further down.
            val fallback = when (preset.focus.whenManualFocusUnsupported) {
                FocusFallback.ContinuousPicture -> "continuous_picture"
                FocusFallback.ContinuousVideo -> "continuous_video"
                FocusFallback.Auto -> "auto"
            }
            fallbacks += "Manual focus is not available on this lens. $fallback is used instead."
            return ResolvedFocus(fallback, diopters = null, locked = false,
                reason = "This lens cannot lock a focus distance.")
        }

        return when (preset.focus.mode) {
            // Zero diopters means infinity focus, so no lens limit needs checking.
            FocusMode.Infinity -> ResolvedFocus(
                afMode = "off", diopters = 0.0, locked = true,
                reason = "Locked at infinity so focus does not hunt on a dark or distant subject.",
            )
            FocusMode.Locked -> {
                // Without a preferred distance, 1.5 m is assumed, which is about 0.67 diopters.
                val meters = preset.focus.preferredDistanceMeters ?: 1.5
                // Example: 0.5 m gives 2.0 diopters. With a lens minimum of 10 diopters the lock
                // is 2.0, and nothing is appended.
                val wanted = 1.0 / meters // diopters, where 0 is infinity
                val maxD = lens.minFocusDiopters
                // A lens that reports no close-focus limit (0 or less) is locked at infinity
                // rather than at the wanted distance.
                val d = if (maxD > 0.0) wanted.coerceIn(0.0, maxD) else 0.0
                // The 0.01 margin keeps rounding in the reciprocal from raising the note. Example:
                // 0.05 m wants 20 diopters, which exceeds a limit of 10, so the lock is 10 and the
                // note is added.
                if (maxD > 0.0 && wanted > maxD + 0.01) {
                    fallbacks += "The preset wanted closer focus than this lens allows."
                }
                ResolvedFocus(
                    afMode = "off", diopters = d, locked = true,
                    reason = "Locked near ${formatMeters(meters)}, clamped to the lens.",
                )
            }
            FocusMode.MacroClose -> {
                // Without a reported minimum there is no close distance to lock to, so this falls
                // back to continuous focus and records it.
                if (lens.minFocusDiopters <= 0.0) {
                    fallbacks += "This lens has no close-focus distance. Continuous focus is used."
                    ResolvedFocus("continuous_picture", null, false,
                        reason = "No close-focus distance was reported.")
                } else {
                    // Locks at the lens's own maximum diopter value, its closest reported focus.
                    ResolvedFocus(
                        afMode = "off", diopters = lens.minFocusDiopters, locked = true,
                        reason = "Locked at the closest distance this lens reports.",
                    )
                }
            }
            // These continuous modes carry no distance and never append a fallback.
            FocusMode.ContinuousPicture -> ResolvedFocus(
                "continuous_picture", null, false,
                "Continuous focus, aimed at ${preset.focus.subject.name.lowercase()}.",
            )
            FocusMode.ContinuousVideo -> ResolvedFocus(
                "continuous_video", null, false,
                "Continuous video focus, because the preset asked for it.",
            )
        }
    }

    // ---- white balance -------------------------------------------------------------

    private fun resolveWhiteBalance(
        preset: Preset,
        lens: LensCapability,
        fallbacks: MutableList<String>,
    ): ResolvedWhiteBalance = when (preset.whiteBalance.mode) {
        // Plain auto white balance with no lock and no fallback.
        WhiteBalanceMode.Auto -> ResolvedWhiteBalance(
            "auto", "auto", lock = false,
            reason = "Auto white balance. Mixed light is allowed to move a little.",
        )
        WhiteBalanceMode.Preset -> {
            val wanted = preset.whiteBalance.preset
            // Asking for the Auto preset is always accepted, even if the lens does not list it
            // among its modes.
            if (wanted == WhiteBalancePreset.Auto || lens.awbModes.contains(wanted)) {
                ResolvedWhiteBalance("preset", wirePreset(wanted), lock = false,
                    reason = "White balance is ${wirePreset(wanted)}. Auto is not allowed to correct it.")
            } else {
                // The preset's own unsupported text serves as both the fallback and the reason
                // shown for white balance.
                fallbacks += preset.fallback.whenWhiteBalanceUnsupported
                ResolvedWhiteBalance("auto", "auto", false, preset.fallback.whenWhiteBalanceUnsupported)
            }
        }
        // The lock flag tells the camera layer to freeze AWB after it has metered, while the
        // reported mode stays auto.
        WhiteBalanceMode.LockAfterMeter -> ResolvedWhiteBalance(
            "auto", "auto", lock = true,
            reason = "Auto white balance, then lock it so later frames do not shift.",
        )
    }

    // ---- exposure ------------------------------------------------------------------

    private fun planExposure(
        preset: Preset,
        lens: LensCapability,
        meter: MeteredExposure?,
        fallbacks: MutableList<String>,
    ): ExposurePlan {
        // Example: a device maximum of 1 s means range.last is 1,000,000,000 ns.
        val range = lens.exposureTimeNs
        val iso = lens.isoRange
        // This mirrors manualUsable in describeLens, so the lens record and the plan agree on
        // whether manual control was available.
        val manualOk = lens.manualSensor && range != null && iso != null
        val evIndex = evIndex(preset, lens)

        // The null checks repeat manualOk so the compiler can treat range and iso as non-null
        // below.
        if (preset.exposure.intent == ExposureIntent.Neutral || !manualOk || range == null || iso == null) {
            // A Neutral preset stays automatic and meets its minimum. Any other intent
            // lands here only without manual control, so its minimum is missed and that is recorded.
            val missed = preset.exposure.intent != ExposureIntent.Neutral
            // A burst keeps its frame count even under auto exposure. Every other strategy takes
            // one frame.
            val frames = if (preset.capture.strategy == CaptureStrategy.Burst) preset.capture.frameCount else 1
            if (missed) fallbacks += preset.fallback.whenManualSensorMissing
            return ExposurePlan(
                mode = ExposureMode.Auto, method = CaptureMethod.Auto,
                shutterNs = null, iso = null, frames = frames,
                evIndex = evIndex, minimumMet = !missed,
            )
        }

        // The band ends and the preferred time are converted to nanoseconds once and reused for
        // clamping and for the minimum check.
        val wantedMin = ShutterFormat.secondsToNs(preset.exposure.targetShutterSeconds.min)
        val wantedMax = ShutterFormat.secondsToNs(preset.exposure.targetShutterSeconds.max)
        val wanted = ShutterFormat.secondsToNs(preset.exposure.targetShutterSeconds.preferred)
        // The test is against the device range alone, not the preset band.
        val outside = wanted !in range

        val method: CaptureMethod
        val shutterNs: Long
        val frames: Int

        // Stacking is chosen only when the preferred time is past the device maximum, the preset
        // asks for a stack, and the intent is not Freeze. Every other case clamps a single time
        // below.
        if (wanted > range.last && preset.exposure.whenTargetOutsideDeviceRange == RangeFallback.MultiFrameStack &&
            preset.exposure.intent != ExposureIntent.Freeze
        ) {
            // A freeze is never stacked: repeating the longest frame would blur what it is meant to freeze.
            shutterNs = range.last
            // This can still return 1 when the preset's frame count is 1, and the method then
            // becomes SingleManual.
            frames = stackCount(wanted, range.last, preset.capture.frameCount)
            // Example: a preferred 25 s with a 10 s device maximum and a cap of 8 gives 3 frames
            // of 10 s, or 30 s in total.
            method = if (frames > 1) CaptureMethod.StackedManual else CaptureMethod.SingleManual
        } else {
            // The intersection of the preset's band and the device range. Example: band
            // 1/500–1/125 s on a device that reaches 1/8000–1 s leaves the band unchanged, and the
            // preferred 1/250 s is kept.
            val low = maxOf(wantedMin, range.first)
            val high = minOf(wantedMax, range.last)
            // If the preset's band and the device range do not overlap, take the device
            // limit on the side of the preferred time.
            shutterNs = if (low <= high) {
                wanted.coerceIn(low, high)
            } else {
                // Example: band 10–30 s with a device maximum of 1 s gives low 10 s above high 1
                // s, so the preferred 20 s picks the top of the device range, 1 s.
                if (wanted < range.first) range.first else range.last
            }
            frames = if (preset.capture.strategy == CaptureStrategy.Burst) preset.capture.frameCount else 1
            // Frames and method both follow the Burst strategy here, so a burst reports
            // CaptureMethod.Burst with the preset's frame count.
            method = if (preset.capture.strategy == CaptureStrategy.Burst) CaptureMethod.Burst else CaptureMethod.SingleManual
        }

        // This is recorded even when stacking covered the time, so preferredMet is false whenever the
        // preferred single-frame time could not be set.
        if (outside) fallbacks += preset.fallback.whenExposureRangeTooShort

        // ISO from the meter or from the preset target is always clamped to these bounds.
        val meterBounds = isoBounds(iso, preset.iso)
        // The meter is used only when both of its values are positive, which also keeps the
        // division below away from a zero exposure.
        val gain = if (meter != null && meter.exposureTimeNs > 0 && meter.iso > 0) {
            // Keeps the metered brightness by trading shutter time for gain. Example: ISO 400 at
            // 1/60 s moved to 1/250 s needs 400 × 16,666,667 / 4,000,000 ≈ 1667.
            val raw = (meter.iso.toDouble() * meter.exposureTimeNs.toDouble() / shutterNs.toDouble()).roundToInt()
            val capped = raw.coerceIn(meterBounds)
            // Capping ISO adds a note only when the cap costs more than about a third of a stop.
            if (evMiss(raw, capped)) {
                fallbacks += "ISO had to stop at $capped. Matching the preview brightness would have needed $raw, " +
                    "which this camera or this preset will not allow. The frame will not match the preview."
            }
            capped
        } else {
            // Without a usable meter, LowestNative takes the bottom of the bounds and every other
            // intent takes the preset's preferred ISO, clamped.
            when (preset.iso.intent) {
                IsoIntent.LowestNative -> meterBounds.first
                IsoIntent.Moderate -> preset.iso.target.preferred.roundToInt().coerceIn(meterBounds)
                IsoIntent.RaiseToProtectShutter,
                IsoIntent.Bounded,
                -> preset.iso.target.preferred.roundToInt().coerceIn(meterBounds)
            }
        }

        // Total exposure across all frames. Example: 8 frames of 1 s is 8 s, which misses a 10 s
        // minimum for Long, Drag or Night.
        val framesTotal = shutterNs * frames
        // Freeze passes when the single time is no longer than the band's maximum. Time-based
        // intents pass when the total time reaches the band's minimum.
        val minimumMet = when (preset.exposure.intent) {
            ExposureIntent.Freeze -> shutterNs <= wantedMax
            ExposureIntent.Long,
            ExposureIntent.Drag,
            ExposureIntent.Night,
            -> framesTotal >= wantedMin
            ExposureIntent.Neutral -> true
        } && !(outside && preset.exposure.whenTargetOutsideDeviceRange == RangeFallback.RejectWithGuidance)

        // evIndex is null for manual plans. The EV compensation index is carried only with auto
        // exposure.
        return ExposurePlan(
            mode = ExposureMode.Manual, method = method,
            shutterNs = shutterNs, iso = gain, frames = frames,
            evIndex = null, minimumMet = minimumMet,
        )
    }

    /** How many frames of [frameNs] cover [desiredNs], capped at [cap]. */
    fun stackCount(desiredNs: Long, frameNs: Long, cap: Int): Int {
        // No stacking when one frame already covers the desired time, or when the frame length is
        // zero or negative.
        if (frameNs <= 0 || desiredNs <= frameNs) return 1
        // This is ceiling division in integers. Example: 25 s with 10 s frames gives 34 / 10 = 3.
        val needed = ((desiredNs + frameNs - 1) / frameNs).toInt()
        // A cap of zero or below is treated as 1, so the result is never less than one frame.
        return needed.coerceIn(1, cap.coerceAtLeast(1))
    }

    /**
     * The ISO range allowed by both the device and the preset. When the two do not
     * overlap, the device range is used as it is.
     */
    private fun isoBounds(device: IntRange, strategy: IsoStrategy): IntRange {
        // When the preset allows raising ISO to hold the shutter, the ceiling is the device
        // maximum and the preset maximum is ignored.
        val high = if (strategy.allowRaiseToMeetShutter) {
            device.last
        } else {
            minOf(strategy.target.max.roundToInt(), device.last)
        }
        val low = maxOf(strategy.target.min.roundToInt(), device.first)
        // Example: device 100–3200 with a preset target of 6400–12800 gives low 6400 above high
        // 3200, so the whole device range is returned.
        return if (low > high) device else low..high
    }

    /** Whether capping ISO moved the frame by more than a small fraction of an EV. */
    private fun evMiss(uncapped: Int, capped: Int): Boolean {
        // A zero or negative ISO on either side always counts as a miss.
        if (uncapped <= 0 || capped <= 0) return true
        // The ratio is kept as integer hundredths so no floating point is needed. Example: 800
        // against 640 gives 125, which is no miss, while 800 against 600 gives 133, which is a
        // miss.
        val ratio = maxOf(uncapped, capped).toLong() * 100 / minOf(uncapped, capped).toLong()
        // 126 corresponds to 2^(1/3) ≈ 1.26, a third of a stop.
        return ratio > 126 // more than roughly a third of an EV off
    }

    private fun evIndex(preset: Preset, lens: LensCapability): Int {
        // A lens that reports no positive EV step gets index 0, which means no compensation.
        if (lens.evStep <= 0.0) return 0
        // Example: -0.7 EV with a step of 1/3 gives -2.1, which rounds to -2 and is then clamped
        // to the lens's index range.
        val wanted = (preset.exposure.evCompensation.preferred / lens.evStep).roundToInt()
        return wanted.coerceIn(lens.evIndexRange)
    }

    // ---- stabilisation, raw, guidance ----------------------------------------------

    private fun resolveOis(preset: Preset, lens: LensCapability, tripodMounted: Boolean): Boolean {
        // Without OIS hardware the answer is always off, whatever the preset asks for.
        if (!lens.ois) return false
        // On a tripod the preset may ask for OIS to be switched off.
        if (tripodMounted && preset.stabilisation.disableOisOnTripod) return false
        // Any stabilisation requirement other than None turns OIS on, including tripod-only
        // requirements when no tripod is mounted.
        return preset.stabilisation.requirement != StabilisationRequirement.None
    }

    private fun resolveRaw(
        preset: Preset,
        lens: LensCapability,
        entitlementAllowsRaw: Boolean,
        userWantsRaw: Boolean,
        fallbacks: MutableList<String>,
    ): Boolean {
        // The checks run in order: preset need, entitlement, user choice, then lens support. Only
        // the entitlement and lens checks add a fallback, so declining RAW by choice is not
        // reported as a miss.
        if (preset.capture.raw == Need.NotNeeded) return false
        if (!entitlementAllowsRaw) {
            fallbacks += "RAW is part of ShotSet Pro. This account cannot turn it on, so the photo is JPEG."
            return false
        }
        if (!userWantsRaw) return false
        if (!lens.raw) {
            fallbacks += preset.fallback.whenRawMissing
            return false
        }
        return true
    }

    /**
     * Starts from the preset's own before-capture text and adds a warning only for a
     * TripodRequired preset used handheld.
     */
    private fun buildGuidance(preset: Preset, tripodMounted: Boolean): List<String> {
        val out = mutableListOf<String>()
        out += preset.userGuidance.beforeCapture
        if (preset.stabilisation.requirement == StabilisationRequirement.TripodRequired && !tripodMounted) {
            out += "The tripod switch is off. The shutter is still set, and a handheld frame will blur."
        }
        return out
    }

    // ---- explanations --------------------------------------------------------------

    private fun buildExplanations(
        preset: Preset,
        lens: ResolvedLens,
        plan: ExposurePlan,
        focus: ResolvedFocus,
        whiteBalance: ResolvedWhiteBalance,
        oisEnabled: Boolean,
        requestRaw: Boolean,
        tripodMounted: Boolean,
    ): List<SettingExplanation> {
        // This describes only the plan. A manual plan with no shutter time cannot happen here, but
        // it would also show "Auto".
        val exposureValue = when {
            plan.mode == ExposureMode.Auto -> "Auto"
            plan.method == CaptureMethod.StackedManual && plan.shutterNs != null ->
                "${ShutterFormat.text(plan.shutterNs)} × ${plan.frames} frames"
            plan.method == CaptureMethod.Burst && plan.shutterNs != null ->
                "${ShutterFormat.text(plan.shutterNs)} × ${plan.frames} burst"
            plan.shutterNs != null -> ShutterFormat.text(plan.shutterNs)
            else -> "Auto"
        }
        // The exposure reason depends only on the preset's intent, not on whether the plan met it.
        val exposureReason = when (preset.exposure.intent) {
            ExposureIntent.Freeze -> "Shutter is held in the freeze band when the camera allows it. ISO moves to pay for that shutter."
            ExposureIntent.Drag,
            ExposureIntent.Long,
            -> "The look is the shutter time. If one frame cannot be that long, the longest supported frame is repeated."
            ExposureIntent.Night -> "Night exposure is a shutter ceiling or a short drag, not an open-ended bulb, unless the preset says so."
            ExposureIntent.Neutral -> "Exposure stays automatic so the picture tracks the light. This preset does not lock shutter or ISO."
        }

        val isoValue = plan.iso?.toString() ?: "Auto"
        val isoReason = if (plan.iso != null) {
            "ISO ${plan.iso} is inside this camera's range and the preset's rule (${preset.iso.intent.name})."
        } else {
            "ISO stays on auto with the shutter."
        }

        // The branches are checked in order. The tripod message is shown only when the lens has
        // OIS and the switch is on, even if the preset's rule was what turned OIS off.
        val oisReason = when {
            oisEnabled -> "Optical stabilisation is on. It steadies the hold. It does not replace a fast shutter or a tripod."
            tripodMounted && lens.ois -> "Optical stabilisation is off because the tripod switch is on. On a long frame it can drift."
            lens.ois -> "Optical stabilisation is off because this preset does not want it."
            else -> "This lens has no optical stabilisation."
        }

        val fileValue = if (requestRaw) "JPEG + DNG" else "JPEG"
        val fileReason = if (requestRaw) {
            "DNG is available on this lens and the preset asked for it."
        } else {
            "JPEG is the file this shot will keep."
        }

        // The order of these eight entries is the order in which the explanations are listed.
        return listOf(
            SettingExplanation("Preset", preset.name, preset.intendedResult),
            SettingExplanation(
                "Lens",
                "${mm(lens.equivalentFocalLengthMm)} mm · f/${trim(lens.aperture)} · ${lens.id}",
                lens.reason,
            ),
            SettingExplanation("Exposure", exposureValue, exposureReason),
            SettingExplanation("ISO", isoValue, isoReason),
            SettingExplanation("Focus", focus.afMode, focus.reason),
            SettingExplanation("White balance", whiteBalance.preset, whiteBalance.reason),
            SettingExplanation("Stabilisation", if (oisEnabled) "OIS on" else "OIS off", oisReason),
            SettingExplanation("File", fileValue, fileReason),
        )
    }

    /**
     * Result for a device with no lenses: nothing is applied, both met flags are false, and the
     * reason is repeated in focus, white balance, fallbacks and the single explanation.
     */
    private fun unresolved(preset: Preset, reason: String): ResolvedSettings = ResolvedSettings(
        presetId = preset.id,
        presetName = preset.name,
        applied = false,
        minimumMet = false,
        preferredMet = false,
        method = CaptureMethod.Auto,
        exposureMode = ExposureMode.Auto,
        lens = null,
        shutterNs = null,
        iso = null,
        evCompensation = preset.exposure.evCompensation.preferred,
        evIndex = null,
        stackFrames = 1,
        blend = "none",
        focus = ResolvedFocus("auto", null, false, reason),
        whiteBalance = ResolvedWhiteBalance("auto", "auto", false, reason),
        oisEnabled = false,
        requestRaw = false,
        tripodRecommended = false,
        fallbacks = listOf(reason),
        guidance = preset.userGuidance.beforeCapture,
        explanations = listOf(SettingExplanation("Preset", preset.name, reason)),
    )

    /**
     * Maps each preset to the lowercase wire string sent to the camera layer.
     */
    private fun wirePreset(preset: WhiteBalancePreset): String = when (preset) {
        WhiteBalancePreset.Auto -> "auto"
        WhiteBalancePreset.Daylight -> "daylight"
        WhiteBalancePreset.Cloudy -> "cloudy"
        WhiteBalancePreset.Shade -> "shade"
        WhiteBalancePreset.Tungsten -> "tungsten"
        WhiteBalancePreset.Fluorescent -> "fluorescent"
        WhiteBalancePreset.Twilight -> "twilight"
        WhiteBalancePreset.WarmFluorescent -> "warm_fluorescent"
    }

    /**
     * Rounds to one decimal place and drops a trailing ".0". Example: 23.96 becomes "24" and 13.55
     * becomes "13.6".
     */
    private fun mm(value: Double): String {
        val rounded = Math.rint(value * 10.0) / 10.0
        return if (rounded % 1.0 == 0.0) rounded.toInt().toString() else rounded.toString()
    }

    /**
     * Uses the same rounding as mm and is used here for apertures. Example: 1.78 becomes "1.8" and
     * 2.0 becomes "2".
     */
    private fun trim(value: Double): String {
        val rounded = Math.rint(value * 10.0) / 10.0
        return if (rounded % 1.0 == 0.0) rounded.toInt().toString() else rounded.toString()
    }

    /**
     * The US locale forces a decimal point regardless of the device locale. Example: 1.5 becomes
     * "1.5 m".
     */
    private fun formatMeters(meters: Double): String = String.format(Locale.US, "%.1f m", meters)

    /**
     * The internal result of planExposure. evIndex is set only for auto plans, and shutterNs and
     * iso only for manual ones.
     */
    private data class ExposurePlan(
        val mode: ExposureMode,
        val method: CaptureMethod,
        val shutterNs: Long?,
        val iso: Int?,
        val frames: Int,
        val evIndex: Int?,
        val minimumMet: Boolean,
    )
}

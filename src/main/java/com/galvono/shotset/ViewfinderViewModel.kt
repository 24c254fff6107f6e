/*
 * Holds the viewfinder screen's Compose state and derives camera settings from it. resolved and
 * fusion are recomputed on every read from the selected preset, capabilities, latest meter reading
 * and toggles. select applies the Pro gate before switching preset, and onMeter drops small
 * reading changes and any reading during capture.
 */
package com.galvono.shotset

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.galvono.shotset.ai.FusionResult
import com.galvono.shotset.ai.IntentFusion
import com.galvono.shotset.ai.MeterSceneHeuristic
import com.galvono.shotset.billing.ProGate
import com.galvono.shotset.preset.Category
import com.galvono.shotset.preset.Preset
import com.galvono.shotset.resolve.DeviceCapabilities
import com.galvono.shotset.resolve.MeteredExposure
import com.galvono.shotset.resolve.PresetResolver
import com.galvono.shotset.resolve.ResolvedSettings
import java.util.Locale

class ViewfinderViewModel : ViewModel() {
    var catalogue by mutableStateOf<List<Preset>>(emptyList())
    var capabilities by mutableStateOf<DeviceCapabilities?>(null)
    /**
     * Only an id is kept; selected looks it up in catalogue, so it is null until a catalogue
     * containing this id is loaded.
     */
    var selectedId by mutableStateOf("classic-portrait")
    var category by mutableStateOf(Category.Portrait)
    var tripod by mutableStateOf(false)
    var rawWanted by mutableStateOf(true)
    var meter by mutableStateOf<MeteredExposure?>(null)
    var status by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var capturing by mutableStateOf(false)
    var permissionGranted by mutableStateOf(false)
    var entitlement by mutableStateOf("pro")
    var lockProPresets by mutableStateOf(false)
    var restrictSurfaces by mutableStateOf(false)
    var returnStill by mutableStateOf(false)
    var launchNote by mutableStateOf<String?>(null)

    val selected: Preset?
        get() = catalogue.firstOrNull { it.id == selectedId }

    val resolved: ResolvedSettings?
        get() {
            val preset = selected ?: return null
            val device = capabilities ?: return null
            return PresetResolver.resolve(
                preset,
                device,
                meter,
                tripod,
                true,
                rawWanted,
            )
        }

    val fusion: FusionResult?
        get() = selected?.let { preset -> IntentFusion.fuse(preset, MeterSceneHeuristic.fromMeter(meter)) }

    fun select(preset: Preset) {
        val tier = preset.tier.name.lowercase(Locale.ROOT)
        // When blocked, selectedId, category and error stay unchanged; only status reports the
        // refusal.
        if (ProGate.blocksPreset(lockProPresets, tier, entitlement)) {
            status = "${preset.name} is part of ShotSet Pro. The camera stays on the current preset."
            return
        }
        selectedId = preset.id
        category = preset.category
        status = null
        error = null
    }

    fun onMeter(next: MeteredExposure) {
        // Readings during capture are dropped, so meter stays as it was when capture began.
        if (capturing) return
        val previous = meter
        if (previous != null) {
            // Ignore readings within roughly 15% of the current meter to avoid jitter.
            val isoRatio = next.iso.toDouble() / previous.iso.coerceAtLeast(1)
            val shutterRatio = next.exposureTimeNs.toDouble() / previous.exposureTimeNs.coerceAtLeast(1L)
            // Both ratios must be inside the band for a reading to be ignored; coerceAtLeast
            // avoids division by zero. Example: ISO 100 to 115 gives 1.15 and is ignored, while
            // 100 to 120 gives 1.2 and is stored.
            if (isoRatio in 0.85..1.18 && shutterRatio in 0.85..1.18) return
        }
        // With no previous meter, the first reading is always stored.
        meter = next
    }
}

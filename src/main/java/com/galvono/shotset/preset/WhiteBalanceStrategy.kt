package com.galvono.shotset.preset

import kotlinx.serialization.Serializable

// How to white-balance: a mode, a preset, and the rule to apply when the preset is unsupported.
@Serializable
data class WhiteBalanceStrategy(
    val mode: WhiteBalanceMode,
    val preset: WhiteBalancePreset,
    // Rule applied on devices where `preset` is unsupported.
    val whenPresetUnsupported: String,
)

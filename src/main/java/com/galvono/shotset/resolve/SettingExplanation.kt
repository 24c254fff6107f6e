package com.galvono.shotset.resolve

// Why a setting reads the way it does.
data class SettingExplanation(
    val setting: String,
    val value: String,
    val reason: String,
)

package com.galvono.shotset.launch

/**
 * The outcome of resolving one launch request. It carries no UI and needs no platform type.
 */
data class LaunchPlan(
    val source: LaunchSource,
    /** The preset the request named, if any. */
    val requestedPresetId: String?,
    val contract: CaptureContract,
    val secure: Boolean,
    val registeredWithSystem: Boolean,
    val cameraLaunches: Boolean,
    /** Note for launches that did not resolve cleanly; null otherwise. */
    val note: String?,
)

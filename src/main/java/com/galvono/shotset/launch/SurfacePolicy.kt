package com.galvono.shotset.launch

/** What a launch may reveal. */
data class SurfacePolicy(
    val showGallery: Boolean,
    val showAccountSurfaces: Boolean,
    val cameraLaunches: Boolean,
)

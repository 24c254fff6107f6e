package com.galvono.shotset.launch

/**
 * Every surface through which a preset can be launched.
 */
enum class LaunchSource {
    Launcher,
    QuickSettings,
    StaticShortcut,
    DynamicShortcut,
    Widget,
    /**
     * Secure camera launches are separate constants from their non-secure counterparts.
     */
    StillImageCamera,
    SecureStillImageCamera,
    ImageCapture,
    SecureImageCapture,
    VideoCamera,
    VideoCapture,
    /** An inbound launch that is not recognised. */
    Unknown,
}

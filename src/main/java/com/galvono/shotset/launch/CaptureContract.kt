/*
 * Capture modes: open a still, return a still, or decline video.
 */
package com.galvono.shotset.launch

enum class CaptureContract {
    OpenStill,
    ReturnStill,
    VideoNotOffered,
}

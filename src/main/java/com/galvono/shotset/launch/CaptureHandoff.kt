/*
 * Where a capture goes: system gallery, caller's URI copy, returned gallery URI.
 */
package com.galvono.shotset.launch

data class CaptureHandoff(
    val writeSystemGallery: Boolean,
    val copyBytesToCallerUri: Boolean,
    val returnGalleryUri: Boolean,
)

/*
 * Copies a gallery JPEG's bytes to a caller-supplied output URI, returning true only when both
 * streams open and the copy finishes; any exception or null stream yields false.
 */
package com.galvono.shotset.launch

import android.content.ContentResolver
import android.net.Uri

object CaptureReturn {
    fun copyToCaller(
        resolver: ContentResolver,
        galleryJpeg: Uri,
        callerOutput: Uri,
    ): Boolean = try {
        resolver.openInputStream(galleryJpeg)?.use { input ->
            resolver.openOutputStream(callerOutput)?.use { output ->
                input.copyTo(output)
                true
            } ?: false
        } ?: false
    } catch (_: Exception) {
        false
    }
}

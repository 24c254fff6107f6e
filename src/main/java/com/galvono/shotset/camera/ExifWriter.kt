/*
 * Opens the content uri read-write and edits EXIF tags in the file in place. Only the eight keys
 * read below are used, and other map entries are ignored. Values are stored exactly as given. If
 * the resolver returns no descriptor, nothing is written and no error is raised, while IOException
 * from opening or saving propagates to the caller.
 */
package com.galvono.shotset.camera

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.IOException

/**
 * Writes IFD0 EXIF tags onto a saved JPEG via [ExifInterface] on its uri. Tags absent from the
 * map are not written.
 */
object ExifWriter {

    @Throws(IOException::class)
    fun write(context: Context, uri: Uri, tags: Map<String, String>) {
        context.contentResolver.openFileDescriptor(uri, "rw")?.use { pfd ->
            val exif = ExifInterface(pfd.fileDescriptor)
            tags["ImageDescription"]?.let { exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, it) }
            tags["UserComment"]?.let { exif.setAttribute(ExifInterface.TAG_USER_COMMENT, it) }
            tags["Software"]?.let { exif.setAttribute(ExifInterface.TAG_SOFTWARE, it) }
            tags["ExposureTime"]?.let { exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, it) }
            tags["PhotographicSensitivity"]?.let {
                exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, it)
            }
            tags["WhiteBalance"]?.let { exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, it) }
            tags["FNumber"]?.let { exif.setAttribute(ExifInterface.TAG_F_NUMBER, it) }
            tags["FocalLength"]?.let { exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, it) }
            // Writes the changed tags back through the descriptor, and it has to run inside use
            // before the descriptor is closed.
            exif.saveAttributes()
        }
    }
}

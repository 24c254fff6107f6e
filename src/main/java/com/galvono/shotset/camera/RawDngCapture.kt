/*
 * Captures one RAW_SENSOR frame from the given camera and saves it as a DNG in the app's Pictures
 * album through MediaStore. capture opens the camera and configures a session whose only output is
 * an ImageReader sized to the largest RAW output. It then sends one still request with optional
 * manual exposure, focus, white balance and stabilization. The frame and its TotalCaptureResult
 * arrive separately on a private handler thread; each is stored under a lock, and tryWrite encodes
 * once both exist. finish, guarded by an atomic flag, releases the camera, reader and thread and
 * reports the outcome on the main executor.
 */
package com.galvono.shotset.camera

import android.content.ContentValues
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import com.galvono.shotset.preset.Brand

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One RAW_SENSOR frame encoded to a DNG with the platform [DngCreator].
 */
class RawDngCapture(private val context: Context) {

    /**
     * Errors before the camera opens, such as unreadable characteristics, no RAW size, or
     * openCamera throwing, call onFailed directly on the caller's thread. Later outcomes reach
     * onDone or onFailed through finish on the main executor.
     */
    @Throws(CameraAccessException::class)
    fun capture(
        cameraId: String,
        shutterNs: Long?,
        iso: Int?,
        focusDiopters: Double?,
        awbPreset: String,
        ois: Boolean,
        displayName: String,
        onDone: (Uri) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        val manager = context.getSystemService(CameraManager::class.java)
        // This fails for an unknown or unavailable id; returning here happens before any thread or
        // reader exists, so there is nothing to release.
        val characteristics = try {
            manager.getCameraCharacteristics(cameraId)
        } catch (e: RuntimeException) {
            onFailed(e.message ?: "Could not read camera $cameraId.")
            return
        }

        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Picks the largest size by pixel area, multiplied as Long so large sensors cannot
        // overflow Int. For example, 4032x3024 (12,192,768) beats 4000x3000 (12,000,000).
        val size = map?.getOutputSizes(ImageFormat.RAW_SENSOR)
            ?.maxByOrNull { it.width.toLong() * it.height }
        // A missing stream map, a null size array or an empty one all end here, because
        // maxByOrNull returns null on an empty array.
        if (size == null) {
            onFailed("This camera did not report a RAW size.")
            return
        }

        // Every camera, session, capture and image callback below is posted to this thread's
        // looper through handler.
        val thread = HandlerThread("shotset-dng").apply { start() }
        val handler = Handler(thread.looper)
        // Only one frame is requested; the extra slot leaves headroom for the reader.
        val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.RAW_SENSOR, 2)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // Set by the first finish call, so teardown and the user callback run at most once, even
        // if several failure callbacks race.
        val done = AtomicBoolean(false)

        // The image and its result arrive on different callbacks; the DNG needs both, so hold them
        // until the second one shows up. Whichever lands last does the encoding.
        val lock = Any()
        var pendingImage: Image? = null
        var pendingResult: TotalCaptureResult? = null
        // Assigned in onOpened so finish can close the device; it stays null if finish runs before
        // the camera opens.
        var camera: CameraDevice? = null

        fun finish(error: String?, uri: Uri?) {
            // Any later call, for example onError after a failed capture, returns here without
            // touching the already closed reader or thread.
            if (!done.compareAndSet(false, true)) return
            try {
                camera?.close()
            } catch (_: RuntimeException) {
            }
            reader.close()
            thread.quitSafely()
            // The caller's callbacks always run on the main thread, never on the camera thread
            // that is being shut down.
            mainExecutor.execute {
                if (uri != null) onDone(uri) else onFailed(error ?: "DNG capture failed.")
            }
        }

        // Called after each half arrives; whichever arrives first just returns because the other
        // is still null. pendingImage is cleared inside the lock, so a repeat call cannot reuse an
        // image that was closed below.
        fun tryWrite() {
            val image: Image
            val result: TotalCaptureResult
            synchronized(lock) {
                val i = pendingImage ?: return
                val r = pendingResult ?: return
                pendingImage = null
                image = i
                result = r
            }
            // Encoding runs outside the lock so an arriving callback is not blocked by the file
            // write. The image is closed on both the success path and the error path.
            try {
                val uri = writeDng(characteristics, result, image, displayName)
                image.close()
                finish(null, uri)
            } catch (e: Exception) {
                image.close()
                finish(e.message, null)
            }
        }

        // acquireLatestImage may return null if no frame is ready; that event is ignored and the
        // result alone never triggers a write.
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            synchronized(lock) { pendingImage = image }
            tryWrite()
        }, handler)

        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // Stored before session creation so every later failure path can close the
                    // device through finish.
                    camera = device
                    try {
                        device.createCaptureSession(
                            listOf(reader.surface),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(session: CameraCaptureSession) {
                                    // TEMPLATE_STILL_CAPTURE supplies defaults; only the fields
                                    // set below override it.
                                    val request = device.createCaptureRequest(
                                        CameraDevice.TEMPLATE_STILL_CAPTURE
                                    ).apply {
                                        addTarget(reader.surface)
                                        // Manual exposure applies only when both values are given;
                                        // with just one, AE stays on the template default. A
                                        // shutterNs of 10_000_000 means a 1/100 s exposure.
                                        if (shutterNs != null && iso != null) {
                                            set(
                                                CaptureRequest.CONTROL_AE_MODE,
                                                CaptureRequest.CONTROL_AE_MODE_OFF
                                            )
                                            set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutterNs)
                                            set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                                        }
                                        // LENS_FOCUS_DISTANCE is in diopters, so 0.0 focuses at
                                        // infinity and 2.0 at half a metre; AF is switched off so
                                        // the value is not overridden.
                                        if (focusDiopters != null) {
                                            set(
                                                CaptureRequest.CONTROL_AF_MODE,
                                                CaptureRequest.CONTROL_AF_MODE_OFF
                                            )
                                            set(
                                                CaptureRequest.LENS_FOCUS_DISTANCE,
                                                focusDiopters.toFloat()
                                            )
                                        }
                                        set(
                                            CaptureRequest.CONTROL_AWB_MODE,
                                            CaptureRequestMapper.awbMode(awbPreset)
                                        )
                                        // When ois is false the template's stabilization setting
                                        // is left unchanged rather than forced off.
                                        if (ois) {
                                            set(
                                                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                                                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                                            )
                                        }
                                    }.build()

                                    // A single capture, not a repeating request, so exactly one
                                    // result or failure callback is expected.
                                    session.capture(
                                        request,
                                        object : CameraCaptureSession.CaptureCallback() {
                                            override fun onCaptureCompleted(
                                                session: CameraCaptureSession,
                                                request: CaptureRequest,
                                                result: TotalCaptureResult,
                                            ) {
                                                // DngCreator needs the metadata that produced
                                                // the frame, not just the frame.
                                                synchronized(lock) { pendingResult = result }
                                                // The result may arrive before or after the image;
                                                // tryWrite handles either order.
                                                tryWrite()
                                            }

                                            override fun onCaptureFailed(
                                                session: CameraCaptureSession,
                                                request: CaptureRequest,
                                                failure: CaptureFailure,
                                            ) {
                                                // The reason is the numeric CaptureFailure code,
                                                // shown as-is.
                                                finish("RAW capture failed (${failure.reason}).", null)
                                            }
                                        },
                                        handler
                                    )
                                }

                                override fun onConfigureFailed(session: CameraCaptureSession) {
                                    finish("RAW session could not be configured.", null)
                                }
                            },
                            handler
                        )
                    } catch (e: RuntimeException) {
                        finish(e.message, null)
                    }
                }

                override fun onDisconnected(device: CameraDevice) {
                    // The device is closed here because camera may not yet be assigned if this
                    // arrives during opening.
                    device.close()
                    finish("Camera disconnected during DNG capture.", null)
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    finish("Camera error $error during DNG capture.", null)
                }
            }, handler)
        } catch (e: SecurityException) {
            reader.close()
            thread.quitSafely()
            onFailed("Camera permission is missing.")
        } catch (e: Exception) {
            reader.close()
            thread.quitSafely()
            onFailed(e.message ?: "Could not open the camera for DNG.")
        }
    }

    /**
     * Inserts a MediaStore row, then streams the DNG into it. Either step failing throws
     * IllegalStateException or an IOException, which the caller's catch turns into a failure
     * message; a row whose DNG was not written is deleted first.
     */
    private fun writeDng(
        characteristics: CameraCharacteristics,
        result: TotalCaptureResult,
        image: Image,
        displayName: String,
    ): Uri {
        // DISPLAY_NAME and TITLE both use the caller's name, so the same name shows in galleries
        // and in the file listing.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/x-adobe-dng")
            // RELATIVE_PATH places the file under Pictures/<album>, with the album name coming
            // from Brand.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/${Brand.albumName}"
            )
            put(MediaStore.MediaColumns.TITLE, displayName)
        }
        // A null insert becomes an IllegalStateException through error, before any row exists to
        // clean up.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("MediaStore did not accept the DNG.")
        try {
            // use closes both the DngCreator and the stream even if writeImage throws. The null
            // case of openOutputStream is turned into an exception by the elvis operator.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                DngCreator(characteristics, result).use { creator ->
                    creator.writeImage(out, image)
                }
            } ?: error("Could not open the DNG for writing.")
        } catch (e: Exception) {
            // The exception is rethrown after the delete so tryWrite still reports its message
            // through finish.
            context.contentResolver.delete(uri, null, null)
            throw e
        }
        return uri
    }
}

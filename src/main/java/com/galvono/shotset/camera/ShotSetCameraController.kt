/*
 * Shows a CameraX preview and takes still photos on one specific Camera2 lens, saving a stack of
 * JPEGs and an optional DNG to a Pictures album. bind() gets the process camera provider once,
 * then attach() builds a fresh preview and capture use case and binds them. capture() runs on a
 * main-thread coroutine: it saves JPEG frames one at a time with EXIF, and for RAW requests it
 * unbinds CameraX, hands the lens to RawDngCapture, then rebinds the latest plan. lastPlan,
 * previewView, provider, imageCapture and boundKey are shared so late provider callbacks and
 * post-RAW rebinds use the newest plan. shutdown() cancels pending work and unbinds.
 */
package com.galvono.shotset.camera

import android.content.ContentValues
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.galvono.shotset.imaging.ExifPlanner
import com.galvono.shotset.preset.Brand
import com.galvono.shotset.preset.Preset
import com.galvono.shotset.resolve.MeteredExposure
import com.galvono.shotset.resolve.ResolvedSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ShotSetCameraController(private val context: Context, private val lifecycleOwner: LifecycleOwner) {
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    /**
     * takePicture callbacks run on this single thread, and each continuation then resumes on the
     * scope's main dispatcher.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failed capture coroutine from cancelling the scope, and the main
     * dispatcher makes onProgress and onDone run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainExecutor.asCoroutineDispatcher())
    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var previewView: PreviewView? = null
    private var lastPlan: ResolvedSettings? = null
    /**
     * cameraKey of the plan whose use cases are bound now; it is cleared when binding fails or RAW
     * capture takes the lens, so the next bind rebinds.
     */
    private var boundKey: String? = null

    var onMeter: (MeteredExposure) -> Unit = {}
    var onError: (String) -> Unit = {}
    var onReady: () -> Unit = {}

    fun bind(view: PreviewView, plan: ResolvedSettings) {
        previewView = view
        lastPlan = plan
        // onError returns Unit, so a plan without a lens reports and exits without binding.
        val lensId = plan.lens?.id ?: return onError("This preset did not resolve to a lens.")

        // Plans with the same cameraKey reuse the bound use cases, so still-request options from a
        // new plan are applied only when the key changes.
        if (boundKey == plan.cameraKey && imageCapture != null) return

        val existing = provider
        if (existing != null) {
            attach(existing, view, plan, lensId)
            return
        }

        // The provider arrives asynchronously on the first bind; the listener runs on the main
        // executor.
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                // Reads the fields at callback time, not the arguments, so if bind ran again
                // before the provider was ready, the newest plan and view are the ones attached.
                val latestPlan = lastPlan
                val latestView = previewView
                val latestLens = latestPlan?.lens?.id
                if (latestPlan != null && latestView != null && latestLens != null) {
                    attach(cameraProvider, latestView, latestPlan, latestLens)
                }
            } catch (error: Exception) {
                onError(error.message ?: "Camera failed to open.")
            }
        }, mainExecutor)
    }

    private fun attach(cameraProvider: ProcessCameraProvider, view: PreviewView, plan: ResolvedSettings, lensId: String) {
        val previewBuilder = Preview.Builder()
        Camera2Interop.Extender(previewBuilder).apply {
            // Auto exposure stays on for the preview, so meterCallback sees the exposure the
            // camera chose for each frame.
            setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            setSessionCaptureCallback(meterCallback)
        }
        val preview = previewBuilder.build().also { it.setSurfaceProvider(view.surfaceProvider) }

        val captureBuilder = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setJpegQuality(95)
        // display is null while the view is not attached, and then the default target rotation is
        // kept.
        view.display?.rotation?.let(captureBuilder::setTargetRotation)
        // Camera2Interop options must be set on the builder before build(), so the plan's still
        // settings are added here.
        CaptureRequestMapper.applyStill(Camera2Interop.Extender(captureBuilder), plan)

        val capture = captureBuilder.build()
        // Keeps only the camera whose Camera2 id equals lensId; if none matches, bindToLifecycle
        // throws and the catch reports it through onError.
        val selector = CameraSelector.Builder()
            .addCameraFilter { cameras -> cameras.filter { Camera2CameraInfo.from(it).cameraId == lensId } }
            .build()

        try {
            // Unbinding first means only this preview and capture pair is bound, replacing any
            // earlier lens.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
            imageCapture = capture
            boundKey = plan.cameraKey
            onReady()
        } catch (error: Exception) {
            // Cleared on failure so takeJpeg reports the camera as not ready and a later bind
            // retries.
            imageCapture = null
            boundKey = null
            onError(error.message ?: "Could not bind lens $lensId.")
        }
    }

    fun capture(
        preset: Preset,
        plan: ResolvedSettings,
        onProgress: (String) -> Unit,
        onDone: (String, List<Uri>) -> Unit,
    ) {
        // Stored so the rebind after a RAW capture uses this plan.
        lastPlan = plan
        scope.launch {
            val uris = mutableListOf<Uri>()
            var dngError: String? = null
            try {
                // Zero or negative stackFrames still gives one frame; with 3, frames 1 to 3 report
                // "Saving frame 2 of 3" and so on and get file suffixes _1 to _3.
                val totalFrames = plan.stackFrames.coerceAtLeast(1)
                for (frame in 1..totalFrames) {
                    onProgress(if (totalFrames == 1) "Saving JPEG" else "Saving frame $frame of $totalFrames")
                    val uri = takeJpeg(plan, frame, totalFrames)
                    // A failed save or EXIF write leaves the loop and reaches the outer catch,
                    // keeping the URIs saved so far.
                    ExifWriter.write(context, uri, ExifPlanner.plan(preset, plan))
                    uris += uri
                }

                if (plan.requestRaw) {
                    onProgress("Saving DNG")
                    // A DNG failure is caught here so the JPEGs still count; its message goes into
                    // the summary.
                    try {
                        takeDng(plan)?.let(uris::add)
                    } catch (error: Exception) {
                        dngError = error.message ?: "DNG failed."
                    }
                    // The RAW capture unbinds CameraX; rebind the last plan afterwards.
                    val latestPlan = lastPlan
                    val latestView = previewView
                    val latestProvider = provider
                    val latestLens = latestPlan?.lens?.id
                    if (latestPlan != null && latestView != null && latestProvider != null && latestLens != null) {
                        attach(latestProvider, latestView, latestPlan, latestLens)
                    }
                }

                // For example, three saved files give "Saved 3 file(s) to Pictures/" plus the
                // album name and a period.
                val summary = buildString {
                    append("Saved ")
                    append(uris.size)
                    append(" file(s) to Pictures/")
                    append(Brand.albumName)
                    append(".")
                    if (dngError != null) {
                        append(" DNG was not written: ")
                        append(dngError)
                    }
                }
                onDone(summary, uris.toList())
            } catch (error: Exception) {
                // Only the JPEG loop can reach here, because DNG errors are caught inside and
                // attach catches its own.
                val savedNote = if (uris.isEmpty()) "" else " ${uris.size} JPEG file(s) were saved before the failure."
                onDone("Capture failed: ${error.message ?: "unknown error."}$savedNote", uris.toList())
            }
        }
    }

    private suspend fun takeJpeg(plan: ResolvedSettings, index: Int, total: Int): Uri {
        val capture = imageCapture ?: throw IllegalStateException("Camera is not ready.")
        // The stamp has one-second resolution; frames of one stack are told apart by the index
        // suffix.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val suffix = if (total > 1) "_$index" else ""
        val name = "${Brand.name}_${plan.presetId}_$stamp$suffix.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/${Brand.albumName}")
            put(MediaStore.Images.Media.TITLE, plan.presetName)
            put(MediaStore.Images.Media.DESCRIPTION, plan.presetId)
        }
        val output = ImageCapture.OutputFileOptions.Builder(
            context.contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ).build()

        // Suspends until the image is saved; a null savedUri is treated as a failure.
        return suspendCancellableCoroutine { continuation ->
            capture.takePicture(output, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    val uri = outputFileResults.savedUri
                    if (uri == null) continuation.resumeWithException(IllegalStateException("Camera saved a file without a URI."))
                    else continuation.resume(uri)
                }
                override fun onError(exception: ImageCaptureException) = continuation.resumeWithException(exception)
            })
        }
    }

    @Throws(CameraAccessException::class)
    private suspend fun takeDng(plan: ResolvedSettings): Uri? {
        // Returns null without unbinding when the plan has no lens or the lens cannot capture RAW.
        val lens = plan.lens ?: return null
        if (!lens.raw) return null
        // Unbind CameraX before the RAW capture.
        provider?.unbindAll()
        // Cleared so takeJpeg and bind do not use the unbound capture, and so bind with the same
        // key rebinds.
        imageCapture = null
        boundKey = null
        val fileName = "${Brand.name}_${plan.presetId}_${System.currentTimeMillis()}.dng"
        return suspendCancellableCoroutine { continuation ->
            RawDngCapture(context).capture(
                cameraId = lens.id,
                shutterNs = plan.shutterNs,
                iso = plan.iso,
                focusDiopters = plan.focus.diopters,
                awbPreset = plan.whiteBalance.preset,
                ois = plan.oisEnabled,
                displayName = fileName,
                onDone = { uri -> continuation.resume(uri) },
                onFailed = { message -> continuation.resumeWithException(IllegalStateException(message)) },
            )
        }
    }

    /**
     * Cancelling the scope stops any capture coroutine before the save executor is shut down.
     */
    fun shutdown() {
        scope.cancel()
        cameraExecutor.shutdown()
        provider?.unbindAll()
    }

    /**
     * Set at construction, so it is non-null whenever attach installs it on a preview.
     */
    private val meterCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            val metered = MeteredExposure(
                exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: return,
                iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: return,
            )
            // Posted to the main executor because capture callbacks arrive on a camera thread.
            mainExecutor.execute { onMeter(metered) }
        }
    }
}

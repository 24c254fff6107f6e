/*
 * Wraps an ML Kit face detector to label an image as PeopleFaces or General. Create it once, call
 * detectFacesBlocking off the main thread, and close it when done.
 */
package com.galvono.shotset.aiengine

import com.galvono.shotset.ai.SceneObservation
import com.galvono.shotset.preset.SceneClass
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.ExecutionException

class MlKitFaceHook : AutoCloseable {
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.08f)
            .build(),
    )

    @Throws(InterruptedException::class, ExecutionException::class)
    fun detectFacesBlocking(image: InputImage): SceneObservation {
        // Blocks until detection ends, and detector failures reach the caller as
        // ExecutionException.
        val faces = Tasks.await(detector.process(image))
        return if (faces.isNotEmpty()) {
            SceneObservation(setOf(SceneClass.PeopleFaces), 0.8, source = "mlkit-face")
        } else {
            SceneObservation(setOf(SceneClass.General), 0.3, source = "mlkit-face")
        }
    }

    override fun close() {
        detector.close()
    }
}

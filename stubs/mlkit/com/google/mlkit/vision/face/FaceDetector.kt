// Stand-in for ML Kit's FaceDetector (see FaceDetection.kt). process() runs
// android.media.FaceDetector on the image's bitmap on the detector's own thread and keeps the
// faces at least minFaceSize of the image wide; a closed detector fails every later task.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executors
import android.media.FaceDetector as FrameworkFaceDetector

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "face-detector").apply { isDaemon = true }
    }
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed."))
        val bitmap = image.bitmapInternal
            ?: return Tasks.forException(IllegalArgumentException("Only bitmap images are supported."))
        return Tasks.call(executor) { detect(bitmap) }
    }

    private fun detect(source: Bitmap): List<Face> {
        // The framework finder wants RGB_565 and an even width.
        val width = source.width and 1.inv()
        if (width == 0) return emptyList()
        val frame = Bitmap.createBitmap(source, 0, 0, width, source.height).copy(Bitmap.Config.RGB_565, false)
        val found = arrayOfNulls<FrameworkFaceDetector.Face>(MAX_FACES)
        val count = FrameworkFaceDetector(width, frame.height, MAX_FACES).findFaces(frame, found)
        // A face is about two eye distances wide.
        return found.take(count).filterNotNull()
            .filter { it.eyesDistance() * 2f >= options.minFaceSize * width }
            .map { Face() }
    }

    override fun close() {
        closed = true
        executor.shutdown()
    }

    private companion object {
        const val MAX_FACES = 8
    }
}

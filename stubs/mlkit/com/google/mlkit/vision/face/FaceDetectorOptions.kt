// Stand-in for ML Kit's FaceDetectorOptions (see FaceDetection.kt): the smallest face, as a
// share of the image width, that counts.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val minFaceSize: Float) {

    class Builder {
        private var minFaceSize = 0.1f

        /** The framework finder has one speed, so every mode runs the same way. */
        fun setPerformanceMode(mode: Int): Builder = this

        fun setMinFaceSize(size: Float): Builder = apply { minFaceSize = size }

        fun build(): FaceDetectorOptions = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

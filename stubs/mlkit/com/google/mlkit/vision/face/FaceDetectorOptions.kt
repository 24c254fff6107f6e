// Stand-in for ML Kit's FaceDetectorOptions (see FaceDetection.kt): performance mode and the
// smallest face, as a share of the image width, that counts.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val performanceMode: Int, val minFaceSize: Float) {

    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }

        fun setMinFaceSize(size: Float): Builder = apply { minFaceSize = size }

        fun build(): FaceDetectorOptions = FaceDetectorOptions(performanceMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

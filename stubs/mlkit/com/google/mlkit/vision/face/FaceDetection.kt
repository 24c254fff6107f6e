// Stand-in for ML Kit's face detection (com.google.mlkit:face-detection, not served): only the
// members that MlKitFaceHook calls. Detection is handed on to the Android framework's own face
// finder, android.media.FaceDetector, on the image's bitmap.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

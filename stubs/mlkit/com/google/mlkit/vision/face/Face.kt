// Stand-in for ML Kit's Face (see FaceDetection.kt): one face the framework finder reported.
package com.google.mlkit.vision.face

class Face internal constructor()

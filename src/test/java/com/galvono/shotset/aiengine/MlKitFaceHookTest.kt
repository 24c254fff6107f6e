/*
 * Checks MlKitFaceHook on a worker thread: a blank 64×48 bitmap yields a General observation
 * tagged "mlkit-face" at 0.3. After close, a further detection fails, and the failure is an
 * ExecutionException caused by IllegalStateException.
 */
package com.galvono.shotset.aiengine

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.galvono.shotset.ai.SceneObservation
import com.galvono.shotset.preset.SceneClass
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlKitFaceHookTest {
    @Test
    fun detectsOffTheMainThreadAndClosesItsDetector() {
        // What the manifest's MlKitInitProvider does when the app starts.
        MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext<Application>())
        val image = InputImage.fromBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 0)
        val worker = Executors.newSingleThreadExecutor()
        val hook = MlKitFaceHook()
        // The blocking detection runs on a separate executor, and get waits for its result.
        val seen = worker.submit<SceneObservation> { hook.detectFacesBlocking(image) }.get()
        assertEquals(SceneObservation(setOf(SceneClass.General), 0.3, "mlkit-face"), seen)

        hook.close()
        val closed = assertThrows(ExecutionException::class.java) {
            try {
                worker.submit<SceneObservation> { hook.detectFacesBlocking(image) }.get()
            } catch (wrapped: ExecutionException) {
                // The future's own wrapper is removed, so the asserted ExecutionException is the
                // one the hook threw, and its cause is checked next.
                throw wrapped.cause!!
            }
        }
        assertTrue(closed.cause is IllegalStateException)
        worker.shutdown()
    }
}

/*
 * Drives one Robolectric launch of MainActivity from system properties, so the app can be opened
 * and operated without writing a test. It registers the back camera from Host, builds the launch
 * intent, replays the tapped and typed steps, then prints every screen text and draws the window's
 * decor view into a PNG.
 */
package com.galvono.shotset

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host (README): `-Dshotset.action`, `-Dshotset.extras=key=value,...`,
 * `-Dshotset.grant=false`, and `-Dshotset.steps=label;field=text;...` for what a person taps and
 * types. Prints every text on the screen and writes target/shotset-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Camera permission is granted unless the property is exactly "false"; any other value, or
        // none at all, grants it.
        if (System.getProperty("shotset.grant") != "false") shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Host.addBackCamera(app)
        val intent = Intent(System.getProperty("shotset.action")?.takeIf { it.isNotBlank() } ?: Intent.ACTION_MAIN)
        // Each comma-separated piece is split on its first '=', so "a=b=c" gives key "a" with
        // value "b=c"; a piece with no '=' is dropped.
        System.getProperty("shotset.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = Host.start(intent)
        // A step containing '=' types the text after it into the field labelled by the part before
        // it; any other non-blank step clicks that label.
        System.getProperty("shotset.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            if ('=' in step) Host.type(activity, step.substringBefore('='), step.substringAfter('=')) else Host.click(activity, step)
            // Lets a call to the billing server come back.
            Thread.sleep(500)
            Host.settle()
        }
        Host.texts(activity).forEach(::println)
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the w400dp-h1000dp qualifier
        // fixes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/shotset-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/shotset-start.png")
    }
}

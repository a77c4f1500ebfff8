package org.calvatix.glynt

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the start of the app, with Robolectric standing for the phone. Like a tap on the
 * app's icon, it resolves the launch intent from the manifest, starts that activity and saves a
 * PNG of its window. Run by the README's start command, left out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Fails here if the manifest marks no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val window = activity.window.decorView
        // Needs the window laid out by setup(). createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for outputStream to open.
        val file = File("target/screen.png").absoluteFile
        // PNG is lossless, so the quality value is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${intent.component!!.className}; its window is in $file")
    }
}

/*
 * Renders the real start of the app once and saves it as an image, so the first screen after the
 * splash can be looked at without a device. It asserts nothing and fails only if startup or
 * drawing throws.
 */
package de.minotra.kochrezepte

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric hosts the app. It does the host's part, starts MainActivity, lets the
 * 3 s splash pass and writes a PNG of the screen to target/app-start.png.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class AppLauncher {
    @get:Rule val host = HostRule()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash's delay runs on real time; the looper then draws the next frames.
        Thread.sleep(3300)
        // Twenty 50 ms steps advance the main looper by one second in total, giving the frames
        // after the splash time to be composed and laid out.
        repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        // Quality 100 has no effect on PNG, which is lossless. The relative path resolves against
        // the working directory, which under Maven is the project root.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }
}

/*
 * Launches the app, prints each screen's name and visible texts, and renders MainActivity's window
 * into a PNG. NATIVE graphics mode makes draw produce real pixels.
 */
package lorredor.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: `mvn -q test -Dtest=AppStart` runs the app from its launcher activity under Robolectric, prints
 * each screen that it reaches with its texts, and writes target/start/MainActivity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val main = AppHost.launch(onSplash = { println("Screen: " + it.javaClass.simpleName + "\nTexts: " + AppHost.texts(it)) })
        val activity = main.get()
        println("Screen: " + activity.javaClass.simpleName)
        // Waits until tv_ip shows text, so the printed texts and the picture include the location
        // lookup.
        AppHost.idleUntil { activity.tv_ip.text.isNotEmpty() }
        println("Texts: " + AppHost.texts(activity))
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality value
        // of 100 has no effect.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/MainActivity.png")
        // Creates target/start if it is missing, before writing.
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + png.absolutePath)
    }
}

/*
 * Runs the app's entry screen headless and reports what it shows. The launcher activity is found
 * from the package manager's launch intent and is not hard-coded. It is then taken through
 * Robolectric's create, start, resume and visible steps. Its decor view is then walked for texts
 * and drawn into a bitmap. ChainServer is started before the activity is built, so it is already
 * running when the screen comes up.
 */
package com.gartavio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.ChainServer

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric,
 * prints the texts on its screen and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        ChainServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, Intent(launch)).setup().visible().get()
        val root = activity.window.decorView
        println("Screen of ${launcher.simpleName}:")
        shownTexts(root).forEach { println("  $it") }
        // The bitmap takes the decor view's size after visible() has attached and laid out the
        // window, and NATIVE graphics mode lets the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}

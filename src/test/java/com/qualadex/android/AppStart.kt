/*
 * Builds MainActivity through Robolectric and lets the main looper run while background threads
 * work. It then walks the visible view tree, printing texts, and draws the decor view into a
 * bitmap. @GraphicsMode NATIVE makes draw render real pixels, so the PNG shows the screen.
 */
package com.qualadex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.time.Duration

/**
 * The start, not a test: `mvn -B test -Dtest=AppStart` launches MainActivity, prints the texts on
 * the screen and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of a 50 ms real sleep plus 100 ms of looper time. That gives background
        // threads about one second of real time, and posted callbacks and animations two seconds
        // of simulated time.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val screen = activity.window.decorView
        printTexts(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        // An empty field prints its hint instead. Invisible and gone views, and everything under
        // them, are skipped by the check above.
        if (view is TextView) println(view.text.ifEmpty { view.hint ?: "" })
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

}

package com.velsano.toothbrush

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import stubs.toothbrush.ToothbrushStandIn
import java.io.File

/**
 * The README's start command: launches MainActivity (ToothbrushApp as the Application) the way
 * the host does, with the backend stand-in and a toothbrush stand-in in pairing mode running on
 * 127.0.0.1 and the app pointed at them, waits for the first screen, prints its texts and saves
 * target/start-screen.png. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    // Started before the rule launches the activity, so the app reads their addresses at start.
    private val backend = Backend.start()
    private val toothbrush = ToothbrushStandIn(did = "TB0001", model = "T1").apply { useAsDeviceAddress() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(System.getProperty("start.waitMillis", "500").toLong())
        compose.waitForIdle()
        println("== texts on screen ==")
        screenTexts(compose).forEach { println(it) }
        val out = File("target/start-screen.png")
        saveScreen(compose.activity, out)
        println("== screenshot: ${out.absolutePath}")
        println("== backend stand-in: ${backend.baseUrl}, toothbrush stand-in: 127.0.0.1:${toothbrush.port}")
        toothbrush.close()
    }
}

fun screenTexts(compose: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>): List<String> =
    compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun saveScreen(activity: android.app.Activity, out: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    out.parentFile?.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

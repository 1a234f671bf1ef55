package com.example.floatingqa.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.util.AuthPrefs
import org.junit.After
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (README): starts the backend stand-in and the app as Android would (the
 * manifest's launcher activity in QAApplication), with the server setting pointed at the stand-in;
 * prints the texts of the first screen and writes a screenshot of it.
 *
 *     mvn -q test -Dtest=StartApp -Dstart=true            (PNG: target/start-screen.png)
 *
 * -Dstart.out=DIR writes the PNG elsewhere. Without -Dstart the test is skipped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    private var stub: BackendStub? = null

    @After
    fun tearDown() {
        stub?.stop()
        AppState.reset()
    }

    @Test
    fun start() {
        assumeTrue("run with -Dstart=true", System.getProperty("start") == "true")
        val app = RuntimeEnvironment.getApplication()
        val backend = BackendStub.start().also { stub = it }
        AuthPrefs.setServerUrl(app, backend.baseUrl)
        println("backend stand-in: ${backend.baseUrl} (data ${backend.dataDir})")
        AppState.awaitStartup()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        var activity: Activity = startActivity(launch)
        // First run: the privacy gate comes first; agree as a user would.
        shadowOf(activity).peekNextStartedActivity()?.takeIf { it.component?.className?.endsWith("PrivacyPolicyActivity") == true }?.let { gate ->
            val privacy = startActivity(shadowOf(activity).nextStartedActivity)
            printScreen("privacy gate", privacy)
            clickText(privacy.window.decorView, "同意")
            activity = startActivity(shadowOf(privacy).nextStartedActivity ?: gate)
        }
        // Let the start-up calls to the stand-in (pop-ups, ads, bank list) come back.
        repeat(15) { AppState.waitFor { true }; Thread.sleep(100) }
        printScreen("first screen", activity)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("-- dialog on top --"); texts(d.window!!.decorView).forEach { println("  $it") }
        }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("start.out") ?: "target", "start-screen.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} (${bmp.width}x${bmp.height})")
    }

    private fun startActivity(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { AppState.waitFor { true } }
    }

    private fun printScreen(label: String, activity: Activity) {
        println("-- $label: ${activity.javaClass.simpleName} --")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString().trim()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickText(v: View, text: String): Boolean = when {
        v is TextView && v.text.toString() == text -> v.performClick().let { true }
        v is ViewGroup -> (0 until v.childCount).any { clickText(v.getChildAt(it), text) }
        else -> false
    }
}

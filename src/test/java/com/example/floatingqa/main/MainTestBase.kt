/*
 * Shared fixture for the MainActivity tests. Before each test it starts a BackendStub server,
 * points the app's server URL at it, records privacy consent and waits for AppState start-up.
 * After each test it destroys every activity started through launch, stops the server and resets
 * the process-wide state the tests change. The helpers settle the main looper, find the dialog
 * that is showing and reach views inside tab fragments by their fragment tags.
 */
package com.example.floatingqa.main

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.BanGate
import com.example.floatingqa.util.UpdateDownloader
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Backend stand-in + app start shared by the MainActivity job tests. */
abstract class MainTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var stub: BackendStub
    /**
     * Holds the controllers created by launch, so stopBackend can destroy their activities and
     * deliver can find the controller of a running activity.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startBackend() {
        stub = BackendStub.start()
        AuthPrefs.setServerUrl(app, stub.baseUrl)
        AppPrefs.setPrivacyAccepted(app)
        AppState.awaitStartup()
    }

    @After
    fun stopBackend() {
        // runCatching lets teardown go on when an activity is already finishing or destroyed.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        stub.stop()
        AppState.reset()
        BanGate.reset()
        UpdateDownloader.reset()
        // This flag is static and would otherwise carry a closed footer ad into the next test.
        MainActivity.footerAdDismissedThisRun = false
    }

    protected fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += c
        settle()
        return c.get()
    }

    /** Delivers [intent] as Android does to the running singleTop activity (onNewIntent). */
    protected fun MainActivity.deliver(intent: Intent) {
        (controllers.first { it.get() === this } as ActivityController<*>).newIntent(intent)
        // Two settle rounds give the work started by onNewIntent time to run before the caller
        // checks the tabs.
        settle(2)
    }

    /** Runs the main looper a little while, so start-up calls to the stand-in come back. */
    protected fun settle(rounds: Int = 8) = repeat(rounds) { AppState.waitFor { true }; Thread.sleep(60) }

    protected fun waitFor(done: () -> Boolean) = AppState.waitFor(done = done)

    /**
     * Only a dialog that is still showing counts, so a closed pop-up reads as null.
     */
    protected fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    protected fun alert(): AlertDialog = dialog() as AlertDialog

    protected fun MainActivity.tab(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!

    /**
     * requireView throws if the fragment has no view, and the cast to T is unchecked, so a wrong
     * id or type fails in the test itself.
     */
    protected fun <T : View> MainActivity.tabView(tag: String, id: Int): T = tab(tag).requireView().findViewById(id)

    protected fun texts(v: View): List<String> = when {
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun stubFile(name: String) = java.io.File(stub.dataDir, name)
}

package com.example.floatingqa.importing

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.QADatabase
import com.example.floatingqa.data.Repository
import com.example.floatingqa.util.AppPrefs
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Shared steps of the import and cloud tests. */
object ImportTestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Polls [cond], running the main looper between checks (coroutines on IO finish meanwhile). */
    fun waitFor(what: String, timeoutMs: Long = 15_000, shown: () -> String = { "" }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what\n${shown()}")
    }

    /**
     * The database singletons outlive a Robolectric test: once the application's own start-up
     * seeding has finished, each test gets an empty database in its own folder.
     */
    fun freshDb() {
        waitFor("start-up seeding", 30_000) {
            AppPrefs.isPresetDone(app) && AppPrefs.getPresetOptionsVer(app) >= BuiltinBank.OPTIONS_BACKFILL_VER
        }
        app.deleteDatabase("qa.db")
        QADatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Repository.db = QADatabase.get(app)
    }

    /** A bank file in the cache, copied from a built-in asset or written from [bytes]. */
    fun bankFile(name: String, asset: String? = null, bytes: ByteArray? = null, dir: File = app.cacheDir): File =
        File(dir, name).also { f ->
            f.parentFile?.mkdirs()
            if (asset != null) app.assets.open("bank/$asset").use { input -> f.outputStream().use { input.copyTo(it) } }
            else f.writeBytes(bytes ?: ByteArray(0))
        }

    /** A content URI with a display name, as a document picker returns. */
    fun uriOf(f: File): Uri = FileProvider.getUriForFile(app, "com.example.floatingqa.fileprovider", f)

    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        else -> emptyList()
    }

    fun screen(a: Activity): String = texts(a.window.decorView).joinToString("\n")

    fun find(v: View, text: String): TextView? {
        if (v is TextView && v.text.toString() == text && v.visibility == View.VISIBLE) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    fun click(a: Activity, text: String) {
        val v = find(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on screen:\n${screen(a)}")
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

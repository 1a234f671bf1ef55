package com.example.floatingqa.testutil

import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.QADatabase
import com.example.floatingqa.data.QAStore
import com.example.floatingqa.data.Repository
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.MemberUsage
import com.example.floatingqa.util.UpdateDownloader
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives every test a fresh Application and data folder, but the app's singletons
 * (database, repository, in-memory bank) outlive it. Call [reset] in each test class's @After.
 */
object AppState {

    fun reset() {
        val f = QADatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        // not closed: a start-up coroutine of the finished test may still be using it
        f.set(null, null)
        Repository::class.java.getDeclaredField("db").apply { isAccessible = true }.set(Repository, null)
        QAStore.items = emptyList()
        QAStore.matchEntries = emptyList()
        QAStore.loadState = QAStore.LoadState.LOADING
        val usage = MemberUsage::class.java
        (usage.getDeclaredField("queue").apply { isAccessible = true }.get(MemberUsage) as MutableList<*>).clear()
        usage.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(MemberUsage, false)
        usage.getDeclaredField("flushing").apply { isAccessible = true }.setBoolean(MemberUsage, false)
        UpdateDownloader.update(UpdateDownloader.State.Idle)
        // FileProvider keeps each authority's folders in a static map, i.e. an earlier test's folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Waits (bounded) until [done] holds, running the main looper meanwhile. */
    fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until QAApplication's start-up seeding of the built-in banks has finished. */
    fun awaitStartup() {
        val ctx = RuntimeEnvironment.getApplication()
        waitFor {
            AppPrefs.isPresetDone(ctx) && AppPrefs.getPresetOptionsVer(ctx) >= BuiltinBank.OPTIONS_BACKFILL_VER && QAStore.isReady
        }
    }
}

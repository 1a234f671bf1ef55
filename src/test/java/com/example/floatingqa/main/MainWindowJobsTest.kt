/*
 * Tests MainActivity jobs that reach beyond the activity. The update check starts
 * UpdateDownloadService, and then an install intent goes out through a FileProvider URI. Banner
 * and carousel ads come from the server. Appearance and match-mode settings are saved to AppPrefs
 * and broadcast to FloatingWindowService. The floating-window card asks for login, then permission
 * setup, before it starts the window service. Server state comes from files written into the
 * BackendStub data directory, and the shadows of the application and the activity record started
 * activities, services and broadcasts, which the assertions read back in order.
 */
package com.example.floatingqa.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.example.floatingqa.R
import com.example.floatingqa.match.FloatingMatchConfig
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.service.FloatingWindowService
import com.example.floatingqa.service.QAAccessibilityService
import com.example.floatingqa.service.UpdateDownloadService
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.ui.PermissionSetupActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.FloatingRecovery
import com.example.floatingqa.util.MemberPrefs
import com.example.floatingqa.util.UpdateDownloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Update download and install, ads, floating-window appearance and match mode, the window toggle. */
@RunWith(RobolectricTestRunner::class)
class MainWindowJobsTest : MainTestBase() {

    /**
     * A newer version with an APK makes the start-up check show the update dialog once. It is
     * dismissed first, so the manual check from the Mine tab is tested on its own.
     */
    @Test
    fun checkUpdate_download_installIntent_andInstallExtra() {
        // The byte pattern repeats every 251 values; only the length of the downloaded file is
        // checked.
        stubFile("app.apk").writeBytes(ByteArray(200_000) { (it % 251).toByte() })
        stub.writeData("version.json", """{"version":"1.9.90","notes":["修复浮窗闪退"],"apk":"app.apk"}""")
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        waitFor { dialog() != null }                     // start-up check shows it once
        dialog()!!.findViewById<View>(R.id.tv_update_exit).performClick()

        main.tabView<View>("MineFragment", R.id.btn_check_update).performClick()
        waitFor { dialog()?.findViewById<View>(R.id.btn_update_now) != null }
        // Each release note is rendered as its own line with a • prefix.
        assertTrue(texts(dialog()!!.window!!.decorView).contains("• 修复浮窗闪退"))
        dialog()!!.findViewById<View>(R.id.btn_update_now).performClick()

        // Tapping update-now only records a started service under Robolectric, so the test builds
        // the service from that intent and runs startCommand itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(UpdateDownloadService::class.java.name, start.component!!.className)
        assertEquals("1.9.90", start.getStringExtra(UpdateDownloadService.EXTRA_VERSION))
        Robolectric.buildService(UpdateDownloadService::class.java, start).create().startCommand(0, 1)
        waitFor { UpdateDownloader.state.value is UpdateDownloader.State.Done }
        val done = UpdateDownloader.state.value as UpdateDownloader.State.Done
        assertEquals(200_000L, java.io.File(done.path).length())

        // Once the state is Done, the activity starts the installer by itself. The wait only
        // peeks, so the intent stays queued for the next line.
        waitFor { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(main).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through the app's fileprovider authority as a content URI, not as a
        // file path.
        assertTrue(install.data.toString().startsWith("content://${app.packageName}.fileprovider/"))

        // the completion notification's extra opens the installer again
        main.deliver(Intent(app, MainActivity::class.java).putExtra(UpdateDownloadService.EXTRA_INSTALL_APK, done.path))
        // Delivering EXTRA_INSTALL_APK with the saved path starts the same ACTION_VIEW again.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun checkUpdate_whenLatest_saysSo_withNoDialog() {
        // The same version as the app and an empty apk count as up to date. There is no dialog at
        // start or after the manual check, only the toast.
        stub.writeData("version.json", """{"version":"1.9.87","notes":[],"apk":""}""")
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        assertEquals(null, dialog())
        main.tabView<View>("MineFragment", R.id.btn_check_update).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_is_latest) }
        assertEquals(null, dialog())
    }

    @Test
    fun footerAdAndCarousel_fromServer_tapOpensTarget_footerCloses() {
        // There is a banner, a complete carousel ad, and a carousel ad whose image, video and
        // target are JSON nulls.
        stub.writeData("ads.json", """[
            {"id":1,"position":"banner","title":"b","image_url":"/img/b.png","target_url":"https://example.org/banner"},
            {"id":2,"position":"carousel","title":"c","image_url":"/img/c.png","target_url":"https://example.org/carousel"},
            {"id":3,"position":"carousel","title":"n","image_url":null,"video_url":null,"target_url":null}]""")
        val main = launch()
        // The footer bar becomes visible only after the banner ad has loaded.
        waitFor { main.binding.adFooterBar.visibility == View.VISIBLE }
        main.binding.adFooterImage.performClick()
        // A tap starts an activity whose data is the ad's target_url.
        assertEquals("https://example.org/banner", shadowOf(main).nextStartedActivity.dataString)

        val pager = main.tabView<ViewPager2>("StudyFragment", R.id.vp_ad)
        // Child 0 of a ViewPager2 is its RecyclerView, so this waits until at least one page has
        // been bound.
        waitFor { pager.visibility == View.VISIBLE && ((pager.getChildAt(0) as ViewGroup).childCount > 0) }
        // The ad with JSON nulls has no image, so the carousel holds one ad and shows no dots.
        assertEquals(View.GONE, main.tabView<View>("StudyFragment", R.id.ll_ad_dots).visibility)
        // fetchAds reads the JSON null image_url as an empty string.
        assertEquals("", BackendClient.fetchAds(stub.baseUrl, "carousel")!!.single { it.id == 3 }.imageUrl)
        (pager.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("https://example.org/carousel", shadowOf(main).nextStartedActivity.dataString)
        // The click is also reported to the server, which appends it to ad_clicks.jsonl.
        waitFor { stubFile("ad_clicks.jsonl").exists() }

        main.binding.adFooterClose.performClick()
        assertEquals(View.GONE, main.binding.adFooterBar.visibility)
        assertTrue(MainActivity.footerAdDismissedThisRun)
        // footerAdDismissedThisRun is static, so a second launch in the same run keeps the footer
        // hidden; MainTestBase clears the flag after the test.
        assertEquals(View.GONE, launch().binding.adFooterBar.visibility)   // stays closed for this run
    }

    /**
     * Counts ACTION_APPLY_STYLE broadcasts addressed to this package, so the style pushes caused
     * by one action can be counted before and after it.
     */
    private fun styleBroadcasts() = shadowOf(app).broadcastIntents
        .count { it.action == FloatingWindowService.ACTION_APPLY_STYLE && it.`package` == app.packageName }

    @Test
    fun appearanceAndMatchMode_savedAndSentToTheWindow() {
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        // Setting progress from code fires the SeekBar change listener, just as dragging does.
        main.tabView<SeekBar>("MineFragment", R.id.seek_alpha).progress = 50
        main.tabView<SeekBar>("MineFragment", R.id.seek_font).progress = 6
        main.tabView<ViewGroup>("MineFragment", R.id.container_bg_colors).getChildAt(1).performClick()
        // Progress 50 is saved as alpha 127, and font step 6 as size 18.
        assertEquals(127, AppPrefs.getBgAlpha(app))
        assertEquals(18, AppPrefs.getFontSize(app))
        assertEquals(Color.parseColor("#006C4C"), AppPrefs.getBgColor(app))
        // Alpha, font and background colour each send at least one style broadcast.
        assertTrue(styleBroadcasts() >= 3)

        val before = styleBroadcasts()
        // legacy holds the older settings views. The text colour and the match mode must each add
        // exactly one broadcast, as the before + 2 check requires.
        main.legacy.containerTextColors.getChildAt(1).performClick()
        assertEquals(Color.WHITE, AppPrefs.getTextColor(app))
        main.legacy.radioStrict.performClick()
        // Strict mode is stored as 0 and is applied to FloatingMatchConfig at once, not only on
        // the next start.
        assertEquals(0, AppPrefs.getFloatMatchMode(app))
        assertEquals(FloatingMatchConfig.Mode.STRICT, FloatingMatchConfig.mode)
        assertEquals(before + 2, styleBroadcasts())
        // FloatingMatchConfig keeps its mode outside the activity, so PREFER_LOCAL is set back for
        // the tests that follow.
        FloatingMatchConfig.setMode(FloatingMatchConfig.Mode.PREFER_LOCAL)
    }

    @Test
    fun floatingToggle_needsLogin_thenPermissionSetup_thenStartsWindow() {
        FloatingRecovery.failed("")
        // Without overlay permission, the logged-in tap must go to PermissionSetupActivity instead
        // of starting the window.
        ShadowSettings.setCanDrawOverlays(false)
        val main = launch()
        main.tabView<View>("StudyFragment", R.id.card_floating).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("登录"))
        // Logged out, the tap shows a login toast and moves away from the Study tab, which leaves
        // it hidden.
        assertTrue(main.tab("StudyFragment").isHidden)

        MemberPrefs.setLoggedIn(app, true)
        // Selecting the Study item shows that tab again before the second tap.
        main.binding.bottomNav.selectedItemId = R.id.nav_study
        main.tabView<View>("StudyFragment", R.id.card_floating).performClick()
        val setup = shadowOf(main).nextStartedActivityForResult
        assertEquals(PermissionSetupActivity::class.java.name, setup.intent.component!!.className)
        // start_after_setup asks for the window to start when setup comes back with RESULT_OK and
        // the same extra.
        assertTrue(setup.intent.getBooleanExtra("start_after_setup", false))

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(setup.intent, Activity.RESULT_OK, Intent().putExtra("start_after_setup", true))
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // the window never reports active here: after ~2 s the activity explains and offers the setup
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(texts(dialog()!!.window!!.decorView).any { it.contains("悬浮窗尚未显示") })

        // the window comes up late; back from 检查设置 the card offers to close it
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${QAAccessibilityService::class.java.name}")
        QAAccessibilityService.connected = true
        val window = Robolectric.buildService(FloatingWindowService::class.java).create()
        // button1 is the dialog's positive button. It opens setup for a result, and the
        // RESULT_CANCELED sent back makes the card refresh.
        dialog()!!.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val card = main.tab("StudyFragment").requireView()
        val cardTexts = { listOf(R.id.tv_floating_title, R.id.tv_floating_sub).map { card.findViewById<TextView>(it).text.toString() } }
        assertEquals(listOf("关闭悬浮搜题", "浮窗运行中，点此关闭"), cardTexts())
        // a tap turns it off; Android destroys the stopped service only afterwards
        card.findViewById<View>(R.id.card_floating).performClick()
        // The tap stops the service, and the card texts switch back at once, before the test
        // destroys the service.
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf("悬浮搜题", "权限已就绪，点此开启"), cardTexts())
        window.destroy()
        // connected is static, so it is reset for later tests.
        QAAccessibilityService.connected = false
    }
}

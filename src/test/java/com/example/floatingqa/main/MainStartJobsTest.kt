/*
 * Drives MainActivity through its start-up jobs under Robolectric, against the BackendStub server
 * set up in MainTestBase. The jobs are the privacy gate, which finishes the activity and opens
 * PrivacyPolicyActivity until consent is recorded; server pop-ups shown one after another and
 * reported as read; the ban screen and its retry; the open_mine and open_library extras; a shared
 * spreadsheet passed on to ImportBankActivity; and the saved member-usage queue. Each test first
 * seeds server files with stub.writeData, or member state with MemberPrefs and SharedPreferences.
 * It then starts the activity with launch and polls with waitFor until the background calls have
 * answered.
 */
package com.example.floatingqa.main

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.floatingqa.R
import com.example.floatingqa.ui.BannedActivity
import com.example.floatingqa.ui.ImportBankActivity
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.ui.MineFragment
import com.example.floatingqa.ui.PrivacyPolicyActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.MemberPrefs
import com.example.floatingqa.util.MemberUsage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start-up jobs of MainActivity: privacy gate, pop-ups, ban, intents, usage queue. */
@RunWith(RobolectricTestRunner::class)
class MainStartJobsTest : MainTestBase() {

    /**
     * The same gate intent is replayed twice, once to refuse and once to agree, so both branches
     * are checked from a single gated start.
     */
    @Test
    fun privacyGate_agreeOpensMain_disagreeClosesApp() {
        // Removing the acknowledged version undoes the setPrivacyAccepted call in MainTestBase,
        // and that is what makes the launch below go to the gate.
        app.getSharedPreferences("floating_qa_prefs", 0).edit().remove("privacy_ack_version").commit()
        // buildActivity is called directly rather than through launch, so this finishing activity
        // is not added to the controllers that stopBackend tears down.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val gate = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, gate.component!!.className)
        // EXTRA_GATE true marks the consent-required mode; opening the policy from the Mine tab
        // must leave it false.
        assertTrue(gate.getBooleanExtra(PrivacyPolicyActivity.EXTRA_GATE, false))

        // Disagree → confirm → the app closes.
        val refuse = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, gate).setup().get()
        // The button is found by its label, because buttons() walks the whole window tree.
        // Refusing first asks for confirmation, which alertPositive accepts.
        buttons(refuse.window.decorView).first { it.text == app.getString(R.string.privacy_disagree) }.performClick()
        alertPositive()
        assertTrue(refuse.isFinishing)
        // Refusing closes the screen without recording consent.
        assertFalse(AppPrefs.isPrivacyAccepted(app))

        // Agree → accepted, MainActivity starts and shows its tabs.
        val agree = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, gate).setup().get()
        buttons(agree.window.decorView).first { it.text == app.getString(R.string.privacy_agree) }.performClick()
        assertTrue(AppPrefs.isPrivacyAccepted(app))
        val next = shadowOf(agree).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Here launch is used, unlike above, so this activity is registered for teardown and
        // settled before the checks.
        val again = launch(next)
        assertFalse(again.isFinishing)
        // An attached StudyFragment shows that the activity set up its tabs instead of handing
        // over to the gate again.
        assertNotNull(again.supportFragmentManager.findFragmentByTag("StudyFragment"))
    }

    @Test
    fun mineTab_opensPrivacyPolicyForReading() {
        // open_mine makes MineFragment the selected tab before tabView looks up its button.
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        main.tabView<TextView>("MineFragment", R.id.btn_privacy_policy).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        // Opened from the Mine tab, the policy is for reading only, so the gate flag is absent and
        // reads as false.
        assertFalse(intent.getBooleanExtra(PrivacyPolicyActivity.EXTRA_GATE, false))
    }

    @Test
    fun startupPopups_shownInTurn_markedRead_nicknameSynced() {
        // The local nickname differs from the one in members.json, so the test can see the server
        // value replace it both in MemberPrefs and on screen.
        MemberPrefs.setOpenid(app, "mock_p1"); MemberPrefs.setLoggedIn(app, true); MemberPrefs.setNickname(app, "旧名")
        stub.writeData("members.json", """{"mock_p1":{"nickname":"服务器昵称"}}""")
        // There is one direct pop-up for this openid and one broadcast. The direct one must show
        // first, and the broadcast only after the first is closed.
        stub.writeData("popups.json", """{"user":[{"id":7,"openid":"mock_p1","title":"私信","content":"你好"}],
            "broadcast":[{"id":3,"title":"公告","content":"新题库上线"}]}""")
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        // Pop-ups are fetched in the background, so the test polls until a showing dialog exists.
        waitFor { dialog() != null }
        assertTrue(texts(dialog()!!.window!!.decorView).any { it.startsWith("私信") })
        dialog()!!.findViewById<View>(R.id.tv_popup_close).performClick()
        // This wait requires the broadcast title, not just any showing dialog.
        waitFor { dialog() != null && texts(dialog()!!.window!!.decorView).any { it.startsWith("公告") } }
        dialog()!!.findViewById<View>(R.id.tv_popup_close).performClick()
        // The server records reads in popup_reads.json, keyed by openid. Waiting for broadcast id
        // 3 to appear means the second close has been reported too.
        waitFor { stubFile("popup_reads.json").exists() && stubFile("popup_reads.json").readText().contains("3") }
        val reads = JSONObject(stubFile("popup_reads.json").readText()).getJSONObject("mock_p1")
        assertEquals(listOf(7), reads.getJSONArray("user").toList())
        assertEquals(listOf(3), reads.getJSONArray("broadcast").toList())
        assertEquals("服务器昵称", MemberPrefs.getNickname(app))
        assertEquals("服务器昵称", main.tabView<TextView>("MineFragment", R.id.tv_member_name).text.toString())
    }

    @Test
    fun bannedMember_seesBanScreen_retryLetsThemBackOnceLifted() {
        MemberPrefs.setOpenid(app, "mock_b1"); MemberPrefs.setLoggedIn(app, true)
        // The ban end lies far in the future, and the ban screen is expected to show it with the
        // 永久 prefix.
        stub.writeData("bans.json", """{"mock_b1":{"reason":"刷题作弊","until":"2099-12-31 00:00:00"}}""")
        launch()
        // BannedActivity is started from the application context, so the wait looks at the
        // application's queue of started activities rather than the activity's.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BannedActivity::class.java.name, started.component!!.className)
        val banned = Robolectric.buildActivity(BannedActivity::class.java, started).setup().get()
        assertEquals("刷题作弊", banned.findViewById<TextView>(R.id.tvBanReason).text.toString())
        assertTrue(banned.findViewById<TextView>(R.id.tvBanUntil).text.startsWith("永久"))

        // Retry while the ban still holds. Waiting for the button to be enabled again marks the
        // end of the check, after which the screen must still be open.
        banned.findViewById<Button>(R.id.btnBanRetry).performClick()
        waitFor { banned.findViewById<Button>(R.id.btnBanRetry).isEnabled }
        assertFalse(banned.isFinishing)

        // Moving the end into the past lifts the ban, so the next retry finishes BannedActivity.
        stub.writeData("bans.json", """{"mock_b1":{"reason":"刷题作弊","until":"2000-01-01 00:00:00"}}""")
        banned.findViewById<Button>(R.id.btnBanRetry).performClick()
        waitFor { banned.isFinishing }
    }

    @Test
    fun openMineAndOpenLibraryExtras_switchTabs() {
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        assertFalse(main.tab("MineFragment").isHidden)
        // deliver passes the second intent through onNewIntent of the running activity instead of
        // starting a new one.
        main.deliver(Intent(app, MainActivity::class.java).putExtra("open_library", true))
        assertFalse(main.tab("DiscoverFragment").isHidden)
        assertTrue(main.tab("MineFragment").isHidden)
        assertEquals(R.id.nav_discover, main.binding.bottomNav.selectedItemId)
        // The Mine fragment stays in fragmentMap under its nav id while hidden, so a tab switch
        // hides it rather than replacing it.
        assertTrue(main.fragmentMap[R.id.nav_mine] is MineFragment)
    }

    @Test
    fun sharedBankFile_goesToImportBankActivity() {
        // A content URI of a shared spreadsheet whose file name is not ASCII; the forwarded extra
        // must hold the URI string unchanged.
        val uri = Uri.parse("content://com.tencent.mm.files/题库.xlsx")
        val main = launch(Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java)
            .setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ImportBankActivity::class.java.name, next.component!!.className)
        // The URI goes on as a string list under import_uris, not as the intent data.
        assertEquals(arrayListOf(uri.toString()), next.getStringArrayListExtra("import_uris"))
    }

    @Test
    fun memberUsageQueue_restoredAtStart_andSentWithTheNextBatch() {
        // Reflection clears MemberUsage's private loaded flag, so the object reads the saved queue
        // from preferences again at the next start instead of keeping a queue it already holds.
        MemberUsage::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(MemberUsage, false)
        MemberPrefs.setOpenid(app, "mock_u1")
        // The nine saved events use the short keys t, v and ts, while the server lines are read
        // below under value, so the queue is converted when it is sent.
        val saved = JSONArray((1..9).map { JSONObject().put("t", "answer").put("v", "q$it").put("ts", "2026-01-01 00:00:00") })
        app.getSharedPreferences("member_usage", 0).edit().putString("member_usage_queue", saved.toString()).commit()
        launch()
        MemberUsage.record(app, "float_start")   // the 10th event triggers a flush
        // Each sent event becomes one line of usage.jsonl, so at least ten lines means the nine
        // restored events went out together with the new one.
        waitFor { stubFile("usage.jsonl").exists() && stubFile("usage.jsonl").readLines().size >= 10 }
        val values = stubFile("usage.jsonl").readLines().map { JSONObject(it).getString("value") }
        assertTrue(values.containsAll((1..9).map { "q$it" }))
    }

    /**
     * A depth-first walk that collects every Button in child order; views that are neither a
     * Button nor a ViewGroup add nothing.
     */
    private fun buttons(v: View): List<Button> = when {
        v is Button -> listOf(v)
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the positive button of the showing dialog, which may be an AppCompat or a platform
     * AlertDialog, then runs one settle round so the click's effects happen. It throws if no
     * dialog is showing.
     */
    private fun alertPositive() {
        val d = dialog()!!
        if (d is androidx.appcompat.app.AlertDialog) d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        else (d as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
    }

    /**
     * Reads a JSON array of ints into a Kotlin list so it can be compared with listOf.
     */
    private fun JSONArray.toList() = (0 until length()).map { getInt(it) }
}

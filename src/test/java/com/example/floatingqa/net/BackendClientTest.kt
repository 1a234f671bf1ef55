/*
 * Calls BackendClient directly against a new BackendStub server for each test. It checks both the
 * return values and what the server keeps in its data directory: member login, profile and ban
 * state, pop-ups and read marks, usage and answer logs, password checks, feedback, version checks
 * with a resumed APK download through UpdateDownloadService, the cloud bank cycle, OCR and AI
 * answers. Server behaviour is changed mid-test by rewriting its JSON files, and the last test
 * shows what each call returns when the server cannot be reached. tearDown resets BanGate and
 * AppState, because a banned profile fetch starts BannedActivity and fills BanGate.
 */
package com.example.floatingqa.net

import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.service.UpdateDownloadService
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.ui.BannedActivity
import com.example.floatingqa.util.BanGate
import com.example.floatingqa.util.UpdateDownloader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendClientTest {

    private lateinit var stub: BackendStub
    /**
     * A getter, so base always reads the current stub, including after a test replaces it.
     */
    private val base get() = stub.baseUrl

    @Before fun setUp() { stub = BackendStub.start() }

    @After fun tearDown() { stub.stop(); BanGate.reset(); AppState.reset() }

    @Test fun memberLoginThenProfileAndPopups() {
        assertTrue(BackendClient.memberLogin(serverUrl = base, openid = "mock_a1", nickname = "小明",
            deviceModel = "Pixel", osVersion = "14"))
        val profile = BackendClient.fetchProfileState(base, "mock_a1")!!
        assertFalse(profile.banned)
        assertEquals("小明", profile.nickname)
        // A member row the server lacks reads as an empty nickname (the caller then re-registers).
        assertEquals("", BackendClient.fetchProfileState(base, "mock_new")!!.nickname)

        stub.writeData("popups.json", """{"user":[{"id":1,"openid":"mock_a1","title":"你好","content":"欢迎"},
            {"id":2,"openid":"mock_b2","title":"别人的","content":"x"}],
            "broadcast":[{"id":7,"title":"公告","content":"维护通知"}]}""")
        // Only pop-ups for this openid come back, plus broadcasts, with the user ones first. The
        // mapped string uses the content for a broadcast and the title for a user pop-up.
        val popups = BackendClient.fetchPopup(base, "mock_a1")
        assertEquals(listOf("user:1:你好", "broadcast:7:维护通知"), popups.map { "${it.kind}:${it.id}:" + if (it.isBroadcast) it.content else it.title })
        // Marking user id 1 and broadcast 7 as read empties this member's list, while another
        // member still gets the broadcast.
        BackendClient.markPopupRead(base, "mock_a1", listOf(1), listOf(7))
        assertTrue(BackendClient.fetchPopup(base, "mock_a1").isEmpty())
        assertEquals(1, BackendClient.fetchPopup(base, "mock_b2").count { it.isBroadcast })

        // Usage events carry event_type, value, client_ts and seq; the session id is passed
        // separately and shows up in the stored line.
        val event = org.json.JSONObject().put("event_type", "answer").put("value", "q").put("client_ts", "2026-01-01 08:00:00").put("seq", 0)
        assertTrue(BackendClient.memberUsage(base, "mock_a1", listOf(event), "a1", "1.9.87", "s1"))
        BackendClient.answerLog(base, "mock_a1", "a1", "1.9.87",
            listOf(org.json.JSONObject().put("bank_source", "安全").put("q_type", "single").put("is_correct", 1)))
        // The contains check depends on the server writing a space after the colon.
        assertTrue(File(stub.dataDir, "usage.jsonl").readText().contains("\"session_id\": \"s1\""))
        assertTrue(File(stub.dataDir, "answer_log.jsonl").readText().contains("安全"))
    }

    @Test fun bannedProfileOpensBannedActivity() {
        val app = RuntimeEnvironment.getApplication()
        // BanGate is set up with the application, from whose context the banned fetch below starts
        // BannedActivity.
        BanGate.init(app)
        // Banned by device id, which the start-up check (2 arguments) takes from the mock openid.
        stub.writeData("bans.json", """{"dev9":{"reason":"违规分享","until":"2099-12-31 23:59:59"}}""")
        // dev8 has no entry in bans.json, so no activity is started.
        assertFalse(BackendClient.fetchProfileState(base, "mock_dev8")!!.banned)
        assertNull(shadowOf(app).nextStartedActivity)

        // A banned result starts BannedActivity and stores the reason and end in BanGate as a side
        // effect of the fetch itself.
        val state = BackendClient.fetchProfileState(base, "mock_dev9")!!
        assertTrue(state.banned)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BannedActivity::class.java.name, intent.component!!.className)
        assertEquals("违规分享", BanGate.reason)
        assertEquals("2099-12-31 23:59:59", BanGate.until)

        // A ban whose end lies in the past is lifted.
        stub.writeData("bans.json", """{"dev9":{"reason":"旧","until":"2020-01-01 00:00:00"}}""")
        // The three-argument form passes the device id explicitly instead of deriving it.
        assertFalse(BackendClient.fetchProfileState(base, "mock_dev9", "dev9")!!.banned)
    }

    @Test fun passwordSyncThenVerify() {
        // verify answers wrong for a password never synced, usage once it has been synced for that
        // device, and admin for a password listed in admins.json whatever the device.
        assertEquals("wrong", BackendClient.verify(base, "dev1", "8888"))
        assertTrue(BackendClient.syncPassword(base, "dev1", "8888", "车间平板"))
        assertEquals("usage", BackendClient.verify(base, "dev1", "8888"))
        assertTrue(BackendClient.verifyPassword(base, "dev1", "8888"))
        // A synced password belongs to its device, so dev2 still gets wrong.
        assertEquals("wrong", BackendClient.verify(base, "dev2", "8888"))
        // verifyPassword is the boolean form and is false for a password that was never synced.
        assertFalse(BackendClient.verifyPassword(base, "dev1", "1234"))
        stub.writeData("admins.json", """["root-pass"]""")
        assertEquals("admin", BackendClient.verify(base, "dev2", "root-pass"))
    }

    @Test fun feedbackIsKept() {
        assertTrue(BackendClient.submitFeedback(base, "悬浮窗有时不显示", "mock_a1", "a1", "1.9.87"))
        // Blank text is refused, so only one line is kept in feedback.jsonl.
        assertFalse(BackendClient.submitFeedback(base, "  ", "mock_a1", "a1", "1.9.87"))
        val kept = File(stub.dataDir, "feedback.jsonl").readLines()
        assertEquals(1, kept.size)
        assertTrue(kept[0].contains("悬浮窗有时不显示"))
    }

    @Test fun versionCheckThenRangedDownload() {
        // The pattern lets the resumed and the restarted file contents be told apart from the 3000
        // sevens written on disk.
        val apk = ByteArray(5000) { (it % 251).toByte() }
        File(stub.dataDir, "app-1.9.90.apk").writeBytes(apk)
        stub.writeData("version.json", """{"version":"1.9.90","notes":["修复闪退","新增云端题库"],"force":true,"apk":"app-1.9.90.apk"}""")

        val info = BackendClient.checkVersion(base, "1.9.87")!!
        assertTrue(info.hasUpdate)
        assertEquals("1.9.90", info.version)
        assertEquals(listOf("修复闪退", "新增云端题库"), info.notes)
        assertTrue(info.force)
        assertEquals(5000L, info.size)
        assertEquals("$base/download/app-1.9.90.apk", info.url)
        // Versions compare as numbers: as text, 1.9.100 would sort before 1.9.90 and report an
        // update.
        assertFalse(BackendClient.checkVersion(base, "1.9.100")!!.hasUpdate)

        // An interrupted download left 3000 bytes on disk: the service resumes with a Range request,
        // so the bytes already there are kept and only the rest comes from the server.
        val app = RuntimeEnvironment.getApplication()
        // This uses the same fallback to filesDir as when there is no external downloads
        // directory, so the partial file is where the service looks for it.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir, "floatingqa-v1.9.90.apk")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(3000) { 7 })
        val intent = Intent(app, UpdateDownloadService::class.java).setAction(UpdateDownloadService.ACTION_START)
            .putExtra(UpdateDownloadService.EXTRA_URL, info.url).putExtra(UpdateDownloadService.EXTRA_VERSION, info.version)
        /** Starts the service as the app does and waits until the download has ended. */
        fun download() {
            // UpdateDownloader is reset first, so the loop below does not stop on the Done state
            // left by the previous call.
            UpdateDownloader.reset()
            val service = Robolectric.buildService(UpdateDownloadService::class.java, intent).create().startCommand(0, 1)
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, idling the main looper so main-thread state updates run, until
            // Done or Failed.
            while (UpdateDownloader.state.value !is UpdateDownloader.State.Done && UpdateDownloader.state.value !is UpdateDownloader.State.Failed &&
                System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // The service is destroyed so the next call builds a new one.
            service.destroy()
        }
        download()
        assertEquals(UpdateDownloader.State.Done("1.9.90", file.absolutePath), UpdateDownloader.state.value)
        // The first 3000 bytes are the sevens kept on disk, and the rest are server bytes 3000 to
        // 4999, so only the missing range was fetched.
        assertTrue((ByteArray(3000) { 7 } + apk.copyOfRange(3000, 5000)).contentEquals(file.readBytes()))

        // The same version again, with the whole file already on disk: the server answers 416 to
        // the resume, and the download starts over instead of failing.
        download()
        assertEquals(UpdateDownloader.State.Done("1.9.90", file.absolutePath), UpdateDownloader.state.value)
        // Afterwards the whole file equals the served APK, so the kept prefix was replaced.
        assertTrue(apk.contentEquals(file.readBytes()))
    }

    @Test fun cloudUploadSearchDownloadRoundTrip() {
        // Logging in the owner first gives the server a nickname to show as the bank's owner.
        BackendClient.memberLogin(serverUrl = base, openid = "owner", nickname = "老王", deviceModel = "m", osVersion = "14")
        val items = listOf(
            QAItem(title = "瓦斯浓度达到多少必须停止作业？", answer = "B", type = "single", source = "煤矿安全", options = "A.0.5%|B.1.0%"),
            QAItem(title = "入井必须佩戴自救器。", answer = "对", type = "judge", source = "煤矿安全"),
        )
        // The arguments after items are visibility and tag; the private upload below leaves the
        // tag out.
        val up = BackendClient.cloudUpload(base, "owner", "煤矿安全", items, "public", "coal")
        assertTrue(up.ok)
        assertEquals("public", up.visibility)
        assertFalse(up.dedup)
        // Uploading the same bank again is reported as dedup.
        assertTrue(BackendClient.cloudUpload(base, "owner", "煤矿安全", items, "public", "coal").dedup)
        assertTrue(BackendClient.cloudUpload(base, "owner", "私藏", items.take(1), "private").ok)

        // Keyword search on page 1 with no tag, sorted by hot, finds only the public bank; the
        // private one never appears in public lists.
        val page = BackendClient.cloudListPublic(base, "煤矿", 1, "", "hot")!!
        assertEquals(1, page.total)
        val meta = page.items.single()
        assertEquals(listOf("煤矿安全", "2", "老王", "coal"), listOf(meta.name, meta.count.toString(), meta.owner, meta.tag))
        // An unused tag filter gives a total of zero.
        assertEquals(0, BackendClient.cloudListPublic(base, "", 1, "industry", "new")!!.total)

        val down = BackendClient.cloudDownload(base, "reader", meta.id)
        assertTrue(down.ok)
        assertEquals("煤矿安全", down.name)
        // The downloaded items are compared with the uploaded ones after setting id to 0.
        assertEquals(items.map { it.copy(id = 0) }, down.items)
        // The download by reader raised the download count to 1.
        assertEquals(1, BackendClient.cloudListPublic(base, "", 1, "coal", "hot")!!.items.single().downloads)

        val mine = BackendClient.cloudListMine(base, "owner")!!
        assertEquals(setOf("煤矿安全", "私藏"), mine.map { it.name }.toSet())
        val secret = mine.first { it.name == "私藏" }
        // Another member can neither download nor delete a private bank.
        assertFalse(BackendClient.cloudDownload(base, "reader", secret.id).ok)
        assertFalse(BackendClient.cloudDelete(base, "reader", secret.id))

        // cloudSetVisibility returns the new visibility; making the public bank private empties
        // the public list.
        assertEquals("private", BackendClient.cloudSetVisibility(base, "owner", meta.id, "private"))
        assertEquals(0, BackendClient.cloudListPublic(base, "", 1, "", "hot")!!.total)
        assertTrue(BackendClient.cloudDelete(base, "owner", secret.id))
        assertEquals(listOf("煤矿安全"), BackendClient.cloudListMine(base, "owner")!!.map { it.name })
    }

    @Test fun ocrOfChineseQuestion() {
        // Reads a photo of a Chinese question from the test resources. The OCR text must contain
        // the question, split out as one question that holds options A and D.
        val jpeg = javaClass.getResourceAsStream("/ocr/question_zh.jpg")!!.use { it.readBytes() }
        val result = BackendClient.ocr(base, jpeg)
        assertTrue(result.msg, result.ok)
        assertTrue(result.rawText, result.rawText.contains("中国的首都是哪里"))
        val q = result.questions.single()
        assertTrue(q.text, q.text.startsWith("1") && q.text.contains("A.北京") && q.text.contains("D.深圳"))
        // Ten arbitrary bytes are not an image, so ocrUpload gets an answer, but with ok false.
        assertFalse(BackendClient.ocrUpload(base, ByteArray(10))!!.ok)
    }

    @Test fun aiAnswerNamesTheStandIn() {
        val q = "1. 下列属于一氧化碳中毒症状的是\nA. 头痛\nB. 头痛、恶心、呕吐\nC. 无"
        // The lambda reports whether the session has been superseded; returning false keeps the
        // answer.
        val ans = BackendClient.aiAnswer(base, q, "mock_a1", "photo", { false }, null)!!
        assertTrue(ans.ok)
        assertEquals("B. 头痛、恶心、呕吐", ans.answer)
        assertEquals("stub-rule", ans.model)
        // askAi gives back only the answer text for the same question.
        assertEquals(ans.answer, BackendClient.askAi(base, q, "mock_a1", null, "photo"))
        // A session superseded while the request ran gives no answer.
        assertNull(BackendClient.aiAnswer(base, q, "mock_a1", "photo", { true }, null))

        // The daily quota ends with a message the caller maps to "ai_limit".
        stub.writeData("config.json", """{"ai_daily_limit":1}""")
        assertTrue(BackendClient.aiAnswer(base, q, "mock_q", "photo", { false }, null)!!.ok)
        val refused = BackendClient.aiAnswer(base, q, "mock_q", "photo", { false }, null)!!
        assertFalse(refused.ok)
        assertTrue(refused.msg.contains("次数"))
    }

    /**
     * The failure values differ by call: null for fetches, false for boolean actions, an empty
     * list for pop-ups and a not-ok result for uploads, while checkVersion throws.
     */
    @Test fun serverDownGivesTheCallersNullOrFalse() {
        val dead = stub.baseUrl
        stub.stop()
        assertNull(BackendClient.fetchProfileState(dead, "mock_a1"))
        assertFalse(BackendClient.memberLogin(serverUrl = dead, openid = "a", nickname = "n", deviceModel = "m", osVersion = "o"))
        assertTrue(BackendClient.fetchPopup(dead, "mock_a1").isEmpty())
        assertNull(BackendClient.verify(dead, "dev1", "8888"))
        assertFalse(BackendClient.syncPassword(dead, "dev1", "8888", "n"))
        assertNull(BackendClient.fetchAds(dead, "banner"))
        assertNull(BackendClient.ocrUpload(dead, ByteArray(1)))
        assertNull(BackendClient.aiAnswer(dead, "q", "o", "photo", { false }, null))
        assertNull(BackendClient.cloudListMine(dead, "owner"))
        assertFalse(BackendClient.cloudUpload(dead, "owner", "x", emptyList(), "private").ok)
        assertNotNull(runCatching { BackendClient.checkVersion(dead, "1.0") }.exceptionOrNull())
        // A new server is started so tearDown has a running stub to stop.
        stub = BackendStub.start()
    }
}

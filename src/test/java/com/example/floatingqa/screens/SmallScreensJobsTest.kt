package com.example.floatingqa.screens

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.example.floatingqa.R
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.ui.AdWebViewActivity
import com.example.floatingqa.ui.FeedbackActivity
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.ui.ShareActivity
import com.example.floatingqa.ui.ShareAnswerActivity
import com.example.floatingqa.ui.VideoGuideActivity
import com.example.floatingqa.util.AuthPrefs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Feedback, share poster, shared answer session, video guide and ad page (J37–J41) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmallScreensJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var stub: BackendStub

    @Before
    fun setUp() {
        stub = BackendStub.start()
        AuthPrefs.setServerUrl(app, stub.baseUrl)
    }

    @After
    fun tearDown() {
        stub.stop()
        AppState.reset()
    }

    private inline fun <reified T : AppCompatActivity> open(intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(T::class.java) else Robolectric.buildActivity(T::class.java, intent)).setup().get()

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AppCompatActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun AppCompatActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun AppCompatActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** Bounded wait that also lets the main looper's clock run (the host polls every 500 ms). */
    private fun waitTicking(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
    }

    @Test
    fun feedbackIsRefusedWithoutLoginAndBackCloses() {
        val a = open<FeedbackActivity>()
        assertTrue(a.shown(R.id.ll_login_tip))
        assertFalse(a.findViewById<View>(R.id.et_content).isEnabled)
        assertFalse(a.findViewById<View>(R.id.btn_submit).isEnabled)
        a.click(R.id.btn_back)
        assertTrue(a.isFinishing)
    }

    @Test
    fun feedbackCountsRefusesEmptyAndTooLongAndSendsToTheBackend() {
        AuthPrefs.setPasswordUnlocked(app)
        val a = open<FeedbackActivity>()
        assertFalse(a.shown(R.id.ll_login_tip))
        assertEquals("0/500", a.text(R.id.tv_counter))
        a.type(R.id.et_content, "   ")
        a.click(R.id.btn_submit)
        assertEquals("请先填写反馈内容", ShadowToast.getTextOfLatestToast())
        a.type(R.id.et_content, "字".repeat(501))
        assertEquals("501/500", a.text(R.id.tv_counter))
        a.click(R.id.btn_submit)
        assertEquals("500/500", ShadowToast.getTextOfLatestToast())
        val log = File(stub.dataDir, "feedback.jsonl")
        assertFalse(log.exists())

        a.type(R.id.et_content, "第 3 题答案有误")
        assertEquals("9/500", a.text(R.id.tv_counter))
        a.click(R.id.btn_submit)
        AppState.waitFor { a.isFinishing }
        assertEquals("感谢反馈，我们已收到", ShadowToast.getTextOfLatestToast())
        assertEquals("第 3 题答案有误", JSONObject(log.readLines().single()).getString("content"))
    }

    @Test
    fun posterIsShownSavedToTheGalleryAndSharedThroughAChooser() {
        val a = open<ShareActivity>()
        assertNotNull(a.findViewById<ImageView>(R.id.iv_poster).drawable)
        // Robolectric's media provider gives the first image row id 1; its bytes are caught here.
        val saved = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)

        a.click(R.id.btn_save)
        AppState.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("海报已保存到相册", ShadowToast.getTextOfLatestToast())
        a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE), null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(1L, c.getLong(0))
            assertEquals("image/png", c.getString(1))
        }
        assertEquals("PNG", String(saved.toByteArray(), 1, 3))

        a.click(R.id.btn_share)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享海报到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.floatingqa.fileprovider", uri.authority)
        a.click(R.id.btn_back)
        assertTrue(a.isFinishing)
    }

    @Test
    fun guestSendsAQuestionByCodeAndTheHostAnswersItFromTheBanks() {
        Repository.init(app)
        AppState.awaitStartup()
        runBlocking {
            Repository.importBank(listOf(QAItem(title = "中国的首都是哪里？", answer = "A. 北京", source = "共享测试库")), emptyList(), 0)
            Repository.loadIntoStore()
        }
        // the device's app list shows both entries; the app's own launch intent stays MainActivity
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entries = app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo }
        assertEquals(listOf(MainActivity::class.java.name, ShareAnswerActivity::class.java.name), entries.map { it.name })
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        assertEquals("共享答题", entries[1].loadLabel(app.packageManager).toString())
        val host = open<ShareAnswerActivity>(launcher.setClassName(app.packageName, entries[1].name))
        waitTicking { host.text(R.id.tv_code).length == 8 }
        val code = host.text(R.id.tv_code)

        val guest = open<ShareAnswerActivity>()
        guest.click(R.id.btn_mode_guest)
        assertTrue(guest.shown(R.id.group_guest))
        guest.type(R.id.et_session_code, code.lowercase())
        guest.type(R.id.et_question, "中国的首都是哪里？")
        guest.click(R.id.btn_send)
        AppState.waitFor { guest.text(R.id.tv_guest_status) == "已发送，等待伙伴查看答案" }

        waitTicking { host.shown(R.id.card_answer) }
        assertEquals("中国的首都是哪里？", host.text(R.id.tv_answer_title))
        assertEquals("A. 北京", host.text(R.id.tv_answer_text))
        host.click(R.id.btn_close_session)
        AppState.waitFor { host.isFinishing }
        guest.type(R.id.et_question, "再来一题")
        guest.click(R.id.btn_send)
        AppState.waitFor { guest.text(R.id.tv_guest_status) == "会话已结束" }

        // A new host's code: the guest joins that session and the question reaches it.
        val second = open<ShareAnswerActivity>()
        waitTicking { second.text(R.id.tv_code).length == 8 }
        guest.type(R.id.et_session_code, second.text(R.id.tv_code))
        guest.click(R.id.btn_send)
        AppState.waitFor { guest.text(R.id.tv_guest_status) == "已发送，等待伙伴查看答案" }
        waitTicking { second.text(R.id.tv_host_status).contains("再来一题") }
    }

    @Test
    fun aWrongSessionCodeIsRefused() {
        val guest = open<ShareAnswerActivity>()
        guest.click(R.id.btn_mode_guest)
        guest.type(R.id.et_session_code, "ABC")
        guest.type(R.id.et_question, "题目")
        guest.click(R.id.btn_send)
        assertEquals("会话码应为 8 位", guest.text(R.id.tv_guest_status))
        guest.type(R.id.et_session_code, "ZZZZ9999")
        guest.click(R.id.btn_send)
        AppState.waitFor { guest.text(R.id.tv_guest_status) == "会话不存在或已结束" }
        assertTrue(guest.findViewById<View>(R.id.btn_send).isEnabled)
    }

    @Test
    fun videoGuidePlaysTheServersVideoAndRetriesAfterAnError() {
        val a = open<VideoGuideActivity>()
        val video = a.findViewById<VideoView>(R.id.video_view)
        val url = "${stub.baseUrl}/videos/how-to-use.mp4"
        assertEquals(url, shadowOf(video).videoURIString)
        assertEquals("video/mp4", (URL(url).openConnection() as HttpURLConnection).contentType)
        assertTrue(a.shown(R.id.tv_loading))

        shadowOf(video).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(a.shown(R.id.ll_error))
        assertFalse(a.shown(R.id.tv_loading))
        a.click(R.id.btn_retry)
        assertFalse(a.shown(R.id.ll_error))
        assertTrue(a.shown(R.id.progress))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(url) })
        assertFalse(a.shown(R.id.progress))
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
    }

    @Test
    fun adPageOpensTheUrlItIsGiven() {
        val url = "${stub.baseUrl}/api/health"
        val a = open<AdWebViewActivity>(Intent(app, AdWebViewActivity::class.java).putExtra("url", url))
        val web = a.findViewById<WebView>(R.id.web_view)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        a.click(R.id.btn_close)
        assertTrue(a.isFinishing)
    }
}

/*
 * Drives PhotoAnswerActivity end to end under Robolectric. Each test points the ImageCapture frame
 * property at a JPEG on disk and starts a BackendStub server that AuthPrefs points at. It seeds
 * the repository with one question, then clicks buttons and polls the status line, the result card
 * and MatchTelemetry. setUp must finish before any activity opens, because open() runs the whole
 * create/start/resume chain at once. tearDown undoes everything in reverse, including the frame
 * property and shared AppState, so nothing leaks into the next test.
 */
package com.example.floatingqa.photo

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.camera.core.ImageCapture
import com.example.floatingqa.R
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.service.FloatingWindowService
import com.example.floatingqa.telemetry.MatchTelemetry
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.ui.PhotoAnswerActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.PhotoModePrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/**
 * Photo answer (J16) through the real PhotoAnswerActivity: the camera stand-in delivers a JPEG of a
 * Chinese question, the backend stand-in reads it with its OCR and answers AI questions.
 * Native graphics: the activity hashes and re-encodes the JPEG before upload.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoAnswerJobsTest {
    /**
     * The Robolectric application, shared by the prefs, the repository and the frame files written
     * to filesDir.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var stub: BackendStub
    /**
     * Null until a test builds an activity, so tearDown only unwinds activities that were actually
     * created.
     */
    private var ctl: ActivityController<PhotoAnswerActivity>? = null
    private var windowCtl: ServiceController<FloatingWindowService>? = null
    /**
     * Resolved from test resources. The !! fails the whole class at construction if the resource
     * is missing. It is both the default frame and the source image for shiftedQuestion.
     */
    private val question = File(javaClass.getResource("/ocr/question_zh.jpg")!!.toURI())

    @Before
    fun setUp() {
        stub = BackendStub.start()
        AuthPrefs.setServerUrl(app, stub.baseUrl)
        AuthPrefs.setPasswordUnlocked(app)
        // The CAMERA permission is granted before any activity exists, since setup() in open()
        // resumes the activity immediately.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The capture reads whatever file path this property holds. Clearing it, as the last
        // failure test does, makes capture fail.
        frame(question)
        Repository.init(app)
        // The bank is seeded only after startup has finished, so the seeded question is what the
        // matcher sees.
        AppState.awaitStartup()
        bank(CAPITAL)
        // Cleared so that the telemetry sizes counted in the auto-mode test start from zero.
        MatchTelemetry.clear(app)
    }

    @After
    fun tearDown() {
        // The safe-call chain follows the lifecycle order pause, stop, destroy, and does nothing
        // when no activity was built.
        ctl?.pause()?.stop()?.destroy()
        windowCtl?.destroy()
        // Without this, a frame set by one test, or a deleted temp file, would be what the next
        // test's camera returns.
        System.clearProperty(ImageCapture.FRAME_PROPERTY)
        stub.stop()
        AppState.reset()
    }

    /**
     * This replaces the whole bank. It clears, imports the given items, then loads them into the
     * store the matcher reads. runBlocking is used because these repository calls are suspend
     * functions.
     */
    private fun bank(vararg items: QAItem) = runBlocking {
        Repository.clear()
        Repository.importBank(items.toList(), emptyList(), 0)
        Repository.loadIntoStore()
    }

    private fun frame(f: File) { System.setProperty(ImageCapture.FRAME_PROPERTY, f.path) }

    /**
     * The final idle drains work posted to the main looper during setup, so the initial status
     * text is already set when this returns.
     */
    private fun open(): PhotoAnswerActivity {
        ctl = Robolectric.buildActivity(PhotoAnswerActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return ctl!!.get()
    }

    private fun PhotoAnswerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PhotoAnswerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PhotoAnswerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** A JPEG made from the question photo with a black band above it: another scene, same text. */
    private fun shiftedQuestion(): File {
        // Decodes the resource JPEG so that it can be redrawn onto a larger canvas.
        val src = question.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Twice the source height: the top half stays black and the photo is drawn into the bottom
        // half.
        val bmp = Bitmap.createBitmap(src.width, src.height * 2, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.BLACK); drawBitmap(src, 0f, src.height.toFloat(), null) }
        // The same file name is overwritten on every call, and it is JPEG-encoded at quality 90.
        return File(app.filesDir, "shifted.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    private fun whiteFrame(): File {
        // A uniformly white 640×180 image, which gives OCR no text to find.
        val bmp = Bitmap.createBitmap(640, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        return File(app.filesDir, "white.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    @Test
    fun studyCardOpensItAndWithoutLoginItSendsToMine() {
        // Locks the password again after setUp unlocked it, and accepts privacy so MainActivity's
        // camera card is reachable.
        AuthPrefs.setPasswordUnlocked(app, false)
        AppPrefs.setPrivacyAccepted(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.card_camera).performClick()
        // nextStartedActivity removes the intent from the queue, and the same intent is then used
        // to build the photo activity.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PhotoAnswerActivity::class.java.name, started.component!!.className)

        ctl = Robolectric.buildActivity(PhotoAnswerActivity::class.java, started).setup()
        assertEquals("请先登录后再使用", ShadowToast.getTextOfLatestToast())
        val toMine = shadowOf(ctl!!.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMine.component!!.className)
        assertTrue(toMine.getBooleanExtra("open_mine", false))
        // Finishing is only checked after 100 ms of looper time, so the finish happens after the
        // redirect rather than inside setup().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(ctl!!.get().isFinishing)
    }

    @Test
    fun manualPhotoOfABankQuestionShowsItsAnswerAlsoInTheFloatingWindowThenCloses() {
        // The floating window service is created before the capture so the answer can also be
        // pushed into its overlay.
        windowCtl = Robolectric.buildService(FloatingWindowService::class.java).create()
        val a = open()
        assertEquals("对准题目，点击下方拍照", a.text(R.id.tv_status))
        a.click(R.id.btn_capture)
        // Polled because capture, upload and matching finish off the main thread.
        AppState.waitFor { a.shown(R.id.card_result) }
        assertEquals("中国的首都是哪里？", a.text(R.id.tv_result_title))
        assertEquals("A", a.text(R.id.tv_answer))
        // The badge stays hidden because the answer came from the bank, not from AI.
        assertFalse(a.shown(R.id.tv_ai_badge))
        assertEquals("已出答案，对准下一题再拍", a.text(R.id.tv_status))
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Picks the most recently added window view that contains the fw_answer field.
        val window = Shadow.extract<ShadowWindowManagerImpl>(wm).views.last { it.findViewById<View>(R.id.fw_answer) != null }
        assertTrue(window.findViewById<TextView>(R.id.fw_answer).text.contains("A"))
        a.click(R.id.btn_close)
        assertTrue(a.isFinishing)
    }

    @Test
    fun autoModeSkipsAnUnchangedFrameAndAnswersANewOne() {
        PhotoModePrefs.setAutoMode(app, true)
        val a = open()
        assertEquals("模式：自动连拍", a.text(R.id.btn_mode))
        // 1500 ms of looper time lets the auto timer fire the first capture round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))      // first round
        AppState.waitFor { a.text(R.id.tv_status) == "已出答案，等待翻页…" }
        // Telemetry gains one entry per round that produced an answer, which is how the test
        // counts uploads.
        AppState.waitFor { MatchTelemetry.snapshot(app).size == 1 }
        assertEquals("A", a.text(R.id.tv_answer))

        // Another timer tick starts a round on the same frame, so the status shows recognition in
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))      // same scene again
        assertEquals("识别中…", a.text(R.id.tv_status))
        val end = System.currentTimeMillis() + 3000
        // Three real seconds of draining the looper. If the unchanged frame had been uploaded, the
        // status and the telemetry count would both have moved on.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals("识别中…", a.text(R.id.tv_status))                         // not uploaded
        assertEquals(1, MatchTelemetry.snapshot(app).size)

        // The same text in a different image, so the round treats it as a new scene and uploads
        // it.
        frame(shiftedQuestion())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))      // a new scene
        AppState.waitFor { MatchTelemetry.snapshot(app).size == 2 }
        AppState.waitFor { a.text(R.id.tv_status) == "已出答案，等待翻页…" }
        assertEquals("auto", MatchTelemetry.snapshot(app).last().mode)

        // The page is left while a round is in flight: that round ends, and no next one starts
        // until the page is back.
        frame(question)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("识别中…", a.text(R.id.tv_status))
        // Pausing while a round is in flight: the round still completes, which shows up as a third
        // telemetry entry.
        ctl!!.pause()
        AppState.waitFor { MatchTelemetry.snapshot(app).size == 3 && a.text(R.id.tv_status) == "已出答案，等待翻页…" }
        // Three seconds while paused start no new round, so the answered status stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals("已出答案，等待翻页…", a.text(R.id.tv_status))
        // After resume, half a second is enough for a new round to begin.
        ctl!!.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("识别中…", a.text(R.id.tv_status))
    }

    @Test
    fun questionMissingFromBanksIsAnsweredByAiOnlyWhenAiIsOn() {
        // Replaces the bank with an unrelated question, so the photo's question finds no match.
        bank(QAItem(title = "长江是中国最长的河流吗？", answer = "正确", source = "拍照测试库"))
        // Writes a daily AI limit of 100 into the server's config.
        stub.writeData("config.json", """{"ai_daily_limit": 100}""")
        // This server-side usage file must not exist while AI is off, which proves that no AI
        // request was made.
        val aiUse = File(stub.dataDir, "ai_usage.json")
        val a = open()
        assertEquals("AI：关", a.text(R.id.btn_ai_toggle))
        a.click(R.id.btn_capture)
        AppState.waitFor { a.text(R.id.tv_status) == "题库未匹配到，可打开 AI 联网查询" }
        assertFalse(a.shown(R.id.card_result))
        assertFalse(aiUse.exists())

        a.click(R.id.btn_ai_toggle)
        assertEquals("AI：开", a.text(R.id.btn_ai_toggle))
        a.click(R.id.btn_capture)
        AppState.waitFor { a.shown(R.id.card_result) }
        assertEquals("AI 参考答案", a.text(R.id.tv_result_title))
        // Expects one option letter A to D, a dot, a space, then some text.
        assertTrue(a.text(R.id.tv_answer).matches(Regex("[A-D]\\. \\S.*")))   // the stand-in's rule picks an option
        assertEquals("AI 已给出参考答案，对准下一题再拍", a.text(R.id.tv_status))
        assertTrue(a.shown(R.id.tv_ai_badge))
        // The usage file now records one AI call.
        assertTrue(aiUse.readText().contains(": 1"))
    }

    @Test
    fun noServerOcrFailureAndNoCameraFrameAreReportedInTheStatus() {
        // Port 1 on loopback refuses connections, so the upload fails and the status shows the
        // recognition failure.
        AuthPrefs.setServerUrl(app, "http://127.0.0.1:1")
        val a = open()
        a.click(R.id.btn_capture)
        AppState.waitFor { a.text(R.id.tv_status) == "识别失败，请重试" }

        AuthPrefs.setServerUrl(app, stub.baseUrl)
        // Blanking the status forces the next wait to see a freshly written failure, not the one
        // left by the previous capture.
        a.findViewById<TextView>(R.id.tv_status).text = ""
        frame(whiteFrame())                                                   // nothing to read
        a.click(R.id.btn_capture)
        AppState.waitFor { a.text(R.id.tv_status) == "识别失败，请重试" }
        assertFalse(a.shown(R.id.card_result))

        System.clearProperty(ImageCapture.FRAME_PROPERTY)                     // no frame at all
        a.click(R.id.btn_capture)
        // With no frame configured the capture itself errors, and the status embeds
        // ImageCapture.ERROR_CAPTURE_FAILED.
        AppState.waitFor { a.text(R.id.tv_status) == "拍摄失败：${ImageCapture.ERROR_CAPTURE_FAILED}" }
        assertEquals("拍摄失败", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        /**
         * Options are separated by newlines and the answer is the bare letter A. This is the item
         * a successful match displays.
         */
        val CAPITAL = QAItem(title = "中国的首都是哪里？", answer = "A", options = "A.北京\nB.上海\nC.广州\nD.深圳", source = "拍照测试库")
    }
}

package com.example.floatingqa.service

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.example.floatingqa.R
import com.example.floatingqa.data.CaptureBankWriter
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.FloatDiag
import com.example.floatingqa.util.FloatingRecovery
import com.example.floatingqa.util.MemberPrefs
import kotlinx.coroutines.runBlocking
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The floating answer window (J6, J8–J15): the real QAAccessibilityService is fed window trees and
 * events as the platform would; the answers are read back from the overlay FloatingWindowService added.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var a11yCtl: ServiceController<QAAccessibilityService>? = null
    private var windowCtl: ServiceController<FloatingWindowService>? = null
    private var stub: BackendStub? = null
    private val a11y get() = a11yCtl!!.get()

    @Before
    fun setUp() {
        AuthPrefs.setPasswordUnlocked(app)
        Repository.init(app)
        runBlocking {
            Repository.clear()
            Repository.importBank(BANK, emptyList(), 0)
            Repository.loadIntoStore()
        }
    }

    @After
    fun tearDown() {
        windowCtl?.destroy()
        a11yCtl?.destroy()
        idle()
        stub?.stop()
        MemberPrefs.clearSession(app)
        AppState.reset()
    }

    // ---------- the platform side ----------

    private fun connectA11y() {
        a11yCtl = Robolectric.buildService(QAAccessibilityService::class.java).create()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
    }

    private fun openWindow() {
        windowCtl = Robolectric.buildService(FloatingWindowService::class.java).create()
        idle()
    }

    /** Puts [lines] on screen as the practice app's window and sends the event the platform would. */
    private fun screen(vararg lines: String, type: Int = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
        val root = AccessibilityNodeInfo.obtain().apply { setVisibleToUser(true); packageName = PRACTICE }
        for (l in lines) {
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = l; setVisibleToUser(true); packageName = PRACTICE })
        }
        Shadow.extract<ShadowAccessibilityService>(a11y).setRootInActiveWindow(root)
        event(PRACTICE, type, "android.widget.FrameLayout")
    }

    private fun event(pkg: String, type: Int, cls: String) {
        a11y.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = pkg; className = cls })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; window answer=${text(R.id.fw_answer)}")
    }

    // ---------- the window, read back from WindowManager ----------

    private fun window(): View {
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.last { it.findViewById<View>(R.id.fw_answer) != null }
    }

    private fun text(id: Int): String = window().findViewById<TextView>(id).text.toString()

    private fun answerShows(part: String) = text(R.id.fw_answer).contains(part)

    // ---------- jobs ----------

    @Test
    fun questionsInARowAreAnsweredWithBankAndTickedLetters() {
        connectA11y(); openWindow()
        assertEquals("监控中…未匹配到答案", text(R.id.fw_answer))

        screen("单选题", "进度：3/20", "3. 安全生产的方针是什么？", "A. 安全第一、预防为主、综合治理", "B. 生产优先", "C. 效益第一", "D. 以上都不对", "下一题")
        waitUntil("single answer") { answerShows("✓ A. 安全第一") }
        assertEquals("题库：安全生产题库", text(R.id.fw_drag_title))
        assertEquals("第 3 题", text(R.id.fw_qno))
        assertTrue(text(R.id.fw_answer).contains("  B. 生产优先"))

        screen("多选题", "进度：4/20", "4. 下列属于个人防护用品的有哪些？", "A. 安全帽", "B. 安全带", "C. 手机", "D. 防护手套", "下一题")
        waitUntil("multiple answer") { answerShows("✓ D. 防护手套") }
        assertTrue(answerShows("✓ A. 安全帽") && answerShows("✓ B. 安全带") && answerShows("  C. 手机"))
        assertEquals("第 4 题", text(R.id.fw_qno))

        screen("判断题", "进度：5/20", "5. 发现火灾应立即拨打119报警。", "对", "错", "下一题")
        waitUntil("true/false answer") { answerShows("✓ A. 对") }
        assertTrue(answerShows("  B. 错"))
        assertEquals("第 5 题", text(R.id.fw_qno))
    }

    @Test
    fun aiAnswersAMissingQuestionOnlyWhenOnAndCachesIt() {
        stub = BackendStub.start()
        AuthPrefs.setServerUrl(app, stub!!.baseUrl)
        MemberPrefs.setOpenid(app, "u_float"); MemberPrefs.setLoggedIn(app, true)
        connectA11y(); openWindow()
        val requests = FloatDiag.counter("ai_request")
        screen("单选题", "6. 灭火器压力表指针在哪个区域表示压力正常？", "A. 绿色区域", "B. 红色区域", "C. 黄色区域")
        waitUntil("local miss") { text(R.id.fw_answer) == "监控中…未匹配到答案" && text(R.id.fw_qno) == "第 6 题" }
        assertEquals("AI：关", text(R.id.fw_ai_toggle))
        assertEquals(requests, FloatDiag.counter("ai_request"))

        window().findViewById<View>(R.id.fw_ai_toggle).performClick()
        assertEquals("AI：开", text(R.id.fw_ai_toggle))
        waitUntil("AI answer") { answerShows("答案：A. 绿色区域") }
        assertEquals("AI 生成 · 仅供参考", text(R.id.fw_drag_title))
        assertTrue(answerShows("识别模型：stub-rule"))
        assertEquals(requests + 1, FloatDiag.counter("ai_request"))
        val log = java.io.File(stub!!.dataDir, "answer_log.jsonl")
        waitUntil("answer log") { log.exists() && log.readText().contains("AI 兜底") }
        assertTrue(log.readText().contains("\"source\": \"float\""))

        // The backend is gone: the same question again (tap to retry) comes from the cache.
        stub!!.stop(); stub = null
        val cacheHits = FloatDiag.counter("ai_cache")
        window().findViewById<View>(R.id.fw_answer).performClick()
        waitUntil("cached answer") { FloatDiag.counter("ai_cache") == cacheHits + 1 && answerShows("答案：A. 绿色区域") }
        assertEquals(requests + 1, FloatDiag.counter("ai_request"))

        // AI off again: the window goes back to a plain miss.
        window().findViewById<View>(R.id.fw_ai_toggle).performClick()
        waitUntil("miss after AI off") { text(R.id.fw_answer) == "监控中…未匹配到答案" }
    }

    @Test
    fun tapOnAnswerRetriesTheSearch() {
        connectA11y(); openWindow()
        screen("单选题", "9. 企业安全生产的第一责任人是谁？", "A. 主要负责人", "B. 安全员", "C. 班组长")
        waitUntil("miss") { text(R.id.fw_qno) == "第 9 题" }
        assertEquals("监控中…未匹配到答案", text(R.id.fw_answer))
        // The bank gains the question while the screen stays as it is.
        runBlocking {
            Repository.insertAll(listOf(QAItem(title = "企业安全生产的第一责任人是谁？", answer = "A", type = "单选", source = "补充题库", options = "主要负责人||||安全员||||班组长")))
            Repository.loadIntoStore()
        }
        window().findViewById<View>(R.id.fw_answer).performClick()
        waitUntil("answer after retry") { answerShows("✓ A. 主要负责人") }
        assertEquals("题库：补充题库", text(R.id.fw_drag_title))
    }

    @Test
    fun wrongAnswerRevealCanBeCapturedOnceIntoCaptureBank() {
        connectA11y(); openWindow()
        val capture = window().findViewById<TextView>(R.id.fw_capture)
        screen("7. 我国规定的安全电压一般是多少伏以下？", "A. 36V", "B. 110V", "C. 220V", "D. 380V", "回答错误", "我的作答：B", "本题正确答案：A")
        waitUntil("capture button") { capture.visibility == View.VISIBLE }
        capture.performClick()
        waitUntil("saved toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.capture_saved) }
        val rows = runBlocking { Repository.getAllBySource(CaptureBankWriter.SOURCE) }
        assertEquals(1, rows.size)
        assertTrue(rows[0].title.contains("安全电压") && rows[0].answer == "A")

        // Past the writer's 2.5 s debounce: the bank itself refuses the same question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        ShadowToast.reset()
        capture.performClick()
        waitUntil("duplicate toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.capture_duplicate) }
        assertEquals(1, runBlocking { Repository.getAllBySource(CaptureBankWriter.SOURCE) }.size)

        // A page without a wrong reveal hides the button again.
        screen("8. 普通题目内容在这里显示出来吧？", "A. 甲", "B. 乙")
        waitUntil("button hidden") { capture.visibility == View.GONE }

        // Six options with answer F: option F of a choice question, not 错.
        screen("9. 下列哪种颜色表示禁止？", "A. 蓝色", "B. 黄色", "C. 绿色", "D. 白色", "E. 黑色", "F. 红色", "回答错误", "我的作答：A", "本题正确答案：F")
        waitUntil("capture button") { capture.visibility == View.VISIBLE }
        capture.performClick()
        waitUntil("second row") { runBlocking { Repository.getAllBySource(CaptureBankWriter.SOURCE) }.size == 2 }
        val six = runBlocking { Repository.getAllBySource(CaptureBankWriter.SOURCE) }.single { it.title.contains("禁止") }
        assertEquals(listOf("F", "单选", 6), listOf(six.answer, six.type, six.options!!.split("||||").size))
    }

    @Test
    fun longPressOnTitleCopiesDiagnostics() {
        connectA11y(); openWindow()
        screen("单选题", "3. 安全生产的方针是什么？", "A. 安全第一、预防为主、综合治理", "B. 生产优先")
        waitUntil("answer") { answerShows("✓ A.") }
        assertTrue(window().findViewById<View>(R.id.fw_drag_title).performLongClick())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("浮窗诊断") && clip.contains("===== RAW =====\n单选题\n3. 安全生产的方针是什么？"))
        assertTrue(clip.contains("question="))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已复制诊断文本"))

        // The title is also the drag handle: pressing it and moving moves the window.
        val params = window().layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        val title = window().findViewById<View>(R.id.fw_drag_title)
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        title.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        title.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 40f, 30f, 0))
        val moved = window().layoutParams as WindowManager.LayoutParams
        assertEquals(x + 30 to y + 20, moved.x to moved.y)
    }

    @Test
    fun windowHidesInOwnAppAndShowsInPracticeApp() {
        connectA11y(); openWindow()
        event(app.packageName, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.floatingqa.ui.MainActivity")
        idle()
        assertEquals(View.INVISIBLE, window().visibility)
        screen("单选题", "3. 安全生产的方针是什么？", "A. 安全第一、预防为主、综合治理", "B. 生产优先", type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        idle()
        assertEquals(View.VISIBLE, window().visibility)

        // Hidden twice before it is shown again: it comes back opaque, not fully transparent.
        FloatingController.setHidden(app, true); FloatingController.setHidden(app, true); idle()
        assertEquals(0f, window().alpha)
        FloatingController.setHidden(app, false); idle()
        assertEquals(View.VISIBLE to 1f, window().visibility to window().alpha)
    }

    @Test
    fun connectingRestoresAWantedWindowAndCloseButtonStopsIt() {
        AppPrefs.setFloatingWanted(app, true)
        AuthPrefs.setServerUrl(app, "http://127.0.0.1:9")
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.floatingqa/com.example.floatingqa.service.QAAccessibilityService")
        SystemClock.sleep(4000) // past any earlier start's throttle
        connectA11y()
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingWindowService::class.java.name, started?.component?.className)

        openWindow()
        assertTrue(FloatingController.isActive())
        val notification = shadowOf(windowCtl!!.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_notif, notification.smallIcon.resId)
        val close = window().findViewById<View>(R.id.fw_close)
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        close.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertFalse(AppPrefs.isFloatingWanted(app))
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertFalse(FloatingRecovery.restore(app, "test"))
    }

    @Test
    fun appearanceAndMatchModeApplyToTheRunningWindow() {
        connectA11y(); openWindow()
        AppPrefs.setFontSize(app, 20)
        app.sendBroadcast(Intent(FloatingWindowService.ACTION_APPLY_STYLE).setPackage(app.packageName))
        idle()
        assertEquals(20f * app.resources.displayMetrics.scaledDensity, window().findViewById<TextView>(R.id.fw_answer).textSize, 0.01f)

        // An OCR-like misread of a bank title: found by the fuzzy fallback of 「本地优先」 only.
        val misread = arrayOf("单选题", "3. 安全生产的方计是什么呢", "A. 安全第一、预防为主、综合治理", "B. 生产优先", "C. 效益第一", "D. 以上都不对")
        screen(*misread)
        waitUntil("fuzzy hit") { answerShows("✓ A. 安全第一") }

        AppPrefs.setFloatMatchMode(app, 0)
        FloatingController.applyFloatingMatchConfig()
        window().findViewById<View>(R.id.fw_answer).performClick()
        waitUntil("strict miss") { text(R.id.fw_answer) == "监控中…未匹配到答案" }
        AppPrefs.setFloatMatchMode(app, 1)
    }

    @Test
    fun pictureOnlyQuestionWithoutScreenshotAccessAsksToRestartService() {
        connectA11y(); openWindow()
        Shadow.extract<ShadowAccessibilityService>(a11y).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS)
        val shots = FloatDiag.counter("ocr")
        screen("进度：2/10", "2.", "A.", "B.", "下一题")
        waitUntil("restart hint") { text(R.id.fw_hint) == app.getString(R.string.ocr_need_restart) }
        assertEquals(shots + 1, FloatDiag.counter("ocr"))
        assertEquals("第 2 题", text(R.id.fw_qno))
    }

    @Test
    fun tapWithoutAccessibilityOpensPermissionWizard() {
        openWindow()
        assertTrue(text(R.id.fw_answer).startsWith("⚠ 无障碍服务未连接"))
        window().findViewById<View>(R.id.fw_answer).performClick()
        assertEquals("com.example.floatingqa.ui.PermissionSetupActivity", shadowOf(app).nextStartedActivity.component?.className)
    }

    companion object {
        private const val PRACTICE = "com.practice.exam"
        private val BANK = listOf(
            QAItem(title = "安全生产的方针是什么？", answer = "A", type = "单选", source = "安全生产题库",
                options = "安全第一、预防为主、综合治理||||生产优先||||效益第一||||以上都不对"),
            QAItem(title = "下列属于个人防护用品的有哪些？", answer = "ABD", type = "多选", source = "安全生产题库",
                options = "安全帽||||安全带||||手机||||防护手套"),
            QAItem(title = "发现火灾应立即拨打119报警。", answer = "对", type = "判断", source = "安全生产题库", options = "对||||错"),
        )
    }
}

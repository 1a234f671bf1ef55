/*
 * Runs a foreground service that keeps a draggable overlay window on screen and shows the question
 * and answer content that FloatingController pushes to it. onCreate checks login, starts the
 * foreground notification and inflates and adds the window. If any of those steps fails, it
 * reports through FloatingRecovery and stops, so all later setup assumes a live view. Content
 * arrives through a listener that posts to the main thread, passes the epoch/seq gate and is drawn
 * by updateView, which then marks the seq as rendered. Broadcasts restyle or hide the window.
 * Drags, layout height changes and display changes all clamp the window's position, and onDestroy
 * undoes every registration made during setup.
 */
package com.example.floatingqa.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.floatingqa.BuildConfig
import com.example.floatingqa.R
import com.example.floatingqa.data.CaptureBankWriter
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.QuizParser
import com.example.floatingqa.ui.PermissionSetupActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.FloatingRecovery
import com.example.floatingqa.util.MemberPrefs
import com.example.floatingqa.util.MemberUsage

import org.json.JSONObject

import java.util.Locale

import kotlin.math.abs

class FloatingWindowService : Service() {

    /**
     * Assigned in onCreate before inflateAndAdd runs, so everything that uses the view can rely on
     * it.
     */
    private lateinit var windowManager: WindowManager
    /**
     * Stays null until inflateAndAdd and is cleared in onDestroy, so the many `?.` uses become
     * no-ops once the service is torn down.
     */
    private var floatingView: View? = null
    /**
     * Built in inflateAndAdd before addView; clampPosition and the drag listener change x/y in
     * place and then push them with updateViewLayout.
     */
    private lateinit var params: WindowManager.LayoutParams

    /**
     * 当前控件上实际绘制的文本；内容相同时跳过 setText，避免无谓的重新布局。
     */
    private var lastRenderedAnswer: String? = null
    private var lastRenderedHint: String? = null
    /**
     * Broadcasts, display changes and controller callbacks all route their UI work through this
     * main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 外部通过广播让我们重新应用 alpha / 颜色 / 字号，或隐藏 / 显示浮窗，不需要重建视图。 */
    private val styleReceiver = object : BroadcastReceiver() {
        // Both actions post their work to the main handler instead of touching views inside
        // onReceive.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_APPLY_STYLE -> mainHandler.post { applyStyle() }
                // 隐藏时记下当前透明度，显示时还原
                ACTION_SET_HIDDEN -> {
                    // A missing extra reads as false, so a bare ACTION_SET_HIDDEN intent shows the
                    // window.
                    val hide = intent.getBooleanExtra(EXTRA_HIDDEN, false)
                    mainHandler.post {
                        try {
                            if (hide) {
                                // A second hide finds alpha 0 and keeps the alpha saved by the first.
                                if (floatingView?.alpha != 0f) savedAlpha = floatingView?.alpha ?: 1f
                                floatingView?.alpha = 0f
                                floatingView?.visibility = View.INVISIBLE
                            } else {
                                floatingView?.visibility = View.VISIBLE
                                // If the window is shown without having been hidden first,
                                // savedAlpha still holds its initial 1f, so the view becomes fully
                                // opaque.
                                floatingView?.alpha = savedAlpha
                            }
                        } catch (_: Throwable) {}
                    }
                }
            }
        }
    }

    /**
     * This is the whole view's alpha, separate from the background alpha that applyStyle bakes
     * into the drawable.
     */
    private var savedAlpha = 1f

    // tv_drag_title：拖动手柄标签
    private var tvDragTitle: TextView? = null
    /**
     * These widget references are looked up once in inflateAndAdd and stay null if inflation never
     * happened.
     */
    private var tvTitle: TextView? = null
    private var tvAnswer: TextView? = null
    private var tvQno: TextView? = null
    private var tvHint: TextView? = null
    private var tvAiToggle: TextView? = null
    private var tvCapture: TextView? = null
    /** 采集进行中标记：采集是异步的，防止重复点击。 */
    private var captureBusy = false

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // 未登录直接停
        if (!AuthPrefs.canUseFloating(this)) {
            Log.w("FloatingWindow", "未登录，停止浮窗服务")
            FloatingRecovery.failed("登录状态已失效，请先登录后再开启浮窗")
            stopSelf(); return
        }

        // The channel must exist before startForeground, because buildNotification posts on
        // CHANNEL_ID.
        createChannel()

        // API 34+ startForeground 需显式传前台服务类型；失败则 stopSelf
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIF_ID, buildNotification())
            }
        } catch (e: Exception) {
            FloatingRecovery.failed("系统暂时不允许后台运行，请回到 App 后恢复浮窗")
            stopSelf(); return
        }

        // Obtained only after the foreground start succeeds; the early returns above leave it
        // uninitialised, which onDestroy tolerates because floatingView is still null then.
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // inflate + addView；失败则停服并提示用户
        if (!inflateAndAdd()) {
            FloatingRecovery.failed("浮窗未能显示，请检查悬浮窗权限")
            stopSelf(); return
        }

        // Marked active only once the window has really been added, so a failed start never
        // reports an active overlay.
        FloatingController.setActive(true)
        // 同步一次 AI 开关、采集入口初始状态
        renderAiToggle()
        // Capturability changes re-render the capture button directly; onDestroy sets this back to
        // null.
        FloatingController.onCapturableChanged = { renderCaptureButton() }
        renderCaptureButton()
        FloatingRecovery.started()
        // 记录"用户本意是开浮窗"
        AppPrefs.setFloatingWanted(this, true)
        // 浮窗使用足迹：登录时记一条启动事件并上传
        if (MemberPrefs.isLoggedIn(this)) {
            MemberUsage.record(this, "float_start")
            MemberUsage.flush(this)
        }

        // listener 可能从别的线程回调，统一 post 到主线程更新 UI
        FloatingController.setListener { content ->
            mainHandler.post {
                // 双门控：epoch（换题）+ seq（防乱序覆盖），过期直接丢弃，不标已渲染
                if (FloatingController.canRender(content.epoch, content.seq)) {
                    // seq is passed through so that updateView can mark exactly this delivery as
                    // rendered.
                    updateView(
                        content.title, content.answer, content.bank, content.isAi,
                        content.options, content.aiModel, content.qNo, content.qText,
                        content.hint, content.seq
                    )
                }
            }
        }

        // 注册"应用新样式" / "隐藏浮窗"广播
        val filter = IntentFilter().apply {
            addAction(ACTION_APPLY_STYLE)
            addAction(ACTION_SET_HIDDEN)
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these style and hide actions to the
        // receiver.
        ContextCompat.registerReceiver(
            this, styleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    // ==================== inflate + addView + 拖动/关闭 ====================

    /**
     * 第一步：用 LayoutInflater.inflate(layout, null) 展开固定布局；
     * 第二步：WindowManager.LayoutParams 写死初始坐标（左上角 x=0，y=状态栏高度 + 8dp）；
     * 第三步：addView 后叠加坐标钳制、高度监听、拖动/关闭绑定。
     */
    private fun inflateAndAdd(): Boolean {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the root's layout attributes are not applied; the window
        // LayoutParams built below set the size instead.
        floatingView = inflater.inflate(R.layout.floating_window, null)

        tvDragTitle = floatingView?.findViewById(R.id.fw_drag_title)
        tvTitle = floatingView?.findViewById(R.id.fw_title)
        tvAnswer = floatingView?.findViewById(R.id.fw_answer)
        tvQno = floatingView?.findViewById(R.id.fw_qno)
        tvHint = floatingView?.findViewById(R.id.fw_hint)
        tvAiToggle = floatingView?.findViewById(R.id.fw_ai_toggle)
        // Toggles the controller's flag first and then redraws the label from it, so the text
        // always reflects the controller's state.
        tvAiToggle?.setOnClickListener {
            FloatingController.toggleAi()
            renderAiToggle()
        }
        renderAiToggle()

        // 隐藏的诊断入口：长按拖动条 → 把诊断快照复制到剪贴板
        tvDragTitle?.setOnLongClickListener {
            // The same text is used both for the clip and for the character count in the toast.
            val dump = FloatSnapshot.dump()
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("浮窗诊断", dump))
                Toast.makeText(
                    this, "已复制诊断文本 ${dump.length} 字，可粘贴发送", Toast.LENGTH_SHORT
                ).show()
            } catch (_: Throwable) {
                Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show()
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            true
        }

        // 手动补录题库：抓取当前屏幕文本后异步写库，完成后解锁按钮并提示结果
        tvCapture = floatingView?.findViewById(R.id.fw_capture)
        tvCapture?.setOnClickListener {
            // captureBusy is set before any async work starts and is cleared on every exit path:
            // blank text, the outcome callback, or an exception.
            if (captureBusy) return@setOnClickListener
            captureBusy = true
            setCaptureBusyUi(true)
            // 下一帧再抓取，避免在点击分发栈内做重活
            floatingView?.post {
                // With no running accessibility instance the result is null, which takes the
                // blank-text failure path.
                val service = QAAccessibilityService.instance
                val text = service?.captureRawScreenTextNow()
                if (text.isNullOrBlank()) {
                    captureBusy = false
                    setCaptureBusyUi(false)
                    Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show()
                    return@post
                }
                // An empty package name is passed when the accessibility instance has gone away
                // since the capture.
                val pkg = QAAccessibilityService.instance?.currentPackage ?: ""
                try {
                    CaptureBankWriter.captureAsync(this, pkg, text) { outcome ->
                        captureBusy = false
                        setCaptureBusyUi(false)
                        // Runs after the busy flag is cleared, so if capturability turned off
                        // during the capture, the button and progress ring are hidden.
                        renderCaptureButton()
                        Toast.makeText(this, outcomeText(outcome), Toast.LENGTH_SHORT).show()
                    }
                } catch (t: Throwable) {
                    // captureAsync 自身抛异常时解锁按钮
                    captureBusy = false
                    setCaptureBusyUi(false)
                    Log.w("FloatingWindow", "captureAsync 抛异常，按钮解锁: ${t.javaClass.simpleName}")
                    Toast.makeText(this, R.string.capture_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
        renderCaptureButton()
        // 答案框最大高度：扣除其余部分的估算高度（150dp）后取屏高的 55%，下限为屏高 25%；
        // 布局完成后再按实测的其余部分高度重算一次。
        tvAnswer?.let { ans ->
            val dm = resources.displayMetrics
            // Worked example: with density 3 and heightPixels 2400, otherMaxPx is 450,
            // (2400-450)*0.55 gives 1072, and the floor is 600, so maxHeight becomes 1072.
            val otherMaxPx = (150 * dm.density).toInt()
            val ansMaxH = ((dm.heightPixels - otherMaxPx) * 0.55f).toInt()
                .coerceAtLeast((dm.heightPixels * 0.25f).toInt())
            ans.maxHeight = ansMaxH
            // Lets answer text taller than maxHeight scroll inside the TextView instead of growing
            // the window.
            ans.movementMethod = ScrollingMovementMethod.getInstance()
            // post 一拍拿到实测高度；未测量时保持上面的估算值
            ans.post {
                val totalH = floatingView?.height ?: 0
                val ansH = ans.height
                // Skips the recompute when either view is still unmeasured or the answer fills the
                // whole view. For example, a 900px view with a 300px answer gives chromeH 600 and
                // (2400-600)*0.55 = 990.
                if (totalH > 0 && ansH > 0 && totalH > ansH) {
                    val chromeH = totalH - ansH
                    val measured = ((dm.heightPixels - chromeH) * 0.55f).toInt()
                        .coerceAtLeast((dm.heightPixels * 0.25f).toInt())
                    if (measured != ans.maxHeight) ans.maxHeight = measured
                }
            }
        }

        // 应用配色 / 透明度 / 字号
        applyStyle()

        // 宽度目标 240dp，窄屏时按屏宽减去左右各 12dp 余量收窄；高度随内容；固定左上角起点
        val dm = resources.displayMetrics
        val margin = (12 * dm.density).toInt()
        // Worked example: with density 2.75 and widthPixels 720, 240dp is 660px and the limit is
        // 720-2*33 = 654, so winW is 654. The coerceAtLeast(margin) keeps the width positive on
        // very narrow screens.
        val winW = ((240 * dm.density).toInt()).coerceAtMost((dm.widthPixels - margin * 2).coerceAtLeast(margin))
        params = WindowManager.LayoutParams(
            winW,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0
        // Example: with a 63px status bar and density 2.75, y becomes 63 + 22 = 85.
        params.y = statusBarHeight() + (8 * dm.density).toInt()
        applyCutoutMode(params)

        // addView 可能因系统限制抛异常：toast 报错并返回 false，由 onCreate 停服
        try {
            windowManager.addView(floatingView, params)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "浮窗被系统拦截，请检查「悬浮窗 / 后台弹出界面」权限",
                Toast.LENGTH_LONG
            ).show()
            e.printStackTrace()
            return false
        }

        // 开启硬件层
        floatingView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Drag and close are bound only after addView succeeds, because their handlers move or
        // stop the live window.
        setupDrag(floatingView!!)
        setupClose(floatingView!!)
        installHeightReclamp()

        // 无障碍未连接时点答案区去权限设置页，否则重新检索
        tvAnswer?.setOnClickListener {
            // Reads the connection state at tap time, not at setup time.
            if (!QAAccessibilityService.connected) {
                try {
                    startActivity(
                        Intent(this, PermissionSetupActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "无法打开系统设置，请手动进入 无障碍 设置页", Toast.LENGTH_LONG).show()
                }
            } else {
                FloatingController.retrySearch()
            }
        }

        // 立即钳制一次，然后显示空状态文本
        clampPosition()
        // A blank title draws the connected or disconnected status text and marks seq 0 as
        // rendered.
        updateView("", "", "")
        // 监听显示信息变化，旋转 / density 改变时重新钳制
        registerDisplayListener()
        return true
    }

    /** API 28+ 允许窗口延伸到刘海区（SHORT_EDGES）。 */
    private fun applyCutoutMode(p: WindowManager.LayoutParams) {
        // On older releases the field does not exist, and the system's default cutout handling
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            p.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    /** 系统 status_bar_height 资源；获取不到时用 24dp 兜底 */
    private fun statusBarHeight(): Int {
        // getIdentifier returns 0 when the framework dimen is missing, which selects the 24dp
        // fallback.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id)
        else (24 * resources.displayMetrics.density).toInt()
    }

    /**
     * 把浮窗坐标钳制在真实屏幕范围内。
     */
    private fun clampPosition() {
        // Only changes params. Callers must call updateViewLayout themselves to move the window.
        val fv = floatingView ?: return
        val (realW, realH) = realScreenSize()
        val density = resources.displayMetrics.density
        // 未测量时用默认尺寸估算
        val viewW = if (fv.width > 0) fv.width else (240 * density).toInt()
        // Before measurement the height is assumed to be large. For example, with realH 2400 it is
        // 1680px, so y=1000 is pulled up to 720.
        val viewH = if (fv.height > 0) fv.height else (realH * 0.7f).toInt().coerceAtLeast((120 * density).toInt())
        if (params.x < 0) params.x = 0
        if (params.y < 0) params.y = 0
        // Right and bottom edges are checked after left and top. If the view is wider or taller
        // than the screen, the coerceAtLeast(0) pins it to 0 rather than going negative.
        if (params.x + viewW > realW) params.x = (realW - viewW).coerceAtLeast(0)
        if (params.y + viewH > realH) params.y = (realH - viewH).coerceAtLeast(0)
    }

    /** 真实屏幕尺寸：API 30+ 用 maximumWindowMetrics，低版本走 getRealMetrics */
    private fun realScreenSize(): Pair<Int, Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Bounds cover the whole display, including system bars and the cutout, which matches
            // a window that may extend into them.
            val metrics = windowManager.maximumWindowMetrics
            metrics.bounds.width() to metrics.bounds.height()
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(dm)
            dm.widthPixels to dm.heightPixels
        }
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            // 旋转 / density 变化：作废缓存的高度，重新钳制并写回
            mainHandler.post {
                // Resetting the cached height makes the next layout pass schedule a reclamp even
                // if the height did not change.
                lastClampedH = -1
                clampPosition()
                // The position is pushed even when clampPosition changed nothing, so the window
                // manager re-applies params after rotation.
                try { floatingView?.let { windowManager.updateViewLayout(it, params) } } catch (e: Exception) { e.printStackTrace() }
            }
        }
        // Only changes to the display matter here; added or removed displays are ignored.
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    private fun registerDisplayListener() {
        val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
        // Callbacks arrive on mainHandler; onDestroy unregisters this same listener instance.
        dm.registerDisplayListener(displayListener, mainHandler)
    }

    // ==================== 应用配色 / 透明度 / 字号 ====================

    private fun applyStyle() {
        val fv = floatingView ?: return
        // Example: with alpha 128 and a background of 0xFF123456, the drawable colour becomes
        // 0x80123456. Only the background is translucent, and the text keeps its own colour.
        val alpha = AppPrefs.getBgAlpha(this).coerceIn(0, 255)
        val bg = AppPrefs.getBgColor(this)
        val fg = AppPrefs.getTextColor(this)
        val colorWithAlpha = Color.argb(alpha, Color.red(bg), Color.green(bg), Color.blue(bg))
        val dp = resources.displayMetrics.density
        val gd = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(colorWithAlpha)
            cornerRadius = 10f * dp
        }
        fv.background = gd
        // 拖动区保持透明，露出根视图的圆角背景
        fv.findViewById<View?>(R.id.fw_drag_area)
            ?.setBackgroundColor(Color.TRANSPARENT)

        // updateView later overwrites the drag title's colour with its source colour, so this fg
        // colour lasts only until the next content update.
        fv.findViewById<TextView?>(R.id.fw_drag_title)?.setTextColor(fg)
        val baseFont = AppPrefs.getFontSize(this)
        // With a base size of 14 the sizes are: drag title 13, close 16, title 15, answer 14 and
        // hint 12.
        fv.findViewById<TextView?>(R.id.fw_drag_title)?.textSize = (baseFont - 1).toFloat()

        fv.findViewById<TextView?>(R.id.fw_close)?.setTextColor(fg)
        fv.findViewById<TextView?>(R.id.fw_ai_toggle)?.setTextColor(fg)
        fv.findViewById<TextView?>(R.id.fw_close)?.textSize = (baseFont + 2).toFloat()

        // 题名：比正文略大一档，配色与正文一致
        fv.findViewById<TextView?>(R.id.fw_title)?.setTextColor(fg)
        fv.findViewById<TextView?>(R.id.fw_title)?.textSize = (baseFont + 1).toFloat()
        fv.findViewById<TextView?>(R.id.fw_answer)?.setTextColor(fg)
        fv.findViewById<TextView?>(R.id.fw_answer)?.textSize = baseFont.toFloat()
        // 提示框：比正文小两档，最小 10
        fv.findViewById<TextView?>(R.id.fw_hint)?.setTextColor(fg)
        // With a base size of 11 the hint would be 9, so it is raised to 10.
        fv.findViewById<TextView?>(R.id.fw_hint)?.textSize = (baseFont - 2).toFloat().coerceAtLeast(10f)
    }

    /** AI 开关文案跟随 FloatingController.aiEnabled */
    private fun renderAiToggle() {
        // Both the label and the accessibility description are derived from the same flag on every
        // call.
        tvAiToggle?.text = if (FloatingController.aiEnabled) "AI：开" else "AI：关"
        tvAiToggle?.contentDescription =
            if (FloatingController.aiEnabled) "关闭 AI 答题" else "开启 AI 答题，本地无答案时使用"
    }

    /**
     * 采集入口显隐：跟随 [FloatingController.capturable]。
     */
    private fun renderCaptureButton() {
        val btn = tvCapture ?: return
        // Hiding the button also hides the progress ring, so a capture that is still running shows
        // no spinner once capturing is disabled.
        if (!FloatingController.capturable) {
            // 不可采集时一并隐藏进度环
            floatingView?.findViewById<View>(R.id.pb_capture)?.visibility = View.GONE
        }
        val visible = FloatingController.capturable
        // Visibility is written only when it differs, so unchanged calls cause no relayout.
        if (visible && btn.visibility != View.VISIBLE) btn.visibility = View.VISIBLE
        else if (!visible && btn.visibility != View.GONE) btn.visibility = View.GONE
    }

    /**
     * 把采集中的忙碌态反映到按钮：忙碌时禁用按钮、切换文案并显示进度环。
     */
    private fun setCaptureBusyUi(busy: Boolean) {
        val btn = tvCapture ?: return
        // The button is disabled as well as guarded by captureBusy, so taps during a capture do
        // nothing.
        btn.isEnabled = !busy
        btn.text = getString(if (busy) R.string.capture_busy else R.string.fw_capture)
        floatingView?.findViewById<View>(R.id.pb_capture)?.visibility =
            if (busy) View.VISIBLE else View.GONE
    }

    /** 把采集结果转成 Toast 文案。 */
    private fun outcomeText(o: CaptureBankWriter.Outcome): String {
        // Both whens are expressions with no else branch, so a new outcome or reason will not
        // compile until it is handled here.
        return when (o) {
            is CaptureBankWriter.Outcome.Saved -> getString(R.string.capture_saved)
            is CaptureBankWriter.Outcome.Duplicate -> getString(R.string.capture_duplicate)
            is CaptureBankWriter.Outcome.Rejected -> when (o.reason) {
                CaptureBankWriter.Reason.NOT_CAPTURABLE ->
                    getString(R.string.capture_reject_not_visible)
                CaptureBankWriter.Reason.UNPARSEABLE ->
                    getString(R.string.capture_reject_unparseable)
            }
        }
    }

    private fun setupDrag(view: View) {
        // If the root id is missing, no drag handling is installed at all.
        val root = view.findViewById<View>(R.id.fw_root) ?: return
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        // These locals are captured by the single listener below and shared by every view it is
        // attached to.
        var initialX = 0
        var initialY = 0
        var touchX = 0f
        var touchY = 0f
        var dragging = false

        val dragListener = View.OnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    // Raw screen coordinates stay stable while the window itself moves, unlike
                    // view-relative coordinates.
                    touchX = event.rawX
                    touchY = event.rawY
                    dragging = false
                    // 不消费 DOWN，子控件仍能收到点击
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - touchX
                    val dy = event.rawY - touchY
                    // Example: with a touchSlop of 24 and dx 30, dragging starts, and the window
                    // moves by the full 30 from its starting position, not by the 6 past the slop.
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                        dragging = true
                        // The long-clickable drag title no longer sees these moves, so its
                        // pending long press is cancelled here.
                        v.cancelLongPress()
                    }
                    // Under the slop the move is not consumed, so a tap still reaches the child
                    // views.
                    if (!dragging) return@OnTouchListener false
                    params.x = initialX + dx.toInt()
                    // params, initialX and initialY are in the same top-left coordinates set by
                    // the gravity, so the offset adds directly.
                    params.y = initialY + dy.toInt()
                    clampPosition()
                    try {
                        // Clamping runs before the update, so the window never leaves the screen
                        // during a drag.
                        windowManager.updateViewLayout(floatingView, params)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    // Ends the drag without consuming the event; the next DOWN re-reads the start
                    // position from params.
                    false
                }
                else -> false
            }
        }
        root.setOnTouchListener(dragListener)
        // The drag title is long-clickable and takes its own touches, which never reach the root.
        view.findViewById<View>(R.id.fw_drag_title)?.setOnTouchListener(dragListener)
    }

    /**
     * 浮窗高度变化后重新钳制坐标；用 `lastClampedH` 去重，避免 updateViewLayout 触发重新布局后反复回调。
     */
    private var lastClampedH = -1

    private val reclampRunnable = Runnable {
        val before_x = params.x
        val before_y = params.y
        clampPosition()
        // The layout is pushed only when clamping actually moved the window, which keeps
        // updateViewLayout from feeding the layout listener in a loop.
        val changed = params.x != before_x || params.y != before_y
        if (changed) {
            try { windowManager.updateViewLayout(floatingView, params) } catch (_: Throwable) {}
        }
    }

    /**
     * 注册高度变化监听：只在高度变化时再调度 clampPosition。
     */
    private fun installHeightReclamp() {
        val fv = floatingView ?: return
        lastClampedH = -1
        fv.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val h = bottom - top
            // Zero or negative heights come from unmeasured passes and are ignored.
            if (h <= 0 || h == lastClampedH) return@addOnLayoutChangeListener
            lastClampedH = h
            // post 出去让布局 pass 走完
            fv.removeCallbacks(reclampRunnable)
            fv.post(reclampRunnable)
        }
    }

    private fun setupClose(view: View) {
        val close = view.findViewById<View>(R.id.fw_close) ?: return
        // Every event is consumed, which the close view needs in order to receive UP after DOWN.
        // The 0.5 alpha is the pressed feedback.
        close.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.alpha = 0.5f
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.alpha = 1f
                    // CANCEL, for example when a finger slides off, only restores the alpha and
                    // does not close the window.
                    if (event.action == MotionEvent.ACTION_UP) {
                        // 统一关闭入口：停服 + 清恢复标记
                        FloatingRecovery.stop(this)
                    }
                    true
                }
                else -> true
            }
        }
    }

    // ==================== 题目状态渲染 ====================

    private fun showMessage(msg: String) {
        mainHandler.post {
            tvTitle?.text = ""
            tvQno?.visibility = View.GONE
            tvHint?.visibility = View.GONE
            lastRenderedHint = null
            tvAnswer?.text = msg
            lastRenderedAnswer = msg
            tvDragTitle?.text = "浮窗答题"
        }
    }

    /**
     * 渲染题号栏：`qNo` 非空时显示"第 N 题"，否则隐藏。
     */
    private fun renderQno(qNo: String?) {
        // Example: qNo "3" shows "第 3 题", while null or blank hides the row.
        val tv = tvQno ?: return
        if (qNo.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.text = "第 $qNo 题"
            tv.visibility = View.VISIBLE
        }
    }

    /**
     * 渲染提示框：`hint` 非空时显示，否则隐藏。
     * 仅在与当前内容不同时才 setText，避免 TextView 重布局。
     */
    private fun renderHint(hint: String?) {
        val tv = tvHint ?: return
        if (hint.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            // The text is compared before it is set, so a repeated hint causes no relayout.
            if (tv.text?.toString() != hint) tv.text = hint
            tv.visibility = View.VISIBLE
        }
    }

    private fun updateView(
        title: String,
        answer: String,
        bank: String,
        isAi: Boolean = false,
        options: String? = null,
        aiModel: String? = null,
        qNo: String? = null,
        qText: String? = null,
        hint: String? = null,
        seq: Int = 0
    ) {
        // 题号和提示与 title 无关，无条件先刷一次
        renderQno(qNo)
        renderHint(hint)
        if (title.isBlank()) {
            // 标题为空：按无障碍连接状态显示"未连接"或"监控中"
            tvTitle?.text = ""
            tvDragTitle?.text = "浮窗答题"
            // The blank-title state resets the source label and the card background to their
            // non-AI defaults.
            tvDragTitle?.setTextColor(0xFF1C1B1F.toInt())
            tvAnswer?.setBackgroundResource(0)
            // This branch writes tvAnswer without updating lastRenderedAnswer, which is why the
            // other branch re-reads the widget's text.
            tvAnswer?.text = if (!QAAccessibilityService.connected) {
                "⚠ 无障碍服务未连接，无法自动读题\n点此去系统设置开启"
            } else {
                "监控中…未匹配到答案"
            }
        } else {
            // 以控件上当前的答案文本作为比较基准
            lastRenderedAnswer = tvAnswer?.text?.toString()
            // 仅在 title 真正变化时才 setText
            if (tvTitle?.text?.toString() != title) {
                tvTitle?.text = title
            }

            // 来源标签 + 答案卡片配色：AI 答案用紫色 + AI 卡片背景，本地答案用默认色
            if (isAi) {
                tvDragTitle?.text = "AI 生成 · 仅供参考"
                tvDragTitle?.setTextColor(ContextCompat.getColor(this, R.color.purple_700))
                tvAnswer?.setBackgroundResource(R.drawable.bg_fw_answer_ai)
            } else {
                tvDragTitle?.text = if (bank.isBlank()) "浮窗答题" else "题库：$bank"
                tvDragTitle?.setTextColor(0xFF1C1B1F.toInt())
                tvAnswer?.setBackgroundResource(0)
            }
            // AI 输出可能多行，取与 [qNo] 匹配的那一行
            val displayAnswer = if (isAi) FloatingQuestionText.pickNumberedLine(answer, qNo) else answer
            // 有选项时列出全部选项并给答案字母对应项打 ✓；无题干且无选项时原样显示
            val formatted = if (qText != null || (options != null && options.isNotEmpty())) {
                if (options != null && options.isNotEmpty()) {
                    val optionList = QuizParser.splitOptions(options)
                    if (optionList.isNotEmpty()) {
                        // Separators and whitespace are stripped and the result is uppercased. For
                        // example, "a、c" becomes "AC", which ticks the first and third options.
                        val letters = Regex("[、，,.\\s]").replace(displayAnswer, "").uppercase(Locale.ROOT)
                        buildString {
                            for (i in optionList.indices) {
                                // Letters are assigned by position in the split list: the first
                                // option is A, the second B, and so on. A true/false answer given
                                // as the option's own text (对/错) ticks that option.
                                val letter = 'A' + i
                                // Any option letter appearing in the stripped answer is ticked, as
                                // is an option whose text equals the whole trimmed answer.
                                val mark = if (letters.contains(letter.toString()) || optionList[i] == displayAnswer.trim()) "✓ " else "  "
                                append("$mark$letter. ${optionList[i]}\n")
                            }
                            // The raw picked answer is appended after the list, so the original
                            // wording stays visible under the ticks.
                            append("\n答案：$displayAnswer")
                        }
                    } else {
                        // Reached when the options string splits into nothing; it falls back to
                        // the answer-only formatting.
                        AnswerParser.format(displayAnswer)
                    }
                } else {
                    AnswerParser.format(displayAnswer)
                }
            } else {
                // With neither question text nor options, the answer is shown exactly as received.
                displayAnswer
            }

            // AI 模型名前缀：仅 isAi 时展示
            val withModel = if (isAi) {
                val label = prettyModelLabel(aiModel)
                // A blank label, for example from "ai" or a null model, omits the prefix entirely.
                if (label.isNotBlank()) "🤖 识别模型：$label\n\n$formatted" else formatted
            } else {
                formatted
            }
            // 内容不同才 setText
            if (withModel != lastRenderedAnswer) {
                tvAnswer?.text = withModel
                lastRenderedAnswer = withModel
            }
            // 浮窗使用足迹：有题干且已登录时记一条，并上报答题日志
            if (qText != null && MemberPrefs.isLoggedIn(this)) {
                // Whitespace runs collapse to single spaces before trimming. For example, " What\n
                // is  2+2? " becomes "What is 2+2?", capped at 120 characters.
                val qPreview = qText.replace(WHITESPACE, " ").trim().take(120)
                MemberUsage.record(
                    this,
                    if (isAi) "ai_answer" else "answer",
                    qPreview,
                )
                // Sends the raw answer, not the line picked for display, so inferQType sees the
                // full AI output.
                reportAnswerLog(answer, bank, options, isAi)
            }
        }
        // 无论内容是否变化，都标记当前 seq 已渲染
        FloatingController.markRendered(seq)
    }

    /**
     * 把一条作答日志发送到后端。在后台线程跑，不阻塞 UI；openid 或服务器地址为空时静默跳过。
     */
    private fun reportAnswerLog(
        answer: String,
        bank: String,
        options: String?,
        isAi: Boolean,
    ) {
        // The preferences and the device id are read on the calling thread; only the network call
        // moves to a new thread.
        val openid = MemberPrefs.getOpenid(this)
        if (openid.isEmpty()) return
        val serverUrl = AuthPrefs.getServerUrl(this)
        if (serverUrl.isBlank()) return
        val item = JSONObject().apply {
            // AI answers use AI_BANK_SOURCE regardless of bank, and a blank local bank becomes
            // UNKNOWN_BANK_SOURCE.
            val b = if (isAi) AI_BANK_SOURCE else bank.ifBlank { UNKNOWN_BANK_SOURCE }
            put("bank_source", b)
            put("q_type", inferQType(answer, options))
            // is_correct is sent as 0 and source as "float".
            put("is_correct", 0)
            put("source", "float")
        }
        // ANDROID_ID can be null, in which case "unknown" is sent instead.
        val deviceId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "unknown"
        // Each report starts its own thread. Failures are only logged, and the item is not
        // retried.
        Thread {
            try {
                BackendClient.answerLog(
                    serverUrl, openid, deviceId,
                    BuildConfig.VERSION_NAME, listOf(item),
                )
            } catch (e: Exception) {
                Log.w("FloatingWindow", "answerLog failed: ${e.message}")
            }
        }.start()
    }

    /** 两个选项且含判断题选项 → judge；答案含 ≥2 个不同字母 → multi；其他 → single。 */
    private fun inferQType(answer: String, options: String?): String {
        val optionList = if (!options.isNullOrBlank()) QuizParser.splitOptions(options) else emptyList()
        // Example: options that split into "对" and "错" give "judge", whatever the answer is.
        if (optionList.size == 2 && optionList.any { it.trim() in JUDGE_OPTIONS }) return "judge"
        val letters = answer.replace(NON_LETTER, "").uppercase(Locale.ROOT)
        // Example: "A,C" strips to "AC", two distinct letters, so it is "multi". "AA" has one
        // distinct letter, and an answer with no letters gives "single".
        return if (letters.toSet().size >= 2) "multi" else "single"
    }

    /** 把模型 key 美化成品牌名；空值或 "ai" 返回空串；未知的超过 16 字截断，否则保留原值。 */
    private fun prettyModelLabel(raw: String?): String {
        if (raw.isNullOrBlank() || raw == "ai") return ""
        // Prefixes are matched case-insensitively, in the listed order.
        val lower = raw.lowercase(Locale.ROOT)
        return when {
            lower.startsWith("deepseek") -> "DeepSeek"
            lower.startsWith("agnes") -> "Agnes"
            lower.startsWith("gpt") -> "GPT"
            lower.startsWith("qwen") -> "Qwen"
            lower.startsWith("glm") -> "GLM"
            lower.startsWith("kimi") -> "Kimi"
            lower.startsWith("doubao") -> "豆包"
            // Only unmatched keys are truncated. A 23-character key keeps its first 16 characters
            // followed by an ellipsis, and shorter keys are returned unchanged.
            raw.length > 16 -> raw.substring(0, 16) + "…"
            else -> raw
        }
    }

    // ==================== 通知 / 服务 ====================

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once. IMPORTANCE_LOW keeps the ongoing notification silent.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "浮窗答题", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun buildNotification(): Notification {
        // The notification uses the same low priority as the channel; it exists only to satisfy
        // the foreground-service requirement.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("浮窗答题助手")
            .setContentText("浮窗答题中")
            .setSmallIcon(R.drawable.ic_notif)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * The system may recreate the service after killing it, and each recreation runs onCreate
     * again, including the login check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // onCreate can stop before registering, so an unregister call could throw here; each
        // teardown step is isolated so that later steps still run.
        try {
            unregisterReceiver(styleReceiver)
        } catch (_: Exception) {}
        try {
            val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
            dm.unregisterDisplayListener(displayListener)
        } catch (_: Exception) {}
        // The view is removed only when inflation happened, which also means windowManager was
        // assigned.
        floatingView?.let {
            try { windowManager.removeView(it) } catch (e: Exception) { e.printStackTrace() }
        }
        floatingView = null
        // 清理：停止向已销毁的 View 回调
        FloatingController.clearListener()
        FloatingController.onCapturableChanged = null
        FloatingController.setActive(false)
        // 浮窗使用足迹：登录时记一条关闭事件并上传
        if (MemberPrefs.isLoggedIn(this)) {
            MemberUsage.record(this, "float_stop")
            MemberUsage.flush(this)
        }
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        /**
         * Action strings that senders broadcast to this service's receiver; EXTRA_HIDDEN carries a
         * boolean for ACTION_SET_HIDDEN.
         */
        const val ACTION_APPLY_STYLE = "com.example.floatingqa.ACTION_APPLY_STYLE"
        const val ACTION_SET_HIDDEN = "com.example.floatingqa.ACTION_SET_HIDDEN"
        const val EXTRA_HIDDEN = "hidden"
        private const val AI_BANK_SOURCE = "AI 兜底"
        private const val UNKNOWN_BANK_SOURCE = "未知题库"
        /**
         * Matched against each trimmed option's text in inferQType.
         */
        private val JUDGE_OPTIONS = setOf("正确", "错误", "对", "错", "是", "否")
        /**
         * Removes everything except ASCII letters, so only option letters are counted.
         */
        private val NON_LETTER = Regex("[^A-Za-z]")
        private val WHITESPACE = Regex("\\s+")
        private const val CHANNEL_ID = "floating_qa_channel"
        private const val NOTIF_ID = 1
    }
}

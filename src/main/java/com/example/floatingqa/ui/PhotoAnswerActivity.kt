/*
 * Runs a camera screen that turns photographed questions into answers. Each round captures one
 * JPEG, and may drop it when its 64-bit average hash is close to the last accepted frame.
 * Otherwise the image is shrunk, sent to the backend OCR on a worker thread, and the text is
 * matched against the local question bank, with an optional AI lookup as fallback. Only one round
 * runs at a time: captureFrame sets roundBusy, and the round's outcome paths call finishRound,
 * which clears it and, in automatic mode, posts the next capture on loopHandler. Startup goes
 * login check, then camera permission, then startCamera, whose bind step also starts the automatic
 * loop.
 */
package com.example.floatingqa.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.example.floatingqa.R
import com.example.floatingqa.ai.AiAnswerHelper
import com.example.floatingqa.data.QAStore
import com.example.floatingqa.databinding.ActivityPhotoAnswerBinding
import com.example.floatingqa.match.MatchTypePenalty
import com.example.floatingqa.match.Matcher
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.service.FloatingController
import com.example.floatingqa.telemetry.MatchTelemetry
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import com.example.floatingqa.util.PhotoModePrefs

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 拍照答案页：CameraX 预览 + 拍照按钮。
 *
 * 模式（持久化于 PhotoModePrefs）：
 *  - 自动连拍：定时抓帧，用图像哈希对比上一帧，画面没变化时跳过上传。
 *  - 手动拍照：点按钮拍一帧。
 *
 * 流程：CameraX 拍照到缓存目录的临时 jpg → 缩放后上传后端 OCR →
 * Matcher.findBestFuzzy 匹配 QAStore。命中显示答案；未命中可走 AI 联网查询（aiEnabled）。
 */
class PhotoAnswerActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any early return, so every other method can rely on it,
     * including the login-redirect path.
     */
    internal lateinit var binding: ActivityPhotoAnswerBinding
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Stays null until startCamera's listener has bound the camera. captureFrame and onResume both
     * treat null as "camera not ready yet".
     */
    private var imageCapture: ImageCapture? = null

    /**
     * Loaded from PhotoModePrefs at start and written back by togglePhotoMode. It decides whether
     * the capture button takes a photo or toggles pause and resume.
     */
    private var modeAuto = false
    private var autoRunning = true  // 连拍模式下用户点"暂停"后停掉循环
    private val loopHandler = Handler(Looper.getMainLooper())
    // 上一张被识别的帧的图像哈希，用于连拍过滤静止画面
    internal var lastHash: Long = 0L
    /**
     * While false, the next automatic frame is uploaded without any hash comparison. It is cleared
     * on switching into automatic mode and on resuming from pause, so the page in view is read
     * again.
     */
    internal var hasLastHash: Boolean = false
    /**
     * Set on the main thread by captureFrame and cleared by finishRound (and by onError). While
     * true, both scheduled and manual captures are refused, so OCR requests never overlap.
     */
    private var roundBusy: Boolean = false
    /**
     * Not persisted, so the AI lookup starts switched off each time the activity is created.
     */
    private var aiEnabled: Boolean = false
    // 当前轮次开始的墙钟时间（ms），由 captureFrame 记录
    internal var roundStartMs: Long = 0L
    // 本轮触发方式（"manual" | "auto"），写入匹配埋点
    private var roundMode: String = "manual"
    // 已触发 AI 联网的题目 norm，避免同一题重复查询
    private var aiQueriedNorm: String = ""
    // AI 请求会话号：每次换题 / 命中答案 +1，旧回调不覆盖新题
    internal var aiSession: Int = 0
    // AI 请求所有者 key：只取消拍题页自己的 AI 请求
    internal val AI_OWNER = "photo"

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started. Granting starts the camera; denying closes the page.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Toast.makeText(this, R.string.toast_camera_denied, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoAnswerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Lets a long answer scroll inside the text view instead of being cut off.
        binding.tvAnswer.movementMethod = ScrollingMovementMethod.getInstance()

        // 未登录（既没密码解锁也没会员登录）就不启动相机，跳到"我的"页登录
        if (!AuthPrefs.isPasswordUnlocked(this) && !MemberPrefs.isLoggedIn(this)) {
            // Neither form of login is present, so the camera is never opened. The user is sent to
            // MainActivity with the "open_mine" extra.
            Log.w(TAG, "onCreate: 未登录，跳我的页登录（isPasswordUnlocked=false, isLoggedIn=false）")
            Toast.makeText(this, "请先登录后再使用", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("open_mine", true)
            })
            // Finishing is posted 80 ms later rather than done at once. The isFinishing check
            // skips it if the page is already closing by then.
            binding.root.postDelayed({ if (!isFinishing) finish() }, 80)
            // Returning here leaves cameraExecutor uninitialized, which onDestroy checks before
            // shutting it down.
            return
        }

        // takePicture delivers its callbacks on this single thread, so onImageSaved does file
        // reading, hashing and downscaling off the main thread. It must switch back with
        // runOnUiThread for views and round state.
        cameraExecutor = Executors.newSingleThreadExecutor()
        modeAuto = PhotoModePrefs.isAutoMode(this)
        autoRunning = true   // 默认自动模式开跑；手动模式下忽略这一项
        // 从 SP 载入题型惩罚配置，matchAndShow 匹配时使用
        MatchTypePenalty.loadFromPrefs(this)
        keepScreenOn()

        binding.btnClose.setOnClickListener { finish() }
        binding.btnCapture.setOnClickListener { onCaptureButtonTap() }
        binding.btnMode.setOnClickListener { togglePhotoMode() }
        // Draws the initial "off" label before the click handler exists, so the button text
        // matches aiEnabled from the start.
        renderAiToggle()
        binding.btnAiToggle.setOnClickListener {
            aiEnabled = !aiEnabled
            renderAiToggle()
        }

        // 先检查权限再启动相机，没有权限就走权限申请
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun keepScreenOn() {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * 登录通过后走这里：执行 onCreate 后半段的相机启动逻辑。
     */
    private fun startCameraAfterLogin() {
        cameraExecutor = Executors.newSingleThreadExecutor()
        modeAuto = PhotoModePrefs.isAutoMode(this)
        autoRunning = true
        MatchTypePenalty.loadFromPrefs(this)
        keepScreenOn()

        binding.btnClose.setOnClickListener { finish() }
        binding.btnCapture.setOnClickListener { onCaptureButtonTap() }
        binding.btnMode.setOnClickListener { togglePhotoMode() }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showLoginDialog(onSuccess: (() -> Unit)? = null) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_input_password, null)
        val etPwd = dialogView.findViewById<EditText>(R.id.et_password)
        val dlg = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("解锁", null)
            .setNegativeButton("取消", null)
            .create()
        dlg.show()
        etPwd.requestFocus()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val input = etPwd.text.toString()
            if (input.isEmpty()) { Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (AuthPrefs.verifyAdmin(input)) {
                dlg.dismiss(); onSuccess?.invoke(); return@setOnClickListener
            }
            val serverUrl = AuthPrefs.getServerUrl(this)
            if (serverUrl.isNotBlank()) {
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                lifecycleScope.launch(Dispatchers.IO) {
                    // 有服务器时由后端校验密码
                    val ok = runCatching { BackendClient.verifyPassword(serverUrl, deviceId, input) }.getOrDefault(false)
                    withContext(Dispatchers.Main) {
                        if (ok) {
                            AuthPrefs.setPasswordUnlocked(this@PhotoAnswerActivity, true)
                            dlg.dismiss()
                            onSuccess?.invoke()
                        } else {
                            Toast.makeText(this@PhotoAnswerActivity, R.string.toast_pwd_wrong, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                val current = AuthPrefs.getAppPassword(this)
                if (input == current) { AuthPrefs.setPasswordUnlocked(this, true); dlg.dismiss(); onSuccess?.invoke() }
                else Toast.makeText(this, R.string.toast_pwd_wrong, Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * getInstance returns a future. The listener runs on the main executor, so views can be
     * updated directly inside it.
     */
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                cameraProvider = future.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(binding.previewView.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                    .build()
                imageCapture = capture
                // Unbinding first means a repeated call replaces any earlier preview and capture
                // use cases instead of adding to them.
                cameraProvider!!.unbindAll()
                // Binding to this activity's lifecycle lets CameraX stop and restart the camera as
                // the page pauses and resumes.
                cameraProvider!!.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture
                )
                updateModeButton()
                updateCaptureButton()
                // The first automatic round fires 1500 ms after binding. Later rounds are spaced
                // by LOOP_DELAY_MS from finishRound.
                if (modeAuto && autoRunning) {
                    binding.tvStatus.text = "自动识别中…对准题目"
                    scheduleNextRound(1500)
                } else {
                    // In manual mode, any capture that onResume or a mode toggle already queued is
                    // discarded.
                    loopHandler.removeCallbacksAndMessages(null)
                    binding.tvStatus.text = "对准题目，点击下方拍照"
                }
            } catch (e: Exception) {
                Log.e(TAG, "相机启动失败", e)
                Toast.makeText(this, R.string.camera_ocr_load_fail, Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Several delayed posts can be pending at once. The first one to run calls captureFrame, which
     * sets roundBusy, so the others drop out at the roundBusy check.
     */
    private fun scheduleNextRound(delayMs: Long) {
        if (!modeAuto || !autoRunning) return
        loopHandler.postDelayed({
            // modeAuto 与 autoRunning 在回调执行时再读一次，覆盖"轮次中途被点暂停/切换手动"
            if (!modeAuto || !autoRunning || roundBusy) return@postDelayed
            if (isFinishing || isDestroyed) return@postDelayed
            captureFrame(manual = false)
        }, delayMs)
    }

    /**
     * The mode is saved before the UI changes, so the next launch opens in the same mode.
     */
    private fun togglePhotoMode() {
        modeAuto = !modeAuto
        PhotoModePrefs.setAutoMode(this, modeAuto)
        // 切换模式时统一进入运行态（连拍）/等待态（手动）
        autoRunning = true
        if (modeAuto) {
            hasLastHash = false
            Toast.makeText(this, "已切到自动连拍：对准题目自动识别", Toast.LENGTH_SHORT).show()
            binding.tvStatus.text = "自动识别中…对准题目"
            // When a round is already running, nothing is posted here; that round's finishRound
            // schedules the next one instead.
            if (!roundBusy) scheduleNextRound(500)
        } else {
            loopHandler.removeCallbacksAndMessages(null)
            Toast.makeText(this, "已切到手动拍照：对准题目点一下", Toast.LENGTH_SHORT).show()
            binding.tvStatus.text = "对准题目，点击下方拍照"
        }
        updateModeButton()
        updateCaptureButton()
    }

    /**
     * In manual mode a tap captures one frame. In automatic mode the same button pauses or resumes
     * the loop.
     */
    private fun onCaptureButtonTap() {
        if (!modeAuto) {
            captureFrame(manual = true)
            return
        }
        // 连拍模式下按钮语义切换 暂停/继续
        autoRunning = !autoRunning
        updateCaptureButton()
        if (autoRunning) {
            // Forgetting the hash makes the first frame after resuming upload even if the page has
            // not changed during the pause.
            hasLastHash = false
            binding.tvStatus.text = "自动识别中…对准题目"
            if (!roundBusy) scheduleNextRound(300)
        } else {
            loopHandler.removeCallbacksAndMessages(null)
            binding.tvStatus.text = "已暂停，点击继续自动连拍"
        }
    }

    /**
     * Three labels: camera icon in manual mode, pause while the loop runs, resume while it is
     * paused.
     */
    private fun updateCaptureButton() {
        binding.btnCapture.text = when {
            !modeAuto -> "📷 拍照"
            autoRunning -> "⏸ 暂停"
            else -> "▶ 继续"
        }
    }

    private fun updateModeButton() {
        binding.btnMode.text = if (modeAuto) "模式：自动连拍" else "模式：手动拍照"
    }

    private fun renderAiToggle() {
        binding.btnAiToggle.text = if (aiEnabled) "AI：开" else "AI：关"
        binding.btnAiToggle.contentDescription = if (aiEnabled) "关闭 AI 联网查询" else "开启 AI 联网查询"
    }

    /**
     * 一轮结束收口：解开 roundBusy；如果仍然是自动模式、没被暂停、页面在前台且还在，排下一轮。
     */
    internal fun finishRound() {
        // Every exit path of a round, success or failure, must reach this. Otherwise roundBusy
        // stays true and captureFrame refuses all later rounds. A page left meanwhile (onPause)
        // gets its next round from onResume.
        roundBusy = false
        // Next-round delays: 1500 ms after the first bind, 500 ms after a mode switch or onResume,
        // 300 ms after tapping resume, and LOOP_DELAY_MS (1000 ms) after each finished round.
        if (modeAuto && autoRunning && !isFinishing && !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) scheduleNextRound(LOOP_DELAY_MS)
    }

    private fun captureFrame(manual: Boolean) {
        // Before the camera is bound, a manual tap gets a toast, while a scheduled round just
        // returns without marking the round busy.
        val ic = imageCapture ?: run {
            if (manual) Toast.makeText(this, "相机尚未就绪，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (roundBusy) {
            if (manual) Toast.makeText(this, "上一题还在识别，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        // Set synchronously on the main thread before the asynchronous capture starts, so a second
        // tap or post arriving meanwhile is refused.
        roundBusy = true
        roundStartMs = System.currentTimeMillis()
        // Kept for matchAndShow, which writes it into the telemetry entry for this round.
        roundMode = if (manual) "manual" else "auto"
        runOnUiThread {
            binding.tvStatus.text = if (manual) "拍照中…" else "识别中…"
        }
        // The millisecond timestamp keeps file names apart between rounds. The "photo_capture_"
        // prefix and ".jpg" suffix are what purgeStaleCaptures looks for.
        val outFile = File(cacheDir, "photo_capture_${System.currentTimeMillis()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(outFile).build()
        ic.takePicture(
            options,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    try {
                        val fileUri = Uri.fromFile(outFile)
                        // A missing stream is turned into an empty array, so it takes the same
                        // "empty frame" path as a zero-length file.
                        val bytes = contentResolver.openInputStream(fileUri)?.use { it.readBytes() } ?: ByteArray(0)
                        if (bytes.isEmpty()) {
                            runOnUiThread {
                                binding.tvStatus.text = "拍摄失败（读取空帧）"
                                finishRound()
                            }
                            return
                        }
                        val hash = imageHash(bytes)
                        // Manual shots and the first automatic frame always pass. Otherwise at
                        // least 10 of the 64 hash bits must differ: 8 differing bits skips the
                        // upload, 12 uploads it. lastHash only moves on accepted frames, so slow
                        // drift adds up until it crosses the threshold.
                        if (manual || !hasLastHash || hamming(lastHash, hash) >= HASH_THRESHOLD) {
                            lastHash = hash
                            hasLastHash = true
                        } else {
                            // 画面几乎没变（还是上一题），本轮不上传
                            runOnUiThread { finishRound() }
                            return
                        }
                        // The frame is limited to 1280 px wide and re-encoded at quality 70 before
                        // leaving the device. This still runs on cameraExecutor.
                        val small = downscale(bytes, 1280, 70)
                        // roundStartMs is read on the main thread together with the upload call,
                        // so the elapsed time covers capture, hashing and resizing as well.
                        runOnUiThread { uploadAndMatch(small, roundStartMs) }
                    } finally {
                        // Runs on every exit from onImageSaved, including the early returns and
                        // thrown exceptions. The bytes are already in memory, so the file is no
                        // longer needed.
                        outFile.delete()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread {
                        // Cleared on the main thread, like every round's end, and again by
                        // finishRound.
                        roundBusy = false
                        binding.tvStatus.text = "拍摄失败：${exception.imageCaptureError}"
                        Toast.makeText(this@PhotoAnswerActivity, "拍摄失败", Toast.LENGTH_SHORT).show()
                        // 失败后由 finishRound 决定要不要继续排队
                        finishRound()
                    }
                }
            }
        )
    }

    /**
     * Average hash: the image is decoded at 1/8 size, scaled to 8x8, and each pixel's luma (0.299
     * R + 0.587 G + 0.114 B) is compared with the mean of all 64. Bit y*8+x is set when that pixel
     * is brighter than the mean. A uniformly gray frame therefore hashes to 0, and so does
     * undecodable data.
     */
    internal fun imageHash(bytes: ByteArray): Long {
        val opt = BitmapFactory.Options().apply { inSampleSize = 8 }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt) ?: return 0L
        val small = Bitmap.createScaledBitmap(bmp, 8, 8, true)
        // createScaledBitmap can return the source itself when it is already 8x8. Recycling only a
        // distinct source avoids recycling the bitmap still being read.
        if (small != bmp) bmp.recycle()
        var hash = 0L
        var sum = 0.0
        val lum = DoubleArray(64)
        for (y in 0 until 8) {
            for (x in 0 until 8) {
                val c = small.getPixel(x, y)
                val gray = ((c shr 16) and 0xFF) * 0.299 + ((c shr 8) and 0xFF) * 0.587 + (c and 0xFF) * 0.114
                lum[y * 8 + x] = gray
                sum += gray
            }
        }
        small.recycle()
        val mean = sum / 64
        for (i in 0 until 64) {
            if (lum[i] > mean) hash = hash or (1L shl i)
        }
        return hash
    }

    /**
     * XOR leaves a 1 wherever the hashes differ, so the result ranges from 0 (same hash) to 64.
     */
    internal fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    /**
     * 先用 inJustDecodeBounds 读原尺寸；宽度超过 boundEdge 时按 2 的幂 inSampleSize 解码，
     * 再缩放到宽 boundEdge 并重新压缩成 JPEG。
     */
    internal fun downscale(bytes: ByteArray, boundEdge: Int, quality: Int): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Only the width is bounded; a tall image keeps whatever height its aspect ratio gives.
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) return bytes      // 解不了，原样上传
        if (w <= boundEdge) {                    // 本来就不超过，只重新压缩，不缩放
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
            val reencoded = ByteArrayOutputStream().run {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, this); bmp.recycle(); toByteArray()
            }
            return if (reencoded.isNotEmpty()) reencoded else bytes
        }
        // 选最小的 inSampleSize 满足「原宽 / sampleSize <= boundEdge * 2」（留一点缩放余量）
        var sampleSize = 1
        // Example with boundEdge 1280: for a 4000x3000 frame, 4000 > 2560 gives sampleSize 2, and
        // 2000 ≤ 2560 stops the loop. The bitmap decodes near 2000x1500 and is then scaled by 0.64
        // to 1280x960.
        while (w / sampleSize > boundEdge * 2) sampleSize *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return bytes
        // Scaling from the decoded bitmap's real width, not w / sampleSize, keeps the output
        // exactly boundEdge wide even if the decoder rounds the sampled size.
        val scale = boundEdge.toFloat() / bitmap.width
        val target = Bitmap.createScaledBitmap(
            bitmap, boundEdge, (bitmap.height * scale).toInt().coerceAtLeast(1), true
        )
        val out = ByteArrayOutputStream()
        target.compress(Bitmap.CompressFormat.JPEG, quality, out)
        bitmap.recycle(); target.recycle()
        return out.toByteArray()
    }

    /**
     * Called on the main thread. The blocking OCR call runs on a plain thread, and each result is
     * handed back with runOnUiThread before any view or round state is touched.
     */
    internal fun uploadAndMatch(jpeg: ByteArray, startedAtMs: Long) {
        val serverUrl = AuthPrefs.getServerUrl(this)
        if (serverUrl.isBlank()) {
            // 早返回也得 finishRound，否则 roundBusy 不解，下一轮 captureFrame 永远被拦住。
            Toast.makeText(this, "未配置服务器地址", Toast.LENGTH_SHORT).show()
            binding.tvStatus.text = getString(R.string.photo_answer_no_server)
            // 手动模式点一次提示就算了；自动模式下则停掉连拍。
            if (modeAuto) {
                autoRunning = false
                updateCaptureButton()
            }
            finishRound()
            return
        }
        // This thread is not tied to the activity lifecycle. Its runOnUiThread callbacks can still
        // run after the page closes, where finishRound's isFinishing and isDestroyed checks stop
        // further scheduling.
        thread(name = "ocr-upload") {
            try {
                val result = BackendClient.ocr(serverUrl, jpeg)
                // A refusal by the server (ok = false) fails the round like a network error.
                check(result.ok) { result.msg }
                runOnUiThread {
                    matchAndShow(result, jpeg, startedAtMs)
                    finishRound()
                }
            } catch (e: Exception) {
                Log.w(TAG, "OCR 上传失败", e)
                runOnUiThread {
                    binding.tvStatus.text = "识别失败，请重试"
                    finishRound()
                }
            }
        }
    }

    /**
     * Runs on the main thread after a successful OCR. The caller calls finishRound afterwards, so
     * this method returns without touching roundBusy.
     */
    internal fun matchAndShow(result: BackendClient.OcrResult, jpeg: ByteArray, startedAtMs: Long) {
        val matchEntries = QAStore.matchEntries
        // With an empty bank, no telemetry is recorded and the result card is left as it was.
        if (matchEntries.isEmpty()) {
            binding.tvStatus.text = getString(R.string.camera_ocr_no_bank)
            return
        }
        // 题型惩罚：由 MatchTypePenalty 从 SP 读取的配置给出
        val penalty = MatchTypePenalty.penalty()

        // 先用 OCR 原文整体匹配（0.6），再逐题匹配（0.55），最后原文兜底（0.5）
        var item = Matcher.findBestFuzzy(result.rawText, matchEntries, 0.6, typeMismatchPenalty = penalty); var hitTier = 0
        // Each later pass runs only when the earlier ones returned null. The per-question pass
        // takes the first question in OCR order that returns a hit, not the best one across all
        // questions.
        if (item == null) {
            for (q in result.questions) {
                val hit = Matcher.findBestFuzzy(q.text, matchEntries, 0.55, typeMismatchPenalty = penalty)
                if (hit != null) { item = hit; hitTier = 2; break }
            }
        } else { hitTier = 1 }
        if (item == null) {
            item = Matcher.findBestFuzzy(result.rawText, matchEntries, 0.5, typeMismatchPenalty = penalty)
            if (item != null) hitTier = 3
        }
        val detectedType = AnswerParser.detectType(result.rawText)
        val bestMatchType = item?.type ?: ""
        // 只在未命中且识别出题型时扫描，已命中时省一次全库扫描
        val bestMismatchScore = if (item == null && detectedType.isNotEmpty())
            Matcher.bestTypeMismatchScore(result.rawText, matchEntries) else 0.0
        // Recorded for every round that reaches this point. The ai flag means a lookup was due,
        // even if queryAiForAnswer then skips it as already asked or not worthwhile.
        MatchTelemetry.record(this, MatchTelemetry.Entry(
            ts = System.currentTimeMillis(),
            mode = roundMode,
            hit = item != null,
            // 0 = 未命中，1 = 整文命中 (0.6)，2 = 逐题命中 (0.55)，3 = 兜底命中 (0.5)
            tier = hitTier,
            threshold = when (hitTier) { 1 -> 0.6; 2 -> 0.55; 3 -> 0.5; else -> 0.0 },
            // 未命中但其他题型的最佳得分达到 0.5，视为被题型惩罚挡掉
            mismatchSample = detectedType.isNotEmpty() && item == null && bestMismatchScore >= 0.5,
            ai = item == null && aiEnabled,
            screenType = detectedType,
            matchedType = bestMatchType,
            // 识别出的题型与命中题的题型不一致
            typeMismatch = detectedType.isNotEmpty() && bestMatchType.isNotEmpty() && bestMatchType != detectedType,
            crossScore = bestMismatchScore,
            elapsedMs = System.currentTimeMillis() - startedAtMs,
            ocrLen = result.rawText.length
        ))
        // A local hit clears aiQueriedNorm so the same question can trigger AI again later. It
        // also cancels this page's pending AI request and bumps aiSession, so a late AI reply
        // cannot overwrite the bank answer.
        if (item != null) {
            aiQueriedNorm = ""
            BackendClient.cancelAiRequest(AI_OWNER); aiSession++
            binding.tvAiBadge.visibility = View.GONE
            binding.tvResultTitle.text = item.title
            binding.tvAnswer.text = item.answer
            binding.cardResult.visibility = View.VISIBLE
            // The answer is mirrored to the floating window, using the title as its question text.
            FloatingController.show(item.title, item.answer, qText = item.title)
            binding.tvStatus.text = if (modeAuto) "已出答案，等待翻页…" else "已出答案，对准下一题再拍"
        } else if (aiEnabled) {
            queryAiForAnswer(result, jpeg)
        } else {
            aiQueriedNorm = ""
            BackendClient.cancelAiRequest(AI_OWNER); aiSession++
            // AI 关 + 本地未命中：收起结果卡，悬浮窗回到状态显示，避免旧答案一直留在屏幕上
            binding.tvAiBadge.visibility = View.GONE
            binding.cardResult.visibility = View.GONE
            FloatingController.refreshStatus()
            binding.tvStatus.text = getString(R.string.photo_ai_off_hint)
        }
    }

    /**
     * 本地库未命中时，把 OCR 题干（和图片）交给后端 AI 联网查询。
     * 同一题只查一次（aiQueriedNorm）；aiSession 用来丢弃换题后才回来的旧结果。
     */
    private fun queryAiForAnswer(result: BackendClient.OcrResult, jpeg: ByteArray?) {
        // Duplicate detection uses the normalized full OCR text, so repeated uploads of the same
        // question during auto-capture do not send another AI request.
        val norm = Matcher.normalize(result.rawText)
        if (norm == aiQueriedNorm) return
        // Recorded before the worthwhile check, so a question judged not worth asking is also not
        // re-examined on the next identical frame.
        aiQueriedNorm = norm
        // 换题前取消拍题页未完成的 AI 请求，aiSession 加一以失效旧回调
        BackendClient.cancelAiRequest(AI_OWNER)
        // The local session number is captured here and compared when the reply arrives. Any later
        // hit, miss or new question bumps aiSession, and this reply is then dropped.
        val session = ++aiSession

        // 价值低的题目不查 AI
        if (!AiAnswerHelper.isWorthwhile(result.rawText)) {
            return
        }
        val serverUrl = AuthPrefs.getServerUrl(this)
        val openid = MemberPrefs.getOpenid(this)
        // 有逐题结果时按行拼接题干，否则用 OCR 原文
        val qText = if (result.questions.isNotEmpty())
            result.questions.joinToString("\n") { it.text }
        else result.rawText
        // 图片只在 1..3000000 字节内才附带
        val imageBase64 = jpeg?.takeIf { it.size in 1..3_000_000 }?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // lifecycleScope cancels the coroutine when the activity is destroyed. Failures become
        // null through runCatching, and null or blank answers are ignored without any message.
        lifecycleScope.launch(Dispatchers.IO) {
            val answer = runCatching {
                BackendClient.askAi(serverUrl, qText, openid, imageBase64, AI_OWNER)
            }.getOrNull()
            withContext(Dispatchers.Main) {
                if (session != aiSession || isFinishing || isDestroyed) return@withContext
                if (answer.isNullOrBlank()) return@withContext
                showAiCard(answer, aiDoneStatus(), qText = qText)
            }
        }
    }
    /**
     * 把 AI 联网查询的结果显示到拍题页和悬浮卡。
     */
    internal fun showAiCard(answer: String, status: String, aiModel: String? = null, qText: String? = null) {
        binding.tvResultTitle.text = getString(R.string.ai_answer_title)
        binding.tvAnswer.text = answer
        binding.tvAiBadge.visibility = View.VISIBLE
        binding.cardResult.visibility = View.VISIBLE
        binding.tvStatus.text = status
        FloatingController.showAi(getString(R.string.ai_answer_title), answer, aiModel, qText = qText)
    }

    override fun onPause() {
        super.onPause()
        // 暂停时取消未触发的连拍回调，避免在后台继续抓帧上传
        loopHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Until startCamera's listener sets imageCapture, this does nothing, because startCamera
     * schedules the first round itself. When a round is in flight, its finishRound schedules the
     * next one instead.
     */
    override fun onResume() {
        super.onResume()
        // 切回 activity 时恢复连拍（前提：相机已就绪 + 自动模式 + 没暂停）
        if (modeAuto && autoRunning && imageCapture != null && !roundBusy) {
            scheduleNextRound(500)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before anything else, so a round finishing after destruction does not schedule
        // another capture.
        autoRunning = false
        loopHandler.removeCallbacksAndMessages(null)
        // 未登录时 onCreate 提前返回，相机线程池不会被创建
        if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
        // 兜底：清掉异常中断时没被删除的拍照缓存
        purgeStaleCaptures()
    }

    /**
     * Catches any Throwable, so a failed cleanup is logged and never interrupts onDestroy. A null
     * listing (cache directory unreadable) just returns.
     */
    private fun purgeStaleCaptures() {
        try {
            val leftover = cacheDir.listFiles { f ->
                f.isFile && f.name.startsWith("photo_capture_") && f.name.endsWith(".jpg")
            } ?: return
            var deleted = 0
            for (f in leftover) if (f.delete()) deleted++
            if (deleted > 0) Log.d(TAG, "onDestroy 清理残留拍照缓存 $deleted 个")
        } catch (t: Throwable) {
            Log.w(TAG, "清理残留拍照缓存失败", t)
        }
    }

    /**
     * Chooses the status text by mode: automatic mode keeps watching for a page change, manual
     * mode asks for the next photo.
     */
    internal fun aiDoneStatus(): String =
        if (modeAuto) "AI 已给出参考答案，继续翻页检测…" else "AI 已给出参考答案，对准下一题再拍"

    companion object {
        private const val TAG = "PhotoAnswer"
        // 连拍判定画面变化的汉明距离阈值（64 位图像哈希）
        private const val HASH_THRESHOLD = 10
        // 一轮结束后排下一轮的间隔
        private const val LOOP_DELAY_MS = 1000L
    }
}

/*
 * Lets one device host a shared question session and another join it as a guest, with every
 * request sent to a configurable server. In host mode it creates a session, shows the returned id,
 * then polls every 500 ms; each question whose sent_at differs from the last one seen is matched
 * against the local Q&A store, and the answer is shown. In guest mode it joins the typed session
 * code once per code, keeps the guest token, and uploads question text. Every network call runs
 * through postJson on the IO dispatcher, and view updates switch back to the main dispatcher.
 * Changing mode and destroying the activity both stop polling and drop any pending ticks.
 */
package com.example.floatingqa.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.floatingqa.R
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.QAStore
import com.example.floatingqa.data.Repository
import com.example.floatingqa.databinding.ActivityShareAnswerBinding
import com.example.floatingqa.match.Matcher
import com.example.floatingqa.util.AuthPrefs
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 共享屏幕：
 *  - 你（主机）：生成 8 位题号，每 0.5s 轮询服务器拿伙伴发来的问题，自动点题
 *  - 伙伴（客机）：输入题号 + 文字，发给服务器
 */
class ShareAnswerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShareAnswerBinding

    /**
     * Main-looper handler that drives the polling loop; removeCallbacksAndMessages(null) clears
     * every pending tick at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Resolved on first use, which is inside an IO coroutine; falls back to "unknown" when
     * Settings returns null.
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    private var mode: String = "host" // "host" or "guest"
    /**
     * Shared by both modes: the host sets it from the create response, and the guest sets it to
     * the code it joined.
     */
    private var sessionId: String = ""
    private var hostToken: String = ""
    private var guestToken: String = ""
    /**
     * sent_at of the last question handled; it is sent as "since" and compared on each poll to
     * detect a new question.
     */
    private var lastSentAt: String = ""
    /**
     * Checked at the start of every tick, so clearing it ends the loop at the next tick even if a
     * tick is already queued.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareAnswerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        binding.btnModeHost.setOnClickListener { switchMode("host") }
        binding.btnModeGuest.setOnClickListener { switchMode("guest") }

        binding.btnCopyCode.setOnClickListener { copyCode() }
        binding.btnSend.setOnClickListener { sendQuestion() }
        binding.btnCloseSession.setOnClickListener { closeSession() }

        // Starting in host mode creates a session as soon as the screen opens.
        switchMode("host")
    }

    override fun onDestroy() {
        polling = false
        // Pending ticks would otherwise keep re-posting and touching views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun switchMode(m: String) {
        mode = m
        // Stops the previous loop before a new session starts, so only one tick chain runs at a
        // time.
        polling = false
        handler.removeCallbacksAndMessages(null)
        binding.cardAnswer.visibility = View.GONE

        if (m == "host") {
            binding.groupHost.visibility = View.VISIBLE
            binding.groupGuest.visibility = View.GONE
            binding.btnModeHost.isEnabled = false
            binding.btnModeGuest.isEnabled = true
            binding.tvHostStatus.setText(R.string.share_waiting)
            // 创建会话
            createSession()
        } else {
            binding.groupHost.visibility = View.GONE
            binding.groupGuest.visibility = View.VISIBLE
            binding.btnModeHost.isEnabled = true
            binding.btnModeGuest.isEnabled = false
            binding.tvGuestStatus.setText(R.string.share_guest_hint)
        }
    }

    private fun serverUrl(): String {
        val u = AuthPrefs.getServerUrl(this)
        // Paths are appended without a separator, so the base URL is given a trailing "/".
        return u.ifBlank { "https://share-host.example/" }.trimEnd('/') + "/"
    }

    // ─────────── 主机模式 ───────────

    private fun createSession() {
        binding.tvHostStatus.text = "正在创建会话…"
        // sessionId and hostToken are written here on an IO thread and later read by pollOnce.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val data = postJson("${serverUrl()}api/session/create", JSONObject().apply {
                    put("host_device_id", deviceId)
                })
                if (data != null && data.optBoolean("ok")) {
                    sessionId = data.optString("session_id")
                    hostToken = data.optString("host_access_token")
                    // Reset so the first question of the new session counts as new.
                    lastSentAt = ""
                    withContext(Dispatchers.Main) {
                        binding.tvCode.text = sessionId
                        binding.tvHostStatus.setText(R.string.share_waiting)
                        // Runs on the main thread after both tokens are set, so the first tick
                        // already has credentials.
                        startPolling()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        binding.tvHostStatus.text = "创建失败，请检查服务器地址"
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.tvHostStatus.setText(R.string.share_net_err)
                }
            }
        }
    }

    private fun startPolling() {
        polling = true
        // Each tick starts pollOnce without waiting for it, so with a slow server (up to 6 s
        // timeouts) several polls can be in flight at once.
        val tick = object : Runnable {
            override fun run() {
                if (!polling) return
                pollOnce()
                handler.postDelayed(this, 500)
            }
        }
        handler.post(tick)
    }

    private fun pollOnce() {
        // Polls are skipped until session creation has succeeded.
        if (sessionId.isEmpty() || hostToken.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val data = postJson("${serverUrl()}api/session/poll", JSONObject().apply {
                    put("session_id", sessionId)
                    put("host_access_token", hostToken)
                    // The first poll of a session sends no "since".
                    if (lastSentAt.isNotEmpty()) put("since", lastSentAt)
                })
                if (data == null) return@launch
                if (!data.optBoolean("ok")) return@launch

                val latest = data.optJSONObject("latest")
                if (latest != null) {
                    val text = latest.optString("text")
                    val sentAt = latest.optString("sent_at")
                    // Only a changed sent_at counts as a new question, so the same latest entry
                    // returned on every poll is shown once. A latest without sent_at reads as "",
                    // which matches the initial lastSentAt and is skipped.
                    // Checked and stored under one lock, so two polls in flight show it once.
                    val isNew = synchronized(this@ShareAnswerActivity) {
                        (sentAt != lastSentAt).also { if (it) lastSentAt = sentAt }
                    }
                    if (isNew) onNewQuestion(text)
                }

                // A "closed" flag from the server ends the loop and shows the closed status.
                if (data.optBoolean("closed")) {
                    polling = false
                    handler.removeCallbacksAndMessages(null)
                    withContext(Dispatchers.Main) {
                        binding.tvHostStatus.setText(R.string.share_closed)
                    }
                }
            } catch (_: Exception) {
                // 网络抖动忽略
            }
        }
    }

    /**
     * Called from a poll's IO coroutine; matching runs in a separate coroutine, so the poll does
     * not wait for it.
     */
    private fun onNewQuestion(text: String) {
        // 在 IO 线程匹配题库
        lifecycleScope.launch(Dispatchers.IO) {
            // 确保 matchEntries 已加载
            if (QAStore.matchEntries.isEmpty()) {
                // A load failure is swallowed, which leaves entries empty, so the result is no
                // match rather than a crash.
                runCatching { Repository.loadIntoStore() }
            }
            // 精确匹配优先，失败再降级模糊
            val entries = QAStore.matchEntries
            val item: QAItem? = if (entries.isEmpty()) null
            else Matcher.findBest(text, entries) ?: Matcher.findBestFuzzy(text, entries, 0.6)

            withContext(Dispatchers.Main) {
                binding.tvHostStatus.setText(R.string.share_waiting)
                if (item != null) {
                    binding.cardAnswer.visibility = View.VISIBLE
                    binding.tvAnswerTitle.text = item.title
                    binding.tvAnswerText.text = item.answer
                } else {
                    binding.cardAnswer.visibility = View.GONE
                    // Only the first 40 characters of the received text are shown.
                    binding.tvHostStatus.text = "已收到文字：${text.take(40)}（题库未匹配到）"
                }
            }
        }
    }

    private fun copyCode() {
        // Nothing can be copied before a session id exists.
        if (sessionId.isEmpty()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("session", sessionId))
        Toast.makeText(this, R.string.share_copied, Toast.LENGTH_SHORT).show()
    }

    private fun closeSession() {
        // With no session to close, the screen simply finishes.
        if (sessionId.isEmpty() || hostToken.isEmpty()) {
            finish(); return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The response is ignored; postJson returns null on any error, so finish still runs
            // after a failed request.
            postJson("${serverUrl()}api/session/close", JSONObject().apply {
                put("session_id", sessionId)
                put("access_token", hostToken)
            })
            withContext(Dispatchers.Main) { finish() }
        }
    }

    // ─────────── 客机模式 ───────────

    private fun sendQuestion() {
        // Example: " ab12cd34 " becomes "AB12CD34", which passes the 8-character check.
        val code = binding.etSessionCode.text.toString().trim().uppercase()
        val text = binding.etQuestion.text.toString()
        if (code.length != 8) {
            binding.tvGuestStatus.setText(R.string.share_guest_code_err); return
        }
        if (text.isBlank()) {
            binding.tvGuestStatus.setText(R.string.share_guest_question_err); return
        }
        // Disabled to block repeat taps while the request runs; every exit path below enables it
        // again.
        binding.btnSend.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 第一次发（或换了会话码）：务必先 join 拿到 guest_token
                if (guestToken.isEmpty() || sessionId != code) {
                    val join = postJson("${serverUrl()}api/session/join", JSONObject().apply {
                        put("session_id", code)
                        put("guest_device_id", deviceId)
                    })
                    if (join == null || !join.optBoolean("ok")) {
                        withContext(Dispatchers.Main) {
                            // The server's "msg" is shown when there is a response body; a null
                            // response shows the fallback text.
                            binding.tvGuestStatus.text = join?.optString("msg") ?: "加入失败"
                            binding.btnSend.isEnabled = true
                        }
                        return@launch
                    }
                    // Both values are stored only after a successful join, so a failed join
                    // triggers a new join on the next send.
                    sessionId = code
                    guestToken = join.optString("guest_access_token")
                }

                val data = postJson("${serverUrl()}api/session/upload", JSONObject().apply {
                    put("session_id", sessionId)
                    put("guest_access_token", guestToken)
                    put("raw_text", text)
                })
                withContext(Dispatchers.Main) {
                    if (data != null && data.optBoolean("ok")) {
                        binding.tvGuestStatus.setText(R.string.share_sent)
                        // The question field is cleared only on success, so a failed send keeps
                        // the text for retry.
                        binding.etQuestion.setText("")
                    } else {
                        binding.tvGuestStatus.text = data?.optString("msg") ?: "发送失败"
                    }
                    binding.btnSend.isEnabled = true
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.tvGuestStatus.setText(R.string.share_net_err)
                    binding.btnSend.isEnabled = true
                }
            }
        }
    }

    // ─────────── HTTP 小助手 ───────────

    private fun postJson(urlStr: String, body: JSONObject): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            val u = URL(urlStr)
            conn = (u.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 6000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(body.toString()); w.flush()
            }
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream, so a server "msg" is still
            // available to callers.
            val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
            } ?: ""
            // Invalid JSON throws here and is caught below, which makes the result null.
            if (text.isNotBlank()) JSONObject(text) else null
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success and failure alike, releasing the connection once the body has been
            // read.
            conn?.disconnect()
        }
    }
}

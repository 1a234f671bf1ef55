/*
 * Shows a feedback form that can be edited and submitted only when a user is logged in, meaning
 * either a stored openid or an unlocked server password. The trimmed text is sent to the backend
 * off the main thread. onCreate wires the buttons and the text watcher, sets the counter to zero
 * and applies the login gate. submit checks the login state, the content and the server URL again
 * before calling BackendClient.submitFeedback on the IO dispatcher. The submitting flag and
 * setSubmitting block repeat requests until the result returns to the main thread, where a success
 * clears the editor and closes the page.
 */
package com.example.floatingqa.ui

import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.floatingqa.R
import com.example.floatingqa.databinding.ActivityFeedbackBinding
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 建议反馈页。
 *
 * - 已登录（有 openid 或服务器密码已解锁）时可编辑并提交。
 * - 未登录时显示“请先登录”提示，编辑框和提交按钮不可用。
 */
class FeedbackActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFeedbackBinding
    /**
     * Set just before the request is launched and cleared when its result arrives; submit ignores
     * calls while it is true.
     */
    private var submitting = false

    companion object {
        /**
         * Checked against the trimmed text, while the counter shows the untrimmed length.
         */
        private const val MAX_LEN = 500
    }

    private val deviceId: String by lazy {
        // Read lazily on first use in submit; the value falls back to "unknown" when the secure
        // setting returns null.
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        setupEditor()

        binding.btnSubmit.setOnClickListener { submit() }
        binding.btnToLogin.setOnClickListener { finish() }

        updateCounter(0)
        // The login state is read here only once, at creation, and submit checks it again on its
        // own.
        applyLoginGate()
    }

    /** 根据登录状态切换“编辑区”与“登录提示”两种视图。 */
    private fun applyLoginGate() {
        val loggedIn = isLoggedIn()
        if (loggedIn) {
            binding.llLoginTip.visibility = View.GONE
            binding.etContent.isEnabled = true
            binding.btnSubmit.isEnabled = true
        } else {
            binding.llLoginTip.visibility = View.VISIBLE
            binding.etContent.isEnabled = false
            binding.btnSubmit.isEnabled = false
        }
    }

    /** 会员判定：已登录（有 openid）或服务器密码已解锁。 */
    private fun isLoggedIn(): Boolean {
        // Either condition alone is enough, so an unlocked password with no stored openid still
        // counts as logged in.
        return MemberPrefs.isLoggedIn(this) || AuthPrefs.isPasswordUnlocked(this)
    }

    private fun setupEditor() {
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Counts every character, including leading and trailing whitespace; null text
                // counts as zero.
                updateCounter(s?.length ?: 0)
            }
        })
    }

    private fun updateCounter(len: Int) {
        binding.tvCounter.text = getString(R.string.feedback_counter, len)
    }

    private fun submit() {
        // Drops repeat taps while a request is pending.
        if (submitting) return
        if (!isLoggedIn()) {
            Toast.makeText(this, R.string.feedback_login_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Trimming makes whitespace-only input count as empty; for example, "  hi " becomes "hi"
        // with a length of 2.
        val content = binding.etContent.text?.toString()?.trim().orEmpty()
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            return
        }
        if (content.length > MAX_LEN) {
            // The message for text that is too long reuses the counter string, formatted with the
            // limit of 500.
            Toast.makeText(this, getString(R.string.feedback_counter, MAX_LEN), Toast.LENGTH_SHORT).show()
            return
        }
        val serverUrl = AuthPrefs.getServerUrl(this)
        // A missing server address is rejected here, before any network call is made.
        if (serverUrl.isBlank()) {
            Toast.makeText(this, R.string.feedback_no_server, Toast.LENGTH_SHORT).show()
            return
        }
        val openid = MemberPrefs.getOpenid(this)
        // The openid and the version are read on the main thread before launch, so the IO block
        // uses only captured values.
        val version = appVersionName()
        hideKeyboard()
        setSubmitting(true)

        // lifecycleScope cancels this coroutine when the activity is destroyed, so the result
        // handling below does not run afterwards.
        lifecycleScope.launch(Dispatchers.Main) {
            val ok = withContext(Dispatchers.IO) {
                BackendClient.submitFeedback(
                    serverUrl,
                    content,
                    openid,
                    deviceId,
                    version
                )
            }
            // Reset before the outcome is shown, so a failed attempt leaves the button enabled for
            // a retry.
            setSubmitting(false)
            if (ok) {
                Toast.makeText(this@FeedbackActivity, R.string.feedback_success, Toast.LENGTH_SHORT).show()
                binding.etContent.text?.clear()
                finish()
            } else {
                Toast.makeText(this@FeedbackActivity, R.string.feedback_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setSubmitting(v: Boolean) {
        submitting = v
        binding.btnSubmit.isEnabled = !v
        binding.btnSubmit.text = if (v) getString(R.string.feedback_submitting) else getString(R.string.feedback_submit)
    }

    private fun hideKeyboard() {
        try {
            // The nullable cast and the catch stop a missing input service from aborting the
            // submit.
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(binding.etContent.windowToken, 0)
        } catch (_: Exception) { }
    }

    private fun appVersionName(): String {
        return try {
            // Returns an empty string when versionName is null or the package lookup throws.
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}

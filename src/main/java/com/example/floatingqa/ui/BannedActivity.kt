/*
 * Shows the ban details last recorded in BanGate and lets the user check their status again with
 * the backend. The retry button fetches the profile state off the main thread. If the user is no
 * longer banned, it clears BanGate and closes; otherwise it stores the new details and refreshes
 * the text. BanGate is also reset when the activity is destroyed while finishing.
 */
package com.example.floatingqa.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.floatingqa.R
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.BanGate
import com.example.floatingqa.util.MemberPrefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 封禁提示页。
 * - 启动即从 BanGate 读取最近一次检测到的封禁信息并展示。
 * - 重试按钮会复检一次封禁状态：仍封禁则更新提示，已解封则关闭本页。
 */
class BannedActivity : AppCompatActivity() {

    private lateinit var tvChecking: TextView
    private lateinit var btnRetry: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banned)

        val reason = BanGate.reason.trim()
        val until = BanGate.until.trim()
        findViewById<TextView>(R.id.tvBanReason).text =
            if (reason.isEmpty()) "管理员未填写具体原因" else reason
        findViewById<TextView>(R.id.tvBanUntil).text =
            if (until.isEmpty()) "—" else formatUntil(until)
        findViewById<TextView>(R.id.tvBanDevice).text =
            "设备标识：" + MemberPrefs.getOpenid(this)

        tvChecking = findViewById(R.id.tvBanChecking)
        btnRetry = findViewById(R.id.btnBanRetry)
        btnRetry.setOnClickListener { recheck() }
    }

    /**
     * Any expiry whose text starts with 2099 is replaced by a permanent-ban message; other values
     * are shown as given.
     */
    private fun formatUntil(raw: String): String = when {
        raw.startsWith("2099") -> "永久封锁（如需恢复请联系管理员）"
        else -> raw
    }

    override fun onResume() {
        super.onResume()
    }

    private fun recheck() {
        val openid = MemberPrefs.getOpenid(this)
        // Without a stored openid there is nothing to query, so the check stops before the button
        // is disabled.
        if (openid.isEmpty()) {
            tvChecking.text = "本机尚未登录，无法检查状态"
            return
        }
        // The button stays disabled until the call returns, which prevents overlapping rechecks.
        btnRetry.isEnabled = false
        tvChecking.text = "正在检查…"
        val baseUrl = AuthPrefs.getServerUrl(this)
        lifecycleScope.launch {
            val state: BackendClient.ProfileState? = withContext(Dispatchers.IO) {
                // Both the raw openid and the openid with any leading "mock_" removed are sent;
                // for example, "mock_42" also yields "42".
                BackendClient.fetchProfileState(
                    baseUrl, openid, openid.removePrefix("mock_")
                )
            }
            btnRetry.isEnabled = true
            // A null state is treated as a network failure, and BanGate is left unchanged.
            if (state == null) {
                tvChecking.text = "网络不可用，请连网后重试"
                return@launch
            }
            if (!state.banned) {
                tvChecking.text = "已解封，正在返回…"
                BanGate.reset()
                finish()
            } else {
                // 仍封禁：刷新提示并留在本页
                BanGate.onBanned(this@BannedActivity, state.reason, state.until)
                findViewById<TextView>(R.id.tvBanReason).text =
                    if (state.reason.isBlank()) "管理员未填写具体原因" else state.reason
                findViewById<TextView>(R.id.tvBanUntil).text =
                    if (state.until.isBlank()) "—" else formatUntil(state.until.trim())
                tvChecking.text = "该设备仍处于封锁中"
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { /* 封禁时禁止返回 */ }

    override fun onDestroy() {
        super.onDestroy()
        // Only a real finish clears BanGate, so a recreation caused by a configuration change
        // keeps the ban details.
        if (isFinishing) BanGate.reset()
    }
}

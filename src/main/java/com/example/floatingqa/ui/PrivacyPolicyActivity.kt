/*
 * Shows the bundled privacy page in a WebView, with the whole view tree built in code instead of a
 * layout file. The boolean extra EXTRA_GATE is read once into isGate. It decides whether a notice
 * and agree/disagree buttons are added, and whether back navigation works. Agreeing saves
 * acceptance in AppPrefs and starts MainActivity. Confirming disagreement calls finishAffinity.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.floatingqa.R
import com.example.floatingqa.util.AppPrefs

/**
 * 隐私政策页：
 * - WebView加载assets/privacy.html（本地文件）
 * - 门禁模式：显示同意/拒绝按钮，不允许返回
 * - 正常模式：仅展示，不显示同意按钮、可正常返回
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    private var isGate: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null intent or a missing extra gives false, so the page opens in view-only mode.
        isGate = intent?.getBooleanExtra(EXTRA_GATE, false) == true

        title = getString(R.string.privacy_title)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }

        if (isGate) {
            val tip = TextView(this).apply {
                text = getString(R.string.privacy_gate_msg)
                textSize = 14f
                setTextColor(Color.parseColor("#1C1B1F"))
                setPadding(48, 48, 48, 24)
            }
            root.addView(tip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = false
            settings.allowFileAccess = true
            setBackgroundColor(Color.WHITE)
        }
        // Height 0 with weight 1 makes the WebView fill the vertical space left by the tip and the
        // button row.
        root.addView(webView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        // The page is read from the app's assets folder, so it needs no network access.
        webView.loadUrl("file:///android_asset/privacy.html")

        if (isGate) {
            // 门禁模式：同意/拒绝按钮
            val btnRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(24, 16, 24, 24)
            }
            val btnDisagree = Button(this).apply { text = getString(R.string.privacy_disagree) }
            val btnAgree = Button(this).apply { text = getString(R.string.privacy_agree) }
            // Disagreeing first asks for confirmation: OK calls finishAffinity, and Cancel only
            // closes the dialog and leaves the gate showing.
            btnDisagree.setOnClickListener {
                AlertDialog.Builder(this)
                    .setMessage(R.string.privacy_disagree)
                    .setPositiveButton(android.R.string.ok) { _, _ -> finishAffinity() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            btnAgree.setOnClickListener {
                // Acceptance is saved before MainActivity is started and before finishAffinity
                // closes this activity.
                AppPrefs.setPrivacyAccepted(this)
                startActivity(Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP brings an existing MainActivity forward and clears the activities
                    // above it, and NEW_TASK lets it start as a task root.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                })
                finishAffinity()
            }
            btnRow.addView(btnDisagree, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            btnRow.addView(btnAgree, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            root.addView(btnRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        setContentView(root)
    }

    /**
     * Back does nothing in gate mode, so the only ways out are agreeing or confirming
     * disagreement.
     */
    override fun onBackPressed() {
        // 门禁模式下不允许返回
        if (!isGate) super.onBackPressed()
    }

    companion object {
        /** 是否作为门禁页（true=显示同意/拒绝、不允许返回；false=仅查看）*/
        const val EXTRA_GATE = "privacy_gate"
    }
}

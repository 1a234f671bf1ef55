/*
 * Walks the user through allowing the overlay permission, turning on the accessibility service and
 * optionally exempting the app from battery optimization, then shows a test floating window to
 * confirm overlays appear. onResume starts a coroutine that polls every 700 ms, joins the
 * permission checks into one state string and calls render only when that string changes; onPause
 * cancels the loop. render rebuilds the whole scrolling column each time and unlocks each step
 * only after the earlier ones pass. Confirming the test window ends the screen with RESULT_OK.
 */
package com.example.floatingqa.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.floatingqa.R
import com.example.floatingqa.service.QAAccessibilityService
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.MemberUsage
import com.example.floatingqa.util.OemGuide
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PermissionSetupActivity : AppCompatActivity() {
    private lateinit var content: LinearLayout
    private var refreshJob: Job? = null
    /**
     * Set by openSettings and never cleared here, so after any settings screen has been opened the
     * overlay step keeps showing the "still not detected" hint while the permission is missing.
     */
    private var returnedFromSettings = false
    private var testView: TextView? = null
    /**
     * Last polled state string; onResume clears it so the first poll after resuming always
     * redraws.
     */
    private var lastState = ""
    /**
     * Result text from the latest showTest attempt, shown in step 3 until the next attempt
     * replaces it.
     */
    private var testMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the flag written by onSaveInstanceState, so the retry hint survives the activity
        // being recreated.
        returnedFromSettings = savedInstanceState?.getBoolean("settings") == true
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(24))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.bg_screen))
            addView(content)
        })
        MemberUsage.record(this, "permission_setup", "open:${Build.MANUFACTURER}:${Build.MODEL}:sdk=${Build.VERSION.SDK_INT}")
    }

    override fun onResume() {
        super.onResume()
        lastState = ""
        // Poll the permission state and redraw only when it changes.
        refreshJob = lifecycleScope.launch {
            while (true) {
                // Example: overlay allowed, service enabled but not yet connected, no battery
                // exemption and no test window gives "true:true:false:false:false". Including
                // testView != null makes adding or removing the test window count as a change.
                val state = "${Settings.canDrawOverlays(this@PermissionSetupActivity)}:${accessibilityEnabled(this@PermissionSetupActivity)}:${QAAccessibilityService.connected}:${batteryExempt()}:${testView != null}"
                if (state != lastState) {
                    lastState = state
                    render()
                    MemberUsage.record(this@PermissionSetupActivity, "permission_state", state)
                }
                delay(700)
            }
        }
    }

    /**
     * With the loop cancelled, changes made in another screen are picked up only when onResume
     * restarts polling with lastState reset.
     */
    override fun onPause() { refreshJob?.cancel(); super.onPause() }
    override fun onSaveInstanceState(outState: Bundle) { outState.putBoolean("settings", returnedFromSettings); super.onSaveInstanceState(outState) }
    /**
     * Detaches any test window so it is not left on screen after the activity is gone.
     */
    override fun onDestroy() { removeTest(); super.onDestroy() }

    private fun render() {
        val overlay = Settings.canDrawOverlays(this)
        val accEnabled = accessibilityEnabled(this)
        // The service's connected flag counts only when the service is also listed as enabled in
        // secure settings.
        val accConnected = accEnabled && QAAccessibilityService.connected
        // Drops the test window once overlay permission is gone, since it can no longer be shown.
        if (!overlay) removeTest()
        // Records the guided flag once the service connects; nothing here sets it back to false.
        if (accConnected) AppPrefs.setAccessibilityGuided(this, true)
        // Every render starts from an empty column, so all steps, hints and buttons are rebuilt
        // from the current checks.
        content.removeAllViews()
        button("返回") { finish() }
        label("开启悬浮窗", 26f)
        label("机型：${Build.MANUFACTURER} ${Build.MODEL}")
        label("每次只做一步。完成设置后，按返回键回到这里，我们会自动检查。")

        label(if (overlay) "✓ 1. 显示悬浮窗：已允许" else "1. 允许显示悬浮窗", 20f)
        if (!overlay) {
            label("① 点下面按钮\n② 找到「木木答题」\n③ 打开「允许显示在其他应用上层」")
            if (returnedFromSettings) label("仍未检测到权限，请确认打开的是「木木答题」的开关。")
            button("去允许悬浮窗") { openSettings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }
            button("找不到开关？查看本机指引") { help("悬浮窗设置", OemGuide.overlayGuide()) }
        }

        label(if (accConnected) "✓ 2. 自动读题：已连接" else if (accEnabled) "2. 自动读题：开关已开，服务尚未连接" else "2. 开启自动读题（无障碍）", 20f)
        // Accessibility instructions appear only after the overlay is allowed. If the service is
        // enabled but not connected, a wait hint replaces the step list.
        if (overlay && !accConnected) {
            label(
                if (accEnabled) "请稍等片刻。若一直未连接，再到设置中把「木木答题」关闭后重新打开一次。"
                else "① 点下面按钮\n② 找到「已下载的应用 / 已安装的服务」\n③ 点击「木木答题」，开启服务后返回\n\n自动读题需要读取屏幕上的题目；请在了解系统说明后决定是否允许。",
            )
            button("去开启自动读题") { openSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            button("找不到木木答题？") { help("无障碍设置", OemGuide.a11yGuide()) }
            button("提示不支持 / 点了没反应") {
                AlertDialog.Builder(this)
                    .setTitle("无法打开无障碍设置")
                    .setMessage(OemGuide.a11yUnavailableGuide())
                    .setPositiveButton("打开手机设置") { _, _ -> openSettings(Intent(Settings.ACTION_SETTINGS)) }
                    .setNegativeButton("返回", null)
                    .show()
            }
            button("开关是灰的 / 提示受限设置") {
                AlertDialog.Builder(this)
                    .setTitle("系统限制了这项设置")
                    .setMessage(
                        "部分 Android 13 及以上手机需要先确认应用来源。\n\n" +
                            "确认你安装的是可信的木木答题后：\n" +
                            "① 打开下面的应用信息\n" +
                            "② 查看右上角「⋮」\n" +
                            "③ 若有「允许受限设置」，按系统提示确认\n" +
                            "④ 回到无障碍页面开启木木答题\n\n" +
                            "没有此选项时，请查看本机指引；各系统菜单可能不同。",
                    )
                    .setPositiveButton("打开应用信息") { _, _ -> openAppSettings() }
                    .setNegativeButton("返回", null)
                    .show()
            }
        }

        label("3. 后台稳定性（推荐）", 20f)
        // Battery settings and the final test unlock only when both the overlay and a connected
        // accessibility service are in place.
        if (!overlay || !accConnected) {
            label("前两步完成后，可以显示测试浮窗并设置后台保护。")
        } else {
            label(if (batteryExempt()) "✓ 系统电池优化已放行。厂商的自启动、后台活动需按本机设置确认。" else "切到练习 App 后若浮窗消失，可为木木答题允许后台活动。此项可稍后设置。")
            button("后台保护设置") { help("后台保护", OemGuide.selfStartGuide(), appSettings = true) }
            if (!batteryExempt()) button("允许木木答题不受电池优化限制") {
                openSettings(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
            label("最后试一下", 20f)
            label("开启后会记住状态；手动关闭浮窗后不再自动恢复。")
            label("显示测试小窗后，可切到练习 App 查看，再回来确认。测试只验证浮窗显示，正式读题还需在练习页面验证。")
            if (testMessage.isNotEmpty()) {
                label(testMessage)
            }
            button(if (testView == null) "显示测试浮窗" else "重新显示测试浮窗") { showTest() }
            // This button exists only while a test window is attached, so it cannot be confirmed
            // without a window having been added.
            if (testView != null) button("看到了，完成设置") {
                MemberUsage.record(this@PermissionSetupActivity, "permission_setup", "overlay_test_confirmed")
                removeTest()
                // Echoes the start_after_setup extra this activity was launched with, defaulting
                // to false when it is absent.
                setResult(RESULT_OK, Intent().putExtra("start_after_setup", intent.getBooleanExtra("start_after_setup", false)))
                finish()
            }
        }
    }

    private fun showTest() {
        // Removing first means repeated taps replace the window rather than stacking several.
        removeTest()
        val view = TextView(this).apply {
            text = "✓ 木木答题测试浮窗\n看到这里说明浮窗显示正常"
            textSize = 16f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(35, 110, 65))
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        try {
            // The window is 235 dp wide, sits at the top end 100 dp down, and is neither focusable
            // nor touchable, so input passes through to the app underneath.
            val params = WindowManager.LayoutParams(
                dp(235),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END; y = dp(100) }
            // If addView throws, for example without overlay permission, testView stays null and
            // the failure message is set instead.
            getSystemService(WindowManager::class.java).addView(view, params)
            testView = view
            testMessage = "测试浮窗已创建，请确认屏幕右上方是否显示。"
        } catch (_: Exception) {
            testMessage = "系统未能显示测试浮窗，请重新检查悬浮窗权限。"
        }
        // This explicit redraw is needed because testMessage is not part of the polled state, so a
        // failure message would otherwise not appear.
        render()
    }

    private fun removeTest() {
        // runCatching ignores a removal that fails, for example when the view is already detached.
        testView?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        testView = null
    }

    private fun batteryExempt(): Boolean = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
    private fun openAppSettings() = openSettings(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))

    private fun openSettings(intent: Intent) {
        // Clears the test window before leaving, and the flag set next turns on the retry hint.
        removeTest()
        returnedFromSettings = true
        MemberUsage.record(this, "permission_setup", "settings:${intent.action}")
        // First tries the requested screen, then the general settings screen, and finally falls
        // back to a dialog with manual instructions.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Exception) {
                help("请手动打开手机设置", "在手机设置中搜索「悬浮窗」或「无障碍」，找到木木答题后开启，再返回这里检查。")
            }
        }
    }

    private fun help(title: String, message: String, appSettings: Boolean = false) {
        val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("返回", null)
        // Only the background-protection help passes appSettings, so it is the only one that gets
        // a shortcut to the app info page.
        if (appSettings) dialog.setPositiveButton("打开应用信息") { _, _ -> openAppSettings() }
        dialog.show()
    }

    /**
     * Converts dp to pixels and truncates; at a density of 2.75, dp(24) = 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(value: String, size: Float = 16f) { content.addView(TextView(this).apply { text = value; textSize = size; setTextColor(getColor(R.color.on_surface)); setPadding(0, dp(10), 0, dp(10)) }) }
    private fun button(value: String, action: () -> Unit) { content.addView(MaterialButton(this).apply { text = value; minHeight = dp(52); setOnClickListener { action() } }) }

    companion object {
        fun accessibilityEnabled(context: Context): Boolean {
            val expected = ComponentName(context, QAAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            // The setting is a colon-separated list of flattened component names. Comparing parsed
            // ComponentNames also matches the short ".Class" form. An empty setting splits into
            // one empty string, which unflattens to null and matches nothing.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
        }
    }
}

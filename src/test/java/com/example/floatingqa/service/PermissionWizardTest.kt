package com.example.floatingqa.service

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.ui.PermissionSetupActivity
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** J7: the permission wizard walks overlay → accessibility → test window and hands start_after_setup back. */
@RunWith(RobolectricTestRunner::class)
class PermissionWizardTest {

    @After fun tearDown() = AppState.reset()
    private val app = RuntimeEnvironment.getApplication()

    private fun buttons(root: View): List<MaterialButton> = when (root) {
        is MaterialButton -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { buttons(root.getChildAt(it)) }
        else -> emptyList()
    }

    private fun click(activity: Activity, label: String) =
        buttons(activity.window.decorView).first { it.text.toString() == label }.performClick()

    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

    private fun dialogMessage(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun wizardStepsOpenSettingsShowGuidesAndReturnStartFlag() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSettings.setCanDrawOverlays(false)
        val ctl = Robolectric.buildActivity(PermissionSetupActivity::class.java,
            Intent(app, PermissionSetupActivity::class.java).putExtra("start_after_setup", true)).setup()
        val activity = ctl.get()
        poll()

        click(activity, "去允许悬浮窗")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        click(activity, "找不到开关？查看本机指引")
        assertTrue(dialogMessage().contains("小米"))

        // Overlay granted: step 2 (accessibility) appears.
        ShadowSettings.setCanDrawOverlays(true)
        poll()
        click(activity, "去开启自动读题")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click(activity, "找不到木木答题？")
        assertTrue(dialogMessage().contains("无障碍"))

        // The user turns the service on; the system binds it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.floatingqa/.service.QAAccessibilityService")
        val a11y = Robolectric.buildService(QAAccessibilityService::class.java).create()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
        poll()
        click(activity, "后台保护设置")
        assertTrue(dialogMessage().contains("小米"))
        click(activity, "显示测试浮窗")
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(wm).views.any { (it as? TextView)?.text?.contains("测试浮窗") == true })
        click(activity, "看到了，完成设置")

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("start_after_setup", false))
        assertTrue(activity.isFinishing)
        a11y.destroy()
    }
}

/*
 * Drives the account features of MainActivity under Robolectric against a stub server whose state
 * the test reads back from JSON files through stubFile. The features covered are member login and
 * nicknames, the app password with its server sync and unlock, and admin login. Before each test
 * the device ANDROID_ID is set to "dev42". The test then looks up the member record under
 * "mock_dev42" and the password record under "dev42". Dialog input is typed into the current alert
 * and confirmed with its positive button, then the test settles or polls until the server-side
 * effect shows.
 */
package com.example.floatingqa.main

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.example.floatingqa.R
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Simulated WeChat login, nickname, logout; app password, its sync and unlock; admin login. */
@RunWith(RobolectricTestRunner::class)
class MainAccountJobsTest : MainTestBase() {

    @Before
    fun device() {
        // A fixed ANDROID_ID makes the openid and the server record keys that the tests look up
        // predictable.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev42")
    }

    /**
     * Gives null while the stub file or the member entry does not exist yet, so a waitFor keeps
     * polling instead of throwing.
     */
    private fun serverNickname() =
        runCatching { JSONObject(stubFile("members.json").readText()).getJSONObject("mock_dev42").getString("nickname") }.getOrNull()

    /**
     * Serves every single-field dialog that uses et_input, here the nickname and unlock prompts,
     * and settles afterwards so the click's work can run.
     */
    private fun submit(text: String) {
        alert().findViewById<TextView>(R.id.et_input)!!.text = text
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2)
    }

    @Test
    fun wechatLogin_forcedRename_nicknameChange_logout() {
        // The open_mine extra makes MainActivity start on the Mine tab.
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        main.tabView<View>("MineFragment", R.id.btn_member_login).performClick()
        waitFor { dialog() != null }
        // Login is simulated: the member becomes logged in with an openid built from the device
        // id, and the server row starts with an empty nickname, which forces the name dialog.
        assertTrue(MemberPrefs.isLoggedIn(app))
        assertEquals("mock_dev42", MemberPrefs.getOpenid(app))
        assertEquals("", serverNickname())              // member row on the server, no name yet
        assertTrue(ShadowToast.showedToast("微信登录成功，使用数据已同步后台"))

        // forced: empty refused, dialog stays
        submit("  ")
        // A blank name is refused and the forced dialog stays open.
        assertTrue(dialog() != null)
        // An accepted name must reach the server, clear the need-set-name flag and show on the
        // Mine tab.
        submit("小木")
        waitFor { serverNickname() == "小木" }
        assertFalse(MemberPrefs.getNeedSetName(app))
        assertEquals("小木", main.tabView<TextView>("MineFragment", R.id.tv_member_name).text.toString())

        // Tapping the shown name opens the rename dialog again.
        main.tabView<View>("MineFragment", R.id.tv_member_name).performClick()
        submit("大木")
        waitFor { serverNickname() == "大木" }

        main.tabView<View>("MineFragment", R.id.btn_logout).performClick()
        // Logout must be confirmed; afterwards the logged-out layout is visible again.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        assertFalse(MemberPrefs.isLoggedIn(app))
        assertEquals(View.VISIBLE, main.tabView<View>("MineFragment", R.id.ll_member_unlogged).visibility)
    }

    private fun setPassword(main: MainActivity, pwd: String) {
        // The same password goes into both fields, and a device name is given, so the dialog
        // accepts the input.
        main.legacy.btnSetPassword.performClick()
        val d = alert()
        d.findViewById<TextView>(R.id.et_new_pwd)!!.text = pwd
        d.findViewById<TextView>(R.id.et_confirm_pwd)!!.text = pwd
        d.findViewById<TextView>(R.id.et_device_name)!!.text = "客厅平板"
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Like serverNickname, gives null until the stub holds a password for this device.
     */
    private fun serverPassword() =
        runCatching { JSONObject(stubFile("passwords.json").readText()).getJSONObject("dev42").getString("password") }.getOrNull()

    @Test
    fun appPassword_setSyncs_pendingRetriedWhenServerBack_thenUnlocks() {
        val main = launch()
        main.binding.bottomNav.selectedItemId = R.id.nav_mine
        main.binding.bottomNav.selectedItemId = R.id.nav_mine      // tapping 我的 again opens the settings panel
        // The panel that holds the password and admin buttons must be showing before those buttons
        // are used.
        assertEquals(View.VISIBLE, main.binding.legacyContainer.visibility)

        setPassword(main, "1234")
        waitFor { serverPassword() == "1234" }
        // Setting a password reaches the server and also stores the device name locally.
        assertEquals("客厅平板", AuthPrefs.getDeviceNickname(app))

        // unlock: wrong refused, right one unlocks (checked by the server)
        assertFalse(AuthPrefs.isPasswordUnlocked(app))
        // Once a password exists, the same button opens an unlock prompt: "0000" gets the
        // wrong-password toast and stays locked, and "1234" unlocks.
        main.legacy.btnSetPassword.performClick()
        submit("0000")
        waitFor { ShadowToast.showedToast(app.getString(R.string.toast_pwd_wrong)) }
        assertFalse(AuthPrefs.isPasswordUnlocked(app))
        main.legacy.btnSetPassword.performClick()
        submit("1234")
        waitFor { AuthPrefs.isPasswordUnlocked(app) }

        // server down: kept as pending
        AuthPrefs.setServerUrl(app, "http://127.0.0.1:9")
        setPassword(main, "5678")
        // With the server unreachable, the new password is kept as pending while the server still
        // holds "1234".
        waitFor { AuthPrefs.hasPendingPassword(app) }
        assertEquals("1234", serverPassword())

        // server back: the next start retries
        AuthPrefs.setServerUrl(app, stub.baseUrl)
        // A fresh launch with the real URL back retries the pending password, clears the pending
        // flag and shows the unlocked state.
        val again = launch()
        waitFor { serverPassword() == "5678" }
        assertFalse(AuthPrefs.hasPendingPassword(app))
        assertTrue(again.legacy.tvAuthState.text.contains(app.getString(R.string.auth_state_pwd_unlocked)))
    }

    @Test
    fun adminLogin_wrongPasswordRefused_givenOneAccepted() {
        val main = launch()
        main.legacy.btnAdminLogin.performClick()
        // A made-up password is rejected with the failure toast, and the auth state gains no admin
        // text.
        alert().findViewById<TextView>(R.id.et_admin_pass)!!.text = "admin123"
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        assertEquals(app.getString(R.string.toast_admin_login_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(main.legacy.tvAuthState.text.contains(app.getString(R.string.auth_state_admin)))

        main.legacy.btnAdminLogin.performClick()
        // AuthPrefs.ADMIN_PASS is accepted: the success toast shows, the state shows admin, and
        // the button turns into admin logout.
        alert().findViewById<TextView>(R.id.et_admin_pass)!!.text = AuthPrefs.ADMIN_PASS
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        assertEquals(app.getString(R.string.toast_admin_login_ok), ShadowToast.getTextOfLatestToast())
        assertTrue(main.legacy.tvAuthState.text.contains(app.getString(R.string.auth_state_admin)))
        assertEquals(app.getString(R.string.btn_admin_logout), main.legacy.btnAdminLogin.text.toString())
    }
}

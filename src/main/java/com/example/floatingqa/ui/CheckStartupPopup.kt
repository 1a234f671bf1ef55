/*
 * Runs the startup check for one openid in a fixed order: the profile state is fetched first, a
 * banned result ends the check without fetching popups, and otherwise the popup list is fetched.
 * Both network calls run in the caller's context. Only then does it switch to the main thread to
 * clear the activity's popupInFlight flag, sync the nickname and queue the popups.
 */
package com.example.floatingqa.ui

import androidx.lifecycle.lifecycleScope
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动时的弹窗拉取：先查
 *  - 服务端资料状态：若已封禁则立即结束流程
 *  - 服务端最新昵称：若与本地不一致就同步到 MemberPrefs + MineFragment
 *  - 服务端弹窗消息：非空时入队
 */
internal suspend fun checkStartupPopup(
    activity: MainActivity,
    serverUrl: String,
    openid: String,
) {
    val reg = BackendClient.fetchProfileState(serverUrl, openid)
    if (reg?.banned == true) {
        // The flag is also cleared on this early return, so neither normal exit leaves
        // popupInFlight set.
        withContext(Dispatchers.Main) { activity.popupInFlight = false }
        return
    }
    val newItems = BackendClient.fetchPopup(serverUrl, openid)
    // A null reg gives a null serverNick, so neither the nickname sync nor the re-registration
    // below runs.
    val serverNick = reg?.nickname
    withContext(Dispatchers.Main) {
        activity.popupInFlight = false
        if (!serverNick.isNullOrEmpty() && serverNick != MemberPrefs.getNickname(activity)) {
            MemberPrefs.setNickname(activity, serverNick)
            (activity.supportFragmentManager.findFragmentByTag("MineFragment") as? MineFragment)
                ?.refreshMemberUi()
        }
        // 仅当服务端返回的昵称为空串时补注册会员行；null 时不处理
        if (serverNick != null && serverNick.isEmpty() && openid.isNotEmpty()) {
            // The launch is not awaited, so enqueuePopups below runs without waiting for it. It
            // takes the server URL from AuthPrefs instead of the serverUrl argument, and the
            // nickname from MemberPrefs.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val ok = BackendClient.memberLogin(
                    serverUrl = AuthPrefs.getServerUrl(activity),
                    openid = openid,
                    nickname = MemberPrefs.getNickname(activity),
                    deviceModel = com.example.floatingqa.util.WeChatLoginHelper.deviceModel(activity),
                    osVersion = com.example.floatingqa.util.WeChatLoginHelper.osVersion(),
                )
                if (ok) android.util.Log.i("MainActivity", "已补注册此前缺失的会员行：$openid")
            }
        }
        if (newItems.isNotEmpty()) activity.enqueuePopups(newItems, openid)
    }
}

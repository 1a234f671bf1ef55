/*
 * Handles the end of login: it shows a success or sync-failure toast, refreshes the mine
 * fragment's member UI, updates the auth UI, and forces a rename when prefs still flag a needed
 * name.
 */
package com.example.floatingqa.ui

import android.content.Context
import com.example.floatingqa.R
import com.example.floatingqa.util.MemberPrefs

internal fun MainActivity.onWechatLoginDone(ok: Boolean, ctx: Context) {
    val msg = if (ok) {
        "微信登录成功，使用数据已同步后台"
    } else {
        "登录成功（模拟），但服务器同步失败"
    }
    toast(msg)

    (fragmentMap[R.id.nav_mine] as? MineFragment)?.refreshMemberUi()

    updateAuthUi()

    if (MemberPrefs.getNeedSetName(ctx)) {
        maybeForceRename()
    }
}

/*
 * Asks the backend about updates for the activity's appVersion, turning any thrown Exception into
 * a null result.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

/**
 * 拉取升级信息（无弹窗、无判定，纯数据获取）。
 *
 * 失败时静默返回 null。
 */
internal suspend fun fetchUpdateInfo(serverUrl: String, activity: MainActivity): BackendClient.UpdateInfo? =
    try {
        BackendClient.checkVersion(serverUrl, activity.appVersion)
    } catch (e: Exception) {
        null
    }

/*
 * Uses the same checkVersion call and body as fetchUpdateInfo; any Exception yields null instead
 * of propagating.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

/**
 * 启动时调用的版本检查：失败时永远静默返回 null。
 */
internal suspend fun fetchUpdateInfoOnStart(serverUrl: String, activity: MainActivity): BackendClient.UpdateInfo? =
    try {
        BackendClient.checkVersion(serverUrl, activity.appVersion)
    } catch (e: Exception) {
        null
    }

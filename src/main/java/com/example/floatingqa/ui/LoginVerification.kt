package com.example.floatingqa.ui

import androidx.appcompat.app.AlertDialog
import com.example.floatingqa.net.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 异步校验登录信息，结果回到主线程更新UI */
private suspend fun verifyLogin(
    serverUrl: String,
    deviceId: String,
    pwd: String,
    activity: PhotoAnswerActivity,
    dialog: AlertDialog,
    action: () -> Unit
) {
    val result = BackendClient.verify(serverUrl, deviceId, pwd)
    // BackendClient.verify runs on the caller's context; only handleLoginResult, which touches the
    // dialog and activity, runs on Main.
    withContext(Dispatchers.Main) {
        handleLoginResult(activity, result, dialog, action, pwd)
    }
}

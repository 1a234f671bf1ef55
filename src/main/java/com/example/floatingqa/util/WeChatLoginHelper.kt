/*
 * Supplies a locally built openid from a device id, plus device model and OS release strings read
 * from Build.
 */
package com.example.floatingqa.util

import android.content.Context
import android.os.Build

/**
 * 微信登录辅助：生成本地伪 openid，并提供设备型号与系统版本。
 */
object WeChatLoginHelper {

    const val USE_REAL = false

    fun mockOpenid(deviceId: String): String = "mock_$deviceId"

    fun deviceModel(ctx: Context): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun osVersion(): String = "Android ${Build.VERSION.RELEASE}"
}

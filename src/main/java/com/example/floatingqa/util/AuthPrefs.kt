/*
 * Stores login and sync state in a private SharedPreferences file: the app password, server
 * address, unlock flag, device nickname, and a password and device name waiting to be synced.
 * Pending values follow a set-then-consume pattern: a setter writes the value, and the matching
 * consume call returns it and removes it, so each value is handed out once. canUseFloating
 * combines the unlock flag stored here with MemberPrefs login state.
 */
package com.example.floatingqa.util

import android.content.Context

object AuthPrefs {
    private const val NAME = "floating_qa_auth"
    private const val KEY_APP_PASSWORD = "app_password"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_PASSWORD_UNLOCKED = "password_unlocked"

    private const val KEY_PENDING_PASSWORD = "pending_password_sync"
    private const val KEY_PENDING_DEVICE_NAME = "pending_device_name_sync"
    private const val KEY_DEVICE_NICKNAME = "device_nickname"

    /** 默认服务器地址 */
    const val DEFAULT_SERVER_URL = "https://server.example"

    const val ADMIN_PASS = "ADMIN_PASSWORD_PLACEHOLDER"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun isPasswordSet(ctx: Context): Boolean {
        // Null and empty both count as unset, but a password made only of spaces counts as set.
        return !sp(ctx).getString(KEY_APP_PASSWORD, "").isNullOrEmpty()
    }

    fun getAppPassword(ctx: Context): String {
        return sp(ctx).getString(KEY_APP_PASSWORD, "") ?: ""
    }

    fun setAppPassword(ctx: Context, password: String) {
        sp(ctx).edit().putString(KEY_APP_PASSWORD, password).apply()
    }

    /**
     * A missing or blank stored value falls back to the default. The result is trimmed, so a value
     * of "  " returns the default.
     */
    fun getServerUrl(ctx: Context): String {
        var url = sp(ctx).getString(KEY_SERVER_URL, "") ?: ""
        if (url.isBlank()) url = DEFAULT_SERVER_URL
        return url.trim()
    }

    /** 将旧版默认服务器地址迁移为当前默认地址 */
    fun migrateLegacyServerUrl(ctx: Context): Boolean {
        val url = sp(ctx).getString(KEY_SERVER_URL, "") ?: ""
        // Only an exact string match is rewritten, so a trailing space or slash leaves it
        // untouched. Returns true only when the stored value was changed.
        if (url == "http://203.0.113.10:3000") {
            sp(ctx).edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
            return true
        }
        return false
    }

    /**
     * Trimmed before saving. Saving an empty string makes getServerUrl return the default.
     */
    fun setServerUrl(ctx: Context, url: String) {
        sp(ctx).edit().putString(KEY_SERVER_URL, url.trim()).apply()
    }

    /**
     * Uses plain string equality with the constant and reads no stored state.
     */
    fun verifyAdmin(pass: String): Boolean = pass == ADMIN_PASS

    /** 是否已通过密码解锁 */
    fun isPasswordUnlocked(ctx: Context): Boolean {
        return sp(ctx).getBoolean(KEY_PASSWORD_UNLOCKED, false)
    }

    /**
     * The default argument means a call with no flag marks the app as unlocked.
     */
    fun setPasswordUnlocked(ctx: Context, unlocked: Boolean = true) {
        sp(ctx).edit().putBoolean(KEY_PASSWORD_UNLOCKED, unlocked).apply()
    }

    /**
     * 是否允许使用悬浮窗：已解锁密码或已登录账号均可。
     */
    fun canUseFloating(ctx: Context): Boolean {
        // MemberPrefs is queried only when the password unlock flag is false.
        return isPasswordUnlocked(ctx) || MemberPrefs.isLoggedIn(ctx)
    }

    // ========== 待同步的密码 ==========

    fun hasPendingPassword(ctx: Context): Boolean {
        // True only for a non-empty stored string.
        return sp(ctx).getString(KEY_PENDING_PASSWORD, "")?.isNotEmpty() == true
    }

    fun setPendingPassword(ctx: Context, password: String) {
        sp(ctx).edit().putString(KEY_PENDING_PASSWORD, password).apply()
    }

    /**
     * Returns "" when nothing is pending. The key is removed only when non-empty, so a second call
     * also returns "".
     */
    fun consumePendingPassword(ctx: Context): String {
        val pw = sp(ctx).getString(KEY_PENDING_PASSWORD, "") ?: ""
        if (pw.isNotEmpty()) {
            sp(ctx).edit().remove(KEY_PENDING_PASSWORD).apply()
        }
        return pw
    }

    // ========== 设备名称 ==========

    /** 设置待同步的设备名 */
    fun setPendingDeviceName(ctx: Context, name: String) {
        sp(ctx).edit().putString(KEY_PENDING_DEVICE_NAME, name).apply()
    }

    /** 取出待同步的设备名 */
    fun consumePendingDeviceName(ctx: Context): String {
        // Same consume rule as the password: the first call takes the name and later calls return
        // "".
        val name = sp(ctx).getString(KEY_PENDING_DEVICE_NAME, "") ?: ""
        if (name.isNotEmpty()) {
            sp(ctx).edit().remove(KEY_PENDING_DEVICE_NAME).apply()
        }
        return name
    }

    fun getDeviceNickname(ctx: Context): String {
        return sp(ctx).getString(KEY_DEVICE_NICKNAME, "") ?: ""
    }

    fun setDeviceNickname(ctx: Context, name: String) {
        sp(ctx).edit().putString(KEY_DEVICE_NICKNAME, name).apply()
    }
}

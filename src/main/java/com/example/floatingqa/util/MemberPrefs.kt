/*
 * Keeps a member's openid, nickname, login flag and a pending-name flag in one private preferences
 * file, with a getter and a setter for each value. Missing strings read as empty and missing flags
 * as false. Every write uses apply, so it is committed asynchronously.
 */
package com.example.floatingqa.util

import android.content.Context
import android.content.SharedPreferences

object MemberPrefs {
    private const val NAME = "floating_qa_member"
    private const val KEY_OPENID = "openid"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_LOGIN = "logged_in"
    private const val KEY_NEED_NAME = "need_set_name"

    /**
     * The preferences are looked up on each call rather than held in a field.
     */
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The elvis fallback covers a null return, so callers never receive null.
     */
    fun getOpenid(ctx: Context): String = sp(ctx).getString(KEY_OPENID, "") ?: ""
    fun setOpenid(ctx: Context, v: String) { sp(ctx).edit().putString(KEY_OPENID, v).apply() }

    fun getNickname(ctx: Context): String = sp(ctx).getString(KEY_NICKNAME, "") ?: ""
    fun setNickname(ctx: Context, v: String) { sp(ctx).edit().putString(KEY_NICKNAME, v).apply() }

    fun isLoggedIn(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_LOGIN, false)

    fun getNeedSetName(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_NEED_NAME, false)
    fun setNeedSetName(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean(KEY_NEED_NAME, v).apply() }

    fun setLoggedIn(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean(KEY_LOGIN, v).apply() }

    // Clear session only (openid and login flag), keep nickname
    fun clearSession(ctx: Context) { sp(ctx).edit().remove(KEY_OPENID).remove(KEY_LOGIN).apply() }

    /**
     * Removes every key in this file, including the nickname and the pending-name flag that
     * clearSession keeps.
     */
    fun clear(ctx: Context) { sp(ctx).edit().clear().apply() }
}

/*
 * Keeps the app's user settings, counters and flags in one private SharedPreferences file, and
 * keeps favorites in a second file keyed by item key. Every accessor opens its file through sp or
 * favSp on each call, so callers need only a Context and the object holds no state of its own.
 * Reads fall back to fixed defaults, so a missing key always gives a defined value. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background.
 */
package com.example.floatingqa.util

import android.content.Context
import android.graphics.Color
import org.json.JSONObject

object AppPrefs {
    /**
     * Favorites live in their own file so that favSp(ctx).all returns only favorite entries;
     * settings stored there would be counted and listed as favorites.
     */
    private const val NAME = "floating_qa_prefs"
    private const val KEY_PRIVACY_ACK_VERSION = "privacy_ack_version"
    /**
     * Compared with >=, so raising this constant makes every earlier acceptance count as not
     * accepted until setPrivacyAccepted runs again.
     */
    private const val PRIVACY_POLICY_VERSION = 1

    private const val KEY_BG_ALPHA = "bg_alpha"
    private const val KEY_BG_COLOR = "bg_color"
    private const val KEY_TEXT_COLOR = "text_color"

    /** 悬浮弹窗文字大小（sp） */
    private const val KEY_FONT_SIZE = "fw_font_size"

    /** 是否已导入预设题库 */
    private const val KEY_PRESET_DONE = "preset_bank_done"

    /** 预设题库选项的版本 */
    private const val KEY_PRESET_OPTIONS_VER = "preset_bank_options_ver"

    /** 弹窗次数计数 */
    private const val KEY_POPUP_COUNT = "popup_count"

    /** 缺题上报地址 */
    private const val KEY_REPORT_URL = "report_url"

    /** 上次上报时的题库总数（默认 -1） */
    private const val KEY_LAST_REPORT_COUNT = "last_report_count"

    /** 上次上报的时间戳 */
    private const val KEY_LAST_REPORT_AT = "last_report_at"

    /** 是否已走过无障碍引导流程 */
    private const val KEY_ACCESSIBILITY_GUIDED = "accessibility_guided"

    /** 选项全错时是否自动删除该题（默认 false） */
    private const val KEY_WRONG_AUTO_REMOVE = "wrong_auto_remove"

    /** 悬浮弹窗匹配模式：0=准确匹配 1=大致匹配（默认） */
    private const val KEY_FLOAT_MATCH_MODE = "float_match_mode"

    /** 收藏的存储文件名 */
    private const val FAV_NAME = "favorites_prefs"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as 0, which is below version 1, so a fresh install reports false.
     */
    fun isPrivacyAccepted(ctx: Context): Boolean =
        sp(ctx).getInt(KEY_PRIVACY_ACK_VERSION, 0) >= PRIVACY_POLICY_VERSION

    fun setPrivacyAccepted(ctx: Context) {
        sp(ctx).edit().putInt(KEY_PRIVACY_ACK_VERSION, PRIVACY_POLICY_VERSION).apply()
    }

    /** 用户是否想要悬浮窗 */
    private const val KEY_FLOAT_WANTED = "float_wanted"
    /**
     * False until set, so the floating window is off by default.
     */
    fun isFloatingWanted(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_FLOAT_WANTED, false)
    fun setFloatingWanted(ctx: Context, wanted: Boolean) {
        sp(ctx).edit().putBoolean(KEY_FLOAT_WANTED, wanted).apply()
    }

    /**
     * Alpha defaults to 230 on the 0..255 scale. The two colors fall back to fixed colors parsed
     * from hex strings on each read.
     */
    fun getBgAlpha(ctx: Context): Int = sp(ctx).getInt(KEY_BG_ALPHA, 230)
    fun getBgColor(ctx: Context): Int = sp(ctx).getInt(KEY_BG_COLOR, Color.parseColor("#F5F1FF"))
    fun getTextColor(ctx: Context): Int = sp(ctx).getInt(KEY_TEXT_COLOR, Color.parseColor("#1C1B1F"))

    /**
     * Clamped before storing: 300 is saved as 255 and -5 as 0.
     */
    fun setBgAlpha(ctx: Context, alpha: Int) {
        sp(ctx).edit().putInt(KEY_BG_ALPHA, alpha.coerceIn(0, 255)).apply()
    }

    /**
     * Any Int is stored as given, with no check. This also applies to the text color.
     */
    fun setBgColor(ctx: Context, color: Int) {
        sp(ctx).edit().putInt(KEY_BG_COLOR, color).apply()
    }

    fun setTextColor(ctx: Context, color: Int) {
        sp(ctx).edit().putInt(KEY_TEXT_COLOR, color).apply()
    }

    fun getFontSize(ctx: Context): Int = sp(ctx).getInt(KEY_FONT_SIZE, 14)
    /**
     * Clamped to 12..24, so 30 is saved as 24. The default of 14 lies inside this range.
     */
    fun setFontSize(ctx: Context, size: Int) {
        sp(ctx).edit().putInt(KEY_FONT_SIZE, size.coerceIn(12, 24)).apply()
    }

    fun isPresetDone(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_PRESET_DONE, false)
    fun setPresetDone(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean(KEY_PRESET_DONE, v).apply()
    }

    /**
     * Defaults to 0 when never set. The setter stores any value unchecked.
     */
    fun getPresetOptionsVer(ctx: Context): Int = sp(ctx).getInt(KEY_PRESET_OPTIONS_VER, 0)
    fun setPresetOptionsVer(ctx: Context, v: Int) {
        sp(ctx).edit().putInt(KEY_PRESET_OPTIONS_VER, v).apply()
    }

    fun getPopupCount(ctx: Context): Int = sp(ctx).getInt(KEY_POPUP_COUNT, 0)

    /**
     * Returns the new count. If 4 is stored, it saves and returns 5, and because apply updates
     * memory at once, a read right after also sees 5.
     */
    fun incPopupCount(ctx: Context): Int {
        val n = getPopupCount(ctx) + 1
        sp(ctx).edit().putInt(KEY_POPUP_COUNT, n).apply()
        return n
    }

    fun resetPopupCount(ctx: Context) {
        sp(ctx).edit().putInt(KEY_POPUP_COUNT, 0).apply()
    }

    /**
     * A null from getString becomes an empty string, so an empty string means no address was set.
     * The setter trims surrounding whitespace before saving.
     */
    fun getReportUrl(ctx: Context): String = sp(ctx).getString(KEY_REPORT_URL, "") ?: ""
    fun setReportUrl(ctx: Context, url: String) {
        sp(ctx).edit().putString(KEY_REPORT_URL, url.trim()).apply()
    }

    /**
     * The -1 default lets callers tell "never reported" apart from a stored count of 0.
     */
    fun getLastReportCount(ctx: Context): Int = sp(ctx).getInt(KEY_LAST_REPORT_COUNT, -1)
    fun setLastReportCount(ctx: Context, c: Int) {
        sp(ctx).edit().putInt(KEY_LAST_REPORT_COUNT, c).apply()
    }

    /**
     * Returns 0L when nothing was recorded. The unit is whatever the caller passes to the setter.
     */
    fun getLastReportAt(ctx: Context): Long = sp(ctx).getLong(KEY_LAST_REPORT_AT, 0L)
    fun setLastReportAt(ctx: Context, t: Long) {
        sp(ctx).edit().putLong(KEY_LAST_REPORT_AT, t).apply()
    }

    fun isAccessibilityGuided(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_ACCESSIBILITY_GUIDED, false)

    fun setAccessibilityGuided(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean(KEY_ACCESSIBILITY_GUIDED, v).apply()
    }

    fun isWrongAutoRemove(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_WRONG_AUTO_REMOVE, false)

    fun setWrongAutoRemove(ctx: Context, v: Boolean) {
        sp(ctx).edit().putBoolean(KEY_WRONG_AUTO_REMOVE, v).apply()
    }

    // ========== 收藏 ==========

    private fun favSp(ctx: Context) =
        ctx.getSharedPreferences(FAV_NAME, Context.MODE_PRIVATE)

    /** 是否已收藏 itemKey */
    fun isFavorite(ctx: Context, itemKey: String): Boolean =
        favSp(ctx).contains(itemKey)

    /** 添加收藏（存储 JSON）*/
    fun addFavorite(ctx: Context, itemKey: String, json: String) {
        // Replaces any entry with the same key, so adding twice keeps only the latest JSON.
        favSp(ctx).edit().putString(itemKey, json).apply()
    }

    /** 取消收藏 */
    fun removeFavorite(ctx: Context, itemKey: String) {
        // Removing a key that is absent leaves the file unchanged.
        favSp(ctx).edit().remove(itemKey).apply()
    }

    /** 获取所有收藏，按 addedAt 倒序返回 key → json 列表 */
    fun getAllFavorites(ctx: Context): List<Pair<String, String>> =
        favSp(ctx).all
            .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
            .sortedByDescending { (_, json) ->
                runCatching { JSONObject(json).optLong("addedAt", 0L) }
                    .getOrDefault(0L)
            }

    /**
     * Counts every entry, including non-string values that getAllFavorites drops, so the two
     * results can differ. In getAllFavorites, JSON that fails to parse or has no addedAt sorts as
     * 0, which places it last.
     */
    fun favoriteCount(ctx: Context): Int = favSp(ctx).all.size

    /** 悬浮弹窗匹配模式：0=准确 1=大致（默认）*/
    fun getFloatMatchMode(ctx: Context): Int = sp(ctx).getInt(KEY_FLOAT_MATCH_MODE, 1)
    /**
     * Stored unchecked. The getter returns 1 only when the key is unset.
     */
    fun setFloatMatchMode(ctx: Context, v: Int) {
        sp(ctx).edit().putInt(KEY_FLOAT_MATCH_MODE, v).apply()
    }
}

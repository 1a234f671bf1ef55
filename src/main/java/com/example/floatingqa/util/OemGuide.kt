/*
 * Builds the Chinese-language setup guides for the overlay, accessibility and background
 * self-start permissions, chosen by the current device's vendor. Each vendor-aware public guide
 * calls vendor(), which turns Build.MANUFACTURER and Build.BRAND into lowercase whole-word tokens
 * and maps them to a Vendor. The guide then picks that vendor's text and puts detectedLine in
 * front of it. Nothing is cached, so Build is read again on every call. a11yUnavailableGuide is
 * the exception: it returns fixed text and skips vendor detection.
 */
package com.example.floatingqa.util

import android.os.Build

/**
 * 各国产 ROM 的权限引导。
 *
 * 小米 / 华为 / OPPO / vivo / 荣耀 / 三星 / 魅族等的授权入口各不相同，
 * 这里按机型给出入口说明。
 *
 * 输入：当前设备的 MANUFACTURER / BRAND（统一小写）
 * 输出：分机型的可读指引
 */
object OemGuide {

    /**
     * Only some steps splice this constant in. Many literals below spell the same name inline, so
     * renaming the app means editing both the constant and those strings.
     */
    private const val APP_LABEL = "木木答题"

    /** 机型分类及展示名 */
    private enum class Vendor(val label: String) {
        XIAOMI("小米 / Redmi / POCO"),
        HUAWEI("华为"),
        HONOR("荣耀"),
        OPPO("OPPO / 一加 / realme"),
        VIVO("vivo / iQOO"),
        SAMSUNG("三星"),
        MEIZU("魅族"),
        NUBIA("努比亚 / 红魔"),
        MOTOROLA("摩托罗拉 / 联想"),
        ZTE("中兴"),
        TRANSSION("传音 / Tecno / Infinix"),
        ASUS("华硕"),
        GOOGLE("Google Pixel"),
        UNKNOWN("通用");
    }

    /** MANUFACTURER + BRAND 拆分后的小写词集合 */
    private fun tokens(): Set<String> {
        // Both fields are joined with a space and lowercased so that matching ignores case. For
        // example, manufacturer "Xiaomi" with brand "Redmi" becomes "xiaomi redmi".
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        // Any of the five separators splits the string. Pieces left blank by adjacent separators
        // are dropped. toSet collapses duplicates, so manufacturer "samsung" with brand "samsung"
        // gives just {"samsung"}.
        return m.split(' ', ',', '_', '-', '/').filter { it.isNotBlank() }.toSet()
    }

    /** 主判断入口：返回当前设备对应的厂商枚举 */
    private fun vendor(): Vendor {
        // 按整词精确匹配，避免子串误命中
        val tokens = tokens()
        // True when any of the given words equals a whole token. For example, "oppo" does not
        // match a token such as "oppofoo".
        fun has(vararg w: String) = w.any { tokens.contains(it) }
        // The branches are tried top to bottom and the first match wins, so order is significant.
        // honor comes before huawei: tokens {"huawei", "honor"} resolve to HONOR, not HUAWEI.
        return when {
            has("xiaomi", "redmi", "poco") -> Vendor.XIAOMI
            has("honor")                    -> Vendor.HONOR
            has("huawei")                   -> Vendor.HUAWEI
            has("oppo", "oneplus", "realme") -> Vendor.OPPO
            has("vivo", "iqoo")             -> Vendor.VIVO
            has("samsung")                  -> Vendor.SAMSUNG
            has("meizu")                    -> Vendor.MEIZU
            has("nubia", "redmagic")       -> Vendor.NUBIA
            // Tokens "lenovo" or "moto" alone are enough to land in the MOTOROLA group.
            has("motorola", "lenovo", "moto") -> Vendor.MOTOROLA
            has("zte")                      -> Vendor.ZTE
            has("tecno", "infinix", "itel", "transsion") -> Vendor.TRANSSION
            has("asus")                     -> Vendor.ASUS
            has("google")                   -> Vendor.GOOGLE
            else                            -> Vendor.UNKNOWN
        }
    }

    /** 悬浮窗权限引导 */
    fun overlayGuide(): String {
        // The vendor is resolved once and reused for both the branch choice and the
        // detected-device header, so the two always agree.
        val v = vendor()
        // 通用提示：在设置里直接搜索
        val common = buildString {
            // This is a raw string without trimIndent. Its embedded line break and the leading
            // spaces on its second line reach the user exactly as written.
            append("""★ 最快的办法：打开「设置」，在最顶部的搜索框直接输入「悬浮窗」，
   搜索结果和名称因系统版本而异；也可搜索「显示在其他应用上层」""")
            // This raw literal contains only a line break, so common always ends with a newline.
            append("""
""")
        }
        // 机型专属
        val specific = when (v) {
            Vendor.XIAOMI -> buildString {
                append("1. 设置 → 应用设置 → 权限管理 → 右上角「⋮」→ 特殊权限 → 允许显示在其他应用上层 → 找到「")
                append(APP_LABEL)
                append("」打开\n")
                append("   （MIUI 12.5 及之后的版本都走这条；更老版本的「浮窗 / 显示悬浮窗」入口已失效）\n")
                append("2. 直达路径（知道要授权哪个 App 时更快）：设置 → 应用设置 → 应用管理 → 木木答题 → 权限 → 拉到底「其他权限」→ 允许显示在其他应用上方")
                append("\n3. 再开这两项，否则切到别的 App 后浮窗可能不弹：")
                append("\n   设置 → 应用设置 → 应用管理 → 木木答题 → 打开「后台弹出界面」与「后台运行权限」")
            }
            Vendor.HUAWEI -> buildString {
                append("1. 设置 → 应用和服务 → 权限管理 → 切到「权限」页 → 找到「悬浮窗」→ 把「")
                append(APP_LABEL)
                append("」设为允许\n")
                append("   （鸿蒙 HarmonyOS 走这条；EMUI 老版本是 设置 → 应用 → 应用管理 → 木木答题 → 权限 → 悬浮窗）\n")
                append("2. 补一项后台：设置 → 应用和服务 → 应用启动管理 → 木木答题 → 改为「手动管理」，")
                append("\n   并勾上「允许自启动 / 允许关联启动 / 允许后台活动」")
            }
            Vendor.HONOR -> buildString {
                append("1. 设置 → 应用和服务 → 权限管理 → 切到「权限」页 → 找到「悬浮窗」→ 把「")
                append(APP_LABEL)
                append("」设为允许\n")
                append("   （MagicOS 走这条；从华为时期老 EMUI 升上来的机型仍可能在 设置 → 应用 → 应用管理 → 权限 下）\n")
                append("2. 补一项后台：设置 → 应用和服务 → 应用启动管理 → 木木答题 → 改为「手动管理」，")
                append("\n   并勾上「允许自启动 / 允许关联启动 / 允许后台活动」")
            }
            Vendor.OPPO -> buildString {
                append("1. 设置 → 应用 → 特殊应用权限 → 悬浮窗 → 找到「")
                append(APP_LABEL)
                append("」打开        （ColorOS 13 及以后）\n")
                append("   设置 → 应用 → 悬浮窗 → 打开                                        （ColorOS 12 ~ 12.1）\n")
                append("   设置 → 应用管理 → 悬浮窗管理 → 打开                                （ColorOS 7 ~ 11，注意页面顶部还有个总开关）")
                append("\n2. 备用入口（部分机型 / 老机型）：手机管家 → 权限隐私 → 悬浮窗管理")
                append("\n3. ⚠️ 如果系统提示「已限制向此应用授予'悬浮窗'，已限制未知来源应用获取部分权限」：")
                append("\n   点弹窗里的「查看如何解除限制」，或手动走：")
                append("\n   设置 → 应用 → 应用管理 → 木木答题 → 详情页右上角「⋮」→ 打开「允许来自此来源的应用」")
                append("\n   （这一步比权限开关本身更关键，不开的话开关会一直是灰的）")
                append("\n4. 补后台：设置 → 应用 → 应用管理 → 木木答题 → 耗电管理 → 允许自启动 / 关联启动 / 后台运行")
            }
            Vendor.VIVO -> buildString {
                append("1. 设置 → 应用与权限 → 权限管理 → 切到「权限」/「特殊权限设置」页 → 悬浮窗 → 允许「")
                append(APP_LABEL)
                append("」")
                append("\n   （OriginOS 与 Funtouch OS 都可能略有差异，若找不到就用下面那条搜索法）")
                append("\n2. 补后台：设置 → 电池 → 后台耗电管理 → 木木答题 → 允许后台高耗电 / 允许后台弹出界面")
                append("\n   iQOO 机型另有：i 管家 → 应用管理 → 自启动 → 木木答题 → 允许")
            }
            Vendor.SAMSUNG -> buildString {
                append("1. 设置 → 应用程序 → 找到「")
                append(APP_LABEL)
                append("」→ 权限 → 出现在其他应用上 → 允许")
                append("\n2. 补后台：设置 → 电池 → 后台使用限制 → 木木答题 → 设为「不受限制」；")
                append("\n   设备维护 → 电池 → 把 木木答题 从「自适应电池」里排除")
            }
            Vendor.MEIZU -> buildString {
                append("1. 设置 → 应用管理 → 木木答题 → 权限 → 悬浮窗 → 允许")
                append("\n2. 补后台：设置 → 电量管理 → 后台管理 → 木木答题 → 允许后台运行")
            }
            Vendor.NUBIA -> buildString {
                append("1. 设置 → 应用 → 应用管理 → 木木答题 → 权限 → 悬浮窗 / 显示在其他应用上层 → 允许")
                append("\n   （红魔 REDMAGIC 电竞版可能在 设置 → 应用 → 特殊应用权限 下）")
                append("\n2. 补后台：设置 → 电池 → 应用耗电管理 → 木木答题 → 允许后台运行 / 允许自启动")
            }
            Vendor.MOTOROLA -> buildString {
                append("1. 设置 → 应用 → 查看全部应用 → 木木答题 → 高级 / 权限 → 显示在其他应用上层 → 允许")
                append("\n2. 补后台：设置 → 电池 → 应用电池用量 → 木木答题 → 不受限制")
            }
            Vendor.ZTE -> buildString {
                append("1. 设置 → 应用 → 应用管理 → 木木答题 → 权限 → 悬浮窗 → 允许")
                append("\n2. 补后台：设置 → 电池 → 应用耗电管理 → 木木答题 → 允许后台运行")
            }
            Vendor.TRANSSION -> buildString {
                append("1. 设置 → 应用 → 应用管理 → 木木答题 → 权限 → 悬浮窗 / 显示在其他应用上层 → 允许")
                append("\n2. 补后台：设置 → 电池 / 手机管家 → 应用管理 → 木木答题 → 允许自启动与后台运行")
            }
            Vendor.ASUS -> buildString {
                append("1. 设置 → 应用 → 应用信息 → 木木答题 → 权限 → 显示在其他应用上层 → 允许")
                append("\n2. 补后台：设置 → 电池 → 应用省电策略 → 木木答题 → 不受限制")
            }
            Vendor.GOOGLE -> buildString {
                append("1. 设置 → 应用 → 木木答题 → 显示在其他应用上层 → 允许")
                append("\n2. 若切到别的 App 后浮窗不显示：设置 → 应用 → 木木答题 → 电池 → 不受限制")
            }
            Vendor.UNKNOWN -> buildString {
                append("1. 设置 → 应用（或「应用管理」）→ 找到「")
                append(APP_LABEL)
                append("」→ 权限")
                append("\n   → 把「显示在其他应用上 / 显示在其他应用上层 / 悬浮窗」设为允许")
                append("\n2. 若切到别的 App 后浮窗不显示：设置 → 电池 / 省电管理 → 把 木木答题 设为")
                append("\n   「不受限制 / 允许后台运行」")
                append("\n3. 部分国产 ROM 另有「后台弹出界面」「自启动」开关，建议一并打开")
            }
        }
        // detectedLine already ends in a newline, so the extra '\n' leaves a blank line. The extra
        // "\n" after common leaves another blank line before the vendor steps. The master-switch
        // warning is appended for every vendor, after its last step.
        return buildString {
            append(detectedLine(v))
            append('\n')
            append(common)
            append("\n")
            append(specific)
            append("\n   ⚠️ 有的版本这里还有个「总开关」，要先把总开关打开，再打开下面这一项")
        }
    }

    /** 无障碍权限（自动读题）引导 */
    fun a11yGuide(): String {
        // Unlike the overlay guide, this builds no shared search paragraph up front. Each path
        // supplies its own hint.
        val v = vendor()
        // 华为 / 鸿蒙按系统版本分别说明入口
        if (v == Vendor.HUAWEI) {
            // The raw string opens with a line break right after detectedLine's own newline, which
            // produces a blank line after the header.
            return detectedLine(v) + """
先在「设置 → 关于本机」查看系统版本，再按对应入口查找：

• EMUI / 鸿蒙 4 及更早：设置 → 辅助功能 → 无障碍 → 已安装的服务。
• 鸿蒙 5 / 6.0：设置 → 辅助功能。
• 鸿蒙 6.1 及以上：设置 → 关怀和无障碍。

如果页面有「已安装的服务 / 已下载的应用」，再找「木木答题」，阅读系统说明后决定是否开启。返回本 App 后，以「自动读题：已连接」为成功标志。

鸿蒙的辅助功能入口不代表支持 Android 应用的无障碍服务。如果没有「木木答题」，或提示「暂不支持获取系统无障碍权限」，请查看「提示不支持 / 点了没反应」的帮助，不必反复点击授权。"""
        }
        // else covers GOOGLE and UNKNOWN. HUAWEI cannot reach this point because it returned
        // above.
        val entry = when (v) {
            Vendor.XIAOMI -> "设置 → 更多设置 → 无障碍 → 已下载的应用 / 已安装的服务"
            Vendor.HONOR -> "设置 → 辅助功能 → 无障碍 → 已安装的服务"
            Vendor.OPPO -> "设置 → 系统设置（或「其他设置」）→ 无障碍 → 已安装的服务"
            Vendor.VIVO -> "设置 → 快捷与辅助 → 无障碍 → 已安装的服务"
            Vendor.SAMSUNG -> "设置 → 辅助功能 → 已安装的应用"
            Vendor.MEIZU -> "设置 → 辅助功能 → 无障碍 → 已下载的服务"
            Vendor.NUBIA, Vendor.MOTOROLA, Vendor.ZTE, Vendor.TRANSSION, Vendor.ASUS ->
                "设置 → 辅助功能 / 无障碍 → 已安装的服务"
            else -> "设置 → 无障碍 → 已安装的服务（部分机型在「辅助功能」下）"
        }
        // entry is spliced into step 1. Steps 2 and 3 use APP_LABEL, and the text ends with a
        // trailing newline.
        return buildString {
            append(detectedLine(v))
            append("\n★ 找不到入口时：可在「设置」中搜索「无障碍」或「辅助功能」；菜单和搜索结果因系统版本而异。\n\n")
            append("1. 打开：")
            append(entry)
            append('\n')
            append("2. 在列表里找到「")
            append(APP_LABEL)
            append("」，点进去")
            append("\n3. 把「使用 ")
            append(APP_LABEL)
            append("」的开关打开")
            append("\n4. 系统弹出确认框时点「确定」（部分机型会警告「该服务可以查看屏幕内容」，这是读题所需，请点允许）")
            append("\n5. 回到本 App，确认显示「自动读题：已连接」")
            append('\n')
        }
    }

    /** 后台自启 / 耗电管理引导 */
    fun selfStartGuide(): String {
        val v = vendor()
        // This when is exhaustive over Vendor with no else, so a new enum constant must be added
        // here as well.
        val body = when (v) {
            // trim() strips the newline after the opening quotes and the indentation before the
            // closing quotes. The numbered lines start at column zero, so no interior indentation
            // needs removing.
            Vendor.XIAOMI -> """
1. 手机管家 → 应用管理 → 自启动管理 → 找到「木木答题」→ 允许自启动
2. 手机管家 → 应用管理 → 省电策略 → 木木答题 → 设为「无限制」
3. 设置 → 应用设置 → 应用管理 → 木木答题 → 打开「后台弹出界面」
            """.trim()
            Vendor.HUAWEI -> """
1. 设置 → 应用和服务 → 应用启动管理 → 木木答题 → 改为「手动管理」
2. 在弹出的手动管理里，把「允许自启动 / 允许关联启动 / 允许后台活动」三项全勾上
3. 手机管家 → 清理加速 → 锁屏清理 → 把 木木答题 设为「不允许清理」
            """.trim()
            Vendor.HONOR -> """
1. 设置 → 应用和服务 → 应用启动管理 → 木木答题 → 改为「手动管理」
2. 在弹出的手动管理里，把「允许自启动 / 允许关联启动 / 允许后台活动」三项全勾上
3. 若仍被清理，可在最近任务中锁定 木木答题；不需要关闭手机的充电保护功能
            """.trim()
            Vendor.OPPO -> """
1. 设置 → 应用 → 应用管理 → 木木答题 → 耗电管理 → 允许自启动 / 允许关联启动 / 允许后台运行
2. 手机管家 → 权限隐私 → 自启动管理 → 木木答题 → 允许
3. 同样在耗电管理里，把「后台冻结 / 睡眠待机优化」关掉
            """.trim()
            Vendor.VIVO -> """
1. i 管家 → 应用管理 → 自启动 → 木木答题 → 允许自启动
2. i 管家 → 应用管理 → 后台高耗电 → 木木答题 → 允许
3. 设置 → 电池 → 后台耗电管理 → 木木答题 → 允许后台运行 / 允许后台弹出界面
            """.trim()
            Vendor.SAMSUNG -> """
1. 设置 → 应用程序 → 木木答题 → 电池 → 电池使用量限制 → 设为「不受限制」
2. 设备维护 → 电池 → 把 木木答题 从「自适应电池」排除
3. 设置 → 电池 → 后台使用限制 → 木木答题 → 设为「不休眠」
            """.trim()
            Vendor.MEIZU -> """
1. 安全中心 → 自启动管理 → 木木答题 → 允许自启动
2. 设置 → 电量管理 → 后台管理 → 木木答题 → 允许后台运行
3. 设置 → 应用管理 → 木木答题 → 权限 → 后台弹出界面 → 允许
            """.trim()
            Vendor.NUBIA -> """
1. 设置 → 电池 → 应用耗电管理 → 木木答题 → 允许自启动 / 允许关联启动 / 允许后台运行
2. 手机管家 → 权限管理 → 自启动管理 → 木木答题 → 允许
            """.trim()
            Vendor.MOTOROLA -> """
1. 设置 → 电池 → 应用电池用量 → 木木答题 → 设为「不受限制」
2. 设置 → 应用 → 木木答题 → 电池 → 允许后台活动
            """.trim()
            Vendor.ZTE -> """
1. 设置 → 电池 → 应用耗电管理 → 木木答题 → 允许自启动 / 允许后台运行
2. 手机管家 → 自启动管理 → 木木答题 → 允许
            """.trim()
            Vendor.TRANSSION -> """
1. 手机管家 → 应用管理 → 自启动 → 木木答题 → 允许
2. 设置 → 电池 → 应用耗电管理 → 木木答题 → 允许后台运行
            """.trim()
            Vendor.ASUS -> """
1. 设置 → 电池 → 应用省电策略 → 木木答题 → 设为「不受限制」
2. 设置 → 应用 → 木木答题 → 电池 → 允许后台活动
            """.trim()
            Vendor.GOOGLE -> """
1. 设置 → 应用 → 木木答题 → 电池 → 设为「不受限制」（关闭电池优化）
2. 设置 → 应用 → 木木答题 → 移动数据 → 允许后台使用数据
            """.trim()
            // Continuation lines keep their leading spaces because trim() only touches the two
            // ends of the string.
            Vendor.UNKNOWN -> """
1. 设置 → 应用 → 木木答题 → 电池 → 设为「不受限制」（关闭电池优化）
2. 设置 → 应用 → 木木答题 → 移动数据 / 后台数据 → 允许后台使用数据
3. 若你的手机有「自启动管理 / 后台清理 / 手机管家」这类入口，
   请把 木木答题 加入白名单并允许自启动，避免切到别的 App 后被清掉
            """.trim()
        }
        // detectedLine ends in a newline, so the added "\n" leaves one blank line between the
        // header and the steps.
        return detectedLine(v) + "\n" + body
    }

    /** 无障碍权限页打不开 / 被系统限制时的专用说明 */
    fun a11yUnavailableGuide(): String {
        // There is no vendor() call and no detected-device header, so every device gets the same
        // text. trim() drops the leading and trailing line breaks.
        return """
① 点了没反应：可从手机桌面手动打开「设置」，按本机指引查找。若下面按钮仍只弹提示，也请从桌面进入。

② 提示「暂不支持获取系统无障碍权限」：当前系统或兼容工具可能没有向本应用提供这项能力。显示悬浮窗和自动读题是两项不同权限，允许悬浮窗或后台运行不能替代无障碍服务。

鸿蒙 6 / 6.1 可检查：设置 → 隐私和安全 → 高级 → 兼容应用管控中心。查看「木木答题」是否被管控及具体原因；确认应用可信后，只调整该应用允许调整的项目。此检查不能保证开放无障碍能力。

若仍提示不支持，请把系统版本、木木答题版本、安装方式和提示内容反馈给我们。暂可返回学习页，尝试拍照答题（拍纸质题或另一块屏幕）或题目练习；这些功能不要求开启自动读题。
""".trim()
    }

    /**
     * Manufacturer and model are shown as the system reports them, not lowercased, followed by the
     * vendor group label. For example, manufacturer "Xiaomi" and model "13" give "已识别机型：Xiaomi
     * 13（小米 / Redmi / POCO）" plus a newline. Every caller relies on that trailing newline.
     */
    private fun detectedLine(v: Vendor): String {
        return "已识别机型：" + Build.MANUFACTURER + " " + Build.MODEL +
            "（" + v.label + "）\n"
    }
}

package com.example.floatingqa.parsing

/**
 * 答案解析中枢：从题目文本里抽取 / 清洗「内嵌答案」，并做格式化与题型归类。
 *
 * 题干里常见的几类标记：
 *   - `（ A ）`、`(A B)`、`( √ )`：内嵌答案标记，既是噪声也是答案本身；
 *   - `[单选题]`、`（多选）`、`判断`：题型标签；
 *   - `1. ...`、`2) ...`：题号前缀。
 *
 * 核心职责划分：
 *   - [findInlineAnswer]  找到答案括号 → 返回规范答案串（含判断题「正确/错误」）。
 *   - [toTitle]           题库展示用：把答案括号原地改写成空 `（ ）`，保留原题形状，**不回填答案**。
 *   - [detectType]        探测题型标签（单选/多选/判断）。
 *   - [cleanNoise]        受控的去噪管线（answer → type → topic → option → punct → space），产出规范化题干。
 *   - [format] / [classify] 答案格式化与题型归类，统一「[单选] 答案：xxx」口径。
 */
object AnswerParser {

    /** 纯字母答案：1 个或多个答案字母，如 A / AB / ABCD。 */
    private val LETTERS_ONLY = Regex("^[A-Ga-g]{1,7}$")

    /**
     * 括号内嵌答案：圆括号内含选项字母或判断词（最多 8 字符）。
     * 容忍空白变体 `(A )`、`（ A）`。
     */
    private val INLINE = Regex("[（(]([^（）()]{0,8})[）)]")

    /** 判断题答案词汇（小写比对）。 */
    private val JUDGE = setOf(
        "正确", "错误", "对", "错", "对的", "错的", "√", "×", "✓", "✗",
        "v", "x", "是的", "不是", "是", "否", "true", "false", "t", "f",
    )

    /** 题型标签，如 [单选] / （多选）题，或裸词（单选题 / 多选 / 判断）。 */
    private val TYPE_TAG = Regex("[\\[（(]?(单选|多选|判断|单项选择|多项选择)题?[\\]）)]?")

    /**
     * 找到第一个内嵌括号，并返回规范化答案串。
     * - 纯字母 → 转大写（"a" → "A"）
     * - 判断题含义词 → 原样返回（"正确" / "错误" / "√" / "×" / "对" / "错" 等）
     * - 其他（噪声、空括号）→ null
     */
    fun findInlineAnswer(text: String): String? {
        // Only the first bracket is examined, so a noise bracket before the answer gives null.
        val m = INLINE.find(text) ?: return null
        val token = m.groupValues[1].trim()
        if (token.isEmpty()) return null
        // Letters are tested before judge words, so "f" returns "F", while "t" is outside A–G and
        // counts as a judge word.
        // Letters may be separated by spaces, as in "(A B)", which gives "AB".
        val letters = token.filter { !it.isWhitespace() }
        if (letters.matches(LETTERS_ONLY)) return letters.uppercase()
        if (token.lowercase() in JUDGE) return token
        return null
    }

    /**
     * 题库展示用：把答案括号「原地改写」成空 `（ ）`（半角 `()` 同理），保留原题形状，
     * **不回填答案**。只命中纯字母 / 判断词（与 [findInlineAnswer] 口径一致），其余原样不动。
     * 例：原题 ` 是否存在热岛效应(A )`  → ` 是否存在热岛效应（ ）`
     *     `热岛效应(A)`              → `热岛效应（ ）`
     *     `热岛效应（ ）`（已是空）  → 不变，再跑幂等
     */
    fun toTitle(text: String): String {
        return INLINE.replace(text) { m ->
            // Every qualifying bracket is rewritten, not only the first. The replacement trims to
            // an empty token, which findInlineAnswer rejects, so a second pass changes nothing.
            if (findInlineAnswer(m.value) != null) {
                "（ ）"
            } else {
                m.value
            }
        }
    }

    /** 按答案归类题型：单字母=单选、多字母=多选、判断词=判断、其他=""。 */
    fun classify(answer: String): String {
        val a = answer.trim()
        if (a.isEmpty()) return ""
        // Only length decides here, so "AA" counts as 多选.
        // Letters up to H count, as the capture rules accept them.
        if (a.all { it in 'A'..'H' || it in 'a'..'h' }) return if (a.length == 1) "单选" else "多选"
        if (a.lowercase() in JUDGE) return "判断"
        return ""
    }

    /** 格式化答案为统一展示：「[单选] 答案：xxx」/「答案：xxx」。 */
    fun format(answer: String): String {
        val type = classify(answer)
        return if (type.isNotEmpty()) "[$type] 答案：$answer" else "答案：$answer"
    }

    /** 探测题型标签（单选/多选/判断）。 */
    fun detectType(text: String): String {
        // Brackets and 题 are optional, so a bare 判断 inside the stem also counts.
        val m = TYPE_TAG.find(text) ?: return ""
        val value = m.value
        return when {
            value.contains("多") -> "多选"
            value.contains("单") -> "单选"
            value.contains("判断") -> "判断"
            else -> ""
        }
    }

    /**
     * 受控去噪管线：answer → type → topic-marker → option-letter → punct → space。
     * 输出规范化题干，用于去重 / 相似度 key。
     * 注意：答案先经 [toTitle] 改写为空 `（ ）`，再由标点步把这对空括号整体抹掉——
     * 输出**不含**答案字母。
     */
    fun cleanNoise(text: String): String {
        var s = text
        // 1. 答案（括号改写为空 （ ），幂等，已是空则不变）
        s = toTitle(s)
        // 2. 题型标签
        s = TYPE_TAG.replace(s, " ")
        // 3. 题号序号（(1)、2.、3、 …）
        s = s.replace(Regex("[（(]?\\s*\\d{1,3}\\s*[)）．.、:：]"), " ")
        // 3.5 孤立选项字母头（(A)、A.、A、），需显式剥，否则 A/B/C… 噪声混进结果。
        s = Regex("[(（]?\\s*[A-Ga-g]\\s*[)）．.、:：]").replace(s, " ")
        // 4. 标点 / 符号 → 空格
        s = s.replace(Regex("[\\p{P}\\p{S}]+"), " ")
        // 5. 空白归一
        return s.replace(Regex("\\s+"), " ").trim()
    }
}

/*
 * Holds the quiz logic for items whose options are stored as one string joined by SEP.
 * mergeOptionColumns and splitOptionIndex build that string from table columns, and splitOptions
 * turns it back into a list. isCorrect compares chosen option indices with the answer text, using
 * toJudgeKey for true/false answers and toLetters for letter answers. The remaining helpers build
 * display text from the same answer string.
 */
package com.example.floatingqa.parsing

import com.example.floatingqa.data.QAItem

/**
 * 答题/选项的纯逻辑（无 Android 依赖，可单测）。
 *
 * 选项用 [SEP] 拼成一个字符串存进 QAItem.options；这里负责拆分、
 * 标注、归一化、判定对错、以及生成用于展示的文案。
 */
object QuizParser {

    /** 选项分隔符。选项文本里不太可能出现，作为"列"边界。 */
    private const val SEP = "||||"

    /** 判断题固定使用的选项串。 */
    const val JUDGE_OPTIONS = "对${SEP}错"

    /** 空白单元格的占位符：重建选项下标时据此跳过空列而不移位。 */
    private const val GAP_PLACEHOLDER = "-"

    /** 去掉行首的 "A." / "A、" / "A)" 等字母前缀。 */
    private val OPTION_PREFIX = Regex("""^[（(]?\s*[A-Ha-h]\s*[)）．.、:：]\s*""")

    /** 判断题选项里匹配"对/错"的词。 */
    private val TRUE_WORDS = setOf("对", "正确", "√", "✓", "是", "T", "TRUE", "Y")
    /**
     * toJudgeKey trims and uppercases its input before the lookup, so "true" or "y" also match;
     * the Chinese words and symbols are unaffected by uppercasing.
     */
    private val FALSE_WORDS = setOf("错", "错误", "×", "✗", "否", "F", "FALSE", "N")

    /**
     * 构建用于入库/展示的选项串。
     * - 判断题：忽略传入的选项，固定为"对/错"。
     * - 否则：取传入选项的首尾空白；为空则返回 null。
     */
    fun normalizeOptions(rawOptions: String?, answer: String): String? {
        // The item counts as true/false when AnswerParser.classify labels the answer, so any raw
        // options supplied for it are discarded.
        if (isJudge(answer)) return JUDGE_OPTIONS
        val trimmed = rawOptions?.trim().orEmpty()
        return if (trimmed.isEmpty()) null else trimmed
    }

    fun isJudge(answer: String): Boolean = AnswerParser.classify(answer) == "判断"

    /**
     * 把散落在各列的选项值折成一条选项串，按【列序号】排序后拼接、用 [SEP] 分隔。
     * 中间的空列若直接丢弃会整体左移，导致字母与下标对不上。
     * 思路：去掉末尾空列，再把中间的空列用占位符 [GAP_PLACEHOLDER] 顶住。
     */
    fun mergeOptionColumns(values: List<Pair<Int, String>>): String? {
        // Sorting by column number fixes the join order. Trimming makes whitespace-only cells
        // count as empty. Example: [(2,"x"),(0,"a"),(1," "),(3,"")] gives "a||||-||||x", so "x"
        // stays at index 2.
        val ordered = values.sortedBy { it.first }.map { it.first to it.second.trim() }
        val lastFilled = ordered.indexOfLast { it.second.isNotEmpty() }
        // A negative index means every cell is empty, and this also covers an empty input list.
        if (lastFilled < 0) return null  // 整行都没有选项
        return ordered.subList(0, lastFilled + 1)
            .joinToString(SEP) { if (it.second.isEmpty()) GAP_PLACEHOLDER else it.second }
    }

    /**
     * 从表头判断该列是第几个选项（0=A … 7=H），不是选项列则返回 null。
     * 接受的写法：
     * - 选项是前缀：`选项B` / `选项H`
     * - 字母是前缀：`B选项` / `H选项`
     * - 数字编号：`选项1` … `选项8`
     * 字母选项仅限 A–H，编号选项仅限 1–8；裸"选项"不算。
     * */
    fun splitOptionIndex(header: String): Int? {
        val h = header.trim()
        if (h.isEmpty()) return null
        if (h == "选项") return null  // 裸"选项"没有指明是第几个
        // Letter headers map to a 0-based index, so "选项c" gives 'C' - 'A' = 2.
        Regex("""^选项\s*([A-Ha-h])$""").find(h)
            ?.let { return it.groupValues[1].uppercase()[0] - 'A' }
        Regex("""^([A-Ha-h])\s*选项$""").find(h)
            ?.let { return it.groupValues[1].uppercase()[0] - 'A' }
        // Numbered headers use the same 0–7 range, so "选项3" also gives 2.
        Regex("""^选项\s*([1-8])$""").find(h)
            ?.let { return it.groupValues[1].toInt() - 1 }
        return null
    }

    /** 把存库的选项串拆回独立选项（供做题页展示）。 */
    fun splitOptions(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val s = raw.trim()
        // With fewer than two non-empty pieces, the string is treated as one line. For example,
        // "A. x B. y" is split before "B." into ["A. x", "B. y"].
        val parts = s.split(SEP).map { it.trim() }.filter { it.isNotEmpty() }
        val list = if (parts.size >= 2) parts else splitInline(s)
        // The list position decides which letter prefix may be stripped.
        return list.mapIndexed { i, v -> stripPrefix(v, i) }
    }

    /** 处理挤在一行的"单行式"选项：在 B–H 标签前的空白处拆开，丢掉空片段。 */
    private fun splitInline(raw: String): List<String> = raw.split(INLINE_SPLIT)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /** 去掉该选项串开头的本题字母前缀。 */
    private fun stripPrefix(text: String, index: Int): String {
        // 只有前缀字母与该选项所在位置相符时才剥掉，否则原样返回。
        val m = OPTION_PREFIX.find(text) ?: return text
        val prefixLetter = m.value.first { it.isLetter() }.uppercaseChar()
        // For "(b) text" at index 1, the letter B equals 'A' + 1, so the result is "text". At
        // index 0 the text is returned unchanged.
        return if (prefixLetter == 'A' + index) text.substring(m.value.length).trim() else text
    }

    /** 生成"A. 文本"形式的选项标签。 */
    fun optionLabel(index: Int, text: String): String = "${'A' + index}. $text"

    // ── 判定 ──────────────────────────────────────────────

    /** 把判断题的对/错词归一化成 "T" / "F"；其它返回 null。 */
    fun toJudgeKey(text: String): String? {
        val k = text.trim().uppercase()
        return when {
            k in TRUE_WORDS -> "T"
            k in FALSE_WORDS -> "F"
            else -> null
        }
    }

    /** 把答案文本归一化成按字母升序排列的串，如 "b、a" → "AB"；含 A–H 以外的字符则返回 null。 */
    fun toLetters(text: String): String? {
        // 先去掉分隔符（顿号、逗号、空白、斜杠、点）。
        val s = text.trim().uppercase()
            .replace(Regex("""[、，,\s/.]"""), "")
        // Input made only of separators returns null.
        if (s.isEmpty()) return null
        // 含 A–H 以外的字符时，只取第一个括号之前的部分再校验。
        if (s.any { it !in 'A'..'H' }) {
            // Anything from the first bracket onward is dropped. For example, "C,A（见解析）" becomes
            // "CA（见解析）", then "CA", and is sorted to "AC". Letters before the bracket that fall
            // outside A–H give null.
            val cut = s.indexOfFirst { it == '（' || it == '(' }
            val bare = (if (cut < 0) s else s.substring(0, cut)).uppercase()
                .replace(Regex("""[、，,\s/.]"""), "")
            if (bare.isEmpty() || bare.any { it !in 'A'..'H' }) return null
            // Sorting makes letter order irrelevant. Duplicate letters are kept, so "AA" stays
            // "AA".
            return bare.toCharArray().sorted().joinToString("")
        }
        return s.toCharArray().sorted().joinToString("")
    }

    /** 给定答案文本和选中下标，判断是否正确。 */
    fun isCorrect(answer: String, options: List<String>, selected: Set<Int>): Boolean {
        if (selected.isEmpty() || options.isEmpty()) return false

        // 判断题：按"对/错"语义比较，避免依赖选项顺序。
        val correctKey = toJudgeKey(answer)
        // The true/false path needs exactly one choice. If the chosen option's text is not a
        // true/false word, the check falls through to the letter comparison.
        if (correctKey != null && selected.size == 1) {
            toJudgeKey(options[selected.first()])?.let { return correctKey == it }
        }

        // 选择题：比较"选中的字母 == 答案解析出的字母"。
        val correctLetters = toLetters(answer) ?: return false
        // Indices become letters, so {2,0} gives "AC" and matches an answer of "c、a". An index
        // above 7 yields a letter outside A–H, so toLetters returns null and the result is false.
        val chosenLetters = toLetters(selected.sorted().map { ('A' + it) }.joinToString(""))
        return correctLetters == chosenLetters
    }

    // ── 展示文案 ──────────────────────────────────────────

    /** 你选了什么，如 "A、C"；未选为 "未答"。 */
    fun selectionText(selected: Set<Int>): String =
        if (selected.isEmpty()) "未答" else selected.sorted().joinToString("、") { ('A' + it).toString() }

    /** 正确答案的规范文本：判断题原样，其它转字母。 */
    fun correctText(answer: String): String {
        val t = answer.trim()
        if (isJudge(t)) return t
        // An answer that is not in letter form is returned as its trimmed text.
        return toLetters(t) ?: t
    }

    /** 从答案中提取括号内的解析文字，无则返回空。支持中文括号（）和半角括号()。 */
    fun extractExplanation(answer: String): String {
        val text = answer.trim()
        // indexOfAny finds whichever opening bracket comes first.
        val start = text.indexOfAny(listOf("（", "("))
        if (start < 0) return ""
        val end = when {
            // A closing bracket is excluded only when it ends the text. Otherwise the explanation
            // runs to the end, so "A (x" gives "x". "A（见教材）" gives "见教材".
            text.endsWith("）") -> text.length - 1
            text.endsWith(")") -> text.length - 1
            else -> text.length
        }
        // An empty pair such as "A()" gives "".
        if (end <= start + 1) return ""
        return text.substring(start + 1, end).trim()
    }

    /** 单行式选项的分隔：空白之后紧跟 B–H 及标签符号处。 */
    private val INLINE_SPLIT = Regex("""\s+(?=[B-H][.、．)）:：])""")

    /** 是可作题库的题目（带选项）。 */
    fun isQuizable(item: QAItem): Boolean = !item.options.isNullOrBlank()

    /** 为 SQL 的 LIKE 查询转义通配符。 */
    fun escapeLike(s: String): String =
        s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}

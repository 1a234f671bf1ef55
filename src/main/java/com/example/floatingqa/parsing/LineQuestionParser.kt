/*
 * Turns question-bank text, where each line holds a stem, lettered options and a trailing answer,
 * into (stem, answer) pairs. splitToQuestionLines runs first: it breaks raw text into trimmed
 * lines and cuts any line that looksMerged judges to hold several questions. parse then takes one
 * such line, cuts off the end-of-line answer, walks the option labels A, B, C… to part the stem
 * from the option texts, strips a leading type tag and number, and hands the answer to
 * expandAnswer. The object keeps no mutable state, only compiled regexes.
 */
package com.example.floatingqa.parsing

/**
 * 逐行单题解析器（题库尾答案格式）：每行视为一道独立题目。
 *
 * 与 [AnswerParser]（括号内嵌答案）正交，专门处理
 * 「一行 = 题干 + 选项 + 末尾答案」的题库文本。
 *
 * 关键约束：
 *   1. 答案必须是行尾最后一个 token（锚定在行尾），靠位置区分，不靠正则首次命中。
 *   2. 输出的 answer：字母答案展开为「字母 选项内容」（多个用「；」连接），判断词原样。
 *   3. 题干不得为空、答案不得为空，否则返回 null。
 */
object LineQuestionParser {

    /** 选项字母标记（左侧不能是字母数字；右侧要求边界字符或 CJK） */
    private val OPTION_LABEL = Regex(
        "(?i)(?<![A-Za-z0-9])([A-Ga-g])(?=[\\s\\t\\u3000.．、)）:：｜|\\u4e00-\\u9fff])"
    )

    /** 行尾字母/判断词答案 token（前面必须有 [\t\u3000 ] 空白边界） */
    private val TRAILING_ANSWER = Regex(
        "(?:[\\t\\u3000 ]+)(?i)([A-Ga-g]{1,7}|对|错|正确|错误|√|×|✓|✗)[\\t\\u3000 ]*$"
    )

    /** 行首题型前缀（[判断] /（单选）/ 多选题： 等）。 */
    private val LEADING_TYPE = Regex(
        "^\\s*[\\[（(]?(单选|多选|判断|填空|简答|计算|单项选择|多项选择)题?[\\]）)]?\\s*[:：]?"
    )

    /** 行首题号：(1) / 1) / 1． / 1、 / 1. */
    private val LEADING_NUM = Regex("^\\s*\\(?(\\d{1,3})\\s*[)）．.、:：]?\\s*")

    /** 合并行的切分边界：空白之后、紧跟 CJK 的选项字母串。 */
    private val SPLIT_BOUNDARY = Regex(
        "(?i)(?<=[\\s\\t\\u3000 ])([A-Ga-g]{1,7})(?=[\\u4e00-\\u9fff])"
    )

    /** 判定一行是否为多题合并：选项 A 出现多于一次，或选项标记超过 6 个。 */
    private fun looksMerged(text: String): Boolean {
        // Labels are uppercased, so "a" and "A" count as the same option.
        val labels = OPTION_LABEL.findAll(text).map { it.groupValues[1].uppercase() }.toList()
        if (labels.count { it == "A" } > 1) return true
        if (labels.size > 6) return true
        return false
    }

    /** 原始文本 → 预拆后的题目行列表。
     *  每个非空行：不像多题合并 → 整行入列；否则在 [SPLIT_BOUNDARY] 处切成多段。 */
    fun splitToQuestionLines(text: String): List<String> {
        val out = ArrayList<String>()
        // CRLF is listed first so that it counts as one break, not as two.
        for (raw in text.split(Regex("\r\n|\n|\r"))) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (!looksMerged(line)) {
                out.add(line)
                continue
            }
            // 多题合并 → 在每个边界处切段，空段丢弃；无边界则整行保留。
            val boundaries = SPLIT_BOUNDARY.findAll(line).map { it.range.last + 1 }.toList()
            if (boundaries.isEmpty()) {
                out.add(line)
                continue
            }
            // Each cut falls just after the matched letter run, so that run (the answer) closes the
            // piece before it and the next stem opens the next piece.
            var prev = 0
            for (next in boundaries) {
                val piece = line.substring(prev, next).trim()
                if (piece.isNotEmpty()) out.add(piece)
                prev = next
            }
            val last = line.substring(prev).trim()
            if (last.isNotEmpty()) out.add(last)
        }
        return out
    }

    /** @return (stem, answerDisplay) 或 null(无法抽取合法题目)。 */
    fun parse(lineRaw: String): Pair<String, String>? {
        val line = lineRaw.trim()
        if (line.length < 4) return null

        // The match is anchored at the end of the line and needs whitespace before it, so "1. 天空 A
        // 蓝 B 红 A" yields raw "A", while a stem ending in a letter glued to text does not match.
        val m = TRAILING_ANSWER.find(line) ?: return null
        val raw = m.groupValues[1].trim()
        if (raw.isEmpty()) return null

        val body = (line.substring(0, m.range.first) +
            line.substring(m.range.last + 1)).trimEnd()

        // 选项标记只认从 A 开始的连续链（A、B、C…），遇到跳号则停止。
        val allLabels = OPTION_LABEL.findAll(body)
            .filter { it.groupValues[1].uppercase() in "ABCDEFG" }.toList()
        val labels = ArrayList<MatchResult>()
        var chainExpected = 'A'
        // Labels must run A, B, C… in order. A letter below the expected one is skipped, and a
        // letter above it ends the chain. So in "A 蓝 C 红" only A is kept, and "C 红" stays inside
        // option A's text.
        for (lab in allLabels) {
            val letter = lab.groupValues[1].uppercase()[0]
            if (letter == chainExpected) { labels.add(lab); chainExpected++ }
            else if (letter >= chainExpected) break
        }
        val optionsMap = LinkedHashMap<String, String>()
        var stemRaw = body
        if (labels.isNotEmpty()) {
            stemRaw = body.substring(0, labels.first().range.first).trim()
            for (i in labels.indices) {
                val letter = labels[i].groupValues[1].uppercase()
                // An option's text runs from just after its label to the next kept label, or to
                // the end of the body. Leading marks such as "." or "、" are stripped from it.
                val segStart = labels[i].range.last + 1
                val segEnd = if (i + 1 < labels.size) labels[i + 1].range.first else body.length
                val seg = body.substring(segStart, segEnd).trim()
                    .replace(Regex("^[^\\w\\u4e00-\\u9fff]+"), "").trim()
                // Empty options are not stored, so expandAnswer falls back to the bare letter for
                // them.
                if (seg.isNotEmpty()) optionsMap[letter] = seg
            }
        }

        // The type tag is removed before the number, since in lines like "[单选] 1. …" the tag comes
        // first.
        var stem = stemRaw.replace(LEADING_TYPE, "").trim()
        LEADING_NUM.find(stem)?.let { lm ->
            stem = stem.substring(lm.range.last + 1).trim()
        }
        if (stem.isEmpty()) return null

        val answerDisplay = expandAnswer(raw, optionsMap)
        if (answerDisplay.isEmpty()) return null
        return stem to answerDisplay
    }

    /**
     * 归一化题面答案。
     *   - 判断词      → 原样（"对"/"错" 等）
     *   - 单字母      → "A 选项内容"
     *   - 多字母      → 每个字母展开后用「；」连接
     *   - 选项落空    → 落回字母原样
     *   - 其它        → 原样返回
     */
    private fun expandAnswer(answerRaw: String, options: Map<String, String>): String {
        val letters = answerRaw.uppercase()
        // Judge words are checked against the raw text, before any uppercasing.
        if (answerRaw in setOf("对", "错", "正确", "错误", "√", "×", "✓", "✗")) return answerRaw
        // Example: "AC" with A=蓝 and no C option gives "A 蓝；C". A single letter "A" gives just "A
        // 蓝", with no separator.
        if (letters.matches(Regex("^[A-G]{1,7}$"))) {
            val parts = letters.map { ch ->
                options[ch.toString()]?.takeIf { it.isNotEmpty() }?.let { "${ch} $it" } ?: ch.toString()
            }
            return if (letters.length == 1) parts.first() else parts.joinToString("；")
        }
        return answerRaw
    }
}

package com.example.floatingqa.parsing

/**
 * 形状解析：从一段没有显式格式标签的原始文本里，
 * 仅凭题目"长什么样"（形状），推断出【题干 / A-H 选项 / 题型】。
 *
 * 用作格式识别不上时的兜底：把换行折成空格后，按连续递增的 A、B、C… 标签切出选项，
 * 第一个标签之前的部分作为题干。
 *
 * 纯函数（无 Android 依赖），可单测。
 */
object QuestionShapeParser {

    data class Parsed(val title: String, val options: List<String>, val typeLabel: String)

    // 选项标签 A–H：前面不能紧挨字母/数字，后面须跟空白、标点、汉字或数字，
    // 用大小写不敏感匹配，把小写的 "a/b" 也认成选项标签。
    private val LABEL = Regex("(?i)(?<![A-Za-z0-9])([A-Ha-h])(?=[\\s\\t\\u3000.．、)）:：｜|，,。（(一-\u9fff0-9])")

    // 去掉题干开头的类型标签前缀，让导出的题目保持简洁。
    // 覆盖的前缀格式：
    //   ① [单选] / [多选题] / (单选题) / [不定项] ——方括号/圆括号包裹的类型标签
    //   ② 单选 / 多选题： / 判断： / 单选题 ——裸类型标签，可跟"题"或":"
    private val LEADING_TAG = Regex("^\\s*[\\[（(]?(单选|多选|判断|不定项|单项选择|多项选择)题?[\\]）)]?\\s*[:：]?\\s*")

    // 题干开头的纯数字序号，如 "12." / "(3)" / "5、"
    internal val LEADING_NUM = Regex("^\\s*\\(?(\\d{1,3})\\s*[)）．.、:：]?\\s*")

    /** 由形状解出 题干+选项（不含标准答案），失败返回 null。 */
    fun parse(raw: String): Parsed? {
        /**
         * Folding line breaks into single spaces puts each label in front of a space, so the LABEL
         * lookahead still matches labels that began a line.
         */
        val text = raw.replace(Regex("\\s*\\r?\\n\\s*"), " ").trim()
        if (text.length < 6) return null

        // 只接受 A, B, C, ... 严格连续递增的标签段，避免正文里偶现的字母混入。
        val labels = ArrayList<MatchResult>()
        var expect = 'A'
        for (m in LABEL.findAll(text)) {
            val c = m.groupValues[1].uppercase()[0]
            when {
                c == expect -> { labels.add(m); expect++ }
                // Before A is found, any letter is skipped, so a stray B in the stem is ignored.
                // After that, a skipped letter ends the run, and a repeated or earlier letter is
                // passed over.
                c > expect && labels.isNotEmpty() -> break  // 跳号，段结束
                // 其余（段未开始，或字母退回/重复）：跳过
            }
        }
        if (labels.size < 2) return null  // 至少两个选项

        /**
         * The stem is everything before the A label. For example, "[单选] 12. 题干" cleans to "题干".
         */
        var title = text.substring(0, labels.first().range.first).let { cleanStem(it) }
        val options = labels.mapIndexed { i, m ->
            val end = if (i + 1 < labels.size) labels[i + 1].range.first else text.length
            // Each option runs from just after its letter to the start of the next label. Leading
            // punctuation such as "." or "、" is dropped.
            text.substring(m.range.last + 1, end).trim().replace(Regex("^[^\\w一-\u9fff]+"), "").trim()
        }
        if (title.length < 4 || options.any { it.isEmpty() }) return null  // 题干太短/选项缺失

        /**
         * The type is detected on the unfolded raw text. An empty result defaults to 单选.
         */
        return Parsed(title, options, AnswerParser.detectType(raw).ifEmpty { "单选" })
    }

    /** 去掉题干开头的类型标签 / 纯序号 / 多余空格，只保留题目正文。 */
    private fun cleanStem(s: String): String {
        var t = s.trim()
        t = t.replace(LEADING_TAG, "").trim()
        LEADING_NUM.find(t)?.let { t = t.substring(it.range.last + 1).trim() }
        return t
    }
}

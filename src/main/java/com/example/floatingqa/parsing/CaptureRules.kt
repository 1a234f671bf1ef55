/*
 * Decides whether captured screen text shows a question worth recording, and turns it into a
 * Captured record. parse drives the flow. isCapturable requires an answer line and compares the
 * normalized correct and picked answers. stemRegion strips answer and label lines, then trims the
 * text to the current question before any explanation. A judge answer takes the tidied stem with
 * fixed options; otherwise QuestionShapeParser supplies title and options, which are checked
 * against the answer letters. normalizeAnswer is the shared answer format, and fp with sha1Hex
 * hashes normalized title plus sorted options.
 */
package com.example.floatingqa.parsing

import com.example.floatingqa.match.Matcher
import java.security.MessageDigest

/**
 * 识别规则。什么算一道"可抄录的题目"：
 *  · 屏幕文字里出现 "本题正确答案：X" 这种行 → 记下 X（正确答案）；
 *  · 取出可识别的选择题外形（题干 + A/B/C/D 选项行，或对/错判断）；
 *  · 二者齐全 → 可抄录。题目外形的解析交给 QuestionShapeParser，本类只管"识别与裁定"。
 *
 * 显式的"我的作答"与正确答案相同（做对了）→ 不抄录。
 * 有显式"回答错误"类标签行，或作答与正确答案都在且不同 → 可抄录。
 */
object CaptureRules {

    /**
     * Unlike WRONG_ONLY_RE, this finds the phrases anywhere in the text; in this file it only
     * feeds the debugStages report.
     */
    val WRONG_RE = Regex("回答错误|答错了|答错|回答不正确|答案错误|你的答案错误")

    // 本题正确答案可以写成 A 或 ABCD，也可以是判断题的 对/错 等别名
    val ANSWER_LINE_RE = Regex(
        """^(?:本题正确答案|本题答案|正确答案|参考答案|标准答案|答案)\s*[:：]\s*([A-Ha-h](?:[\s,，、]*[A-Ha-h])*|对|错|正确|错误|√|×|✓|✗|是|否|T|F)\s*$""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    private val PICKED_RE = Regex(
        """^(?:我的作答|作答|你已选择|我的答案|你选择了)\s*[:：]\s*([A-Ha-h](?:[\s,，、]*[A-Ha-h])*|对|错|正确|错误|√|×|✓|✗|是|否|T|F)\s*$""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )

    /** 独占一行的显式回答错误标签（如"回答错误"、"答错了"）。 */
    private val WRONG_ONLY_RE = Regex(
        """^(?:回答错误|答错了|答错|回答不正确|答案错误|你的答案错误)[。．.！!]?$""",
        RegexOption.MULTILINE
    )
    /**
     * Also accepts 未作答, so an unanswered line is stripped from the stem even though PICKED_RE
     * yields no picked answer for it.
     */
    private val PICKED_LINE_RE = Regex(
        """^(?:我的作答|作答|你已选择|我的答案|你选择了)\s*[:：]\s*(?:未作答|[A-Ha-h](?:[\s,，、]*[A-Ha-h])*|对|错|正确|错误|√|×|✓|✗|是|否|T|F)\s*$""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    /**
     * Anchored only at the start, so a line like "解析：because..." still marks where the explanation
     * begins.
     */
    private val EXPLANATION_LABEL_RE =
        Regex("""^(?:题目解析|答案解析|试题解析|解析)\s*[:：]?""")
    // 独立占行的裸答案（如 "A"、"C"），出现在悬挂标签行之后时是该标签被折行的值
    private val ORPHAN_VALUE_LINE_RE =
        Regex("""^(?:[A-Ha-h]|对|错|正确|错误|√|×|✓|✗|T|F)$""")
    // 悬挂的作答/答案标签行：无值，值落在下一行
    private val DANGLING_LABEL_RE =
        Regex("""^(?:我的作答|作答|你已选择|我的答案|你选择了|本题正确答案|本题答案|正确答案|参考答案|标准答案|答案)\s*[:：]\s*$""")
    // 判断题答案别名：由 normalizeAnswer 归一成 对/错
    private val JUDGE_TRUE = setOf("对", "正确", "√", "✓", "是", "T")
    /**
     * Both sets hold uppercase T/F, which is why normalizeAnswer also tests the uppercased input.
     */
    private val JUDGE_FALSE = setOf("错", "错误", "×", "✗", "否", "F")
    // 判断题题干中独占一行的 对/错 选项行，需要剥掉
    private val JUDGE_OPTION_ONLY_RE =
        Regex("""^(?:对|错|正确|错误|√|×|✓|✗|是|否|T|F)$""")
    // 独占一行的裸题号，视为下一题的开始
    private val BARE_QUESTION_NO =
        Regex("""^\s*\(?\d{1,3}\s*[)）．.、:：]?\s*$""")

    /**
     * 这道屏幕文字值不值得抄录。
     *   1) 必须有"本题正确答案X"行；
     *   2) 显式"我的作答"与正确答案相同 → 不抄；
     *   3) 有独占一行的显式做错标签，或作答与正确答案都在（且不同）→ 抄。
     */
    fun isCapturable(raw: String): Boolean {
        // 门槛：必须至少有"本题正确答案X"行
        if (!ANSWER_LINE_RE.containsMatchIn(raw)) return false
        // Each takes only the first matching line in the text.
        val correct = correctAnswer(raw)
        val picked = pickedAnswer(raw)

        // 作答与正确答案相同 → 做对了，不抄
        if (correct != null && picked != null && correct == picked) return false

        // 显式做错标签行 → 做错抄
        if (WRONG_ONLY_RE.containsMatchIn(raw)) return true

        // 作答与正确答案都在且不同 → 做错抄
        if (correct != null && picked != null) return true
        // An answer line with no wrong label and no picked answer is not captured, e.g. a plain
        // answer reveal.
        return false
    }

    /** 同 isCapturable。 */
    fun isWrongReveal(text: String): Boolean = isCapturable(text)

    /** "本题正确答案：X" 里的 X ——这是学习用的标准答案。 */
    fun correctAnswer(text: String): String? =
        ANSWER_LINE_RE.find(text)?.groupValues?.get(1)?.let { normalizeAnswer(it) }

    /** "我的作答：..."里的答案 ——客户当初做的、可能做错的选项。 */
    fun pickedAnswer(text: String): String? =
        PICKED_RE.find(text)?.groupValues?.get(1)?.let { normalizeAnswer(it) }

    /** 统一成入库用的答案格式：单选 "A" / 多选 "ABC"（字母去重排序），判断题 "对" 或 "错"。
     *  无法识别（数字等）返回 null。 */
    fun normalizeAnswer(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val up = s.uppercase()
        // Checked before letters, so "f" or "F" becomes 错 rather than option F; parse undoes this
        // for six-option questions.
        if (s in JUDGE_TRUE || up in JUDGE_TRUE) return "对"
        if (s in JUDGE_FALSE || up in JUDGE_FALSE) return "错"
        // Example "b, a、B": letters "baB", every character allowed, uppercased "BAB", distinct
        // "BA", sorted "AB".
        val letters = s.filter { it in 'A'..'H' || it in 'a'..'h' }
        if (letters.isEmpty()) return null
        // 容许常见分隔符（逗号、顿号、空格等），剥掉后只剩字母才算合法
        val onlyLetters = s.all { it in 'A'..'H' || it in 'a'..'h' || it in ",，、 \t" }
        // "A1" has the letter A but also a digit, so it yields null.
        if (!onlyLetters) return null
        return letters.map { it.uppercaseChar() }.distinct().sorted().joinToString("")
    }

    /**
     * 只取"题干 + 选项"区域，喂给 parser：
     *  ① 剥悬挂标签后的裸答案行、答案行、做错标签行、作答行、悬挂标签行；
     *  ② 剥离首个题号之前的 app 标签行；
     *  ③ 切到"下一题题号"出现之前；
     *  ④ 截到"题目解析/答案解析/解析"标签之前。
     */
    fun stemRegion(text: String): String {
        // Orphan values must be dropped before the dangling-label filter removes the labels they
        // depend on.
        val lines = text.lines()
            .let { dropOrphanValueLines(it) }
            .filter { !ANSWER_LINE_RE.containsMatchIn(it.trim()) }
            .filter { !WRONG_ONLY_RE.matches(it.trim()) }
            .filter { !PICKED_LINE_RE.containsMatchIn(it.trim()) }
            // 悬挂的作答/答案标签行（值在下一行）整体丢弃
            .filter { !DANGLING_LABEL_RE.matches(it.trim()) }
        // After this the first numbered line is at index 0, which cutAtNextQuestion then skips as
        // the question's own number.
        val stripped = dropLeadingAppChrome(lines)
        val capped = cutAtNextQuestion(stripped)
        return cutAtExplanation(capped).joinToString("\n")
    }

    /** 丢弃紧跟在悬挂标签行之后的裸答案行。 */
    private fun dropOrphanValueLines(lines: List<String>): List<String> {
        val kept = ArrayList<String>(lines.size)
        var afterDangling = false
        for (line in lines) {
            val t = line.trim()
            if (afterDangling && ORPHAN_VALUE_LINE_RE.matches(t)) {
                afterDangling = false
                continue
            }
            // The flag lasts only one line: "我的作答：" then "C" drops C, but a line in between keeps
            // C.
            afterDangling = DANGLING_LABEL_RE.matches(t)
            kept.add(line)
        }
        return kept
    }

    /** 从首个题号行之后找独占一行的裸题号，在它处截断；找不到则原样返回。 */
    private fun cutAtNextQuestion(lines: List<String>): List<String> {
        val firstNo = lines.indexOfFirst { QuestionShapeParser.LEADING_NUM.containsMatchIn(it.trim()) }
        if (firstNo < 0) return lines // 没有题号 → 原样返回
        // Starts after the question's own number; BARE_QUESTION_NO matches only a line holding
        // just a number such as "(12)" or "3.".
        val next = (firstNo + 1 until lines.size).firstOrNull { i -> BARE_QUESTION_NO.containsMatchIn(lines[i].trim()) }
        return if (next != null) lines.subList(0, next) else lines
    }

    /** 截到首个解析标签行之前。 */
    private fun cutAtExplanation(lines: List<String>): List<String> {
        val i = lines.indexOfFirst { EXPLANATION_LABEL_RE.containsMatchIn(it.trim()) }
        return if (i >= 0) lines.subList(0, i) else lines
    }

    /** 首个题号行之前的行是应用标签/时钟/分数等，直接剥掉。 */
    private fun dropLeadingAppChrome(lines: List<String>): List<String> {
        val i = lines.indexOfFirst { QuestionShapeParser.LEADING_NUM.containsMatchIn(it.trim()) }
        // i <= 0 covers both no numbered line (-1) and a number already on the first line.
        return if (i <= 0) lines else lines.subList(i, lines.size)
    }

    // ─── 规范化与指纹 ────

    /** 文本归一（交给 Matcher.normalize）。 */
    fun norm(s: String): String = Matcher.normalize(s)

    /** 精确指纹 = sha1(归一题干 + 归一后排序的选项，以 OPT_SEP 连接)。 */
    fun fp(title: String, optionsRaw: String?): String {
        val body = QuizParser.splitOptions(optionsRaw)
            .map { norm(it) }.sorted().joinToString(OPT_SEP)
        // Sorting makes reordered options give the same fingerprint; the title is joined to the
        // body with no separator.
        return sha1Hex(norm(title) + body)
    }

    /**
     * Separates options so ["ab","c"] and ["a","bc"] hash differently, provided normalized options
     * never contain this character.
     */
    private const val OPT_SEP = "\u0002"

    fun sha1Hex(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 40 characters for SHA-1.
        return d.joinToString("") { "%02x".format(it) }
    }

    // ─── 调试 ────────────────

    /** 换行统一并显式化为 \n，截取前 n 个字符。 */
    fun debugShape(raw: String, n: Int = 300): String =
        raw.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\\n").take(n)

    /**
     * For rejected text it reports the gate inputs; for capturable text it reports answer, stem
     * length, label letters seen and the parse outcome.
     */
    fun debugStages(raw: String): String {
        val b = StringBuilder()
        b.append("capturable=").append(isCapturable(raw))
        if (!isCapturable(raw)) {
            val hasAns = ANSWER_LINE_RE.containsMatchIn(raw)
            val hasWrn = WRONG_RE.containsMatchIn(raw)
            b.append(" | 答案行=").append(hasAns).append(" 错字=").append(hasWrn)
            val ppick = pickedAnswer(raw)
            b.append(" 作答=").append(ppick ?: "null")
            return b.toString()
        }
        val correct = correctAnswer(raw)
        val stem = stemRegion(raw)
        // 题干中识别出的选项标签字母
        val labels = Regex("(?i)(?<![A-Za-z0-9])([A-Ha-h])(?=[\\s\\t\\u3000.．、)）:：｜|，,。（(\u4e00-\u9fff0-9])")
            .findAll(stem).map { it.groupValues[1].uppercase() }.toList()
        b.append(" | 答案=").append(correct ?: "null")
        b.append(" | 题干净长=").append(stem.length)
        b.append(" | 标签=").append(labels.joinToString(""))
        // Runs the choice parser even for judge questions, so those may show null here although
        // parse would accept them.
        val parsed = QuestionShapeParser.parse(stem)
        b.append(" | 解析=")
        when {
            parsed == null -> b.append("null(选项不足或无标签)")
            parsed.title.length < 4 -> b.append("题干过短(").append(parsed.title.length).append(")")
            else -> b.append("OK 题干[").append(parsed.title.take(20)).append("] 选项").append(parsed.options.size)
        }
        return b.toString()
    }

    // ─── 收录判据 ────────────────

    /** 答案字母是否都落在本题实有选项范围内。 */
    private fun answerFitsOptions(answer: String, optionCount: Int): Boolean {
        if (optionCount <= 0) return false
        val letters = answer.trim().uppercase()
        if (letters.isEmpty()) return false
        // Maps A to 0: "AC" with 3 options fits (0, 2), "D" with 3 does not (3); 对/错 never fit.
        return letters.all { it.code - 'A'.code in 0 until optionCount }
    }

    fun parse(text: String): Captured? {
        if (!isCapturable(text)) return null
        // Reassigned below when a bare F should stay an option letter.
        var correct = correctAnswer(text) ?: return null
        val stem = stemRegion(text)
        // A bare F that normalizes to 错 is option F when the stem has six or more options.
        if (correct == "错" && ANSWER_LINE_RE.find(text)!!.groupValues[1].trim().equals("F", ignoreCase = true) &&
            (QuestionShapeParser.parse(stem)?.options?.size ?: 0) >= 6) correct = "F"

        // 判断题：剥掉独占一行的 对/错 选项行，只留题干
        if (correct == "对" || correct == "错") {
            val cleanLines = stem.lines().filter { !JUDGE_OPTION_ONLY_RE.matches(it.trim()) }
            val finalStem = tidyStem(cleanLines.joinToString("\n"))
            // Same four-character minimum as choice titles.
            if (finalStem.length < 4) return null
            return Captured(finalStem, QuizParser.JUDGE_OPTIONS, correct, "判断")
        }

        val parsed = QuestionShapeParser.parse(stem) ?: return null
        if (parsed.title.length < 4) return null
        // 答案超出实有选项 → 不收录
        if (!answerFitsOptions(correct, parsed.options.size)) return null
        // Options are stored as one string joined by "||||".
        val optionsRaw = parsed.options.joinToString("||||")
        // The type falls back from the stem's type tag, to one derived from the answer, and finally
        // to "单选". (The parser's own label already defaults to "单选".)
        val type = AnswerParser.detectType(stem).ifEmpty { AnswerParser.classify(correct).ifEmpty { "单选" } }
        return Captured(parsed.title, optionsRaw, correct, type)
    }

    private fun tidyStem(stem: String): String {
        // Collapses tabs, spaces and newlines to single spaces, then strips one leading number:
        // "3、\n地球是圆的" becomes "地球是圆的".
        var s = stem.replace(Regex("[\\t\\r ]+"), " ").replace(Regex("\n+"), " ").trim()
        s = s.replace(Regex("^(?:第\\s*\\d{1,3}\\s*题|[\\d]{1,3}\\s*[、.．])\\s*"), "").trim()
        return s
    }

    /**
     * answer holds the normalized form: sorted letters or 对/错.
     */
    data class Captured(val title: String, val optionsRaw: String, val answer: String, val typeLabel: String)
}

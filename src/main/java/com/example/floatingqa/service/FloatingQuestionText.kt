/*
 * Reduces screen-reader text to a question's stem and options, works out its question number, and
 * narrows text that holds several questions down to the current one. clean drops unwanted lines
 * one by one, and one flag carries across lines so that a whole explanation block is skipped.
 * number and numbers read inline markers such as "3、", while progressNumbers reads "N/M" counters.
 * focusCurrent uses these: it tries the visible text first, then the block for the counter's
 * number (segmentOf), then the text with the neighbouring blocks removed (dropNeighborBlocks).
 */
package com.example.floatingqa.service

/**
 * 清理无障碍树中识别出的题目文本：去掉进度、计时、按钮、作答结果、作答选择与解析等干扰行，
 * 只保留题干和选项，并把连续的空格与制表符压缩为一个空格。
 */
internal object FloatingQuestionText {
    /**
     * Group 1 is a 1–3 digit number at line start or after whitespace, followed by 、, . or ．; the
     * lookahead rejects decimals such as 3.5.
     */
    private val qno = Regex("(?:^|\\s)(\\d{1,3})\\s*[、.．](?!\\d)")
    private val explicitQno = Regex("^第\\s*(\\d{1,3})\\s*题(?:\\s|$)")
    private val progress = Regex("^(?:进度|题目进度)\\s*[:：]\\s*(?:\\d+-)?\\d{1,3}/\\d{1,3}$")
    /**
     * A total followed by a digit or a slash gives no match, so 3/2000 and 1/2/3 are rejected.
     */
    private val progressIdx = Regex("(?:^|\\s)(\\d{1,3})\\s*/\\s*(\\d{1,3})(?![\\d/])")

    private val noise = setOf(
        "试题内容", "作答", "上一题", "下一题", "交卷", "答题卡", "收藏", "标记", "全选",
        "确认答案", "查看解析", "已选中", "未选中",
    )
    /**
     * Finds fragments such as "我的作答：A,C" anywhere in a line; the letters may be separated by
     * spaces, commas or 、.
     */
    private val selection = Regex(
        "(?:我的作答|作答|你已选择)\\s*[:：]\\s*(?:未作答|[A-Ha-h](?:[ ,，、]*[A-Ha-h])*)(?=\\s|$)",
    )
    /**
     * Must match the whole line, e.g. "剩余时间：12:30" or "5分30秒".
     */
    private val clock = Regex(
        "^(?:剩余时间|倒计时|用时|计时)?\\s*[:：]?\\s*(?:\\d{1,2}:\\d{2}(?::\\d{2})?|\\d+分[:：]?\\d+秒)$",
    )
    private val result = Regex(
        "^(?:回答正确|回答错误|答对了|答错了|(?:本题正确答案|本题答案|正确答案|我的答案)\\s*[:：]).*$",
    )
    private val explanation = Regex("^(?:答案解析|解析)\\s*[:：]")

    fun clean(raw: String): String {
        // Set by an explanation heading, and stays set until a numbered line arrives.
        var skippingExplanation = false
        val lines = raw.lines().mapNotNull { original ->
            val line = original.trim()
            if (line.isBlank()) return@mapNotNull null
            val explicitQuestionBoundary = explicitQno.containsMatchIn(line)
            // 行首题号或“第 N 题”表示新题开始，结束对解析块的跳过。
            if (
                qno.find(line)?.range?.first == 0 ||
                explicitQuestionBoundary
            ) {
                skippingExplanation = false
            }
            // Runs after the boundary reset; the heading line itself is also dropped.
            if (explanation.containsMatchIn(line)) {
                skippingExplanation = true
                return@mapNotNull null
            }
            if (skippingExplanation) return@mapNotNull null
            // "交卷：" and "交卷:" are treated as the label "交卷".
            if (line.removeSuffix("：").removeSuffix(":") in noise) return@mapNotNull null
            if (clock.matches(line) || result.matches(line)) return@mapNotNull null
            if (progress.matches(line)) return@mapNotNull null
            // The selection fragment is cut out of the line, and a line left empty is dropped.
            selection.replace(line, "").trim().takeIf { it.isNotEmpty() }
        }
        // Spaces are collapsed only after joining, so the newlines between kept lines survive.
        return lines.joinToString("\n").replace(Regex("[\\t ]+"), " ").trim()
    }

    /**
     * Expects cleaned text. Example: "5、…" together with counter "6/20" gives "6".
     */
    fun number(raw: String): String {
        val all = numbers(raw)
        val current = progressNumber(raw)
        if (all.size == 1) return if (current != null && current != all[0]) current.toString() else all[0].toString()
        if (all.size > 1) {
            // A consecutive set such as 3,4,5 gives "3-5"; a set such as 2,5 gives "2,5".
            return if (all.last() - all.first() + 1 == all.size) "${all.first()}-${all.last()}" else all.joinToString(",")
        }
        // With no inline number, the first "第 N 题" line is used, then the counter, else an empty
        // string.
        val display = raw.lines().firstNotNullOfOrNull { explicitQno.find(it.trim())?.groupValues?.get(1) }
        return display ?: current?.toString().orEmpty()
    }

    /**
     * Only numbers from 1 to 300 are kept; repeated markers count once.
     */
    fun numbers(raw: String): List<Int> =
        qno.findAll(raw).mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it in 1..300 }.distinct().sorted().toList()

    /** 行首题号（1..300），与整段文本中的行内题号区分。 */
    private fun leadingNo(line: String): Int? =
        lineNo.find(line.trim())?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..300 }

    /**
     * progressNumbers is sorted, so this is the smallest valid counter.
     */
    fun progressNumber(raw: String): Int? = progressNumbers(raw).firstOrNull()

    fun progressNumbers(raw: String): List<Int> =
        progressIdx.findAll(raw).mapNotNull { match ->
            val current = match.groupValues[1].toIntOrNull()
            val total = match.groupValues[2].toIntOrNull()
            // Kept only when the current number is 1..300, the total is 2..999 and current ≤
            // total; 1/1 and 5/3 are ignored.
            current?.takeIf { it in 1..300 && total != null && total in 2..999 && it <= total }
        }.distinct().sorted().toList()

    /**
     * 从可能含多道题的文本中取出当前题：若文本中有形如「N/M」的进度，
     * 优先取题号为 N 的题组，否则去掉 N±1 的邻题块；都不合适时返回全文。
     */
    fun focusCurrent(full: String, visible: String): String {
        if (full.isBlank()) return full
        // Visible text that already is one complete question (a single progress
        // number plus choices) is used as is.
        val visibleIsolated = visible.trim()
        if (isSingleQuestion(visibleIsolated)) return visibleIsolated

        val n = progressNumber(full)
        if (n != null) {
            val seg = segmentOf(full, n)
            // A segment shorter than 30 characters, including the empty result when n has no
            // numbered line, counts as not found.
            if (seg.length >= 30) return seg
            // 切不到专属题组：去掉 N±1 的邻题块（含其选项）
            val progressScoped = dropNeighborBlocks(full, n)
            // Accepted only if something was removed and at least two option lines remain.
            if (progressScoped.length >= 30 && progressScoped != full.trim() && hasOptionPair(progressScoped)) {
                return progressScoped
            }
            return full
        }
        // 无进度时：全文含多个题号，而可见文本足够长且最多一个题号，则用可见文本
        if (numbers(full).size < 2) return full
        val pv = visible.trim()
        if (pv.length >= 20 && numbers(pv).size <= 1) return pv
        return full
    }

    /** 文本至少 20 字、只含一个进度编号且至少有两行选项时，视为单道完整题目。 */
    fun isSingleQuestion(text: String): Boolean {
        if (text.length < 20) return false
        if (progressNumbers(text).size != 1) return false
        return hasOptionPair(text)
    }

    /**
     * Matches option lines such as "A.", "b)" or "C、".
     */
    private fun isOption(line: String): Boolean =
        line.trim().contains(optionLine)

    private fun hasOptionPair(text: String): Boolean =
        text.lines().count { isOption(it) } >= 2

    /**
     * Limit on the number of lines dropped after a neighbour's number line.
     */
    private const val MAX_SKIP = 16

    /**
     * Like qno but anchored at line start; callers trim first.
     */
    private val lineNo = Regex("^(\\d{1,3})\\s*[、.．](?!\\d)")

    private val optionLine = Regex("^[A-Ha-h]\\s*[、.．)）]")

    /**
     * 从整段文本里删掉 N±1 的邻题块（题号行及其后若干行）。
     * 邻题块止于下一个题号行、选项之后的首个非选项行，或最多 MAX_SKIP 行。
     */
    private fun dropNeighborBlocks(full: String, n: Int): String {
        val lines = full.lines()
        val out = ArrayList<String>(lines.size)
        var i = 0
        while (i < lines.size) {
            val no = leadingNo(lines[i])
            // With n = 5, blocks starting at 4、 or 6、 are dropped, and 5、 and 7、 are kept.
            if (no != null && no != n && (no == n - 1 || no == n + 1)) {
                i++
                var seenOpt = false
                var skipped = 0
                while (i < lines.size && skipped < MAX_SKIP && leadingNo(lines[i]) == null) {
                    // The line that ends a block is not consumed, so the outer loop checks it
                    // again.
                    if (isOption(lines[i])) seenOpt = true else if (seenOpt) break
                    i++
                    skipped++
                }
                continue
            }
            out.add(lines[i]); i++
        }
        return out.joinToString("\n").trim()
    }

    /**
     * 取目标题 n 对应的区段（从题号为 n 的行到下一个不同题号行之前）；找不到则返回空串。
     */
    fun segmentOf(full: String, n: Int): String {
        val lines = full.lines()
        var start = -1
        for (i in lines.indices) {
            val no = leadingNo(lines[i]) ?: continue
            if (start < 0) {
                if (no == n) start = i
            } else if (no != n) {
                return lines.subList(start, i).joinToString("\n").trim()
            }
        }
        if (start < 0) return ""
        return lines.subList(start, lines.size).joinToString("\n").trim()
    }

    /**
     * 答案含两行以上带题号的行时，取题号与 qNo 相同的那一行并去掉行首题号；
     * 其余情况原样返回。
     */
    fun pickNumberedLine(answer: String, qNo: String?): String {
        val numbered = answer.lines().filter { line -> leadingNo(line) != null }
        if (numbered.size < 2) return answer
        // A range from number() such as "3-5" is not an integer, so the answer comes back
        // unchanged.
        val n = qNo?.trim()?.toIntOrNull() ?: return answer
        val line = numbered.firstOrNull { leadingNo(it) == n } ?: return answer
        // If removing the number leaves nothing, the whole answer is returned.
        return lineNo.replaceFirst(line.trim(), "").trim().ifBlank { answer }
    }
}

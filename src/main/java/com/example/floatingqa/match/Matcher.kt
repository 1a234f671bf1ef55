/*
 * Fuzzy-matches OCR'd screen text against question-bank titles. buildIndex and buildEntry
 * precompute each title's normalized form, its bigram set and its 2–3 character gram set once. The
 * find and score functions then normalize the screen text the same way and compare it with those
 * entries. findBest scores by weighted set similarity, searching the screen's own question type
 * first with its threshold and then other typed entries with a separate cross-type threshold.
 * findBestFuzzy, bestTypeMismatchScore and bestLcsScore instead score how much of a title appears,
 * in order, inside the screen text.
 */
package com.example.floatingqa.match

import com.example.floatingqa.data.QAItem
import com.example.floatingqa.parsing.AnswerParser

/**
 * 屏幕题目 vs 题库标题的模糊匹配。
 *
 * 规则：
 *  1) 先检测屏幕文本的题型。
 *  2) 在同题型（含无题型候选）内用同题型门槛匹配；
 *     没命中再在其他题型中用更严格的门槛兜底。
 *  3) 相似度 = 60% bigram Dice + 40% 多字 gram Jaccard；子串包含直接记 0.85 分。
 */
object Matcher {

    /** 同题型内的最低匹配阈值 */
    const val SAME_TYPE_THRESHOLD = 0.4f

    /** 跨题型兜底阈值（更严）。 */
    const val CROSS_TYPE_THRESHOLD = 0.75f

    /** 预计算好的候选结构。 */
    data class MatchEntry(
        val item: QAItem,
        val normTitle: String,
        val type: String,
        val bigrams: Set<String>,
        val wordSet: Set<String>
    )

    fun buildIndex(items: List<QAItem>): List<MatchEntry> = items.map { buildEntry(it) }

    /**
     * Titles must go through the same normalize as screen text; otherwise the gram sets built here
     * would not line up with the screen's gram sets.
     */
    fun buildEntry(item: QAItem): MatchEntry {
        val norm = normalize(item.title)
        return MatchEntry(
            item = item,
            normTitle = norm,
            type = item.type,
            bigrams = bigrams(norm),
            wordSet = wordSet(norm)
        )
    }

    /**
     * 优先在同题型里找匹配；找不到再跨题型兜底（用 [crossTypeThreshold]）。
     *
     * @param respectQuestionNumber true 时若屏幕开头有题号、且某候选题标题自带题号、
     *        二者不一致 → 该候选整条跳过。无自带题号的候选不受影响。
     */
    fun findBest(
        screenText: String,
        entries: List<MatchEntry>,
        sameTypeThreshold: Double = FloatingMatchConfig.sameTypeThreshold.toDouble(),
        crossTypeThreshold: Double = FloatingMatchConfig.crossTypeThreshold.toDouble(),
        respectQuestionNumber: Boolean = true
    ): QAItem? {
        // The type is detected on the raw text, before normalization strips anything.
        val screenType = AnswerParser.detectType(screenText)
        val normScreen = normalize(screenText)
        if (normScreen.isBlank() || entries.isEmpty()) return null

        val screenNum = if (respectQuestionNumber) detectScreenNumber(screenText) else null
        // A candidate survives when its title has no leading number or the numbers agree; if every
        // candidate is dropped, the result is null.
        val scopedEntries = if (screenNum == null) entries else entries.filter { e ->
            val tn = titleNumber(e.item.title); tn == null || tn == screenNum
        }
        if (scopedEntries.isEmpty()) return null

        val screenBi = bigrams(normScreen)
        val screenWord = wordSet(normScreen)

        // 有题型的候选与无题型的候选分开；无题型候选并入同题型池
        val typedEntries = scopedEntries.filter { it.type.isNotEmpty() }
        val untypedEntries = scopedEntries.filter { it.type.isEmpty() }
        // When the screen type is unknown, every typed entry joins the first pool and the other
        // pool is empty, so the cross-type threshold never applies.
        val sameTypePool = if (screenType.isEmpty()) typedEntries else typedEntries.filter { it.type == screenType }
        val otherTypePool = if (screenType.isEmpty()) emptyList() else typedEntries.filter { it.type != screenType }

        // 第一轮：同题型（含无题型）+ 同题型门槛；未命中再用跨题型门槛匹配其他题型
        bestMatch(sameTypePool + untypedEntries, normScreen, screenBi, screenWord, sameTypeThreshold)?.let { return it.item }
        bestMatch(otherTypePool, normScreen, screenBi, screenWord, crossTypeThreshold)?.let { return it.item }
        return null
    }

    /**
     * 基于 LCS 比例的模糊匹配。同题型候选优先；题型不一致的候选仅在
     * [typeMismatchPenalty] > 0 时参与，且得分减去该惩罚。
     */
    fun findBestFuzzy(
        screenText: String,
        entries: List<MatchEntry>,
        threshold: Double = 0.7,
        // 候选标题自带题号与屏幕题号不一致 → 该候选跳过
        respectQuestionNumber: Boolean = true,
        // 题型错配惩罚；<= 0 时题型不一致的候选直接跳过
        typeMismatchPenalty: Double = 0.0
    ): QAItem? {
        val normScreen = normalize(screenText)
        if (normScreen.isBlank() || entries.isEmpty()) return null
        val screenBi = bigrams(normScreen)
        val screenType = AnswerParser.detectType(screenText)
        val screenNum = if (respectQuestionNumber) detectScreenNumber(screenText) else null
        var bestSame: QAItem? = null; var bestSameScore = 0.0
        var bestOther: QAItem? = null; var bestOtherScore = 0.0
        for (e in entries) {
            // A mismatch needs both types known and different; with the default penalty of 0.0
            // such candidates are skipped.
            val isMismatch = screenType.isNotEmpty() && e.type.isNotEmpty() && e.type != screenType
            if (isMismatch && typeMismatchPenalty <= 0.0) continue
            if (screenNum != null) { val tn = titleNumber(e.item.title); if (tn != null && tn != screenNum) continue }
            val tn = e.normTitle
            // A title of at least 4 characters always has at least one bigram, so the ratio below
            // never divides by zero.
            if (tn.length < 4 || e.bigrams.intersect(screenBi).isEmpty()) continue
            // 候选 bigram 至少 45% 出现在屏幕文本中
            if (e.bigrams.size > 0 && e.bigrams.intersect(screenBi).size.toDouble() / e.bigrams.size < 0.45) continue
            // Dividing by the title length means extra screen text does not dilute the score; a
            // title found in order inside a long screen still scores 1.0.
            val raw = lcsRatio(tn, normScreen)
            if (!isMismatch) { if (raw >= threshold && raw > bestSameScore) { bestSameScore = raw; bestSame = e.item } }
            else { val s = raw - typeMismatchPenalty; if (s >= threshold && s > bestOtherScore) { bestOtherScore = s; bestOther = e.item } }
        }
        // A same-type hit is preferred over any mismatched hit, regardless of their scores.
        return bestSame ?: bestOther
    }

    /**
     * 题型与屏幕题型不一致的候选中，能拼出的最高 LCS 分。
     * 屏幕题型无法识别时返回 0.0。
     */
    fun bestTypeMismatchScore(screenText: String, entries: List<MatchEntry>): Double {
        val normScreen = normalize(screenText)
        if (normScreen.isBlank() || entries.isEmpty()) return 0.0
        val screenType = AnswerParser.detectType(screenText)
        if (screenType.isEmpty()) return 0.0
        val screenBi = bigrams(normScreen)
        // Unlike findBestFuzzy, the question-number filter here cannot be turned off, and the
        // returned score carries no penalty.
        val screenNum = detectScreenNumber(screenText)
        var best = 0.0
        for (e in entries) {
            // 只看有题型且与屏幕题型不同的候选
            if (e.type.isEmpty() || e.type == screenType) continue
            if (screenNum != null) {
                val tn = titleNumber(e.item.title)
                if (tn != null && tn != screenNum) continue
            }
            val tn = e.normTitle
            if (tn.length < 4 || e.bigrams.intersect(screenBi).isEmpty()) continue
            if (e.bigrams.intersect(screenBi).size.toDouble() / e.bigrams.size < 0.45) continue
            val raw = lcsRatio(tn, normScreen)
            if (raw > best) best = raw
        }
        return best
    }

    /** 屏幕文本前 30 个字符中的 1~3 位题号（"数字." / "数字、" / "数字．"），没有 → null */
    private fun detectScreenNumber(screenText: String): Int? {
        val head = screenText.take(30)
        // The search is not anchored, so the first digits-plus-separator pattern within 30
        // characters wins; for example, "3.14" near the start yields 3.
        val m = Regex("(\\d{1,3})\\s*[.、．]").find(head) ?: return null
        return m.groupValues[1].toIntOrNull()
    }

    /** 候选题标题的题号约定：标题自带题号前缀 "数字." 当题号，否则无题号 → null */
    private fun titleNumber(title: String): Int? {
        // The title number must be a prefix, allowing only leading whitespace.
        val m = Regex("^\\s*(\\d{1,3})\\s*[.、．]").find(title) ?: return null
        return m.groupValues[1].toIntOrNull()
    }

    /**
     * 用 lcsRatio(题库标题, 屏幕文本) 扫全候选，返回最高分候选 + 其分。
     * 只要求与屏幕文本有公共 bigram，不带 bigram 比例门槛。
     */
    fun bestLcsScore(screenText: String, entries: List<MatchEntry>): Pair<QAItem?, Double> {
        val normScreen = normalize(screenText)
        // There is no type or number filtering here, and null paired with 0.0 means nothing shared
        // a bigram.
        if (normScreen.isBlank() || entries.isEmpty()) return null to 0.0
        val screenBi = bigrams(normScreen)
        var best: QAItem? = null
        var bestScore = 0.0
        for (e in entries) {
            val tn = e.normTitle
            if (tn.length < 4) continue
            if (e.bigrams.intersect(screenBi).isEmpty()) continue
            val s = lcsRatio(tn, normScreen)
            if (s > bestScore) { bestScore = s; best = e.item }
        }
        return best to bestScore
    }

    /** 最长公共子序列长度占 a 长度的比例（子序列可跳字符，抗 OCR 个别字漏识）。O(n·m) 滚动行。 */
    private fun lcsRatio(a: String, b: String): Double {
        val n = a.length; val m = b.length
        if (n == 0 || m == 0) return 0.0
        // A single rolling row: prev[j] holds the previous row until it is overwritten, diag keeps
        // the old prev[j-1], and cur is the left neighbour in the current row.
        val prev = IntArray(m + 1)
        for (i in 1..n) {
            var cur = 0
            var diag = 0
            val ca = a[i - 1]
            for (j in 1..m) {
                val tmp = prev[j]
                cur = if (ca == b[j - 1]) diag + 1 else maxOf(prev[j], cur)
                prev[j] = cur
                diag = tmp
            }
        }
        // For example, a="abcd" and b="axbxcd" give an LCS of 4, so the ratio is 4/4 = 1.0; the
        // ratio never exceeds 1.0.
        return prev[m].toDouble() / n
    }

    /**
     * Returns the highest-scoring entry that clears the threshold; an entry replaces the best only
     * with a strictly higher score, so earlier entries win ties.
     */
    private fun bestMatch(
        entries: List<MatchEntry>,
        normScreen: String,
        screenBi: Set<String>,
        screenWord: Set<String>,
        threshold: Double
    ): MatchEntry? {
        var best: MatchEntry? = null
        var bestScore = 0.0
        for (e in entries) {
            // 2-gram 预过滤：标题过短跳过；与题目无公共 2-gram 的直接拒绝。
            if (e.normTitle.length < 4) continue
            if (e.bigrams.intersect(screenBi).isEmpty()) continue
            // 优先：子串包含关系（屏幕含标题，或标题含足够长的屏幕文本）
            val containsScore =
                if (normScreen.contains(e.normTitle)) 0.85 else if (e.normTitle.contains(normScreen) && normScreen.length >= 6) 0.85 else 0.0
            // containsScore >= threshold 且高于当前最佳直接采纳；否则回退相似度评分（需严格高于 threshold）
            val score = if (containsScore >= threshold && containsScore > bestScore) containsScore else {
                val sim = similarity(screenBi, screenWord, e.bigrams, e.wordSet)
                if (sim <= threshold || sim <= bestScore) continue
                sim
            }
            bestScore = score
            best = e
        }
        return best
    }

    /** 归一化：cleanNoise（去 OCR 噪声）→ 小写。 */
    fun normalize(s: String): String =
        AnswerParser.cleanNoise(s).lowercase()

    private fun similarity(aBi: Set<String>, aWord: Set<String>, bBi: Set<String>, bWord: Set<String>): Double {
        if (aBi.isEmpty() || bBi.isEmpty()) return 0.0
        val dice = diceSets(aBi, bBi)
        val jacc = jaccardSets(aWord, bWord)
        // For example, dice 0.5 and jaccard 0.25 give 0.3 + 0.1 = 0.4.
        return 0.6 * dice + 0.4 * jacc
    }

    private fun diceSets(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.intersect(b).size
        // For example, sets of sizes 4 and 6 sharing 3 items give 6/10 = 0.6.
        return 2.0 * inter / (a.size + b.size)
    }

    private fun bigrams(s: String): Set<String> {
        val out = LinkedHashSet<String>()
        if (s.length < 2) return out
        // For example, "abcd" yields ab, bc and cd; repeated pairs collapse into the set.
        for (i in 0 until s.length - 1) out.add(s.substring(i, i + 2))
        return out
    }

    private fun jaccardSets(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.intersect(b).size
        val union = a.union(b).size
        return if (union == 0) 0.0 else inter.toDouble() / union
    }

    /** 多字 gram（2-3 字）当 token，抗 OCR 个别字漏识别。 */
    private fun wordSet(s: String): Set<String> {
        val out = LinkedHashSet<String>()
        // The set includes the bigrams as well, so "abcd" yields ab, bc, cd, abc and bcd, and the
        // Jaccard term partly overlaps the Dice term.
        for (len in 2..3) {
            if (s.length < len) continue
            for (i in 0..s.length - len) out.add(s.substring(i, i + len))
        }
        return out
    }
}

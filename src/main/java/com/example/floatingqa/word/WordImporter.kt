/*
 * Turns a Word .docx file into a list of QAItem question-and-answer entries. import opens the Uri
 * through the content resolver and passes the stream to importStream. importStream loads the
 * document with Apache POI and parses each table first, then the paragraph text joined by
 * newlines. Results from both passes are merged, entries with blank titles are dropped, and
 * repeats of the same title and answer are removed. normalizeAnswer is used by both the table and
 * paragraph paths, so a letter answer comes out in the same form whichever path reads it.
 */
package com.example.floatingqa.word

import android.content.Context
import android.net.Uri
import android.util.Log

import com.example.floatingqa.data.QAItem
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.LineQuestionParser
import com.example.floatingqa.parsing.QuizParser

import java.io.IOException
import java.io.InputStream

import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTable

object WordImporter {
    private const val TAG = "WordImporter"

    fun `import`(context: Context, uri: Uri, source: String = ""): List<QAItem> {
        // A null stream gives an empty list; otherwise `use` closes the stream after importStream
        // returns or throws.
        context.contentResolver.openInputStream(uri).use { stream ->
            if (stream == null) return emptyList()
            return importStream(context, stream, source)
        }
    }

    @Throws(IOException::class)
    fun importStream(context: Context, stream: InputStream, source: String = ""): List<QAItem> {
        val list = mutableListOf<QAItem>()
        val doc = XWPFDocument(stream)
        // The finally block closes the document even when a parser throws; a failure to close is
        // only logged, so it never hides the parse result or the original exception.
        try {
            // 1. Tables（Word 题库常用表格：题目 | 答案 | 选项）
            for (table in doc.tables) {
                list += parseTable(table, source)
            }
            // 2. 段落（兼容无表格的普通行式）
            val paragraphText = doc.paragraphs.mapNotNull { it.text }
            list += parseParagraphs(paragraphText, source)
        } finally {
            try {
                doc.close()
            } catch (e: Exception) {
                Log.w(TAG, "close doc: ${e.message}")
            }
        }
        // distinctBy keeps the first occurrence, so a table entry wins over a paragraph entry with
        // the same title and answer.
        return list.filter { it.title.isNotBlank() }
            .distinctBy { it.title to it.answer }
    }

    // ---- Table 解析 ----

    private fun parseTable(table: XWPFTable, source: String): List<QAItem> {
        val rows = table.rows ?: return emptyList()
        if (rows.isEmpty()) return emptyList()
        val headerCells = rows[0].tableCells ?: return emptyList()

        // Without matching headers, the question is read from column 0 and the answer from column
        // 1, and row 0 is read as data.
        var qCol = 0
        var ansCol = 1
        var optsCol = -1
        // 有“答案”表头时从第二行开始读取
        var startRow = 0
        val optionCols = mutableListOf<Pair<Int, Int>>() // (index, col)

        // A header cell can set several roles at once. Later matches override qCol and ansCol,
        // only the first cell exactly equal to 选项 sets optsCol, and the first column found for
        // each option index is kept.
        headerCells.forEachIndexed { col, cell ->
            val t = cell.text?.trim().orEmpty()
            if (t.contains("答案")) {
                startRow = 1
                ansCol = col
            }
            if (t.contains("题目") || t.contains("标题") || t.contains("问题") || t.contains("题干")) qCol = col
            if (optsCol < 0 && t == "选项") optsCol = col
            val idx = QuizParser.splitOptionIndex(t)
            if (idx != null && optionCols.none { it.first == idx }) {
                optionCols.add(idx to col)
            }
        }
        // A header such as 题目答案 sets both columns to the same index; the answer then moves to the
        // next column, so from 0 and 0 it becomes column 1.
        if (qCol == ansCol) ansCol = qCol + 1

        val sortedOpts = optionCols.sortedBy { it.first }
        val out = mutableListOf<QAItem>()
        for (r in startRow until rows.size) {
            val cells = rows[r].tableCells ?: continue
            val q = cells.getOrNull(qCol)?.text?.trim().orEmpty()
            val rawAns = cells.getOrNull(ansCol)?.text?.trim().orEmpty()
            if (q.isBlank()) continue
            val answer = normalizeAnswer(rawAns)
            // A single 选项 column takes precedence over per-letter columns, which are merged in
            // option-index order.
            val optionsText = when {
                optsCol >= 0 -> cells.getOrNull(optsCol)?.text?.trim().orEmpty()
                sortedOpts.isNotEmpty() -> {
                    val pairs = sortedOpts.map { (idx, col) -> idx to (cells.getOrNull(col)?.text.orEmpty()) }
                    QuizParser.mergeOptionColumns(pairs).orEmpty()
                }
                else -> ""
            }
            val options = QuizParser.normalizeOptions(optionsText, answer)
            out += QAItem(
                title = q,
                answer = answer,
                source = source,
                options = options
            )
        }
        return out
    }

    // ---- 段落 / 行式解析 ----

    private fun parseParagraphs(rawLines: List<String>, source: String): List<QAItem> {
        // Joining and re-splitting lets LineQuestionParser decide the line boundaries instead of
        // Word's paragraph breaks.
        val text = rawLines.joinToString("\n")
        val lines = LineQuestionParser.splitToQuestionLines(text).map { it.trim() }.filter { it.isNotBlank() }
        val result = mutableListOf<QAItem>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]

            // A. "Q 答案：A"
            val parsed = LineQuestionParser.parse(line)
            if (parsed != null) {
                result += QAItem(title = parsed.first, answer = parsed.second, source = source)
                i++
                continue
            }

            // B. "答案：xxx" / "正确答案：A"（下一行或新段落）
            if (isAnswerMarker(line)) {
                var ans = extractAnswer(line)
                var skip = 1
                // A marker with nothing after it, such as 答案：, takes the next line as the answer
                // and consumes it too.
                if (ans.isBlank() && i + 1 < lines.size) {
                    ans = normalizeAnswer(lines[i + 1])
                    skip = 2
                }
                val title = findPrevQuestion(lines, i - 1)
                if (title.isNotBlank() && ans.isNotBlank()) {
                    result += QAItem(title = title, answer = ans, source = source)
                }
                i += skip
                continue
            }

            // C. 行内答案
            val inline = AnswerParser.findInlineAnswer(line)
            if (inline != null) {
                val title = AnswerParser.toTitle(line)
                if (title.isNotBlank()) result += QAItem(title = title, answer = inline, source = source)
            }
            i++
        }
        return result
    }

    private fun isAnswerMarker(line: String) = ANSWER_PREFIX.containsMatchIn(line)

    private fun extractAnswer(line: String): String {
        val m = ANSWER_PREFIX.find(line)
        // Cutting at the match length is valid because ANSWER_PREFIX is anchored with ^, so any
        // match starts at index 0.
        return if (m != null) normalizeAnswer(line.substring(m.value.length)) else ""
    }

    /** 向上找最近的"题目"行（跳过答案行与选项行） */
    private fun findPrevQuestion(lines: List<String>, from: Int): String {
        var i = from
        while (i >= 0) {
            val l = lines[i]
            if (isAnswerMarker(l)) break
            // A line starting with a letter A–G followed by punctuation counts as an option line
            // and is skipped.
            if (!OPTION_LINE.containsMatchIn(l)) return l
            i--
        }
        return ""
    }

    /** 答案归一：纯字母答案去分隔符并大写，其余保留去首尾空白后的原文 */
    private fun normalizeAnswer(raw: String): String {
        var s = raw.trim()
        if (s.isBlank()) return ""
        // For example, " a、c / d " strips to acd, which is letters only, and becomes ACD. By
        // contrast, "a b x" strips to abx, which fails because x is outside A–G, so the trimmed
        // original is returned.
        val stripped = s.replace(Regex("[、，,\\s/]"), "")
        if (LETTERS_ONLY.matches(stripped)) s = stripped.uppercase()
        return s
    }

    private val ANSWER_PREFIX = Regex("(?i)^(正确答案|答案)\\s*[:：.．、]?\\s*")
    /**
     * Also matches option lines that start with an opening parenthesis, such as (A) or （b）.
     */
    private val OPTION_LINE = Regex("(?i)^\\s*[(（]?[A-Ga-g][.、．)）:：]")
    private val LETTERS_ONLY = Regex("^[A-Ga-g]+$")
}

/*
 * Imports question/answer pairs from a legacy binary .doc file read through Apache POI HWPF. The
 * paragraph text is re-split into trimmed, non-blank question lines. Each line then goes through
 * three strategies in order, and the first one that yields something wins: a whole-line parse, an
 * answer-marker line paired with an earlier question, and an answer at the end of the line. Items
 * with blank titles are dropped and repeated title/answer pairs are merged, keeping the first.
 */
package com.example.floatingqa.word

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.LineQuestionParser
import java.io.InputStream
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.extractor.WordExtractor

/** Import from legacy .doc (binary OLE format) using Apache POI HWPF. Text-only output. */
object DocImporter {

    fun import(context: Context, uri: Uri, source: String = ""): List<QAItem> {
        // If the resolver yields no stream, the result is an empty list; otherwise `use` closes
        // the stream after parsing.
        val stream = context.contentResolver.openInputStream(uri) ?: return emptyList()
        return stream.use { importStream(context, it, source) }
    }

    fun importStream(context: Context, stream: InputStream, source: String = ""): List<QAItem> {
        val paragraphs = try {
            HWPFDocument(stream).use { doc ->
                WordExtractor(doc).paragraphText.map { it.toString() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "parse .doc failed: ${e.message}")
            return emptyList()
        }
        // Paragraphs are joined with newlines so the question splitter can redraw line boundaries
        // that do not follow paragraph breaks.
        val lines = LineQuestionParser.splitToQuestionLines(paragraphs.joinToString("\n"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val out = mutableListOf<QAItem>()
        for ((idx, line) in lines.withIndex()) {
            val inline = LineQuestionParser.parse(line)
            if (inline != null) {
                out.add(QAItem(title = inline.first, answer = inline.second, source = source))
                continue
            }
            // A marker line with nothing after its prefix borrows the next line as its answer, but
            // that next line is still visited by this loop on its own.
            val standalone = parseAnswerMarkerLine(lines, line, idx, source)
            if (standalone.isNotEmpty()) {
                out.addAll(standalone)
                continue
            }
            // 行内答案：题目……A
            val tail = AnswerParser.findInlineAnswer(line)
            if (tail != null) {
                val title = AnswerParser.toTitle(line)
                if (title.isNotBlank()) {
                    out.add(QAItem(title = title, answer = tail, source = source))
                }
            }
        }
        return out.filter { it.title.isNotBlank() }.distinctBy { it.title to it.answer }
    }

    /** 「正确答案：B」 */
    private fun parseAnswerMarkerLine(allLines: List<String>, current: String, idx: Int, source: String): List<QAItem> {
        if (!isAnswerMarker(current)) return emptyList()
        var answer = extractAnswer(current)
        // Example: for "答案：" followed by "a, c", the marker line yields a blank answer, so the
        // next line is used and normalised to "AC".
        if (answer.isBlank() && idx >= 0 && idx + 1 < allLines.size) {
            answer = normalizeAnswer(allLines[idx + 1])
        }
        val title = if (idx >= 0) findPrevQuestion(allLines, idx - 1) else ""
        if (title.isBlank() || answer.isBlank()) return emptyList()
        return listOf(QAItem(title = title, answer = answer, source = source))
    }

    private fun isAnswerMarker(line: String): Boolean = ANSWER_PREFIX.containsMatchIn(line)

    private fun extractAnswer(line: String): String {
        val m = ANSWER_PREFIX.find(line) ?: return ""
        val rest = line.substring(m.value.length)
        return normalizeAnswer(rest)
    }

    /**
     * Walks backwards past option lines to the nearest other line. Reaching another answer marker
     * gives "" so two markers never share one question.
     */
    private fun findPrevQuestion(lines: List<String>, from: Int): String {
        var i = from
        while (i >= 0) {
            val s = lines[i]
            if (isAnswerMarker(s)) return ""
            if (!OPTION_LINE.containsMatchIn(s)) return s
            i--
        }
        return ""
    }

    private fun normalizeAnswer(raw: String): String {
        val t = raw.trim()
        if (t.isBlank()) return ""
        // Example: "a、c" becomes "ac", matches LETTERS_ONLY, and is returned as "AC". Text such as
        // "对" is returned trimmed but otherwise unchanged.
        val letters = t.replace(Regex("[、，,\\s/]"), "")
        return if (LETTERS_ONLY.matches(letters)) letters.uppercase() else t
    }

    /**
     * Anchored at the line start, so extractAnswer can cut the match length off the front.
     */
    private val ANSWER_PREFIX = Regex("(?i)^(正确答案|答案)\\s*[:：.．、]?\\s*")
    private val LETTERS_ONLY = Regex("^[A-Ga-g]{1,7}$")
    private val OPTION_LINE = Regex("(?i)^\\s*[(（]?[A-Ga-g][.、．)）:：]")

    private const val TAG = "DocImporter"
}

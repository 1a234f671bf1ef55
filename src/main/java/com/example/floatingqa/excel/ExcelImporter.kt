/*
 * Turns each sheet of a spreadsheet workbook into QAItem entries, one per data row whose question
 * cell is not blank. For every sheet, findHeaderRow picks the header row and locateColumns maps
 * its labels to column indices. importStream then reads every later row through those indices. A
 * blank answer can be taken from the question text, an explanation is appended to the answer, and
 * the answer and options are normalized. Sheets without a header row are skipped, and the workbook
 * is closed even if reading throws.
 */
package com.example.floatingqa.excel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.QuizParser
import java.io.InputStream
import java.util.Locale
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.WorkbookFactory

/**
 * Excel（.xlsx/.xls）解析器：
 * - 不假设固定列位：扫描前 N 行寻找表头（标题/题目/题干…）；
 * - 动态定位：标题列、答案列、题型列、解析列、选项列或拆分的选项列；
 * - 答案为空时，尝试从题干中识别内联答案。
 */
object ExcelImporter {

    private const val TAG = "ExcelImporter"

    /** 解析 Uri 对应的 Excel 文件。 */
    fun import(context: Context, uri: Uri, source: String = ""): List<QAItem> =
        context.contentResolver.openInputStream(uri)?.use { importStream(context, it, source) }
            ?: emptyList()

    /**
     * The stream is not closed here. import closes it through use, and any other caller must close
     * it.
     */
    fun importStream(context: Context, stream: InputStream, source: String = ""): List<QAItem> {
        val result = mutableListOf<QAItem>()
        val wb = WorkbookFactory.create(stream)
        try {
            for (i in 0 until wb.numberOfSheets) {
                val sheet = wb.getSheetAt(i) ?: continue
                val headerRow = findHeaderRow(sheet)
                if (headerRow < 0) {
                    Log.i(TAG, "[$source] sheet $i 找不到表头，跳过")
                    continue
                }
                val cols = locateColumns(sheet, headerRow)
                Log.i(TAG, "[$source] sheet $i 表头 row $headerRow: title=${cols.titleCol} answer=${cols.answerCol} type=${cols.typeCol} explain=${cols.explanationCol} options=${cols.optionsCol} splitOptions=${cols.splitOptionCols}")

                // Missing rows are skipped. Rows with a blank question are dropped further down,
                // even if they have an answer.
                for (r in (headerRow + 1)..sheet.lastRowNum) {
                    val row = sheet.getRow(r) ?: continue
                    var question = row.getCell(cols.titleCol)?.toString()?.trim() ?: ""
                    var answer = row.getCell(cols.answerCol)?.toString()?.trim() ?: ""
                    val qtRaw = if (cols.typeCol >= 0) row.getCell(cols.typeCol)?.toString()?.trim() ?: "" else ""
                    val explain = if (cols.explanationCol >= 0) row.getCell(cols.explanationCol)?.toString()?.trim() ?: "" else ""
                    // 选项：优先合并列文本；否则由各拆分选项列拼接
                    val optionsRaw: String = when {
                        cols.optionsCol >= 0 ->
                            row.getCell(cols.optionsCol)?.toString()?.trim() ?: ""
                        cols.splitOptionCols.isNotEmpty() -> {
                            // Each part keeps the option index from splitOptionIndex with its cell
                            // text. The order comes from splitOptionCols, which is sorted by that
                            // index.
                            val parts = cols.splitOptionCols.map { (idx, col) ->
                                idx to (row.getCell(col)?.toString() ?: "")
                            }
                            QuizParser.mergeOptionColumns(parts) ?: ""
                        }
                        else -> ""
                    }

                    // 答案为空 → 尝试内联答案
                    if (answer.isBlank()) {
                        // This only runs when the answer cell is blank. The question is rewritten
                        // by toTitle only when an inline answer was found, so an unmatched
                        // question stays unchanged.
                        val inline = AnswerParser.findInlineAnswer(question)
                        if (inline != null) {
                            answer = inline
                            question = AnswerParser.toTitle(question)
                        }
                    }
                    // This runs before normalizeAnswer, so an explanation blocks letter
                    // compaction. For example, "A,C" with explanation "x" becomes "A,C（x）" and is
                    // kept as is, while "A,C" alone becomes "AC".
                    if (explain.isNotBlank()) answer = "$answer（$explain）"
                    val typeLabel = mapTypeLabel(qtRaw)

                    if (question.isNotBlank()) {
                        val normalizedAnswer = normalizeAnswer(answer)
                        result.add(
                            QAItem(
                                title = question,
                                answer = normalizedAnswer,
                                type = typeLabel,
                                source = source,
                                options = QuizParser.normalizeOptions(
                                    optionsRaw,
                                    normalizedAnswer
                                )
                            )
                        )
                    }
                }
            }
        } finally {
            // A close failure is only logged, so it neither replaces an exception thrown while
            // reading nor discards the items already read.
            try {
                wb.close()
            } catch (e: Exception) {
                Log.w(TAG, "close workbook: ${e.message}")
            }
        }
        return result
    }

    /** 在前 maxScan 行中寻找表头行（任一单元格为"标题/题目/题干…"）。 */
    private fun findHeaderRow(sheet: Sheet, maxScan: Int = 10): Int {
        // A sheet whose last row index is 3 scans rows 0–3. Larger sheets are capped at maxScan
        // rows.
        val limit = (sheet.lastRowNum + 1).coerceAtMost(maxScan)
        for (r in 0 until limit) {
            val row = sheet.getRow(r) ?: continue
            if (isHeaderRow(row)) return r
        }
        return -1
    }

    private fun isHeaderRow(row: Row?): Boolean {
        if (row == null) return false
        val headerKeywords = setOf("标题", "题目", "问题", "题干", "题", "title", "question")
        // lastCellNum is one past the last cell and negative for an empty row, so an empty row
        // scans nothing. At most the first 8 cells are checked.
        val cols = row.lastCellNum.toInt().coerceAtMost(8)
        for (c in 0 until cols) {
            // Matching is exact after trimming and lowercasing, so "Title" matches but "题目内容" does
            // not.
            val v = (row.getCell(c)?.toString()?.trim() ?: "").lowercase(Locale.ROOT)
            if (v in headerKeywords) return true
        }
        return false
    }

    /** 表头中定位到的各列索引。 */
    private data class LocatedColumns(
        val titleCol: Int,
        val answerCol: Int,
        val typeCol: Int,
        val explanationCol: Int,
        val optionsCol: Int,
        val splitOptionCols: List<Pair<Int, Int>>
    )

    private fun locateColumns(sheet: Sheet, headerRow: Int): LocatedColumns {
        /**
         * If the header row is missing, title defaults to column 0 and answer to column 1, with no
         * optional columns.
         */
        val row = sheet.getRow(headerRow) ?: return LocatedColumns(0, 1, -1, -1, -1, emptyList())
        val maxCol = row.lastCellNum.toInt().coerceAtMost(12)

        // 标题列默认为第 0 列
        var titleCol = 0
        var answerCol = -1
        var typeCol = -1
        var explanationCol = -1
        var optionsCol = -1
        val splitOptionCols = mutableListOf<Pair<Int, Int>>()

        for (c in 0 until maxCol) {
            val v = row.getCell(c)?.toString()?.trim() ?: ""
            if (titleCol == 0 && (v == "题目" || v == "题干" || v == "问题" || v == "标题" || v == "题"))
                titleCol = c
            // "解答" matches here and also on the explanation line. The answerCol != c check keeps
            // one column from serving as both answer and explanation.
            if (answerCol < 0 && (v.contains("答案") || v == "解答" || v == "答" || v == "参考答案" || v == "正确答案"))
                answerCol = c
            if (typeCol < 0 && v == "题型") typeCol = c
            if (explanationCol < 0 && (v == "解析" || v == "说明" || v == "详解" || v == "解释" || v == "解答") && answerCol != c)
                explanationCol = c
            if (optionsCol < 0 && v == "选项") optionsCol = c
            // Only the first column found for each option index is kept, so a repeated option
            // header is ignored.
            QuizParser.splitOptionIndex(v)?.let { idx ->
                if (splitOptionCols.none { it.first == idx }) splitOptionCols.add(idx to c)
            }
        }
        /**
         * If no answer header is found, the answer is taken to be the next column: title 0 gives
         * 1, and title 2 gives 3.
         */
        if (answerCol < 0) answerCol = if (titleCol == 0) 1 else titleCol + 1
        /**
         * This ensures the title and answer never read the same column.
         */
        val answer = if (titleCol == answerCol) titleCol + 1 else answerCol
        return LocatedColumns(titleCol, answer, typeCol, explanationCol, optionsCol,
            splitOptionCols.sortedBy { it.first })
    }

    /** 匹配常见题型关键词；未知值返回空串。 */
    private fun mapTypeLabel(raw: String): String {
        if (raw.trim().isEmpty()) return ""
        // The checks run in order, so a label containing both "多选" and "单选" maps to "多选". "解答题"
        // maps to "问答".
        return when {
            raw.contains("多选") -> "多选"
            raw.contains("单选") -> "单选"
            raw.contains("判断") -> "判断"
            raw.contains("填空") -> "填空"
            raw.contains("问答") || raw.contains("简答") || raw.contains("解答") -> "问答"
            else -> ""
        }
    }

    /** A,B,C → ABC；否则保留原文。 */
    private fun normalizeAnswer(raw: String): String {
        val compact = raw.trim().takeIf { it.isNotBlank() } ?: return ""
        // Separators and whitespace are removed only to test for a letters-only answer. For
        // example, "a、c" becomes "AC" and "A/B/D" becomes "ABD", while text such as "正确" is
        // returned trimmed but otherwise unchanged.
        val stripped = compact.replace(Regex("[、，,\\s/]"), "")
        if (stripped.matches(Regex("^[A-Ga-g]+$"))) return stripped.uppercase(Locale.ROOT)
        return compact
    }
}

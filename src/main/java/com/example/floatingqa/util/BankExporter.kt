package com.example.floatingqa.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository

import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * 题库导出工具类
 * 
 * 核心功能：
 * 1. 导出为 CSV 格式（可用 Excel 打开）
 * 2. 导出为 JSON 格式（便于程序处理）
 * 3. 使用 Storage Access Framework (SAF) 选择保存位置，无需 WRITE_EXTERNAL_STORAGE 权限
 * 
 * CSV 格式示例：
 * question,answer,type,source
 * "Kotlin 的特点？","简洁、安全、兼容Java",short,本地导入
 * 
 * JSON 格式示例：
 * [
 *   {"question":"Kotlin 的特点？","answer":"简洁、安全、兼容Java","type":"short","source":"本地导入"}
 * ]
 */
object BankExporter {

    private const val TAG = "BankExporter"
    private const val CSV_HEADER = "question,answer,type,source"

    /**
     * 导出题库到外部存储（通过 SAF 让用户选择位置）
     * 
     * @param ctx 应用上下文
     * @param format 导出格式："csv" 或 "json"
     * @param defaultName 默认文件名（不含扩展名）
     * @return true=成功，false=失败
     */
    suspend fun export(
        ctx: Context,
        format: String = "csv",
        defaultName: String = "木木答题题库导出"
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // 获取所有题目
            val items = Repository.getAll()
            // An empty bank returns false before any picker intent is built, so an empty bank
            // looks the same to the caller as a failure.
            if (items.isEmpty()) {
                Log.w(TAG, "题库为空，无法导出")
                return@withContext false
            }

            // 根据格式生成内容
            val content = when (format.lowercase()) {
                "json" -> toJson(items)
                "csv" -> toCsv(items)
                else -> toCsv(items)
            }

            // 确定 MIME 类型和文件扩展名
            val mimeType = when (format.lowercase()) {
                "json" -> "application/json"
                "csv" -> "text/csv"
                else -> "text/csv"
            }
            // The content, the MIME type and the extension all fall back to CSV for an unknown
            // format such as "xml". All three branches must stay in step, or the file name would
            // not match its contents.
            val ext = when (format.lowercase()) {
                "json" -> "json"
                "csv" -> "csv"
                else -> "csv"
            }

            // 使用 Intent.ACTION_CREATE_DOCUMENT 让用户选择保存位置
            // 这是现代 Android 推荐的方式，无需存储权限
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                // This category limits the picker to locations that can be opened as a stream,
                // which exportToUri needs for openOutputStream.
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                putExtra(Intent.EXTRA_TITLE, "$defaultName.$ext")
            }

            // 注意：这里无法直接通过 Activity Result API 回调完成写入
            // 由于无法在此同步等待结果，返回 true 表示准备好了
            // 实际的文件写入需要在拿到 Uri 后通过 exportToUri 完成
            true
        } catch (e: Exception) {
            // Every exception is logged and turned into false, so the caller never sees an
            // exception from this call.
            Log.e(TAG, "导出失败: ${e.message}", e)
            false
        }
    }

    /**
     * 将 QAItem 列表转换为 CSV 字符串
     * 
     * 格式说明：
     * - 第一行为表头：question,answer,type,source
     * - 每行一个题目，字段之间用逗号分隔
     * - 如果字段包含逗号、换行符或引号，需要用引号包裹整个字段，并将内部引号转义为双引号
     * 
     * @param items 题目列表
     * @return CSV 字符串
     */
    fun toCsv(items: List<QAItem>): String {
        val sb = StringBuilder()
        
        // 写入 BOM，让 Excel 正确识别 UTF-8 编码
        sb.append("\uFEFF")
        
        // 写入表头
        sb.appendLine(CSV_HEADER)
        
        // 写入数据行
        items.forEach { item ->
            val question = escapeCsv(item.title)
            val answer = escapeCsv(item.answer)
            val type = escapeCsv(item.type)
            // A null source is written as an empty field, so every row keeps all four columns of
            // the header.
            val source = escapeCsv(item.source ?: "")
            // appendLine always ends a row with "\n". A field with an embedded newline stays one
            // record only because escapeCsv quotes it.
            sb.appendLine("$question,$answer,$type,$source")
        }
        
        return sb.toString()
    }

    /**
     * 将 QAItem 列表转换为 JSON 字符串
     * 
     * 格式：
     * [
     *   {"question":"...","answer":"...","type":"...","source":"..."},
     *   ...
     * ]
     * 
     * @param items 题目列表
     * @return JSON 字符串
     */
    @Throws(JSONException::class)
    fun toJson(items: List<QAItem>): String {
        val jsonArray = items.map { item ->
            JSONObject().apply {
                put("question", item.title)
                put("answer", item.answer)
                put("type", item.type)
                put("source", item.source ?: "")
            }.toString()
        }
        
        // Each object is compact JSON, one per line. For example, two items give
        // "[\n{...},\n{...}\n]".
        return "[\n${jsonArray.joinToString(",\n")}\n]"
    }

    /**
     * 转义 CSV 字段
     * 
     * CSV 规则：
     * 1. 如果字段包含逗号、换行符、双引号，需要用双引号包裹
     * 2. 字段内的双引号需要转义为两个双引号（""）
     * 
     * @param field 字段值
     * @return 转义后的字段
     */
    private fun escapeCsv(field: String): String {
        // Only a comma, "\n" or a double quote triggers quoting. For example, say "hi" becomes
        // "say ""hi""", and plain text is returned unchanged.
        return if (field.contains(",") || field.contains("\n") || field.contains("\"")) {
            // 用双引号包裹，并将内部双引号替换为两个双引号
            "\"${field.replace("\"", "\"\"")}\""
        } else {
            field
        }
    }

    /**
     * 导出到指定 URI
     * 
     * 这是配合 SAF 使用的方法：
     * 1. 用户选择保存位置，系统返回一个 Uri
     * 2. 调用此方法将内容写入该 Uri
     * 
     * @param ctx 应用上下文
     * @param uri 用户选择的保存位置 Uri（从 Intent 结果中获取）
     * @param format 导出格式："csv" 或 "json"
     * @param items 要导出的题目列表（null 则导出全部）
     * @return true=成功，false=失败
     */
    suspend fun exportToUri(
        ctx: Context,
        uri: Uri,
        format: String = "csv",
        items: List<QAItem>? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // A null list means the whole repository. An explicitly empty list still returns
            // false.
            val list = items ?: Repository.getAll()
            if (list.isEmpty()) {
                Log.w(TAG, "题库为空，无法导出")
                return@withContext false
            }

            val content = when (format.lowercase()) {
                "json" -> toJson(list)
                "csv" -> toCsv(list)
                else -> toCsv(list)
            }

            // 通过 ContentResolver 写入 Uri
            ctx.contentResolver.openOutputStream(uri)?.use { outputStream ->
                val writer = OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
                // The BOM from toCsv is part of the string, so it is written here as the UTF-8
                // bytes EF BB BF.
                writer.write(content)
                // use closes only the underlying stream, not the writer. Without this flush,
                // characters still buffered in the writer would never reach the file.
                writer.flush()
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "导出到 URI 失败: ${e.message}", e)
            false
        }
    }
}

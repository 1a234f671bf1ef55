/*
 * Chooses an importer for a document from its name's extension, ignoring case, and returns the
 * parsed QAItem list.
 */
package com.example.floatingqa.ui

import android.content.Context
import android.net.Uri

import com.example.floatingqa.data.QAItem
import com.example.floatingqa.excel.ExcelImporter
import com.example.floatingqa.word.DocImporter
import com.example.floatingqa.word.WordImporter

object ImportHelper {

    fun parse(context: Context, uri: Uri, name: String): List<QAItem> {
        return when {
            name.endsWith(".docx", ignoreCase = true) -> WordImporter.`import`(context, uri, name)
            name.endsWith(".doc", ignoreCase = true) -> DocImporter.`import`(context, uri, name)
            // Both ".xlsx" and ".xls" go to the Excel importer; any other extension, or none at
            // all, throws IllegalArgumentException.
            name.endsWith(".xlsx", ignoreCase = true) ||
            name.endsWith(".xls", ignoreCase = true) -> ExcelImporter.`import`(context, uri, name)
            else -> throw IllegalArgumentException("不支持此格式，请选择 Excel（xlsx/xls）或 Word（docx/doc）文件")
        }
    }
}

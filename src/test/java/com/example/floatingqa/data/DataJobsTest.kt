package com.example.floatingqa.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.ui.ImportHelper
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = AppState.reset()

    private fun xlsx(name: String, rows: List<List<String>>): File {
        val f = File(ctx.cacheDir, name)
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            (listOf(listOf("题目", "答案", "题型", "选项A", "选项B", "选项C", "选项D")) + rows).forEachIndexed { r, cells ->
                val row = sheet.createRow(r)
                cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) }
            }
            f.outputStream().use { wb.write(it) }
        }
        return f
    }

    private fun import(f: File, replaced: List<String> = emptyList(), oldCount: Int = 0): Int = runBlocking {
        val items = ImportHelper.parse(ctx, Uri.fromFile(f), f.name)
        Repository.importBank(items, replaced, oldCount)
    }

    private fun countOf(source: String) = runBlocking { Repository.getSourceCounts() }.firstOrNull { it.source == source }?.count

    @Test fun importsXlsxBankWithItsNameAndCount() {
        AppState.awaitStartup()
        val f = xlsx("测验.xlsx", listOf(
            listOf("中国的首都是哪里", "A", "单选", "北京", "上海", "广州", "深圳"),
            listOf("下列属于水果的是", "AB", "多选", "苹果", "香蕉", "白菜", "土豆"),
            listOf("地球是圆的", "对", "判断", "", "", "", ""),
        ))
        assertEquals(3, import(f))
        assertEquals(3, countOf("测验.xlsx"))
        val rows = runBlocking { Repository.getAllBySource("测验.xlsx") }
        assertEquals(setOf("单选", "多选", "判断"), rows.map { it.type }.toSet())
    }

    @Test fun importsDocxBank() {
        AppState.awaitStartup()
        val f = File(ctx.cacheDir, "常识.docx")
        XWPFDocument().use { doc ->
            listOf("1. 中国的首都是哪里？ A.北京 B.上海 C.广州 D.深圳 A",
                   "2. 太阳从哪边升起？ A.东 B.西 C.南 D.北 A").forEach { doc.createParagraph().createRun().setText(it) }
            f.outputStream().use { doc.write(it) }
        }
        assertEquals(2, import(f))
        assertEquals(2, countOf("常识.docx"))
    }

    @Test fun sameFileAgainReplacesTheOldRows() {
        AppState.awaitStartup()
        val f = xlsx("重复.xlsx", listOf(
            listOf("中国的首都是哪里", "A", "单选", "北京", "上海", "广州", "深圳"),
            listOf("地球是圆的", "对", "判断", "", "", "", ""),
        ))
        import(f)
        import(f, listOf("重复.xlsx"), 2)
        assertEquals(2, countOf("重复.xlsx"))
        // a row that the new file no longer has is gone too
        val g = xlsx("重复.xlsx", listOf(listOf("中国的首都是哪里", "A", "单选", "北京", "上海", "广州", "深圳")))
        import(g, listOf("重复.xlsx"), 2)
        assertEquals(1, countOf("重复.xlsx"))
    }

    @Test fun version7DatabaseUpgradesTo8KeepingItsRows() {
        AppState.awaitStartup()
        AppState.reset()
        ctx.deleteDatabase("qa.db")
        val path = ctx.getDatabasePath("qa.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE qa_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, answer TEXT NOT NULL, type TEXT NOT NULL, source TEXT, options TEXT)")
            db.execSQL("CREATE TABLE wrong_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, options TEXT, answer TEXT NOT NULL, type TEXT NOT NULL, source TEXT NOT NULL, wrong_count INTEGER NOT NULL, last_wrong_at INTEGER NOT NULL, item_key TEXT NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX index_wrong_items_item_key ON wrong_items (item_key)")
            db.execSQL("CREATE TABLE ai_answer_cache (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, key_hash TEXT NOT NULL, question_norm TEXT NOT NULL, answer TEXT NOT NULL, provider TEXT NOT NULL, created_at INTEGER NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX index_ai_answer_cache_key_hash ON ai_answer_cache (key_hash)")
            QaMigrationSql.V6_V7.forEach { db.execSQL(it) }
            db.execSQL("INSERT INTO qa_items (title, answer, type, source, options) VALUES ('旧题', 'A', '单选', '我的题库', 'A.甲|B.乙')")
            db.execSQL("INSERT INTO qa_items (title, answer, type, source) VALUES ('合并题', 'A', '单选', '公共题库')")
            db.execSQL("INSERT INTO wrong_items (title, answer, type, source, wrong_count, last_wrong_at, item_key, due_at, interval_days) VALUES ('旧题', 'A', '单选', '我的题库', 2, 1, 'k1', 0, 1)")
            db.version = 7
        }
        val db = QADatabase.get(ctx)
        runBlocking {
            assertEquals(listOf("旧题"), db.dao().getAll().map { it.title })
            assertEquals(2, db.wrongDao().findByKey("k1")?.wrongCount)
            assertEquals(1, db.wrongDao().countPractizable())
        }
        assertEquals(8, db.openHelper.readableDatabase.version)
        assertTrue(db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE name='contrib_pool'").use { it.count == 0 })
    }
}

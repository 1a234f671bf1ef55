/*
 * Exercises the question-bank import flow end to end under Robolectric, starting every test from
 * the empty database that freshDb builds. Each test drives ImportBankActivity or MainActivity by
 * tapping visible texts, then checks the per-source question counts read back through Repository.
 * Files reach the app as FileProvider content URIs, handed back through a faked document-picker
 * result. The test then polls the looper until first the preview and then the result text appear.
 * builtin holds the expected question count of each built-in bank after seeding or restoring, and
 * AppState.reset runs after every test.
 */
package com.example.floatingqa.importing

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.example.floatingqa.QAApplication
import com.example.floatingqa.R
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.excel.ExcelImporter
import com.example.floatingqa.importing.ImportTestSupport.app
import com.example.floatingqa.importing.ImportTestSupport.bankFile
import com.example.floatingqa.importing.ImportTestSupport.click
import com.example.floatingqa.importing.ImportTestSupport.find
import com.example.floatingqa.importing.ImportTestSupport.freshDb
import com.example.floatingqa.importing.ImportTestSupport.screen
import com.example.floatingqa.importing.ImportTestSupport.uriOf
import com.example.floatingqa.importing.ImportTestSupport.waitFor
import com.example.floatingqa.ui.ImportBankActivity
import com.example.floatingqa.ui.MainActivity
import com.example.floatingqa.ui.QuizActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.testutil.AppState
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {

    /**
     * Expected question count per built-in bank source. Tests compare whole maps with
     * assertEquals, so adding, renaming or resizing a built-in bank means updating this map.
     */
    private val builtin = mapOf(
        "煤矿安全检查作业题库" to 6, "煤矿瓦斯检查作业题库" to 3,
        "安全检查作业（WORD版本）" to 4, "突防知识专项培训题库" to 4,
    )

    /**
     * freshDb waits for the application's own seeding to finish before wiping the database, so
     * every test begins with no rows at all, not even built-in banks.
     */
    @Before
    fun setUp() = freshDb()

    @After
    fun tearDown() = AppState.reset()

    /**
     * Turns the repository's per-source counts into a map keyed by source name; a bank with no
     * rows has no key, so a lookup gives null rather than 0.
     */
    private fun counts() = runBlocking { Repository.getSourceCounts() }.associate { it.source to it.count }

    /**
     * Runs the activity through its full setup lifecycle; an intent lets a test hand URIs in
     * directly, skipping the picker.
     */
    private fun openImport(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(ImportBankActivity::class.java)
        else Robolectric.buildActivity(ImportBankActivity::class.java, intent)).setup().get()

    /** Taps 「手机里的文件」 and answers the OpenMultipleDocuments picker with [files]. */
    private fun pick(a: Activity, vararg files: java.io.File) {
        // The tap must start a document request for result; the two asserts after it pin
        // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE set to true.
        click(a, "手机里的文件（可多选）")
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The first file seeds the ClipData and the rest are appended in order, so at least one
        // file must be passed or files[0] throws.
        val clip = ClipData.newRawUri(null, uriOf(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(uriOf(it))) }
        // The URIs come back only through clipData, with no data URI, which is how a multi-select
        // picker answers.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Parsing runs off the main thread, so the helper keeps idling the looper until the
        // preview heading shows.
        waitFor("preview") { screen(a).contains("确认要导入的题库") }
    }

    private fun confirm(a: Activity, label: String) {
        click(a, label)
        // The result is final only once its heading shows and the processing text is gone; waiting
        // for both keeps later asserts from reading partial numbers.
        waitFor("result") { screen(a).contains("导入结果") && !screen(a).contains("正在处理") }
    }

    @Test
    fun firstStartSeedsBuiltinBanksOnce() {
        // Clearing the preset flag and calling onCreate again makes the application repeat its
        // first-start seeding.
        AppPrefs.setPresetDone(app, false)
        (app as QAApplication).onCreate()
        waitFor("seeding") { AppPrefs.isPresetDone(app) }
        // After seeding, exactly the four built-in banks exist with the counts in builtin.
        assertEquals(builtin, counts())
        val items = runBlocking { Repository.getAllBySource("煤矿安全检查作业题库") }
        // The safety bank holds single-choice, multiple-choice and true/false items, and every
        // item keeps non-blank options.
        assertEquals(setOf("单选", "多选", "判断"), items.map { it.type }.toSet())
        assertTrue(items.all { !it.options.isNullOrBlank() })

        (app as QAApplication).onCreate()
        // A second onCreate plus a direct ensurePreset call must not add rows: the counts still
        // equal builtin.
        runBlocking { BuiltinBank.ensurePreset(app) }
        assertEquals(builtin, counts())
    }

    @Test
    fun restoreBuiltinBanksKeepsUserBanks() {
        runBlocking {
            // Seeds one stale row in a built-in bank, one row in a source that is not in builtin,
            // and one user bank.
            Repository.insertAll(listOf(
                QAItem(title = "旧内置题", answer = "A", source = "煤矿安全检查作业题库"),
                QAItem(title = "已下架的内置题", answer = "B", source = "煤矿防突作业题库"),
                QAItem(title = "自己的题", answer = "C", source = "我的题库.xlsx"),
            ))
        }
        AppPrefs.setPrivacyAccepted(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requestRestoreBuiltin()
        // Restoring runs in the background, and the restored toast marks its end.
        waitFor("restored") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_restored) }
        // The exact map shows that built-in banks are back to their seeded counts, the source
        // absent from builtin is gone, and the user bank keeps its single row.
        assertEquals(builtin + ("我的题库.xlsx" to 1), counts())
    }

    /** A .docx whose paragraphs are [lines]. */
    private fun docx(name: String, vararg lines: String) = bankFile(name, bytes = java.io.ByteArrayOutputStream().also { out ->
        XWPFDocument().use { d -> lines.forEach { d.createParagraph().createRun().setText(it) }; d.write(out) }
    }.toByteArray())

    @Test
    fun importSeveralFilesWithPreviewMarksBadFile() {
        val a = openImport()
        // Four files: two copied from assets, plain text named .xlsx that cannot parse, and a
        // generated .docx covering the line layouts described in the comment further down.
        pick(a, bankFile("电工题库.xlsx", asset = "煤矿安全检查作业题库.xlsx"),
            bankFile("规程题库.docx", asset = "安全检查作业（WORD版本）.docx"),
            bankFile("坏文件.xlsx", bytes = "not a workbook".toByteArray()),
            docx("行式题库.docx", "下列属于水果的是 A.苹果 B.白菜 A下列属于动物的是 A.猫 B.石头 B", "下列属于水果的有（A B）",
                "Which of these is a fruit? Pick one, please.", "A. 苹果", "B. 石头", "答案：A"))
        // The preview text is captured once so a failing assert prints it in full.
        val preview = screen(a)
        // Each file's question count and format must show, and the bad file must be listed under
        // the failure label.
        listOf("已选 4 个文件", "导入 6 道题", "格式：XLSX", "导入 4 道题", "格式：DOCX", "坏文件.xlsx", "未能导入：")
            .forEach { assertTrue("$it in\n$preview", preview.contains(it)) }
        // Only three of the four files are importable, so the button offers 3 banks and the
        // summary reports 3 successes, 1 failure and 0 skipped.
        confirm(a, "确认导入 3 个题库")
        assertTrue(screen(a).contains("成功 3 个题库 · 失败 1 个 · 跳过 0 个"))
        assertEquals(6, counts()["电工题库.xlsx"])
        assertEquals(4, counts()["规程题库.docx"])
        // Merged line with the answer letter before the next stem, spaced inline letters, English stem.
        assertEquals(setOf("下列属于水果的是" to "A 苹果", "下列属于动物的是" to "B 石头", "下列属于水果的有（ ）" to "AB",
            "Which of these is a fruit? Pick one, please." to "A"),
            runBlocking { Repository.getAllBySource("行式题库.docx") }.map { it.title to it.answer }.toSet())
    }

    @Test
    fun existingBankIsOverwrittenOnlyWhenTicked() {
        // Two old rows sit under the same source name that the import will use.
        runBlocking { Repository.insertAll(List(2) { QAItem(title = "旧题$it", answer = "A", source = "电工题库.xlsx") }) }
        val f = bankFile("电工题库.xlsx", asset = "煤矿安全检查作业题库.xlsx")
        val a = openImport(ImportBankActivity.intent(app, listOf(uriOf(f))))
        waitFor("preview") { screen(a).contains("确认要导入的题库") }
        // The overwrite box names both the old count (2) and the new count (6), and it starts
        // unticked.
        val box = find(a.window.decorView, "覆盖已有 2 道题，替换为 6 道题") as CheckBox
        assertFalse(box.isChecked)
        // With the box unticked no bank is importable, so the main button offers only to view
        // results.
        assertTrue(screen(a).contains("查看结果（未选择可导入题库）"))
        box.performClick()
        confirm(a, "确认导入 1 个题库")
        assertTrue(screen(a).contains("已覆盖同名题库 · 6 道题"))
        // The result is 6, not 8, because ticking the box replaces the old rows instead of
        // appending to them.
        assertEquals(6, counts()["电工题库.xlsx"])
    }

    @Test
    fun duplicateNameInOneBatchIsRefused() {
        val dir = app.cacheDir
        val a = openImport()
        // Two files share one display name but sit in different cache folders. One comes from the
        // .xlsx asset (6 questions), the other from the .xls asset (3 questions).
        pick(a, bankFile("同名题库.xlsx", asset = "煤矿安全检查作业题库.xlsx", dir = java.io.File(dir, "a")),
            bankFile("同名题库.xlsx", asset = "煤矿瓦斯检查作业题库.xls", dir = java.io.File(dir, "b")))
        // The batch is flagged for duplicate names, yet one bank still imports, and its 6 rows
        // show it is the first file's content.
        assertTrue(screen(a).contains("本批次存在同名文件，请重命名后再导入。"))
        confirm(a, "确认导入 1 个题库")
        assertEquals(6, counts()["同名题库.xlsx"])
    }

    @Test
    fun resultScreenButtons() {
        val a = openImport()
        // Ten zero bytes make the second file fail, which gives the result screen both a bank to
        // practise and a failed item to retry.
        pick(a, bankFile("电工题库.xlsx", asset = "煤矿安全检查作业题库.xlsx"), bankFile("坏文件.xlsx", bytes = ByteArray(10)))
        confirm(a, "确认导入 1 个题库")

        // Practising starts QuizActivity with the bank's source name and quiz_mode "bank".
        click(a, "立即练这套题库")
        val quiz = shadowOf(a).nextStartedActivity
        assertEquals(QuizActivity::class.java.name, quiz.component?.className)
        assertEquals("电工题库.xlsx", quiz.getStringExtra("source"))
        assertEquals("bank", quiz.getStringExtra("quiz_mode"))

        // Retrying reopens the preview holding only the failed file.
        click(a, "重试失败项")
        waitFor("retry preview") { screen(a).contains("已选 1 个文件") }
        assertTrue(screen(a).contains("坏文件.xlsx"))
        // The retried file is still unreadable, so only the view-results button is offered; from
        // there, continuing returns to the start screen.
        click(a, "查看结果（未选择可导入题库）")
        click(a, "继续导入")
        assertTrue(screen(a).contains("你的题库在哪里？"))
        click(a, "查看上次导入结果")
        // Opening the library starts MainActivity with open_library set and finishes the import
        // screen.
        click(a, "查看我的题库")
        val main = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertTrue(main.getBooleanExtra("open_library", false))
        assertTrue(a.isFinishing)
    }

    @Test
    fun saveTemplateThroughSavePickerAndReadItBack() {
        val a = openImport()
        click(a, "查看格式示例 / 保存模板")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The looper is idled so the dialog's click finishes and the save request is issued before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        assertEquals("木木答题示例模板.xlsx", asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The save result points at an empty cache file, so after the toast its bytes are only
        // what the app wrote.
        val target = bankFile("saved/模板.xlsx", bytes = ByteArray(0))
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uriOf(target)))
        waitFor("saved toast") { ShadowToast.getTextOfLatestToast()?.startsWith("示例模板已保存") == true }
        // Reading the saved file back through ExcelImporter must give the two sample questions
        // with answers A and B, each with options.
        val back = target.inputStream().use { ExcelImporter.importStream(app, it, "模板") }
        assertEquals(listOf("一年有多少个月？" to "A", "一周有多少天？" to "B"), back.map { it.title to it.answer })
        assertTrue(back.all { !it.options.isNullOrBlank() })
    }

    @Test
    fun twoQuestionSampleImport() {
        val a = openImport()
        // The sample button needs no picker; it previews a two-question workbook under the name
        // checked below.
        click(a, "用两道示例题体验导入")
        waitFor("preview") { screen(a).contains("确认要导入的题库") }
        assertTrue(screen(a).contains("木木答题示例.xlsx"))
        confirm(a, "确认导入 1 个题库")
        assertTrue(screen(a).contains("导入成功 · 2 道题"))
        assertEquals(2, counts()["木木答题示例.xlsx"])
    }

    @Test
    fun lastImportResultSurvivesTheScreen() {
        val first = openImport()
        pick(first, bankFile("电工题库.xlsx", asset = "煤矿安全检查作业题库.xlsx"))
        confirm(first, "确认导入 1 个题库")
        // The first screen is finished before a new one opens, so the last result must outlive the
        // activity that produced it.
        first.finish()

        val again = openImport()
        click(again, "查看上次导入结果")
        val s = screen(again)
        // The screen text is the failure message; the record-time label shows the result was
        // reloaded rather than just computed.
        assertTrue(s, s.contains("导入结果") && s.contains("电工题库.xlsx") && s.contains("导入成功 · 6 道题") && s.contains("记录时间："))
    }
}

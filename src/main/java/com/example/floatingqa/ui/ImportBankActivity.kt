/*
 * Runs the question-bank import screen, rebuilding every view from the state held by
 * ImportBankModel. The model's stage string ("home", "preview", "busy" or "result") decides what
 * render draws. Button taps call back into the model through prepare, importSelected, home,
 * lastReport and its selected index set. Files come from the document picker, from URIs passed in
 * the launch intent, or from a sample workbook generated into the cache. State is collected only
 * while the activity is started, and each emission clears and redraws the whole layout.
 */
package com.example.floatingqa.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.example.floatingqa.R

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ImportBankActivity : AppCompatActivity() {
    private lateinit var model: ImportBankModel
    private lateinit var content: LinearLayout
    /**
     * When the picker is cancelled the list is empty and is still passed to prepare. runCatching
     * lets URIs whose provider refuses a persistable grant be skipped without stopping the rest.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // Keep read access across restarts where the provider allows it
        uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        model.prepare(uris)
    }
    /**
     * The callback receives null when the user cancels, so nothing is written; otherwise the
     * sample workbook is written on the IO dispatcher.
     */
    private val saveTemplate = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { target ->
        if (target != null) lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A null stream reaches error(), which throws, so it counts as a failure just like
                // an exception from writeSample; only the success flag is kept.
                runCatching { contentResolver.openOutputStream(target)?.use(::writeSample) ?: error("无法写入所选位置") }.isSuccess
            }
            Toast.makeText(this@ImportBankActivity, if (ok) "示例模板已保存，可用 Excel/WPS 修改后导入" else "保存失败，请换一个文件夹重试", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the same instance after recreation, so the stage and the
        // checked files survive rotation.
        model = ViewModelProvider(this)[ImportBankModel::class.java]
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(16), dp(24), dp(24)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(getColor(R.color.bg_screen)); addView(content) })
        // Leaving is refused only while the stage is "busy"; in every other stage back closes the
        // screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (model.state.value.stage == "busy") {
                    Toast.makeText(this@ImportBankActivity, "正在处理题库，请等待结果。可以切到后台，稍后回来查看。", Toast.LENGTH_LONG).show()
                } else finish()
            }
        })
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { model.state.collect { render(it) } } }
        // Runs only on first creation; after recreation the retained model already holds this
        // import, and preparing again would restart it.
        if (savedInstanceState == null) intent.getStringArrayListExtra(EXTRA_URIS)?.let { model.prepare(it.map(Uri::parse)) }
    }

    private fun render(s: ImportBankModel.State) {
        // Everything is rebuilt on each state, so view-only state is lost; checkbox choices
        // survive because they live in model.selected.
        content.removeAllViews()
        if (s.stage != "busy") button("返回") { finish() }
        label(when (s.stage) { "preview" -> "确认要导入的题库"; "busy" -> "正在处理题库"; "result" -> "导入结果"; else -> "你的题库在哪里？" }, 26f)
        if (s.message.isNotEmpty()) label(s.message)
        when (s.stage) {
            "home" -> showSources()
            "preview" -> {
                label("已选 ${s.previews.size} 个文件。先核对题目与答案，再确认导入；同名题库需主动勾选才会覆盖。")
                // Created before the loop so each checkbox listener can relabel it, and added to
                // the layout only after all previews.
                val confirm = com.google.android.material.button.MaterialButton(this)
                s.previews.forEachIndexed { index, preview ->
                    label(preview.name, 20f)
                    if (preview.error.isNotEmpty()) label("未能导入：${preview.error}")
                    else {
                        content.addView(CheckBox(this).apply {
                            text = if (preview.oldSources.isEmpty()) "导入 ${preview.items.size} 道题" else "覆盖已有 ${preview.oldCount} 道题，替换为 ${preview.items.size} 道题"
                            // isChecked is set before the listener is attached, so restoring a
                            // choice does not fire it; index is the file's position in previews.
                            textSize = 16f; setTextColor(getColor(R.color.on_surface)); isChecked = index in model.selected
                            setOnCheckedChangeListener { _, checked -> if (checked) model.selected.add(index) else model.selected.remove(index); updateButton(confirm) }
                        })
                        // With no dot the whole name is returned; "bank.xlsx" gives "XLSX".
                        val fileType = preview.name.substringAfterLast('.').uppercase()
                        label("格式：$fileType · 预览前 ${minOf(3, preview.items.size)} 道")
                        preview.items.take(3).forEachIndexed { j, item ->
                            label("${j + 1}. ${item.title.take(180)}\n答案：${item.answer.takeIf(String::isNotBlank)?.take(180) ?: "未识别到答案，请核对文件"}")
                        }
                    }
                }
                updateButton(confirm)
                // With nothing checked the button does not import and instead asks the model to
                // show the preview errors.
                confirm.setOnClickListener { if (model.selected.isEmpty()) model.showPreviewErrors() else model.importSelected() }
                content.addView(confirm)
                button("查看格式示例") { showFormat() }; button("重新选择文件") { chooseFiles() }
            }
            "busy" -> { content.addView(ProgressBar(this)); label("大文件可能需要一些时间。切回页面可以继续查看进度。") }
            "result" -> {
                // Skipped is derived by subtraction: 5 results with 2 counts above zero and 1
                // retryable show 2 skipped.
                val imported = s.results.count { it.count > 0 }; val failed = s.results.count(ImportBankModel.FileResult::retryable)
                label("成功 $imported 个题库 · 失败 $failed 个 · 跳过 ${s.results.size - imported - failed} 个", 20f)
                label("本次写入 ${s.results.sumOf { it.count }} 道题（含覆盖写入，非净新增）")
                // A negative total suppresses the whole line.
                if (s.bankCount >= 0 && s.questionCount >= 0) label("完成时本机共 ${s.bankCount} 个题库、${s.questionCount} 道题（含内置题库）")
                if (s.warning.isNotEmpty()) label(s.warning)
                s.results.forEach { result ->
                    label("${if (result.count > 0) "✓" else "•"} ${result.name}\n${result.status}${if (result.count > 0) " · ${result.count} 道题" else ""}")
                }
                if (imported == 1) {
                    button("立即练这套题库") {
                        // single is satisfied here because imported == 1 means exactly one result
                        // has a count above zero.
                        val name = s.results.single { it.count > 0 }.name
                        startActivity(Intent(this, QuizActivity::class.java).putExtra("source", name).putExtra("limit", 100).putExtra("quiz_mode", "bank"))
                    }
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the screens
                // above it before this one finishes.
                button("查看我的题库") { startActivity(Intent(this, MainActivity::class.java).putExtra("open_library", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish() }
                // Only retryable files are prepared again, returning to the preview stage for
                // them.
                if (failed > 0) button("重试失败项") { model.prepare(s.results.filter(ImportBankModel.FileResult::retryable).map(ImportBankModel.FileResult::uri)) }
                button("继续导入") { model.home() }; button("查看格式示例") { showFormat() }
            }
        }
    }

    private fun updateButton(confirm: com.google.android.material.button.MaterialButton) {
        confirm.text = if (model.selected.isEmpty()) "查看结果（未选择可导入题库）" else "确认导入 ${model.selected.size} 个题库"
    }

    private fun showSources() {
        label("支持 Excel（xlsx / xls）、Word（docx / doc）。推荐 xlsx。选完文件会先显示题目预览。")
        button("微信 / QQ 收到的文件") { shareGuide() }
        button("手机里的文件（可多选）") { chooseFiles() }
        button("按文件夹查找多个题库") { startActivity(Intent(this, FileScanActivity::class.java)) }
        button("从云端题库获取") { startActivity(Intent(this, CloudBankActivity::class.java)) }
        button("查看格式示例 / 保存模板") { showFormat() }
        button("用两道示例题体验导入") {
            lifecycleScope.launch {
                try {
                    // The sample is rewritten in the cache under the same name each time and
                    // shared through the "$packageName.fileprovider" authority. Any exception,
                    // including a FileProvider error, ends in the toast.
                    val uri = withContext(Dispatchers.IO) { File(cacheDir, "木木答题示例.xlsx").also { FileOutputStream(it).use(::writeSample) }
                        .let { FileProvider.getUriForFile(this@ImportBankActivity, "$packageName.fileprovider", it) } }
                    model.prepare(listOf(uri))
                } catch (e: Exception) {
                    Toast.makeText(this@ImportBankActivity, "示例生成失败，请选择自己的文件", Toast.LENGTH_LONG).show()
                }
            }
        }
        // lastReport returns false when there is no earlier report, and only then is the toast
        // shown.
        button("查看上次导入结果") { if (!model.lastReport()) Toast.makeText(this, "还没有导入记录", Toast.LENGTH_SHORT).show() }
    }

    private fun chooseFiles() { try { pickFiles.launch(arrayOf("*/*")) } catch (e: Exception) {
        AlertDialog.Builder(this).setTitle("无法打开文件选择器")
            .setMessage("可在手机文件管理器中找到 Excel / Word 文件，选择「用其他应用打开」→「木木答题」。")
            .setPositiveButton("知道了", null).show()
    } }

    /**
     * step indexes pages from 0 to 2; each button opens a new dialog for the neighbouring step,
     * and "返回" on step 0 just dismisses.
     */
    private fun shareGuide(step: Int = 0) {
        val pages = listOf(
            "回到微信或 QQ 聊天，找到收到的题库文件，先点击下载完成，再打开文件。",
            "在文件页面寻找右上角「⋮ / …」或「更多」，选择「用其他应用打开」或「分享」。不同版本文字可能不同。",
            "选择「木木答题」。回来后会自动显示题库预览，再点「确认导入」。\n\n列表里没有木木答题？请把文件保存到手机，再用这里的「手机里的文件」选择。"
        )
        AlertDialog.Builder(this).setTitle("微信 / QQ 导入 · ${step + 1}/3").setMessage(pages[step])
            .setNegativeButton(if (step > 0) "上一步" else "返回") { _, _ -> if (step > 0) shareGuide(step - 1) }
            .setPositiveButton(if (step < 2) "下一步" else "知道了") { _, _ -> if (step < 2) shareGuide(step + 1) }
            .setNeutralButton("选择已保存的文件") { _, _ -> chooseFiles() }.show()
    }

    private fun showFormat() {
        AlertDialog.Builder(this).setTitle("题库格式示例")
            .setMessage("Excel 推荐格式：第一行写表头，每道题占一行。\n\n题目 | 答案 | 选项A | 选项B\n一年有多少个月？ | A | 12个月 | 10个月\n\n选项可按需增加到 C、D 等列。没有选项的题可用于查答案；点选练习需要选项。\n\nWord 请使用可选中的文字题目与明确答案；图片、扫描件、PDF 不属于这里的文档导入。\n\n保存示例模板后可用 Excel/WPS 编辑，保留表头，替换示例题。导入前请核对预览。")
            .setPositiveButton("保存 Excel 示例模板") { _, _ -> saveTemplate.launch("木木答题示例模板.xlsx") }
            .setNegativeButton("返回", null).show()
    }

    /**
     * Writes a header row and two sample questions whose answer letters refer to the option
     * columns. use closes the workbook but not output, which the callers close through their own
     * use.
     */
    private fun writeSample(output: OutputStream) = XSSFWorkbook().use { workbook ->
        val sheet = workbook.createSheet("题库")
        listOf(listOf("题目", "答案", "选项A", "选项B"), listOf("一年有多少个月？", "A", "12个月", "10个月"), listOf("一周有多少天？", "B", "5天", "7天"))
            .forEachIndexed { i, row -> sheet.createRow(i).apply { row.forEachIndexed { j, value -> createCell(j).setCellValue(value) } } }
        // POI column widths are in 1/256 of a character, so 7168 is 28 characters for the question
        // column.
        sheet.setColumnWidth(0, 7168); workbook.write(output)
    }
    /**
     * Converts dp to pixels, truncating the fraction.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * Appends a padded text line to the end of content; only render and showSources call it, right
     * after clearing or in order.
     */
    private fun label(value: String, size: Float = 16f) = content.addView(TextView(this).apply { text = value; textSize = size; setTextColor(getColor(R.color.on_surface)); setPadding(0, dp(10), 0, dp(10)) })
    private fun button(value: String, action: () -> Unit) = content.addView(com.google.android.material.button.MaterialButton(this).apply { text = value; minHeight = dp(52); setOnClickListener { action() } })

    companion object {
        private const val EXTRA_URIS = "import_uris"
        // URIs travel as strings in an ArrayList extra and are parsed back in onCreate on first
        // creation only.
        fun intent(context: Context, uris: List<Uri>) = Intent(context, ImportBankActivity::class.java)
            .putStringArrayListExtra(EXTRA_URIS, ArrayList(uris.map(Uri::toString)))
    }
}

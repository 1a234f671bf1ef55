/*
 * Runs a multi-file question-bank import as a small state machine with stages "home", "busy",
 * "preview" and "result", published through one StateFlow. prepare reads each chosen Uri on the IO
 * dispatcher, parses it into a FilePreview and preselects the clean ones. importSelected then
 * writes the selected previews through Repository, collecting a FileResult per file and refreshing
 * the totals at the end. showPreviewErrors turns a preview into a result without writing anything,
 * and lastReport restores the most recent report saved in SharedPreferences. Selection holds
 * indices into the preview list, so that list must stay unchanged between prepare and
 * importSelected.
 */
package com.example.floatingqa.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.util.MemberUsage
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ImportBankModel(app: Application) : AndroidViewModel(app) {
    /**
     * A parsed file before import; oldSources and oldCount describe existing banks whose source
     * equals this name ignoring case, and a non-empty error marks the file as not importable.
     */
    data class FilePreview(
        val uri: Uri,
        val name: String,
        val items: List<QAItem>,
        val oldSources: List<String> = emptyList(),
        val oldCount: Int = 0,
        val error: String = ""
    )

    /**
     * Outcome for one file; retryable is true for read, parse or import failures and false for
     * successes and skipped files.
     */
    data class FileResult(
        val uri: Uri,
        val name: String,
        val count: Int,
        val status: String,
        val retryable: Boolean = false
    )

    /**
     * A bankCount or questionCount of -1 means the totals are unknown, as in partial or
     * preview-only reports.
     */
    data class State(
        val stage: String = "home",
        val message: String = "",
        val previews: List<FilePreview> = emptyList(),
        val results: List<FileResult> = emptyList(),
        val bankCount: Int = -1,
        val questionCount: Int = -1,
        val warning: String = ""
    )

    val app = getApplication<Application>()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * Holds positions in state.previews. selected hands out this same mutable set, so UI toggles
     * change it directly without emitting a new state.
     */
    private val selectedIds = linkedSetOf<Int>()
    val selected: MutableSet<Int> get() = selectedIds
    /**
     * Keeps a single JSON report under the key "last", overwritten by every saveReport.
     */
    private val history = app.getSharedPreferences("import_result", Context.MODE_PRIVATE)

    init {
        // Runs before prepare or importSelected can reach Repository.
        Repository.init(app)
    }

    fun home() {
        // Resets only when no job is running, because a running coroutine would overwrite the
        // reset anyway; the selection is left as is.
        if (_state.value.stage != "busy") _state.value = State()
    }

    fun prepare(uris: List<Uri>) {
        // Ignores empty input and any call made while busy; the selection is cleared because
        // preview indices start again from zero.
        if (uris.isEmpty() || _state.value.stage == "busy") return
        selectedIds.clear()
        _state.value = State(stage = "busy", message = "正在读取文件…")
        viewModelScope.launch {
            val previews = mutableListOf<FilePreview>()
            val batchNames = hashSetOf<String>()
            try {
                // Existing banks are loaded once for the whole batch; if this throws, the outer
                // catch returns to the home stage.
                val existingBanks = withContext(Dispatchers.IO) { Repository.getSourceCounts() }
                // Duplicate Uris are dropped, so the same Uri picked twice is parsed only once.
                uris.distinct().forEachIndexed { index, uri ->
                    _state.value = State(stage = "busy", message = "正在解析 ${index + 1}/${uris.distinct().size} 个文件…")
                    var preview = withContext(Dispatchers.IO) {
                        // The fallback is the text after the last slash of the last path segment,
                        // or a placeholder when blank; a non-blank DISPLAY_NAME from the first
                        // cursor row replaces it.
                        val fallback = uri.lastPathSegment.orEmpty().substringAfterLast('/').ifBlank { "未命名文件" }
                        var name = fallback
                        try {
                            app.contentResolver.query(
                                uri,
                                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                                null,
                                null,
                                null
                            )?.use { cursor ->
                                if (cursor.moveToFirst()) name = cursor.getString(0).orEmpty().ifBlank { fallback }
                            }
                            // Compares the full resolved name with each existing source, ignoring
                            // case.
                            val oldMatches = existingBanks.filter { it.source.equals(name, ignoreCase = true) }
                            val items = ImportHelper.parse(app, uri, name)
                            FilePreview(
                                uri = uri,
                                name = name,
                                items = items,
                                oldSources = oldMatches.mapNotNull { it.source },
                                oldCount = oldMatches.sumOf { it.count },
                                error = if (items.isEmpty()) {
                                    "未识别到题目。请检查文件内容与表头，或参考格式示例。"
                                } else {
                                    ""
                                }
                            )
                        } catch (e: CancellationException) {
                            // Rethrown so that coroutine cancellation is not recorded as a failed
                            // file.
                            throw e
                        } catch (e: Exception) {
                            // The preview keeps whatever name was resolved before the throw, and
                            // failure supplies the message.
                            FilePreview(uri = uri, name = name, items = emptyList(), error = failure(e))
                        }
                    }
                    // Catches same-name files within one batch: for "Bank.xlsx" followed by
                    // "bank.XLSX", the second has its items dropped and gets an error, while the
                    // first is kept.
                    val key = preview.name.lowercase(Locale.ROOT)
                    if (!batchNames.add(key)) {
                        preview = preview.copy(items = emptyList(), error = "本批次存在同名文件，请重命名后再导入。")
                    }
                    previews.add(preview)
                }
                // Only error-free files with no same-name bank are preselected, so overwriting an
                // existing bank needs an explicit choice.
                previews.forEachIndexed { index, preview ->
                    if (preview.error.isEmpty() && preview.oldSources.isEmpty()) selectedIds.add(index)
                }
                _state.value = State(stage = "preview", previews = previews)
                MemberUsage.record(
                    app,
                    "bank_import",
                    "preview:${previews.size}:valid=${previews.count { it.error.isEmpty() }}"
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure here replaces the state with a home-stage message, and all previews
                // are discarded.
                _state.value = State(message = "无法读取题库状态：${failure(e)}")
            }
        }
    }

    fun importSelected() {
        // Previews and selection are copied before the busy State, which carries no previews,
        // replaces the current one; toggles made during the import have no effect.
        val previews = _state.value.previews
        if (_state.value.stage != "preview" || selectedIds.isEmpty()) return
        val selectedSnapshot = selectedIds.toSet()
        _state.value = State(stage = "busy", message = "准备导入…")
        viewModelScope.launch {
            val results = mutableListOf<FileResult>()
            previews.forEachIndexed { index, preview ->
                _state.value = State(stage = "busy", message = "正在处理 ${index + 1}/${previews.size}：${preview.name}")
                // Errored files fail as retryable, unselected files are skipped with a status that
                // depends on whether a same-name bank existed, and selected files are imported.
                val result = when {
                    preview.error.isNotEmpty() -> FileResult(preview.uri, preview.name, 0, preview.error, true)
                    index !in selectedSnapshot -> FileResult(
                        preview.uri,
                        preview.name,
                        0,
                        if (preview.oldSources.isNotEmpty()) "重复跳过，原题库已保留" else "用户取消",
                        false
                    )
                    else -> withContext(Dispatchers.IO) {
                        try {
                            // The count this call returns becomes the file's count in the result.
                            val count = Repository.importBank(
                                preview.items,
                                preview.oldSources,
                                preview.oldCount
                            )
                            FileResult(
                                preview.uri,
                                preview.name,
                                count,
                                if (preview.oldSources.isEmpty()) "导入成功" else "已覆盖同名题库",
                                false
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            FileResult(preview.uri, preview.name, 0, failure(e), true)
                        }
                    }
                }
                results.add(result)
                // Saving after every file lets lastReport show the finished files if the batch
                // stops partway; these partial reports carry -1 totals and a warning that the
                // batch is incomplete.
                saveReport(State(stage = "result", results = results.toList(), warning = "本批次尚未全部完成，可查看已完成文件；其余文件请重新选择。"))
            }
            // These stay at -1 if the refresh throws; because the three calls run in order, banks
            // can be set while questions stays -1.
            var banks = -1
            var questions = -1
            var warning = ""
            withContext(Dispatchers.IO) {
                try {
                    banks = Repository.getSourceCounts().size
                    questions = Repository.count()
                    // A failure in any of the three refresh calls leaves the results saved but
                    // sets a warning about stale totals.
                    Repository.loadIntoStore()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    warning = "导入结果已保存，题库总数或读取缓存未能刷新，请返回题库页重试。"
                }
            }
            val finalState = State(
                stage = "result",
                results = results,
                bankCount = banks,
                questionCount = questions,
                warning = warning
            )
            // The final report replaces the last partial one before the state is published.
            saveReport(finalState)
            _state.value = finalState
            // ok counts files that imported at least one item, and failed counts retryable files.
            MemberUsage.record(
                app,
                "bank_import",
                "complete:ok=${results.count { it.count > 0 }}:failed=${results.count { it.retryable }}"
            )
        }
    }

    /**
     * Builds a result from the previews without any write and ignores the selection; only files
     * with errors are marked retryable.
     */
    fun showPreviewErrors() {
        val current = _state.value
        if (current.stage != "preview") return
        val results = current.previews.map {
            FileResult(
                it.uri,
                it.name,
                0,
                it.error.ifEmpty {
                    if (it.oldSources.isNotEmpty()) "重复跳过，原题库已保留" else "用户取消"
                },
                it.error.isNotEmpty()
            )
        }
        _state.value = State(
            stage = "result",
            results = results,
            warning = "本次没有写入任何题目。"
        )
        saveReport(_state.value)
    }

    /**
     * Returns false when no report exists or the JSON lacks a required key, leaving the state
     * unchanged; the warning is prefixed with the recorded time on its own line.
     */
    fun lastReport(): Boolean {
        val raw = history.getString("last", null) ?: return false
        return try {
            val o = JSONObject(raw)
            val arr = o.getJSONArray("files")
            val results = mutableListOf<FileResult>()
            for (i in 0 until arr.length()) {
                val value = arr.getJSONObject(i)
                results.add(
                    FileResult(
                        Uri.parse(value.getString("uri")),
                        value.getString("name"),
                        value.getInt("count"),
                        value.getString("status"),
                        value.optBoolean("retryable")
                    )
                )
            }
            _state.value = State(
                stage = "result",
                results = results,
                bankCount = o.optInt("banks", -1),
                questionCount = o.optInt("questions", -1),
                warning = "记录时间：${o.optString("time")}\n${o.optString("warning")}"
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only totals, warning, results and a timestamp are stored; the stage and previews are not,
     * and the time format has no year.
     */
    private fun saveReport(s: State) {
        val o = JSONObject()
            .put("banks", s.bankCount)
            .put("questions", s.questionCount)
            .put("warning", s.warning)
            .put("time", SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date()))
        val arr = JSONArray()
        s.results.forEach {
            arr.put(
                JSONObject()
                    .put("uri", it.uri.toString())
                    .put("name", it.name)
                    .put("count", it.count)
                    .put("status", it.status)
                    .put("retryable", it.retryable)
            )
        }
        o.put("files", arr)
        // apply writes asynchronously, and each save replaces the previous report.
        history.edit().putString("last", o.toString()).apply()
    }

    /**
     * Turns an exception into a message for the user: permission and missing-file cases have fixed
     * text, format errors use the exception's own message when it has one, and everything else
     * gets a generic read-failure text.
     */
    private fun failure(e: Exception): String = when (e) {
        is SecurityException -> "无法读取文件，请重新选择文件授予读取权限。"
        is FileNotFoundException -> "文件不存在或已移动，请先下载到手机，再重新选择。"
        is IllegalArgumentException, is IllegalStateException -> e.message ?: "文件内容不符合题库格式，请查看格式示例。"
        else -> "文件读取或解析失败，请确认文件未加密、未损坏；旧版 Office 文件可另存为 xlsx/docx 后重试。"
    }
}

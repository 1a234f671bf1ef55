package com.example.floatingqa.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.floatingqa.R
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.CaptureBankWriter
import com.example.floatingqa.data.Repository
import com.example.floatingqa.data.SourceCount
import com.example.floatingqa.databinding.ActivityCloudBankBinding
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 云端题库：我的云端题库（下载 / 公开或私有 / 删除）、本地题库上传、公共题库（按标签、排序、关键字搜索、翻页）。
 * 上传、下载、删除、改可见性需要会员登录；公共题库不登录也能浏览。
 */
class CloudBankActivity : AppCompatActivity() {

    lateinit var binding: ActivityCloudBankBinding
    var publicKeyword: String = ""
    var publicPage: Int = 1
    private var publicTag: String = ""
    private var publicSort: String = "hot"
    private var searchJob: Job? = null

    private val baseUrl get() = AuthPrefs.getServerUrl(this)
    private val openid get() = MemberPrefs.getOpenid(this)
    private val loggedIn get() = MemberPrefs.isLoggedIn(this) && openid.isNotBlank()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCloudBankBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Repository.init(applicationContext)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRefreshCloud.setOnClickListener { loadCloudList() }
        binding.btnRefreshPublic.setOnClickListener { loadPublicList() }
        binding.btnImportLocal.setOnClickListener { chooseLocalBank() }
        binding.etSearchPublic.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke cancels the pending search, so only the last one after 500 ms loads.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch { applyPublicKeyword(s) }
            }
        })
        buildFilters()

        if (!loggedIn) toast(getString(R.string.cloud_login_required))
        loadCloudList()
        loadLocalList()
        loadPublicList()
    }

    fun setBusy(busy: Boolean) {
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // ---- 加载 ----

    fun loadCloudList() {
        if (!loggedIn) {
            binding.cloudList.removeAllViews()
            binding.cloudList.addView(emptyText(getString(R.string.cloud_login_required)))
            return
        }
        setBusy(true)
        val base = baseUrl; val id = openid
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { runCatching { BackendClient.cloudListMine(base, id) }.getOrNull() }
            if (list == null) showEmptyCloudList() else finishCloudLoad(list)
        }
    }

    fun loadPublicList() {
        setBusy(true)
        val base = baseUrl; val keyword = publicKeyword; val page = publicPage; val tag = publicTag; val sort = publicSort
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { BackendClient.cloudListPublic(base, keyword, page, tag, sort) }.getOrNull()
            }
            if (result == null) showEmptyPublicList() else finishPublicLoad(result)
        }
    }

    fun loadLocalList() {
        lifecycleScope.launch {
            val counts = withContext(Dispatchers.IO) { runCatching { Repository.getSourceCounts() }.getOrDefault(emptyList()) }
            finishLocalLoad(counts)
        }
    }

    // ---- 绘制 ----

    fun renderCloud(list: List<BackendClient.CloudBankMeta>) {
        val box = binding.cloudList
        box.removeAllViews()
        if (list.isEmpty()) { box.addView(emptyText(getString(R.string.cloud_empty_cloud))); return }
        for (meta in list) {
            val vis = getString(if (meta.visibility == "private") R.string.cloud_vis_private else R.string.cloud_vis_public)
            box.addView(row(meta.name, "${getString(R.string.cloud_owner_count, vis, meta.count)} · ${getString(R.string.cloud_download_count, meta.downloads)}",
                getString(R.string.cloud_download_mine) to { download(meta) },
                getString(if (meta.visibility == "private") R.string.cloud_set_public else R.string.cloud_set_private) to { switchVisibility(meta) },
                getString(R.string.cloud_delete) to { confirmDelete(meta) }))
        }
    }

    fun renderLocal(counts: List<SourceCount>) {
        val box = binding.localList
        box.removeAllViews()
        val banks = counts.filter { !it.source.isNullOrBlank() }
        if (banks.isEmpty()) { box.addView(emptyText(getString(R.string.cloud_empty_local))); return }
        for (c in banks) {
            val name = c.source.orEmpty()
            box.addView(row(name, "${c.count} 道题", getString(R.string.cloud_upload) to { chooseVisibility(name) }))
        }
    }

    fun renderPublic(page: BackendClient.CloudPublicPage) {
        val box = binding.publicList
        box.removeAllViews()
        if (page.items.isEmpty()) {
            box.addView(emptyText(if (publicKeyword.isEmpty()) getString(R.string.cloud_public_empty)
                else getString(R.string.cloud_public_search_empty, publicKeyword)))
        }
        for (meta in page.items) {
            box.addView(row(meta.name, "${getString(R.string.cloud_owner_count, meta.owner, meta.count)} · ${getString(R.string.cloud_download_count, meta.downloads)}",
                getString(R.string.cloud_download) to { download(meta) }))
        }
        if (page.page > 1 || page.hasMore) {
            val pager = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            if (page.page > 1) pager.addView(textButton("上一页") { publicPage = page.page - 1; loadPublicList() })
            pager.addView(TextView(this).apply { text = "第 ${page.page} 页"; setPadding(dp(12), 0, dp(12), 0) })
            if (page.hasMore) pager.addView(textButton("下一页") { publicPage = page.page + 1; loadPublicList() })
            box.addView(pager)
        }
    }

    fun emptyText(text: String): View = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(0xFF79747E.toInt())
        setPadding(0, dp(12), 0, dp(12))
    }

    /** 标签（全部/煤矿/企业/行业/其他）与排序（最热/最新）筛选，换筛选条件回到第 1 页。 */
    private fun buildFilters() {
        val tags = listOf("" to R.string.cloud_tag_all, "coal" to R.string.cloud_tag_coal, "enterprise" to R.string.cloud_tag_enterprise,
            "industry" to R.string.cloud_tag_industry, "other" to R.string.cloud_tag_other)
        val sorts = listOf("hot" to R.string.cloud_sort_hot, "new" to R.string.cloud_sort_new)
        val tagChips = mutableListOf<Pair<String, Chip>>()
        val sortChips = mutableListOf<Pair<String, Chip>>()
        fun refresh() {
            tagChips.forEach { (k, chip) -> chip.isChecked = k == publicTag }
            sortChips.forEach { (k, chip) -> chip.isChecked = k == publicSort }
        }
        fun chip(label: Int, onPick: () -> Unit) = Chip(this).apply {
            text = getString(label); isCheckable = true
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) }
            setOnClickListener { onPick(); refresh(); publicPage = 1; loadPublicList() }
            binding.llTagFilter.addView(this)
        }
        tags.forEach { (k, label) -> tagChips += k to chip(label) { publicTag = k } }
        sorts.forEach { (k, label) -> sortChips += k to chip(label) { publicSort = k } }
        refresh()
    }

    // ---- 上传 ----

    private fun chooseLocalBank() {
        if (!loggedIn) { toast(getString(R.string.cloud_login_required)); return }
        setBusy(true)
        lifecycleScope.launch {
            val names = withContext(Dispatchers.IO) { runCatching { Repository.getSourceCounts() }.getOrDefault(emptyList()) }
                .mapNotNull { it.source?.takeIf(String::isNotBlank) }
                .filter { !BuiltinBank.isBuiltin(it) && it != CaptureBankWriter.SOURCE }
            if (names.isEmpty()) { CloudUploadNoBanks(this@CloudBankActivity).run(); return@launch }
            setBusy(false)
            AlertDialog.Builder(this@CloudBankActivity).setTitle(R.string.cloud_import_local)
                .setItems(names.toTypedArray()) { _, which -> chooseVisibility(names[which]) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    private fun chooseVisibility(source: String) {
        if (!loggedIn) { toast(getString(R.string.cloud_login_required)); return }
        if (BuiltinBank.isBuiltin(source)) { toast(getString(R.string.cloud_builtin_no_upload)); return }
        if (source == CaptureBankWriter.SOURCE) { toast(getString(R.string.cloud_capture_no_upload)); return }
        AlertDialog.Builder(this).setTitle(R.string.cloud_upload_choose_title)
            .setMessage(getString(R.string.cloud_upload_choose_msg, source))
            .setPositiveButton(R.string.cloud_upload_to_public) { _, _ -> upload(source, "public") }
            .setNegativeButton(R.string.cloud_upload_private) { _, _ -> upload(source, "private") }
            .setNeutralButton(android.R.string.cancel, null).show()
    }

    private fun upload(source: String, visibility: String) {
        setBusy(true)
        toast(getString(R.string.cloud_uploading))
        val base = baseUrl; val id = openid
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) { runCatching { Repository.getAllBySource(source) }.getOrDefault(emptyList()) }
            if (items.isEmpty()) { CloudUploadEmpty(this@CloudBankActivity).run(); return@launch }
            val result = withContext(Dispatchers.IO) {
                runCatching { BackendClient.cloudUpload(base, id, source, items, visibility) }
                    .getOrElse { BackendClient.CloudUploadResult(false, null, false, "上传失败：${it.message}") }
            }
            CloudUploadDone(this@CloudBankActivity, result, source).run()
        }
    }

    // ---- 下载 ----

    private fun download(meta: BackendClient.CloudBankMeta) {
        if (!loggedIn) { toast(getString(R.string.cloud_login_required)); return }
        val name = meta.name.ifBlank { getString(R.string.cloud_guessed_name, meta.id) }
        lifecycleScope.launch {
            if (sourceExists(name)) {
                AlertDialog.Builder(this@CloudBankActivity).setTitle(R.string.cloud_download)
                    .setMessage(getString(R.string.cloud_source_exists_replace, name))
                    .setPositiveButton(android.R.string.ok) { _, _ -> runDownload(meta, name, replace = true) }
                    .setNegativeButton(android.R.string.cancel, null).show()
            } else runDownload(meta, name, replace = false)
        }
    }

    private fun runDownload(meta: BackendClient.CloudBankMeta, name: String, replace: Boolean) {
        setBusy(true)
        toast(getString(R.string.cloud_downloading))
        val base = baseUrl; val id = openid
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { BackendClient.cloudDownload(base, id, meta.id) }
                when {
                    !result.ok -> CloudDownloadToast(this@CloudBankActivity, result).run()
                    result.items.isEmpty() -> CloudDownloadEmptyToast(this@CloudBankActivity).run()
                    else -> {
                        val inserted = withContext(Dispatchers.IO) {
                            // The replaced bank goes only once the new questions are in hand.
                            if (replace) Repository.deleteBySource(name)
                            Repository.insertAll(result.items.map { it.copy(id = 0, source = name) })
                                .also { Repository.loadIntoStore() }
                        }
                        CloudDownloadDone(this@CloudBankActivity, name, inserted).run()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CloudDownloadError(this@CloudBankActivity, e).run()
            } finally {
                CloudDownloadFinish(this@CloudBankActivity).run()
            }
        }
    }

    // ---- 删除 / 可见性 ----

    private fun confirmDelete(meta: BackendClient.CloudBankMeta) {
        AlertDialog.Builder(this).setTitle(R.string.cloud_delete)
            .setMessage(getString(R.string.cloud_delete_confirm, meta.name))
            .setPositiveButton(R.string.cloud_delete) { _, _ ->
                setBusy(true)
                val base = baseUrl; val id = openid
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) { runCatching { BackendClient.cloudDelete(base, id, meta.id) }.getOrDefault(false) }
                    CloudBankDeleteDone(this@CloudBankActivity, ok).run()
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun switchVisibility(meta: BackendClient.CloudBankMeta) {
        setBusy(true)
        val target = if (meta.visibility == "private") "public" else "private"
        val base = baseUrl; val id = openid
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { runCatching { BackendClient.cloudSetVisibility(base, id, meta.id, target) }.getOrNull() }
            CloudSetVisibilityDone(this@CloudBankActivity, res).run()
        }
    }

    // ---- 行视图 ----

    private fun row(title: String, sub: String, vararg actions: Pair<String, () -> Unit>): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
            addView(TextView(context).apply { text = title; textSize = 16f; setTextColor(0xFF1C1B1F.toInt()) })
            addView(TextView(context).apply { text = sub; textSize = 13f; setTextColor(0xFF49454F.toInt()) })
            val bar = LinearLayout(context)
            actions.forEach { (label, action) -> bar.addView(textButton(label, action)) }
            addView(bar)
        }

    private fun textButton(label: String, action: () -> Unit) =
        MaterialButton(this, null, androidx.appcompat.R.attr.borderlessButtonStyle).apply {
            text = label
            setOnClickListener { action() }
        }

    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
}

/*
 * Lets the user pick a folder through the system document-tree picker, stores its URI in shared
 * preferences, and lists every spreadsheet or Word file found anywhere under it so chosen ones can
 * be sent for import. onCreate wires the buttons and calls rescan, which either shows the
 * no-folder state or hands the stored URI to scanWithDocumentFile. That method walks the tree on
 * the IO dispatcher, marks files whose name matches a Repository source, then replaces the list
 * and the selection on the main thread. The list files and the position set selected are shared by
 * the adapter, the counter and the import step, and after the import screen returns the folder is
 * scanned again.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.floatingqa.R
import com.example.floatingqa.data.Repository
import com.example.floatingqa.databinding.ActivityFileScanBinding
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地文件扫描页 — 使用 SAF（Storage Access Framework）+ DocumentFile 遍历用户授权的目录。
 *
 * 用户操作流：
 *   1) 第一次进页面：弹出提示，引导用户选择题库目录。
 *   2) 系统选择器中勾选目录 → 返回 URI → takePersistableUriPermission 持久保存
 *   3) 后续进入：直接用持久化的 tree URI 遍历目录
 *   4) 通过 btnChangeFolder 可重新选择目录
 */
class FileScanActivity : AppCompatActivity() {

    companion object {
        private const val PREFS = "file_scan_prefs"
        private const val KEY_TREE_URI = "tree_uri"

        /**
         * Matched case-insensitively against the text after the last dot; a name with no dot gives
         * an empty extension and is skipped.
         */
        private val EXTS = setOf("xlsx", "xls", "docx", "doc")
    }

    internal lateinit var binding: ActivityFileScanBinding

    /**
     * walkRecursive always builds these with isImported false; the flag is set afterwards by
     * comparing name, not relPath, with Repository sources, so same-named files in different
     * subfolders get the same mark.
     */
    internal data class ScannedFile(
        val uri: Uri,
        val name: String,           // 文件名（不含路径）
        val relPath: String,        // 相对所选目录的路径（用于显示）
        val size: Long,
        val isImported: Boolean
    )

    /**
     * Replaced as a whole on each scan, always on the main thread where the adapter reads it.
     */
    internal val files = mutableListOf<ScannedFile>()
    /**
     * Holds positions into files, not URIs, so it is cleared and rebuilt whenever files is
     * reloaded; the paths shown here add only rows that are not imported.
     */
    internal val selected = mutableSetOf<Int>()

    /**
     * The result is ignored: whatever the import screen returns, rescan reloads the folder so the
     * imported marks follow what the Repository now holds.
     */
    private val importFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        rescan()
    }

    /**
     * OPEN_DOCUMENT_TREE 选择器：用户在系统选择器里勾选一个目录，返回该目录的 URI，
     * 我们把它持久化（takePersistableUriPermission），后续用 DocumentFile.fromTreeUri
     * 遍历该目录内的所有题库文件。
     */
    private val pickFolderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // 持久化读写权限，下次直接用
        try {
            // Persisting the grant lets the stored URI be read in later sessions; if it fails, the
            // URI is still saved and scanned with the picker's grant for this session.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Exception) { /* 失败时忽略 */ }
        // Saved before scanning so later rescan calls, which always reread preferences, find this
        // folder.
        saveTreeUri(uri)
        scanWithDocumentFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFileScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Repository.init(applicationContext)

        binding.recyclerFiles.layoutManager = LinearLayoutManager(this)
        binding.recyclerFiles.adapter = ScanAdapter()

        binding.btnRefresh.setOnClickListener { rescan() }
        binding.btnSelectAll.setOnClickListener { toggleSelectAll() }
        binding.btnImportSelected.setOnClickListener { importSelected() }
        // 「选择目录」按钮 → 弹提示弹窗
        binding.btnPickFolder.setOnClickListener { showPickFolderHint() }
        // A null argument opens the picker without a suggested starting folder.
        binding.btnChangeFolder.setOnClickListener { pickFolderLauncher.launch(null) }

        // 检查是否已经给过目录权限：
        //  - 没授权过：弹窗提示。
        //  - 已授权过：直接扫描缓存的目录。
        val saved = loadTreeUri()
        // With no stored folder the hint dialog opens, and rescan below still runs so the
        // no-folder layout shows behind it; with a stored folder only the scan happens.
        if (saved == null) {
            showPickFolderHint()
        }
        rescan()
    }

    /** 系统目录选择器的提示弹窗。 */
    private fun showPickFolderHint() {
        AlertDialog.Builder(this)
            .setTitle("选择要扫描的目录")
            .setMessage(
                "① 选择存放题库的文件夹\n" +
                "② 点击「使用此文件夹 / 允许」\n" +
                "③ 勾选文件，再点「导入选中」\n\n" +
                "部分手机不允许选择「内部存储」或「下载」的整个目录，可选里面的子文件夹。" +
                "如果文件在微信 / QQ 中找不到，请返回导入页查看「微信 / QQ 收到的文件」。"
            )
            .setPositiveButton("我知道了") { _, _ ->
                pickFolderLauncher.launch(null)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- 持久化 tree URI ----

    private fun loadTreeUri(): Uri? {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val raw = prefs.getString(KEY_TREE_URI, null) ?: return null
        // A stored string that fails to parse is treated the same as no folder.
        return runCatching { Uri.parse(raw) }.getOrNull()
    }

    private fun saveTreeUri(uri: Uri) {
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_TREE_URI, uri.toString())
            .apply()
    }

    // ---- 扫描 ----

    private fun rescan() {
        val uri = loadTreeUri()
        if (uri == null) {
            // 没选过目录，直接展示空态
            files.clear(); binding.recyclerFiles.adapter?.notifyDataSetChanged()
            updateCount()
            showNoFolderState()
            return
        }
        scanWithDocumentFile(uri)
    }

    private fun showNoFolderState() {
        binding.layoutNoFolder.visibility = View.VISIBLE
        binding.btnChangeFolder.visibility = View.GONE
        binding.tvEmpty.visibility = View.GONE
    }

    /**
     * 遍历 SAF 授权的目录树，过滤 xlsx/xls/docx/doc 文件并按相对路径字典序排序显示。
     */
    private fun scanWithDocumentFile(treeUri: Uri) {
        // Undoes showNoFolderState right away, before the background scan finishes.
        binding.layoutNoFolder.visibility = View.GONE
        binding.btnChangeFolder.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure while walking, such as a revoked permission, becomes an empty list and
            // ends up as the empty-folder message rather than an error.
            val found = runCatching { walkTree(treeUri) }.getOrDefault(emptyList())

            // If the source query fails, the set is empty and no file is marked as imported.
            val existing = runCatching { Repository.getSourceCounts() }.getOrDefault(emptyList())
                .mapNotNull { it.source }.toSet()
            val marked = found.map { it.copy(isImported = existing.contains(it.name)) }

            withContext(Dispatchers.Main) {
                files.clear()
                files.addAll(marked)
                selected.clear()
                // By default every file not yet imported is checked, e.g. 5 files with indices 1
                // and 3 imported gives selected {0, 2, 4}.
                files.forEachIndexed { i, f -> if (!f.isImported) selected.add(i) }
                binding.recyclerFiles.adapter?.notifyDataSetChanged()
                updateCount()
                if (files.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = getString(R.string.scan_empty_in_folder)
                } else {
                    binding.tvEmpty.visibility = View.GONE
                }
            }
        }
    }

    private fun walkTree(treeUri: Uri): List<ScannedFile> {
        // fromTreeUri can return null, which yields an empty list.
        val root = DocumentFile.fromTreeUri(this, treeUri) ?: return emptyList()
        val results = mutableListOf<ScannedFile>()
        walkRecursive(root, "", results)
        // 按相对路径字典序排序
        return results.sortedBy { it.relPath.lowercase(Locale.US) }
    }

    private fun walkRecursive(
        dir: DocumentFile,
        parentRelPath: String,
        out: MutableList<ScannedFile>
    ) {
        val children = dir.listFiles()
        for (child in children) {
            // Entries without a name are skipped, including directories, whose contents are then
            // never visited.
            val name = child.name ?: continue
            if (child.isDirectory) {
                // Builds the path from the picked root, e.g. child "2023" inside "math" becomes
                // "math/2023"; direct children of the root get no prefix.
                val sub = if (parentRelPath.isEmpty()) name else "$parentRelPath/$name"
                walkRecursive(child, sub, out)
            } else {
                // "Paper.XLSX" gives "xlsx"; "notes" gives "" and is not matched.
                val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
                // Zero-length files are left out.
                if (ext in EXTS && child.length() > 0L) {
                    val fullRel = if (parentRelPath.isEmpty()) name else "$parentRelPath/$name"
                    out.add(
                        ScannedFile(
                            uri = child.uri,
                            name = name,
                            relPath = fullRel,
                            size = child.length(),
                            isImported = false
                        )
                    )
                }
            }
        }
    }

    private fun toggleSelectAll() {
        // True only when at least one importable file exists and all importable files are
        // selected; then the button clears the selection, otherwise it selects every importable
        // file.
        val allChecked = selected.size == files.filter { !it.isImported }.size &&
                files.any { !it.isImported }
        selected.clear()
        if (!allChecked) {
            files.forEachIndexed { i, f -> if (!f.isImported) selected.add(i) }
        }
        binding.recyclerFiles.adapter?.notifyDataSetChanged()
        updateCount()
    }

    private fun importSelected() {
        // Drops indices past the end of files and imported rows, so only current importable files
        // are sent.
        val uris = selected
            .filter { it < files.size && !files[it].isImported }
            .map { files[it].uri }
        if (uris.isEmpty()) {
            Toast.makeText(this, getString(R.string.scan_nothing_selected), Toast.LENGTH_SHORT).show()
            return
        }
        // When this activity finishes, the importFiles callback runs rescan.
        importFiles.launch(ImportBankActivity.intent(this, uris))
    }

    internal fun updateCount() {
        // Example: 10 files with 4 imported and 3 selected passes 10, 6 and 3 to scan_count.
        val total = files.filter { !it.isImported }.count()
        val nsel = selected.count { it < files.size && !files[it].isImported }
        binding.tvCount.text = if (files.isEmpty()) {
            getString(R.string.scan_count_zero)
        } else {
            getString(R.string.scan_count, files.size, total, nsel)
        }
        // The import button is enabled only while at least one valid importable row is selected.
        binding.btnImportSelected.isEnabled = nsel > 0
        binding.btnImportSelected.text = getString(R.string.scan_import_with_count, nsel)
    }

    private inner class ScanAdapter : RecyclerView.Adapter<ScanAdapter.VH>() {
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val cb = view.findViewById<CheckBox>(R.id.item_cb)
            val name = view.findViewById<TextView>(R.id.item_name)
            val size = view.findViewById<TextView>(R.id.item_size)
            val tag = view.findViewById<TextView>(R.id.item_tag)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_scan_file, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = files.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val f = files[position]
            // 如果文件在子目录中，在文件名前加上 子目录/ 前缀
            val sub = if (f.relPath.contains('/')) {
                f.relPath.substringBeforeLast('/') + "/"
            } else ""
            holder.name.text = if (sub.isNotEmpty()) sub + f.name else f.name
            holder.size.text = formatSize(f.size)
            holder.tag.visibility = if (f.isImported) View.VISIBLE else View.GONE
            // The checkbox only mirrors selected; imported rows are disabled and dimmed.
            holder.cb.isChecked = position in selected
            holder.cb.isEnabled = !f.isImported
            holder.itemView.isEnabled = !f.isImported
            holder.itemView.alpha = if (f.isImported) 0.5f else 1f
            // Toggles this position in selected and redraws only this row and the counter; clicks
            // on imported rows do nothing.
            holder.itemView.setOnClickListener {
                if (!f.isImported) {
                    if (position in selected) selected.remove(position)
                    else selected.add(position)
                    notifyItemChanged(position)
                    updateCount()
                }
            }
            // The checkbox listener is a no-op; selection changes go through the row click handler
            // above.
            holder.cb.setOnCheckedChangeListener { _, _ -> /* 点击走 itemView */ }
        }
    }

    private fun formatSize(bytes: Long): String = when {
        // Uses binary units: 1536 bytes shows as "1.5 KB", 1048576 as "1.0 MB", and anything under
        // 1024 as plain bytes.
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1024f / 1024f)
        bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024f)
        else -> "$bytes B"
    }
}

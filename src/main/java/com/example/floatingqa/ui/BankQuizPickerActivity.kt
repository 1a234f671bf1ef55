/*
 * Lets the user pick a question bank, from the full list or by keyword search, and then opens
 * QuizActivity for that bank with a question limit. Bank rows are built off the main thread from
 * Repository source counts plus a per-source count of quizable questions, then copied into the
 * shared rows list that BankAdapter reads. loadBanks keeps the full list in bankRowsCache, and
 * importing or deleting clears it so the next load reads Repository again. listMode and keyword
 * decide which list is shown, and both loaders check them again on the main thread to drop stale
 * results. Back clears an active search before it closes the screen.
 */
package com.example.floatingqa.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.example.floatingqa.R
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.Repository
import com.example.floatingqa.databinding.ActivityBankQuizPickerBinding
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 从题库出题：选择或搜索题库后开始答题。
 */
class BankQuizPickerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBankQuizPickerBinding
    /**
     * The one list the adapter renders; each writer replaces its whole contents on the main
     * thread, then notifies the adapter.
     */
    private val rows = mutableListOf<BankRow>()
    /**
     * Null means the full bank list must be rebuilt from Repository; it is set only when a load
     * finishes while still in BANK mode.
     */
    private var bankRowsCache: List<BankRow>? = null

    enum class ListMode { BANK, SEARCH }

    /**
     * Only the search coroutine is kept here; loadBanks and performDelete launch jobs that end
     * with lifecycleScope.
     */
    private var searchJob: Job? = null
    private val adapter = BankAdapter()
    private var listMode = ListMode.BANK
    /**
     * Trimmed text of the search field, capped at KEYWORD_MAX_LENGTH characters; blank means no
     * search.
     */
    private var keyword = ""
    /**
     * Question count chosen by the chips, sent for every row whose mode is not "search".
     */
    private var userLimit = DEFAULT_LIMIT

    private val importFiles =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            bankRowsCache = null
            // Checks keyword rather than listMode, so text that was typed but not yet searched is
            // searched now.
            if (keyword.isNotBlank()) runSearch() else loadBanks()
        }

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBankQuizPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { handleBack() }

        binding.btnImport.setOnClickListener {
            importFiles.launch(Intent(this, ImportBankActivity::class.java))
        }

        binding.recyclerBanks.adapter = adapter
        setupCountChips()
        setupSearch()
        loadBanks()
    }

    private fun setupCountChips() {
        // firstOrNull takes the first checked id; with nothing checked the limit falls back to
        // DEFAULT_LIMIT (100), and "all" maps to Int.MAX_VALUE.
        binding.cgCount.setOnCheckedStateChangeListener { _, checkedIds ->
            userLimit = when (checkedIds.firstOrNull()) {
                R.id.chip_count_10 -> 10
                R.id.chip_count_20 -> 20
                R.id.chip_count_50 -> 50
                R.id.chip_count_all -> Int.MAX_VALUE
                else -> DEFAULT_LIMIT
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps the callback from being registered twice across repeated resumes.
        backCallback.remove()
        onBackPressedDispatcher.addCallback(backCallback)
    }

    override fun onDestroy() {
        backCallback.remove()
        searchJob?.cancel()
        super.onDestroy()
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trim runs before take, so "  abc  " becomes "abc" and only then is cut to 50
                // characters.
                val text = s?.toString()?.trim().orEmpty().take(KEYWORD_MAX_LENGTH)
                binding.btnSearch.isEnabled = text.isNotBlank()
                updateClearIcon()
                // Typing alone never searches: a new non-blank keyword only updates the prompt,
                // and the search runs from the button or the IME search action.
                if (text != keyword) {
                    keyword = text
                    if (keyword.isBlank()) {
                        // Clearing the field cancels any running search and goes back to the bank
                        // list.
                        searchJob?.cancel()
                        listMode = ListMode.BANK
                        loadBanks()
                    } else {
                        binding.tvMatch.text = getString(R.string.quiz_search_cta, keyword)
                    }
                }
            }
        })
        binding.btnSearch.setOnClickListener { runSearch() }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
                true
            } else {
                false
            }
        }
        setupClearButton()
    }

    private fun setupClearButton() {
        binding.etSearch.setOnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
            val et = v as EditText
            // Index 2 is the end drawable; it exists only while there is text, so without it the
            // touch is handled normally.
            val clearDraw = et.compoundDrawablesRelative[2] ?: return@setOnTouchListener false
            val touchX = event.x
            val viewWidth = et.width
            val padding = et.paddingEnd
            val drawableWidth = clearDraw.bounds.width()
            // The touch counts as on the icon when x lies within the icon's width inside the end
            // padding; e.g. width 600, paddingEnd 24, icon 48 means x of 528 or more clears.
            if (touchX < viewWidth - padding - drawableWidth) return@setOnTouchListener false
            clearSearch()
            // Returning true consumes the up event so the field does not also act on it.
            true
        }
    }

    private fun updateClearIcon() {
        val et = binding.etSearch
        val hasEndIcon = et.compoundDrawablesRelative[2] != null
        val hasText = !et.text.isNullOrEmpty()
        // The drawable is swapped only when its presence disagrees with whether there is text, so
        // ordinary typing leaves it alone.
        if (hasText == hasEndIcon) return
        val drawable = if (hasText) {
            // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's
            // existing bounds.
            AppCompatResources.getDrawable(this, R.drawable.ic_clear)?.mutate()?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
        } else {
            null
        }
        // Start, top and bottom drawables are passed back unchanged so only the end slot changes.
        et.setCompoundDrawablesRelative(
            et.compoundDrawablesRelative[0],
            et.compoundDrawablesRelative[1],
            drawable,
            et.compoundDrawablesRelative[3],
        )
    }

    private fun clearSearch() {
        // Clearing fires afterTextChanged, which resets keyword and reloads the bank list.
        binding.etSearch.text?.clear()
        hideKeyboard()
    }

    private fun handleBack() {
        // A typed but unsearched keyword also counts, so the first back press clears the field
        // instead of closing.
        if (listMode == ListMode.SEARCH || keyword.isNotBlank()) {
            clearSearch()
        } else {
            finish()
        }
    }

    private fun runSearch() {
        // Captured so the result can be compared with the keyword current once the background work
        // is done.
        val kw = keyword
        if (kw.isBlank()) return
        searchJob?.cancel()
        hideKeyboard()
        listMode = ListMode.SEARCH
        binding.tvMatch.text = getString(R.string.quiz_search_searching)
        showLoading()
        searchJob = lifecycleScope.launch(Dispatchers.IO) {
            // A failed read gives an empty list; sources are kept when non-blank and contain the
            // keyword, ignoring case.
            val matched = runCatching { Repository.getSourceCounts() }
                .getOrDefault(emptyList())
                .filter { val s = it.source; s != null && s.isNotBlank() && s.contains(kw, ignoreCase = true) }
            val bankRows = matched.mapNotNull { sc ->
                val source = sc.source ?: return@mapNotNull null
                val n = runCatching { Repository.countQuizableBySource(source) }.getOrDefault(0)
                // Unlike loadBanks, sources with no quizable questions are dropped here, so every
                // search row is enabled; the Triple holds source, quizable count, total count.
                if (n > 0) Triple(source, n, sc.count) else null
            }
            withContext(Dispatchers.Main) {
                binding.progress.visibility = View.GONE
                // If the keyword changed while this search ran, the result is discarded.
                if (kw != keyword) return@withContext
                rows.clear()
                rows.addAll(bankRows.map { (source, avail, total) ->
                    BankRow(
                        source = source,
                        subtitle = getString(R.string.quiz_picker_count, total, avail),
                        limit = avail.coerceIn(1, DEFAULT_LIMIT),
                        mode = "bank",
                        keyword = "",
                        enabled = true,
                    )
                })
                binding.tvMatch.text = if (bankRows.isEmpty()) {
                    ""
                } else {
                    // Sums quizable counts, not total counts: rows with 3 and 5 available give 8.
                    val total = bankRows.sumOf { it.second }
                    getString(R.string.quiz_search_match_banks, kw, bankRows.size, total)
                }
                renderList()
            }
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }

    private fun showLoading() {
        // Rows are emptied and the adapter notified before the list is hidden, so it never holds
        // positions for removed data.
        rows.clear()
        adapter.notifyDataSetChanged()
        binding.recyclerBanks.visibility = View.GONE
        binding.tvEmpty.visibility = View.GONE
        binding.progress.visibility = View.VISIBLE
    }

    private fun loadBanks() {
        listMode = ListMode.BANK
        binding.tvMatch.text = getString(R.string.quiz_search_hint_idle)
        // With a cache the list is shown at once, with no Repository call or spinner.
        bankRowsCache?.let { cached ->
            binding.progress.visibility = View.GONE
            rows.clear()
            rows.addAll(cached)
            renderList()
            return
        }
        showLoading()
        lifecycleScope.launch(Dispatchers.IO) {
            val sources = runCatching { Repository.getSourceCounts() }.getOrDefault(emptyList())
            val built = sources.mapNotNull { sc ->
                val source = sc.source ?: return@mapNotNull null
                val available = runCatching { Repository.countQuizableBySource(source) }.getOrDefault(0)
                // A bank with no quizable questions still gets a row, shown disabled with a
                // different subtitle.
                val enabled = available > 0
                val subtitle = if (enabled) {
                    getString(R.string.quiz_picker_count, sc.count, available)
                } else {
                    getString(R.string.quiz_picker_no_options)
                }
                BankRow(
                    source = source,
                    subtitle = subtitle,
                    limit = available.coerceIn(1, DEFAULT_LIMIT),
                    mode = "bank",
                    keyword = "",
                    enabled = enabled,
                )
            }
            withContext(Dispatchers.Main) {
                // If a search started meanwhile, this result is dropped and not cached.
                if (listMode != ListMode.BANK) return@withContext
                binding.progress.visibility = View.GONE
                bankRowsCache = built
                rows.clear()
                rows.addAll(built)
                renderList()
            }
        }
    }

    private fun renderList() {
        adapter.notifyDataSetChanged()
        val empty = rows.isEmpty()
        binding.recyclerBanks.visibility = if (empty) View.GONE else View.VISIBLE
        binding.tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The no-match text names the keyword only for an active search; otherwise the general
        // empty text is shown.
        binding.tvEmpty.text = if (listMode == ListMode.SEARCH && keyword.isNotBlank()) {
            getString(R.string.quiz_search_no_match, keyword)
        } else {
            getString(R.string.quiz_picker_empty)
        }
    }

    private fun onRowClick(r: BankRow) {
        if (!r.enabled) {
            Toast.makeText(this, R.string.quiz_picker_toast_no_options, Toast.LENGTH_SHORT).show()
            return
        }
        // A "search" row carries its own limit; other rows use the chip choice, and
        // coerceAtLeast(1) keeps at least one question.
        val limit = if (r.mode == "search") r.limit else userLimit
        startActivity(
            Intent(this, QuizActivity::class.java)
                .putExtra("quiz_mode", r.mode)
                .putExtra(EXTRA_SOURCE, r.source)
                .putExtra("quiz_keyword", r.keyword)
                .putExtra(EXTRA_LIMIT, limit.coerceAtLeast(1))
        )
    }

    private fun onDeleteClick(r: BankRow) {
        // Built-in banks are refused before any dialog appears.
        if (BuiltinBank.isBuiltin(r.source)) {
            Toast.makeText(this, R.string.quiz_picker_delete_builtin, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.quiz_picker_delete_confirm_title)
            .setMessage(getString(R.string.quiz_picker_delete_confirm_msg, r.source))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.quiz_picker_delete) { _, _ -> performDelete(r.source) }
            .show()
    }

    private fun performDelete(source: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // ok reflects only the delete; the store is reloaded either way and a failure there is
            // ignored.
            val ok = runCatching { Repository.deleteBySource(source) }.isSuccess
            runCatching { Repository.loadIntoStore() }
            withContext(Dispatchers.Main) {
                if (ok) {
                    Toast.makeText(
                        this@BankQuizPickerActivity,
                        getString(R.string.quiz_picker_delete_success, source),
                        Toast.LENGTH_SHORT,
                    ).show()
                    // Clears the cache and reloads the full bank list, since the deleted bank must
                    // vanish.
                    refresh()
                } else {
                    Toast.makeText(
                        this@BankQuizPickerActivity,
                        getString(R.string.quiz_picker_delete_failed, source),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    private fun refresh() {
        bankRowsCache = null
        loadBanks()
    }

    /**
     * One list entry; limit is the source's quizable count clamped to 1..DEFAULT_LIMIT, and
     * enabled is false when nothing in it can be quizzed.
     */
    private data class BankRow(
        val source: String,
        val subtitle: String,
        val limit: Int,
        val mode: String,
        val keyword: String,
        val enabled: Boolean,
    )

    private inner class BankAdapter : RecyclerView.Adapter<BankAdapter.VH>() {

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.tv_name)
            val count: TextView = itemView.findViewById(R.id.tv_count)
            val start: MaterialButton = itemView.findViewById(R.id.btn_start)
            val delete: MaterialButton = itemView.findViewById(R.id.btn_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_quiz, parent, false)
            return VH(v)
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = rows[position]
            holder.name.text = e.source
            holder.count.text = e.subtitle
            holder.itemView.isEnabled = e.enabled
            // Disabled rows are dimmed to 45% opacity, hide the start button and show delete;
            // enabled rows do the reverse, so delete is reachable only for banks with no quizable
            // questions.
            holder.itemView.alpha = if (e.enabled) 1f else 0.45f
            holder.start.isEnabled = e.enabled
            holder.start.visibility = if (e.enabled) View.VISIBLE else View.GONE
            holder.delete.visibility = if (e.enabled) View.GONE else View.VISIBLE
            // Listeners are set again on each bind so recycled holders act on the row now shown.
            holder.itemView.setOnClickListener { onRowClick(e) }
            holder.start.setOnClickListener { onRowClick(e) }
            holder.delete.setOnClickListener { onDeleteClick(e) }
        }
    }

    companion object {
        const val EXTRA_LIMIT = "limit"
        const val EXTRA_SOURCE = "source"
        /**
         * Fallback chip limit and also the upper bound of each row's limit.
         */
        const val DEFAULT_LIMIT = 100
        private const val KEYWORD_MAX_LENGTH = 50
    }
}

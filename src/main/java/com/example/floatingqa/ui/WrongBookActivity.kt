/*
 * Shows the stored wrong answers as a list that can be filtered by source, and starts a practice
 * session over them. Each onResume runs loadWrong, which tidies and reads the stored items on the
 * IO dispatcher. It then switches to the main thread, refills allItems and practizable, and calls
 * applyFilter. applyFilter copies the matching subset into items, and render updates the summary,
 * buttons, chips and adapter from both lists. allItems, items, activeFilterSource and practizable
 * are shared by render, the chips, startPractice, confirmClear and the adapter, and they are only
 * written on the main thread. Clearing and practice both follow the current filter.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.example.floatingqa.R
import com.example.floatingqa.data.Repository
import com.example.floatingqa.data.WrongItem
import com.example.floatingqa.databinding.ActivityWrongBookBinding
import com.example.floatingqa.parsing.QuizParser
import com.example.floatingqa.util.AppPrefs
import com.google.android.material.chip.Chip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 错题本:展示做错的题。每个条目显示题目、题库来源、答错次数,点开查看选项与正确答案。
// 底部"开始错题练习"把当前筛选下「有选项」的错题导入 QuizActivity(quiz_mode=wrong)。
class WrongBookActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWrongBookBinding
    /**
     * allItems keeps the full result of the last load, while items is the filtered view the
     * adapter indexes by position, so items must be rebuilt before the adapter is notified.
     */
    private val allItems = mutableListOf<WrongItem>()
    private val items = mutableListOf<WrongItem>()
    // 当前筛选:null=全部;非 null=按该「题库来源」显示(可点 chip 切换)
    private var activeFilterSource: String? = null
    // 全部错题里「有选项」(可练)的条数,用于练习按钮与练习题数
    private var practizable = 0
    /**
     * Created with the activity; the inner adapter reads this activity's items list directly.
     */
    private val adapter = WrongAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWrongBookBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.recyclerWrong.adapter = adapter
        // The switch is set from prefs before its listener is attached, so this initial assignment
        // does not write the same value back.
        binding.switchAutoRemove.isChecked = AppPrefs.isWrongAutoRemove(this)
        binding.switchAutoRemove.setOnCheckedChangeListener { _, on ->
            AppPrefs.setWrongAutoRemove(this, on)
        }
        binding.btnPractice.setOnClickListener { startPractice() }
        binding.btnClear.setOnClickListener { confirmClear() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume, not only in onCreate, picks up anything stored while the
        // activity was in the background.
        loadWrong()
    }

    private fun loadWrong() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            // Each cleanup step has its own try so a failure is only logged and neither blocks the
            // other step nor the read that follows.
            try { Repository.mergeDuplicateWrong() } catch (t: Throwable) {
                Log.e("WrongBook", "merge duplicates failed", t)
            }
            try { Repository.backfillWrongOptions() } catch (t: Throwable) {
                Log.e("WrongBook", "backfill options failed", t)
            }
            val list = Repository.getAllWrong()
            withContext(Dispatchers.Main) {
                binding.progress.visibility = View.GONE
                allItems.clear()
                allItems.addAll(list)
                // This overall count is what render and startPractice use whenever no source
                // filter is active.
                practizable = Repository.practizableWrongCount()
                applyFilter()
            }
        }
    }

    // 按「题库来源」重建筛选 chip 行,按各来源错题条数降序;无错题时隐藏
    private fun rebuildFilterChips() {
        // Blank sources are grouped under the localized unknown label, so that label doubles as a
        // filter key and applyFilter and startPractice map it back to an empty string.
        val counts = allItems.groupingBy {
            if (it.source.isBlank()) getString(R.string.wrong_book_source_unknown) else it.source
        }.eachCount()
        val list = counts.toList().sortedByDescending { it.second }
        binding.cgFilter.removeAllViews()
        // The row is hidden when there are no items at all, though the All chip is still added to
        // it.
        binding.hsvFilter.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        binding.cgFilter.addView(Chip(this).apply {
            id = View.generateViewId()
            text = getString(R.string.wrong_book_filter_all)
            isCheckable = true
            isCheckedIconVisible = true
            isChecked = activeFilterSource == null
            // A click that would not change the filter is ignored, which saves a full re-render
            // and chip rebuild.
            setOnClickListener { if (activeFilterSource != null) { activeFilterSource = null; applyFilter() } }
        })
        for ((src, _) in list) {
            binding.cgFilter.addView(Chip(this).apply {
                id = View.generateViewId()
                text = src
                isCheckable = true
                isCheckedIconVisible = true
                // Checked state is derived from activeFilterSource on each rebuild rather than
                // kept by the chip group.
                isChecked = src == activeFilterSource
                setOnClickListener { if (activeFilterSource != src) { activeFilterSource = src; applyFilter() } }
            })
        }
    }

    // 按当前 chip 筛选刷新列表(全部 / 单个来源)
    private fun applyFilter() {
        items.clear()
        val f = activeFilterSource
        if (f == null) items.addAll(allItems)
        else {
            // E.g. selecting the unknown chip sets key to an empty string, so only items whose
            // source is exactly empty are shown.
            val key = if (f == getString(R.string.wrong_book_source_unknown)) "" else f
            items.addAll(allItems.filter { it.source == key })
        }
        render()
    }

    private fun render() {
        val n = items.size
        val total = allItems.size
        // 可练题数跟随当前筛选:只统计当前显示里「有选项」的错题;全部视图用总体可练数
        val pCount = if (activeFilterSource == null) practizable else items.count { !it.options.isNullOrBlank() }
        binding.tvSummary.text = when {
            total == 0 -> getString(R.string.wrong_book_summary_zero)
            // E.g. 10 shown items with 6 practicable shows the split text with 10 and 6; when every
            // shown item has options, the shown count n is used.
            pCount != n -> getString(R.string.wrong_book_summary_split, n, pCount)
            else -> getString(R.string.wrong_book_summary, n)
        }
        // Red whenever any item is stored, even if the current filter shows none.
        binding.tvSummary.setTextColor(ContextCompat.getColor(this, if (total > 0) R.color.red_500 else R.color.on_surface))
        // 筛选后某来源暂无错题,换一句文案避免误以为总错题为空
        binding.tvEmpty.text = if (total > 0 && n == 0 && activeFilterSource != null)
            getString(R.string.wrong_book_filter_zero) else getString(R.string.wrong_book_empty)
        binding.tvEmpty.visibility = if (n == 0) View.VISIBLE else View.GONE
        binding.recyclerWrong.visibility = if (n == 0) View.GONE else View.VISIBLE
        // 练习按钮基于当前筛选下的可练数,无可练时禁用
        binding.btnPractice.isEnabled = pCount > 0
        // 有错题但均无选项时显示提示,附错题总数
        binding.tvNoOptionsHint.visibility =
            if (total > 0 && pCount == 0) View.VISIBLE else View.GONE
        if (total > 0 && pCount == 0) {
            // The text is only set when the hint is shown; otherwise the old text stays on the
            // hidden view.
            binding.tvNoOptionsHint.text =
                getString(R.string.wrong_book_all_no_options_hint, total)
        }
        binding.btnClear.isEnabled = total > 0
        // Chips are rebuilt on every render, so each filter change recreates the whole row with
        // the new checked state.
        rebuildFilterChips()
        // A full refresh is used because items is replaced wholesale by applyFilter.
        adapter.notifyDataSetChanged()
    }

    private fun startPractice() {
        // 练习范围跟随当前 chip 筛选,最多 100 题
        val f = activeFilterSource
        val src = if (f == getString(R.string.wrong_book_source_unknown)) "" else f
        // Counted from allItems with the same unknown-label mapping, so it matches render's count
        // for the same filter.
        val pCount = if (f == null) practizable else allItems.count { it.source == src && !it.options.isNullOrBlank() }
        if (pCount <= 0) return
        // E.g. 130 practicable items under the filter gives a limit of 100; 40 gives 40.
        val n = pCount.coerceAtMost(100)
        val intent = Intent(this, QuizActivity::class.java)
            .putExtra("quiz_mode", "wrong")
            .putExtra("limit", n)
        // The source extra is sent only under a filter; the unknown filter sends an empty string,
        // and the unfiltered view sends none.
        if (f != null) intent.putExtra("source", src)
        startActivity(intent)
    }

    private fun confirmClear() {
        // The dialog quotes items.size, the shown count, not the total.
        if (items.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.wrong_book_clear_title)
            .setMessage(getString(R.string.wrong_book_clear_msg, items.size))
            .setPositiveButton(R.string.wrong_book_clear_yes) { _, _ -> doClear() }
            .setNegativeButton(R.string.wrong_book_clear_no, null)
            .show()
    }

    private fun doClear() {
        // Under a source filter only the shown items go, matching the count in the dialog.
        val keys = if (activeFilterSource == null) null else items.map { it.itemKey }
        lifecycleScope.launch(Dispatchers.IO) {
            if (keys == null) Repository.clearWrong() else Repository.removeWrong(keys)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@WrongBookActivity, R.string.wrong_book_cleared, Toast.LENGTH_SHORT).show()
                // Reloading reruns the whole pipeline, so summary, chips and list reflect what was
                // removed.
                loadWrong()
            }
        }
    }

    /** 点开条目:展示选项 + 正确答案(及解析)。 */
    private fun showDetail(item: WrongItem) {
        val msg = StringBuilder()
        // When no options split out, the dialog shows only the correct answer and any explanation.
        val opts = QuizParser.splitOptions(item.options)
        if (opts.isNotEmpty()) {
            opts.forEachIndexed { i, o ->
                if (msg.isNotEmpty()) msg.append('\n')
                // Options are labelled by their index and joined one per line, with a blank line
                // before the answer.
                msg.append(QuizParser.optionLabel(i, o))
            }
            msg.append("\n\n")
        }
        msg.append(getString(R.string.quiz_result_correct, QuizParser.correctText(item.answer)))
        val expl = QuizParser.extractExplanation(item.answer)
        // The explanation line is added only when one can be extracted from the answer text.
        if (expl.isNotBlank()) msg.append('\n').append(getString(R.string.quiz_result_explain, expl))
        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setMessage(msg.toString())
            .setPositiveButton(R.string.wrong_book_detail_close, null)
            .show()
    }

    /**
     * Reads the activity's items directly, so its count and positions are only valid after
     * applyFilter has run.
     */
    private inner class WrongAdapter : RecyclerView.Adapter<WrongAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wrong_item, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(h: VH, p: Int) {
            val entry = items[p]
            h.title.text = entry.title
            // Blank sources use the same unknown label as the filter chips.
            h.source.text = if (entry.source.isBlank()) getString(R.string.wrong_book_source_unknown)
                else getString(R.string.wrong_book_source, entry.source)
            h.count.text = getString(R.string.wrong_book_wrong_count, entry.wrongCount)
            // 无选项的错题无法练习,标出提示
            h.noOptions.visibility = if (entry.options.isNullOrBlank()) View.VISIBLE else View.GONE
            // The listener captures the entry itself, not the position, so the dialog shows the
            // item that was bound here.
            h.itemView.setOnClickListener { showDetail(entry) }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_title)
            val source: TextView = v.findViewById(R.id.tv_source)
            val count: TextView = v.findViewById(R.id.tv_count)
            val noOptions: TextView = v.findViewById(R.id.tv_no_options)
        }
    }
}

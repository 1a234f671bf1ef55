/*
 * Lists the questions saved as favorites and lets the user view, delete or clear them. Each
 * onResume calls loadFavorites, which rebuilds the shared items list from AppPrefs. It then calls
 * render, which updates the summary and empty state and refreshes the adapter. The inner adapter
 * reads that same list and sends row clicks back to removeOne or showDetail. Every deletion writes
 * to AppPrefs first and then reloads the whole list rather than patching it.
 */
package com.example.floatingqa.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.floatingqa.R
import com.example.floatingqa.databinding.ActivityFavoritesBinding
import com.example.floatingqa.parsing.QuizParser
import com.example.floatingqa.util.AppPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 收藏夹。
 *
 * 列表项显示（类型 / 时间 / 删除 / 题目 / 来源 / 正确答案），
 * 点击列表项会弹窗显示完整选项列表 + 解析。
 */
class FavoritesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFavoritesBinding
    /**
     * Single source of rows, owned by the activity and read by the adapter; it is cleared and
     * refilled on every load, never edited in place.
     */
    private val items = mutableListOf<FavoriteItem>()
    private val adapter = FavoritesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoritesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.recyclerFavorites.adapter = adapter
        binding.btnClear.setOnClickListener { confirmClear() }
    }

    /**
     * Reloading on every resume picks up favorites added or removed elsewhere while this screen
     * was in the background.
     */
    override fun onResume() {
        super.onResume()
        loadFavorites()
    }

    /**
     * Row order follows the iteration order of what AppPrefs returns. Missing JSON fields fall
     * back to an empty string, or to 0 for addedAt, instead of failing.
     */
    private fun loadFavorites() {
        items.clear()
        val all = AppPrefs.getAllFavorites(this)
        // Any entry whose JSON cannot be parsed throws inside runCatching and is dropped, so one
        // bad entry does not stop the rest from loading.
        for ((itemKey, json) in all) {
            // 解析失败的条目直接跳过
            runCatching {
                val o = JSONObject(json)
                items += FavoriteItem(
                    itemKey = itemKey,
                    title = o.optString("title", ""),
                    options = o.optString("options", ""),
                    answer = o.optString("answer", ""),
                    type = o.optString("type", ""),
                    source = o.optString("source", ""),
                    addedAt = o.optLong("addedAt", 0L)
                )
            }
        }
        // Runs even when nothing loaded, so the empty state and disabled Clear button are applied.
        render()
    }

    /**
     * With 0 items: zero summary text, empty label shown, list hidden, Clear disabled. With 3
     * items: the summary is formatted with 3, the list is shown and Clear is enabled.
     */
    private fun render() {
        val count = items.size
        binding.tvSummary.text = if (count == 0) {
            getString(R.string.favorites_summary_zero)
        } else {
            getString(R.string.favorites_summary, count)
        }
        binding.tvEmpty.visibility = if (count == 0) View.VISIBLE else View.GONE
        binding.recyclerFavorites.visibility = if (count == 0) View.GONE else View.VISIBLE
        binding.btnClear.isEnabled = count > 0
        // A full refresh is used because the list is rebuilt wholesale and has no per-item change
        // tracking.
        adapter.notifyDataSetChanged()
    }

    private fun confirmClear() {
        // The Clear button is already disabled when empty; this guard also stops a dialog from
        // saying zero items.
        if (items.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.favorites_clear_title)
            .setMessage(getString(R.string.favorites_clear_msg, items.size))
            .setPositiveButton(R.string.favorites_clear_yes) { _, _ -> doClear() }
            .setNegativeButton(R.string.favorites_clear_no, null)
            .show()
    }

    /**
     * Removes only the keys currently in items. Entries skipped during loading are not in items
     * and so remain in AppPrefs.
     */
    private fun doClear() {
        for (item in items) AppPrefs.removeFavorite(this, item.itemKey)
        Toast.makeText(this, R.string.favorites_cleared, Toast.LENGTH_SHORT).show()
        loadFavorites()
    }

    /**
     * Builds one message: one labelled option per line, a blank line, the correct answer, then the
     * explanation if it is not blank. With two options the text starts "label0\nlabel1\n\n" and
     * then the correct-answer line.
     */
    private fun showDetail(item: FavoriteItem) {
        val sb = StringBuilder()
        val options = QuizParser.splitOptions(item.options)
        // When there are no options, the blank separator line is left out too.
        if (options.isNotEmpty()) {
            options.forEachIndexed { index, opt ->
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append(QuizParser.optionLabel(index, opt))
            }
            sb.append("\n\n")
        }
        sb.append(getString(R.string.quiz_result_correct, QuizParser.correctText(item.answer)))
        val explanation = QuizParser.extractExplanation(item.answer)
        if (explanation.isNotBlank()) {
            sb.append('\n').append(getString(R.string.quiz_result_explain, explanation))
        }
        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setMessage(sb.toString())
            .setPositiveButton(R.string.wrong_book_detail_close, null)
            .show()
    }

    /**
     * Reloading from storage after the removal keeps the list positions and the summary count in
     * step with AppPrefs.
     */
    private fun removeOne(item: FavoriteItem) {
        AppPrefs.removeFavorite(this, item.itemKey)
        Toast.makeText(this, R.string.favorites_removed, Toast.LENGTH_SHORT).show()
        loadFavorites()
    }

    private data class FavoriteItem(
        val itemKey: String,
        val title: String,
        val options: String,
        val answer: String,
        val type: String,
        val source: String,
        val addedAt: Long
    )

    private inner class FavoritesAdapter :
        RecyclerView.Adapter<FavoritesAdapter.VH>() {

        /**
         * Minute precision in the device's default locale; one instance is reused for every row.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val type: TextView = itemView.findViewById(R.id.tv_type)
            val addedAt: TextView = itemView.findViewById(R.id.tv_added_at)
            val remove: ImageButton = itemView.findViewById(R.id.btn_remove)
            val title: TextView = itemView.findViewById(R.id.tv_title)
            val source: TextView = itemView.findViewById(R.id.tv_source)
            val answer: TextView = itemView.findViewById(R.id.tv_answer)

            init {
                remove.setOnClickListener {
                    // adapterPosition is NO_POSITION while the row is being removed or rebound, so
                    // the guard prevents reading items at index -1.
                    val pos = adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                    removeOne(items[pos])
                }
                itemView.setOnClickListener {
                    val pos = adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                    showDetail(items[pos])
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_favorite, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // A blank type falls back to a fixed default label.
            holder.type.text = item.type.ifBlank { "题目" }
            // An addedAt of 0, the default for a missing field, shows an empty time instead of the
            // epoch.
            holder.addedAt.text = if (item.addedAt > 0L) dateFormat.format(Date(item.addedAt)) else ""
            holder.title.text = item.title
            holder.source.text = if (item.source.isBlank()) {
                getString(R.string.wrong_book_source_unknown)
            } else {
                getString(R.string.wrong_book_source, item.source)
            }
            holder.answer.text = getString(
                R.string.quiz_result_correct,
                QuizParser.correctText(item.answer)
            )
        }
    }
}

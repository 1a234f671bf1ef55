/*
 * Shows a finished quiz as a score header above a scrolling list with one card per question.
 * onCreate reads the shared in-memory result once and fills in the score, the summary and an
 * optional search-scope line. It then hands the question list to a private adapter. The adapter
 * colours each card by correctness and formats the chosen answer, the correct answer and the
 * explanation through QuizParser helpers. It gets strings and colours from the enclosing activity.
 */
package com.example.floatingqa.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.floatingqa.R
import com.example.floatingqa.databinding.ActivityQuizResultBinding
import com.example.floatingqa.parsing.QuizParser
import com.google.android.material.card.MaterialCardView

/**
 * Reads the result from QuizSession and renders it. Both buttons only call
 * finish(); without a stored result the screen closes right away.
 */
class QuizResultActivity : AppCompatActivity() {
    private lateinit var binding: ActivityQuizResultBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuizResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The volatile field is read once into a local, so the null check and every binding below
        // use the same result object.
        val r = QuizSession.lastResult
        if (r == null) {
            finish()
            return
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.btnFinish.setOnClickListener { finish() }

        binding.tvScore.text = r.score.toString()
        // The format receives four values: total, score, total again, then percent. Percent uses
        // integer division in QuizResult, so 7 of 9 gives 77.
        binding.tvScoreSub.text = getString(
            R.string.quiz_result_sub, r.total, r.score, r.total, r.percent
        )
        binding.recyclerResult.adapter = ResultAdapter(r.items)

        // Only the exact mode "search" shows the scope line. The default "bank" and any other
        // value hide it with GONE, so it takes no space.
        if (r.mode == "search") {
            binding.tvScope.visibility = View.VISIBLE
            binding.tvScope.text = getString(R.string.quiz_result_search_scope, r.source)
        } else {
            binding.tvScope.visibility = View.GONE
        }
    }

    /**
     * Declared inner so it can call the activity's getString and use the activity as the Context
     * for colours.
     */
    private inner class ResultAdapter(
        private val items: List<QuizQuestionResult>
    ) : RecyclerView.Adapter<ResultAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_quiz_result, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val ctx = this@QuizResultActivity
            val red = ContextCompat.getColor(ctx, R.color.red_500)

            // Numbering comes from the adapter position plus one, so position 0 reads 第 1 题.
            holder.no.text = "第 ${position + 1} 题 · ${item.typeLabel}"
            holder.no.setTextColor(
                if (item.correct) ContextCompat.getColor(ctx, R.color.on_surface_variant) else red
            )
            // Each correctness-dependent property is set on both branches because recycled holders
            // keep their old state. Otherwise a red stroke or wrong tag from an earlier wrong
            // answer would show on a correct one.
            holder.wrongTag.visibility = if (item.correct) View.GONE else View.VISIBLE
            holder.card.strokeColor =
                if (item.correct) ContextCompat.getColor(ctx, R.color.surface_variant) else red
            holder.title.text = item.title

            holder.yours.text = getString(
                R.string.quiz_result_yours,
                QuizParser.selectionText(item.selected)
            )
            holder.correct.text = getString(
                R.string.quiz_result_correct,
                QuizParser.correctText(item.answer)
            )
            holder.yours.setTextColor(
                if (item.correct) ContextCompat.getColor(ctx, R.color.on_surface_variant) else red
            )

            // The explanation is extracted from the stored answer. A blank result hides the row,
            // and a recycled row is made visible again before its text is set.
            val explain = QuizParser.extractExplanation(item.answer)
            if (explain.isBlank()) {
                holder.explain.visibility = View.GONE
            } else {
                holder.explain.visibility = View.VISIBLE
                holder.explain.text = getString(R.string.quiz_result_explain, explain)
            }
        }

        /**
         * Child views are looked up once when the holder is created and reused on every bind.
         */
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val card: MaterialCardView = itemView.findViewById(R.id.card_item)
            val no: TextView = itemView.findViewById(R.id.tv_no)
            val wrongTag: TextView = itemView.findViewById(R.id.tv_wrong_tag)
            val title: TextView = itemView.findViewById(R.id.tv_title)
            val yours: TextView = itemView.findViewById(R.id.tv_yours)
            val correct: TextView = itemView.findViewById(R.id.tv_correct)
            val explain: TextView = itemView.findViewById(R.id.tv_explain)
        }
    }
}

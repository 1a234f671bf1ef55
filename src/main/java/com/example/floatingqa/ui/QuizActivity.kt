/*
 * Runs one quiz session. It loads questions on a background thread from Repository according to
 * the intent's mode, sorts them by type and shows one at a time, keeping each question's chosen
 * option indices in the parallel selections list. Next grades the current question: a wrong answer
 * reveals the correct one and records it to the wrong book, while a correct answer schedules the
 * key once. Submit grades every question and stores a QuizResult in QuizSession. It then syncs the
 * wrong book, uploads an answer log for members and opens QuizResultActivity. recordedWrongKeys is
 * shared by reveal and submit, so each key is written as wrong at most once per session.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.floatingqa.BuildConfig
import com.example.floatingqa.R
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.data.WrongBook
import com.example.floatingqa.data.WrongItem
import com.example.floatingqa.data.WrongRecord
import com.example.floatingqa.databinding.ActivityQuizBinding
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.parsing.AnswerParser
import com.example.floatingqa.parsing.QuizParser
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class QuizActivity : AppCompatActivity() {

    private lateinit var binding: ActivityQuizBinding

    /** 当前题目列表与每题已选答案（可跨页保留）。 */
    private val questions = mutableListOf<QuizQuestion>()
    /**
     * Kept parallel to questions: entry i holds the selected option indices for questions[i].
     * loadQuestions rebuilds both lists together, so the sizes always match.
     */
    private val selections = mutableListOf<MutableSet<Int>>()
    /**
     * Position of the question on screen. Every render and listener reads questions[index] and
     * selections[index] through it.
     */
    private var index = 0
    /**
     * True only while renderQuestion rebuilds the option views. Setting isChecked in code fires
     * the change listeners, and this flag stops those calls from rewriting selections.
     */
    private var bindingOptions = false

    /** 入口类型：bank / wrong / search。 */
    private lateinit var mode: String
    /** 题库来源（错题模式下是来源过滤；来源入口下是题库名）。 */
    private lateinit var source: String
    private lateinit var keyword: String
    /** 本会话已回写过错题的 key，避免来回翻页重复计次。 */
    private val recordedWrongKeys = mutableSetOf<String>()
    /** 本会话已判对的错题 key，避免重复调度。 */
    private val handledCorrectKeys = mutableSetOf<String>()
    /** 当前题是否已展开正确答案。 */
    private var revealedForCurrent = false

    /**
     * Set on the first flushAnswerLog call, even for non-members, so the log is built at most once
     * per activity.
     */
    private var answerLogged = false

    /**
     * Read only when an answer log is sent. If the ANDROID_ID lookup returns null, the value falls
     * back to "unknown".
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuizBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes "bank". Any value other than "wrong" or "search" also takes the
        // bank branch in loadQuestions.
        mode = intent.getStringExtra(EXTRA_MODE) ?: "bank"
        source = intent.getStringExtra("source").orEmpty()
        keyword = intent.getStringExtra(EXTRA_KEYWORD).orEmpty()
        // A requested limit of 0 or a negative number is raised to 1.
        val limit = intent.getIntExtra("limit", DEFAULT_LIMIT).coerceAtLeast(1)

        // 顶栏标题随入口类型变化（错题本/题库名/搜索词）
        binding.tvTopTitle.text = titleForTopBar()
        binding.btnBack.setOnClickListener { finish() }
        binding.btnPrev.setOnClickListener { goTo(index - 1) }
        binding.btnNext.setOnClickListener { onNext() }
        binding.btnSubmit.setOnClickListener { confirmSubmit() }
        binding.btnFavorite.setOnClickListener { onToggleFavorite() }

        loadQuestions(limit)
    }

    private fun loadQuestions(limit: Int) {
        binding.llLoading.visibility = View.VISIBLE
        // Repository queries run on the IO dispatcher. Views are touched only after switching back
        // to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val raw: List<QuizQuestion> = when (mode) {
                "wrong" -> if (source.isBlank()) {
                    Repository.getRandomWrong(limit).map { it.toQuizQuestion() }
                } else {
                    Repository.getRandomWrongBySource(source, limit).map { it.toQuizQuestion() }
                }
                "search" -> if (source.isBlank()) {
                    Repository.searchQuizable(keyword, limit).map { it.toQuizQuestion() }
                } else {
                    Repository.searchQuizableInSource(source, keyword, limit).map { it.toQuizQuestion() }
                }
                else -> {
                    // Bank mode needs a source. A blank one gives an empty list, which leads to
                    // the toast-and-finish path below.
                    if (source.isBlank()) emptyList()
                    else Repository.getRandomBySource(source, limit).map { it.toQuizQuestion() }
                }
            }
            // sortedBy is stable, so random order is kept within each type. Types order as single,
            // multi, judge, and unknown labels (order 3) go last. For example, [判断, 单选, 多选]
            // becomes [单选, 多选, 判断].
            val list = raw.sortedBy { TYPE_ORDER[it.typeLabel] ?: 3 }
            withContext(Dispatchers.Main) {
                binding.llLoading.visibility = View.GONE
                // With no questions the activity closes before renderQuestion, which would
                // otherwise index an empty list.
                if (list.isEmpty()) {
                    Toast.makeText(this@QuizActivity, R.string.quiz_no_question, Toast.LENGTH_LONG).show()
                    finish()
                    return@withContext
                }
                questions.clear()
                questions.addAll(list)
                selections.clear()
                // One empty set per question marks it as unanswered.
                repeat(list.size) { selections.add(mutableSetOf()) }
                index = 0
                renderQuestion()
            }
        }
    }

    /** QAItem（题库/搜索入口） → QuizQuestion，题型按字段归一。 */
    private fun QAItem.toQuizQuestion(): QuizQuestion {
        // The key is built from the trimmed title, the source and the raw option string, with null
        // parts treated as "". Favorites and the wrong book both use this key.
        val opts = QuizParser.splitOptions(options)
        val cleanTitle = title.trim()
        val typeLabel = typeLabel(type, answer, opts.size)
        return QuizQuestion(
            title = cleanTitle,
            typeLabel = typeLabel,
            options = opts,
            multi = typeLabel == "多选",
            answer = answer,
            key = WrongBook.keyOf(cleanTitle, source ?: "", options ?: ""),
            source = source ?: "",
            optionsRaw = options ?: "",
        )
    }

    /** WrongItem（错题入口） → QuizQuestion。 */
    private fun WrongItem.toQuizQuestion(): QuizQuestion {
        val opts = QuizParser.splitOptions(options)
        // Wrong-book items already carry a stored itemKey, so no key is derived here.
        val typeLabel = typeLabel(type, answer, opts.size)
        return QuizQuestion(
            title = title.trim(),
            typeLabel = typeLabel,
            options = opts,
            multi = typeLabel == "多选",
            answer = answer,
            key = itemKey,
            source = source,
            optionsRaw = options ?: "",
        )
    }

    /**
     * An explicit type of 判断, 单选 or 多选 is kept. Otherwise the answer is classified, and if that
     * gives nothing the option count decides: no options means judge, any options means single.
     */
    private fun typeLabel(type: String, answer: String, optionCount: Int): String {
        val raw = type.trim()
        if (raw == "判断" || raw == "单选" || raw == "多选") return raw
        return AnswerParser.classify(answer)
            .ifEmpty { if (optionCount == 0) "判断" else "单选" }
    }

    private fun goTo(target: Int) {
        // Targets outside the list are ignored, so Prev on the first question does nothing.
        if (target !in questions.indices) return
        index = target
        renderQuestion()
    }

    /**
     * Next button: grades the current question first; if wrong, shows the correct
     * answer and the next press advances.
     */
    private fun onNext() {
        if (index >= questions.size) return
        val q = questions[index]
        // The first press grades. The press after a reveal skips grading and only advances.
        if (!revealedForCurrent) {
            val sel = selections[index].toSet()
            if (!QuizParser.isCorrect(q.answer, q.options, sel)) {
                showReveal(q)
                revealedForCurrent = true
                binding.btnNext.text = getString(R.string.quiz_next_after_reveal)
                // The question stays on screen with the answer shown, and the button label changes
                // to tell the user the next press moves on.
                return
            }
            onVerifiedCorrect(q, sel)
        }
        goTo(index + 1)
    }

    private fun onVerifiedCorrect(q: QuizQuestion, sel: Set<Int>) {
        // An empty selection is never scheduled as correct. Set.add returns false for a key
        // already handled, so revisiting a question does not schedule it again.
        if (sel.isEmpty()) return
        if (!handledCorrectKeys.add(q.key)) return
        Repository.scheduleWrongCorrectAsync(listOf(q.key))
    }

    /** Reveal correct answer when wrong + immediately record to wrong book once per question. */
    private fun showReveal(q: QuizQuestion) {
        binding.tvRevealAnswer.text = correctAnswerText(q)
        binding.llReveal.visibility = View.VISIBLE
        recordWrongOnReveal(q)
    }

    private fun recordWrongOnReveal(q: QuizQuestion) {
        // renderQuestion clears the reveal flag, so a revisited question can be revealed again.
        // This add check keeps the wrong-book write to once per key.
        if (q.key.isBlank()) return
        if (!recordedWrongKeys.add(q.key)) return
        Repository.recordWrongAsync(
            listOf(WrongRecord(q.title, q.optionsRaw.ifBlank { null }, q.answer, q.typeLabel, q.source)),
            emptyList(),
        )
    }

    private fun hideReveal() {
        binding.llReveal.visibility = View.GONE
    }

    /** Human-readable correct answer (letters + option text for choice questions). */
    private fun correctAnswerText(q: QuizQuestion): String {
        val opts = q.options
        return when (q.typeLabel) {
            "判断" -> q.answer.ifBlank { "—" }
            "多选" -> q.answer.mapNotNull { ch ->
                val i = ch - 'A'
                // Each letter A–Z in a multi answer maps to an option index. With 4 options, "AC"
                // shows the labels for options 0 and 2 joined by "、". Letters outside the option
                // range are dropped, and if none resolve the raw answer is shown.
                if (ch in 'A'..'Z' && i in opts.indices) QuizParser.optionLabel(i, opts[i]) else null
            }.joinToString("、").ifBlank { q.answer }
            else -> {
                // Uses only the first character. A blank answer gives -1, and any character
                // outside the option range also falls back to the raw answer text.
                val i = q.answer.firstOrNull()?.let { it - 'A' } ?: -1
                if (i in opts.indices) QuizParser.optionLabel(i, opts[i]) else q.answer
            }
        }
    }

    /** 把本轮已作答的题批量上传做答记录（仅限已登录会员）。 */
    private fun flushAnswerLog(results: List<QuizQuestionResult>) {
        if (answerLogged) return
        answerLogged = true
        val openid = MemberPrefs.getOpenid(this)
        // Without a member openid nothing is sent. The guard above is already set, so nothing is
        // retried either.
        if (openid.isBlank()) return
        // Unanswered questions are left out, and q_type maps the Chinese labels to multi, judge or
        // single, with single as the fallback.
        val logs = results.filter { it.selected.isNotEmpty() }.map { r ->
            JSONObject().apply {
                put("bank_source", r.source)
                put("q_type", when (r.typeLabel) {
                    "多选" -> "multi"
                    "判断" -> "judge"
                    else -> "single"
                })
                put("is_correct", if (r.correct) 1 else 0)
            }
        }
        if (logs.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            BackendClient.answerLog(
                AuthPrefs.getServerUrl(this@QuizActivity), openid, deviceId, BuildConfig.VERSION_NAME, logs,
            )
        }
    }

    // ---------- 渲染 ----------

    private fun renderQuestion() {
        // Callers reach this only after loadQuestions has filled the list or goTo has checked the
        // range, so index is valid.
        val q = questions[index]
        // Each render starts unrevealed, so returning to a question makes Next grade it again.
        revealedForCurrent = false
        hideReveal()
        binding.btnNext.text = getString(R.string.quiz_next)
        binding.tvProgress.text = getString(R.string.quiz_progress, index + 1, questions.size)
        binding.tvType.text = if (q.multi) getString(R.string.quiz_multi_hint) else q.typeLabel
        binding.tvTitle.text = q.title
        // Percent of the way through. For question 3 of 8, 3*100/8 gives 37 with integer division.
        binding.progressBar.progress = (index + 1) * 100 / questions.size
        refreshFavoriteIcon(q)

        // The flag brackets the whole rebuild so programmatic checks made while restoring
        // selections are ignored.
        bindingOptions = true
        binding.optionsContainer.removeAllViews()
        if (q.multi) renderMulti(q) else renderSingle(q)
        bindingOptions = false

        binding.btnPrev.isEnabled = index > 0
        // Next is disabled on the last question, so that question is graded only by Submit.
        binding.btnNext.isEnabled = index < questions.size - 1
        updateAnswered()
    }

    /** 更新当前题的收藏图标（已收藏=实心，未收藏=空心）。 */
    private fun refreshFavoriteIcon(q: QuizQuestion) {
        val fav = AppPrefs.isFavorite(this, q.key)
        binding.btnFavorite.setImageResource(
            if (fav) R.drawable.ic_star_filled else R.drawable.ic_star_outline
        )
    }

    /** 收藏/取消收藏当前题。 */
    private fun onToggleFavorite() {
        if (questions.isEmpty()) return
        val q = questions[index]
        // Toggles on q.key, the same key used for the icon state and the stored JSON.
        if (AppPrefs.isFavorite(this, q.key)) {
            AppPrefs.removeFavorite(this, q.key)
            Toast.makeText(this, R.string.favorites_removed, Toast.LENGTH_SHORT).show()
        } else {
            val itemJson = JSONObject().apply {
                put("title", q.title)
                put("options", q.optionsRaw)
                put("answer", q.answer)
                put("type", q.typeLabel)
                put("source", q.source)
                put("itemKey", q.key)
                // Stores the time added in epoch milliseconds.
                put("addedAt", System.currentTimeMillis())
            }.toString()
            AppPrefs.addFavorite(this, q.key, itemJson)
            Toast.makeText(this, R.string.favorites_added, Toast.LENGTH_SHORT).show()
        }
        refreshFavoriteIcon(q)
    }

    private fun renderSingle(q: QuizQuestion) {
        val group = RadioGroup(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        q.options.forEachIndexed { i, text ->
            val rb = MaterialRadioButton(this).apply {
                // RadioGroup tracks the checked button by view id, so each button needs a unique
                // id for single choice to work.
                id = View.generateViewId()
                this.text = QuizParser.optionLabel(i, text)
                textSize = 15f
                setTextColor(ContextCompat.getColor(this@QuizActivity, R.color.on_surface))
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                // Restores the earlier choice when the user returns to this question.
                isChecked = selections[index].contains(i)
            }
            rb.setOnCheckedChangeListener { _, checked ->
                if (bindingOptions) return@setOnCheckedChangeListener
                if (checked) {
                    // Replaces the set so a single-choice question holds exactly one index. The
                    // uncheck event for the old button is ignored because checked is false.
                    selections[index] = mutableSetOf(i)
                    updateAnswered()
                }
            }
            group.addView(rb)
        }
        binding.optionsContainer.addView(group)
    }

    private fun renderMulti(q: QuizQuestion) {
        q.options.forEachIndexed { i, text ->
            val cb = MaterialCheckBox(this).apply {
                this.text = QuizParser.optionLabel(i, text)
                textSize = 15f
                gravity = android.view.Gravity.TOP
                setTextColor(ContextCompat.getColor(this@QuizActivity, R.color.on_surface))
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding((8 * resources.displayMetrics.density).toInt(), pad, (8 * resources.displayMetrics.density).toInt(), pad)
                isChecked = selections[index].contains(i)
            }
            cb.setOnCheckedChangeListener { _, checked ->
                if (bindingOptions) return@setOnCheckedChangeListener
                val set = selections[index]
                // Edits the shared set in place, so the choice survives paging away and back.
                if (checked) set.add(i) else set.remove(i)
                updateAnswered()
            }
            binding.optionsContainer.addView(cb)
        }
    }

    private fun updateAnswered() {
        // Counts answered questions across the whole session, not just the current page.
        val done = selections.count { it.isNotEmpty() }
        binding.tvAnswered.text = getString(R.string.quiz_answered, done, questions.size)
    }

    // ---------- 提交与判分 ----------

    private fun confirmSubmit() {
        if (questions.isEmpty()) return
        // If any question is unanswered, a confirm dialog appears first. Cancelling keeps the
        // session open.
        val unanswered = selections.count { it.isEmpty() }
        if (unanswered > 0) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.quiz_submit_confirm_title, unanswered))
                .setMessage(R.string.quiz_submit_confirm_msg)
                .setPositiveButton(R.string.quiz_submit_confirm_yes) { _, _ -> submit() }
                .setNegativeButton(R.string.quiz_submit_confirm_no, null)
                .show()
        } else {
            submit()
        }
    }

    private fun submit() {
        val results = questions.mapIndexed { i, q ->
            val sel = selections[i].toSet()
            // Every question is graded here, including those already judged with Next. Unanswered
            // ones go through the same check with an empty set.
            val correct = QuizParser.isCorrect(q.answer, q.options, sel)
            QuizQuestionResult(
                title = q.title,
                typeLabel = q.typeLabel,
                options = q.options,
                selected = sel,
                answer = q.answer,
                correct = correct,
                key = q.key,
                source = q.source,
                optionsRaw = q.optionsRaw,
            )
        }
        val correctCount = results.count { it.correct }

        // Passes the result to QuizResultActivity through QuizSession instead of intent extras. It
        // must be set before that activity starts.
        QuizSession.lastResult =
            QuizResult(sourceLabel(), results, correctCount, results.size, mode)

        // 本轮答错的写入错题本，并按设置移除已做对的
        syncWrongBook(results)
        flushAnswerLog(results)

        startActivity(Intent(this, QuizResultActivity::class.java))
        finish()
    }

    /**
     * Search mode builds a label from the keyword and an optional bank. In other modes the raw
     * source is used, which can be blank in wrong-book mode.
     */
    private fun sourceLabel(): String = when (mode) {
        "search" -> if (source.isBlank()) getString(R.string.quiz_result_search_all, keyword)
                    else getString(R.string.quiz_result_search_bank, source, keyword)
        else -> source
    }

    /** 顶栏标题：按入口类型给出会话名。 */
    private fun titleForTopBar(): String = when (mode) {
        "wrong" -> getString(R.string.card_wrong_book_title)
        "bank" -> source.ifBlank { getString(R.string.card_quiz_title) }
        "search" -> if (source.isBlank()) getString(R.string.quiz_result_search_all, keyword)
                    else getString(R.string.quiz_result_search_bank, source, keyword)
        else -> getString(R.string.card_quiz_title)
    }

    /** 把本轮逐题结果回写错题本：答错入册，已做对的交由 WrongBook 判定是否移除。 */
    private fun syncWrongBook(results: List<QuizQuestionResult>) {
        // Only answered, wrong questions not already written at reveal are recorded here. Their
        // keys are then added so a second pass would skip them.
        val wrongs = results
            .filter { !it.correct && it.selected.isNotEmpty() && it.key !in recordedWrongKeys }
            .also { recordedWrongKeys.addAll(it.map { r -> r.key }) }
            .map {
                WrongRecord(
                    title = it.title,
                    options = it.optionsRaw.ifBlank { null },
                    answer = it.answer,
                    type = it.typeLabel,
                    source = it.source,
                )
            }
        val autoRemove = AppPrefs.isWrongAutoRemove(this)
        // WrongBook decides which keys to remove, from whether the session came from the wrong
        // book, the auto-remove setting and each key's correct flag.
        val solved = WrongBook.solvedKeys(
            fromWrongBook = mode == "wrong",
            autoRemove = autoRemove,
            results = results.map { it.key to it.correct },
        )
        // One call carries both the new wrong records and the keys to remove.
        Repository.recordWrongAsync(wrongs, solved)
    }

    companion object {
        const val EXTRA_MODE = "quiz_mode"
        const val EXTRA_KEYWORD = "quiz_keyword"
        const val DEFAULT_LIMIT = 100
    }

    /**
     * Sort rank by type label, used only by loadQuestions. Labels not listed default to rank 3
     * there.
     */
    private val TYPE_ORDER = mapOf("单选" to 0, "多选" to 1, "判断" to 2)
}

/*
 * Exercises the practice screens as a user would. Tests seed Repository through its suspend API,
 * start activities from the intents the previous screen fired, click views, then read back rows,
 * dialogs, toasts and stored data. Background work is awaited with waitUntil, which alternates 50
 * ms looper idles with real sleeps until a 15-second deadline. RecyclerView rows are read only
 * after an explicit measure and layout, because the paused looper draws no frames. Each test
 * begins with an empty wrong book after AppState.awaitStartup and ends with AppState.reset. Two
 * tests use their own BackendStub and member prefs to check what reaches the server.
 */
package com.example.floatingqa.practice

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.floatingqa.R
import com.example.floatingqa.data.CaptureBankWriter
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.data.WrongRecord
import com.example.floatingqa.testutil.AppState
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.ui.BankQuizPickerActivity
import com.example.floatingqa.ui.FavoritesActivity
import com.example.floatingqa.ui.QuizActivity
import com.example.floatingqa.ui.QuizResultActivity
import com.example.floatingqa.ui.WrongBookActivity
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The practice screens driven as a user does: picker → quiz → result, wrong book, favourites. */
@RunWith(RobolectricTestRunner::class)
class PracticeJobsTest {

    /**
     * A getter, so every access returns the current test's application rather than one captured
     * when the class was built.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Startup must finish before clearWrong, so wrong-book counts in each test begin at zero.
     */
    @Before fun setUp() {
        AppState.awaitStartup()
        runBlocking { Repository.clearWrong() }
    }

    @After fun tearDown() = AppState.reset()

    // ---------- helpers ----------

    private fun bank(source: String, withDud: Boolean = false) = runBlocking {
        // Three quizable items with options joined by "||||", plus an optional fourth with no
        // options. listOfNotNull drops the null, giving either 3 items, or 4 of which 3 are
        // quizable, matching the "共 4 题 · 可练 3 题" row.
        Repository.insertAll(listOfNotNull(
            QAItem(title = "中国的首都是哪里", answer = "A（北京是首都）", type = "单选", source = source, options = "北京||||上海||||广州"),
            QAItem(title = "下列属于水果的是", answer = "AB", type = "多选", source = source, options = "苹果||||香蕉||||白菜"),
            QAItem(title = "地球是圆的", answer = "对", type = "判断", source = source, options = "对||||错"),
            if (withDud) QAItem(title = "简述安全生产的意义", answer = "略", source = source) else null,
        ))
    }

    /**
     * Advances the main looper by 50 ms, running anything due in that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // The deadline is in real time, because the awaited work runs on other threads and not on
        // the paused looper.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            // check throws IllegalStateException naming the awaited thing, so a hang fails the
            // test with a readable message.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(); Thread.sleep(20)
        }
        // One more idle after the condition holds, so UI updates posted alongside the change are
        // applied before the next assertion.
        idle()
    }

    /**
     * A depth-first list of the view itself and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.root(): View = window.decorView

    /**
     * Only visible TextViews count, so hidden labels can't satisfy a text assertion.
     */
    private fun View.texts() = views(this).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun View.withText(text: String): TextView? =
        views(this).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    /** The list's rows after a layout pass (a paused looper draws no frames on its own). */
    private fun RecyclerView.rows(): List<View> {
        // Lays the list out at 1080×3000 px. Only rows that fit in that height become children,
        // which the tests' short lists stay within.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 3000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** The list row (direct child of the RecyclerView) that shows [text]. */
    private fun RecyclerView.row(text: String): View? = rows().firstOrNull { r -> r.texts().any { it == text } }

    /**
     * Pops the next started intent from [from], checks its target class, then builds and resumes
     * that activity with the same intent and extras.
     */
    private fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    private fun Dialog.press(which: Int) {
        // Both AppCompat and platform alert dialogs are handled; any other dialog type fails the
        // test.
        val b: Button = when (this) {
            is androidx.appcompat.app.AlertDialog -> getButton(which)
            is android.app.AlertDialog -> getButton(which)
            else -> error("no buttons")
        }
        b.performClick(); idle()
    }

    private fun option(quiz: QuizActivity, text: String): CompoundButton =
        views(quiz.findViewById(R.id.options_container)).filterIsInstance<CompoundButton>().first { it.text.toString() == text }

    private fun quizFor(source: String, limit: Int = 100): QuizActivity {
        // The same extras the picker sends: bank mode, a source and a question limit.
        val intent = Intent(ctx, QuizActivity::class.java).putExtra("quiz_mode", "bank").putExtra("source", source).putExtra("limit", limit)
        val quiz = Robolectric.buildActivity(QuizActivity::class.java, intent).setup().get()
        // The title is set only once questions have loaded off the main thread.
        waitUntil("questions") { quiz.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        return quiz
    }

    private fun title(quiz: QuizActivity) = quiz.findViewById<TextView>(R.id.tv_title).text.toString()

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    private fun wrongTitles() = runBlocking { Repository.getAllWrong() }.map { it.title }.sorted()

    // ---------- J26: pick a bank ----------

    @Test fun pickerShowsQuizableCountsDisablesEmptyBankAndDeletesIt() {
        bank("练习题库", withDud = true)
        // A second bank whose only question has no options, so it has nothing to quiz.
        runBlocking { Repository.insertAll(listOf(QAItem(title = "没有选项的问答题", answer = "略", source = "问答题库"))) }
        val picker = Robolectric.buildActivity(BankQuizPickerActivity::class.java).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.recycler_banks)
        waitUntil("bank rows") { rv.row("练习题库") != null && rv.row("问答题库") != null }

        val good = rv.row("练习题库")!!
        assertNotNull(good.withText("共 4 题 · 可练 3 题"))
        val dud = rv.row("问答题库")!!
        assertNotNull(dud.withText(ctx.getString(R.string.quiz_picker_no_options)))
        // A bank with nothing to quiz gets no start button.
        assertFalse(dud.findViewById<View>(R.id.btn_start).isShown)

        // A disabled row explains itself instead of starting a quiz.
        dud.performClick(); idle()
        assertEquals(ctx.getString(R.string.quiz_picker_toast_no_options), ShadowToast.getTextOfLatestToast())
        // A null next intent means the tap started nothing.
        assertNull(shadowOf(picker).nextStartedActivity)

        // Delete the empty, non-built-in bank through its confirm dialog.
        dud.findViewById<View>(R.id.btn_delete).performClick(); idle()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("bank deleted") { rv.row("问答题库") == null && rv.row("练习题库") != null }
        // The bank's source no longer appears in the stored counts, not just in the list.
        assertTrue(runBlocking { Repository.getSourceCounts() }.none { it.source == "问答题库" })

        // A count chip, then start: the quiz gets the bank and the chosen count.
        picker.findViewById<View>(R.id.chip_count_10).performClick(); idle()
        rv.row("练习题库")!!.findViewById<View>(R.id.btn_start).performClick(); idle()
        val intent = shadowOf(picker).nextStartedActivity
        assertEquals(QuizActivity::class.java.name, intent.component?.className)
        assertEquals("练习题库", intent.getStringExtra("source"))
        assertEquals(10, intent.getIntExtra("limit", 0))
    }

    @Test fun pickerSearchShowsTotalAndQuizableCount() {
        bank("安全练习题库", withDud = true)
        val picker = Robolectric.buildActivity(BankQuizPickerActivity::class.java).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.recycler_banks)
        waitUntil("bank rows") { rv.row("安全练习题库") != null }
        picker.findViewById<TextView>(R.id.et_search).text = "安全练习"
        click(picker, R.id.btn_search)
        // The match summary line appears when the search has finished.
        waitUntil("search result") { picker.findViewById<TextView>(R.id.tv_match).text.contains("匹配") }
        // Exactly one row survives the search.
        assertEquals(listOf("安全练习题库"), rv.rows().map { it.findViewById<TextView>(R.id.tv_name).text.toString() })
        assertNotNull(rv.row("安全练习题库")!!.withText("共 4 题 · 可练 3 题"))
    }

    // ---------- J26 + J27: take the quiz, see the result ----------

    @Test fun quizAnswersAllTypesRevealsWrongAnswerAndShowsResult() {
        bank("练习题库")
        val quiz = quizFor("练习题库")
        // Sorted single, multiple, then true/false.
        assertEquals("中国的首都是哪里", title(quiz))

        // Wrong single choice: Next reveals the right answer and files it in the wrong book.
        option(quiz, "B. 上海").performClick()
        click(quiz, R.id.btn_next)
        // The first Next on a wrong answer reveals the answer and stays on the same question.
        assertTrue(quiz.findViewById<View>(R.id.ll_reveal).isShown)
        // The stored answer "A（北京是首都）" is displayed as the letter plus its option text, without
        // the explanation.
        assertEquals("A. 北京", quiz.findViewById<TextView>(R.id.tv_reveal_answer).text.toString())
        assertEquals("中国的首都是哪里", title(quiz))
        // The wrong answer is written to the wrong book as soon as it is revealed, before the quiz
        // is submitted.
        waitUntil("wrong book entry") { wrongTitles() == listOf("中国的首都是哪里") }
        click(quiz, R.id.btn_next)

        // Multiple choice with check boxes; Prev keeps the choice.
        assertEquals("下列属于水果的是", title(quiz))
        option(quiz, "A. 苹果").performClick()
        option(quiz, "B. 香蕉").performClick()
        click(quiz, R.id.btn_next)
        assertEquals("地球是圆的", title(quiz))
        click(quiz, R.id.btn_prev)
        // Going back restores both ticked check boxes.
        assertTrue(option(quiz, "A. 苹果").isChecked && option(quiz, "B. 香蕉").isChecked)
        click(quiz, R.id.btn_next)
        option(quiz, "A. 对").performClick(); idle()
        assertEquals("已答 3 / 3", quiz.findViewById<TextView>(R.id.tv_answered).text.toString())

        click(quiz, R.id.btn_submit)
        val result = started(quiz, QuizResultActivity::class.java)
        // The single choice was answered wrong, and the multiple choice and true/false right, so
        // the score is 2. The percentage is 2/3 = 66.7 shown as 66.
        assertEquals("2", result.findViewById<TextView>(R.id.tv_score).text.toString())
        assertEquals("共 3 题，答对 2 / 3，正确率 66%", result.findViewById<TextView>(R.id.tv_score_sub).text.toString())
        val rv = result.findViewById<RecyclerView>(R.id.recycler_result)
        waitUntil("result rows") { rv.rows().size == 3 }
        val first = rv.row("中国的首都是哪里")!!
        // The explanation is split off the stored answer at the full-width bracket.
        assertTrue(first.texts().containsAll(listOf("你的答案：B", "正确答案：A", "解析：北京是首都", "答错")))
        // Several chosen letters are shown joined with "、", while the correct answer keeps its
        // stored form "AB".
        assertTrue(rv.row("下列属于水果的是")!!.texts().containsAll(listOf("你的答案：A、B", "正确答案：AB")))
        assertFalse(rv.row("地球是圆的")!!.texts().contains("答错"))
    }

    // ---------- J28: wrong-answer book ----------

    private fun record(vararg recs: WrongRecord) = runBlocking { Repository.recordWrong(recs.toList()) }

    private fun openWrongBook(expectRows: Int): Pair<WrongBookActivity, RecyclerView> {
        val book = Robolectric.buildActivity(WrongBookActivity::class.java).setup().get()
        val rv = book.findViewById<RecyclerView>(R.id.recycler_wrong)
        waitUntil("wrong rows") { rv.rows().size == expectRows && !book.findViewById<View>(R.id.progress).isShown }
        return book to rv
    }

    @Test fun wrongBookFiltersShowsDetailAndClearsFilteredThenAll() {
        // The WrongRecord arguments are title, options, answer, type and source, as the dialog and
        // chip assertions show.
        record(
            WrongRecord("中国的首都是哪里", "北京||||上海", "A（北京是首都）", "单选", "甲库"),
            WrongRecord("地球是圆的", "对||||错", "对", "判断", "甲库"),
            WrongRecord("太阳从哪边升起", "东||||西", "A", "单选", "乙库"),
        )
        val (book, rv) = openWrongBook(3)
        assertEquals("共 3 道错题", book.findViewById<TextView>(R.id.tv_summary).text.toString())
        val chips = book.findViewById<ViewGroup>(R.id.cg_filter)
        // One "全部" chip comes first, then one chip per source in the order shown.
        assertEquals(listOf("全部", "甲库", "乙库"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })

        book.findViewById<ViewGroup>(R.id.cg_filter).withText("乙库")!!.performClick()
        waitUntil("filtered") { rv.rows().size == 1 }
        val row = rv.row("太阳从哪边升起")!!
        assertNotNull(row.withText("来源：乙库"))
        assertNotNull(row.withText("答错 1 次"))
        row.performClick(); idle()
        val detail = latestDialog()
        // The detail dialog letters the options, leaves a blank line, then gives the correct
        // answer. This entry has no explanation, so none is shown.
        assertEquals("A. 东\nB. 西\n\n正确答案：A", detail.message())
        detail.press(DialogInterface.BUTTON_POSITIVE)

        // Clear under the 乙库 filter: the dialog counts 1, and only that one goes.
        click(book, R.id.btn_clear)
        // The confirm count reflects the active filter, not the whole book.
        assertEquals("确定删除这 1 道错题吗？", latestDialog().message())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("filtered clear") { wrongTitles() == listOf("中国的首都是哪里", "地球是圆的") }

        book.findViewById<ViewGroup>(R.id.cg_filter).withText("全部")!!.performClick()
        waitUntil("all rows") { rv.rows().size == 2 }
        click(book, R.id.btn_clear)
        assertEquals("确定删除这 2 道错题吗？", latestDialog().message())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The empty view shows once the last entry is gone.
        waitUntil("cleared") { wrongTitles().isEmpty() && book.findViewById<View>(R.id.tv_empty).isShown }
        assertEquals("暂无错题", book.findViewById<TextView>(R.id.tv_summary).text.toString())
    }

    @Test fun wrongBookPracticeAutoRemovesCorrectlyAnsweredEntries() {
        record(
            WrongRecord("中国的首都是哪里", "北京||||上海", "A", "单选", "甲库"),
            WrongRecord("地球是圆的", "对||||错", "对", "判断", "甲库"),
        )
        val (book, _) = openWrongBook(2)
        assertTrue(book.findViewById<View>(R.id.btn_practice).isEnabled)
        click(book, R.id.switch_auto_remove)
        // The switch is persisted straight to AppPrefs, which the practice quiz then reads.
        assertTrue(AppPrefs.isWrongAutoRemove(ctx))

        click(book, R.id.btn_practice)
        val quiz = started(book, QuizActivity::class.java)
        waitUntil("questions") { title(quiz).isNotEmpty() }
        assertEquals("中国的首都是哪里", title(quiz))
        option(quiz, "A. 北京").performClick()
        click(quiz, R.id.btn_next)
        assertEquals("地球是圆的", title(quiz))
        option(quiz, "B. 错").performClick()
        click(quiz, R.id.btn_submit)
        started(quiz, QuizResultActivity::class.java)
        // The right one leaves the book; the wrong one stays, counted twice.
        waitUntil("auto-remove") { wrongTitles() == listOf("地球是圆的") }
        // The entry answered wrong again has its count raised from 1 to 2 instead of being added a
        // second time.
        waitUntil("second mistake") { runBlocking { Repository.getAllWrong() }.single().wrongCount == 2 }
    }

    @Test fun wrongPracticeDrawsDueEntriesFirst() {
        record(WrongRecord("中国的首都是哪里", "北京||||上海", "A", "单选", "甲库"))
        record(WrongRecord("地球是圆的", "对||||错", "对", "判断", "甲库"))
        // Answered right once: not due again for days.
        val key = WrongRecord("中国的首都是哪里", "北京||||上海", "A", "单选", "甲库").itemKey
        runBlocking { Repository.scheduleWrongCorrect(listOf(key)) }
        // After one correct answer the entry is no longer due, leaving only the true/false
        // question due.
        assertEquals(1, runBlocking { Repository.dueWrongCount() })
        // With a limit of 1 the quiz draws one question, and it must be the due one.
        val intent = Intent(ctx, QuizActivity::class.java).putExtra("quiz_mode", "wrong").putExtra("limit", 1)
        val quiz = Robolectric.buildActivity(QuizActivity::class.java, intent).setup().get()
        waitUntil("questions") { title(quiz).isNotEmpty() }
        assertEquals("地球是圆的", title(quiz))
    }

    // ---------- J29: favourites ----------

    @Test fun starredQuestionAppearsInFavouritesWithDetailRemoveAndClear() {
        bank("练习题库")
        val quiz = quizFor("练习题库")
        click(quiz, R.id.btn_favorite)
        assertEquals(ctx.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast())
        // The first Next on an unanswered question reveals it, the second moves on, so the second
        // star lands on the multiple-choice question.
        click(quiz, R.id.btn_next) // unanswered → reveal
        click(quiz, R.id.btn_next)
        click(quiz, R.id.btn_favorite)

        val fav = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val rv = fav.findViewById<RecyclerView>(R.id.recycler_favorites)
        waitUntil("favourite rows") { rv.rows().size == 2 }
        assertEquals("共收藏 2 题", fav.findViewById<TextView>(R.id.tv_summary).text.toString())
        val row = rv.row("中国的首都是哪里")!!
        // The row shows the type, the source and the bare answer letter, without the explanation.
        assertTrue(row.texts().containsAll(listOf("单选", "来源：练习题库", "正确答案：A")))
        row.performClick(); idle()
        assertEquals("A. 北京\nB. 上海\nC. 广州\n\n正确答案：A\n解析：北京是首都", latestDialog().message())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)

        // Removing a row updates the list without a confirm dialog.
        row.findViewById<View>(R.id.btn_remove).performClick()
        waitUntil("one left") { rv.rows().size == 1 }
        assertNotNull(rv.row("下列属于水果的是"))

        click(fav, R.id.btn_clear)
        assertEquals("确定删除全部 1 条收藏吗？", latestDialog().message())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("empty") { fav.findViewById<View>(R.id.tv_empty).isShown }
        assertTrue(AppPrefs.getAllFavorites(ctx).isEmpty())
        // Clear is disabled once nothing is left to clear.
        assertFalse(fav.findViewById<View>(R.id.btn_clear).isEnabled)
    }

    // ---------- a captured multi-answer question is quizzed as multiple choice ----------

    @Test fun capturedMultiAnswerQuestionIsQuizzedWithCheckBoxes() {
        // A captured result screen: a numbered question, lettered options, a verdict line and a
        // line giving the correct answer AB.
        val screen = "1. 下列属于水果的是\nA. 苹果\nB. 香蕉\nC. 白菜\n回答错误\n本题正确答案：AB"
        assertEquals(CaptureBankWriter.Outcome.Saved, runBlocking { CaptureBankWriter.capture(ctx, "com.exam.app", screen) })
        val quiz = quizFor(CaptureBankWriter.SOURCE)
        // The type label shows the multiple-choice hint because the captured answer has two
        // letters.
        assertEquals(ctx.getString(R.string.quiz_multi_hint), quiz.findViewById<TextView>(R.id.tv_type).text.toString())
        option(quiz, "A. 苹果").performClick()
        option(quiz, "B. 香蕉").performClick()
        assertTrue(option(quiz, "A. 苹果").isChecked && option(quiz, "B. 香蕉").isChecked)
    }

    // ---------- answer log for a logged-in member ----------

    @Test fun submittedQuizSendsTheAnswerLogForALoggedInMember() {
        // This test starts its own server; finally stops it even when an assertion fails.
        val stub = BackendStub.start()
        try {
            AuthPrefs.setServerUrl(ctx, stub.baseUrl)
            MemberPrefs.setOpenid(ctx, "member-practice")
            MemberPrefs.setLoggedIn(ctx, true)
            bank("练习题库")
            val quiz = quizFor("练习题库")
            option(quiz, "A. 北京").performClick()
            click(quiz, R.id.btn_next)
            // C is a wrong pick for the multiple-choice question, and the true/false question is
            // left unanswered.
            option(quiz, "C. 白菜").performClick()
            click(quiz, R.id.btn_submit)
            // One unanswered question: confirm the submit.
            latestDialog().press(DialogInterface.BUTTON_POSITIVE)
            started(quiz, QuizResultActivity::class.java)
            val log = File(stub.dataDir, "answer_log.jsonl")
            // Two lines are expected, one per answered question, so the unanswered one is not
            // logged.
            waitUntil("answer log") { log.isFile && log.readLines().size == 2 }
            val rows = log.readLines().map { JSONObject(it) }
            // Each line carries the question type and a 1/0 correctness flag: the single choice
            // was right and the multiple choice wrong.
            assertEquals(listOf("single" to 1, "multi" to 0), rows.map { it.getString("q_type") to it.getInt("is_correct") })
            assertTrue(rows.all { it.getString("openid") == "member-practice" && it.getString("bank_source") == "练习题库" })
        } finally {
            stub.stop()
        }
    }
}

/*
 * Tracks the current question and its lookup stage, so that results for an outdated question can
 * be detected. accept builds a Question and moves to WAITING_BANK only when the package, cleaned
 * text, number or bank version changed. startLocal, localFinished, canRequestAi and complete move
 * the stage only for the object that is still current. reset drops the question and sets whether
 * AI may run.
 */
package com.example.floatingqa.service

/**
 * 单条搜题的状态机：题目变化时生成新的 Question，
 * AI 只能在当前题的本地阶段结束后发起。
 */
internal class FloatingSearchSession {
    data class Question(
        val generation: Long,
        val packageName: String,
        val text: String,
        val number: String,
        val bankVersion: Long,
    )

    enum class Stage { WAITING_BANK, LOCAL, OCR, AI, COMPLETE }

    @Volatile var current: Question? = null
        private set
    @Volatile var stage: Stage = Stage.COMPLETE
        private set
    /**
     * Raised by both accept and reset, so each new Question gets a larger value.
     */
    private var generation = 0L
    @Volatile var aiEnabled = false
        private set

    fun accept(pkg: String, raw: String, bankVersion: Long): Question {
        // 包名、清理后文本、题号与题库版本都相同时沿用原问题对象。
        val cleanedText = FloatingQuestionText.clean(raw)
        val qNo = FloatingQuestionText.number(cleanedText)
        val unchanged = current?.takeIf {
            it.packageName == pkg && it.text == cleanedText &&
                it.number == qNo && it.bankVersion == bankVersion
        }
        // Returning the same object keeps isCurrent true for work already running on it.
        if (unchanged != null) return unchanged
        generation += 1
        val q = Question(generation, pkg, cleanedText, qNo, bankVersion)
        current = q
        stage = Stage.WAITING_BANK
        return q
    }

    fun reset(enabled: Boolean) {
        generation += 1
        current = null
        stage = Stage.COMPLETE
        aiEnabled = enabled
    }

    fun startLocal(q: Question): Boolean =
        if (isCurrent(q)) { stage = Stage.LOCAL; true } else false

    enum class Next { STALE, ANSWER, OCR, AI, LOCAL_MISS }

    /**
     * An answer outranks OCR, and OCR outranks AI. Because the stage must be LOCAL, a second call
     * for the same question returns STALE.
     */
    fun localFinished(q: Question, hasAnswer: Boolean, needsOcr: Boolean): Next = when {
        !isCurrent(q) || stage != Stage.LOCAL -> Next.STALE
        hasAnswer -> { stage = Stage.COMPLETE; Next.ANSWER }
        needsOcr -> { stage = Stage.OCR; Next.OCR }
        aiEnabled -> { stage = Stage.AI; Next.AI }
        else -> { stage = Stage.COMPLETE; Next.LOCAL_MISS }
    }

    fun canRequestAi(q: Question): Boolean =
        isCurrent(q) && aiEnabled && stage == Stage.AI

    fun complete(q: Question): Boolean =
        if (isCurrent(q)) { stage = Stage.COMPLETE; true } else false

    /**
     * Compares references, so only the exact object that accept returned counts as current.
     */
    fun isCurrent(q: Question): Boolean = current === q
}

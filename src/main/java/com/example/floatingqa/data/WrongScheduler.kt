package com.example.floatingqa.data

/**
 * 错题本间隔重复调度器（纯函数，无状态、无 IO）。
 *
 * 由该题最近一次作答结果决定下次复习时间：做对了间隔翻倍（封顶 [MAX_INTERVAL_DAYS]），
 * 做错了打回 [RELAPSE_INTERVAL_DAYS] 天。
 *
 * 本对象只算下一个状态与时间，不直接写库。
 */
object WrongScheduler {

    /**
     * Declared as Long so that next * DAY_MS is computed in Long. A 30-day interval is
     * 2,592,000,000 ms, which is larger than the Int maximum.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** 下一次最大间隔（天）：熟悉度指数增长上限。 */
    const val MAX_INTERVAL_DAYS = 30

    /** 做错后打回的间隔（天）。 */
    const val RELAPSE_INTERVAL_DAYS = 1

    /** 最近一次作答结果：无。 */
    const val RESULT_NONE = 0

    /** 最近一次作答结果：做对。 */
    const val RESULT_RIGHT = 1

    /** 最近一次作答结果：做错。 */
    const val RESULT_WRONG = 2

    /**
     * 下一次间隔（天）：对正常题做熟悉度指数增长（×2），封顶 [MAX_INTERVAL_DAYS]。
     * prev<=0（新题首次掌握）得 1 天。做错不走此函数，
     * 直接固定 [RELAPSE_INTERVAL_DAYS]。
     */
    fun nextIntervalDays(prev: Int): Int {
        // An interval of 0 (a row never scheduled) gives 1 day. Later correct answers give 2, 4,
        // 8 and 16 days.
        val next = if (prev <= 0) 1 else prev * 2
        // 16 doubles to 32, which is capped to 30. From then on, 30 doubles to 60 and is capped
        // back to 30.
        return next.coerceAtMost(MAX_INTERVAL_DAYS)
    }

    /** 新条目的初始调度：立刻到期（即刻出现在到期列表），记为做错。 */
    fun newEntry(item: WrongItem, now: Long): WrongItem = item.copy(
        dueAt = now,
        intervalDays = RELAPSE_INTERVAL_DAYS,
        lapses = 0,
        lastResult = RESULT_WRONG
    )

    /** 做错：间隔打回 [RELAPSE_INTERVAL_DAYS]，遗忘次数 +1。 */
    fun applyWrong(item: WrongItem, now: Long): WrongItem = item.copy(
        intervalDays = RELAPSE_INTERVAL_DAYS,
        dueAt = now + RELAPSE_INTERVAL_DAYS * DAY_MS,
        lapses = item.lapses + 1,
        lastResult = RESULT_WRONG
    )

    /** 做对：间隔按 [nextIntervalDays] 递增。 */
    fun applyCorrect(item: WrongItem, now: Long): WrongItem {
        // After a wrong answer the interval is 1, so the next correct answer yields 2 days rather
        // than restarting from 1.
        val next = nextIntervalDays(item.intervalDays)
        return item.copy(
            intervalDays = next,
            dueAt = now + next * DAY_MS,
            lastResult = RESULT_RIGHT
        )
    }

    /** 条目到期判定：下次复习时间已到（含边界）即为到期。 */
    fun isDue(dueAt: Long, now: Long): Boolean = dueAt <= now
}

package com.example.floatingqa.data

import java.security.MessageDigest

object WrongBook {
    /**
     * Pure dedupe key: MD5 hex of title, source and options joined by [KEY_SEP].
     * `options` is joined as-is (null → empty string).
     */
    fun keyOf(title: String, source: String, options: String?): String {
        // Null and empty options yield the same key.
        val s = options ?: ""
        // The separator keeps "ab"+"c" distinct from "a"+"bc" unless a field itself contains it.
        val joined = "$title$KEY_SEP$source$KEY_SEP$s"
        val digest = MessageDigest.getInstance("MD5").digest(joined.toByteArray())
        // 16 digest bytes become 32 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Pure merge of a new record against an existing item.
     * - existing == null → return incoming.toItem(now)
     * - existing != null → increment wrongCount, update lastWrongAt, overwrite
     *   answer/type, keep source from existing, keep options from existing
     *   if incoming.options is null.
     */
    fun merge(existing: WrongItem?, incoming: WrongRecord, now: Long): WrongItem {
        if (existing == null) return incoming.toItem(now)
        // id, itemKey, title, source and the scheduling fields carry over unchanged.
        return existing.copy(
            options = incoming.options ?: existing.options,
            answer = incoming.answer,
            type = incoming.type,
            wrongCount = existing.wrongCount + 1,
            lastWrongAt = now
        )
    }

    /**
     * 错题本作答的自动移除规则：仅在两格开关均开启且作答正确、key 非空白时命中。
     *
     * @param fromWrongBook 本次作答是否来自错题本覆盖层
     * @param autoRemove    用户是否开启「作答成功自动移除」
     * @param results       每项命中结果的 (itemKey, isCorrect)
     * @return 应从错题本删除的 key 列表；任一开关为 off 时恒为空
     */
    fun solvedKeys(
        fromWrongBook: Boolean,
        autoRemove: Boolean,
        results: List<Pair<String, Boolean>>
    ): List<String> {
        if (!fromWrongBook || !autoRemove) return emptyList()
        // Duplicate keys in results are kept, not collapsed.
        return results.filter { it.second && it.first.isNotBlank() }.map { it.first }
    }

    private const val KEY_SEP = "\u0001"
}

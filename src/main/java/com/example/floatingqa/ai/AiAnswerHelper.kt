/*
 * Decides whether captured text is worth an AI answer or looks like an exam question, and caches
 * AI answers in the database. Lookups and saves both use cacheKey, so text that differs only in
 * whitespace shares one entry. An entry is served for seven days after it is created. Older
 * entries are ignored on lookup and pruned on each save. The blocking wrappers run the suspend
 * calls on the IO dispatcher.
 */
package com.example.floatingqa.ai

import android.content.Context
import com.example.floatingqa.data.AiAnswerCache
import com.example.floatingqa.data.QADatabase
import com.example.floatingqa.match.Matcher
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object AiAnswerHelper {

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000

    fun isWorthwhile(rawText: String): Boolean {
        val normalized = Matcher.normalize(rawText)
        // Length is measured after Matcher.normalize, but the CJK test below scans the raw text.
        if (normalized.length < 8) return false
        // CJK Unified Ideographs block
        val hasCjk = rawText.any { it.code in 0x4E00..0x9FFF }
        // Requires a run of two or more ASCII letters, so a lone letter such as "A" does not
        // count.
        val hasLatin = Regex("[a-zA-Z]{2,}").containsMatchIn(normalized)
        return hasCjk || hasLatin
    }

    fun looksLikeQuestion(rawText: String): Boolean {
        if (rawText.isBlank()) return false
        if (TYPE_TAG_RE.containsMatchIn(rawText)) return true
        if (BLANK_RE.containsMatchIn(rawText)) return true
        if (TRUE_FALSE_RE.containsMatchIn(rawText)) return true
        // At least three distinct standalone option letters suggest a multiple-choice question
        val optionLabels = OPTION_LETTER_RE.findAll(rawText)
            .map { it.value }
            .toSet()
        // For example, "A. x B. y C. z" yields {A, B, C}, size 3, so it returns true; a repeated
        // letter counts once.
        return optionLabels.size >= 3
    }

    private val TYPE_TAG_RE = Regex("[（(]\\s*(单选|多选|判断|不定项)[^）)]{0,8}[）)]")
    private val BLANK_RE = Regex("[（(]\\s{1,8}[）)]")
    /**
     * The lookarounds skip letters that touch other ASCII letters, so the "A" in "Apple" does not
     * match.
     */
    private val OPTION_LETTER_RE = Regex("(?<![A-Za-z])[A-D](?![A-Za-z])")
    private val TRUE_FALSE_RE = Regex("[对错][\\s、,，]{0,3}[对错]")

    suspend fun lookupCache(
        context: Context,
        rawText: String
    ): AiAnswerCache? {
        val db = QADatabase.get(context)
        val cutoff = System.currentTimeMillis() - TTL_MS
        val item = db.aiDao().getByKey(cacheKey(rawText)) ?: return null
        // A stale row yields null but stays stored until saveCache prunes it.
        return if (item.createdAt >= cutoff) item else null
    }

    suspend fun saveCache(
        context: Context,
        rawText: String,
        answer: String,
        provider: String
    ) {
        val db = QADatabase.get(context)
        val now = System.currentTimeMillis()
        val normalizedQuestion = normalizeCacheText(rawText)
        // Failures are discarded, and the prune still runs after a failed upsert.
        runCatching {
            db.aiDao().upsert(
                AiAnswerCache(
                    keyHash = cacheKey(rawText),
                    questionNorm = normalizedQuestion,
                    answer = answer,
                    provider = provider,
                    createdAt = now
                )
            )
        }
        runCatching {
            db.aiDao().pruneOlderThan(now - TTL_MS)
        }
    }

    /**
     * Blocks the calling thread until the IO work completes.
     */
    fun lookupCacheBlocking(context: Context, rawText: String): AiAnswerCache? =
        runBlocking(Dispatchers.IO) { lookupCache(context, rawText) }

    fun saveCacheBlocking(context: Context, rawText: String, answer: String, provider: String) {
        runBlocking(Dispatchers.IO) {
            saveCache(context, rawText, answer, provider)
        }
    }

    private fun cacheKey(rawText: String): String {
        val normalizedQuestion = normalizeCacheText(rawText)
        // The prefix is part of the hashed input, so changing it changes every key and leaves
        // existing rows unreachable.
        return sha256("exact-v2|$normalizedQuestion")
    }

    private fun normalizeCacheText(rawText: String): String {
        return rawText
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}

/*
 * Runs one AI answer request for an OCR result inside PhotoAnswerActivity, checking the local
 * cache, then connectivity, then the backend base before calling BackendClient.aiAnswer. Every
 * outcome reaches the UI on the main dispatcher, and cached or backend answers are shown only
 * while session still equals aiSession.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.R
import com.example.floatingqa.ai.AiAnswerHelper
import com.example.floatingqa.net.BackendClient
import com.example.floatingqa.util.NetworkStateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** AI query for an OCR result (cache hit / offline / missing backend / network). See [PhotoAnswerActivity]. */
internal suspend fun PhotoAnswerActivity.queryAiForAnswerTask(
    imageB64: String?,
    result: BackendClient.OcrResult,
    session: Int,
    base: String,
    question: String,
    openid: String,
) {
    // The cache is consulted only for text-only queries; with an image attached, cached stays null
    // and the flow goes on to the network.
    val cached = if (imageB64 == null) AiAnswerHelper.lookupCache(this, result.rawText) else null
    if (cached != null) {
        if (session == aiSession) {
            withContext(Dispatchers.Main) { showCachedAnswer(cached, question) }
        }
        return
    }
    if (!NetworkStateManager.isOnline(this)) {
        withContext(Dispatchers.Main) { showOfflineStatus() }
        return
    }
    if (base.isBlank()) {
        withContext(Dispatchers.Main) { showStatusMessage(getString(R.string.photo_answer_no_server)) }
        return
    }
    withContext(Dispatchers.Main) { showQueryingStatus() }
    // Any failure while querying, caching or showing the answer reports the AI as unavailable.
    try {
        val ans = BackendClient.aiAnswer(
            base, question, openid, AI_OWNER,
            { session != aiSession },
            imageB64,
        )
        when {
            ans == null -> if (session == aiSession) withContext(Dispatchers.Main) { binding.tvStatus.text = getString(R.string.ai_unavailable) }
            // A non-null answer for a session that no longer matches is ignored.
            session != aiSession -> Unit
            !ans.ok || ans.answer.isBlank() -> {
                // A failure message containing 次数 selects the limit text; any other failure or a
                // blank answer gets the generic unavailable text.
                val msg = if (ans.msg.contains("次数")) R.string.ai_limit else R.string.ai_unavailable
                withContext(Dispatchers.Main) { showStatusMessage(getString(msg)) }
            }
            else -> {
                // The label falls back from model to provider to the literal "ai"; for example,
                // model "" with provider "p" gives "p".
                val model = ans.model.ifBlank { ans.provider.ifBlank { "ai" } }
                // Keyed by OCR text alone, so an answer that also saw the image is not cached.
                if (imageB64 == null) AiAnswerHelper.saveCache(this, result.rawText, ans.answer, model)
                withContext(Dispatchers.Main) { showAiAnswer(ans, model, question) }
            }
        }
    } catch (e: Throwable) {
        if (session == aiSession) withContext(Dispatchers.Main) { binding.tvStatus.text = getString(R.string.ai_unavailable) }
    }
}

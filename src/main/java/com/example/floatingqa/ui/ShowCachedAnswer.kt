package com.example.floatingqa.ui

import com.example.floatingqa.data.AiAnswerCache

// Replays a previously cached AI answer in the same format as a fresh model
// response, including the provider used.
internal fun PhotoAnswerActivity.showCachedAnswer(cached: AiAnswerCache, question: String) {
    // Uses the same done status as fresh answers, so both look alike.
    showAiCard(cached.answer, aiDoneStatus(), cached.provider, question)
}

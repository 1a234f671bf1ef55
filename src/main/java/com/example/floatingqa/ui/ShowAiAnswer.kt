package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

// Renders a fresh successful model response in the shared AI card format.
internal fun PhotoAnswerActivity.showAiAnswer(
    ai: BackendClient.AiAnswer,
    aiModel: String,
    question: String,
) {
    // aiModel fills the slot that cached answers fill with their provider.
    showAiCard(ai.answer, aiDoneStatus(), aiModel, question)
}

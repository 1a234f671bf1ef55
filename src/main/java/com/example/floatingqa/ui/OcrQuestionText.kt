/*
 * Function object that maps an OCR question to its text field.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

object OcrQuestionText : (BackendClient.OcrQuestion) -> CharSequence {
    override fun invoke(question: BackendClient.OcrQuestion) = question.text
}

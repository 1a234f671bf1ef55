/*
 * Uploads the JPEG for OCR on the invoking thread, then on the UI thread reports a failure or
 * passes the result to matchAndShow; every branch ends with finishRound.
 */
package com.example.floatingqa.ui

import com.example.floatingqa.net.BackendClient

/** 上传图片到服务器OCR识别，成功后匹配并展示结果 */
private class MatchUploadAction(
    private val baseUrl: String,
    private val jpeg: ByteArray,
    private val activity: PhotoAnswerActivity,
    private val startedAt: Long
) : () -> Unit {
    override fun invoke() {
        val ocr = BackendClient.ocrUpload(baseUrl, jpeg)
        activity.runOnUiThread {
            when {
                ocr == null -> { activity.binding.tvStatus.text = "网络错误，请重试"; activity.finishRound() }
                // Only the first 12 characters of the server message appear in the status line.
                !ocr.ok -> { activity.binding.tvStatus.text = "识别失败(${ocr.msg.take(12)})，请重拍"; activity.finishRound() }
                else -> { activity.matchAndShow(ocr, jpeg, startedAt); activity.finishRound() }
            }
        }
    }
}

/*
 * Handles the result of one camera capture on the answer screen. On success the saved file is read
 * into memory and deleted. Auto captures are compared with the hash of the last uploaded frame.
 * The bytes are then downscaled off the main thread and passed to uploadAndMatch with the round's
 * start time. Each early exit and the error path call finishRound on the UI thread.
 */
package com.example.floatingqa.ui

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ImageCapture.OnImageSavedCallback adapter for the answer screen. Reads the
// captured file, deletes it immediately, gates auto-shots with the image hash,
// downsamples, then uploads for matching.
class PhotoAnswerCaptureCallback(
    private val file: File,
    private val activity: PhotoAnswerActivity,
    private val manual: Boolean,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        val imageBytes: ByteArray = try {
            file.readBytes().also { file.delete() }   // drop the temp file once read
        } catch (e: Exception) {
            Log.e("PhotoAnswer", "读取拍照结果失败", e)
            file.delete()
            activity.runOnUiThread {
                activity.binding.tvStatus.text = "读取照片失败，请重拍"
                activity.finishRound()
            }
            return
        }
        // Auto-shots: skip re-uploading unchanged frames (image hash gate).
        if (!manual) {
            val hash = activity.imageHash(imageBytes)
            // A Hamming distance under 10 from the stored hash counts as unchanged. lastHash is
            // replaced only when a frame passes, so slow drift is measured against the last
            // uploaded frame.
            if (activity.hasLastHash && activity.hamming(hash, activity.lastHash) < 10) {
                activity.runOnUiThread {
                    activity.binding.tvStatus.text = "自动识别中…（画面未变化）"
                    activity.finishRound()
                }
                return
            }
            activity.lastHash = hash
            activity.hasLastHash = true
        }
        Log.d("PhotoAnswer", "拍照完成 ${imageBytes.size} bytes，manual=$manual")
        activity.runOnUiThread { activity.binding.tvStatus.text = "识别中…" }
        activity.lifecycleScope.launch {
            val upload = try {
                // If downscaling throws any Throwable, the full-size bytes are used instead, so
                // the round still uploads.
                withContext(Dispatchers.Default) { activity.downscale(imageBytes, 640, 60) }
            } catch (e: Throwable) {
                Log.w("PhotoAnswer", "压缩失败，改用原图", e)
                imageBytes
            }
            // The activity may have closed while downscaling. finishRound still runs so the round
            // is closed without uploading.
            if (activity.isFinishing || activity.isDestroyed) { activity.finishRound(); return@launch }
            activity.uploadAndMatch(upload, activity.roundStartMs)
        }
    }

    override fun onError(exc: ImageCaptureException) {
        Log.e("PhotoAnswer", "拍照失败", exc)
        file.delete()
        activity.runOnUiThread {
            activity.binding.tvStatus.text = "拍照失败，请重试"
            activity.finishRound()
        }
    }
}

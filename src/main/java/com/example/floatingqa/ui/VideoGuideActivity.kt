/*
 * Streams one tutorial video from the configured server address, with loading, error and retry
 * states. onCreate wires the listeners and calls load, which shows the spinner and sets the URI.
 * The VideoView then calls either the prepared listener, which resizes the view to the video's
 * aspect ratio and starts playback, or the error listener, which shows the error panel. From that
 * panel, retry calls load again. onPause pauses playback, and onDestroy stops it.
 */
package com.example.floatingqa.ui

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import com.example.floatingqa.databinding.ActivityVideoGuideBinding
import com.example.floatingqa.util.AuthPrefs

/**
 * 视频教程页：播放服务器上的 {serverUrl}/videos/how-to-use.mp4。
 */
class VideoGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVideoGuideBinding

    private val videoPath = "/videos/how-to-use.mp4"
    private val videoUrl: String by lazy {
        AuthPrefs.getServerUrl(this).trimEnd('/') + videoPath
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRetry.setOnClickListener { load() }

        // 保持亮屏观看教程。
        binding.videoView.keepScreenOn = true

        // Anchoring the controller to the VideoView places the play, pause and seek overlay over
        // the video.
        val controller = MediaController(this)
        controller.setAnchorView(binding.videoView)
        binding.videoView.setMediaController(controller)

        binding.videoView.setOnPreparedListener { mp ->
            Log.i(TAG, "prepared ${mp.videoWidth}x${mp.videoHeight} dur=${mp.duration} url=$videoUrl")
            fitVideo(mp.videoWidth, mp.videoHeight)
            showLoading(false)
            binding.videoView.start()
        }
        binding.videoView.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "MediaPlayer error what=$what extra=$extra url=$videoUrl")
            showError()
            // Returning true marks the error as handled, so VideoView skips its own default error
            // dialog.
            true
        }
        binding.videoView.setOnCompletionListener {
            // 不自动重播。
        }

        load()
    }

    private fun load() {
        // showLoading also hides the error panel, so a retry moves the screen from the error state
        // back to loading.
        showLoading(true)
        binding.videoView.setVideoURI(Uri.parse(videoUrl))
    }

    /**
     * VideoView 默认铺满容器，竖屏下宽视频会被拉伸变形。按比例把 VideoView
     * 缩成正好落在容器内（竖屏居中字母箱），等价于 FIT_CENTER。
     */
    private fun fitVideo(vw: Int, vh: Int) {
        if (vw <= 0 || vh <= 0) return
        val container = binding.videoContainer
        // Each posted call checks the size again, so the resize waits until the container has a
        // positive measured width and height.
        if (container.width <= 0 || container.height <= 0) {
            // 布局尚未 measure 完，等一帧再算。
            container.post { fitVideo(vw, vh) }
            return
        }
        // The smaller ratio keeps both sides inside the container. For a 1080x1920 container and a
        // 1920x1080 video, scale is min(0.5625, 1.78) = 0.5625, which gives 1080x607 centred.
        val scale = minOf(
            container.width / vw.toFloat(),
            container.height / vh.toFloat()
        )
        val lp = FrameLayout.LayoutParams(
            (vw * scale).toInt(),
            (vh * scale).toInt(),
            Gravity.CENTER
        )
        binding.videoView.layoutParams = lp
    }

    private fun showLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.tvLoading.visibility = if (loading) View.VISIBLE else View.GONE
        binding.llError.visibility = View.GONE
    }

    private fun showError() {
        binding.progress.visibility = View.GONE
        binding.tvLoading.visibility = View.GONE
        binding.llError.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        if (binding.videoView.isPlaying) binding.videoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This ends playback and releases the underlying player when the screen is destroyed.
        binding.videoView.stopPlayback()
    }

    private companion object {
        const val TAG = "VideoGuide"
    }
}

/*
 * Loads an image from a URL into an ImageView, checking two small LRU caches first and otherwise
 * downloading and decoding on a fresh background thread. Bytes starting with the ASCII text "GIF"
 * are decoded as a Movie and shown through a drawable that keeps scheduling its own redraws.
 * Anything else, including a GIF that fails to decode, is measured, downsampled by a power of two
 * and decoded as RGB_565. Every view update is run on the main looper. A non-null token is
 * compared by identity with the view's tag, so results for a view that has since been rebound are
 * dropped.
 */
package com.example.floatingqa.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/**
 * ImageLoader：异步下载并缓存图片，同时支持静态图 + GIF 动画。
 *
 * 图片解码尺寸感知 + 原生 GIF 播放：
 * - 静态图先读尺寸算 inSampleSize，再按 maxSide 限长边解码为 RGB_565
 * - GIF 走原生 [Movie] 解码，
 *   由自定义 [GifMovieDrawable] 按实际时长循环播放
 *
 * - maxSide：长边限制像素，默认 1280
 * - token：调用方传触点作防重用 tag，传 null 跳过校验
 */
object ImageLoader {

    private const val TAG = "ImageLoader"

    // 静态图缓存最多保留的条数
    private const val MAX_CACHED = 12
    private const val DEFAULT_MAX_SIDE = 1280

    // 静态图缓存：URL -> Bitmap，LRU 容量由 MAX_CACHED 控
    private val memCache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        // The constructor's access-order flag makes every get move the entry to the end, so the
        // entry evicted after a put is the least recently used; the thirteenth distinct URL pushes
        // one out.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean = size > MAX_CACHED
    }

    // GIF 缓存：URL -> Movie，LRU 容量 4
    private val gifCache = object : LinkedHashMap<String, Movie>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Movie>?): Boolean = size > 4
    }

    /**
     * Locking matters even for reads, because an access-ordered LinkedHashMap reorders itself on
     * get while worker threads may be inserting.
     */
    private fun peek(url: String): Bitmap? = synchronized(memCache) { memCache[url] }
    private fun cache(url: String, bmp: Bitmap) = synchronized(memCache) { memCache[url] = bmp }

    private fun peekGif(url: String): Movie? = synchronized(gifCache) { gifCache[url] }
    private fun cacheGif(url: String, m: Movie) = synchronized(gifCache) { gifCache[url] = m }

    /**
     * 异步加载图片到 imageView；命中缓存则直接设置。
     *
     * @param token 防重用 tag；null 跳过校验
     * @param maxSide 长边像素上限；
     */
    fun load(url: String, imageView: ImageView, maxSide: Int = DEFAULT_MAX_SIDE, token: Any? = null) {
        // A cache hit is still checked against the token, so a view whose tag has moved on to
        // another token is left untouched.
        peek(url)?.let { hit ->
            if (stale(imageView, token)) return
            onMain { imageView.setImageBitmap(hit) }
            return
        }
        // 命中 GIF 缓存：直接装原生动画 drawable，跳过 IO + 解码
        peekGif(url)?.let { hit ->
            if (stale(imageView, token)) return
            onMain { imageView.setImageDrawable(GifMovieDrawable(hit)) }
            return
        }
        // Each miss starts its own thread, so two concurrent loads of one URL both download and
        // the later put overwrites the earlier entry.
        Thread {
            try {
                // 先一次性读进内存（GIF 解码接口要求 ByteArray；静态图也用同一份避免二次 IO）
                val bytes = download(url) ?: return@Thread
                // Only the first three bytes are checked, so any body starting with those
                // characters is tried as a GIF first.
                val isGif = bytes.size >= 3 && String(bytes, 0, 3, Charsets.US_ASCII) == "GIF"

                if (isGif) {
                    // GIF 实际时长由 [GifMovieDrawable] 按 duration 循环；解码失败时按静态图处理
                    val movie = Movie.decodeByteArray(bytes, 0, bytes.size)
                    // A null or zero-width Movie does not end the thread; control falls through to
                    // the static decode of the same bytes.
                    if (movie != null && movie.width() > 0) {
                        cacheGif(url, movie)
                        onMain {
                            if (!stale(imageView, token)) {
                                imageView.setImageDrawable(GifMovieDrawable(movie))
                            }
                        }
                        return@Thread
                    }
                }

                // 静态图：先量尺寸算 inSampleSize，再按 maxSide 长边解码为 RGB_565
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // If the bounds pass fails, outWidth and outHeight stay negative. Clamping them to
                // 1 keeps the loop below finite, and the real decode then returns null and ends
                // the thread quietly.
                val w = bounds.outWidth.coerceAtLeast(1)
                val h = bounds.outHeight.coerceAtLeast(1)
                val longSide = maxOf(w, h)
                // inSampleSize 是 2 的幂，用于按比例降采样
                var sample = 1
                // Example: a 4000x3000 image with maxSide 1280 gives 4000, then 2000, then 1000,
                // so sample is 4. The decoded size is about 1000x750.
                while (longSide / sample > maxSide) sample *= 2

                Log.d(TAG, "load url=$url size=${w}x${h} sample=$sample maxSide=$maxSide")
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // 不保留 alpha，比 ARGB_8888 节省一半内存
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?: return@Thread
                cache(url, bmp)
                onMain {
                    if (!stale(imageView, token)) imageView.setImageBitmap(bmp)
                }
            } catch (e: Exception) {
                Log.w(TAG, "load failed url=$url: ${e.message}")
            }
        }.start()
    }

    /**
     * Reads the whole response body into memory, waiting up to 10 s to connect and 15 s between
     * reads.
     */
    private fun download(url: String): ByteArray? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            doInput = true
        }
        conn.connect()
        // HttpURLConnection throws on error responses here, and load() catches it and logs; the
        // connection is released either way.
        return try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    }

    private fun stale(imageView: ImageView, token: Any?): Boolean =
        token != null && imageView.tag !== token

    private fun onMain(block: () -> Unit) {
        // Cache hits called from the main thread apply at once; worker-thread results are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * 用 Movie 实现的 GIF 播放 Drawable：每帧按当前时间戳对 duration 取模算出 Movie 时点再 draw，
     * 自托管 ~33ms 周期的重绘，实现循环播放。
     */
    private class GifMovieDrawable(private val movie: Movie) : Drawable(), Runnable {
        private var started = false

        /**
         * 重绘间隔，约 30fps
         */
        private val frameDelayMs = 33L

        override fun draw(canvas: Canvas) {
            val now = SystemClock.uptimeMillis()
            if (!started) started = true

            // duration 可能为 0（少数损坏 GIF），避免除零
            val dur = movie.duration().coerceAtLeast(1)
            // Example: uptime 10500 ms with a 2000 ms GIF sets the movie to 500 ms, so playback
            // loops from process uptime rather than from the first draw.
            movie.setTime((now % dur).toInt())

            val bounds = bounds
            canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())

            // 等价于 CENTER_CROP：把 Movie 按比例 scale 到 bound 至少一边对齐、另一边超出被裁
            val mw = movie.width().toFloat().coerceAtLeast(1f)
            val mh = movie.height().toFloat().coerceAtLeast(1f)
            // Example: 300x200 bounds and a 100x100 movie give scale 3. Then dx is 0 and dy is
            // about -16.7, cropping the top and bottom evenly.
            val scale = maxOf(bounds.width() / mw, bounds.height() / mh)
            canvas.scale(scale, scale)
            // 居中：scale 后把超出部分的一半向左上偏移
            val dx = (bounds.width() / scale - mw) / 2f
            val dy = (bounds.height() / scale - mh) / 2f
            movie.draw(canvas, dx, dy)
            canvas.restore()

            // Each draw queues run(), which invalidates and causes the next draw, so animation
            // continues only while the host keeps drawing this drawable.
            scheduleSelf(this, now + frameDelayMs)
        }

        override fun run() {
            invalidateSelf()
        }

        /**
         * Alpha and color filters are ignored, so the frames are always drawn unchanged.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}

/*
 * Fetches the ad list for each named position from the server over HTTP and parses the JSON into
 * Ad objects. The last successful list per position is kept in a concurrent map. Every failure
 * path in fetch falls back to that map, and getCached reads it without any network call.
 * absoluteUrl turns relative image or video paths into full URLs. reportClick posts a click on its
 * own daemon thread and ignores the outcome.
 */
package com.example.floatingqa.net

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AdManager {

    // 每个位置独立缓存
    private val cache: MutableMap<String, List<Ad>> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Runs on the IO dispatcher. A non-200 status, "ok" being false, or any exception returns the
     * cached list for this position, or an empty list if there is none, so callers never receive
     * an error.
     */
    suspend fun fetch(serverUrl: String, position: String): List<Ad> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = "$serverUrl/api/app/ads?position=$position"
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            if (conn.responseCode != 200) {
                conn.disconnect()
                return@withContext cache[position] ?: emptyList()
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) {
                return@withContext cache[position] ?: emptyList()
            }
            // A missing "data" array yields an empty list, which still replaces the cache below.
            val arr = json.optJSONArray("data") ?: JSONArray()
            val list = mutableListOf<Ad>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(Ad(
                    id = o.optInt("id", 0),
                    position = o.optString("position", ""),
                    title = o.optString("title", ""),
                    // An explicit JSON null reads as "", not as the text "null".
                    imageUrl = if (o.isNull("image_url")) "" else o.optString("image_url", ""),
                    videoUrl = if (o.isNull("video_url")) "" else o.optString("video_url", ""),
                    targetUrl = if (o.isNull("target_url")) "" else o.optString("target_url", ""),
                    sortOrder = o.optInt("sort_order", 0)
                ))
            }
            // Only a fully parsed response reaches this line, so an empty server list clears
            // earlier ads for this position.
            cache[position] = list
            list
        } catch (e: Exception) {
            Log.e("AdManager", "fetch $position failed: ${e.message}")
            conn?.disconnect()
            cache[position] ?: emptyList()
        }
    }

    fun getCached(position: String): List<Ad> = cache[position] ?: emptyList()

    /** 相对路径补上 serverUrl，已含 http(s) 的原样返回 */
    fun absoluteUrl(serverUrl: String, path: String): String {
        if (path.isBlank()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return serverUrl.trimEnd('/') + path
    }

    /** 上报广告点击（后台非阻塞，失败忽略） */
    fun reportClick(serverUrl: String, adId: Int) {
        val t = Thread { postClick(serverUrl, adId) }
        // As a daemon, this thread never keeps the process alive. Each call starts a fresh thread.
        t.isDaemon = true
        t.start()
    }

    private fun postClick(serverUrl: String, adId: Int) {
        try {
            val conn = URL("$serverUrl/api/app/adClick").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use {
                it.write("""{"ad_id":$adId}""".toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode makes the request complete, but the status value is discarded.
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) {}
    }
}

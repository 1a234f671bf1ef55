package com.example.floatingqa.ui

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.example.floatingqa.R
import com.example.floatingqa.databinding.ActivityShareBinding

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 分享海报页（我的 → 分享）：显示海报 poster_shot，可保存到相册或通过系统分享面板发给朋友。
 */
class ShareActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShareBinding
    private var poster: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { savePoster() }
        binding.btnShare.setOnClickListener { sharePoster() }
        renderPoster()
    }

    /** 把海报图绘成位图显示；保存与分享都用这张位图。 */
    private fun renderPoster() {
        binding.progress.visibility = View.VISIBLE
        poster = try {
            val d = ContextCompat.getDrawable(this, R.drawable.poster_shot)!!
            Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888).also {
                d.setBounds(0, 0, it.width, it.height)
                d.draw(Canvas(it))
            }
        } catch (e: Exception) {
            Log.w(TAG, "海报生成失败", e)
            null
        }
        binding.progress.visibility = View.GONE
        if (poster != null) binding.ivPoster.setImageBitmap(poster)
        else Toast.makeText(this, R.string.poster_failed, Toast.LENGTH_SHORT).show()
        binding.btnSave.isEnabled = poster != null
        binding.btnShare.isEnabled = poster != null
    }

    /** 写入系统相册（Pictures/木木答题），IO 线程完成后提示结果。 */
    private fun savePoster() {
        val bmp = poster ?: return
        binding.btnSave.isEnabled = false
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, "floatingqa_poster_${System.currentTimeMillis()}.png")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/木木答题")
                        }
                    }
                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                    contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }.onFailure { Log.w(TAG, "保存海报失败", it) }.getOrDefault(false)
            }
            binding.progress.visibility = View.GONE
            binding.btnSave.isEnabled = true
            Toast.makeText(this@ShareActivity, if (ok) R.string.poster_saved else R.string.poster_save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** 海报写到缓存目录，经 FileProvider 交给系统分享面板。 */
    private fun sharePoster() {
        val bmp = poster ?: return
        try {
            val file = File(cacheDir, "share_poster.png")
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, getString(R.string.poster_chooser)))
        } catch (e: Exception) {
            Log.w(TAG, "分享海报失败", e)
            Toast.makeText(this, R.string.poster_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        const val TAG = "SharePoster"
    }
}

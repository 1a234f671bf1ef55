/*
 * Maps each emission of the downloader's state flow onto the update dialog's widgets, so the
 * widgets always reflect the latest state. Collection ends only when the calling coroutine is
 * cancelled. A Done state becomes an install only after checking
 * UpdateDownloader.lastLaunchedInstall. Failed routes back into the activity's download entry
 * point.
 */
package com.example.floatingqa.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.floatingqa.R
import com.example.floatingqa.util.UpdateDownloader
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.StateFlow

/**
 * 把 [state] 流映射到进度条 / 百分比 / 提示 / 按钮；StateFlow 的 collect 不会自行返回。
 *
 * - Running：显示下载进度，隐藏按钮、清空点击监听
 * - Done：UI 显示"100%"，并把安装交给 [MainActivity.launchInstallIfNeeded]；
 *   若上次已为同一文件拉起过安装，则提示 update_install_cancelled 并给出 update_action_install_now 按钮重新触发
 * - Failed：UI 露出错误原因 + update_action_retry，点击重启下载流程
 *
 * 该函数是 MainActivity.attachUpdateProgressUi 内部的 collect 体。
 */
internal suspend fun collectUpdateProgress(
    activity: MainActivity,
    state: StateFlow<UpdateDownloader.State>,
    progressBar: ProgressBar,
    tvPercent: TextView,
    tvSize: TextView,
    tvHint: TextView,
    btnAction: MaterialButton,
) {
    state.collect { s ->
        when (s) {
            is UpdateDownloader.State.Running -> {
                // Multiplying before dividing keeps integer precision: 5,242,880 of 10,485,760
                // bytes gives 524,288,000 / 10,485,760 = 50. Partial percents truncate, and a
                // total of zero or less shows 0.
                val pct = if (s.total > 0) (s.downloaded * 100 / s.total).toInt() else 0
                progressBar.progress = pct
                tvPercent.text = "$pct%"
                // Byte counts are divided by 1024 twice and printed with one decimal, e.g.
                // 5,242,880 bytes becomes "5.0MB".
                tvSize.text = activity.getString(
                    R.string.update_progress_size,
                    "%.1fMB".format(s.downloaded / 1024.0 / 1024.0),
                    "%.1fMB".format(s.total / 1024.0 / 1024.0),
                )
                tvHint.text = activity.getString(R.string.update_progress_force_hint)
                btnAction.visibility = View.GONE
                // Removes any retry or install listener set by an earlier Failed or Done state, so
                // a hidden button cannot trigger it.
                btnAction.setOnClickListener(null)
            }
            is UpdateDownloader.State.Done -> {
                progressBar.progress = 100
                tvPercent.text = "100%"
                val marker = UpdateDownloader.lastLaunchedInstall
                // The marker's first element is compared with this file's path. A match means an
                // install was already launched for it, so a repeated Done waits for the user
                // instead of relaunching.
                if (marker?.first == s.path) {
                    // 已为该文件拉起过安装页——给按钮让用户重新触发
                    tvHint.text = activity.getString(R.string.update_install_cancelled)
                    btnAction.visibility = View.VISIBLE
                    btnAction.text = activity.getString(R.string.update_action_install_now)
                    btnAction.setOnClickListener {
                        // Clears the marker for this path before requesting the install again; the
                        // Done check above reads that same marker.
                        UpdateDownloader.clearInstallLaunched(s.path)
                        activity.launchInstallIfNeeded(s.path, s.version)
                    }
                } else {
                    activity.launchInstallIfNeeded(s.path, s.version)
                }
            }
            is UpdateDownloader.State.Failed -> {
                // The progress bar and percent keep their last values; only the hint and button
                // change.
                tvHint.text = s.reason
                btnAction.visibility = View.VISIBLE
                btnAction.text = activity.getString(R.string.update_action_retry)
                btnAction.setOnClickListener {
                    // The activity's current version is set to the failed version before the
                    // download restarts.
                    activity.currentDownloadVersion = s.version
                    activity.downloadAndInstallUpdate(s.version)
                }
            }
            else -> Unit
        }
    }
}

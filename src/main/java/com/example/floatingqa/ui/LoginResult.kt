/*
 * Turns the server's login reply into effects on the password dialog. If the reply is neither a
 * known role nor "wrong", it falls back to the locally stored app password.
 */
package com.example.floatingqa.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.floatingqa.R
import com.example.floatingqa.util.AuthPrefs

internal fun handleLoginResult(
    activity: PhotoAnswerActivity,
    result: String?,
    dialog: AlertDialog,
    action: (() -> Unit)?,
    pwd: String,
) {
    when (result) {
        "admin", "usage" -> {
            // The flag is true for "usage" and false for "admin"; both replies close the dialog
            // and run the pending action.
            AuthPrefs.setPasswordUnlocked(activity, result == "usage")
            dialog.dismiss()
            action?.invoke()
        }
        "wrong" -> Toast.makeText(activity, "密码错误，请重试", Toast.LENGTH_SHORT).show()
        else -> {
            // Null or unrecognised replies land here, and a local match unlocks with the flag set
            // to true.
            Toast.makeText(activity, "服务器连接失败，请使用本地密码", Toast.LENGTH_LONG).show()
            if (pwd == AuthPrefs.getAppPassword(activity)) {
                AuthPrefs.setPasswordUnlocked(activity, true)
                dialog.dismiss()
                action?.invoke()
            } else {
                Toast.makeText(activity, R.string.toast_pwd_wrong, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

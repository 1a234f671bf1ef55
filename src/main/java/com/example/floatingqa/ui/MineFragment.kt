/*
 * Builds the "mine" page with four parts: a member login card, a list of action cards, an
 * appearance panel for the floating window's background alpha, font size and background color, and
 * a footer. Every action that touches the floating window or login goes through host(), which
 * casts the activity to MainActivity. Appearance controls write to AppPrefs as soon as they
 * change, then ask the host to restyle and redraw the local preview. The view binding exists only
 * between onCreateView and onDestroyView, so refreshMemberUi and updatePreview read the nullable
 * field and do nothing outside that window.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.floatingqa.BuildConfig
import com.example.floatingqa.R
import com.example.floatingqa.databinding.FragmentMineBinding
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.MemberPrefs

class MineFragment : Fragment() {

    /**
     * Non-null only while the fragment's view exists; binding throws a NullPointerException if
     * read after onDestroyView.
     */
    private var _binding: FragmentMineBinding? = null
    private val binding get() = _binding!!

    // 预设颜色
    private val PRESET_BG = listOf(
        Color.parseColor("#6750A4"),  // 深紫
        Color.parseColor("#006C4C"),  // 深绿
        Color.parseColor("#FFFFFF"),  // 白色
        Color.parseColor("#1C1B1F"),  // 黑色
    )

    // 8 色调色板：value="#RRGGBB", label 中文名
    private val PALETTE_8 = listOf(
        "#6750A4" to "深紫",
        "#006C4C" to "深绿",
        "#FFFFFF" to "白色",
        "#1C1B1F" to "黑色",
        "#E3F2FD" to "浅蓝",
        "#E8F5E9" to "浅绿",
        "#FFEBEE" to "浅红",
        "#000000" to "纯黑",
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMemberCard()
        setupActionList()
        setupAppearance()
        setupFooter()
        // Called here and again in onResume, so the card shows login state that changed while the
        // fragment was paused.
        refreshMemberUi()
    }

    override fun onResume() {
        super.onResume()
        refreshMemberUi()
    }

    // ─── 会员 + 登录卡 ───
    private fun setupMemberCard() {
        // host() throws if the fragment is not attached to a MainActivity.
        binding.btnMemberLogin.setOnClickListener { host().requestWechatLogin() }
        binding.btnMemberManage.setOnClickListener { toastComing() }
    }

    /**
     * Public and tolerant of a destroyed view: with no binding it returns without touching
     * anything.
     */
    fun refreshMemberUi() {
        val b = _binding ?: return
        if (MemberPrefs.isLoggedIn(requireContext())) {
            val nickname = MemberPrefs.getNickname(requireContext()).ifEmpty { "微信会员" }
            val openid = MemberPrefs.getOpenid(requireContext())
            b.tvMemberName.text = nickname
            // Shows only the last six characters after an ellipsis. For example, "abcdef123456"
            // becomes "…123456". An openid shorter than six characters is shown whole, and an
            // empty one leaves the label blank.
            b.tvMemberOpenid.text = if (openid.length >= 6) "…${openid.takeLast(6)}" else openid
            b.cardMember.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.purple_500))
            b.llMemberLogged.visibility = View.VISIBLE
            b.llMemberUnlogged.visibility = View.GONE
            b.btnLogout.visibility = View.VISIBLE
            b.tvMemberName.setOnClickListener { host().showRenameDialog(false) }
        } else {
            // The logged-out branch only hides views and clears the card color; it leaves the name
            // and openid labels as they were.
            b.cardMember.setCardBackgroundColor(Color.TRANSPARENT)
            b.llMemberLogged.visibility = View.GONE
            b.llMemberUnlogged.visibility = View.VISIBLE
            b.btnLogout.visibility = View.GONE
        }
    }

    private fun setupActionList() {
        binding.cardAppearance.setOnClickListener {
            togglePanel(binding.appearancePanel, binding.ivAppearanceChevron)
        }
        binding.cardPermissions.setOnClickListener { openOverlaySettings() }
        binding.cardFeedback.setOnClickListener {
            startActivity(Intent(requireContext(), FeedbackActivity::class.java))
        }
        binding.cardShare.setOnClickListener {
            startActivity(Intent(requireContext(), ShareActivity::class.java))
        }
        binding.btnLogout.setOnClickListener { confirmLogout() }
    }

    // ─── 退出登录（带二次确认 + 关闭悬浮窗 + 清除会话） ───
    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_msg)
            .setPositiveButton(R.string.logout_confirm_yes) { _, _ -> doLogout() }
            .setNegativeButton(R.string.logout_confirm_no, null)
            .show()
    }

    private fun doLogout() {
        // The dialog callback can fire after the fragment has detached; in that case the logout is
        // skipped entirely.
        val ctx = context ?: return
        // 1. 一键关悬浮窗
        host().stopFloating()
        // 2. 清空会话
        MemberPrefs.clearSession(ctx)
        // 3. 刷新 UI
        refreshMemberUi()
        Toast.makeText(ctx, R.string.toast_logged_out, Toast.LENGTH_SHORT).show()
    }

    private fun togglePanel(content: View, chevron: View) {
        // The panel's current visibility is the only state. GONE and INVISIBLE both count as
        // closed and open it on the next tap.
        val open = content.visibility == View.VISIBLE
        content.visibility = if (open) View.GONE else View.VISIBLE
        if (chevron is TextView) {
            chevron.text = if (open) "▾" else "▴"
        }
    }

    private fun openOverlaySettings() {
        host().requestOverlayGuide()
    }

    // ─── 个性化外观 ───
    private fun setupAppearance() {
        // 透明度滑块
        binding.seekAlpha.progress = (AppPrefs.getBgAlpha(requireContext()) * 100 / 255).coerceIn(0, 100)
        // The progress is set before the listener is attached, so the initial value is not written
        // back. Alpha is stored as 0..255 and shown as 0..100. For example, a stored 128 gives
        // progress 50, and moving to 50 stores 127, so a round trip can drift by one.
        binding.seekAlpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                AppPrefs.setBgAlpha(requireContext(), progress * 255 / 100)
                host().requestApplyStyle()
                updatePreview()
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        // 字号滑块
        binding.seekFont.progress = (AppPrefs.getFontSize(requireContext()) - 12).coerceIn(0, 12)
        // Font size is stored in sp with an offset of 12. A stored 16 gives progress 4, and the
        // clamp keeps stored values outside 12..24 within the bar's range.
        binding.seekFont.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so any progress change writes the size and restyles the
                // window.
                AppPrefs.setFontSize(requireContext(), progress + 12)
                host().requestApplyStyle()
                updatePreview()
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })

        // 4 个预设圆点 + 更多按钮（打开 8 色调色板）
        buildColorDots()

        // 应用按钮：再次 applyStyle 并提示
        binding.btnApplyAppearance.setOnClickListener {
            // 颜色 / 透明度 / 字号在拖动时已写 SharedPreferences，此处只负责再次 applyStyle 兜底
            host().requestApplyStyle()
            Toast.makeText(requireContext(), R.string.toast_appearance_applied, Toast.LENGTH_SHORT).show()
        }

        // Draws the preview once from the stored values, because the listeners only fire on later
        // changes.
        updatePreview()
    }

    /**
     * Clears and rebuilds the whole row, so calling it again after a color change moves the check
     * mark.
     */
    private fun buildColorDots() {
        binding.containerBgColors.removeAllViews()
        // Converts 40dp to pixels. For example, at density 2.75 this gives 110 px.
        val dotSize = (40 * resources.displayMetrics.density).toInt()  // 40dp
        val margin = (6 * resources.displayMetrics.density).toInt()
        val currentBg = AppPrefs.getBgColor(requireContext())

        PRESET_BG.forEach { color ->
            val btn = Button(requireContext()).apply {
                val params = LinearLayout.LayoutParams(dotSize, dotSize)
                params.setMargins(margin, margin, margin, margin)
                layoutParams = params
                background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_circle)
                backgroundTintList = ColorStateList.valueOf(color)
                // The check mark appears only on an exact ARGB match. A color picked from the
                // palette that is not one of the four presets leaves every dot unmarked.
                text = if (color == currentBg) "✓" else ""
                setTextColor(if (isDark(color)) Color.WHITE else Color.BLACK)
                textSize = 14f
                setOnClickListener {
                    AppPrefs.setBgColor(requireContext(), color)
                    // Rebuilding inside this click handler removes the clicked button itself, then
                    // recreates the row from the newly stored color.
                    buildColorDots()
                    host().requestApplyStyle()
                    updatePreview()
                }
            }
            binding.containerBgColors.addView(btn)
        }

        // 更多按钮 → 打开 8 色调色板
        val moreBtn = Button(requireContext()).apply {
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dotSize).apply {
                setMargins(margin, margin, margin, margin)
            }
            layoutParams = params
            text = getString(R.string.appearance_more)
            textSize = 13f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.purple_700))
            // The "more" button is always appended after the four dots and opens the eight-color
            // dialog.
            setOnClickListener { showColorPickerDialog() }
        }
        binding.containerBgColors.addView(moreBtn)
    }

    private fun showColorPickerDialog() {
        val ctx = requireContext()
        val radioGroup = RadioGroup(ctx).apply {
            orientation = RadioGroup.VERTICAL
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val currentBg = AppPrefs.getBgColor(ctx)

        PALETTE_8.forEachIndexed { _, (hex, name) ->
            val color = Color.parseColor(hex)
            val rb = RadioButton(ctx).apply {
                text = name
                buttonTintList = ColorStateList.valueOf(color)
                // Preselects the option matching the stored color. If no option matches, nothing
                // is checked.
                isChecked = color == currentBg
                tag = color  // 记录颜色值
                textSize = 15f
            }
            radioGroup.addView(rb)
        }

        AlertDialog.Builder(ctx)
            .setTitle(R.string.appearance_preset)
            .setView(radioGroup)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val checkedId = radioGroup.checkedRadioButtonId
                // If the user confirms with nothing checked, nothing is stored or restyled.
                if (checkedId != View.NO_ID) {
                    // The buttons get no explicit ids, so this lookup relies on RadioGroup
                    // generating an id for each child added to it.
                    val rb = radioGroup.findViewById<RadioButton>(checkedId)
                    // Falls back to the color read when the dialog opened if the tag is not an
                    // Int.
                    val selected = rb.tag as? Int ?: currentBg
                    AppPrefs.setBgColor(ctx, selected)
                    buildColorDots()
                    host().requestApplyStyle()
                    updatePreview()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // 更新预览小窗 —— 把当前 alpha + bgColor + fontSize 应用到 preview_mini
    private fun updatePreview() {
        // Can be reached from listeners after the view is gone, so it checks the nullable binding.
        val b = _binding ?: return
        val ctx = requireContext()
        val bgColor = AppPrefs.getBgColor(ctx)
        val alpha = AppPrefs.getBgAlpha(ctx)
        val fontSize = AppPrefs.getFontSize(ctx)
        val dp = resources.displayMetrics.density

        // bgColor + alpha 合成 argb，作为 preview 背景
        val argb = Color.argb(
            alpha.coerceIn(0, 255),
            Color.red(bgColor),
            Color.green(bgColor),
            Color.blue(bgColor)
        )
        // A new rounded drawable is built on every call instead of mutating the old one.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(argb)
            cornerRadius = 16f * dp
        }
        b.previewMini.background = drawable

        // 文字颜色按背景亮度对比
        b.previewMiniText.setTextColor(if (isDark(bgColor)) Color.WHITE else Color.BLACK)
        // TextView.textSize is in sp, matching the stored font size.
        b.previewMiniText.textSize = fontSize.toFloat()

        // 数值标签
        b.tvAlphaValue.text = getString(R.string.appearance_alpha_value, alpha * 100 / 255)
        // Shows alpha as a percentage. For example, 255 shows 100 and 127 shows 49, because
        // integer division rounds down.
        b.tvFontValue.text = getString(R.string.appearance_font_value, fontSize)
    }

    private fun isDark(color: Int): Boolean {
        // Weighted luminance scaled to 0..1. For #6750A4: (103×0.299 + 80×0.587 + 164×0.114) / 255
        // ≈ 0.378, which is below 0.5, so it counts as dark and gets white text.
        val brightness = (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255
        return brightness < 0.5
    }

    // ─── 页脚 ───
    private fun setupFooter() {
        binding.btnCheckUpdate.setOnClickListener { host().requestCheckUpdate() }
        binding.btnRestoreBuiltin.setOnClickListener { host().requestRestoreBuiltin() }
        // 视频教程 / 隐私政策
        binding.btnVideoGuide.setOnClickListener {
            startActivity(Intent(requireContext(), VideoGuideActivity::class.java))
        }
        binding.btnPrivacyPolicy.setOnClickListener {
            startActivity(Intent(requireContext(), PrivacyPolicyActivity::class.java))
        }
        // The version label is filled from BuildConfig at build time.
        binding.tvFooter.text = getString(R.string.mine_version_dev, BuildConfig.VERSION_NAME)
    }

    private fun toastComing() {
        Toast.makeText(requireContext(), R.string.toast_feature_coming_v13, Toast.LENGTH_SHORT).show()
    }

    /**
     * requireActivity throws if the fragment is detached, and the cast throws under any host other
     * than MainActivity.
     */
    private fun host(): MainActivity = requireActivity() as MainActivity

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from keeping the destroyed view. Later calls to
        // refreshMemberUi and updatePreview then see null and return.
        _binding = null
    }
}

/*
 * Builds the Study tab: feature cards that hand off to the host activity or open other screens, a
 * wrong-question summary read off the main thread, and an ad carousel fetched from the configured
 * server. The carousel fakes endless looping by giving ViewPager2 a huge item count and mapping
 * each page to an ad with a modulo. A main-looper Handler advances it every few seconds; the
 * lifecycle callbacks, user swipes and each new fetch stop or restart that timer. The view binding
 * exists only while the view does, so every async path checks `_binding` first.
 */
package com.example.floatingqa.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.example.floatingqa.R
import com.example.floatingqa.data.Repository
import com.example.floatingqa.databinding.FragmentStudyBinding
import com.example.floatingqa.net.Ad
import com.example.floatingqa.net.AdManager
import com.example.floatingqa.service.FloatingController
import com.example.floatingqa.service.QAAccessibilityService
import com.example.floatingqa.util.AppPrefs
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.FloatingRecovery
import com.example.floatingqa.util.ImageLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * “学习” Tab：功能卡片入口与广告轮播。
 */
class StudyFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that may run later read
     * `_binding` and return on null, while `binding` throws.
     */
    private var _binding: FragmentStudyBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStudyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupAdBanner must run before loadCarouselAd, so the adapter and page callback exist
        // when ads arrive.
        applyTimeBasedSubtitle()
        setupFloatingCard()
        setupCameraCard()
        setupQuizCard()
        setupWrongBookCard()
        refreshWrongBookSummary()
        setupCloudBankCard()
        setupFavoritesCard()
        setupAdBanner()
        updateFloatingCard()
        loadCarouselAd()
    }

    /** 按当前时间把欢迎语副标题设成符合时段的祝福语（清晨/早/中/下午/晚上/深夜）。 */
    private fun applyTimeBasedSubtitle() {
        // HOUR_OF_DAY is 0–23 in the device's zone; e.g. 13 maps to noon, and 22 through 4 fall to
        // the night string.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        val res = when (hour) {
            in 5..7 -> R.string.study_header_sub_dawn
            in 8..11 -> R.string.study_header_sub_morning
            in 12..13 -> R.string.study_header_sub_noon
            in 14..17 -> R.string.study_header_sub_afternoon
            in 18..21 -> R.string.study_header_sub_evening
            else -> R.string.study_header_sub_night
        }
        _binding?.tvHeaderSub?.setText(res)
    }

    override fun onResume() {
        super.onResume()
        // A hidden tab skips these refreshes; onHiddenChanged only restarts autoplay when it is
        // shown again.
        if (!isHidden) {
            updateFloatingCard()
            refreshWrongBookSummary()
            // Refetches when the last result was empty or was never loaded, unless a fetch is
            // still running.
            if (currentAds.isEmpty() && !carouselLoading) loadCarouselAd()
            // Returns by itself when there are fewer than two ads.
            startAutoPlay()
        }
    }

    override fun onPause() {
        stopAutoPlay()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            stopAutoPlay()
        } else if (isResumed && currentAds.size > 1) {
            startAutoPlay()
        }
    }

    // ------------------------------------------------------------- Cards

    private fun setupFloatingCard() {
        binding.cardFloating.setOnClickListener {
            host().requestToggleFloating()
        }
    }

    /** 根据浮窗 / 服务状态刷新悬浮搜题卡片。 */
    fun updateFloatingCard(active: Boolean = FloatingController.isActive()) {
        // The default argument reads FloatingController at each call, and a destroyed view makes
        // this a no-op, so the host may call it at any time.
        val b = _binding ?: return
        b.tvFloatingTitle.setText(
            if (active) R.string.card_floating_title_off else R.string.card_floating_title
        )
        // Checks run in order and the first missing prerequisite wins; active or wanted state is
        // shown only after overlay permission, accessibility and the service connection all pass.
        b.tvFloatingSub.text = when {
            !Settings.canDrawOverlays(requireContext()) -> "需开启悬浮窗权限"
            !PermissionSetupActivity.accessibilityEnabled(requireContext()) -> "需开启自动读题"
            !QAAccessibilityService.connected -> "自动读题尚未连接"
            active -> getString(R.string.card_floating_sub_active)
            else -> if (AppPrefs.isFloatingWanted(requireContext()))
                FloatingRecovery.lastError.ifBlank { "浮窗未运行，点此恢复；无需重复授权" }
                else "权限已就绪，点此开启"
        }
        // 开关圆点随状态调整右边距：开启时留出缩进，关闭时贴右缘。
        val dot = b.floatingSwitchDot
        if (dot.visibility == View.VISIBLE) {
            // e.g. density 2.75 gives 55 px.
            val shrink = (20 * resources.displayMetrics.density).toInt()  // ≈20dp
            val lp = dot.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.marginEnd = if (active) shrink else 0
                dot.layoutParams = lp
            }
        }
    }

    private fun setupCameraCard() {
        binding.cardCamera.setOnClickListener {
            host().requestPhotoAnswer()
        }
    }

    private fun setupQuizCard() {
        binding.cardQuiz.setOnClickListener {
            startActivity(Intent(requireContext(), BankQuizPickerActivity::class.java))
        }
    }

    /** 进入错题本（独立页面）。 */
    private fun setupWrongBookCard() {
        binding.cardWrongBook.setOnClickListener {
            startActivity(Intent(requireContext(), WrongBookActivity::class.java))
        }
    }

    /** 后台读一次到期复习数, 回到主线程刷新卡片副标题。 */
    private fun refreshWrongBookSummary() {
        // Tied to the view lifecycle so it is cancelled with the view; repository counts are read
        // on IO.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val due = Repository.dueWrongCount(now)
            val total = Repository.practizableWrongCount()
            withContext(Dispatchers.Main) {
                val b = _binding ?: return@withContext
                // Both counts go into the string resource, e.g. due 3 of 5; with no practisable
                // entries the plain subtitle is shown.
                b.tvWrongBookSub.text = if (total > 0)
                    getString(R.string.card_wrong_book_sub_due, due, total)
                else getString(R.string.card_wrong_book_sub)
            }
        }
    }

    /** 进入云端题库。 */
    private fun setupCloudBankCard() {
        binding.cardCloudBank.setOnClickListener {
            startActivity(Intent(requireContext(), CloudBankActivity::class.java))
        }
    }

    /** 进入收藏页面（看所有收藏题目）。 */
    private fun setupFavoritesCard() {
        binding.cardFavorites.setOnClickListener {
            startActivity(Intent(requireContext(), FavoritesActivity::class.java))
        }
    }

    // ------------------------------------------------------------- Ad

    private var currentAds: List<Ad> = emptyList()
    /**
     * Keeps onResume from starting a second fetch while one is in flight.
     */
    private var carouselLoading = false
    private val autoPlayHandler = Handler(Looper.getMainLooper())
    /**
     * True from drag start until the pager settles, so only pages reached by a swipe restart the
     * countdown; programmatic setCurrentItem leaves it false.
     */
    private var userDragging = false

    private fun setupAdBanner() {
        binding.vpAd.adapter = AdCarouselAdapter()
        binding.vpAd.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
                if (userDragging) startAutoPlay()   // 用户滑动后，重置自动轮播倒计时
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) userDragging = true
                else if (state == ViewPager2.SCROLL_STATE_IDLE) userDragging = false
            }
        })
    }

    private fun loadCarouselAd() {
        val ctx = context ?: return
        val server = AuthPrefs.getServerUrl(ctx)
        // Without a server, nothing is fetched and the carousel keeps its current state.
        if (server.isBlank()) return
        carouselLoading = true
        viewLifecycleOwner.lifecycleScope.launch {
            // finally clears the flag even if fetch throws or the coroutine is cancelled;
            // exceptions are not caught here.
            try {
                // Ads without an image are dropped, so every page has something to load.
                val ads = AdManager.fetch(server, "carousel").filter { it.imageUrl.isNotBlank() }
                showCarousel(ads, server)
            } finally {
                carouselLoading = false
            }
        }
    }

    private fun showCarousel(ads: List<Ad>, base: String) {
        val b = _binding ?: return
        // Stops any pending advance so it cannot run against the old list.
        stopAutoPlay()
        currentAds = ads
        (b.vpAd.adapter as? AdCarouselAdapter)?.submit(ads) { fullImageUrl(it, base) }
        // An empty list hides pager and dots and shows the placeholder; currentAds stays empty, so
        // the next resume fetches again.
        if (ads.isEmpty()) {
            b.vpAd.visibility = View.GONE
            b.llAdDots.visibility = View.GONE
            b.tvAdPlaceholder.visibility = View.VISIBLE
            return
        }
        b.tvAdPlaceholder.visibility = View.GONE
        b.vpAd.visibility = View.VISIBLE
        b.llAdDots.visibility = if (ads.size > 1) View.VISIBLE else View.GONE
        buildDots(ads.size)
        // 从一个大初始页开始（模拟首尾无缝循环）
        val start = carouselStart(ads.size)
        // Positioning is posted so the pager has taken the new item count first; the view may be
        // gone by then. e.g. 2 ads start at 1073741822, which is 0 mod 2, the first ad.
        b.vpAd.post {
            val current = _binding ?: return@post
            current.vpAd.setCurrentItem(start, false)   // 直接定位，不触发滑动
            updateDots(start)
        }
        // A fetch that ends while the tab is paused or hidden leaves autoplay to onResume or
        // onHiddenChanged.
        if (isResumed && !isHidden) startAutoPlay()
    }

    /** 轮播循环起始页：中点向下取整到 n 的倍数，使其对应第一条广告。 */
    private fun carouselStart(n: Int) = if (n <= 1) 0 else CAROUSEL_CENTER - CAROUSEL_CENTER % n

    /**
     * Anything starting with "http" is used as is; otherwise trailing slashes are trimmed from the
     * base and the path appended, so a base ending in "/" plus "/img/a.png" gets one slash.
     */
    private fun fullImageUrl(ad: Ad, base: String): String =
        if (ad.imageUrl.startsWith("http")) ad.imageUrl else base.trimEnd('/') + ad.imageUrl

    private fun buildDots(count: Int) {
        val b = _binding ?: return
        // Cleared first so repeated fetches do not pile up dots.
        b.llAdDots.removeAllViews()
        val d = resources.displayMetrics.density
        // 6dp dots with 3dp on each side, all starting inactive.
        val size = (6 * d).toInt()
        val margin = (3 * d).toInt()
        val inactive = ContextCompat.getColor(requireContext(), R.color.purple_100)
        repeat(count) {
            val dot = View(requireContext())
            dot.layoutParams = ViewGroup.MarginLayoutParams(size, size).apply {
                setMargins(margin, 0, margin, 0)
            }
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(inactive)
            }
            b.llAdDots.addView(dot)
        }
    }

    private fun updateDots(position: Int) {
        val b = _binding ?: return
        val count = currentAds.size
        if (count <= 1) return
        // Maps the virtual page to an ad, e.g. 3 ads at page 1073741824 gives 1, the second dot.
        val current = position % count
        val active = ContextCompat.getColor(context ?: return, R.color.purple_500)
        val inactive = ContextCompat.getColor(context ?: return, R.color.purple_100)
        for (i in 0 until b.llAdDots.childCount) {
            (b.llAdDots.getChildAt(i).background as? GradientDrawable)
                ?.setColor(if (i == current) active else inactive)
        }
    }

    private fun startAutoPlay() {
        if (_binding == null) return
        if (currentAds.size <= 1) return
        // Removing first keeps at most one advance queued, so each call restarts the full
        // interval.
        stopAutoPlay()
        autoPlayHandler.postDelayed(autoPlayRunnable, CAROUSEL_INTERVAL_MS)
    }

    private fun stopAutoPlay() = autoPlayHandler.removeCallbacks(autoPlayRunnable)

    /**
     * One shared instance so removeCallbacks can find the posted runnable.
     */
    private val autoPlayRunnable = Runnable { advanceCarousel() }

    private fun advanceCarousel() {
        val b = _binding ?: return
        val count = currentAds.size
        if (count <= 1) return
        val next = b.vpAd.currentItem + 1
        // Close to the item-count limit, jumps back to the aligned start without animation instead
        // of stepping past it.
        if (next >= Int.MAX_VALUE - 1) {
            b.vpAd.setCurrentItem(carouselStart(count), false)   // 逼近边界时无缝重置
        } else {
            b.vpAd.setCurrentItem(next, true)
        }
        // Reschedules itself, so advancing continues until stopAutoPlay runs.
        startAutoPlay()
    }

    private inner class AdCarouselAdapter : RecyclerView.Adapter<AdCarouselAdapter.VH>() {
        private var ads: List<Ad> = emptyList()
        /**
         * Replaced on each submit; it turns relative image paths into full URLs using the fetch's
         * server.
         */
        private var resolver: (Ad) -> String = { "" }

        fun submit(list: List<Ad>, urlResolver: (Ad) -> String) {
            ads = list
            resolver = urlResolver
            // The whole list changes at once, so every page is rebound.
            notifyDataSetChanged()
        }

        inner class VH(val image: ImageView) : RecyclerView.ViewHolder(image)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
            ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = getString(R.string.study_ad_placeholder)
                // 广告位自身可点：点击时从 tag 取绑定的 Ad 跳转+上报
                setOnClickListener { (tag as? Ad)?.let { onAdClick(it) } }
            }
        )

        override fun onBindViewHolder(holder: VH, position: Int) {
            if (ads.isEmpty()) return
            // Virtual position modulo list size picks the ad, so every page index maps to a real
            // ad.
            val ad = ads[position % ads.size]
            // The click listener reads this tag, so a reused view always opens the ad it currently
            // shows.
            holder.image.tag = ad
            ImageLoader.load(resolver(ad), holder.image, token = ad)
        }

        /**
         * 0 for no ads, 1 for a single ad with no looping, Int.MAX_VALUE otherwise so swiping
         * seems endless.
         */
        override fun getItemCount() =
            if (ads.isEmpty()) 0 else if (ads.size == 1) 1 else Int.MAX_VALUE
    }

    /** 点击广告位：上报一次点击 + 跳转目标。 */
    private fun onAdClick(ad: Ad) {
        val ctx = context ?: return
        // The click is reported before the target check, so ads without a link still count.
        AdManager.reportClick(AuthPrefs.getServerUrl(ctx), ad.id)
        if (ad.targetUrl.isBlank()) return
        // runCatching absorbs the ActivityNotFoundException thrown when nothing handles the URI.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.targetUrl)))
        }
    }

    fun updateBadges() {}

    /**
     * Lets the host push the floating state without reading FloatingController itself.
     */
    fun updateFloatingLabel(isActive: Boolean) = updateFloatingCard(isActive)

    /**
     * Throws ClassCastException if hosted by any activity other than MainActivity.
     */
    private fun host(): MainActivity = requireActivity() as MainActivity

    companion object {
        /** 轮播切换间隔(ms) */
        private const val CAROUSEL_INTERVAL_MS = 4000L
        /** 起始页基准: Int.MAX_VALUE 的一半, 循环进度远离边界 */
        private const val CAROUSEL_CENTER = Int.MAX_VALUE / 2
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The Handler outlives the view, so the queued advance must be removed here.
        stopAutoPlay()
        // Clearing the list makes onResume refetch once a new view is created.
        currentAds = emptyList()
        _binding = null
    }
}

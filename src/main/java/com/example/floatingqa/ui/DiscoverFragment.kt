/*
 * Hosts the discover screen: it wires the top, empty-state and bottom buttons to MainActivity
 * requests, and it shows local bank counts through a BankListRenderer. The renderer is created in
 * onViewCreated and dropped in onDestroyView along with the binding, so render calls outside that
 * window do nothing. On each visible resume, it first draws the activity's cached counts and then
 * asks the activity to refresh. renderLibrary lets the activity push newer counts later.
 */
package com.example.floatingqa.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.example.floatingqa.data.SourceCount
import com.example.floatingqa.databinding.FragmentDiscoverBinding

/**
 * 发现页：顶部"保存到云端"、"扫描本地文件"与"导出"（全部题库），空状态与底部的导入按钮，以及本机题库列表。
 */
class DiscoverFragment : Fragment() {

    private var _binding: FragmentDiscoverBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it at any other time throws.
     */
    private val binding get() = _binding!!

    private var renderer: BankListRenderer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDiscoverBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
        renderer = BankListRenderer(
            requireContext(),
            binding.libraryList,
            binding.emptyState,
            { source -> host().requestDeleteSource(source) },
            { source -> host().requestExportSingleBank(source) },
            { source -> host().requestRenameSource(source) },
        )
    }

    override fun onResume() {
        super.onResume()
        // 隐藏时跳过重渲染
        if (isHidden) return
        renderer?.render(host().cachedSourceCounts())
        host().requestLibraryRefresh()
    }

    private fun setupButtons() {
        binding.btnImportTop.setOnClickListener { host().requestCloudSave() }
        binding.btnScanTop.setOnClickListener { host().requestScanFiles() }
        binding.btnExportTop.setOnClickListener { host().requestExportAllBanks() }
        binding.btnImportEmpty.setOnClickListener { host().requestImportBank() }
        binding.btnImportBottom.setOnClickListener { host().requestImportBank() }
    }

    /** 把题库列表渲染到本页。 */
    fun renderLibrary(counts: List<SourceCount>) {
        renderer?.render(counts)
    }

    /**
     * The unchecked cast means any click or resume throws if the fragment is attached to some
     * other activity.
     */
    private fun host(): MainActivity = requireActivity() as MainActivity

    override fun onDestroyView() {
        super.onDestroyView()
        renderer = null
        _binding = null
    }
}

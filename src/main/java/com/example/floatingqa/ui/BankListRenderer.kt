package com.example.floatingqa.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import com.example.floatingqa.R
import com.example.floatingqa.data.BuiltinBank
import com.example.floatingqa.data.SourceCount
import com.example.floatingqa.databinding.ItemBankCardBinding

/**
 * 把本机题库（来源 + 题数）渲染成 item_bank_card 卡片列表：
 * 删除 chip、更多菜单（导出 / 重命名，menu bank_row_menu）。没有题库时只显示 [emptyView]。
 */
class BankListRenderer(
    private val context: Context,
    private val container: ViewGroup,
    private val emptyView: View,
    private val onDelete: (String) -> Unit,
    private val onExport: (String) -> Unit,
    private val onRename: (String) -> Unit,
) {

    fun render(counts: List<SourceCount>) {
        container.removeAllViews()
        val rows = counts.filter { !it.source.isNullOrBlank() }
        emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        container.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        val inflater = LayoutInflater.from(context)
        rows.forEach { sc ->
            val name = sc.source.orEmpty()
            val b = ItemBankCardBinding.inflate(inflater, container, false)
            b.cardName.text = name
            val count = context.getString(R.string.library_row_count, sc.count)
            b.cardCount.text = if (BuiltinBank.isBuiltin(name))
                count + " · " + context.getString(R.string.library_builtin_tag) else count
            b.chipDelete.setOnClickListener { onDelete(name) }
            b.btnMenu.setOnClickListener { anchor ->
                PopupMenu(context, anchor).apply {
                    inflate(R.menu.bank_row_menu)
                    setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.menu_bank_export -> onExport(name)
                            R.id.menu_bank_rename -> onRename(name)
                        }
                        true
                    }
                    show()
                }
            }
            container.addView(b.root)
        }
    }
}

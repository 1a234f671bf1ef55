/*
 * Tests the Discover bank list and the Mine-tab restore of MainActivity. seed writes the
 * two-question bank "测试题库", openDiscover launches with open_library and waits for its card, and
 * each action goes through card views, popup menus and alert dialogs found by id. Export tests
 * answer the save picker with a URI registered on the shadow content resolver, so the app's output
 * lands in a ByteArrayOutputStream that the test reads. Counts come from Repository per source, so
 * a bank whose rows are all gone reads as null.
 */
package com.example.floatingqa.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.example.floatingqa.R
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** Discover bank list (delete, rename, export to CSV / JSON) and restoring the built-in banks. */
@RunWith(RobolectricTestRunner::class)
class MainLibraryJobsTest : MainTestBase() {

    private fun seed() = runBlocking {
        // One choice question carrying options and one true/false question without them;
        // loadIntoStore runs only after both rows are inserted.
        Repository.insertAll(listOf(
            QAItem(title = "井下作业前应检查什么", answer = "A", source = "测试题库", options = "A.瓦斯|B.天气"),
            QAItem(title = "矿灯是否必须随身携带", answer = "对", source = "测试题库"),
        ))
        Repository.loadIntoStore()
    }

    private fun counts() = runBlocking { Repository.getSourceCounts() }.associate { it.source to it.count }

    /**
     * Finds a bank card among library_list's children by its card_name text. It gives null when no
     * card matches, which tests use to detect delete and rename.
     */
    private fun MainActivity.card(name: String): View? {
        val list = tabView<LinearLayout>("DiscoverFragment", R.id.library_list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.card_name).text.toString() == name }
    }

    private fun openDiscover(): MainActivity {
        seed()
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_library", true))
        waitFor { main.card("测试题库") != null }
        return main
    }

    /**
     * The popup's click listener is called directly with the wanted item, so no real menu tap is
     * needed.
     */
    private fun menuAction(main: MainActivity, name: String, itemId: Int) {
        main.card(name)!!.findViewById<View>(R.id.btn_menu).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        settle(1)
    }

    @Test
    fun discoverList_showsBanks_andDeletes() {
        val main = openDiscover()
        // The card shows 2 questions; deleting through its chip and confirming removes every row,
        // and the toast reports 2.
        assertTrue(main.card("测试题库")!!.findViewById<TextView>(R.id.card_count).text.contains("2"))
        main.card("测试题库")!!.findViewById<View>(R.id.chip_delete).performClick()
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.card("测试题库") == null }
        assertEquals(null, counts()["测试题库"])
        assertEquals(app.getString(R.string.toast_deleted, 2), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun discoverList_renamesBank() {
        val main = openDiscover()
        // Renaming moves both rows to the new source name.
        menuAction(main, "测试题库", R.id.menu_bank_rename)
        val input = alert().findViewById<TextView>(R.id.et_input)!!
        input.text = "安全知识"
        alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.card("安全知识") != null }
        assertEquals(2, counts()["安全知识"])
        assertEquals(app.getString(R.string.bank_rename_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun discoverList_exportsCsvAndJsonThroughTheSavePicker() {
        val main = openDiscover()
        // The second bank is added after launch, so only whole-library exports contain its
        // question.
        runBlocking { Repository.insertAll(listOf(QAItem(title = "瓦斯超限应如何处理", answer = "撤人", source = "第二题库"))) }
        // one bank from its card's menu, then all banks from the 导出 control
        for ((index, ext) in listOf(0 to "csv", 1 to "json")) for (all in listOf(false, true)) {
            if (all) main.tabView<View>("DiscoverFragment", R.id.btn_export_top).performClick()
            else menuAction(main, "测试题库", R.id.menu_bank_export)
            alert().listView.performItemClick(null, index, index.toLong())
            waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
            val pick = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
            // A single-bank title is the bank name followed by groups of 8 and 6 digits; the
            // all-banks title is fixed.
            val name = if (all) "全部题库" else "测试题库_\\d{8}_\\d{6}"
            assertTrue(pick.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("$name\\.$ext")))
            val target = Uri.parse("content://test.saf/document/$ext$all")
            val out = ByteArrayOutputStream()
            // The stream is registered before the result is delivered, so the app's write goes
            // into out.
            shadowOf(main.contentResolver).registerOutputStream(target, out)
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(target))
            waitFor { out.size() > 0 && ShadowToast.showedToast("导出成功") }
            val text = out.toString(Charsets.UTF_8.name())
            assertTrue(text.contains("井下作业前应检查什么"))
            // The second bank's question appears exactly when all banks were exported.
            assertEquals(all, text.contains("瓦斯超限应如何处理"))
            // The JSON check tolerates a leading byte-order mark.
            if (ext == "json") assertTrue(text.trimStart('\uFEFF').trim().startsWith("[") || text.contains("{"))
            else assertTrue(text.contains("测试题库"))
            // Resetting toasts keeps the next round's wait from matching this round's success
            // toast.
            ShadowToast.reset()
        }
        assertEquals(null, main.pendingExportItems)
    }

    @Test
    fun renameRefusesEmptyOrSameName_exportCancelKeepsNothingPending() {
        val main = openDiscover()
        menuAction(main, "测试题库", R.id.menu_bank_rename)
        // A blank name and the unchanged name are each refused with their own toast, the dialog
        // stays open and the row count stays at 2.
        for ((text, msg) in listOf("  " to R.string.bank_rename_empty, "测试题库" to R.string.bank_rename_same)) {
            alert().findViewById<TextView>(R.id.et_input)!!.text = text
            alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(app.getString(msg), ShadowToast.getTextOfLatestToast())
            assertTrue(alert().isShowing)
        }
        assertEquals(2, counts()["测试题库"])

        alert().dismiss()
        menuAction(main, "测试题库", R.id.menu_bank_export)
        alert().listView.performItemClick(null, 1, 1L)
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        // Cancelling the save picker must leave no export items pending.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle(2)
        assertEquals(null, main.pendingExportItems)
        assertEquals("csv", main.pendingExportFormat)
    }

    @Test
    fun mineTab_restoresBuiltinBanks() {
        // Takes the first source that BuiltinBank.isBuiltin accepts and records its count before
        // deleting that bank.
        val builtin = counts().keys.filterNotNull().first { com.example.floatingqa.data.BuiltinBank.isBuiltin(it) }
        val before = counts()[builtin]!!
        runBlocking { Repository.deleteBySource(builtin) }
        val main = launch(Intent(app, MainActivity::class.java).putExtra("open_mine", true))
        main.tabView<View>("MineFragment", R.id.btn_restore_builtin).performClick()
        // The restoring toast appears at once and the restored toast when the work ends; the bank
        // then has its former count again.
        assertEquals(app.getString(R.string.toast_restoring), ShadowToast.getTextOfLatestToast())
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_restored) }
        assertEquals(before, counts()[builtin])
    }
}

package com.example.floatingqa.cloud

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.floatingqa.R
import com.example.floatingqa.data.CaptureBankWriter
import com.example.floatingqa.data.QAItem
import com.example.floatingqa.data.Repository
import com.example.floatingqa.importing.ImportTestSupport.app
import com.example.floatingqa.importing.ImportTestSupport.find
import com.example.floatingqa.importing.ImportTestSupport.freshDb
import com.example.floatingqa.importing.ImportTestSupport.texts
import com.example.floatingqa.importing.ImportTestSupport.waitFor
import com.example.floatingqa.testutil.BackendStub
import com.example.floatingqa.ui.CloudBankActivity
import com.example.floatingqa.util.AuthPrefs
import com.example.floatingqa.util.MemberPrefs
import com.example.floatingqa.testutil.AppState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloudBankJobsTest {

    private lateinit var stub: BackendStub

    @Before
    fun setUp() {
        freshDb()
        stub = BackendStub.start()
        AuthPrefs.setServerUrl(app, stub.baseUrl)
        MemberPrefs.clear(app)
        stub.writeData("members.json", """{"u1":{"nickname":"小明"},"u2":{"nickname":"老王"}}""")
    }

    @After
    fun tearDown() { stub.stop(); AppState.reset() }

    private fun login() { MemberPrefs.setOpenid(app, "u1"); MemberPrefs.setLoggedIn(app, true) }

    /** Writes the stand-in's cloud store: (owner, name, visibility, tag, downloads) with one question each. */
    private fun cloud(vararg banks: List<Any>) {
        val arr = JSONArray()
        banks.forEachIndexed { i, (owner, name, vis, tag, downloads) ->
            val items = JSONArray().put(JSONObject().put("title", "$name 第1题").put("answer", "A").put("type", "单选").put("options", "甲||||乙"))
                .put(JSONObject().put("title", "$name 第2题").put("answer", "正确").put("type", "判断").put("options", "对||||错"))
            val ts = "2026-01-%02d 08:00:00".format(i + 1)
            arr.put(JSONObject().put("id", i + 1).put("owner", owner).put("name", name).put("visibility", vis).put("tag", tag)
                .put("downloads", downloads).put("items", items).put("hash", "h$i").put("created_at", ts).put("updated_at", ts))
        }
        stub.writeData("cloud.json", JSONObject().put("next_id", banks.size + 1).put("banks", arr).toString())
    }

    private fun stored(): JSONArray =
        File(stub.dataDir, "cloud.json").takeIf { it.exists() }?.let { JSONObject(it.readText()).getJSONArray("banks") } ?: JSONArray()

    private fun open() = Robolectric.buildActivity(CloudBankActivity::class.java).setup().get()

    private fun list(a: CloudBankActivity, id: Int) = a.findViewById<ViewGroup>(id)
    private fun shown(a: CloudBankActivity, id: Int) = texts(list(a, id)).joinToString("\n")

    /** Taps [label] in the row of [list] that shows [name]. */
    private fun tapRow(box: ViewGroup, name: String, label: String) {
        val row = (0 until box.childCount).map { box.getChildAt(it) }
            .first { it is ViewGroup && (it.getChildAt(0) as? TextView)?.text == name }
        (find(row, label) ?: throw AssertionError("no $label in $name")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun counts() = runBlocking { Repository.getSourceCounts() }.associate { it.source to it.count }

    @Test
    fun refusedWhenNotLoggedIn() {
        runBlocking { Repository.insertAll(listOf(QAItem(title = "题", answer = "A", source = "我的题库"))) }
        val a = open()
        val refused = app.getString(R.string.cloud_login_required)
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        assertEquals(refused, shown(a, R.id.cloud_list))
        waitFor("local list") { shown(a, R.id.local_list).contains("我的题库") }
        ShadowToast.reset()
        tapRow(list(a, R.id.local_list), "我的题库", "上传")
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }

    @Test
    fun uploadLocalBankPrivateThenPublicWithDedup() {
        login()
        runBlocking { Repository.insertAll(List(3) { QAItem(title = "题$it", answer = "A", source = "我的题库", options = "甲||||乙") }) }
        val a = open()
        waitFor("local list") { shown(a, R.id.local_list).contains("我的题库") }
        tapRow(list(a, R.id.local_list), "我的题库", "上传")
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        waitFor("private upload") { shown(a, R.id.cloud_list).contains("我的题库") }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cloud_upload_ok_private, "我的题库")))
        assertTrue(shown(a, R.id.cloud_list).contains("私有 · 3 道题"))

        tapRow(list(a, R.id.local_list), "我的题库", "上传")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("dedup toast") { ShadowToast.showedToast(app.getString(R.string.cloud_upload_dedup)) }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cloud_upload_ok_public, "我的题库")))
        waitFor("public list") { shown(a, R.id.public_list).contains("小明 · 3 道题") }
        assertEquals(1, stored().length())
        assertEquals("public", stored().getJSONObject(0).getString("visibility"))
    }

    @Test
    fun uploadRefusesBuiltinCaptureEmptyAndNoBanks() {
        login()
        runBlocking {
            Repository.insertAll(listOf(QAItem(title = "内置", answer = "A", source = "煤矿安全检查作业题库"),
                QAItem(title = "抓到的", answer = "B", source = CaptureBankWriter.SOURCE),
                QAItem(title = "将被删", answer = "C", source = "临时题库")))
        }
        val a = open()
        waitFor("local list") { shown(a, R.id.local_list).contains("临时题库") }
        tapRow(list(a, R.id.local_list), "煤矿安全检查作业题库", "上传")
        assertEquals(app.getString(R.string.cloud_builtin_no_upload), ShadowToast.getTextOfLatestToast())
        tapRow(list(a, R.id.local_list), CaptureBankWriter.SOURCE, "上传")
        assertEquals(app.getString(R.string.cloud_capture_no_upload), ShadowToast.getTextOfLatestToast())

        runBlocking { Repository.deleteBySource("临时题库") }
        tapRow(list(a, R.id.local_list), "临时题库", "上传")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("empty") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cloud_server_empty) }

        a.findViewById<View>(R.id.btn_import_local).performClick()
        waitFor("no banks") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cloud_no_banks) }
        assertEquals(0, stored().length())
    }

    @Test
    fun listsMyCloudBanks() {
        login()
        cloud(listOf("u1", "安全规程", "private", "coal", 0), listOf("u2", "别人的", "public", "coal", 5),
            listOf("u1", "电工", "public", "industry", 2))
        val a = open()
        waitFor("mine") { shown(a, R.id.cloud_list).contains("安全规程") }
        val mine = shown(a, R.id.cloud_list)
        assertTrue(mine, mine.contains("私有 · 2 道题") && mine.contains("电工") && mine.contains("公开 · 2 道题 · 下载 2 次"))
        assertFalse(mine.contains("别人的"))
    }

    @Test
    fun browsePublicByTagSortKeywordAndPage() {
        cloud(*Array(23) { listOf("u2", "煤矿题库$it", "public", "coal", 23 - it) }, listOf("u2", "企业制度", "public", "enterprise", 100),
            listOf("u1", "私藏", "private", "coal", 0))
        val a = open()
        waitFor("page 1") { shown(a, R.id.public_list).contains("第 1 页") }
        assertEquals(listOf("企业制度", "煤矿题库0"), texts(list(a, R.id.public_list)).filter { !it.contains("·") && !it.startsWith("下") }.take(2))
        assertFalse(shown(a, R.id.public_list).contains("私藏"))

        find(list(a, R.id.ll_tag_filter), "煤矿")!!.performClick()
        waitFor("coal, most downloaded first") { texts(list(a, R.id.public_list)).getOrNull(0) == "煤矿题库0" }
        assertFalse(shown(a, R.id.public_list).contains("企业制度"))
        find(list(a, R.id.ll_tag_filter), "最新")!!.performClick()
        waitFor("coal, newest first") { texts(list(a, R.id.public_list)).getOrNull(0) == "煤矿题库22" }
        find(list(a, R.id.public_list), "下一页")!!.performClick()
        waitFor("page 2") { shown(a, R.id.public_list).contains("第 2 页") }
        assertTrue(shown(a, R.id.public_list).contains("煤矿题库0"))

        val search = a.findViewById<TextView>(R.id.et_search_public)
        search.text = "题库1"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("", a.publicKeyword)
        search.text = "题库2"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("题库2" to 1, a.publicKeyword to a.publicPage)
        waitFor("search") { !shown(a, R.id.public_list).contains("题库0") && shown(a, R.id.public_list).contains("煤矿题库22") }
        assertEquals(listOf("煤矿题库22", "煤矿题库21", "煤矿题库20", "煤矿题库2"),
            texts(list(a, R.id.public_list)).filter { it.startsWith("煤矿题库") })

        search.text = "没有这个"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor("empty search") { shown(a, R.id.public_list) == app.getString(R.string.cloud_public_search_empty, "没有这个") }
    }

    @Test
    fun downloadWithSameNameCheckAndCount() {
        login()
        cloud(listOf("u2", "公开题库", "public", "coal", 0), listOf("u1", "我的备份", "private", "coal", 0))
        runBlocking { Repository.insertAll(List(5) { QAItem(title = "旧$it", answer = "A", source = "我的备份") }) }
        val a = open()
        waitFor("lists") { shown(a, R.id.public_list).contains("公开题库") && shown(a, R.id.cloud_list).contains("我的备份") }

        tapRow(list(a, R.id.public_list), "公开题库", "下载")
        waitFor("downloaded") { ShadowToast.showedToast(app.getString(R.string.cloud_download_ok, "公开题库", 2)) }
        waitFor("local list") { shown(a, R.id.local_list).contains("公开题库") }

        tapRow(list(a, R.id.cloud_list), "我的备份", "下载到本地")
        waitFor("replace question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("replaced") { ShadowToast.showedToast(app.getString(R.string.cloud_download_ok, "我的备份", 2)) }
        assertEquals(mapOf("公开题库" to 2, "我的备份" to 2), counts())
        assertEquals(1, stored().getJSONObject(0).getInt("downloads"))
    }

    @Test
    fun deleteCloudBank() {
        login()
        cloud(listOf("u1", "要删的", "public", "coal", 0), listOf("u1", "留着的", "private", "coal", 0))
        val a = open()
        waitFor("mine") { shown(a, R.id.cloud_list).contains("要删的") && shown(a, R.id.public_list).contains("要删的") }
        tapRow(list(a, R.id.cloud_list), "要删的", "删除")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("deleted") { !shown(a, R.id.cloud_list).contains("要删的") && !shown(a, R.id.public_list).contains("要删的") }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cloud_delete_ok)))
        assertEquals(listOf("留着的"), (0 until stored().length()).map { stored().getJSONObject(it).getString("name") })
    }

    @Test
    fun switchVisibility() {
        login()
        cloud(listOf("u1", "切换的", "private", "coal", 0))
        val a = open()
        waitFor("mine") { shown(a, R.id.cloud_list).contains("切换的") }
        assertFalse(shown(a, R.id.public_list).contains("切换的"))
        tapRow(list(a, R.id.cloud_list), "切换的", "设为公开")
        waitFor("public now") { shown(a, R.id.public_list).contains("切换的") && shown(a, R.id.cloud_list).contains("设为私有") }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cloud_vis_changed_public)))
        tapRow(list(a, R.id.cloud_list), "切换的", "设为私有")
        waitFor("private again") { !shown(a, R.id.public_list).contains("切换的") }
        assertEquals("private", stored().getJSONObject(0).getString("visibility"))
    }
}

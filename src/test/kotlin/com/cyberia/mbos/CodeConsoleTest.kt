/*
 * Exercises the programming tools of the console the same way: open a feature by id, act on its
 * views, then check shown text, snacks, Prefs, the clipboard or the started intent. CodeChecker,
 * FlashLog and the flash log row classes are also called directly, which pins down their messages,
 * line numbers and file handling apart from the dialogs. The console activity is kept in a, and
 * tearDown clears shared state after each test.
 */
package com.cyberia.mbos

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.cyberia.mbos.ConsoleTestSupport.a
import com.cyberia.mbos.ConsoleTestSupport.click
import com.cyberia.mbos.ConsoleTestSupport.idle
import com.cyberia.mbos.ConsoleTestSupport.open
import com.cyberia.mbos.ConsoleTestSupport.sent
import com.cyberia.mbos.ConsoleTestSupport.shown
import com.cyberia.mbos.ConsoleTestSupport.snack
import com.cyberia.mbos.ConsoleTestSupport.started
import com.cyberia.mbos.ConsoleTestSupport.views
import com.cyberia.mbos.ui.CodeChecker
import com.cyberia.mbos.ui.CodeChecker.Level.ERROR
import com.cyberia.mbos.ui.CodeChecker.Level.WARN
import com.cyberia.mbos.ui.FirmwareScript
import com.cyberia.mbos.ui.FlashLog
import com.cyberia.mbos.ui.FlashLogClickListener
import com.cyberia.mbos.ui.FlashLogEntryLabel
import com.cyberia.mbos.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The CODE features of the console (category 工具箱 / 编程), each opened by id. */
@RunWith(RobolectricTestRunner::class)
class CodeConsoleTest {

    @After
    fun tearDown() = ConsoleTestSupport.tearDown()

    @Test
    fun codeLibCarriesASnippetToCustomFlash() {
        open("codelib")
        assertTrue(shown().contains("按钮点灯"))
        views().filterIsInstance<TextView>().first { it.text.toString() == "查看" }.performClick()
        idle()
        click("带去刷入")
        val i = started()
        assertEquals(CustomFlashActivity::class.java.name, i.component?.className)
        // The chosen snippet travels to the custom flash page as the PRESET_CODE extra.
        assertTrue(i.getStringExtra("com.cyberia.mbos.PRESET_CODE")!!.contains("display.scroll(\"Hello!\")"))
    }

    @Test
    fun codeCheckFindsTheMissingColons() {
        open("codecheck")
        click("开始体检")
        val out = shown()
        assertTrue(out.contains("发现 2 处错误，建议先修再刷"))
        assertTrue(out.contains("✘ 第 2 行：语句块首行应以英文冒号「:」结尾"))
        assertTrue(out.contains("✘ 第 3 行："))
        // A header with a trailing comment or a one-line body, and names that begin with a keyword, pass.
        views().filterIsInstance<EditText>().single().setText(
            "while True:  # 主循环\n    if button_a.was_pressed(): display.scroll(\"Hi\")\n    trycount = 0\n    elsewhere = 1")
        click("开始体检")
        assertTrue(shown(), shown().contains("✔ 未发现明显问题，可以刷入试试"))
    }

    @Test
    fun tutorialsTickAndSaveAStep() {
        open("tutorials")
        click("① 连接开发板")
        assertTrue(shown().contains("已完成 1 / 6 步"))
        // Step one is stored as "0", so progress is kept as zero-based index strings.
        assertEquals(setOf("0"), Prefs.getTutorialProgress(a))
        click("重置进度")
        assertTrue(Prefs.getTutorialProgress(a).isEmpty())
    }

    @Test
    fun pinTableListsThePins() {
        open("pintable")
        assertTrue(shown().contains("P0（大环 0）"))
        assertTrue(shown().contains("P20"))
    }

    @Test
    fun errorDictFilters() {
        open("errordict")
        views().filterIsInstance<EditText>().single().setText("蓝牙")
        // The filter keeps entries containing the word and hides the rest; no match shows an
        // empty-state line.
        assertTrue(shown().contains("连不上蓝牙"))
        assertFalse(shown().contains("USB 没反应"))
        views().filterIsInstance<EditText>().single().setText("没有这个词")
        assertTrue(shown().contains("没有匹配的条目"))
    }

    @Test
    fun flashLogShowsTheLogAndRefusesAnEmptyExport() {
        open("flashlog")
        // The count comes from FlashLog.all, so the line matches however many entries exist.
        assertTrue(shown().contains("共 ${FlashLog.all(a).size} 条（最多保留 200 条）"))
        assertTrue(shown().contains("还没有刷写记录"))
        click("导出 txt")
        assertEquals("暂无记录可导出", snack())
    }

    @Test
    fun scriptInfoReadsTheBoardVersion() {
        open("scriptinfo")
        // Opening sends INFO; the reported firmware version is shown and also stored as the known
        // version.
        assertTrue("INFO" in sent())
        assertTrue(shown().contains("MB-OS v4.0.0"))
        assertTrue(shown().contains("助手脚本 正常"))
        assertEquals("4.0.0", Prefs.getKnownFirmwareVersion(a))
    }

    @Test
    fun makeCodeStartsItsPage() {
        open("makecode")
        assertEquals(MakeCodeActivity::class.java.name, started().component?.className)
    }

    @Test
    fun customFlashStartsItsPage() {
        open("customflash")
        assertEquals(CustomFlashActivity::class.java.name, started().component?.className)
    }

    @Test
    fun helpShowsAndCopiesTheScript() {
        open("help")
        assertEquals(FirmwareScript.script, views().filterIsInstance<TextView>().single { it.id == R.id.tvScript }.text.toString())
        // btnCopy puts the full script on the clipboard, compared with FirmwareScript.script.
        views().single { it.id == R.id.btnCopy }.performClick()
        idle()
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(FirmwareScript.script, cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun scriptInfoNeedsTheLink() {
        a = ConsoleTestSupport.console(connected = false).get()
        val before = ConsoleTestSupport.latestDialog()
        // Opened offline: no new dialog, the not-connected snack, and nothing sent.
        ConsoleTestSupport.open(a, "scriptinfo")
        assertTrue(before === ConsoleTestSupport.latestDialog())
        assertEquals("未连接开发板，请先连接", snack())
        assertTrue(sent().isEmpty())
    }

    @Test
    fun codeCheckFindings() {
        // found() reduces each finding to level, line and message, so whole lists can be compared.
        fun found(code: String) = CodeChecker.check(code).map { Triple(it.level, it.line, it.message) }
        assertEquals(listOf(Triple(ERROR, 1, "含中文标点「，」，应改为英文「,」")), found("x = 1，2"))
        assertEquals(listOf(Triple(ERROR, 1, "同一行混用了 Tab 和空格缩进，请统一")), found("\t    x = 1"))
        // The apostrophe makes three quote characters on the line, an odd count.
        assertEquals(listOf(Triple(ERROR, 1, "引号数量为奇数，字符串可能没闭合")), found("s = \"it's\""))
        assertEquals(listOf(Triple(ERROR, 1, "print 是函数，需要写成 print(...)")), found("print x"))
        // "x = " plus 117 digits is 4 + 117 = 121 characters, the length the warning quotes.
        assertEquals(listOf(Triple(WARN, 1, "行过长（121 字符），建议换行")), found("x = " + "1".repeat(117)))
        // Brackets are counted over the whole text: f((1) has two opening and one closing
        // parenthesis.
        assertEquals(listOf(Triple(ERROR, 1, "全文小括号不配对：左 2 个 / 右 1 个")), found("f((1)"))
        assertEquals(listOf(Triple(ERROR, 1, "全文中括号不配对：左 1 个 / 右 0 个")), found("a = [1"))
        // Whitespace-only code is a warning, not an error, and summary reports it as one reminder
        // that does not block flashing.
        assertEquals(listOf(Triple(WARN, 1, "代码为空")), found("  "))
        assertEquals("未发现明显问题，可以刷入试试", CodeChecker.summary(emptyList()))
        assertEquals("有 1 条小提醒，不挡刷机", CodeChecker.summary(CodeChecker.check("")))
    }

    @Test
    fun flashLogList() {
        a = ConsoleTestSupport.console().get()
        assertTrue(FlashLog.append(a, "自定义 Python", "成功"))
        val file = File(File(a.cacheDir, "packaged"), "flashlog.txt")
        // append adds a line ending in |label|result to packaged/flashlog.txt under the cache dir.
        assertTrue(file.readText().trim().endsWith("|自定义 Python|成功"))
        // An entry's label joins time, target and result with two spaces.
        assertEquals("2024-01-02 03:04:05  HEX：a.hex  失败：写入中断",
            FlashLogEntryLabel(FlashLog.Entry("2024-01-02 03:04:05", "HEX：a.hex", "失败：写入中断")).toString())
        // A row tap toggles that entry's selection and reports the count.
        val selected = HashSet<Int>()
        val row = TextView(a)
        val status = TextView(a)
        // Clicking the same index again removes it; the status shows the selected count.
        FlashLogClickListener(2, selected, row, a, status).onClick(row)
        assertEquals(setOf(2), selected)
        assertEquals("已选 1 条", status.text.toString())
        FlashLogClickListener(2, selected, row, a, status).onClick(row)
        assertTrue(selected.isEmpty())
        // 清空 deletes the file; an empty log exports nothing.
        ConsoleTestSupport.open(a, "flashlog")
        click("清空")
        // Clearing deletes the file, after which export returns null.
        assertFalse(file.exists())
        assertNull(FlashLog.export(a))
    }
}

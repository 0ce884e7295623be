/*
 * Lets the user flash a micro:bit over USB OTG with one of three contents: an imported .hex, a
 * built-in game's gzipped hex, or the editor's Python saved as main.py after a base runtime hex. A
 * flash click first checks for the board. It then stores the next step in pendingStep and opens
 * the folder picker. treeLauncher passes the chosen folder to the matching write method, which
 * runs on a background thread and reports through done or fail on the UI thread. hexUri and
 * presetId choose the mode, and the code that sets one clears the other. A self-check panel, a HEX
 * structure check and an export to Downloads support the flash path.
 */
package com.cyberia.mbos

import android.content.ContentValues
import android.graphics.Typeface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.databinding.ActivityCustomFlashBinding
import com.cyberia.mbos.ui.FlashLog
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.MicrobitGames
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.Prefs
import java.io.File
import java.util.zip.GZIPInputStream

/**
 * 自定义代码界面：让用户自写 Python、导入 .py / .hex 或选预设游戏，经 OTG+SAF 刷入 micro:bit。
 *
 * UI 线程只弹系统目录选择器；写入在后台线程完成，失败时间隔重试。
 */
class CustomFlashActivity : BaseActivity() {

    /**
     * Set once in onCreate. The background writers also read the editor text through it.
     */
    private lateinit var binding: ActivityCustomFlashBinding

    /** 非空=刷入导入的 .hex；为空时按预设游戏或编辑框代码刷（基础运行环境 + 自定义 main.py）。 */
    private var hexUri: Uri? = null
    /**
     * Display name of the imported .hex, used in the self-check panel, the verify dialog and the
     * flash log; it only matters while hexUri is non-null.
     */
    private var hexName: String = ""

    /** 选中某款预设游戏时非空：刷该预设 hex。 */
    private var presetId: String? = null
    /**
     * Display name of the selected preset, shown in the mode label, the status and the log. It is
     * not cleared when presetId becomes null, so read it only while presetId is set.
     */
    private var presetName: String = ""

    /** OTG 目录选择器返回后要执行的后续步骤。 */
    private var pendingStep: Int = STEP_IDLE

    /**
     * Raised while setEditorText replaces the editor content, so the watcher does not treat a
     * programmatic load as a user edit and drop preset mode.
     */
    private var suppressEdit = false

    /**
     * Result of the folder picker: the chosen tree Uri goes to the writer that pendingStep names.
     * STEP_IDLE matches no branch, so a pick made with no step set writes nothing.
     */
    private val treeLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri == null) {
            // Cancelling the picker only resets the status text; pendingStep keeps its value until
            // the next flash click overwrites it.
            setStatus(getString(R.string.custom_status_idle))
            return@registerForActivityResult
        }
        when (pendingStep) {
            STEP_BASE_THEN_MAIN -> writeBaseThenMain(uri)
            STEP_MAIN_ONLY -> writeMainPy(uri)
            STEP_HEX -> writeHex(uri)
            STEP_PRESET -> writePreset(uri)
        }
    }

    /**
     * Both import buttons open this same picker with every MIME type, so the file's display name
     * alone decides the mode.
     */
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Example: a name of 'game.HEX' takes the first branch because the suffix check ignores
        // case; 'notes.txt' falls through to the toast.
        val name = queryName(uri)
        when {
            name.endsWith(".hex", ignoreCase = true) -> {
                // Only the Uri is stored here. The bytes are read again at flash or verify time,
                // and an unreadable source then ends in a failure message.
                hexUri = uri
                hexName = name
                setModeHex(name)
            }
            name.endsWith(".py", ignoreCase = true) -> loadPy(uri)
            else -> Toast.makeText(this, "请选择 .py 或 .hex 文件", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomFlashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        M3Kit.applyPressFeedback(binding.root)

        // The template is set before the watcher is attached, so this first fill does not touch
        // preset mode.
        binding.etCode.setText(TEMPLATE)
        binding.etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (suppressEdit) return
                // 用户手动改了代码，退出预设游戏模式
                if (presetId != null) {
                    // Only the preset is dropped; an imported hexUri stays and still takes
                    // priority when flashing.
                    presetId = null
                    updateModeUi()
                }
            }
        })

        binding.btnImportPy.setOnClickListener { importLauncher.launch(arrayOf("*/*")) }
        binding.btnImportHex.setOnClickListener { importLauncher.launch(arrayOf("*/*")) }
        binding.btnFlash.setOnClickListener { onFlashClicked() }
        binding.gamePlane.setOnClickListener { loadPreset("plane") }
        binding.gameSnake.setOnClickListener { loadPreset("snake") }
        binding.gameBricks.setOnClickListener { loadPreset("bricks") }
        // Sets the mode label for the start state, which is Python mode because neither hexUri nor
        // presetId is set yet.
        updateModeUi()

        binding.toolbar.setNavigationOnClickListener { finish() }

        // ── 刷入自检（让"能不能刷写/刷哪去"对用户透明）──
        binding.btnFlashSelfCheck.setOnClickListener { refreshFlashCheck(notify = true) }
        binding.btnVerifyHex.setOnClickListener { verifyPendingContent() }
        binding.btnFlashFailHelp.setOnClickListener { showFlashFailHelp() }
        // Fills the self-check panel silently on start; onResume repeats the check.
        refreshFlashCheck(notify = false)

        // 入口要求直接选取 .hex 时，立即打开文件选择器
        if (intent.getBooleanExtra(MakeCodeActivity.EXTRA_AUTO_PICK_HEX, false)) {
            setStatus(getString(R.string.custom_pick_hex_from_makecode))
            importLauncher.launch(arrayOf("*/*"))
        }

        // 从代码库进入：预载示例代码。
        intent.getStringExtra(EXTRA_PRESET_CODE)?.let { code ->
            if (code.isNotBlank()) {
                // setEditorText leaves presetId as it is, null here, so the mode label shows
                // Python.
                setEditorText(code)
                updateModeUi()
                setStatus("已从代码库载入示例，可直接刷入或继续编辑")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-runs the panel each time the screen returns, so plugging or unplugging the board
        // while away is reflected.
        refreshFlashCheck(notify = false)
    }

    /**
     * Chooses the write path by priority: .hex first, then preset, then editor code. Each path
     * only stores its step and opens the folder picker; the actual write starts in treeLauncher's
     * callback. Nothing happens when no micro:bit is seen on USB or when the editor is blank in
     * Python mode.
     */
    private fun onFlashClicked() {
        // ── 刷入前自检 ──
        if (!isMicrobitUsbConnected()) {
            Toast.makeText(this, getString(R.string.custom_no_otg), Toast.LENGTH_LONG).show()
            return
        }
        when {
            hexUri != null -> {                       // 自定义 .hex：直接写入
                pendingStep = STEP_HEX
                setStatus(getString(R.string.custom_pick))
                // Passing null lets the system picker open at its default location.
                treeLauncher.launch(null)
            }
            presetId != null -> {                     // 预设游戏 hex
                pendingStep = STEP_PRESET
                setStatus(getString(R.string.custom_pick))
                treeLauncher.launch(null)
            }
            binding.etCode.text.toString().isBlank() -> {
                Toast.makeText(this, getString(R.string.custom_no_code), Toast.LENGTH_SHORT).show()
            }
            else -> {                                 // 自定义 Python：底座 + main.py
                pendingStep = STEP_BASE_THEN_MAIN
                setStatus(getString(R.string.custom_pick))
                treeLauncher.launch(null)
            }
        }
    }

    /** 刷新"刷入自检"面板；notify=true 时用 Toast 给出结论。 */
    private fun refreshFlashCheck(notify: Boolean) {
        // Same USB check the flash button uses, so the panel and the button agree.
        val otg = isMicrobitUsbConnected()
        // Tests writability by creating a marker file. createNewFile returns false when the file
        // already exists, so the exists() fallback keeps a second run from reporting failure. Any
        // exception counts as not writable.
        val storageOk = runCatching {
            val dir = File(getExternalFilesDir(null), "exports").apply { mkdirs() }
            val probe = File(dir, ".probe")
            probe.createNewFile() || probe.exists()
        }.getOrDefault(false)
        // Follows the flash priority, so the panel names the same content that a flash would
        // write.
        val source = when {
            hexUri != null -> "已导入 HEX：$hexName"
            presetId != null -> "预设游戏：$presetName"
            binding.etCode.text.toString().isNotBlank() -> "自定义 Python 代码"
            else -> null
        }
        val problems = mutableListOf<String>()
        if (!otg) problems += "未检测到 OTG 连接的 micro:bit（请换数据线，非充电线）"
        if (!storageOk) problems += "应用存储不可写（可能影响导出兜底）"
        if (source == null) problems += "还没有待刷入内容（选游戏 / 导入文件 / 写代码）"

        // The first three lines always appear with a tick or a cross; the to-do line is added only
        // when at least one problem was found.
        binding.tvFlashCheck.text = buildString {
            appendLine(if (otg) "✓ OTG 已连接 micro:bit" else "✗ 未检测到 OTG 连接的 micro:bit")
            appendLine(if (storageOk) "✓ 应用存储可写" else "✗ 应用存储不可写")
            append(if (source != null) "✓ 待刷入：$source" else "✗ 暂无待刷入内容")
            if (problems.isNotEmpty()) {
                appendLine()
                append("待处理：" + problems.joinToString("；"))
            }
        }
        if (notify) {
            // Example: no board, no import and a blank editor give two problems, so the toast says
            // 2 items need attention.
            val msg = if (problems.isEmpty()) "环境就绪，可以刷入" else "有 ${problems.size} 项待处理，详见上方"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /** 手动校验：导入的 .hex / 内置游戏固件（后台逐行解析）/ 自定义代码（user_main 框架）。 */
    private fun verifyPendingContent() {
        // Copied to a local val so the smart cast holds and the thread uses the Uri seen at click
        // time.
        val uri = hexUri
        when {
            uri != null -> {
                // Reading and parsing run off the UI thread; showHexCheckResult posts the result
                // back.
                Thread {
                    // US-ASCII is enough for a well-formed HEX file; any other bytes decode to
                    // non-hex characters and are reported by the line check.
                    val text = readUriBytes(uri)?.toString(Charsets.US_ASCII)
                    if (text.isNullOrBlank()) {
                        runOnUiThread { dialog("HEX 校验", "无法读取所选 .hex 文件") }
                        return@Thread
                    }
                    showHexCheckResult(HexCheck.check(text), hexName)
                }.start()
            }
            presetId != null -> {
                Thread {
                    // Reads the same gzipped asset that writePreset flashes, so the check covers
                    // exactly what would be written.
                    val text = readAssetGz("firmware/games/$presetId.hex.gz")?.toString(Charsets.US_ASCII)
                    if (text.isNullOrBlank()) {
                        runOnUiThread { dialog("HEX 校验", "无法读取内置游戏固件（$presetName）") }
                        return@Thread
                    }
                    showHexCheckResult(HexCheck.check(text), "内置游戏固件（$presetName）")
                }.start()
            }
            else -> {
                val code = binding.etCode.text.toString()
                if (code.isBlank()) {
                    Toast.makeText(this, "请先选游戏、导入文件或写点代码", Toast.LENGTH_SHORT).show()
                    return
                }
                // These are plain substring checks, so text in comments or strings also matches.
                // The framework's own loop (and the template's note) hold the words too, so with a
                // user_main() only its indented body is checked; other code is checked whole.
                val hasUserMain = code.contains("def user_main")
                // Example with the template: drop(1) skips the rest of the def line. The indented
                // body and the blank line after it are kept. The unindented framework comment ends
                // takeWhile, so the framework's own while True is never seen.
                val userPart = if (!hasUserMain) code else code.substringAfter("def user_main").lines().drop(1)
                    .takeWhile { it.isBlank() || it[0].isWhitespace() }.joinToString("\n")
                val blocksWhileTrue = userPart.contains("while True")
                dialog("内容检查", buildString {
                    appendLine("自定义 Python 模式（无需 HEX 校验）")
                    appendLine(if (hasUserMain) "✓ 包含 user_main() 入口" else "✗ 未找到 user_main()，刷入后不会执行你的逻辑")
                    append(if (blocksWhileTrue) "✗ 检测到 while True，会阻塞 App 读数（框架已含循环）" else "✓ 未发现阻塞式 while True")
                })
            }
        }
    }

    /** 在 UI 线程展示 HEX 校验结论。 */
    private fun showHexCheckResult(result: HexCheck.Result, name: String) {
        // Called from the verify threads, so it posts the dialog to the UI thread itself.
        runOnUiThread {
            dialog("HEX 校验", buildString {
                appendLine("文件：$name")
                appendLine("数据记录：${result.records} 条")
                if (result.ok) append("结论：✓ HEX 格式完整，可刷入")
                else {
                    appendLine("结论：✗ 存在问题，可能刷入失败：")
                    // At most eight problems arrive here because check truncates the list.
                    result.problems.forEach { appendLine("· $it") }
                }
            })
        }
    }

    /** HEX 结构校验（Intel HEX）：逐行定长十六进制、记录完整性、含 EOF。 */
    object HexCheck {
        /**
         * records counts only type-00 lines that passed every line check.
         */
        data class Result(val ok: Boolean, val records: Int, val problems: List<String>)

        /**
         * Blank lines and surrounding whitespace are dropped first, so stray carriage returns and
         * trailing newlines are not counted as bad lines.
         */
        fun check(text: String): Result {
            val problems = mutableListOf<String>()
            val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            if (lines.isEmpty()) return Result(false, 0, listOf("文件为空"))
            /**
             * A file whose first line lacks ':' also fails the per-line test below for that line,
             * so it reports two problems.
             */
            if (!lines.first().startsWith(":")) problems += "首行不是 Intel HEX 记录（应以 : 开头）"
            var records = 0
            lines.forEachIndexed { i, line ->
                if (!line.startsWith(":")) {
                    problems += "第 ${i + 1} 行不是合法记录"; return@forEachIndexed
                }
                // 冒号后为 LLAAAATT…CC，至少 10 个字符且为偶数长度
                val body = line.substring(1)
                // Ten is the size of a record with no data: two count, four address, two type and
                // two checksum characters. An even length keeps whole bytes. Example:
                // ':00000001FF' has a 10-character body and passes.
                if (body.length < 10 || body.length % 2 != 0) {
                    problems += "第 ${i + 1} 行长度异常"; return@forEachIndexed
                }
                // Lowercase hex passes too. Only the shape is tested here; the count and checksum
                // fields are not compared with the data.
                if (!body.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                    problems += "第 ${i + 1} 行含非十六进制字符"; return@forEachIndexed
                }
                // 类型字段（TT）为 "00" 的记录计入数据记录数
                if (body.substring(6, 8) == "00") records++
            }
            /**
             * The EOF record may appear on any line, not only the last, and the comparison ignores
             * case.
             */
            val hasEof = lines.any { it.equals(":00000001FF", ignoreCase = true) }
            if (!hasEof) problems += "缺少 EOF 结束记录（:00000001FF），文件可能不完整"
            /**
             * ok is decided from the full list before it is cut to eight messages.
             */
            return Result(problems.isEmpty(), records, problems.take(8))
        }
    }

    /**
     * Shows a fixed troubleshooting list; its two action buttons lead to the log share and to
     * exportBaseHexToDownloads.
     */
    private fun showFlashFailHelp() {
        MaterialAlertDialogBuilder(this)
            .setTitle("刷入失败？按顺序排查")
            .setMessage(
                "1. 换一根数据线（很多线仅能充电）并换 USB 口；\n" +
                    "2. 刷入前确认选中了 MICROBIT 盘（刷 hex 后盘会重挂载，属正常现象）；\n" +
                    "3. 部分机型对 SAF 写入限制严格，可用下方「导出到本机」再用电脑拖拽；\n" +
                    "4. 仍失败请分享日志包给开发者定位。"
            )
            .setNegativeButton("关闭", null)
            .setNeutralButton("分享日志") { _, _ -> StabilityFeatures.shareLogPackage(this) }
            .setPositiveButton("导出到本机") { _, _ -> exportBaseHexToDownloads() }
            .show()
    }

    /** 把内置底座 hex 导出到公共「下载」目录，便于用户用电脑拖拽到 micro:bit。 */
    private fun exportBaseHexToDownloads() {
        // All work, including the asset read, runs on a background thread. Every failure,
        // including the old-version case, lands in the catch and is shown with its message.
        Thread {
            try {
                val bytes = assets.open("firmware/micropython-microbit-v2-base.hex")
                    .use { it.readBytes() }
                // MediaStore.Downloads exists only from Android 10 (Q), so older systems are
                // pointed to the computer route.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw Exception("当前系统版本较低，请改用电脑刷写")
                }
                val name = "micropython-microbit-v2-base.hex"
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                    // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes
                    // are written and the flag is cleared below.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val collection = MediaStore.Downloads
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                // Each export inserts a new entry. The system may rename it if that name is taken,
                // while the toast still shows the requested name.
                val item = contentResolver.insert(collection, values)
                    ?: throw Exception("无法写入下载目录")
                contentResolver.openOutputStream(item)?.use { it.write(bytes) }
                    ?: throw Exception("无法打开输出流")
                // Clearing IS_PENDING publishes the file. clear() comes first so the update
                // carries only this one column.
                values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
                contentResolver.update(item, values, null, null)
                runOnUiThread {
                    Toast.makeText(this, "已导出到「下载」目录：$name", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Shared dialog for check results: monospace, selectable text in a scroll view, so long
     * problem lists stay readable and can be copied. The padding values are pixels, as setPadding
     * takes.
     */
    private fun dialog(title: String, msg: String) {
        val tv = TextView(this).apply {
            text = msg
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(24, 16, 24, 16)
        }
        val sv = ScrollView(this).apply { addView(tv) }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(sv)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** micro:bit 的 USB VID=0x0D28；用它判断是否经 OTG 连着一块 micro:bit（数据线才行）。 */
    private fun isMicrobitUsbConnected(): Boolean = runCatching {
        // A missing USB service or any error counts as not connected, so callers get false instead
        // of an exception.
        val usb = getSystemService(UsbManager::class.java)
        // Only the vendor ID is compared, so any device with that vendor ID passes.
        usb?.deviceList?.values.orEmpty().any { it.vendorId == 0x0D28 }
    }.getOrDefault(false)

    // ── 刷入执行（主线程只弹选择器；写入全在后台，绝不阻塞 UI）─────

    /** 先写基础运行环境 microbit.hex，再写用户代码为 main.py。 */
    private fun writeBaseThenMain(treeUri: Uri) {
        // The base hex must be written first; main.py follows in the same folder only if that
        // write succeeded.
        showProgress()
        setStatus(getString(R.string.custom_writing_base))
        Thread {
            val baseOk = writeAssetToTree(treeUri, "microbit.hex",
                "firmware/micropython-microbit-v2-base.hex")
            if (!baseOk) return@Thread fail("无法写入运行环境")
            // The editor text is read at write time, not at click time, so edits made while the
            // picker was open are included.
            val code = binding.etCode.text.toString().toByteArray(Charsets.UTF_8)
            val mainOk = writeBytesToTree(treeUri, "main.py", code)
            if (mainOk) done(getString(R.string.custom_done))
            else {
                // When main.py fails after the base hex was written, the flow switches to
                // STEP_MAIN_ONLY and opens the picker again. The user can then choose the drive
                // anew and only main.py is retried; the help text notes that the drive remounts
                // after a hex is written.
                runOnUiThread {
                    hideProgress()
                    pendingStep = STEP_MAIN_ONLY
                    setStatus(getString(R.string.custom_done_main))
                    Toast.makeText(this, getString(R.string.custom_done_main), Toast.LENGTH_LONG).show()
                    treeLauncher.launch(null)   // 再选一次目录补写 main.py
                }
            }
        }.start()
    }

    /** 仅写 main.py（运行环境已写入后补写）。 */
    private fun writeMainPy(treeUri: Uri) {
        // Reached only through STEP_MAIN_ONLY. It writes the current editor text and leaves
        // microbit.hex alone.
        showProgress()
        setStatus(getString(R.string.custom_writing_main))
        Thread {
            val code = binding.etCode.text.toString().toByteArray(Charsets.UTF_8)
            val ok = writeBytesToTree(treeUri, "main.py", code)
            if (ok) done(getString(R.string.custom_done))
            else fail("无法写入 main.py")
        }.start()
    }

    /**
     * Flashes the imported file unchanged as microbit.hex, replacing files with the stem microbit
     * in the chosen folder.
     */
    private fun writeHex(treeUri: Uri) {
        showProgress()
        setStatus(getString(R.string.custom_writing_hex))
        Thread {
            // hexUri is read again on the worker thread, so it reflects the mode at write time; a
            // null value ends in fail.
            val uri = hexUri ?: return@Thread fail("所选文件已失效，请重新选择")
            val bytes = readUriBytes(uri) ?: return@Thread fail("无法读取所选 .hex")
            val ok = writeBytesToTree(treeUri, "microbit.hex", bytes)
            if (ok) done(getString(R.string.custom_done))
            else fail("无法写入 .hex")
        }.start()
    }

    /** 预设游戏：把内置游戏 hex 刷上去。 */
    private fun writePreset(treeUri: Uri) {
        // The id is captured before the thread starts, so a later preset change does not alter
        // which asset is read. This early fail runs on the UI thread, and fail posts its UI work
        // either way.
        val id = presetId ?: return fail("未选择游戏")
        showProgress()
        setStatus(getString(R.string.custom_writing_game, presetName))
        Thread {
            val bytes = readAssetGz("firmware/games/$id.hex.gz")
                ?: return@Thread fail("无法读取内置游戏固件")
            val ok = writeBytesToTree(treeUri, "microbit.hex", bytes)
            if (ok) done(getString(R.string.custom_game_done, presetName))
            else fail("无法写入游戏固件，请确认选中的是 MICROBIT 盘")
        }.start()
    }

    /** 读取并解压 gzip 压缩的资产文件；失败返回 null。 */
    private fun readAssetGz(asset: String): ByteArray? = runCatching {
        // Any exception from opening or unzipping, such as a missing asset or a corrupt gzip,
        // becomes null.
        GZIPInputStream(assets.open(asset)).use { it.readBytes() }
    }.getOrNull()

    /** 写资产文件到 OTG（先复制到内存再写，不持 asset 句柄）。 */
    private fun writeAssetToTree(treeUri: Uri, name: String, asset: String): Boolean {
        val bytes = runCatching { assets.open(asset).use { it.readBytes() } }.getOrNull()
            ?: return false
        return writeBytesToTree(treeUri, name, bytes)
    }

    /** 带重试的写入：最多 3 次，失败后间隔 1.5 秒再试。 */
    private fun writeBytesToTree(treeUri: Uri, name: String, bytes: ByteArray): Boolean {
        // Example: 'microbit.hex' gives the stem 'microbit', so writeOnce also deletes files like
        // 'microbit.HEX'. A name without a dot is its own stem.
        val stem = name.substringBeforeLast('.')
        // Three attempts with two 1.5 s pauses, so a write that keeps failing returns false after
        // about 3 s of waiting plus the attempts themselves. An exception in writeOnce counts as a
        // failed attempt.
        repeat(3) { attempt ->
            val ok = runCatching { writeOnce(treeUri, name, stem, bytes) }.getOrDefault(false)
            if (ok) return true
            // An interrupted sleep is swallowed and the next attempt starts at once.
            if (attempt < 2) runCatching { Thread.sleep(1500) }
        }
        return false
    }

    /** 单次写入：先删同名或同主名的旧文件，再新建并写入；成功返回 true，异常向上抛。 */
    private fun writeOnce(treeUri: Uri, name: String, stem: String, bytes: ByteArray): Boolean {
        // A tree Uri that cannot be opened fails the attempt before anything is deleted.
        val rootDoc = DocumentFile.fromTreeUri(this, treeUri) ?: return false
        // Old files are removed first so createFile can use the exact name. Delete errors are
        // ignored; a leftover file then shows up as a renamed create, which fails the check below.
        rootDoc.listFiles()
            .filter { it.name == name || it.name?.substringBeforeLast('.') == stem }
            .forEach { runCatching { it.delete() } }
        val file = rootDoc.createFile("application/octet-stream", name) ?: return false
        // The renamed copy is deleted so that retries do not pile up extra files.
        if (file.name != name) { runCatching { file.delete() }; return false }   // 自动改名 → 失败
        // A null output stream fails the attempt. Write errors propagate as exceptions to the
        // runCatching in writeBytesToTree.
        contentResolver.openOutputStream(file.uri)?.use { out ->
            out.write(bytes); out.flush()
        } ?: return false
        return true
    }

    /** 读出所选 uri 的字节。 */
    private fun readUriBytes(uri: Uri): ByteArray? = runCatching {
        // A provider that returns no stream gives null, as does any exception, so callers treat
        // both as unreadable.
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()

    /**
     * Falls back to the Uri's last path segment when the display-name query fails or comes back
     * empty; the extension test then runs on that segment.
     */
    private fun queryName(uri: Uri): String {
        var name = ""
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) name = cursor.getString(0).orEmpty()
                }
        }
        return name.ifEmpty { uri.lastPathSegment.orEmpty() }
    }

    /**
     * Runs on the UI thread. A successful load switches to Python mode by clearing both hexUri and
     * presetId; a failed read changes nothing.
     */
    private fun loadPy(uri: Uri) {
        val bytes = readUriBytes(uri)
        if (bytes == null) {
            Toast.makeText(this, "无法读取 .py 文件", Toast.LENGTH_SHORT).show()
            return
        }
        setEditorText(bytes.toString(Charsets.UTF_8))
        hexUri = null
        presetId = null
        updateModeUi()
        Toast.makeText(this, "已导入 .py，可直接刷入或继续编辑", Toast.LENGTH_SHORT).show()
    }

    /**
     * Leaves the editor text as it is. The mode label shows HEX because hexUri was set just before
     * this call.
     */
    private fun setModeHex(name: String) {
        presetId = null
        updateModeUi()
        setStatus(getString(R.string.custom_hex_ready, name))
    }

    /**
     * setText calls the watcher synchronously, so resetting the flag right after it ignores only
     * this one change.
     */
    private fun setEditorText(text: String) {
        suppressEdit = true
        binding.etCode.setText(text)
        suppressEdit = false
    }

    /**
     * Same priority as onFlashClicked: the HEX label first, then the game, then Python.
     */
    private fun updateModeUi() {
        binding.tvMode.text = when {
            hexUri != null -> getString(R.string.custom_mode_hex)
            presetId != null -> getString(R.string.custom_mode_game, presetName)
            else -> getString(R.string.custom_mode_py)
        }
    }

    /** 选中预设游戏：载入其源码到编辑框，实际刷入的是该游戏的 hex。 */
    private fun loadPreset(id: String) {
        // An unknown id does nothing and leaves the current mode unchanged.
        val preset = MicrobitGames.presets.firstOrNull { it.id == id } ?: return
        presetId = preset.id
        presetName = preset.name
        hexUri = null
        // The editor shows the game's source, but a flash writes the gzipped hex for this id, not
        // this text.
        setEditorText(preset.code)
        updateModeUi()
        val msg = getString(R.string.custom_game_loaded, preset.name)
        setStatus(msg)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun setStatus(msg: String) { binding.tvStatus.text = msg }
    private fun showProgress() {
        Transitions.crossFade(binding.progressFlash, true)
    }
    private fun hideProgress() {
        Transitions.crossFade(binding.progressFlash, false)
    }

    /**
     * Called from worker threads. The pref and the log are updated on that thread, and only the UI
     * changes are posted.
     */
    private fun done(msg: String) {
        Prefs.setKnownFirmwareVersion(this, null)   // 刷入后清除已知固件版本
        FlashLog.append(this, currentTarget(), "成功")
        runOnUiThread {
            hideProgress(); setStatus(msg)
            // Refreshes the panel so it reflects the state after the write.
            refreshFlashCheck(notify = false)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Counterpart of done for every failure path. The message is logged with the target and
     * wrapped in the custom_fail string for the status and the toast.
     */
    private fun fail(msg: String) {
        FlashLog.append(this, currentTarget(), "失败：$msg")
        runOnUiThread {
            hideProgress()
            val text = getString(R.string.custom_fail, msg)
            setStatus(text)
            refreshFlashCheck(notify = false)
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    /** 当前待刷目标的人话描述（供本地刷入日志）。 */
    private fun currentTarget(): String = when {
        // Checks the preset before the HEX, unlike the other mode checks; the order only matters
        // if both were set, which the setters prevent.
        presetId != null -> "预设游戏：$presetName"
        hexUri != null -> "HEX：$hexName"
        else -> "自定义 Python"
    }

    /**
     * Holds the extra key, the step codes that pendingStep takes, and the editor template. The
     * template's loop calls user_main() whenever no serial input is waiting. It answers READ with
     * one line of sensor fields and INFO with a single device line.
     */
    companion object {
        /** 传入的示例代码，启动时预载到编辑框供试跑/改写。 */
        const val EXTRA_PRESET_CODE = "com.cyberia.mbos.PRESET_CODE"

        /**
         * STEP_IDLE is only the starting value; no branch of the picker callback handles it.
         */
        private const val STEP_IDLE = 0
        private const val STEP_BASE_THEN_MAIN = 1   // 底座 hex → main.py（代码模式两步）
        private const val STEP_MAIN_ONLY = 2        // 仅 main.py（运行环境已写入）
        private const val STEP_HEX = 3              // 直写 .hex
        private const val STEP_PRESET = 4           // 直写预设游戏 hex

        /** 默认代码模板：框架循环中调用 user_main()，并响应 App 的 READ/INFO 读数。 */
        private val TEMPLATE = """
            # 你的 micro:bit 代码 —— 由 灵逸 MB 一键刷入
            # 在 user_main() 里写你自己的逻辑；框架负责循环并同时响应 App 读数。
            # 注意：不要写 while True，否则会阻塞 App 读数。
            from microbit import *
            import music, os

            def user_main():
                # >>> 在这里写你的代码（示例：滚动文字 + 显示爱心） <<<
                display.scroll("Hi 灵逸 MB")
                display.show(Image.HEART)
                sleep(800)
                # >>> 结束 <<<

            # ---- 以下为 灵逸 MB 兼容读取，一般无需修改 ----
            def parse(line):
                line = line.strip()
                if line == "READ":
                    try:
                        h = compass.heading()
                    except Exception:
                        h = -1
                    uart.write("A:{}|B:{}|T:{}|L:{}|X:{}|Y:{}|Z:{}|C:{}|G:{}\n".format(
                        int(button_a.is_pressed()), int(button_b.is_pressed()),
                        temperature(), display.read_light_level(),
                        accelerometer.get_x(), accelerometer.get_y(), accelerometer.get_z(), h, "none"))
                elif line == "INFO":
                    uart.write("INFO:灵逸 MB|micro:bit V2\n")

            recv = b""
            while True:
                try:
                    if uart.any():
                        chunk = uart.read()
                        if chunk:
                            recv += chunk
                            while b"\n" in recv:
                                raw, recv = recv.split(b"\n", 1)
                                parse(raw.decode("utf-8", "ignore").strip())
                    else:
                        user_main()
                except Exception:
                    recv = b""
                    sleep(50)
        """.trimIndent()
    }
}

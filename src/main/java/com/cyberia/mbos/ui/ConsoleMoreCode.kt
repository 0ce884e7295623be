/*
 * Adds toolbox features to MainActivity as extension functions. Most of them build their views in
 * code on a root from M3Kit.dialogRoot and hand it to showFeatureDialog; the MakeCode and
 * custom-flash entries start another activity instead. Fixed content lives in private top-level
 * lists that the dialogs turn into rows or cards. Tutorial progress and the known firmware version
 * go through Prefs, and flash records through FlashLog. Snippet code reaches CustomFlashActivity
 * through an intent extra, and the firmware dialog sends Protocol.info() with sendLine and reads
 * the reply through a ConnectionHub listener.
 */
package com.cyberia.mbos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyberia.mbos.CustomFlashActivity
import com.cyberia.mbos.MainActivity
import com.cyberia.mbos.MakeCodeActivity
import com.cyberia.mbos.R
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.themeColor

// ---------- 工具箱 ----------
// 代码库 / 代码体检 / 新手教程 / 引脚图 / 错误字典 / 刷机日志 / 固件信息


private val CODE_SNIPPETS = listOf(
    CodeSnippet("按钮点灯", "按 A 滚动问候语", "from microbit import *\nwhile True:\n    if button_a.was_pressed():\n        display.scroll(\"Hello!\")\n    if button_b.was_pressed():\n        display.show(Image.HEART)\n        sleep(500)\n        display.clear()\n"),
    CodeSnippet("温度显示", "读出并滚动温度", "from microbit import *\nwhile True:\n    t = temperature()\n    display.scroll(str(t))\n    sleep(1000)\n"),
    CodeSnippet("光线检测", "遮光时亮灯提醒", "from microbit import *\nwhile True:\n    if display.read_light() < 40:\n        display.show(Image(\"99999:99999:99999:99999:99999\"))\n    else:\n        display.clear()\n    sleep(200)\n"),
    CodeSnippet("加速度读取", "三轴原始值", "from microbit import *\nwhile True:\n    x = accelerometer.get_x()\n    y = accelerometer.get_y()\n    z = accelerometer.get_z()\n    print(x, y, z)\n    sleep(200)\n"),
    CodeSnippet("指南针", "朝向角度（需先校准）", "from microbit import *\ncompass.calibrate()\nwhile True:\n    heading = compass.heading()\n    display.scroll(str(heading))\n    sleep(500)\n"),
    CodeSnippet("手势识别", "摇一摇换表情", "from microbit import *\nwhile True:\n    gesture = accelerometer.current_gesture()\n    if gesture == \"shake\":\n        display.show(Image.SURPRISED)\n        sleep(500)\n    elif gesture == \"face up\":\n        display.show(Image.HAPPY)\n    sleep(100)\n"),
    CodeSnippet("播放音乐", "内置旋律", "from microbit import *\nimport music\nwhile True:\n    if button_a.was_pressed():\n        music.play(music.ODE)\n    if button_b.was_pressed():\n        music.pitch(440, 300)\n    sleep(100)\n"),
    CodeSnippet("点阵动画", "逐帧闪烁爱心", "from microbit import *\nframes = [Image.HEART, Image.HEART_SMALL]\nwhile True:\n    display.show(frames[0])\n    sleep(400)\n    display.show(frames[1])\n    sleep(400)\n"),
    CodeSnippet("随机数", "摇一摇抽数", "from microbit import *\nimport random\nwhile True:\n    if accelerometer.was_gesture(\"shake\"):\n        n = random.randint(1, 6)\n        display.show(str(n))\n        sleep(800)\n        display.clear()\n"),
    CodeSnippet("串口读数", "与灵逸 MB 配合的 READ 应答", "from microbit import *\nwhile True:\n    line = uart.readline()\n    if line:\n        cmd = str(line, \"utf-8\").strip()\n        if cmd == \"READ\":\n            t = temperature()\n            print(\"A:%d|B:%d|T:%s\" % (button_a.is_pressed(), button_b.is_pressed(), t))\n"),
    CodeSnippet("按键计数", "A 键点击计数", "from microbit import *\ncount = 0\nwhile True:\n    if button_a.was_pressed():\n        count += 1\n        display.scroll(str(count))\n    sleep(50)\n"),
    CodeSnippet("摇一摇表情", "三种表情轮换", "from microbit import *\nfaces = [Image.HAPPY, Image.SAD, Image.ANGRY]\ni = 0\nwhile True:\n    display.show(faces[i])\n    if accelerometer.was_gesture(\"shake\"):\n        i = (i + 1) % len(faces)\n        sleep(300)\n"),
)

/**
 * Shows each entry of CODE_SNIPPETS as a row with its name, its description and a 查看 button. That
 * button opens showSnippetDialog for the snippet, where copying and handing off to flashing
 * happen.
 */
fun MainActivity.openCodeLib() {
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    // The count 12 in this hint is typed in by hand and matches the twelve entries of
    // CODE_SNIPPETS; it does not follow the list when snippets are added or removed.
    val tvHint = hintText(ctx, "12 段常用 MicroPython 示例，点「查看」复制或直接带去刷入页；刷入后若要用 App 读数，请选带串口应答的模板再改。")
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val scroll = ScrollView(ctx).apply {
        // Zero height with weight 1 makes the scroll area take whatever height the parent
        // LinearLayout has left, so the hint added after it stays on screen below a long list.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f }
        addView(box)
    }
    CODE_SNIPPETS.forEach { snip ->
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Width 0 with weight 1 lets the text column take all the row width the button doesn't
            // need, which keeps 查看 at the right edge.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT).apply { weight = 1f }
        }
        inner.addView(labelText(ctx, snip.name, true).apply { textSize = 14f })
        inner.addView(TextView(ctx).apply {
            text = snip.desc
            textSize = 11f
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        })
        row.addView(inner)
        row.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "查看"
            textSize = 12f
            setOnClickListener { showSnippetDialog(ctx, snip) }
        })
        box.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 8) })
    }
    root.addView(scroll)
    root.addView(tvHint)
    showFeatureDialog(root, "代码库")
}

/**
 * Shows one snippet's code in a selectable monospace view with three actions: close, copy to the
 * clipboard, or open CustomFlashActivity with the code preloaded.
 */
private fun showSnippetDialog(ctx: MainActivity, snip: CodeSnippet) {
    val box = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(M3Kit.dp(ctx, 20), M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 20), M3Kit.dp(ctx, 4))
    }
    val tvCode = TextView(ctx).apply {
        text = snip.code
        textSize = 11f
        typeface = Typeface.MONOSPACE
        // Selectable text lets the user copy part of the code by hand, while 复制 always takes the
        // whole snippet.
        setTextIsSelectable(true)
    }
    box.addView(ScrollView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f }
        addView(tvCode)
    })
    // The PRESET_CODE extra key written by the positive button must be the same string
    // CustomFlashActivity reads, or the flash page opens without the code.
    MaterialAlertDialogBuilder(ctx)
        .setTitle("${snip.name} · ${snip.desc}")
        .setView(box)
        .setNegativeButton("关闭", null)
        .setNeutralButton("复制") { _, _ ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The snippet name becomes the clip label and the full code string becomes the clip
            // text.
            cm.setPrimaryClip(ClipData.newPlainText(snip.name, snip.code))
            ctx.featureSnack("已复制「${snip.name}」代码")
        }
        .setPositiveButton("带去刷入") { _, _ ->
            ctx.startActivity(
                Intent(ctx, CustomFlashActivity::class.java)
                    .putExtra("com.cyberia.mbos.PRESET_CODE", snip.code)
            )
        }
        .show()
}

// ---------- 代码体检 ----------

fun MainActivity.openCodeCheck() {
    // Lets the user paste MicroPython and, on each tap of 开始体检, runs CodeChecker.check on the
    // editor text and prints the findings below the buttons.
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    val et = EditText(ctx).apply {
        hint = "粘贴 MicroPython 代码"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        textSize = 12f
        typeface = Typeface.MONOSPACE
        minLines = 8
        gravity = Gravity.TOP
        // The sample program is missing the colons after while True and after the if line, one of
        // the mistakes the hint below says the check looks for.
        setText(
            "from microbit import *\n" +
            "while True\n" +
            "    if button_a.was_pressed()\n" +
            "        display.scroll(\"Hi\")\n" +
            "    sleep(100)"
        )
    }
    val tvResult = TextView(ctx).apply {
        textSize = 12f
        typeface = Typeface.MONOSPACE
        setTextIsSelectable(true)
        setPadding(0, M3Kit.dp(ctx, 10), 0, 0)
    }
    root.addView(et)
    val btnCheck = MaterialButton(ctx).apply { text = "开始体检" }
    val btnClear = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply { text = "清空" }
    root.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(btnCheck)
        // The check button keeps its natural width; clear gets weight 1 and stretches over the
        // rest of the row.
        addView(btnClear, LinearLayout.LayoutParams(0, WRAP_CONTENT).apply {
            weight = 1f
            marginStart = M3Kit.dp(ctx, 10)
        })
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 8) })
    root.addView(tvResult)
    root.addView(hintText(ctx, "刷机前快速自查：括号配对、中文标点、缩进混用、缺冒号、print 写法；不替代解释器，但能挡掉大多数手滑。"))

    btnCheck.setOnClickListener {
        // The check reads the current editor text on every tap, so any edits since the last run
        // are included.
        val issues = CodeChecker.check(et.text.toString())
        // With no issues the result is a tick plus the summary. Otherwise the summary heads a list
        // of at most 20 entries, so 25 issues print 20 lines followed by ……还有 5 条.
        tvResult.text = if (issues.isEmpty()) {
            "✔ ${CodeChecker.summary(issues)}"
        } else buildString {
            appendLine(CodeChecker.summary(issues))
            issues.take(20).forEach { i ->
                val mark = if (i.level == CodeChecker.Level.ERROR) "✘" else "!"
                appendLine("$mark 第 ${i.line} 行：${i.message}")
            }
            if (issues.size > 20) appendLine("……还有 ${issues.size - 20} 条")
        }
    }
    // Clearing empties both the editor and the old result, so no stale findings stay under an
    // empty editor.
    btnClear.setOnClickListener { et.setText(""); tvResult.text = "" }
    showFeatureDialog(root, "代码体检")
}

// ---------- 新手教程 ----------

private val TUTORIAL_STEPS = listOf(
    Triple("① 连接开发板", "USB 或蓝牙",
        "USB：打开开发者选项，用数据线连接 micro:bit（V2 需支持 OTG 的手机）。\n蓝牙：在「设置」里配对后回到控制台，等状态变为「已连接」。"),
    Triple("② 刷入助手脚本", "让 App 能读数",
        "进入「固件与帮助」复制助手脚本，或用「编程模块」下载 .hex 后一键刷入；刷好后开发板就能响应 SCROLL / SHOW / TONE / READ 指令。"),
    Triple("③ 第一个程序", "滚动一句问候",
        "回到控制台点「滚动文字」，输入 Hello 发送；再试「LED 画板」点几个格子发 SHOW。"),
    Triple("④ 玩传感器", "仪表盘与温度计",
        "点「实时仪表盘」看全部读数；「温度计」「光线计」「水平仪」各自是一个小实验；读数异常时先检查连接与助手脚本。"),
    Triple("⑤ 玩游戏", "骰子到 21 点",
        "「游戏与互动」分类里有点一下就玩的骰子、猜数字、石头剪刀布，也有 21 点这种回合制；想要跑在板子上的游戏，去「自定义刷入」选预设小游戏。"),
    Triple("⑥ 进阶：自动化", "宏 / 定时 / 快捷面板",
        "把常用指令收进「宏指令」；「定时任务」按间隔循环发送；「快捷面板」把常用功能收成一宫格。")
)

/**
 * Shows each tutorial step as a card whose tap toggles its done mark. Progress is a set of step
 * indices written as strings, such as "0" for the first step, and it is written back to Prefs on
 * every change.
 */
fun MainActivity.openTutorials() {
    val ctx = this
    // HashSet copies the stored set so it can be edited here. Because the keys are list positions,
    // reordering TUTORIAL_STEPS would make saved ticks point to different steps.
    val progress = HashSet(Prefs.getTutorialProgress(ctx))
    val root = M3Kit.dialogRoot(ctx)
    val tvInfo = labelText(ctx, "").apply { gravity = Gravity.CENTER }
    // Called after every toggle and every reset, and once before the dialog shows, so the counter
    // starts from the saved progress.
    fun refreshInfo() { tvInfo.text = "已完成 ${progress.size} / ${TUTORIAL_STEPS.size} 步" }
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    root.addView(tvInfo)
    root.addView(ScrollView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f }
        addView(box)
    })
    TUTORIAL_STEPS.forEachIndexed { i, (title, tag, body) ->
        val card = featureCard(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // The first card gets no top margin, so the list starts flush under the counter.
                topMargin = if (i == 0) 0 else M3Kit.dp(ctx, 10)
            }
        }
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(M3Kit.dp(ctx, 14), M3Kit.dp(ctx, 10), M3Kit.dp(ctx, 14), M3Kit.dp(ctx, 10))
        }
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // The mark is the first child of head on purpose, because the reset button finds it by
        // that position.
        val check = TextView(ctx).apply {
            text = if (progress.contains(i.toString())) "✔" else "○"
            textSize = 16f
        }
        head.addView(check)
        head.addView(labelText(ctx, title, true).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT).apply { weight = 1f }
        })
        head.addView(TextView(ctx).apply {
            text = tag; textSize = 11f
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
        })
        inner.addView(head)
        inner.addView(TextView(ctx).apply {
            text = body; textSize = 12f; setPadding(0, M3Kit.dp(ctx, 6), 0, 0)
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        })
        card.addView(inner)
        card.setOnClickListener {
            val key = i.toString()
            // Toggles the step: a done step becomes undone and the reverse, and the mark, the
            // saved set and the counter all change in the same tap.
            if (progress.contains(key)) progress.remove(key) else progress.add(key)
            check.text = if (progress.contains(key)) "✔" else "○"
            Prefs.setTutorialProgress(ctx, progress)
            refreshInfo()
        }
        box.addView(card)
    }
    root.addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "重置进度"
        setOnClickListener {
            // The set is cleared and saved before the view walk, so stored progress is empty even
            // if a mark below is not found.
            progress.clear()
            // The safe casts below skip any child not laid out as card, inner, head, mark. If the
            // mark moved away from index 0 of head, it would still show ✔ after a reset.
            Prefs.setTutorialProgress(ctx, progress)
            // 勾都要打回去：卡片 → inner → head → 勾
            for (k in 0 until box.childCount) {
                (((box.getChildAt(k) as? MaterialCardView)?.getChildAt(0) as? LinearLayout)
                    ?.getChildAt(0) as? LinearLayout)
                    ?.getChildAt(0)?.let { if (it is TextView) it.text = "○" }
            }
            refreshInfo()
        }
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 12) })
    refreshInfo()
    showFeatureDialog(root, "新手教程")
}

// ---------- 引脚图 ----------


private val PIN_TABLE = listOf(
    PinInfo("P0（大环 0）", "GPIO · 模拟 · 触摸 · PWM · UART", "V2 还兼任扬声器输出；接蜂鸣器/喇叭常用它"),
    PinInfo("P1（大环 1）", "GPIO · 模拟 · 触摸 · PWM · UART", "模拟量程 0–3.3V"),
    PinInfo("P2（大环 2）", "GPIO · 模拟 · 触摸 · PWM · UART", "可做触摸按键"),
    PinInfo("3V 环", "电源输出 3.3V", "给外设供电，总电流有限"),
    PinInfo("GND 环", "公共地", "与所有 GND 连通"),
    PinInfo("P3", "GPIO · 模拟 · LED 列3 · PWM · UART", "与 LED 矩阵共用，用前先 display.disable()"),
    PinInfo("P4", "GPIO · 模拟 · LED 列1 · PWM · UART", "与 LED 矩阵共用"),
    PinInfo("P5", "GPIO · 按钮 A · PWM · UART", "默认接按钮 A，外接 10K 上拉"),
    PinInfo("P6", "GPIO · LED 列4 · PWM · UART", "与 LED 矩阵共用"),
    PinInfo("P7", "GPIO · LED 列2 · PWM · UART", "与 LED 矩阵共用"),
    PinInfo("P8", "GPIO · PWM · UART（NFC2）", "V2 起可配 NFC；默认关闭"),
    PinInfo("P9", "GPIO · PWM · UART（NFC1）", "V2 起可配 NFC；不再与 LED 共用"),
    PinInfo("P10", "GPIO · 模拟 · LED 列5 · PWM · UART", "与 LED 矩阵共用"),
    PinInfo("P11", "GPIO · 按钮 B · PWM · UART", "默认接按钮 B，外接 10K 上拉"),
    PinInfo("P12", "GPIO · 无障碍模式 · PWM · UART", "辅助无障碍专用，一般不要占用"),
    PinInfo("P13", "GPIO · SPI(SCLK) · PWM · UART", "SPI 时钟"),
    PinInfo("P14", "GPIO · SPI(MISO) · PWM · UART", "SPI 主入从出"),
    PinInfo("P15", "GPIO · SPI(MOSI) · PWM · UART", "SPI 主出从入"),
    PinInfo("P16", "GPIO · PWM · UART", "自由 GPIO"),
    PinInfo("3.3V / EN", "电源 / 使能", "断电 EN 到 GND 可硬关机"),
    PinInfo("GND", "公共地", "电源地"),
    PinInfo("P19", "GPIO · I2C(SCL) · PWM · UART", "I2C 总线，板载加速度计/罗盘也挂在这"),
    PinInfo("P20", "GPIO · I2C(SDA) · PWM · UART", "I2C 总线，4.7K 上拉")
)

/**
 * Turns each PinInfo into a card in PIN_TABLE order, showing the pin name, its functions in the
 * primary colour and a note underneath.
 */
fun MainActivity.openPinTable() {
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    root.addView(ScrollView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f }
        addView(box)
    })
    PIN_TABLE.forEach { p ->
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 8))
        }
        inner.addView(labelText(ctx, p.name, true).apply { textSize = 13f })
        inner.addView(TextView(ctx).apply {
            text = p.functions; textSize = 11f
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
        })
        inner.addView(TextView(ctx).apply {
            text = p.note; textSize = 11f
            setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        })
        val card = featureCard(ctx).apply { addView(inner) }
        box.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 6) })
    }
    root.addView(hintText(ctx, "micro:bit V2 金手指 25 针速查。注意：PWM 同时最多 3 个；整个金手指取电约 90mA，别直接驱动电机（会烧脚）。"))
    showFeatureDialog(root, "引脚图")
}

// ---------- 错误字典 ----------

private val ERROR_DICT = listOf(
    Triple("连不上蓝牙", "连接", "确认手机蓝牙已开、开发板已配对；远离 2.4G 干扰源；还不行就重启手机蓝牙或换 USB 连接。"),
    Triple("USB 没反应", "连接", "换数据线（充电线不行）、换手机 USB 口、确认手机支持 OTG；部分手机需在开发者选项里允许 USB 调试。"),
    Triple("读数全是 -", "读数", "助手脚本没刷或没运行：重新刷 MB-OS 脚本；若刚刷了游戏固件，需刷回助手脚本才恢复读数。"),
    Triple("NameError: name 'x' is not defined", "运行", "变量/函数名拼写或用在了定义之前；检查大小写。"),
    Triple("IndentationError", "运行", "缩进不统一：整个文件统一用 4 空格，别 Tab 空格混用（可用「代码体检」先查）。"),
    Triple("SyntaxError: invalid syntax", "运行", "缺冒号、括号不配对、中文标点；「代码体检」能定位大多数。"),
    Triple("ImportError: no module named 'x'", "运行", "模块名写错或固件没带该模块；micro:bit 内置模块有限，music / radio 等需对应固件支持。"),
    Triple("LED 不亮 / 很暗", "显示", "亮度被调到 0：「屏幕亮度」调回 5 以上；或 BRIGHT 指令发错。"),
    Triple("声音变调 / 没声", "声音", "TONE 频率超出蜂鸣器舒适区间（20Hz–20kHz 之外听不到）；模拟器本地发声需系统音量正常。"),
    Triple("罗盘乱跳", "传感器", "靠近磁铁 / 音箱 / 钢筋；按提示空中画 8 字重新校准。"),
    Triple("温度偏高", "传感器", "CPU 发热导致，通常比环境高 3–6°C，属正常；测环境温度请静置几分钟。"),
    Triple("手势不触发", "传感器", "手势要做得「干脆」：摇一摇用力、点击轻敲；轮询间隔内太快的动作可能漏采。"),
    Triple("刷写找不到 MICROBIT 盘", "刷机", "确认选中的是 MICROBIT U 盘；刷 hex 后盘会重挂载，按提示重新选一次再写 main.py。"),
    Triple("刷完开发板没反应", "刷机", "按背面复位键；确认 .hex 与 V2 匹配（V1 固件刷 V2 会失败）。"),
    Triple("更新检查失败", "更新", "网络不通或版本文件缓存；过会儿再试，或去发布页手动下载。")
)

/**
 * Shows ERROR_DICT as cards that the search box filters on every text change.
 */
fun MainActivity.openErrorDict() {
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    val et = EditText(ctx).apply {
        hint = "搜索关键词，如 蓝牙 / 缩进 / 刷"
        inputType = InputType.TYPE_CLASS_TEXT
        textSize = 14f
    }
    root.addView(et)
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    root.addView(ScrollView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f }
        addView(box)
    })
    root.addView(hintText(ctx, "连接 / 读数 / 运行 / 刷机 / 更新五类常见问题与处置办法，可搜索。"))

    // Rebuilds the whole card list from scratch for each filter value.
    fun render(filter: String) {
        box.removeAllViews()
        val list = ERROR_DICT.filter {
            // A blank filter keeps every entry; otherwise the text is matched, ignoring case,
            // against question, category and answer. For example, usb keeps USB 没反应 by its title
            // and 连不上蓝牙 through the 换 USB 连接 in its answer.
            filter.isBlank() || it.first.contains(filter, true) ||
                it.second.contains(filter, true) || it.third.contains(filter, true)
        }
        // With no match, a single placeholder line takes the list's place and the function returns
        // before building any cards.
        if (list.isEmpty()) {
            box.addView(labelText(ctx, "没有匹配的条目，换个关键词试试").apply { textSize = 13f })
            return
        }
        list.forEach { (q, cat, a) ->
            val inner = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 8), M3Kit.dp(ctx, 12), M3Kit.dp(ctx, 8))
            }
            val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            head.addView(labelText(ctx, q, true).apply {
                textSize = 13f
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT).apply { weight = 1f }
            })
            head.addView(TextView(ctx).apply {
                text = cat; textSize = 11f
                setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
            })
            inner.addView(head)
            inner.addView(TextView(ctx).apply {
                text = a; textSize = 12f
                setTextColor(ctx.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
                setPadding(0, M3Kit.dp(ctx, 4), 0, 0)
            })
            box.addView(featureCard(ctx).apply {
                addView(inner)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 6) })
        }
    }
    // Each text change re-renders with the new text; the render("") call after it fills the list
    // before the first keystroke.
    M3Kit.doAfterTextChanged(et) { render(it) }
    render("")
    showFeatureDialog(root, "错误字典")
}

// ---------- 刷机日志 ----------

fun MainActivity.openFlashLog() {
    // Lists FlashLog entries as tappable rows, with buttons to export or clear them; tapped rows
    // are tracked by index in selected.
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    val tvInfo = labelText(ctx, "").apply { gravity = Gravity.CENTER }
    val tvLog = TextView(ctx).apply {
        textSize = 12f; typeface = Typeface.MONOSPACE
        setTextIsSelectable(true)
        setPadding(0, M3Kit.dp(ctx, 10), 0, 0)
    }
    // 每条记录一行，点按选中 / 取消（FlashLogClickListener）；refresh 后选中清零
    val selected = HashSet<Int>()
    val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    root.addView(tvInfo)
    root.addView(ScrollView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply { weight = 1f }
        addView(box)
    })

    // Reloads all entries from FlashLog, resets the header to the total and drops the selection,
    // since its indices refer to positions in the previous list.
    fun refresh() {
        val all = FlashLog.all(ctx)
        // The 200 in this header is fixed text and is not read from FlashLog.
        tvInfo.text = "共 ${all.size} 条（最多保留 200 条）"
        selected.clear()
        // removeAllViews also detaches tvLog, which has to happen before tvLog is added again,
        // because a view can have only one parent.
        box.removeAllViews()
        // tvLog serves only as the empty-state message; when entries exist, the forEachIndexed
        // below builds the rows instead.
        if (all.isEmpty()) {
            tvLog.text = "（还没有刷写记录；用「自定义刷入固件」刷一次就会出现在这里）"
            box.addView(tvLog)
        }
        all.forEachIndexed { i, e ->
            val row = TextView(ctx).apply {
                text = FlashLogEntryLabel(e); textSize = 12f; typeface = Typeface.MONOSPACE
                setPadding(0, M3Kit.dp(ctx, 6), 0, M3Kit.dp(ctx, 6))
            }
            // Each row's listener gets the row's index, the shared selected set and tvInfo, so a
            // tap can change both the highlight and the header line.
            row.setOnClickListener(FlashLogClickListener(i, selected, row, ctx, tvInfo))
            box.addView(row)
        }
    }
    refresh()

    root.addView(LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(MaterialButton(ctx).apply {
            text = "导出 txt"
            setOnClickListener {
                // A null from export means there are no entries, and that case ends with a snack
                // before any sharing.
                val f = FlashLog.export(ctx)
                if (f == null) { ctx.featureSnack("暂无记录可导出"); return@setOnClickListener }
                // The authority packageName + ".fileprovider" must equal the authority of the
                // FileProvider declared for this app, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Without this flag the receiving app could not open the content URI it is
                    // sent.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // runCatching turns a failure to start the chooser into a snack instead of a
                // crash.
                runCatching { ctx.startActivity(Intent.createChooser(send, "导出刷机日志")) }
                    .onFailure { ctx.featureSnack("没有可处理文本的应用") }
            }
        })
        addView(MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "清空"
            setOnClickListener {
                // Storage is cleared first and refresh then reloads, so the list, the total and
                // the selection all show the empty state.
                FlashLog.clear(ctx)
                refresh()
                ctx.featureSnack("已清空刷机日志")
            }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT).apply {
            weight = 1f; marginStart = M3Kit.dp(ctx, 10)
        })
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 10) })
    root.addView(hintText(ctx, "每次刷写（游戏 / Python / HEX）的结果自动记录，可导出 txt 给同学老师留痕。"))
    showFeatureDialog(root, "刷机日志")
}

/** 刷机日志行的点按：切换第 [index] 条的选中，行底色随之变，[status] 报已选条数。 */
internal fun onFlashLogClick(index: Int, selected: HashSet<Int>, row: TextView, ctx: MainActivity, status: TextView, view: View) {
    // remove returns false when the index was not selected, so one call either deselects it or
    // falls through to add it; the entry flips state on each tap.
    if (!selected.remove(index)) selected.add(index)
    // The colour value 0 is fully transparent, which removes the highlight.
    row.setBackgroundColor(if (index in selected) ctx.themeColor(com.google.android.material.R.attr.colorSecondaryContainer) else 0)
    // The selection count replaces the total line until the next refresh writes the total back.
    status.text = "已选 ${selected.size} 条"
}

// ---------- 固件信息 ----------

fun MainActivity.openScriptInfo() {
    // When requireConnected returns false the function ends here, so nothing is registered or sent
    // without a connection.
    if (!requireConnected()) return
    val ctx = this
    val root = M3Kit.dialogRoot(ctx)
    val tvBig = bigReadout(ctx, "读取中…")
    val tvDetail = labelText(ctx, "").apply { gravity = Gravity.CENTER }
    val btn = MaterialButton(ctx).apply {
        text = "重新读取"
        setOnClickListener { queryScriptInfo(tvBig, tvDetail, ctx) }
    }
    root.addView(tvBig)
    root.addView(tvDetail)
    root.addView(btn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = M3Kit.dp(ctx, 12) })
    root.addView(hintText(ctx, "读取板载 MB-OS 助手脚本 / MicroPython 版本；若为空说明板子在跑游戏或自定义代码，App 的读数功能需要重新刷入助手脚本。"))

    // Receives every line from the board; lines that Protocol.parseInfo cannot turn into info
    // return early and are ignored.
    val listener = object : MicrobitConnection.Listener {
        // Connection state changes do not affect this dialog.
        override fun onState(state: ConnState) {}
        override fun onData(data: String) {
            val info = Protocol.parseInfo(data) ?: return
            // The views are only changed inside runOnUiThread.
            ctx.runOnUiThread {
                tvBig.text = if (info.mbos != null) "MB-OS v${info.mbos}" else "未检测到助手脚本"
                // old is true only when a version was reported and isOlder places it before 3.0.0;
                // with no version there is nothing to compare.
                val old = info.mbos != null && Protocol.isOlder(info.mbos, "3.0.0")
                tvDetail.text = buildString {
                    append("MicroPython ${info.micropython ?: "未知"}")
                    if (info.mbos != null) {
                        append("\n助手脚本 ${if (old) "版本偏旧，建议去「固件与帮助」更新" else "正常"}")
                        // The known firmware version is saved to Prefs only when the board
                        // reported one.
                        Prefs.setKnownFirmwareVersion(ctx, info.mbos)
                    } else append("\n板载可能在运行游戏 / 自定义代码，读数功能暂不可用")
                }
            }
        }
    }
    // The listener is registered before the first query goes out at the end of this function, so a
    // reply cannot arrive while nothing is listening.
    ConnectionHub.addListener(listener)
    // The lambda passed here removes this listener from ConnectionHub.
    showFeatureDialog(root, "固件信息") { ConnectionHub.removeListener(listener) }
    // Sends the first query; 重新读取 repeats the same call.
    queryScriptInfo(tvBig, tvDetail, this)
}

/**
 * Resets both labels to the loading state and then sends the info request. The answer arrives
 * through the listener registered in openScriptInfo, not as a return value.
 */
private fun queryScriptInfo(tvBig: TextView, tvDetail: TextView, ctx: MainActivity) {
    tvBig.text = "读取中…"
    tvDetail.text = ""
    ctx.sendLine(Protocol.info())
}

// ---------- 编程模块 / 自定义刷入 ----------

/** 编程模块：MakeCode 官网编程，下载的 .hex 在那一页带去刷入。 */
fun MainActivity.openMakeCode() {
    startActivity(Intent(this, MakeCodeActivity::class.java))
}

/** 自定义刷入固件：你的代码 / 预设小游戏 / .hex。 */
fun MainActivity.openCustomFlash() {
    // Starts CustomFlashActivity without the PRESET_CODE extra that showSnippetDialog adds.
    startActivity(Intent(this, CustomFlashActivity::class.java))
}

// ---------- 固件与帮助 ----------

/** 固件与帮助：连接三步、协议速查与助手脚本全文，脚本可一键复制。 */
fun MainActivity.openHelp() {
    val ctx = this
    // Inflated without a parent and then handed to showFeatureDialog as the content view.
    val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_help, null)
    view.findViewById<TextView>(R.id.tvScript).text = FirmwareScript.script
    view.findViewById<View>(R.id.btnCopy).setOnClickListener {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled main.py, matching the file name the snack tells the user to paste
        // the script into.
        cm.setPrimaryClip(ClipData.newPlainText("main.py", FirmwareScript.script))
        ctx.featureSnack("已复制助手脚本 v${FirmwareScript.VERSION}，粘贴到 main.py 刷入即可")
    }
    showFeatureDialog(view, getString(R.string.help_title))
}

/*
 * Builds the single-line text commands sent to the board over serial and parses the board's INFO
 * reply. Each builder returns one string ending in a newline. parseInfo pulls the MB-OS and
 * MicroPython versions out of the reply, and isOlder compares dotted version strings numerically.
 */
package com.cyberia.mbos.ui

/**
 * 串口指令协议封装。
 * 每条指令以 "\n" 结尾（行协议）。
 */
object Protocol {
    // ---- 媒体滚动 ----
    fun scroll(text: String) = "SCROLL:${text.trim()}\n"

    // ---- 绘图板：SHOW 整屏；PLOT 逐点 ----
    // SHOW 每行为一串 0/1，行之间以 "," 分隔
    fun show(m: Array<BooleanArray>): String {
        // Each row becomes a run of 0/1 characters, and rows are joined by commas, so
        // [[true,false],[false,true]] gives "SHOW:10,01\n".
        val rows = m.joinToString(",") { row ->
            row.joinToString("") { if (it) "1" else "0" }
        }
        return "SHOW:$rows\n"
    }

    fun plot(x: Int, y: Int, on: Boolean) =
        "PLOT:$x,$y,${if (on) 1 else 0}\n"

    // ---- 交互与模块 ----
    fun tone(freq: Int, durMs: Int) = "TONE:$freq,$durMs\n"
    fun number(n: Int) = "NUMBER:$n\n"
    /**
     * Out-of-range levels are clamped, so 12 sends "BRIGHT:9" and -3 sends "BRIGHT:0".
     */
    fun brightness(level: Int) = "BRIGHT:${level.coerceIn(0, 9)}\n"
    fun melody(name: String) = "MELODY:${name.trim()}\n"

    // ---- 传感器读取 ----
    fun compass() = "COMPASS\n"
    fun read() = "READ\n"
    fun info() = "INFO\n"

    // ---- 清屏 / 模式 ----
    fun clear() = "CLEAR\n"
    fun mouseOn() = "MOUSE:ON\n"
    fun mouseOff() = "MOUSE:OFF\n"
    fun mouseCal() = "MOUSE:CAL\n"

    // ---- 自定义指令（自动补换行）----
    fun custom(line: String): String = if (line.endsWith("\n")) line else "$line\n"

    /**
     * 解析 INFO 回包。
     * 回包以 "INFO:" 开头，各字段以 "|" 分隔，例如：
     *   INFO:MB-OS v1.5.2 | MicroPython 1.24.1 | ...
     * 取不到的字段为 null；不是 INFO 行时返回 null。
     */
    fun parseInfo(line: String): BoardInfo? {
        if (!line.startsWith("INFO:")) return null
        val body = line.removePrefix("INFO:")
        val segs = body.split("|").map { it.trim() }
        // Fields are matched by prefix in any order, and a prefix with nothing after it yields
        // null.
        val mbos = segs.firstOrNull { it.startsWith("MB-OS v") }
            ?.removePrefix("MB-OS v")?.trim()?.takeIf { it.isNotEmpty() }
        val mp = segs.firstOrNull { it.startsWith("MicroPython") }
            ?.removePrefix("MicroPython")?.trim()?.takeIf { it.isNotEmpty() }
        return BoardInfo(mbos, mp)
    }

    /** 仅取板端 MB-OS 版本号。 */
    fun parseMbosVersion(line: String): String? = parseInfo(line)?.mbos

    /** 按点分段比较：true 表示 a 的版本号低于 b。 */
    fun isOlder(a: String, b: String): Boolean {
        val pa = parseSegments(a.trim())
        val pb = parseSegments(b.trim())
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            // The first differing segment decides, and missing segments count as 0, so "1.5" vs
            // "1.5.0" is not older but "1.5" vs "1.5.2" is.
            if (x != y) return x < y
        }
        return false
    }

    // 每段只保留数字字符，无法解析时按 0 处理
    private fun parseSegments(v: String): List<Int> =
        v.split(".").map { s -> s.filter { it.isDigit() }.toIntOrNull() ?: 0 }
}

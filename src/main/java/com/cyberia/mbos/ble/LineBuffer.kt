/*
 * Buffers chunked text and emits trimmed, non-empty lines at each newline, keeping any unfinished
 * tail until later chunks complete it.
 */
package com.cyberia.mbos.ble

/**
 * 行缓冲：缓存收到的分块文本，按 '\n' 切帧，返回去除首尾空白后的非空行。
 */
class LineBuffer {
    private val sb = StringBuilder()

    fun append(chunk: String): List<String> {
        if (chunk.isEmpty()) return emptyList()
        sb.append(chunk)
        val lines = mutableListOf<String>()
        while (true) {
            val idx = sb.indexOf('\n')
            if (idx < 0) break
            val line = sb.substring(0, idx).trim()
            // Deleting through the newline lets the loop find the next one; e.g. "a\nb" yields "a"
            // and keeps "b".
            sb.delete(0, idx + 1)
            if (line.isNotEmpty()) lines.add(line)
        }
        return lines
    }

    fun reset() { sb.clear() }
}

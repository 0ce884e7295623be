package com.cyberia.mbos.ui

/**
 * 传感器 CSV 导出（纯逻辑）。
 *
 * 列头 time_ms,A,B,T,L,X,Y,Z,C,G；每行以 \r\n 结尾。
 */
object CsvLogger {
    const val HEADER = "time_ms,A,B,T,L,X,Y,Z,C,G"

    /** 单行：时间 + 一个 [SensorSnapshot] 的全部通道（缺失传感器写空）。 */
    fun row(tMs: Long, s: SensorSnapshot): String = listOf(
        tMs.toString(),
        if (s.a) "1" else "0",
        if (s.b) "1" else "0",
        s.t?.toString().orEmpty(),
        s.l?.toString().orEmpty(),
        s.x?.toString().orEmpty(),
        s.y?.toString().orEmpty(),
        s.z?.toString().orEmpty(),
        s.c?.toString().orEmpty(),
        s.g.orEmpty(),
    ).joinToString(",")

    /** 整段采样序列 → CSV 文本（含 CRLF 行尾）。 */
    fun toCsv(samples: List<Pair<Long, SensorSnapshot>>): String = buildString {
        // HEADER must match the column order of row().
        append(HEADER).append("\r\n")
        // Each row, the last too, ends in CRLF; an empty list gives just the header.
        for ((t, s) in samples) append(row(t, s)).append("\r\n")
    }

    /** 导出文件名模板。 */
    fun fileName(stamp: String): String = "mbos-sensor-$stamp.csv"
}

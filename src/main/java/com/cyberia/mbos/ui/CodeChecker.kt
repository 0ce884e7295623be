package com.cyberia.mbos.ui

/**
 * 轻量级静态脚本检查。
 *
 * 不是完整的 Python 解析器，只挑几类"看一眼就能判断"的问题：
 * - 单行引号数量是否成对、全文小括号 / 中括号是否配对
 * - 块首行的冒号
 * - 常见中文标点
 * - Tab / 空格混用
 * - 过长的行（长于 120 字符提示换行）
 * - print 后少了括号
 */
object CodeChecker {

    enum class Level { ERROR, WARN }

    data class Issue(
        val level: Level,
        val line: Int,           // 1-based
        val message: String,
    )

    fun check(code: String): List<Issue> {
        val issues = mutableListOf<Issue>()
        /**
         * A '\r' left by CRLF text is removed by trimEnd below.
         */
        val lines = code.split('\n')
        lines.forEachIndexed { i, raw ->
            val lineNo = i + 1
            val stripped = raw.trimEnd()
            // 中文标点：直接 ERROR
            val fullWidth = mapOf(
                '\uFF0C' to ',',  // ，
                '\u3002' to '.',  // 。
                '\uFF1A' to ':',  // ：
                '\uFF1B' to ';',  // ；
                '\uFF08' to '(',  // （
                '\uFF09' to ')',  // ）
                '\u3010' to '[',  // 【
                '\u3011' to ']',  // 】
                '\uFF02' to '"',  // ＂
            )
            // A line gets one ERROR per distinct mark it contains, however often that mark
            // repeats.
            for ((cn, en) in fullWidth) if (stripped.contains(cn)) {
                issues.add(Issue(Level.ERROR, lineNo, "含中文标点「$cn」，应改为英文「$en」"))
            }
            // Tab + 空格混合
            if (stripped.contains('\t') && stripped.contains("    ")) {
                // Fires when a tab and four consecutive spaces appear anywhere on the line, not
                // only in the indent.
                issues.add(Issue(Level.ERROR, lineNo, "同一行混用了 Tab 和空格缩进，请统一"))
            }
            // 引号是否成对（粗略，" 和 ' 合计计数，跳过三引号）
            if (!stripped.contains("\"\"\"") && !stripped.contains("'''")) {
                val dq = stripped.count { it == '"' }
                val sq = stripped.count { it == '\'' }
                // Both quote kinds share one count: `"a"` gives 2 and passes, while `x = "a` gives
                // 1 and is flagged.
                if ((dq + sq) % 2 == 1) {
                    issues.add(Issue(Level.ERROR, lineNo, "引号数量为奇数，字符串可能没闭合"))
                }
            }
            // 块首行无冒号（冒号后可跟单行语句或注释）
            val trimmed = stripped.trimStart()
            val blockKw = listOf("if ", "elif ", "else", "for ", "while ",
                                "def ", "class ", "try", "except", "finally", "with ")
            // A keyword counts only as a whole word, so names such as trycount or elsewhere are no
            // block header.
            if (blockKw.any { kw -> trimmed.startsWith(kw) && trimmed.getOrNull(kw.trimEnd().length).let { it == null || !(it.isLetterOrDigit() || it == '_') } }
                && !trimmed.contains(':')) {
                // Any colon anywhere on the line satisfies this test, so a colon inside a string
                // or comment also counts.
                issues.add(Issue(Level.ERROR, lineNo,
                        "语句块首行应以英文冒号「:」结尾"))
            }
            // print 不带括号（Python 2 风格）
            if (Regex("(^|\\W)print\\s+[^(\\s]").containsMatchIn(trimmed)) {
                issues.add(Issue(Level.ERROR, lineNo, "print 是函数，需要写成 print(...)"))
            }
            // 过长
            if (stripped.length > 120) {
                issues.add(Issue(Level.WARN, lineNo, "行过长（${stripped.length} 字符），建议换行"))
            }
        }
        // 全文括号平衡（粗略）
        val openRound = code.count { it == '(' }
        val closeRound = code.count { it == ')' }
        if (openRound != closeRound) {
            issues.add(Issue(Level.ERROR, 1,
                "全文小括号不配对：左 $openRound 个 / 右 $closeRound 个"))
        }
        val openSquare = code.count { it == '[' }
        val closeSquare = code.count { it == ']' }
        if (openSquare != closeSquare) {
            issues.add(Issue(Level.ERROR, 1,
                "全文中括号不配对：左 $openSquare 个 / 右 $closeSquare 个"))
        }
        // 没有任何代码
        if (code.isBlank()) issues.add(Issue(Level.WARN, 1, "代码为空"))
        /**
         * ERROR has ordinal 0, so it sorts ahead of WARN within a line.
         */
        return issues.sortedWith(compareBy({ it.line }, { it.level.ordinal }))
    }

    /**
     * 根据检查结果生成一句话总结。
     */
    fun summary(issues: List<Issue>): String =
        when {
            // Branch order matters: once any ERROR exists, only errors are counted, so the last
            // branch sees warnings only.
            issues.isEmpty() -> "未发现明显问题，可以刷入试试"
            issues.any { it.level == Level.ERROR } ->
                "发现 ${issues.count { it.level == Level.ERROR }} 处错误，建议先修再刷"
            else -> "有 ${issues.size} 条小提醒，不挡刷机"
        }
}

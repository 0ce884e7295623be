package com.cyberia.mbos.ui

/** 一段代码片段，名字 + 一句话说明 + 实际代码。 */
data class CodeSnippet(
    val name: String,
    val desc: String,
    val code: String,
)

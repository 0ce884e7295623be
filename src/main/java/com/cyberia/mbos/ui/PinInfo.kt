package com.cyberia.mbos.ui

/** 引脚的名称、功能与备注 */
internal data class PinInfo(val name: String, val functions: String, val note: String)

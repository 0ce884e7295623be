package com.cyberia.mbos.ui

/**
 * 开发板信息：micropython 固件版本 + mbos 系统版本。
 */
data class BoardInfo(val mbos: String?, val micropython: String?)

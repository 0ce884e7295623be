/*
 * Holds one host-registered callback that opens features by id; register() replaces any earlier
 * one, and unregister() clears it only if that same instance is still held.
 */
package com.cyberia.mbos.ui

/**
 * 跨模块的功能入口打开器：由宿主注册打开函数，调用方只传功能 id。
 */
object FeatureOpener {
    @Volatile
    private var opener: ((String) -> Unit)? = null

    /** 登记/替换打开器。 */
    fun register(open: (String) -> Unit) {
        opener = open
    }

    /** 仅当当前登记的仍是该打开器时注销。 */
    fun unregister(open: (String) -> Unit) {
        if (opener === open) opener = null
    }

    /** 打开按功能 id 寻址的功能；有登记时返回 true（打开器抛出的异常被吞掉，仍视为已处理），无登记时返回 false。 */
    fun open(id: String): Boolean {
        val o = opener ?: return false
        runCatching { o(id) }
        return true
    }
}

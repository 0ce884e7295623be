package com.cyberia.mbos.util

/**
 * 跨层解耦点：AutoReconnect 在重连时需要回到具体 VM 发起连接。
 * util 层不直接依赖 ui 层的 ViewModel —— 于是在 util 暴露一个**可注入的回调**，
 * 由外部通过 [register] 把真实重连入口注册进来。
 *
 * 默认实现什么都不做（noop）。
 */
object ConnectionHubProvider {
    /**
     * Volatile so a register from any thread is seen by fire() on the main thread.
     */
    @Volatile
    var reconnect: (String, android.content.Context) -> Unit = { _, _ -> /* noop：未注册 */ }
        /**
         * Only register can replace it. Until register is called, reconnects do nothing.
         */
        private set

    @Volatile
    var reconnectByAddress: (String, android.content.Context) -> Unit = { _, _ -> /* noop */ }
        private set

    /**
     * 注入真实重连入口。
     *
     * - [byType] 按连接类型重连；
     * - [byAddress] 按设备地址重连。
     */
    fun register(
        byType: (String, android.content.Context) -> Unit,
        byAddress: (String, android.content.Context) -> Unit
    ) {
        // A second register call replaces both entry points.
        reconnect = byType
        reconnectByAddress = byAddress
    }
}

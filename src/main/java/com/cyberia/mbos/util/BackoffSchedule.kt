package com.cyberia.mbos.util

/**
 * 指数退避调度表。
 *
 * 规则：
 *  - 第 1 次断开 → ~1 s 后打一枪
 *  - 第 2 次断开 → ~2 s
 *  - 第 3 次断开 → ~4 s
 *  - ...  指数翻倍到封顶
 *  - 封顶 [MAX_MS]（30 s）
 *
 * 公共方法 [delayFor] 接收 1-based 重连尝试序号，返回毫秒。
 * 这里只做纯算术，无任何副作用。
 */
object BackoffSchedule {
    /** 第 1 次重连等待（ms）。 */
    const val BASE_MS = 1_000L
    /** 封顶值（ms）。 */
    const val MAX_MS = 30_000L

    /**
     * attempt：第几次重连（1 起）。返回 `min(BASE_MS × 2^(attempt-1), MAX_MS)`。
     *
     * 例：
     *  - attempt=1 → 1 000 ms
     *  - attempt=2 → 2 000 ms
     *  - attempt=3 → 4 000 ms
     *  - attempt=4 → 8 000 ms
     *  - attempt=5 → 16 000 ms
     *  - attempt=6 → 30 000 ms（封顶，更大的 attempt 不再上涨）
     */
    fun delayFor(attempt: Int): Long {
        // An attempt of 0 or less is treated as 1, giving 1000 ms.
        val n = attempt.coerceAtLeast(1)
        var delay = BASE_MS
        // 每次翻倍后立即对 MAX 取 min，超大 attempt 也不会溢出 Long。
        for (i in 0 until (n - 1)) {
            // The loop runs attempt-1 times. For attempt=6, 16000×2=32000 is capped to 30000.
            delay = (delay * 2).coerceAtMost(MAX_MS)
        }
        return delay
    }
}

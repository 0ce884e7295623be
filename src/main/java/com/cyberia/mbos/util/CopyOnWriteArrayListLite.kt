package com.cyberia.mbos.util

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 极简 CopyOnWriteArrayList 替代品。
 *
 * 用 [ReentrantLock] 保护不可变列表的替换；[forEach] 拿快照后释放锁再 iterate，避免订阅者执行期间阻塞写入。
 * 只暴露三个操作；单个回调抛出的异常被吞掉，不影响其余回调。
 */
internal class CopyOnWriteArrayListLite<T> {
    private val lock = ReentrantLock()
    private var items: List<T> = emptyList()
    /**
     * Each change builds a new list, so a snapshot taken by forEach never changes. A listener
     * added twice is called twice.
     */
    fun add(item: T) = lock.withLock { items = items + item }
    /**
     * Removes only the first matching entry.
     */
    fun remove(item: T) = lock.withLock { items = items - item }
    fun forEach(action: (T) -> Unit) {
        val snapshot = lock.withLock { items }
        snapshot.forEach { elem -> runCatching { action(elem) } }
    }
}

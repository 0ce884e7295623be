/*
 * Keeps a fixed pair of quick-access feature ids valid against FeatureCatalog.FEATURES. normalize
 * filters, dedupes and pads any list. assign writes one slot, swapping when the id already sits in
 * the other slot, and normalizes both before and after.
 */
package com.cyberia.mbos.ui

/**
 * 快捷槽位管理：固定 2 格，存放用户指定的功能 id。
 */
object QuickSlots {
    const val SIZE = 2
    val DEFAULTS = listOf("led", "emoji")

    private fun validIds(): Set<String> = FeatureCatalog.FEATURES.mapTo(LinkedHashSet()) { it.id }

    /** 归一化为恰好 SIZE 个有效且去重的 id。无效/重复按出现顺序丢弃，不足用默认值补齐。 */
    fun normalize(raw: List<String>?): List<String> {
        val validIds = validIds()
        val out = ArrayList<String>(SIZE)
        for (s in raw.orEmpty()) {
            val id = s.trim()
            if (id in validIds && id !in out && out.size < SIZE) out.add(id)
        }
        if (out.size < SIZE) {
            // Padding tries DEFAULTS first and then catalog order, so raw ["emoji"] becomes
            // ["emoji","led"].
            for (id in DEFAULTS + FeatureCatalog.FEATURES.map { it.id }) {
                if (out.size >= SIZE) break
                if (id in validIds && id !in out) out.add(id)
            }
        }
        return out
    }

    /**
     * 将槽位 slot 换成 id。若 id 已在另一槽，则两槽交换（快捷槽内不重复）。
     * 无效 id 时返回归一化后的 current。
     */
    fun assign(current: List<String>, slot: Int, id: String): List<String> {
        if (id !in validIds()) return normalize(current)
        val m = normalize(current).toMutableList()
        val i = slot.coerceIn(0, SIZE - 1)
        // j is the other slot, and this relies on SIZE being 2.
        val j = if (i == 0) 1 else 0
        if (m[j] == id) {
            // 交换：原槽位让给对方旧值
            m[j] = m[i]
            m[i] = id
        } else {
            m[i] = id
        }
        return normalize(m)
    }

    fun featureOf(id: String): FeatureCatalog.Feature? = FeatureCatalog.FEATURES.firstOrNull { it.id == id }
}

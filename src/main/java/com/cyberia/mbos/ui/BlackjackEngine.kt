package com.cyberia.mbos.ui

import kotlin.random.Random

/**
 * 21 点（Blackjack）纯逻辑引擎，不依赖任何 Android API。
 *
 * 牌面/花色：本实现使用标准扑克牌（52 张），点数取 2～10 按数值、J/Q/K = 10、A = 1 或 11，
 * 总点数最接近 21 不爆牌为优。庄家总点数低于 17 时要牌。
 *
 * 所有 API 均为静态方法（object），调用方持有数据以管理状态。
 */
object BlackjackEngine {

    data class Card(val rank: String, val suit: String) {
        /**
         * A 基础值返回 1（若需要当作 11 可由 [bestTotal] 处理）。
         * J/Q/K = 10，2～10 = 数值。
         */
        val minValue: Int
            get() = when (rank) {
                "J", "Q", "K" -> 10
                "A" -> 1
                else -> rank.toIntOrNull() ?: 10
            }
    }

    enum class Outcome(val label: String) {
        WIN("你赢了！"), LOSE("爆牌 / 输"), PUSH("平局"), BLACKJACK("21 点！")
    }

    private val RANKS = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
    private val SUITS = listOf("♠", "♥", "♣", "♦")

    /**
     * 计算手牌最优总点数（A 最大用 11 优先，不爆则用）。
     */
    fun bestTotal(cards: List<Card>): Int {
        // An empty hand totals 0. Every ace starts at 1 here and is raised below only while the
        // total stays at or under 21.
        var total = cards.sumOf { it.minValue }
        val aces = cards.count { it.rank == "A" }
        var remaining = aces
        // At most one ace can ever count as 11, since two would make 22. For A, A, 9 the base is
        // 11, one ace lifts it to 21, and the second stays at 1.
        while (remaining > 0 && total + 10 <= 21) {
            total += 10
            remaining--
        }
        return total
    }

    /**
     * 判断手牌是否爆牌（总点数 > 21）。
     */
    fun isBust(cards: List<Card>): Boolean = bestTotal(cards) > 21

    /**
     * 判断是否为自然二十一点（仅两张牌且总点数 = 21）。
     */
    fun isBlackjack(cards: List<Card>): Boolean = cards.size == 2 && bestTotal(cards) == 21

    /**
     * 生成一副打乱的 52 张标准扑克牌。
     *
     * @param random 洗牌用随机源，默认 [Random.Default]，传入 Random(seed) 可复现测试
     * @return 打乱后的可变牌堆
     */
    fun newDeck(random: Random = Random.Default): ArrayList<Card> {
        val deck = ArrayList<Card>(52)
        for (s in SUITS) for (r in RANKS) deck.add(Card(r, s))
        // Passing the same seeded Random always yields the same card order.
        deck.shuffle(random)
        return deck
    }

    /**
     * 判断庄家是否应当继续拿牌（总点数 < 17 则要牌）。
     */
    fun dealerShouldHit(dealerCards: List<Card>): Boolean = bestTotal(dealerCards) < 17
}

/*
 * Holds a fixed in-app bank of true/false questions plus two pure functions over it: one picks a
 * random question while skipping excluded ids, the other checks the bank for consistency.
 * Randomness comes only from the injected Random, so a seeded one gives repeatable picks.
 */
package com.cyberia.mbos.ui

import kotlin.random.Random

/**
 * 随堂问答的固定题库。
 *
 *  - 共 20 题，全是判断题；
 *  - 内置写死在 App 里。
 *
 * 纯数据 + 纯函数（[random] 注入 [Random]）。
 */
object QuizBank {

    /**
     * 一道判断题。
     * @param id     唯一编号。
     * @param text   题干。
     * @param answer true=正确的说法为“对”，false=正确的说法为“错”。
     * @param explain 一句话答案解析。
     */
    data class Question(
        val id: Int,
        val text: String,
        val answer: Boolean,
        val explain: String,
    )

    /** 20 道固定判断题（全是判断题）。 */
    val QUESTIONS: List<Question> = listOf(
        Question(1, "micro:bit V2 的 LED 矩阵是 5×5 共 25 颗。", true, "板正面上方就是 25 颗可编程 LED。"),
        Question(2, "声音传感器是 micro:bit V2 新增的。", true, "V2 加了麦克风，可以感知声音大小。"),
        Question(3, "micro:bit 上有且只有 2 个可编程按钮。", true, ""),
        Question(4, "micro:bit 使用 USB 线连接电脑，不能蓝牙连接。", false, ""),
        Question(5, "指南针使用前需要校准，否则读数会不准。", true, ""),
        Question(6, "micro:bit 的处理器是 32 位 ARM。", true, ""),
        Question(7, "光线传感器是靠摄像头感光的。", false, "它是用 LED 矩阵反测环境光，没有摄像头。"),
        Question(8, "micro:bit 可以直接驱动电机。", false, "IO 电流很小，驱动电机需要外接驱动板。"),
        Question(9, " gestures 里的「自由落体」可以在开发板被抛起时触发。", true, "加速度骤降会被判为 freefall。"),
        Question(10, "水的沸点在标准大气压下是 100 摄氏度。", true, ""),
        Question(11, "声音在空气中比在水中传播得快。", false, ""),
        Question(12, "", true, "回声定位，频率高于人耳听力上限。"),
        Question(13, "光速比声速快得多，所以先看到闪电后听到雷声。", true, "雷电同时发生，光几乎瞬间到达。"),
        Question(14, "Python 是一种解释型语言。", true, "MicroPython 也是解释执行。"),
        Question(15, "二进制 1010 等于十进制的 12。", false, ""),
        Question(16, "CPU 是计算机的「大脑」。", true, ""),
        Question(17, "地球自转一周大约是 24 小时。", true, "一天由此而来。"),
        Question(18, "", false, "光合作用白天产氧，说反了。"),
        Question(19, "彩虹通常在雨后面对太阳的方向出现。", false, "彩虹在太阳的反方向。"),
        Question(20, "莫尔斯电码里 SOS 是「三短三长三短」。", true, "... --- ..."),
    )

    /**
     * 返回一道随机题。
     * @param exclude 要排除的题 id；全部被排除时退回整个题库。
     * @param random  随机源；默认 Random.Default，可注入确定性 Random。
     */
    fun random(exclude: Set<Int> = emptySet(), random: Random = Random.Default): Question {
        // If excluding leaves nothing, for example exclude = {1..20}, the whole list is used
        // instead, so a question is always returned; ids that match no question have no effect.
        val pool = QUESTIONS.filterNot { it.id in exclude }.ifEmpty { QUESTIONS }
        // nextInt(size) yields 0 to size-1, and the pool is never empty here, so the index is
        // always valid.
        return pool[random.nextInt(pool.size)]
    }

    /** 题库自检：id 无重复、字段非空且 id 为正（判断题无需备选选项）。 */
    fun isConsistent(): Boolean {
        // distinctBy keeps one entry per id, so a shorter result means at least one id is
        // duplicated.
        if (QUESTIONS.size != QUESTIONS.distinctBy { it.id }.size) return false
        // A single entry with blank text, a blank explanation or a non-positive id makes the whole
        // check false.
        return QUESTIONS.all { it.text.isNotBlank() && it.explain.isNotBlank() && it.id > 0 }
    }
}

/*
 * Keeps the app's settings and small saved records in one private SharedPreferences file and
 * exposes them as a getter/setter pair per key. Every accessor looks the file up again by NAME, so
 * the object holds no state of its own. Each write goes through apply(), so later reads in the
 * same process see the new value at once, while the disk write finishes in the background. Numeric
 * pointer settings, the read interval and the preview poll rate are clamped or snapped both when
 * written and when read, so a bad stored value never reaches a caller. A few setters also update
 * AutoReconnect or DebugBus, and the reset methods remove keys so that each getter falls back to
 * its built-in default.
 */
package com.cyberia.mbos.util

import android.content.Context
import com.cyberia.mbos.ui.QuickSlots
import org.json.JSONArray

object Prefs {
    /**
     * Every accessor uses this file name, so renaming it would make all stored values unreachable
     * and every getter would return its default.
     */
    private const val NAME = "mbos_prefs"
    private const val KEY_SEEN_GUIDE = "seen_guide"
    private const val KEY_DEV_MODE = "dev_mode"

    /**
     * Stays true until markLaunched stores the flag. Because the default is false, a missing key
     * also reads as a first launch.
     */
    fun isFirstLaunch(ctx: Context): Boolean =
        !ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_SEEN_GUIDE, false)

    fun markLaunched(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SEEN_GUIDE, true).apply()
    }

    // —— 开发者模式（默认关）——
    fun isDevMode(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_DEV_MODE, false)

    /** 开关开发者模式 */
    fun setDevMode(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEV_MODE, on).apply()
    }

    /**
     * Removes the key instead of writing false. The getter default is false, so the next
     * isFirstLaunch call returns true either way.
     */
    fun resetFirstLaunch(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_SEEN_GUIDE).apply()
    }

    // —— 更新检查缓存 ——
    private const val KEY_UPDATE_AVAILABLE = "update_available"
    private const val KEY_UPDATE_URL = "update_url"
    private const val KEY_UPDATE_PAGE = "update_page"
    private const val KEY_UPDATE_NAME = "update_name"
    private const val KEY_UPDATE_NOTES = "update_notes"
    private const val KEY_UPDATE_PUBLISHED = "update_published"

    /**
     * Removes KEY_UPDATE_AVAILABLE along with the other five keys. getCachedUpdate uses that key
     * as its presence marker, so it returns null again afterwards.
     */
    fun clearUpdateCache(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            remove(KEY_UPDATE_AVAILABLE); remove(KEY_UPDATE_URL); remove(KEY_UPDATE_PAGE)
            remove(KEY_UPDATE_NAME); remove(KEY_UPDATE_NOTES); remove(KEY_UPDATE_PUBLISHED)
            apply()
        }
    }

    // —— 连接方式（默认 "ble"）——
    private const val KEY_CONN = "conn_type"
    /**
     * The elvis fallback covers the nullable String that getString is typed to return. A missing
     * key and a stored null both come back as "ble".
     */
    fun getConnType(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_CONN, "ble") ?: "ble"
    fun setConnType(ctx: Context, type: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_CONN, type).apply()
    }

    // —— 板子固件版本（null=未知）——
    private const val KEY_KNOWN_FW = "known_fw"
    fun getKnownFirmwareVersion(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_KNOWN_FW, null)
    /**
     * Passing null removes the key instead of storing null, so getKnownFirmwareVersion reads null
     * again, which means "unknown".
     */
    fun setKnownFirmwareVersion(ctx: Context, version: String?) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            if (version == null) remove(KEY_KNOWN_FW) else putString(KEY_KNOWN_FW, version)
            apply()
        }
    }

    /** 读取缓存的更新结果；从未检查过返回 null */
    fun getCachedUpdate(ctx: Context): UpdateCache? {
        val p = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Only the availability flag decides whether a check has ever been cached. The other
        // fields fall back to "" one by one if they are missing.
        if (!p.contains(KEY_UPDATE_AVAILABLE)) return null
        return UpdateCache(
            available = p.getBoolean(KEY_UPDATE_AVAILABLE, false),
            url = p.getString(KEY_UPDATE_URL, "") ?: "",
            page = p.getString(KEY_UPDATE_PAGE, "") ?: "",
            name = p.getString(KEY_UPDATE_NAME, "") ?: "",
            notes = p.getString(KEY_UPDATE_NOTES, "") ?: "",
            published = p.getString(KEY_UPDATE_PUBLISHED, "") ?: ""
        )
    }

    /**
     * Writes all six fields in one editor and one apply(), so a later getCachedUpdate sees the
     * whole set together.
     */
    fun setCachedUpdate(ctx: Context, u: UpdateCache) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            putBoolean(KEY_UPDATE_AVAILABLE, u.available)
            putString(KEY_UPDATE_URL, u.url)
            putString(KEY_UPDATE_PAGE, u.page)
            putString(KEY_UPDATE_NAME, u.name)
            putString(KEY_UPDATE_NOTES, u.notes)
            putString(KEY_UPDATE_PUBLISHED, u.published)
            apply()
        }
    }

    /**
     * Every string field is non-null. A missing value is carried as "" rather than null.
     */
    data class UpdateCache(
        val available: Boolean,
        val url: String,
        val page: String,
        val name: String,
        val notes: String,
        val published: String
    )

    // —— 指针设置持久化 ——
    const val SENS_MIN = 0.4f
    const val SENS_MAX = 3.0f
    const val SENS_STEP = 0.2f
    const val SENS_DEFAULT = 1.0f

    private const val KEY_POINTER_SENSITIVITY = "pointer_sensitivity"
    /**
     * Snaps to the 0.2 grid starting at SENS_MIN. (3.0 - 0.4) / 0.2 = 13 steps, which is why the
     * step index is capped at 13. Example: 1.13 → (1.13 - 0.4) / 0.2 = 3.65 → rounds to 4 → 0.4 +
     * 0.8 = 1.2. An input of 5 is first clamped to 3.0, giving 13 steps and 3.0. NaN returns
     * SENS_DEFAULT. The final coerceAtMost keeps float rounding in the sum from landing above
     * SENS_MAX.
     */
    fun snapSensitivity(v: Float): Float {
        if (v.isNaN()) return SENS_DEFAULT
        val steps = Math.round((v.coerceIn(SENS_MIN, SENS_MAX) - SENS_MIN) / SENS_STEP).coerceIn(0, 13)
        return (SENS_MIN + steps * SENS_STEP).coerceAtMost(SENS_MAX)
    }
    /**
     * Snaps again on read, so a value stored off the grid or out of range still comes back as a
     * valid step.
     */
    fun getPointerSensitivity(ctx: Context): Float =
        snapSensitivity(ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_POINTER_SENSITIVITY, SENS_DEFAULT))
    fun setPointerSensitivity(ctx: Context, v: Float) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putFloat(KEY_POINTER_SENSITIVITY, snapSensitivity(v)).apply()
    }

    // 按键动作取值
    const val POINTER_ACTION_TAP = "tap"
    const val POINTER_ACTION_DOUBLE = "double"
    const val POINTER_ACTION_DRAG = "drag"

    private const val KEY_POINTER_BTN_A = "pointer_btn_a"
    /**
     * Button A defaults to "tap" and button B to "drag". The setters store any string, so nothing
     * here checks values against the POINTER_ACTION_* constants.
     */
    fun getPointerBtnA(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_POINTER_BTN_A, POINTER_ACTION_TAP) ?: POINTER_ACTION_TAP
    fun setPointerBtnA(ctx: Context, v: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_POINTER_BTN_A, v).apply()
    }

    private const val KEY_POINTER_BTN_B = "pointer_btn_b"
    fun getPointerBtnB(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_POINTER_BTN_B, POINTER_ACTION_DRAG) ?: POINTER_ACTION_DRAG
    fun setPointerBtnB(ctx: Context, v: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_POINTER_BTN_B, v).apply()
    }

    private const val KEY_POINTER_SCROLL = "pointer_scroll"
    /**
     * Scroll mode defaults to off when the key is missing.
     */
    fun isPointerScrollMode(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_POINTER_SCROLL, false)
    fun setPointerScrollMode(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_POINTER_SCROLL, on).apply()
    }

    // 死区档位数（与 DEADZONE_MAX/STEP 一起定 snap）
    private const val DEADZONE_STEPS = 6
    private const val DEADZONE_STEP = 1f
    /**
     * Works out to 6 × 1 = 6, the top of the dead-zone range.
     */
    private const val DEADZONE_MAX = DEADZONE_STEPS * DEADZONE_STEP

    private const val KEY_POINTER_DEADZONE = "pointer_deadzone"
    /**
     * Rounds to whole units between 0 and 6. Example: 2.6 → 3.0, while -1 is clamped to 0. NaN
     * becomes 0, meaning no dead zone.
     */
    fun snapDeadzone(v: Float): Float {
        if (v.isNaN()) return 0f
        val steps = Math.round(v.coerceIn(0f, DEADZONE_MAX) / DEADZONE_STEP).coerceIn(0, DEADZONE_STEPS)
        return (steps * DEADZONE_STEP).coerceAtMost(DEADZONE_MAX)
    }
    /**
     * Re-snaps the stored value, with 0 as the default when the key is missing.
     */
    fun getPointerDeadzone(ctx: Context): Float =
        snapDeadzone(ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getFloat(KEY_POINTER_DEADZONE, 0f))
    fun setPointerDeadzone(ctx: Context, v: Float) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putFloat(KEY_POINTER_DEADZONE, snapDeadzone(v)).apply()
    }

    // 平滑系数 smooth∈[0,0.9]，按 0.1 步进，上限收尾
    private const val SMOOTH_STEPS = 9
    private const val SMOOTH_STEP = 0.1f

    private const val SMOOTH_MAX = 0.9f
    /**
     * Converts to Double before Math.round, so rounding goes through the Long overload and is then
     * narrowed with toInt(). Example: 0.34 → 3.4 → 3 steps → about 0.3. An input of 0.95 is
     * clamped to 0.9, giving 9 steps. NaN becomes 0, meaning no smoothing.
     */
    fun snapSmoothing(v: Float): Float {
        if (v.isNaN()) return 0f

        val steps = Math.round((v.coerceIn(0f, SMOOTH_MAX) / SMOOTH_STEP).toDouble()).toInt().coerceIn(0, SMOOTH_STEPS)
        return (steps * SMOOTH_STEP).coerceAtMost(SMOOTH_MAX)
    }

    private const val KEY_POINTER_SMOOTH = "pointer_smooth"
    /**
     * Reads the stored value through snapSmoothing, with 0 as the default.
     */
    fun getPointerSmoothing(ctx: Context): Float =
        snapSmoothing(ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getFloat(KEY_POINTER_SMOOTH, 0f))
    fun setPointerSmoothing(ctx: Context, v: Float) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putFloat(KEY_POINTER_SMOOTH, snapSmoothing(v)).apply()
    }

    // 响应曲线取值（持久化存字符串名）
    const val POINTER_CURVE_LINEAR = "linear"
    const val POINTER_CURVE_EXP = "exp"

    private const val KEY_POINTER_CURVE = "pointer_curve"
    /**
     * Defaults to "linear". Any stored string is returned as it is, without checking it against
     * the POINTER_CURVE_* constants.
     */
    fun getPointerCurve(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_POINTER_CURVE, POINTER_CURVE_LINEAR) ?: POINTER_CURVE_LINEAR
    fun setPointerCurve(ctx: Context, v: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_POINTER_CURVE, v).apply()
    }

    // 自动回中（默认关）
    private const val KEY_POINTER_AUTORECENTER = "pointer_autorecenter"
    /**
     * Auto-recenter defaults to off.
     */
    fun isPointerAutoRecenter(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_POINTER_AUTORECENTER, false)
    fun setPointerAutoRecenter(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_POINTER_AUTORECENTER, on).apply()
    }

    /**
     * Calls the eight pointer getters in turn, so each value is defaulted and snapped on its own.
     * The arguments are positional, so their order must match PointerProfile's constructor
     * parameters.
     */
    fun getPointerProfile(ctx: Context) = PointerProfile(
        getPointerSensitivity(ctx), getPointerBtnA(ctx), getPointerBtnB(ctx),
        isPointerScrollMode(ctx), getPointerDeadzone(ctx), getPointerSmoothing(ctx),
        getPointerCurve(ctx), isPointerAutoRecenter(ctx)
    )

    // —— 我的成绩（本机最佳）——
    private const val KEY_TAP_BEST = "tap_best"
    /**
     * Returns 0 when nothing is stored. setTapBest overwrites without comparing, unlike
     * setReactionBestMs, so the caller must decide whether a count is a new best.
     */
    fun getTapBest(ctx: Context): Int =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_TAP_BEST, 0)
    fun setTapBest(ctx: Context, count: Int) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_TAP_BEST, count).apply()
    }

    // —— 入门学习进度（步骤 key 集合）——
    private const val KEY_TUTORIAL_PROGRESS = "tutorial_progress"
    /**
     * Returns the stored set or an empty one. Treat it as read-only: build a new set and pass it
     * to setTutorialProgress.
     */
    fun getTutorialProgress(ctx: Context): Set<String> =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_TUTORIAL_PROGRESS, emptySet()) ?: emptySet()
    fun setTutorialProgress(ctx: Context, steps: Set<String>) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_TUTORIAL_PROGRESS, steps).apply()
    }

    // —— 指令编排器序列（JSON）——
    private const val KEY_COMMAND_SEQ = "command_seq"
    /**
     * Returns the raw JSON string, or null if nothing was ever saved. Parsing and validation
     * happen wherever the value is used.
     */
    fun getCommandSeq(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_COMMAND_SEQ, null)
    fun setCommandSeq(ctx: Context, json: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_COMMAND_SEQ, json).apply()
    }

    // —— 快捷操作面板（id 字符串集；默认空）——
    private const val KEY_QUICK_PANEL = "quick_panel"
    /**
     * Defaults to an empty set. The order of the ids is not kept, because they are stored as a
     * string set.
     */
    fun getQuickPanel(ctx: Context): Set<String> =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getStringSet(KEY_QUICK_PANEL, emptySet()) ?: emptySet()
    fun setQuickPanel(ctx: Context, ids: Set<String>) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_QUICK_PANEL, ids).apply()
    }

    // —— 待办便签（纯文本）——
    private const val KEY_SCRATCHPAD = "scratchpad"
    /**
     * Returns "" for both a missing key and a null value.
     */
    fun getScratchpad(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_SCRATCHPAD, "") ?: ""
    fun setScratchpad(ctx: Context, text: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_SCRATCHPAD, text).apply()
    }

    // —— 铃声计划（JSON）——
    private const val KEY_BELL_SCHEDULE = "bell_schedule"
    /**
     * Returns null until a schedule has been saved. The JSON is stored exactly as given.
     */
    fun getBellSchedule(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_BELL_SCHEDULE, null)
    fun setBellSchedule(ctx: Context, json: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_BELL_SCHEDULE, json).apply()
    }

    // —— 随机数历史（最多存 30 个）——
    private const val KEY_RANDOM_HISTORY = "random_history"
    /**
     * Belongs to the crash-record accessors further down.
     */
    private const val KEY_CRASH_SEEN_TS = "crash_seen_ts"

    /**
     * Stored as comma-separated text, oldest first, and reversed here so the list is newest first.
     * Any piece that does not parse is dropped, so "" or "3,,x,9" gives [] and [9, 3]. Example:
     * "3,7,9" → [9, 7, 3].
     */
    fun getRandomHistory(ctx: Context): List<Int> =
        (ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_RANDOM_HISTORY, "") ?: "")
            .split(",").mapNotNull { it.trim().toIntOrNull() }.reversed() // 新→旧
    fun setRandomHistory(ctx: Context, values: List<Int>) {
        // Expects a newest-first list. It keeps the first 30, which are the newest, then reverses
        // them for storage. Example: [9, 7, 3] is stored as "3,7,9", and getRandomHistory reads
        // that back as [9, 7, 3].
        val joined = values.take(30).reversed().joinToString(",") // 旧→新 存
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_RANDOM_HISTORY, joined).apply()
    }

    // —— 已提示过的崩溃记录时间戳 ——
    fun getCrashSeenTs(ctx: Context): Long =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_CRASH_SEEN_TS, 0L)
    /**
     * A value of 0, the default, means no crash record has been shown yet.
     */
    fun setCrashSeenTs(ctx: Context, ts: Long) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(KEY_CRASH_SEEN_TS, ts).apply()
    }

    // —— 外观设置（深色模式/配色）——
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_THEME_COLOR = "theme_color"

    /** 深色模式，默认 system */
    fun getThemeMode(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_THEME_MODE, "system") ?: "system"
    /**
     * Read back by getThemeMode with "system" as the default. Any string is stored without
     * checking it.
     */
    fun setThemeMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_THEME_MODE, mode).apply()
    }

    /** 配色，默认 m3 */
    fun getThemeColor(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_THEME_COLOR, "m3") ?: "m3"
    /**
     * Stored as given and read back with "m3" as the default.
     */
    fun setThemeColor(ctx: Context, color: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_THEME_COLOR, color).apply()
    }

    // —— 控制台按键样式（list / grid）——
    private const val KEY_CONSOLE_STYLE = "console_style"
    const val CONSOLE_STYLE_LIST = "list"
    const val CONSOLE_STYLE_GRID = "grid"
    /**
     * Values are not checked on read, so anything stored is returned as it is, with "list" when
     * the key is missing.
     */
    fun getConsoleStyle(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_CONSOLE_STYLE, CONSOLE_STYLE_LIST) ?: CONSOLE_STYLE_LIST
    fun setConsoleStyle(ctx: Context, style: String) {
        // Any value other than "grid", including unknown strings, is stored as "list".
        val v = if (style == CONSOLE_STYLE_GRID) CONSOLE_STYLE_GRID else CONSOLE_STYLE_LIST
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_CONSOLE_STYLE, v).apply()
    }

    // —— 连接页快捷槽位（归一逻辑见 QuickSlots）——
    private const val KEY_QUICK_SLOTS = "quick_slots"
    val QUICK_SLOTS_DEFAULT: List<String> = listOf("led", "emoji")

    /** 返回已归一化的当前槽位 */
    fun getQuickSlots(ctx: Context): List<String> {
        // The stored form is ids joined with '|'. A missing key gives null parts, and
        // QuickSlots.normalize decides the result for that case.
        val raw = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_QUICK_SLOTS, null)
        // Trims each piece and drops blank ones. Example: "led| emoji||" → [led, emoji].
        val parts = raw?.split('|')?.map { it.trim() }?.filter { it.isNotEmpty() }
        return QuickSlots.normalize(parts)
    }

    /** 存入时也归一化一遍 */
    fun setQuickSlots(ctx: Context, ids: List<String>) {
        // Normalizing before storing means the stored string already holds the form that
        // getQuickSlots would produce.
        val v = QuickSlots.normalize(ids)
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_QUICK_SLOTS, v.joinToString("|")).apply()
    }

    /**
     * Removes the key, so getQuickSlots passes null to QuickSlots.normalize.
     */
    fun resetQuickSlots(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().remove(KEY_QUICK_SLOTS).apply()
    }

    // —— 上次连接（类型 + 地址）——
    // sim 不记录；地址可为空。
    private const val KEY_LAST_LINK_TYPE = "last_link_type"
    private const val KEY_LAST_LINK_ADDR = "last_link_addr"

    /** 无记录或为空白时返回 null */
    fun getLastLinkType(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_LAST_LINK_TYPE, null)?.ifBlank { null }

    /** 无记录或为空白时返回 null */
    fun getLastLinkAddress(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_LAST_LINK_ADDR, null)?.ifBlank { null }

    /** 记录本次连接；type 为空白或 "sim" 时不记录，address 为空时清除已存地址 */
    fun setLastLink(ctx: Context, type: String, address: String?) {
        // A blank or "sim" type returns early, leaving any earlier record unchanged.
        if (type.isBlank() || type == "sim") return
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            putString(KEY_LAST_LINK_TYPE, type)
            // A null or blank address removes the old one, so getLastLinkAddress returns null
            // instead of an address from an earlier link.
            if (address.isNullOrBlank()) remove(KEY_LAST_LINK_ADDR) else putString(KEY_LAST_LINK_ADDR, address)
            apply()
        }
    }

    /** 清除上次连接记录 */
    fun clearLastLink(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            // Removes both keys in one apply(), so both getters return null afterwards.
            remove(KEY_LAST_LINK_TYPE); remove(KEY_LAST_LINK_ADDR); apply()
        }
    }

    // —— 更新频道（默认 dev）——
    private const val KEY_CHANNEL = "update_channel"
    /**
     * Defaults to "dev". The channel string is stored without checking it.
     */
    fun getChannel(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_CHANNEL, "dev") ?: "dev"
    fun setChannel(ctx: Context, channel: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_CHANNEL, channel).apply()
    }

    // —— 对外开放接口（默认开）——
    private const val KEY_EXT_API = "ext_api_enabled"
    /**
     * The external API defaults to on when the key is missing.
     */
    fun isExtApiEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_EXT_API, true)
    fun setExtApiEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_EXT_API, on).apply()
    }

    // —— 反应测试最佳（本机最快；ms 越小越好；0=未记录）——
    private const val KEY_REACTION_BEST = "reaction_best_ms"
    fun getReactionBestMs(ctx: Context): Int =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_REACTION_BEST, 0)

    /** 仅当 ms 比当前最佳更快（或尚无记录）时写入 */
    fun setReactionBestMs(ctx: Context, ms: Int) {
        // Zero and negative times are ignored, because 0 is kept as "no record".
        if (ms <= 0) return
        val cur = getReactionBestMs(ctx)
        // Example: with a best of 250, a time of 300 or 250 is skipped and 200 is stored. With a
        // best of 0, any positive time is stored.
        if (cur > 0 && ms >= cur) return
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(KEY_REACTION_BEST, ms).apply()
    }

    // —— 主题版本戳（每次 bump +1）——
    private const val KEY_THEME_EPOCH = "theme_epoch"
    fun getThemeEpoch(ctx: Context): Long =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_THEME_EPOCH, 0L)
    /**
     * Reads the current epoch (0 if missing) and writes it plus 1. Because apply() updates memory
     * at once, a following getThemeEpoch sees the new value.
     */
    fun bumpThemeEpoch(ctx: Context) {
        val p = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        p.edit().putLong(KEY_THEME_EPOCH, p.getLong(KEY_THEME_EPOCH, 0L) + 1L).apply()
    }

    // —— 读硬件间隔（ms；非正值按默认 1000 处理）——
    private const val KEY_READ_INTERVAL = "read_interval"
    private const val READ_INTERVAL_DEFAULT = 1000L
    /**
     * A stored value of zero or less is replaced by 1000 on read, as well as on write.
     */
    fun getReadIntervalMs(ctx: Context): Long =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_READ_INTERVAL, READ_INTERVAL_DEFAULT)
            .let { if (it > 0) it else READ_INTERVAL_DEFAULT }

    fun setReadIntervalMs(ctx: Context, ms: Long) {
        // Example: 0 or -5 is stored as 1000, while 250 is stored as 250.
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(KEY_READ_INTERVAL, if (ms > 0) ms else READ_INTERVAL_DEFAULT).apply()
    }

    // —— 保持屏幕常亮（默认关）——
    private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
    /**
     * Keep-screen-on defaults to off.
     */
    fun isKeepScreenOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_KEEP_SCREEN_ON, false)

    fun setKeepScreenOn(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_KEEP_SCREEN_ON, on).apply()
    }

    // —— 触感反馈（默认开）——
    private const val KEY_HAPTIC = "haptic"
    /**
     * Haptic feedback defaults to on.
     */
    fun isHapticEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAPTIC, true)

    fun setHapticEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_HAPTIC, on).apply()
    }

    // —— 动画开关（默认开）——
    private const val KEY_ANIM_ENABLED = "anim_enabled"
    /**
     * Animations default to on.
     */
    fun isAnimationEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_ANIM_ENABLED, true)

    fun setAnimationEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ANIM_ENABLED, on).apply()
    }

    /** 清外观设置，回到各 getter 的默认值 */
    fun resetAppearanceSettings(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            // Also removes the read interval and the console style. The theme epoch and the
            // pointer settings are left as they are.
            remove(KEY_THEME_MODE); remove(KEY_THEME_COLOR); remove(KEY_READ_INTERVAL)
            remove(KEY_KEEP_SCREEN_ON); remove(KEY_HAPTIC); remove(KEY_ANIM_ENABLED)
            remove(KEY_CONSOLE_STYLE)
            apply()
        }
    }

    // —— 控制台宏（有序去重，最多 20 条）——
    private const val KEY_MACROS = "console_macros_v1"

    /** 读有序宏列表（JSON 数组字符串，损坏→空列表而非崩溃） */
    fun getMacros(ctx: Context): List<String> {
        // A missing key returns an empty list straight away, without parsing.
        val raw = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_MACROS, null)
            ?: return emptyList()
        // Any exception while parsing the array gives an empty list. The entries are then trimmed,
        // blanks are dropped, duplicates are removed keeping the first one, and at most 20 are
        // kept.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList()).map { it.trim() }.filter { it.isNotEmpty() }
            .distinct().take(20)
    }

    /** 有序去重追加（上限 20）；返回最新列表 */
    fun addMacro(ctx: Context, cmd: String): List<String> {
        // Adds the command at the end. If it is already present, distinct keeps the earlier copy,
        // so its position does not change. With 20 entries already stored, take(20) drops the new
        // one.
        val list = (getMacros(ctx) + cmd.trim()).filter { it.isNotEmpty() }.distinct().take(20)
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_MACROS, JSONArray(list).toString()).apply()
        return list
    }

    fun removeMacro(ctx: Context, cmd: String): List<String> {
        // Compares against stored entries, which are already trimmed, while cmd is not trimmed, so
        // " ls" will not match "ls". The list is written back even if nothing was removed.
        val list = getMacros(ctx).filterNot { it == cmd }
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_MACROS, JSONArray(list).toString()).apply()
        return list
    }

    // —— 开发者·稳定性设置 ——
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    /**
     * Auto-reconnect defaults to on.
     */
    fun isAutoReconnect(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_RECONNECT, true)
    fun setAutoReconnect(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_RECONNECT, on).apply()
        // Turning the setting on only stores the flag. Turning it off also cancels any pending
        // reconnect.
        if (!on) AutoReconnect.cancel() // 关闭时撤掉待发的重连
    }

    private const val KEY_STARTUP_SELF_CHECK = "startup_self_check"
    /**
     * The startup self-check defaults to on.
     */
    fun isStartupSelfCheck(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_STARTUP_SELF_CHECK, true)
    fun setStartupSelfCheck(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_STARTUP_SELF_CHECK, on).apply()
    }

    private const val KEY_CRASH_GUARD = "crash_guard"
    /**
     * The crash guard defaults to on.
     */
    fun isCrashGuardEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_CRASH_GUARD, true)
    fun setCrashGuardEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_CRASH_GUARD, on).apply()
    }

    private const val KEY_PACKET_CAPTURE = "packet_capture"
    /**
     * Packet capture defaults to off.
     */
    fun isPacketCapture(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_PACKET_CAPTURE, false)
    fun setPacketCapture(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PACKET_CAPTURE, on).apply()
        // Mirrors the flag into DebugBus right away, so capture starts or stops without anything
        // re-reading preferences.
        DebugBus.captureEnabled = on
    }

    private const val KEY_DEBUG_CONSOLE = "debug_console"
    /**
     * The debug console defaults to off.
     */
    fun isDebugConsole(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_DEBUG_CONSOLE, false)
    fun setDebugConsole(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEBUG_CONSOLE, on).apply()
    }

    private const val KEY_ANR_WATCHDOG = "anr_watchdog"
    /**
     * The ANR watchdog defaults to on.
     */
    fun isAnrWatchdog(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_ANR_WATCHDOG, true)
    fun setAnrWatchdog(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ANR_WATCHDOG, on).apply()
    }

    // 预览轮询间隔档位（只接受 100/300/1000，其余归为 300）
    private const val KEY_PREVIEW_POLL_MS = "preview_poll_ms"
    fun getPreviewPollMs(ctx: Context): Long {
        val v = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(KEY_PREVIEW_POLL_MS, 300L)
        // Only the three allowed rates pass through. Any other stored value, such as 500, reads as
        // 300.
        return if (v == 100L || v == 300L || v == 1000L) v else 300L
    }
    fun setPreviewPollMs(ctx: Context, ms: Long) {
        // The same rule applies on write: 100 and 1000 are kept, and everything else, including
        // 300 itself, is stored as 300.
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(KEY_PREVIEW_POLL_MS, if (ms == 100L || ms == 1000L) ms else 300L).apply()
    }

    private const val KEY_POINTER_LOCK = "pointer_lock"
    /**
     * Pointer lock defaults to off.
     */
    fun isPointerLock(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_POINTER_LOCK, false)
    fun setPointerLock(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_POINTER_LOCK, on).apply()
    }

    // —— 时钟校准日期（空=未校准）——
    private const val KEY_CLOCK_CALIBRATED_DAY = "clock_calibrated_day"
    /**
     * An empty string, the default, means the clock has not been calibrated. Any other string is
     * returned as it was stored.
     */
    fun getClockCalibratedDay(ctx: Context): String =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_CLOCK_CALIBRATED_DAY, "") ?: ""
    fun setClockCalibratedDay(ctx: Context, day: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_CLOCK_CALIBRATED_DAY, day).apply()
    }

    // —— 刷写快照（JSON，存本机）——
    private const val KEY_FLASH_LAST_SNAPSHOT = "flash_last_snapshot"
    /**
     * Returns null until a flash snapshot has been saved.
     */
    fun getFlashLastSnapshot(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_FLASH_LAST_SNAPSHOT, null)
    fun setFlashLastSnapshot(ctx: Context, json: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_FLASH_LAST_SNAPSHOT, json).apply()
    }

    // —— 预览文字最后值 ——
    private const val KEY_PREVIEW_LAST_SNAPSHOT = "preview_last_snapshot"
    /**
     * Returns null until preview text has been saved.
     */
    fun getPreviewLastSnapshot(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_PREVIEW_LAST_SNAPSHOT, null)
    fun setPreviewLastSnapshot(ctx: Context, text: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_PREVIEW_LAST_SNAPSHOT, text).apply()
    }

    fun resetStabilitySettings(ctx: Context) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().apply {
            // Removes seven keys in one editor, so each of their getters returns its default
            // afterwards.
            remove(KEY_AUTO_RECONNECT); remove(KEY_STARTUP_SELF_CHECK); remove(KEY_PACKET_CAPTURE)
            remove(KEY_DEBUG_CONSOLE); remove(KEY_ANR_WATCHDOG); remove(KEY_PREVIEW_POLL_MS); remove(KEY_POINTER_LOCK)
            apply()
        }
        // Because apply() has already updated memory, isPacketCapture reads the default false here
        // and not the old stored value.
        DebugBus.captureEnabled = isPacketCapture(ctx)   // follows the flag, now back at its default
    }
}

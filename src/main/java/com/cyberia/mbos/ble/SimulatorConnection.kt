/*
 * Emulates a micro:bit in memory behind MicrobitConnection. send() parses one text command per
 * call, updates the LED mirror, sound or mode state, and answers through the listener's onData
 * with newline-terminated lines. Two Runnables on a main-looper Handler drive time: sensorTick
 * drifts sensors each second and, if periodicReport is set, emits a reading, while mouseTick polls
 * every 20 ms during mouse mode. connect() must come first, because send, setAttitude,
 * driftSensors and both ticks do nothing while disconnected. Reported X/Y add the tilt bias in
 * reading lines, mouse math and snapshots alike.
 */
package com.cyberia.mbos.ble

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cyberia.mbos.util.Melodies
import com.cyberia.mbos.util.TonePlayer
import kotlin.math.abs
import kotlin.random.Random

/**
 * 模拟器连接（开发/测试用）。
 *
 * 不需要真实 micro:bit：在内存里模拟一块设备的行为——协议指令解析、
 * LED 点阵回显、按键、加速度/航向/温度/光照传感器、运动手势、鼠标模式。
 */
class SimulatorConnection : MicrobitConnection {

    override val type: String = "sim"

    /**
     * Both ticks run on the main thread; removeCallbacksAndMessages(null) on this handler cancels
     * every tick this class has posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var connected = false
    private var listener: MicrobitConnection.Listener? = null

    // LED 点阵镜像（亮度 0/9）
    private val led = Array(5) { IntArray(5) }

    // —— 设备状态 ——
    @Volatile private var brightness = 7
    /**
     * Public and not volatile; sensorTick, setAttitude and injectGesture read it to decide whether
     * to push a reading at once.
     */
    var periodicReport = false
    @Volatile private var scrollText: String? = null
    @Volatile private var temperature = 24
    @Volatile private var light = 180
    @Volatile private var accelX = 0       // mg；手动覆盖时保持
    @Volatile private var accelY = 0
    @Volatile private var accelZ = -1024
    @Volatile private var heading = 135    // 自动随机小幅漂移；手动覆盖时保持
    @Volatile private var gesture = "none"
    @Volatile private var btnA = false
    @Volatile private var btnB = false

    // 手动姿态覆盖：为 true 时 driftSensors 不再改加速度与航向
    @Volatile private var attitudeManual = false

    /** 运动「零位补偿」（mg），上报与鼠标计算时加到 accelX/accelY 上 */
    @Volatile private var tiltBiasX = 0
    /**
     * The bias is never clamped, so reported X/Y can leave the -2048..2047 range that
     * accelX/accelY are held to.
     */
    @Volatile private var tiltBiasY = 0

    // 鼠标模式：相对开启（或校准）时倾角的归零鼠标
    private var mouseOn = false
    /**
     * Zero reference in biased coordinates, captured by MOUSE:ON or MOUSE:CAL.
     */
    private var mouseCx = 0
    private var mouseCy = 0
    private var mouseLastA = false
    private var mouseLastB = false
    private var mouseLastSendAt = 0L

    // TONE/MELODY 播放
    private val tonePlayer = TonePlayer()

    /**
     * Reposts itself every 1000 ms; the early return after disconnect is what ends the chain.
     */
    private val sensorTick = object : Runnable {
        override fun run() {
            if (!connected) return
            driftSensors()
            if (periodicReport) emit(readLine())
            handler.postDelayed(this, 1000L)
        }
    }

    // snapshot() 复制状态时使用的锁
    private val stateLock = Any()

    private val mouseTick = object : Runnable {
        override fun run() {
            if (!connected || !mouseOn) return
            val gx = accelX + tiltBiasX
            val gy = accelY + tiltBiasY
            val dx0 = gx - mouseCx
            val dy0 = gy - mouseCy
            // Dead zone and scaling with truncation toward zero: an offset of 130 mg gives 2, -59
            // gives 0, -100 gives -2.
            val dx = if (abs(dx0) < 60) 0 else dx0 / 48
            val dy = if (abs(dy0) < 60) 0 else dy0 / 48
            val a = btnA
            val b = btnB
            val now = SystemClock.uptimeMillis()
            // A button press or release alone counts as a change, so clicks are sent even with no
            // motion.
            val changed = dx != 0 || dy != 0 || a != mouseLastA || b != mouseLastB
            // 20ms 节流，变化才发
            if (changed && now - mouseLastSendAt >= 20L) {
                emit("MOUSE:$dx,$dy,${if (a) 1 else 0},${if (b) 1 else 0}\n")
                mouseLastSendAt = now
                mouseLastA = a
                mouseLastB = b
            }
            // Reposted whether or not a packet went out; only mouseOn or connected turning false
            // stops it.
            handler.postDelayed(this, 20L)
        }
    }

    /**
     * Calling connect again is harmless for timing, since scheduleTicks clears earlier callbacks
     * before posting.
     */
    override fun connect(context: Context, listener: MicrobitConnection.Listener) {
        this.listener = listener
        connected = true
        listener.onState(ConnState(true, "模拟器已连接"))
        scheduleTicks()
    }

    /**
     * Clearing mouseOn here means a later connect will not restart mouseTick through
     * scheduleTicks.
     */
    override fun disconnect() {
        if (!connected) return
        connected = false
        mouseOn = false
        tonePlayer.stop()
        handler.removeCallbacksAndMessages(null)   // 停掉所有 tick
        listener?.onState(ConnState(false, "模拟器已断开"))
        listener = null
    }

    override fun isConnected(): Boolean = connected

    /**
     * Removing first keeps a second connect from running two tick chains side by side.
     */
    private fun scheduleTicks() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(sensorTick, 1000L)
        if (mouseOn) handler.postDelayed(mouseTick, 20L)
    }

    /**
     * Returns false only when disconnected; a blank line is accepted with no reply, as are SCROLL,
     * NUMBER, SHOW, PLOT, TONE and CLEAR. Unknown commands are echoed back as ERR:<command>.
     */
    override fun send(line: String): Boolean {
        if (!connected) return false
        val cmd = line.trim()
        if (cmd.isEmpty()) return true
        when {
            cmd.startsWith("SCROLL:") -> scrollText = cmd.removePrefix("SCROLL:")
            cmd.startsWith("NUMBER:") -> scrollText = cmd.removePrefix("NUMBER:")
            cmd.startsWith("SHOW:") -> parseShow(cmd.removePrefix("SHOW:"))
            cmd.startsWith("PLOT:") -> parsePlot(cmd.removePrefix("PLOT:"))
            cmd.startsWith("TONE:") -> {
                // TONE:freq,ms → 本地播放，不回包
                val rest = cmd.removePrefix("TONE:")
                val f = rest.substringBefore(',').trim().toIntOrNull()
                // With no comma, substringAfter returns the whole string, so "TONE:440" plays 440
                // Hz for 440 ms; a non-numeric part drops the tone silently.
                val ms = rest.substringAfter(',').trim().toIntOrNull()
                if (f != null && ms != null) tonePlayer.tone(f, ms)
            }
            cmd.startsWith("MELODY:") -> {
                val name = cmd.removePrefix("MELODY:").trim().uppercase()
                val known = setOf(
                    "DADADADUM","ENTERTAINER","PRELUDE","ODE","NYAN","RINGTONE","FUNK","BLUES",
                    "BIRTHDAY","WEDDING","FUNERAL","PUNCHLINE","PYTHON","BADDY","CHASE",
                    "BA_DING","WAWAWAWAA","JUMP_UP","JUMP_DOWN","POWER_UP","POWER_DOWN",
                )
                if (name in known) {
                    // If Melodies.tune returns null for a listed name, nothing plays but OK is
                    // still sent.
                    Melodies.tune(name)?.let { tonePlayer.melody(Melodies.parse(it)) }
                    emit("OK:MELODY:$name\n")   // 仅未知曲名回 ERR:MELODY
                } else emit("ERR:MELODY\n")
            }
            // Only the whole line is trimmed, so "BRIGHT: 5" fails to parse; values are clamped,
            // for example 300 becomes 255.
            cmd.startsWith("BRIGHT:") ->
                cmd.removePrefix("BRIGHT:").toIntOrNull()
                    ?.let { brightness = it.coerceIn(0, 255); emit("OK:BRIGHT\n") }
                    ?: emit("ERR:BRIGHT\n")   // 参数不是整数
            cmd == "CLEAR" -> clearLed()
            cmd == "READ" -> emit(readLine())
            cmd == "COMPASS" -> emit("ERR:COMPASS\n")
            cmd == "INFO" -> emit("INFO:MicroPython v2.1.1|MB-OS v4.0.0|micro:bit V2\n")
            // Resetting the reference and last button state stops the first tick from sending a
            // jump or a false click; removeCallbacks keeps a repeated MOUSE:ON from starting a
            // second chain.
            cmd == "MOUSE:ON" -> { mouseOn = true; mouseCx = accelX + tiltBiasX; mouseCy = accelY + tiltBiasY; mouseLastA = btnA; mouseLastB = btnB; emit("OK:MOUSE:ON\n"); handler.removeCallbacks(mouseTick); handler.postDelayed(mouseTick, 20L) }
            cmd == "MOUSE:OFF" -> { mouseOn = false; handler.removeCallbacks(mouseTick); emit("OK:MOUSE:OFF\n") }
            // Only re-zeroes the reference; it does not turn mouse mode on.
            cmd == "MOUSE:CAL" -> { mouseCx = accelX + tiltBiasX; mouseCy = accelY + tiltBiasY; emit("OK:MOUSE:CAL\n") }
            else -> emit("ERR:$cmd\n")
        }
        return true
    }

    /** "10101,..." 5 行 0/1 → 灯矩阵 */
    private fun parseShow(rows: String) {
        // Missing rows turn fully off, characters past the fifth are ignored and anything but '1'
        // is off, so a row "11" lights only the first two LEDs.
        val parts = rows.split(",")
        for (y in 0..4) {
            val r = parts.getOrNull(y) ?: "00000"
            for (x in 0..4) led[y][x] = if (x < r.length && r[x] == '1') 9 else 0
        }
    }

    /** "x,y,1|0" → 单点 */
    private fun parsePlot(rest: String) {
        val p = rest.split(",")
        if (p.size < 3) return
        // Non-numeric or out-of-range coordinates are ignored silently; any value other than "1"
        // turns the point off.
        val x = p[0].trim().toIntOrNull() ?: return
        val y = p[1].trim().toIntOrNull() ?: return
        val v = p[2].trim() == "1"
        if (x in 0..4 && y in 0..4) led[y][x] = if (v) 9 else 0
    }

    private fun clearLed() { for (y in 0..4) for (x in 0..4) led[y][x] = 0 }

    /**
     * Pipe-separated fields, for example "A:0|B:1|T:24|L:180|X:..|Y:..|Z:..|C:135|G:none".
     */
    private fun readLine(): String = buildString {
        append("A:").append(if (btnA) 1 else 0)
        append("|B:").append(if (btnB) 1 else 0)
        append("|T:").append(temperature)
        append("|L:").append(light)
        append("|X:").append(accelX + tiltBiasX)   // 加上零位补偿
        append("|Y:").append(accelY + tiltBiasY)
        append("|Z:").append(accelZ)
        append("|C:").append(heading)
        append("|G:").append(gesture)
        append("\n")
    }

    /**
     * Exceptions from the listener are swallowed, so a failing onData cannot break send or a tick
     * chain.
     */
    private fun emit(line: String) { listener?.let { runCatching { it.onData(line) } } }

    /** 设零位补偿 */
    fun setTiltBias(dxMg: Int, dyMg: Int) { tiltBiasX = dxMg; tiltBiasY = dyMg }

    /** 手动设置加速度(mg)+航向(°) 并锁定；periodicReport 开着就立即上报 */
    fun setAttitude(xMg: Int, yMg: Int, zMg: Int, headingDeg: Int) {
        // Out-of-range axes are clamped and heading is wrapped into 0..359: -90 becomes 270 and
        // 725 becomes 5.
        if (!connected) return
        accelX = xMg.coerceIn(-2048, 2047)
        accelY = yMg.coerceIn(-2048, 2047)
        accelZ = zMg.coerceIn(-2048, 2047)
        heading = ((headingDeg % 360) + 360) % 360
        // Stays locked until resumeAutoSensors, so driftSensors leaves acceleration and heading
        // alone.
        attitudeManual = true
        if (periodicReport) emit(readLine())
    }

    /** 取消手动姿态，恢复自动漂移 */
    fun resumeAutoSensors() { attitudeManual = false }

    fun setButtonA(down: Boolean) { btnA = down }

    fun setButtonB(down: Boolean) { btnB = down }

    /** 推运动手势；periodicReport 开着就立即上报，用完即回 none */
    fun injectGesture(g: String) {
        // The gesture appears only in the line emitted here, so with periodicReport off it is
        // never reported.
        gesture = g
        if (periodicReport) emit(readLine())
        gesture = "none"
    }

    /** 状态快照（在锁内复制） */
    data class Snapshot(
        val connected: Boolean,
        val mouseOn: Boolean,
        val periodicReport: Boolean,
        val brightness: Int,
        val scrollText: String?,
        val temperature: Int,
        val light: Int,
        val accelX: Int,
        val accelY: Int,
        val accelZ: Int,
        val heading: Int,
        val gesture: String,
        val btnA: Boolean,
        val btnB: Boolean,
        val attitudeManual: Boolean,
        val led: Array<IntArray>,
    ) {
        /**
         * Equality is identity, so two snapshots holding the same values are not equal.
         */
        override fun equals(other: Any?): Boolean = this === other
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /**
     * LED rows are deep-copied, so later SHOW, PLOT or CLEAR commands do not alter a snapshot
     * already taken.
     */
    fun snapshot(): Snapshot = synchronized(stateLock) {
        Snapshot(
            connected = connected, mouseOn = mouseOn, periodicReport = periodicReport,
            brightness = brightness, scrollText = scrollText, temperature = temperature,
            light = light, accelX = accelX + tiltBiasX, accelY = accelY + tiltBiasY, accelZ = accelZ,
            heading = heading, gesture = gesture, btnA = btnA, btnB = btnB,
            attitudeManual = attitudeManual, led = Array(5) { y -> IntArray(5) { x -> led[y][x] } },
        )
    }

    /** 传感器随机漂移 */
    fun driftSensors() {
        // nextInt's upper bound is exclusive: temperature walks by -1..1 without limit, light by
        // -15..15 within 0..255, and heading by -3..3 with wrap, so 1 - 3 gives 358.
        if (!connected) return
        temperature += Random.nextInt(-1, 2)
        light = (light + Random.nextInt(-15, 16)).coerceIn(0, 255)
        if (!attitudeManual) {
            accelX = (accelX + Random.nextInt(-30, 31)).coerceIn(-2048, 2047)
            accelY = (accelY + Random.nextInt(-30, 31)).coerceIn(-2048, 2047)
            heading = ((heading + Random.nextInt(-3, 4)) + 360) % 360
        }
    }
}

package com.cyberia.mbos

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.cyberia.mbos.ble.ConnState
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.ble.MicrobitConnection
import com.cyberia.mbos.ble.SimulatorConnection
import com.cyberia.mbos.databinding.OverlaySimulatorBinding
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.util.AppLog

/**
 * 模拟器悬浮窗服务（开发者页启动，需要悬浮窗权限）。
 *
 * 悬浮窗 [OverlaySimulatorBinding] 操作当前接入的 [SimulatorConnection]：
 * 按住 A / B、摇一摇、定时上报开关、手动姿态（X/Y/Z 加速度 + 航向，方向键按档倾斜）与恢复自动、
 * 断开 / 重新接入；并每 [REFRESH_MS] 毫秒刷新状态、LED 预览与传感器读数。
 */
class SimulatorService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var binding: OverlaySimulatorBinding? = null
    private var collapsed = false

    // 代码加窗时布局根的 layout_width 不生效，宽度在这里给
    private val lp by lazy { overlayParams(0, 0).apply { width = M3Kit.dp(this@SimulatorService, 280) } }

    private val listener = object : MicrobitConnection.Listener {
        override fun onState(state: ConnState) { handler.post { render() } }
        override fun onData(data: String) {}
    }

    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        val ctx = ContextThemeWrapper(this, R.style.Theme_MBOS)
        // 建窗失败（通常是没有悬浮窗权限）时提示并停掉自己，isRunning 随之变回 false
        val b = runCatching {
            OverlaySimulatorBinding.inflate(LayoutInflater.from(ctx)).also {
                bindControls(it)
                addOverlay(ctx, it.root, lp)
            }
        }.onFailure {
            AppLog.e("Simulator", "模拟器悬浮窗创建失败", it)
            Toast.makeText(this, R.string.dev_simulator_perm, Toast.LENGTH_LONG).show()
        }.getOrNull()
        if (b == null) { stopSelf(); return }
        binding = b
        ConnectionHub.addListener(listener)
        handler.post(refresh)
        AppLog.event("模拟器", "悬浮窗已打开")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        ConnectionHub.removeListener(listener)
        binding?.let { b -> runCatching { windowManager().removeView(b.root) } }
        binding = null
        instance = null
        super.onDestroy()
    }

    private fun windowManager() = getSystemService(WINDOW_SERVICE) as android.view.WindowManager

    /** 当前链路是模拟器时返回它（无论是否已连接），否则 null。 */
    private fun sim(): SimulatorConnection? = ConnectionHub.current as? SimulatorConnection

    @SuppressLint("ClickableViewAccessibility")
    private fun bindControls(b: OverlaySimulatorBinding) {
        dragOverlay(b.simHeader, b.root, lp)
        b.btnSimClose.setOnClickListener { stopSelf() }
        b.btnSimCollapse.setOnClickListener { setCollapsed(b, !collapsed) }

        // A / B：按住为按下，松开为抬起（READ 与鼠标流都读这个状态）
        b.btnSimA.setOnTouchListener { _, e -> pressWhile(e) { sim()?.setButtonA(it) }; false }
        b.btnSimB.setOnTouchListener { _, e -> pressWhile(e) { sim()?.setButtonB(it) }; false }
        b.btnSimShake.setOnClickListener { sim()?.injectGesture("shake") }
        b.btnSimPeriodic.setOnClickListener {
            sim()?.let { it.periodicReport = !it.periodicReport }
            render()
        }
        b.btnSimDisconnect.setOnClickListener {
            when {
                sim()?.isConnected() == true -> ConnectionHub.disconnect()
                // 其它链路在用时不抢
                ConnectionHub.isConnected() -> Toast.makeText(this, R.string.sim_status_yield, Toast.LENGTH_SHORT).show()
                else -> ConnectionHub.connectSimulator(this, listener)
            }
            render()
        }

        // 姿态面板
        b.simAttitudeHeader.setOnClickListener {
            val open = b.simAttitudePanel.visibility != View.VISIBLE
            b.simAttitudePanel.visibility = if (open) View.VISIBLE else View.GONE
            b.btnSimAttitudeArrow.rotation = if (open) 180f else 0f
        }
        val onSeek = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                showAxisValues(b)
                if (fromUser) applyAttitude(b)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        listOf(b.seekSimX, b.seekSimY, b.seekSimZ, b.seekSimC).forEach { it.setOnSeekBarChangeListener(onSeek) }
        b.btnSimLeft.setOnClickListener { tilt(b, -TILT_STEP, 0) }
        b.btnSimRight.setOnClickListener { tilt(b, TILT_STEP, 0) }
        b.btnSimUp.setOnClickListener { tilt(b, 0, -TILT_STEP) }
        b.btnSimDown.setOnClickListener { tilt(b, 0, TILT_STEP) }
        b.btnSimAttitudeAuto.setOnClickListener {
            sim()?.resumeAutoSensors()
            Toast.makeText(this, R.string.sim_attitude_resumed, Toast.LENGTH_SHORT).show()
            render()
        }
        showAxisValues(b)
    }

    private inline fun pressWhile(e: MotionEvent, set: (Boolean) -> Unit) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> set(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> set(false)
        }
    }

    /** 方向键：X/Y 各倾斜一档（mg），并按手动姿态下发。 */
    private fun tilt(b: OverlaySimulatorBinding, dx: Int, dy: Int) {
        b.seekSimX.progress = (b.seekSimX.progress + dx).coerceIn(0, b.seekSimX.max)
        b.seekSimY.progress = (b.seekSimY.progress + dy).coerceIn(0, b.seekSimY.max)
        applyAttitude(b)
    }

    private fun applyAttitude(b: OverlaySimulatorBinding) {
        sim()?.setAttitude(axis(b.seekSimX), axis(b.seekSimY), axis(b.seekSimZ), b.seekSimC.progress)
        render()
    }

    private fun showAxisValues(b: OverlaySimulatorBinding) {
        b.tvSimXVal.text = axis(b.seekSimX).toString()
        b.tvSimYVal.text = axis(b.seekSimY).toString()
        b.tvSimZVal.text = axis(b.seekSimZ).toString()
        b.tvSimCVal.text = "${b.seekSimC.progress}°"
    }

    private fun setCollapsed(b: OverlaySimulatorBinding, on: Boolean) {
        collapsed = on
        // 收起时只留标题栏
        for (i in 0 until b.root.childCount) {
            val v = b.root.getChildAt(i)
            if (v !== b.simHeader) v.visibility = if (on) View.GONE else View.VISIBLE
        }
        b.btnSimCollapse.setImageResource(if (on) R.drawable.ic_expand_sim else R.drawable.ic_collapse_sim)
    }

    private fun render() {
        val b = binding ?: return
        val s = sim()
        val live = s?.isConnected() == true
        b.tvSimStatus.setText(when {
            live -> R.string.sim_status_connected
            ConnectionHub.isConnected() -> R.string.sim_status_yield
            s != null -> R.string.sim_status_off
            else -> R.string.sim_status_idle
        })
        b.btnSimDisconnect.setText(if (live) R.string.sim_disconnect else R.string.sim_reconnect)
        val snap = if (live) s?.snapshot() else null
        b.btnSimPeriodic.setText(if (snap?.periodicReport == true) R.string.sim_periodic_on else R.string.sim_periodic_off)
        b.tvSimAttitudeState.setText(if (snap?.attitudeManual == true) R.string.sim_attitude_manual else R.string.sim_attitude_auto)
        b.ledPreview.setMatrix(snap?.led ?: Array(5) { IntArray(5) })
        if (collapsed) return
        b.tvSimSensors.text = snap?.let {
            "T:${it.temperature}°C  L:${it.light}  G:${it.gesture}\n" +
                "X:${it.accelX}  Y:${it.accelY}  Z:${it.accelZ}  C:${it.heading}°" +
                (it.scrollText?.let { t -> "\n滚动：$t" } ?: "")
        } ?: ""
        // 自动漂移时滑块跟随读数；手动时保持用户拖到的位置
        if (snap != null && !snap.attitudeManual) {
            b.seekSimX.progress = snap.accelX + AXIS_OFFSET
            b.seekSimY.progress = snap.accelY + AXIS_OFFSET
            b.seekSimZ.progress = snap.accelZ + AXIS_OFFSET
            b.seekSimC.progress = snap.heading
        }
    }

    companion object {
        private const val REFRESH_MS = 500L
        /** 方向键每按一次倾斜的量（mg），约 15°。 */
        private const val TILT_STEP = 256
        /** 加速度滑块 0..4095 对应 -2048..2047 mg。 */
        private const val AXIS_OFFSET = 2048

        private fun axis(s: SeekBar) = s.progress - AXIS_OFFSET

        private var instance: SimulatorService? = null

        fun isRunning(): Boolean = instance != null
    }
}

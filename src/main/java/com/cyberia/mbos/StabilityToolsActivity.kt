/*
 * Shows a screen of stability tool cards that open dialogs from StabilityFeatures, above a row of
 * three numbered guide dots built in code. onCreate reads two optional firmware strings from the
 * intent, wires the cards and draws the dots. onResume redraws the dots so changes to Bluetooth,
 * permissions or ConnectionHub state show up on return. updateGuideSteps takes each dot's state
 * from step1Ready and the connection flag, then clears and rebuilds the llSteps container.
 */
package com.cyberia.mbos

import android.bluetooth.BluetoothManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cyberia.mbos.ble.ConnectionHub
import com.cyberia.mbos.databinding.ActivityStabilityToolsBinding
import com.cyberia.mbos.ui.M3Kit
import com.cyberia.mbos.ui.StabilityFeatures
import com.cyberia.mbos.ui.Transitions
import com.cyberia.mbos.util.themeColor

class StabilityToolsActivity : BaseActivity() {
    private lateinit var viewBinding: ActivityStabilityToolsBinding
    companion object {
        /**
         * Intent extra keys; each value is passed unchanged to the firmware compare dialog and is
         * null when the caller omits it.
         */
        const val EXTRA_MBOS = "extra_stab_mbos"
        const val EXTRA_MPY = "extra_stab_mpy"
        /** 入口卡片上的迷你引导点状态。 */
        private const val STATE_PENDING = 0
        /**
         * States are only compared for equality, so their numeric order does not matter; in the
         * dot styling any value other than done or active falls into the pending branch.
         */
        private const val STATE_ACTIVE = 1
        private const val STATE_DONE = 2
    }

    /**
     * Filled once in onCreate; the click listener reads these fields when tapped, not when it is
     * registered.
     */
    private var mbos: String? = null
    private var mpy: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityStabilityToolsBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        viewBinding.toolbar.setNavigationOnClickListener { finish() }

        mbos = intent.getStringExtra(EXTRA_MBOS)
        mpy = intent.getStringExtra(EXTRA_MPY)

        viewBinding.cardSelfCheck.setOnClickListener {
            StabilityFeatures.showSelfCheckDialog(this)
        }
        viewBinding.cardFaq.setOnClickListener {
            StabilityFeatures.showFaqDialog(this)
        }
        viewBinding.cardFwCompare.setOnClickListener {
            StabilityFeatures.showFirmwareCompareDialog(this, mbos, mpy)
        }

        // 入口卡片上的 0→1→2 进展引导点：「连接」点等 ConnectionHub
        // 变为已连接时再亮（见 onResume / updateGuideSteps）。
        updateGuideSteps(ConnectionHub.isConnected())

        M3Kit.applyPressFeedback(viewBinding.root)
        (viewBinding.scroll.getChildAt(0) as? ViewGroup)?.let {
            // The safe cast skips the card animation silently when the scroll view's first child
            // is not a ViewGroup.
            Transitions.springInCards(it, 60L)
        }
    }

    /** 页面可见时：按当前连接状态刷新引导点。 */
    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the dots are built twice on first display;
        // the removeAllViews in updateGuideSteps keeps the row from doubling.
        updateGuideSteps(ConnectionHub.isConnected())
    }

    /**
     * 在入口顶部画「准备 → 连接 → 进入」指示点。
     * @param connectedNow 真实连接是否已建立；决定点 2、点 3 的状态。
     *
     * 以程序方式构造，不改变布局文件。点是圆形，颜色取自当前主题属性。
     */
    private fun updateGuideSteps(connectedNow: Boolean) {
        /** 单个指示点：标题、说明，以及 pending / active / done 三种状态之一。 */
        data class Step(val title: String, val desc: String, val state: Int)

        // 第 2 点由真实连接驱动（ConnectionHub）；第 1 点代表运行权限 + 蓝牙，
        // 并在每次 resume 时重新评估。
        val prepared = step1Ready()
        // Worked states as (step 1, step 2, step 3): not prepared and not connected gives active,
        // pending, pending; prepared and not connected gives done, active, pending; prepared and
        // connected gives done, done, active; connected but not prepared gives active, done,
        // active.
        val steps = ArrayList<Step>().apply {
            add(Step("\u51c6\u5907", "\u6743\u9650 / \u84dd\u7259 / OTG \u7ebf", if (prepared) STATE_DONE else STATE_ACTIVE))
            add(Step("\u8fde\u63a5", "\u914d\u5bf9\u5e76\u8fde\u63a5 micro:bit", if (connectedNow) STATE_DONE else if (prepared) STATE_ACTIVE else STATE_PENDING))
            add(Step("\u8fdb\u5165", "\u8fdb\u5165\u63a7\u5236\u53f0\u5f00\u59cb\u4f7f\u7528", if (connectedNow) STATE_ACTIVE else STATE_PENDING))
        }

        // One pixel size is used for both width and height, so the OVAL backgrounds below come out
        // as circles.
        val dotSize = M3Kit.dp(this, 30)
        // Each call rebuilds the row from nothing rather than updating existing views.
        viewBinding.llSteps.removeAllViews()

        steps.forEachIndexed { i, step ->
            // 步骤间填充连接线 "——"
            if (i > 0) {
                // A separator goes only before the second and third steps, so the row ends up with
                // five children: column, line, column, line, column.
                val line = TextView(this).apply {
                    // Separators weigh 1 and columns weigh 1.4, for a total of 3 × 1.4 + 2 × 1 =
                    // 6.2. Each column gets about 23% of the row width and each separator about
                    // 16%.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).apply { weight = 1f }
                    text = "\u2014\u2014"
                    gravity = Gravity.CENTER
                    textSize = 11f
                    setTextColor(themeColor(this@StabilityToolsActivity,
                        com.google.android.material.R.attr.colorOutline))
                }
                viewBinding.llSteps.addView(line)
            }

            // 单步：[数字点] 标题 / 描述
            val col = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1.4f }
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val dot = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dotSize, dotSize)
                gravity = Gravity.CENTER
                // The label is 1-based; the done branch below replaces it with a fixed glyph, so
                // only active and pending dots show their number.
                text = (i + 1).toString()
                textSize = 13f
                setTextIsSelectable(false)
            }
            // 按状态设置圆点的底色、描边与文字颜色。
            when (step.state) {
                // Done: solid primary fill with no stroke and on-primary text.
                STATE_DONE -> {
                    dot.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(themeColor(this@StabilityToolsActivity,
                            com.google.android.material.R.attr.colorPrimary))
                    }
                    dot.setTextColor(themeColor(this@StabilityToolsActivity,
                        com.google.android.material.R.attr.colorOnPrimary))
                    dot.text = "\u2713"
                }
                // Active: a light container fill with a 2 dp primary ring, and the number drawn in
                // primary.
                STATE_ACTIVE -> {
                    dot.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(themeColor(this@StabilityToolsActivity,
                            com.google.android.material.R.attr.colorPrimaryContainer))
                        setStroke(M3Kit.dp(this@StabilityToolsActivity, 2),
                            themeColor(this@StabilityToolsActivity,
                                com.google.android.material.R.attr.colorPrimary))
                    }
                    dot.setTextColor(themeColor(this@StabilityToolsActivity,
                        com.google.android.material.R.attr.colorPrimary))
                }
                else -> {
                    // Pending, or any unknown state: a muted surface fill with a thin 1 dp outline
                    // ring.
                    dot.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(themeColor(this@StabilityToolsActivity,
                            com.google.android.material.R.attr.colorSurfaceVariant))
                        setStroke(M3Kit.dp(this@StabilityToolsActivity, 1),
                            themeColor(this@StabilityToolsActivity,
                                com.google.android.material.R.attr.colorOutline))
                    }
                    dot.setTextColor(themeColor(this@StabilityToolsActivity,
                        com.google.android.material.R.attr.colorOnSurfaceVariant))
                }
            }

            val title = TextView(this).apply {
                setPadding(M3Kit.dp(this@StabilityToolsActivity, 2), M3Kit.dp(this@StabilityToolsActivity, 8), M3Kit.dp(this@StabilityToolsActivity, 2), 0)
                text = step.title
                textSize = 13f
                // Pending titles use the muted color and normal weight; active and done titles use
                // the regular surface text color and are made bold on the line below.
                setTextColor(themeColor(this@StabilityToolsActivity,
                    if (step.state == STATE_PENDING) com.google.android.material.R.attr.colorOnSurfaceVariant
                    else com.google.android.material.R.attr.colorOnSurface))
                // Starts from the view's current typeface so only the weight changes.
                if (step.state != STATE_PENDING) setTypeface(typeface, Typeface.BOLD)
            }
            val desc = TextView(this).apply {
                setPadding(M3Kit.dp(this@StabilityToolsActivity, 2), M3Kit.dp(this@StabilityToolsActivity, 2), M3Kit.dp(this@StabilityToolsActivity, 2), 0)
                gravity = Gravity.CENTER_HORIZONTAL
                text = step.desc
                textSize = 10f
                setTextColor(themeColor(this@StabilityToolsActivity,
                    com.google.android.material.R.attr.colorOnSurfaceVariant))
            }

            col.addView(dot)
            col.addView(title)
            col.addView(desc)
            viewBinding.llSteps.addView(col)
        }
    }

    /**
     * 「准备」指示的真值检查：只有当运行时权限
     * 全部授予、且蓝牙当前已开启时才为 true。
     * 每次 [updateGuideSteps] 调用都会重新检查，因此用户在设置中切换
     * 权限后返回此页，指示会自己更新。
     */
    private fun step1Ready(): Boolean {
        // 蓝牙已开启？
        val btOn = try {
            // The service or its adapter may be null, which counts as off; any exception thrown
            // here is caught and also counts as off.
            val bm = getSystemService(BluetoothManager::class.java)
            bm?.adapter?.isEnabled == true
        } catch (t: Throwable) { false }
        // Returns early, so permissions are only checked once Bluetooth is known to be on.
        if (!btOn) return false

        // 运行时权限全部授予？（API 31+ 用新 BT 权限；
        // 旧版本用旧 BT + 位置）
        val needed: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // From API 31 (S) the scan and connect permissions are required; older versions need
            // the legacy Bluetooth permission plus fine location.
            arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Both entries must be granted; if either one is missing or denied, the result is false.
        return needed.all {
            ContextCompat.checkSelfPermission(this, it) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }
}

/*
 * A horizontal settings row with a title, a description of the current update channel and a button
 * that opens a three-item menu. Picking an item goes through selectChannel, which saves the choice
 * with Prefs, redraws the label, description and accessibility text through render, and then calls
 * onChannelChanged. The view starts on stable and reads the saved channel only when refresh() is
 * called, so a host has to call refresh after creating it.
 */
package com.cyberia.mbos.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.cyberia.mbos.R
import com.cyberia.mbos.util.Prefs
import com.cyberia.mbos.util.themeColor

/* 升级通道三态选择器：M3 MaterialButton 弹 PopupMenu 三选一，选中后写入 Prefs。
 *
 * 底色：colorSurfaceContainer；值文字：colorOnSurface；描述：colorOnSurfaceVariant。 */
class UpdateChannelPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val descView: TextView
    private val valueView: MaterialButton
    /**
     * Called only when the selection actually changes, after the new channel has been saved and
     * rendered.
     */
    var onChannelChanged: ((String) -> Unit)? = null

    /** 当前选中通道（语义化字符串：stable / preview / dev）。 */
    var currentChannel: String = "stable"
        /**
         * Only refresh and selectChannel write this value, which keeps the shown text in step with
         * it.
         */
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, M3Kit.dp(context, 4), 0, M3Kit.dp(context, 4))

        val textCol = LinearLayout(context).apply {
            orientation = VERTICAL
            // Zero width with weight 1 lets the text column take all the space left over after the
            // button's wrapped width.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        titleView = TextView(context).apply {
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall)
            setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurface))
            text = context.getString(R.string.update_channel_title)
        }
        descView = TextView(context).apply {
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
            setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
            setPadding(0, M3Kit.dp(context, 2), 0, 0)
        }
        textCol.addView(titleView)
        textCol.addView(descView)

        valueView = MaterialButton(context).apply {
            isAllCaps = false
            textSize = 13f
            // Clearing the default minimum sizes and the insets lets the fixed 36dp height and the
            // padding set the button's size. A cornerRadius of 18dp is half that height, so the
            // ends are fully rounded.
            minWidth = 0
            minimumWidth = 0
            insetTop = 0
            insetBottom = 0
            minHeight = 0
            minimumHeight = 0
            height = M3Kit.dp(context, 36)
            setPadding(M3Kit.dp(context, 14), 0, M3Kit.dp(context, 10), 0)
            cornerRadius = M3Kit.dp(context, 18)
            setBackgroundColor(context.themeColor(com.google.android.material.R.attr.colorSurfaceContainer))
            setTextColor(context.themeColor(com.google.android.material.R.attr.colorOnSurface))
            iconSize = M3Kit.dp(context, 18)
            iconTint = android.content.res.ColorStateList.valueOf(
                context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
            )
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_END
            iconPadding = M3Kit.dp(context, 2)
            setIconResource(R.drawable.ic_chevron_down)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply { marginStart = M3Kit.dp(context, 12) }
        }

        addView(textCol)
        addView(valueView)

        valueView.setOnClickListener { showMenu() }
        // Shows the default stable channel; the saved value appears only after refresh().
        render()
    }

    /** 重新从 Prefs 同步当前通道。 */
    fun refresh() {
        currentChannel = Prefs.getChannel(context)
        render()
    }

    /**
     * Any string other than preview or dev, including an unknown value from Prefs, is shown as
     * stable. channelDesc follows the same rule.
     */
    private fun channelLabel(ch: String): String = when (ch) {
        "preview" -> context.getString(R.string.update_channel_preview)
        "dev" -> context.getString(R.string.update_channel_dev)
        else -> context.getString(R.string.update_channel_stable)
    }

    private fun channelDesc(ch: String): String = when (ch) {
        "preview" -> context.getString(R.string.update_channel_preview_desc)
        "dev" -> context.getString(R.string.update_channel_dev_desc)
        else -> context.getString(R.string.update_channel_stable_desc)
    }

    private fun render() {
        valueView.text = channelLabel(currentChannel)
        descView.text = channelDesc(currentChannel)
        contentDescription = context.getString(
            R.string.update_channel_a11y, channelLabel(currentChannel)
        )
    }

    private fun showMenu() {
        val popup = PopupMenu(context, valueView)
        val items = listOf(
            "stable" to R.string.update_channel_stable,
            "preview" to R.string.update_channel_preview,
            "dev" to R.string.update_channel_dev,
        )
        // Each item's id is its list index, which the click listener uses to map back to the
        // channel string. The current channel starts out checked.
        items.forEachIndexed { i, (ch, resId) ->
            popup.menu.add(0, i, i, resId).also { it.isCheckable = true }
                .apply { isChecked = (ch == currentChannel) }
        }
        // An exclusive checkable group makes the items behave as radio choices.
        popup.menu.setGroupCheckable(0, true, true)
        popup.setOnMenuItemClickListener { mi ->
            val ch = items[mi.itemId].first
            selectChannel(ch)
            true
        }
        popup.show()
    }

    internal fun selectChannel(channel: String) {
        // Picking the current channel again returns early, so Prefs is not rewritten and the
        // callback does not fire.
        if (channel == currentChannel) return
        currentChannel = channel
        Prefs.setChannel(context, channel)
        render()
        onChannelChanged?.invoke(channel)
    }
}

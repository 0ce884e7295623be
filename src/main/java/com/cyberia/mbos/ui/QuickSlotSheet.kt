/*
 * Builds and shows a bottom sheet where the user picks which catalog features fill the two quick
 * slots. show() builds the whole view tree from top to bottom: a drag handle, a title and
 * description, two slot cards, a scrollable feature list grouped by category, and a done button.
 * It then opens the sheet fully expanded. The local variables slots and active are shared by every
 * click listener and by the two render lambdas. Each tap on a feature row assigns that feature to
 * the active slot, switches active to the other slot, reports the new list through onSave and
 * redraws the sheet.
 */
package com.cyberia.mbos.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.cyberia.mbos.util.themeColor

/**
 * 快捷区槽位选择面板 —— Material 3 BottomSheet。
 *
 * 两个大槽位按钮（第一槽 / 第二槽，当前编辑的高亮），下方是完整功能列表：
 * 点任意功能 → 分配给当前高亮槽 → 高亮自动切到另一槽。
 */
object QuickSlotSheet {

    fun show(activity: AppCompatActivity, current: List<String>, onSave: (List<String>) -> Unit) {
        val ctx = activity
        val dp = { v: Int -> M3Kit.dp(ctx, v) }
        // renderSlots later reads slots[0] and slots[1], so the list returned by normalize must
        // hold at least two entries.
        var slots = QuickSlots.normalize(current)
        // Index of the slot that the next tapped feature goes into. It always alternates between 0
        // and 1.
        var active = 0

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(6), dp(20), dp(16))
        }
        // 把手
        root.addView(
            View(ctx).apply {
                background = GradientDrawable().apply {
                    cornerRadius = dp(2).toFloat(); setColor(ctx.themeColor(R.attr.colorOutlineVariant))
                }
            },
            LinearLayout.LayoutParams(dp(32), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(6) },
        )
        root.addView(label(ctx, ctx.getString(com.cyberia.mbos.R.string.quick_sheet_title), 22f, R.attr.colorOnSurface, bold = true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        root.addView(label(ctx, ctx.getString(com.cyberia.mbos.R.string.quick_sheet_desc), 13f, R.attr.colorOnSurfaceVariant),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })

        // —— 两个槽位大按钮 —— //
        val slotCards = arrayOfNulls<MaterialCardView>(2)
        val slotTitles = arrayOfNulls<TextView>(2)
        val slotIcons = arrayOfNulls<AppCompatImageView>(2)
        // These start as empty lambdas so that card and row listeners can refer to them before
        // their real bodies exist. The listeners read the variables when a click happens, so they
        // call the bodies assigned near the end of show().
        var renderSlots: () -> Unit = {}
        var renderMarks: () -> Unit = {}

        val slotRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        for (i in 0 until 2) {
            val card = MaterialCardView(ctx).apply {
                radius = dp(18).toFloat(); cardElevation = 0f; strokeWidth = dp(1)
                isClickable = true; isFocusable = true
                // Tapping a card only changes the target slot. slots is not touched and onSave is
                // not called, so only the card highlight needs redrawing.
                setOnClickListener { active = i; renderSlots() }
            }
            val body = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }
            val icon = AppCompatImageView(ctx).apply { layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)) }
            val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val title = label(ctx, "", 14f, R.attr.colorOnSurface, bold = true).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }
            col.addView(label(ctx, ctx.getString(if (i == 0) com.cyberia.mbos.R.string.quick_slot_1 else com.cyberia.mbos.R.string.quick_slot_2), 11f, R.attr.colorOnSurfaceVariant))
            col.addView(title)
            body.addView(icon)
            body.addView(col, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) })
            card.addView(body)
            // Zero width with weight 1 splits the row equally between the two cards. Only the
            // second card gets a start margin, which leaves a single 10dp gap between them.
            slotRow.addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(10) })
            slotCards[i] = card; slotTitles[i] = title; slotIcons[i] = icon
        }
        root.addView(slotRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        val activeHint = label(ctx, "", 12f, R.attr.colorPrimary, bold = true)
        root.addView(activeHint, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        // —— 功能列表 —— //
        val listWrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(2), 0, dp(8)) }
        // Maps a feature id to its check mark view. If an id appears in more than one category,
        // the later row replaces the earlier entry, and only the later row's mark is updated.
        val checkMarks = HashMap<String, TextView>()
        for (cat in FeatureCatalog.Category.entries) {
            listWrap.addView(
                label(ctx, cat.title, 12f, R.attr.colorOnSurfaceVariant, bold = true)
                    .apply { setPadding(dp(10), dp(14), dp(10), dp(4)) },
            )
            for (f in FeatureCatalog.byCategory(cat)) {
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    isClickable = true; isFocusable = true
                    setPadding(dp(10), dp(11), dp(10), dp(11))
                    val tv = TypedValue()
                    // Resolves the theme's selectable background attribute and applies its
                    // resource as the ripple drawn behind each row.
                    ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                    setBackgroundResource(tv.resourceId)
                }
                val iv = AppCompatImageView(ctx).apply {
                    setImageResource(f.icon)
                    imageTintList = android.content.res.ColorStateList.valueOf(ctx.themeColor(R.attr.colorOnSurfaceVariant))
                    layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
                }
                val name = label(ctx, f.title, 15f, R.attr.colorOnSurface).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }
                val mark = label(ctx, "✓", 16f, R.attr.colorPrimary, bold = true).apply { visibility = View.INVISIBLE }
                row.addView(iv)
                row.addView(name, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
                row.addView(mark, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
                row.setOnClickListener {
                    // Worked sequence: with active 0, tapping X passes X to assign for slot 0 and
                    // sets active to 1. A following tap on Y then targets slot 1 and sets active
                    // back to 0. onSave runs on every tap, so changes are reported at once and do
                    // not wait for the done button.
                    slots = QuickSlots.assign(slots, active, f.id)
                    active = if (active == 0) 1 else 0
                    onSave(slots)
                    renderSlots(); renderMarks()
                }
                checkMarks[f.id] = mark
                listWrap.addView(row)
            }
        }
        val scroll = NestedScrollView(ctx).apply {
            addView(listWrap, android.view.ViewGroup.LayoutParams(-1, -2))
        }
        // The list gets a fixed height of 52% of the screen height, for example 1248px on a
        // 2400px-tall display. The list scrolls inside that height while the slot cards and the
        // done button stay visible.
        val maxH = (ctx.resources.displayMetrics.heightPixels * 0.52f).toInt()
        root.addView(scroll, LinearLayout.LayoutParams(-1, maxH).apply { topMargin = dp(4) })

        // —— 完成按钮 —— //
        val done = M3Kit.button(ctx, "完成", M3Kit.ButtonStyle.FILLED) { }
        root.addView(done, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        val dialog = BottomSheetDialog(ctx).apply {
            setContentView(root)
            done.setOnClickListener { dismiss() }
        }
        // skipCollapsed together with STATE_EXPANDED opens the sheet at full height. Dragging it
        // down then hides it without stopping at a peek height.
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.show()

        // The active card gets the primary container background and a primary stroke. The other
        // card gets the surface background and an outline-variant stroke. A slot whose id does not
        // resolve to a feature shows "-" as its title and keeps whatever icon it already had,
        // which is empty on the first render.
        renderSlots = {
            for (i in 0 until 2) {
                val on = i == active
                val f = QuickSlots.featureOf(slots[i])
                slotCards[i]?.apply {
                    setCardBackgroundColor(ctx.themeColor(if (on) R.attr.colorPrimaryContainer else R.attr.colorSurface))
                    strokeColor = ctx.themeColor(if (on) R.attr.colorPrimary else R.attr.colorOutlineVariant)
                }
                slotTitles[i]?.text = f?.title ?: "-"
                slotIcons[i]?.let { iv ->
                    f?.let { iv.setImageResource(it.icon) }
                    iv.imageTintList = android.content.res.ColorStateList.valueOf(
                        ctx.themeColor(if (on) R.attr.colorOnPrimaryContainer else R.attr.colorOnSurfaceVariant),
                    )
                }
            }
            activeHint.text = ctx.getString(com.cyberia.mbos.R.string.quick_slot_active, ctx.getString(if (active == 0) com.cyberia.mbos.R.string.quick_slot_1 else com.cyberia.mbos.R.string.quick_slot_2))
        }
        // A mark is shown when its feature id is in slots, so the features in both slots show a
        // check.
        renderMarks = { checkMarks.forEach { (id, mark) -> mark.visibility = if (id in slots) View.VISIBLE else View.INVISIBLE } }
        // The first render happens only after both lambdas are assigned. Before this point the
        // cards have no colors and their titles and hint are empty.
        renderSlots()
        renderMarks()
    }

    /**
     * Creates a themed text view. textSize is interpreted in sp. Bold keeps the view's current
     * typeface family and only switches its style to bold.
     */
    private fun label(ctx: AppCompatActivity, text: String, sizeSp: Float, colorAttr: Int, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(ctx.themeColor(colorAttr))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
}

/*
 * Shows every feature of one category as a list and returns the chosen feature's id to the caller.
 * The caller builds the launch intent with intent(), which carries only category.key. onCreate
 * resolves that key through FeatureCatalog.categoryOf, fills the toolbar title and feature count,
 * and then builds the rows into funcList. Tapping a row calls pick, which sets RESULT_OK with
 * EXTRA_FEATURE_ID and finishes the page.
 */
package com.cyberia.mbos

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.cyberia.mbos.databinding.ActivityConsoleCategoryBinding
import com.cyberia.mbos.databinding.ItemFuncRowBinding
import com.cyberia.mbos.ui.FeatureCatalog
import com.cyberia.mbos.ui.Haptics
import com.cyberia.mbos.util.AppLog
import com.cyberia.mbos.util.themeColor

/**
 * 独立的「功能控制台分页」。
 *
 * 展示某个分类下全部功能项；
 * 点击某一项即以结果返回所选功能的 id 并关闭本页。
 */
class ConsoleCategoryActivity : BaseActivity() {

    private lateinit var binding: ActivityConsoleCategoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConsoleCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getStringExtra yields null when the extra is absent, and that null is passed to
        // categoryOf unchanged.
        val category = FeatureCatalog.categoryOf(intent.getStringExtra(EXTRA_CATEGORY))
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.title = category.title
        // The count comes from its own byCategory call, made separately from the one that builds
        // the list.
        binding.toolbar.subtitle =
            getString(R.string.console_feature_count, FeatureCatalog.byCategory(category).size)

        buildFuncList(category)
    }

    /**
     * 构建功能列表项；异常隔离并记录日志，防止构建异常致分页打开即闪退。
     */
    private fun buildFuncList(category: FeatureCatalog.Category) {
        runCatching { buildFuncListInner(category) }
            .onFailure { AppLog.e("ConsoleCategory", "功能列表构建失败", it) }
    }

    private fun buildFuncListInner(category: FeatureCatalog.Category) {
        val container = binding.funcList
        // Clearing first lets the method run again without duplicating rows.
        container.removeAllViews()
        val features = FeatureCatalog.byCategory(category)
        // 图标容器用容器色 + 对应 on 色图标，按序轮换三组配色
        val roles = listOf(
            com.google.android.material.R.attr.colorPrimaryContainer to
                com.google.android.material.R.attr.colorOnPrimaryContainer,
            com.google.android.material.R.attr.colorSecondaryContainer to
                com.google.android.material.R.attr.colorOnSecondaryContainer,
            com.google.android.material.R.attr.colorTertiaryContainer to
                com.google.android.material.R.attr.colorOnTertiaryContainer
        )
        // One dp converted to pixels, truncated and kept at least 1. For example, density 2.75
        // gives 2, and density 0.75 gives 0, which is raised to 1.
        val dividerH = (1 * resources.displayMetrics.density).toInt().coerceAtLeast(1)

        features.forEachIndexed { i, feature ->
            val item = ItemFuncRowBinding.inflate(layoutInflater, container, false)
            item.ivIcon.setImageResource(feature.icon)
            item.tvTitle.text = feature.title
            item.tvDesc.text = feature.desc
            // The index modulo 3 cycles the colour pairs: items 0, 3 and 6 use primary, items 1
            // and 4 use secondary, and items 2 and 5 use tertiary.
            val (bgAttr, onAttr) = roles[i % roles.size]
            item.iconWrap.setCardBackgroundColor(themeColor(bgAttr))
            item.ivIcon.imageTintList = ColorStateList.valueOf(themeColor(onAttr))
            // with(Haptics) brings the setOnClickWithHaptic extension into scope, and the lambda
            // captures this row's feature id.
            with(Haptics) { item.root.setOnClickWithHaptic { pick(feature.id) } }
            container.addView(item.root)
            // 项间细分隔线（最后一项下不加）
            if (i < features.size - 1) {
                container.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dividerH
                    )
                    setBackgroundColor(themeColor(com.google.android.material.R.attr.colorOutlineVariant))
                })
            }
        }
    }

    private fun pick(id: String) {
        // The result carries only the id, which the caller reads back under EXTRA_FEATURE_ID.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_FEATURE_ID, id))
        finish()
    }

    companion object {
        const val EXTRA_CATEGORY = "com.cyberia.mbos.extra.CATEGORY"
        const val EXTRA_FEATURE_ID = "com.cyberia.mbos.extra.FEATURE_ID"

        /**
         * Only the category key travels in the intent, and onCreate maps it back to a category
         * with categoryOf.
         */
        fun intent(context: Context, category: FeatureCatalog.Category): Intent =
            Intent(context, ConsoleCategoryActivity::class.java)
                .putExtra(EXTRA_CATEGORY, category.key)
    }
}

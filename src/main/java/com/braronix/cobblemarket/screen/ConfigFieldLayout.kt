/*
 * Lays out config input boxes: each box is right-aligned to configFieldRight, its width is the
 * space left beside the label clamped to a range, and x and label width follow from that width.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.finance.CardNames
import net.minecraft.client.gui.Font

/** 配置输入框布局：计算输入框的右边界、宽度、横向位置及标签可用宽度。 */
object ConfigFieldLayout {

    const val NARROW_W = 72
    const val MIN_W = 54
    /** 长文本配置允许的最大宽度 */
    const val WIDE_W = 152

    private val LONG_TEXT_KEYS = setOf("auctionDurations", "loanPlans", "idCardBackground")

    fun configFieldRight(dialogX: Int, dialogW: Int): Int =
        dialogX + dialogW - 10 - 20 - 2

    /**
     * Space right of the label: dialogW 200 with a 40-pixel label gives 200 - 32 - 18 - 40 = 110.
     */
    private fun availableWidth(textRenderer: Font, dialogW: Int, labelKey: String): Int {
        val labelRightX = 10 + 8
        return dialogW - 10 - 20 - 2 - labelRightX -
            textRenderer.width(CardNames.label(labelKey))
    }

    fun configFieldWidth(textRenderer: Font, dialogW: Int, key: String, labelKey: String): Int {
        val avail = availableWidth(textRenderer, dialogW, labelKey)
        // Long-text keys clamp to 72..152, so 110 stays 110; other keys clamp to 54..72, giving
        // 72.
        return if (key in LONG_TEXT_KEYS) {
            avail.coerceIn(NARROW_W, WIDE_W)
        } else {
            avail.coerceIn(MIN_W, NARROW_W)
        }
    }

    fun configFieldX(textRenderer: Font, dialogX: Int, dialogW: Int, key: String, labelKey: String): Int =
        configFieldRight(dialogX, dialogW) - configFieldWidth(textRenderer, dialogW, key, labelKey)

    /**
     * Passing 0 as dialogX reduces this to dialogW - 50 - field width, e.g. 200 - 50 - 72 = 78.
     */
    fun configLabelWidth(textRenderer: Font, dialogW: Int, key: String, labelKey: String): Int =
        configFieldRight(0, dialogW) - 10 - configFieldWidth(textRenderer, dialogW, key, labelKey) - 8
}

/*
 * Sets a NineSliceButton to one of three looks: the points symbol texture, the stack returned by
 * currencyUnitStack, or a gold ₽ text fallback. Each branch clears the fields of the other two
 * looks, so only one look shows at a time.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.POINTS_SYMBOL_TEXTURE
import com.braronix.cobblemarket.client.currencyUnitStack
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component

/**
 * 根据 [points] 刷新当前货币图标按钮。
 *
 * - 点券：显示点券符号图标，文本清空。
 * - 游戏货币：由 [currencyUnitStack] 解析展示物品；解析失败时回退为金色 ₽ 文本。
 *
 * 按钮已处于目标状态时不做改动。
 */
fun updateCurrencyButtonIcon(btn: NineSliceButton, points: Boolean) {
    if (points) {
        if (btn.iconLeft == POINTS_SYMBOL_TEXTURE) return
        btn.iconStack = null
        btn.iconLeft = POINTS_SYMBOL_TEXTURE
        btn.message = Component.literal("")
        return
    }

    val item = currencyUnitStack()
    if (item != null) {
        // The check compares items only, so a new stack of the same item with a different count or
        // data does not replace the current icon.
        if (btn.iconStack?.item == item.item) return
        btn.iconLeft = null
        btn.iconStack = item
        btn.iconStackSize = 12
        btn.message = Component.literal("")
        return
    }

    if (btn.iconLeft == null && btn.iconStack == null && btn.message.string == "₽") return
    btn.iconStack = null
    btn.iconLeft = null
    btn.message = Component.literal("₽").withStyle(ChatFormatting.GOLD)
}

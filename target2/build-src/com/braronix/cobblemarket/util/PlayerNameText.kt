package com.braronix.cobblemarket.util

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * 显示**出售方玩家名**的取色,当前固定为 [ChatFormatting.WHITE]。
 */
object PlayerNameText {
    /** 把出售方 [name] 渲染成固定白色玩家名组件。 */
    fun of(name: String): MutableComponent = Component.literal(name).withStyle(ChatFormatting.WHITE)
}

package com.braronix.cobblemarket.util

import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel

/** 原版三个维度显示译名并附带 id，其余维度直接显示 id 字符串。 */
object DimensionText {
    /**
     * Uses the full resource location string, for example "minecraft:overworld".
     */
    fun of(world: ServerLevel): Component =
        of(world.dimension().location().toString())

    /**
     * The three vanilla ids get a translated name plus the raw id. Any other id, including modded
     * ones, is shown as the literal id.
     */
    fun of(id: String): Component =
        when (id) {
            "minecraft:overworld" -> Component.translatable(
                "cobblemarket.peek.dimension.with_id",
                Component.translatable("cobblemarket.peek.dimension.overworld"),
                Component.literal(id),
            )
            "minecraft:the_nether" -> Component.translatable(
                "cobblemarket.peek.dimension.with_id",
                Component.translatable("cobblemarket.peek.dimension.nether"),
                Component.literal(id),
            )
            "minecraft:the_end" -> Component.translatable(
                "cobblemarket.peek.dimension.with_id",
                Component.translatable("cobblemarket.peek.dimension.end"),
                Component.literal(id),
            )
            else -> Component.literal(id)
        }
}

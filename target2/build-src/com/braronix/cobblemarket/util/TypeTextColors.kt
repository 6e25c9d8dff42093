package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.TextColor
import net.minecraft.resources.ResourceLocation

/**
 * 给宝可梦名按主属性染色 + 渲染属性 tooltip 行。
 *
 * - 每个属性一种配色，未知属性为纯白
 * - 属性行：`属性名 + 属性名` 各自上色，中间 ` + ` 不单独上色
 * - 闪光种：前缀 `★` 金色再加属性色名
 *
 * 属性翻译 key 形如 `cobblemon.type.fire` / `cobblemon.type.flying` ...，
 * 后续 Cobblemon 加新属性需要补 [color] 里的 entry。
 */
object TypeTextColors {

    /**
     * 属性配色（hex → Int），按 key 最后一个 `.` 之后的小写属性名查表。
     */
    fun color(typeKey: String): TextColor = TextColor.fromRgb(
        when (typeKey.substringAfterLast(".").lowercase()) {
            "fire" -> 0xFF4422
            "water" -> 0x3399FF
            "grass" -> 0x77CC55
            "electric" -> 0xFFCC33
            "psychic" -> 0xFF5599
            "ice" -> 0x66CCFF
            "dragon" -> 0x7766EE
            "dark" -> 0x775544
            "fairy" -> 0xFFAAFF
            "fighting" -> 0xBB5544
            "flying" -> 0x8899FF
            "poison" -> 0xAA5599
            "ground" -> 0xDDBB55
            "rock" -> 0xBBAA66
            "bug" -> 0xAABB22
            "ghost" -> 0x6666BB
            "steel" -> 0xAAAABB
            "normal" -> 0xAAAA99
            else -> 0xFFFFFF
        }
    )

    /**
     * tooltip 的属性行：
     * - 前缀取 `cobblemarket.gui.tooltip_type` 的翻译文本；
     * - 主/副属性各着属性色（与 [typeLineOf] 一致）；
     * - [teraType] 非空时，追加 `cobblemarket.gui.tooltip_tera` 翻译，其中太晶属性名按 [teraType] 的属性色上色。
     */
    fun typeLineWithTera(
        primaryType: String,
        secondaryType: String,
        teraType: String,
    ): Component {
        // The prefix is resolved to a plain string immediately, so it is fixed in the current
        // language rather than re-translated later.
        val line = Component.literal(Component.translatable("cobblemarket.gui.tooltip_type").string)
            .append(typeLineOf(primaryType, secondaryType))
        if (teraType.isNotEmpty()) {
            // The tera name is passed as a translation argument, keeping its own color inside the
            // surrounding tooltip_tera text.
            line.append(Component.translatable(
                "cobblemarket.gui.tooltip_tera",
                Component.translatable(teraType).withStyle { it.withColor(color(teraType)) }
            ))
        }
        return line
    }

    /**
     * 属性行，单/双属性都支持（[secondaryType] 为空则只画主属性）。
     * 主 / 副属性着各自属性色，中间 " + " 不单独上色。
     */
    private fun typeLineOf(primaryType: String, secondaryType: String): MutableComponent {
        val line = Component.literal("")
        line.append(
            Component.translatable(primaryType)
                .withStyle { it.withColor(color(primaryType)) }
        )
        // Empty secondary means single type, so no " + " separator is drawn.
        if (secondaryType.isNotEmpty()) {
            line.append(Component.literal(" + "))
            line.append(
                Component.translatable(secondaryType)
                    .withStyle { it.withColor(color(secondaryType)) }
            )
        }
        return line
    }

    /**
     * 从 speciesId 拿一个属性 key——`cobblemon.type.<name>` 形式。
     * 索引缺失 / 当前 Cobblemon 没注册这条种 / 没有副属性时返回 `""`，调用方需要自己 fallback。
     */
    fun typeKeyOf(speciesId: String?, primary: Boolean): String {
        if (speciesId == null) return ""
        // Malformed ids return "" instead of throwing, like an unknown species.
        val id = ResourceLocation.tryParse(speciesId) ?: return ""
        val sp = PokemonSpecies.getByIdentifier(id) ?: return ""
        // Mono-type species have no secondaryType, which yields "" here.
        val t = (if (primary) sp.primaryType else sp.secondaryType) ?: return ""
        return "cobblemon.type.${t.name.lowercase()}"
    }

    /**
     * 宝可梦名字色：按主属性上色，闪光再前缀金色 `★`。
     *
     * @param primaryTypeKey  主属性 key；传 null 时 fallback 到 normal。
     */
    fun speciesName(speciesText: Component, primaryTypeKey: String?, shiny: Boolean): Component {
        // Wrapping in an empty parent applies the type color as an inherited style; children
        // carrying their own color keep it.
        val colored = Component.literal("")
            .append(speciesText)
            .withStyle { it.withColor(color(primaryTypeKey ?: "cobblemon.type.normal")) }
        return withShinyStar(colored, shiny)
    }

    /**
     * 给「宝可梦名字 Component」前插一枚金色 `★`（仅闪光种）。
     */
    fun withShinyStar(nameText: Component, shiny: Boolean): Component {
        if (!shiny) return nameText
        // The star keeps GOLD on its own literal, so the name's color does not affect it.
        return Component.literal("")
            .append(Component.literal("★ ").withStyle(ChatFormatting.GOLD))
            .append(nameText)
    }
}

package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.CustomShopClaimCache
import com.braronix.cobblemarket.client.ItemComponentsDisplay
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.SpeciesText

import java.util.Locale

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class PointsMarketScreen(
    private val shopId: String,
    private val shopCurrency: MarketCurrency
) : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var nextButton: NineSliceButton? = null

    private fun cellTooltipLines(slot: Int, entry: ShopEntry): List<Component> {
        val lines = mutableListOf<Component>()
        val pokemon = entry.pokemon
        if (pokemon != null) {
            lines += claimPokemonSpecLines(pokemon)
        } else {
            val itemSpec = entry.item
            val stack = cellIcon(slot, entry).stack
            when {
                // The full item tooltip needs a non-empty stack. Otherwise only the item's name is
                // shown, and with no item spec nothing is shown.
                itemSpec != null && stack != null && !stack.isEmpty -> {
                    lines += ItemComponentsDisplay.itemTooltip(
                        stack, minecraft?.player, ItemComponentsDisplay.tooltipTypeForHover()
                    )
                }
                itemSpec != null -> {
                    lines += Component.literal(itemDisplayName(itemSpec.itemId))
                }
            }
        }
        if (isClaimShop()) {
            val remaining = claimRemaining(entry)
            // A negative remaining count means no claim line. Zero is shown in gray, and anything
            // above zero in green.
            if (remaining >= 0) {
                lines += Component.translatable("cobblemarket.points.store.claim_remaining", remaining)
                    .withStyle(if (remaining > 0) ChatFormatting.GREEN else ChatFormatting.DARK_GRAY)
            }
        } else {
            lines += Component.literal("")
                .append(Component.translatable(
                    "cobblemarket.points.store.buy_price", CurrencyService.amountText(entry.price, shopCurrency)
                ))
                .let { base ->
                    if (entry.stock != -1) {
                        base.append(Component.literal("    "))
                            .append(Component.translatable("cobblemarket.points.store.buy_stock", entry.stock))
                    } else base
                }
        }
        // Drops every line whose plain text is empty, so a blank literal or an empty tooltip entry
        // never leaves a gap in the tooltip.
        return lines.filter { it.string.isNotEmpty() }
    }

    /**
     * 领取详情：种族无法解析时按原样字面量显示。
     */
    private fun claimPokemonSpecLines(spec: ShopPokemonSpec): List<Component> {
        val result = mutableListOf<Component>()
        // 种族名 + 等级｜属性
        val species = ResourceLocation.tryParse(spec.species)?.let { id ->
            PokemonSpecies.getByIdentifier(id)
        }
        if (species != null) {
            val primaryKey = "cobblemon.type." + species.primaryType.name.lowercase(Locale.ROOT)
            val secondaryKey = species.secondaryType?.let { "cobblemon.type." + it.name.lowercase(Locale.ROOT) } ?: ""
            result += Component.literal("")
                .append(EntryBadgeRenderer.nameWithLevelLine(
                    Component.literal(SpeciesText.translated(species).string), primaryKey, spec.level ?: 1
                ))
                .append(Component.literal("  "))
                .append(EntryBadgeRenderer.typeLine(primaryKey, secondaryKey))
        } else {
            result += Component.literal(spec.species)
        }
        result += Component.translatable(
            "cobblemarket.points.store.field.shiny", buyFieldLine("shiny", spec)
        )
        val formAspects = formAspectsOf(spec)
        if (formAspects.isNotEmpty()) {
            result += Component.translatable(
                "cobblemarket.points.store.field.form",
                formAspects.joinToString("/") { CurrencyService.displayForm(it) }
            )
        }
        val featureAspects = featureAspectsOf(spec)
        if (featureAspects.isNotEmpty()) {
            result += Component.translatable(
                "cobblemarket.points.store.field.feature",
                featureAspects.joinToString("/") { CurrencyService.displayAspect(it) }
            )
        }
        result += buyFieldLine("ability", spec)
        result += buyFieldLine("nature", spec)
        result += Component.translatable(
            "cobblemarket.points.store.field.gender",
            when (spec.gender?.uppercase(Locale.ROOT)) {
                "MALE" -> Component.translatable("cobblemarket.aspect.male")
                "FEMALE" -> Component.translatable("cobblemarket.aspect.female")
                "GENDERLESS" -> Component.translatable("cobblemarket.points.store.value.genderless")
                else -> Component.translatable("cobblemarket.points.store.value.random")
            }
        )
        val sizeOrdinal = sizeIndexOf(spec.scale)
        // The size index is treated as 1-based: 1 maps to the first PokemonSizeCategory entry, and
        // 0 or any index past the last entry shows as random.
        val sizeText = PokemonSizeCategory.entries.getOrNull(sizeOrdinal - 1)?.name
            ?: Component.translatable("cobblemarket.points.store.value.random").string
        result += Component.translatable("cobblemarket.points.store.field.size", sizeText)
        if (!spec.ball.isNullOrBlank()) {
            result += Component.translatable(
                "cobblemarket.points.store.field.ball", itemDisplayName(spec.ball)
            )
        }
        // The held item is listed only when marked visible and its stack is non-empty. The name
        // falls back to the item's description key.
        if (spec.heldItemVisible) {
            val held = stackOfSpec(spec.heldItemSpec)
            if (!held.isEmpty) {
                val heldName = ItemNameText.rarityColoredName(held) ?: Component.translatable(held.item.descriptionId)
                result += Component.translatable(
                    "cobblemarket.points.store.field.held", heldName
                )
            }
        }
        result += claimIvLine(spec)
        // 只在未指定具体个体值时显示最少满项数
        if (spec.ivsMin == null && spec.ivs == null && spec.minPerfectIvs > 0) {
            result += Component.translatable(
                "cobblemarket.points.store.field.min_ivs", "${spec.minPerfectIvs}V"
            )
        }
        claimEvLine(spec)?.let { result += it }
        result += claimMovesLine(spec)
        if (spec.teraType != null) result += buyFieldLine("tera", spec)
        if (spec.gmaxFactor) result += buyFieldLine("gmax", spec)
        if (spec.dmaxLevel > 0) result += buyFieldLine("dmax", spec)
        if (spec.alpha) result += Component.translatable(
            "cobblemarket.points.store.field.alpha_label", yesNoText(true)
        )
        if (effectiveMarksOf(spec.marks, spec.alpha).isNotEmpty()) result += buyFieldLine("marks", spec)
        if (!spec.originalTrainer.isNullOrBlank()) result += buyFieldLine("ot", spec)
        if (!spec.tradeable) result += buyFieldLine("tradeable", spec)
        return result
    }

    private fun claimIvLine(spec: ShopPokemonSpec): Component {
        val ivs = spec.ivsMin ?: spec.ivs
            ?: return Component.translatable(
                "cobblemarket.points.store.field.ivs",
                Component.translatable("cobblemarket.points.store.value.random")
            )
        // When ivsMin is set it wins over ivs, and each listed value gets a "≥" prefix because it
        // is a lower bound.
        val mode = if (spec.ivsMin != null) "≥" else ""
        val text = Component.literal("")
        var first = true
        // Negative values mean the stat is not fixed. They are skipped here and shown as a single
        // random marker at the end, so [31, -1, 31, -1, -1, -1] gives two stats, then "/", then
        // random.
        ivs.forEachIndexed { index, value ->
            if (value >= 0) {
                if (!first) text.append(Component.literal(" / "))
                text.append(Component.literal("${STAT_ABBR[index]} $mode$value"))
                first = false
            }
        }
        if (ivs.any { it < 0 }) {
            if (!first) text.append(Component.literal(" / "))
            text.append(Component.translatable("cobblemarket.points.store.value.random"))
        }
        return Component.translatable("cobblemarket.points.store.field.ivs", text)
    }

    private fun claimEvLine(spec: ShopPokemonSpec): Component? {
        val evs = spec.evs ?: return null
        val text = Component.literal("")
        var first = true
        // Only positive EVs are listed. If every value is zero or below, no EV line is added at
        // all.
        evs.forEachIndexed { index, value ->
            if (value > 0) {
                if (!first) text.append(Component.literal(" / "))
                text.append(Component.literal("${STAT_ABBR[index]} $value"))
                first = false
            }
        }
        return if (first) null else Component.translatable("cobblemarket.points.store.field.evs", text)
    }

    private fun claimMovesLine(spec: ShopPokemonSpec): Component {
        // Moves are a comma-separated list, but there are always four slots. "a,,b" shows a /
        // random / b / random, and an empty string shows four randoms.
        val moves = spec.moves.split(",")
        val text = Component.literal("")
        for (index in 0 until 4) {
            if (index > 0) text.append(Component.literal(" / "))
            val moveId = moves.getOrNull(index)?.trim().orEmpty()
            text.append(
                if (moveId.isEmpty()) Component.translatable("cobblemarket.points.store.value.random")
                else MoveText.name(moveId)
            )
        }
        return Component.translatable("cobblemarket.points.store.field.moves", text)
    }

    /**
     * 领取商店：在翻页行右侧显示刷新提示，放不下时改为在下方居中显示。
     */
    private fun drawClaimRefreshHint(context: GuiGraphics) {
        if (!isClaimShop()) return
        val nextResetAt = CustomShopClaimCache.nextResetAtOf(shopId)
        // A reset time of zero or less means there is no scheduled refresh, so no hint is drawn.
        if (nextResetAt <= 0L) return
        val bg = bgRect()
        // A shop that can be claimed only once shows the done text instead of a countdown.
        val hint = if (CustomShopClaimCache.claimOnceOf(shopId)) {
            Component.translatable("cobblemarket.points.store.claim_once_done")
        } else {
            val remainText = RemainingTime.text(
                nextResetAt, "cobblemarket.points.store.claim_ready", compact = false, withSeconds = true
            )
            Component.translatable("cobblemarket.points.store.claim_refresh_in", remainText)
        }
        val centerY = pageRowY(bg)
        // The grid's right edge is estimated as 40 px right of the panel's center.
        val gridRight = bg.x + bg.w / 2 + 40
        val sloganStart = gridRight + 8
        // Without a next button the hint may run to the panel's right edge. A 4 px gap is always
        // kept.
        val sloganEnd = (nextButton?.x ?: (bg.x + bg.w)) - 4
        // If the hint does not fit beside the page row, it is centered one row (20 px) lower
        // instead.
        if (sloganStart + font.width(hint) <= sloganEnd) {
            context.drawString(font, hint, sloganStart, centerY + 6, 0xAAAAAA)
        } else {
            context.drawCenteredString(font, hint, bg.x + bg.w / 2, centerY + 20 + 6, 0xAAAAAA)
        }
    }
}

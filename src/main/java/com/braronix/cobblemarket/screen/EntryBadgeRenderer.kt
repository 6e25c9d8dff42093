package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.StatsChart
import com.braronix.cobblemarket.network.ListingEntry
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.PokemonExtraLines
import com.braronix.cobblemarket.util.StatNames
import com.braronix.cobblemarket.util.TypeTextColors
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/** Names and info lines of a listed Pokémon, shared by the market panels and the chat preview. */
object EntryBadgeRenderer {
    private const val LINE_H = 10
    private const val DIVIDER_H = 5

    /** [name] followed by a gold star when [shiny]. */
    fun nameWithShinyStar(name: Component, shiny: Boolean): Component =
        if (!shiny) name else name.copy().append(Component.literal(" ★").withStyle(ChatFormatting.GOLD))

    /** [name] in the colour of its primary type ([primaryTypeKey], `cobblemon.type.<type>`), then its level in grey. */
    fun nameWithLevelLine(name: Component, primaryTypeKey: String, level: Int): Component =
        name.copy().withStyle { it.withColor(TypeTextColors.color(primaryTypeKey)) }
            .append(Component.literal("  Lv.$level").withStyle(ChatFormatting.GRAY))

    /** The type names (keys `cobblemon.type.<type>`; an empty [secondaryKey] for one type), each in its colour. */
    fun typeLine(primaryKey: String, secondaryKey: String): Component {
        val types = Component.translatable(primaryKey).withStyle { it.withColor(TypeTextColors.color(primaryKey)) }
        if (secondaryKey.isNotEmpty()) {
            types.append(Component.literal(" / "))
                .append(Component.translatable(secondaryKey).withStyle { it.withColor(TypeTextColors.color(secondaryKey)) })
        }
        return types
    }

    val ILLEGAL_BADGE_TEX: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/illegal.png")

    /** The side of the badges on a preview [iconSize] px across: a quarter of it, 8 to 16 px. */
    fun badgeSizeFor(iconSize: Int): Int = (iconSize / 4).coerceIn(8, 16)

    /** The illegal mark in the top-left corner of a [size]-px preview at ([x], [y]); its box (x, y, w, h), for its tooltip. */
    fun drawIllegalBadge(ctx: GuiGraphics, x: Int, y: Int, size: Int): IntArray = drawIllegalBadgeLeft(ctx, x + 2, y + 2, size, badgeSizeFor(size))

    /** The illegal mark, [badgeSize] px, with its top-left corner at ([x], [y]); its box (x, y, w, h). */
    fun drawIllegalBadgeLeft(ctx: GuiGraphics, x: Int, y: Int, size: Int, badgeSize: Int): IntArray {
        ctx.blit(ILLEGAL_BADGE_TEX, x, y, 0f, 0f, badgeSize, badgeSize, badgeSize, badgeSize)
        return intArrayOf(x, y, badgeSize, badgeSize)
    }

    /** The Pokédex mark (caught, or only seen), [badgeSize] px, with its top-left corner at ([x], [y]). */
    fun drawPokedexBadge(ctx: GuiGraphics, progress: PokedexEntryProgress, x: Int, y: Int, size: Int, badgeSize: Int) {
        val icon = if (progress == PokedexEntryProgress.CAUGHT) "caught_icon" else "caught_seen_icon"
        ctx.blit(ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pokedex/$icon.png"), x, y, 0f, 0f, badgeSize, badgeSize, badgeSize, badgeSize)
    }

    /** The mark of a size category ([badge]: a [com.cobblemon.mod.common.pokemon.PokemonSizeCategory] name or ALPHA) at ([x], [y]); its width. */
    fun drawSizeBadgeIcon(ctx: GuiGraphics, badge: String, x: Int, y: Int): Int {
        ctx.blit(ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/icon_size_${badge.lowercase()}.png"), x, y, 0f, 0f, 8, 8, 8, 8)
        return 8
    }

    /** The text colour of the species' primary type (of the form its [aspects] select); white when unknown. */
    fun speciesTypeColor(speciesId: String, aspects: Collection<String>): Int {
        val id = ResourceLocation.tryParse(if (':' in speciesId) speciesId else "cobblemon:$speciesId") ?: return 0xFFFFFF
        val species = PokemonSpecies.getByIdentifier(id) ?: return 0xFFFFFF
        val type = species.getForm(aspects.toSet()).primaryType
        return TypeTextColors.color("cobblemon.type." + type.name.lowercase()).value
    }

    /** The text lines of [listing] under its [name]: types, nature, ability, ball, held item, IVs/EVs, moves, trainer. */
    private fun infoLines(listing: ListingEntry, name: Component): List<Component> {
        val lines = ArrayList<Component>()
        lines += name.copy().append(Component.literal("  Lv.${listing.level}").withStyle(ChatFormatting.GRAY))
        lines += typeLine(listing.primaryType, listing.secondaryType)
        PokemonExtraLines.dynamax(listing.gmaxFactor, listing.dmaxLevel)?.let { lines += it }
        lines += Component.translatable("cobblemarket.gui.tooltip_nature").append(Component.translatable(listing.nature))
        lines += Component.translatable("cobblemarket.gui.tooltip_ability").append(Component.translatable(listing.ability))
        if (listing.ball.isNotEmpty()) lines += ItemNameText.ballLine(listing.ball, listing.ballItem)
        if (listing.heldItemId.isNotEmpty() && listing.heldItemId != "minecraft:air") {
            val held = Component.translatable("cobblemarket.gui.tooltip_held")
                .append(ItemNameText.rarityColoredNameById(listing.heldItemId) ?: Component.literal(listing.heldItemId))
            if (!listing.heldItemVisible) held.append(Component.translatable("cobblemarket.gui.held_hidden").withStyle(ChatFormatting.GRAY))
            lines += held
        }
        val ivs = intArrayOf(listing.ivsHp, listing.ivsAtk, listing.ivsDef, listing.ivsSpAtk, listing.ivsSpDef, listing.ivsSpd)
        val evs = intArrayOf(listing.evsHp, listing.evsAtk, listing.evsDef, listing.evsSpAtk, listing.evsSpDef, listing.evsSpd)
        val names = listOf(StatNames.HP, StatNames.ATK, StatNames.DEF, StatNames.SP_ATK, StatNames.SP_DEF, StatNames.SPEED)
        lines += Component.translatable("cobblemarket.gui.tooltip_ivs")
        for (i in 0 until 6) {
            lines += Component.literal("${names[i]} ${ivs[i]}").withStyle(if (ivs[i] >= 31) ChatFormatting.GREEN else ChatFormatting.WHITE)
                .append(Component.literal("  +${evs[i]}").withStyle(ChatFormatting.RED))
        }
        listing.moves.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            lines += Component.literal("• ").append(Component.translatable("cobblemon.move.$it"))
        }
        PokemonExtraLines.originalTrainer(listing.originalTrainer)?.let { lines += it }
        return lines
    }

    /** The widest line (info, footer, and the stats chart at [chartScale] when > 0). */
    fun infoPanelContentWidth(listing: ListingEntry, name: Component, footer: List<Pair<Component?, Int>>?, chartScale: Float): Int {
        val font = Minecraft.getInstance().font
        var w = infoLines(listing, name).maxOf { font.width(it) }
        footer?.forEach { (text, _) -> if (text != null) w = maxOf(w, font.width(text)) }
        if (chartScale > 0f && StatsChart.of(listing) != null) w = maxOf(w, StatsChart.widthFor(chartScale))
        return w
    }

    /** The height [drawInfoLines] uses for the same arguments. */
    fun measureInfoLinesHeight(listing: ListingEntry, contentW: Int, footer: List<Pair<Component?, Int>>?, chartScale: Float): Int {
        var h = infoLines(listing, Component.empty()).size * LINE_H
        if (chartScale > 0f && StatsChart.of(listing) != null) h += StatsChart.heightFor(chartScale)
        footer?.forEach { (text, _) -> h += if (text == null) DIVIDER_H else LINE_H }
        return h
    }

    /**
     * Draws the info lines centred on [centerX] from [top], the stats chart at [forcedStatsScale] (none when
     * 0), then the [footer] rows (a null text is a divider). Lines wider than [maxW] are cut.
     */
    fun drawInfoLines(
        ctx: GuiGraphics, listing: ListingEntry, name: Component, centerX: Int, top: Int, contentW: Int, maxW: Int,
        footer: List<Pair<Component?, Int>>?, drawBackground: Boolean = false, forcedStatsScale: Float = 0f,
    ): Int {
        val font = Minecraft.getInstance().font
        var y = top
        if (drawBackground) {
            val h = measureInfoLinesHeight(listing, contentW, footer, forcedStatsScale)
            ctx.fill(centerX - contentW / 2 - 2, top - 2, centerX + contentW / 2 + 2, top + h + 2, 0x40000000)
        }
        for (line in infoLines(listing, name)) {
            val text = if (font.width(line) > maxW) Component.literal(font.plainSubstrByWidth(line.string, maxW)) else line
            ctx.drawString(font, text, centerX - font.width(text) / 2, y, 0xFFFFFF)
            y += LINE_H
        }
        val stats = StatsChart.of(listing)
        if (forcedStatsScale > 0f && stats != null) y += StatsChart.draw(ctx, font, centerX, y, stats, forcedStatsScale)
        footer?.forEach { (text, color) ->
            if (text == null) {
                ctx.fill(centerX - contentW / 2, y + 2, centerX + contentW / 2, y + 3, 0x60FFFFFF)
                y += DIVIDER_H
            } else {
                ctx.drawString(font, text, centerX - font.width(text) / 2, y, color)
                y += LINE_H
            }
        }
        return y - top
    }
}

package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.formatPriceShortLong
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.network.PointMarketSlotInfo
import com.braronix.cobblemarket.util.TextUtil
import kotlin.math.roundToInt

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

class PointsMarketScreen(
    private val shopId: String = "points_market",
    private val customShopName: String = "",
    private val shopCurrency: MarketCurrency = MarketCurrency.defaultCurrency()
) : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var hoveredCell = 0

    private var editSlot = -1   // >= 0 表示正在弹新增/编辑

    private var buySlot = -1    // >= 0 表示正在弹购买对话框

    private var searchMode = false

    private var searchResults: List<PointMarketSlotInfo> = emptyList()

    private val editButtons = mutableMapOf<String, NineSliceButton>()

    // Icons cached per slot; rebuilt when the entry at that slot changes
    private val cellIcons: MutableMap<Int, CellIcon> = mutableMapOf()

    private class GridLayout(val startX: Int, val startY: Int, val cols: Int, val rows: Int, val cell: Int, val gap: Int) {
        // Cells run row-major. With 5 columns, a 40 px cell and a 4 px gap, cell 7 sits at startX
        // + 88 and startY + 44.
        fun cellX(i: Int): Int = startX + (i % cols) * (cell + gap)
        fun cellY(i: Int): Int = startY + (i / cols) * (cell + gap)
    }

    private fun drawMarketDecor(context: GuiGraphics, delta: Float) {
        val bg = bgRect()
        val titleText = if (isCustomShop()) {
            // An empty custom name falls back to the shop id.
            Component.literal(customShopName.ifEmpty { shopId }).withStyle(ChatFormatting.GOLD)
        } else {
            Component.translatable("cobblemarket.points.market.title", CurrencyService.pointsTitleIcon())
                .withStyle(ChatFormatting.GOLD)
        }
        context.drawCenteredString(font, titleText, bg.x + bg.w / 2, bg.y + texPx(28), 0xFFFFFF)
        val lineLeft = bg.x + texPx(78) - 2
        val lineRight = bg.x + bg.w - texPx(78) + 2
        val lineTop = dividerTopY(bg)
        val lineBottom = dividerBottomY(bg)
        val divider = GuiColors.DIVIDER
        context.fill(lineLeft, lineTop, lineRight, lineTop + 1, divider)
        context.fill(lineLeft, lineBottom, lineRight, lineBottom + 1, divider)
        val layout = gridLayout(bg)
        val cellCount = layout.cols * layout.rows
        // The hovered cell is drawn last so its enlarged frame sits on top
        for (i in 0 until cellCount) {
            if (i != hoveredCell) drawShopCell(context, layout, i, delta, false)
        }
        if (hoveredCell in 0 until cellCount) {
            drawShopCell(context, layout, hoveredCell, delta, true)
        }
        if (searchMode && searchResults.isEmpty()) {
            context.drawCenteredString(
                font,
                Component.translatable("cobblemarket.points.market.search_empty").withStyle(ChatFormatting.GRAY),
                bg.x + bg.w / 2, dividerTopY(bg) + 6, 0xFFFFFF
            )
        }
    }

    /**
     * Hover stays fixed while any dialog is open.
     */
    private fun freezeHover(): Boolean = dialogOpen()

    private fun dialogOpen(): Boolean = editSlot >= 0 || buySlot >= 0

    private fun drawShopCell(context: GuiGraphics, layout: GridLayout, cell: Int, delta: Float, hover: Boolean) {
        val x = layout.cellX(cell)
        val y = layout.cellY(cell)
        val size = layout.cell
        // The hover frame grows by 15% and the extra is split across both sides. For a 40 px cell,
        // 46 - 40 = 6 gives 3 px per side and a 46 px frame. An odd extra loses a pixel to integer
        // division.
        val grow = if (hover) (size * 1.15f - size).roundToInt() / 2 else 0
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x - grow, y - grow, size + grow * 2, size + grow * 2, 0, 40)
        val slot = slotOfCell(cell)
        // A cell with no slot, or an empty slot, draws only its frame.
        if (slot < 0) return
        val entry = entryAt(slot) ?: return
        val icon = cellIcon(slot, entry)
        val drawSize = size + grow * 2
        val drawX = x - grow
        val drawY = y - grow
        val iconRect = iconRectOf(drawX, drawY, drawSize)
        val iconX = iconRect.x
        val iconY = iconRect.y
        val iconSize = iconRect.size
        val renderable = icon.renderable
        val state = icon.state
        if (renderable != null && state != null) {
            drawPokemonSlot(context, iconX, iconY, iconSize)
            val useFloat = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            try {
                PokemonIconRenderer.draw(context, renderable, state, iconX, iconY, iconSize, delta, useFloat)
            } catch (e: Exception) {
                // A failed model render leaves the cell without its icon
            }
        } else {
            icon.stack?.let { stack ->
                val scale = iconSize / 16.0f
                context.pose().pushPose()
                // The pose is moved to the icon centre and scaled by iconSize / 16, and the 16 px
                // item is drawn at -8,-8 so it stays centred. A 32 px icon draws at 2x.
                context.pose().translate((iconX + iconSize / 2.0f).toDouble(), (iconY + iconSize / 2.0f).toDouble(), 0.0)
                context.pose().scale(scale, scale, 1.0f)
                drawItemWithBar(context, stack, -8, -8)
                context.pose().popPose()
            }
        }
        val bottom = y + size + grow
        if (isClaimShop()) {
            val remaining = claimRemaining(entry)
            // A negative remaining count draws no label.
            if (remaining >= 0) {
                val label = Component.translatable("cobblemarket.points.store.claim_remaining_short", remaining)
                // If the localized label is wider than the cell minus 2 px, only the bare number
                // is drawn.
                val text = if (font.width(label) <= size - 2) label else Component.literal(remaining.toString())
                context.drawCenteredString(font, text, x + size / 2, bottom - 12 - 1,
                    if (remaining > 0) 0x55FF55 else 0x777777)
            }
        } else {
            context.drawCenteredString(
                font,
                CurrencyService.amountText(formatPriceShortLong(entry.price), shopCurrency),
                x + size / 2, bottom - 12 - 1, 0xFFFFFF
            )
        }
        val badgeSize = EntryBadgeRenderer.badgeSizeFor(iconSize)
        val badgeX = x - grow + 4
        val badgeY = y - grow + 5
        val illegalRect = if (entry.pokemon?.illegal == true) {
            EntryBadgeRenderer.drawIllegalBadgeLeft(context, badgeX, badgeY, size, badgeSize)
        } else null
        val dexProgress = entry.pokemon?.species?.let { rawSpecies ->
            ResourceLocation.tryParse(rawSpecies)?.let { CobblemonClient.clientPokedexData.getKnowledgeForSpecies(it) }
        }
        // An unparsable species id or an unregistered species gives no Pokédex badge.
        if (dexProgress != null && dexProgress != PokedexEntryProgress.UNREGISTERED) {
            // When the illegal badge is drawn, the Pokédex badge starts 1 px past elements 0 plus
            // 2 of its returned rect.
            val dexX = if (illegalRect != null) illegalRect[0] + illegalRect[2] + 1 else badgeX
            EntryBadgeRenderer.drawPokedexBadge(context, dexProgress, dexX, badgeY, size, badgeSize)
        }
        // A stock of -1 shows no badge. Any other value shows as ×N, in red once the entry is sold
        // out.
        if (entry.stock != -1) {
            val badge = "×" + entry.stock
            context.drawString(font, Component.literal(badge), x + size + grow - 4 - font.width(badge),
                y - grow + 4, if (entry.isSoldOut) 0xFF5555 else 0xFFFFFF)
        }
    }

    private fun cellIcon(index: Int, entry: ShopEntry): CellIcon {
        val cached = cellIcons[index]
        // The cache is checked by identity, so a new entry object at this slot rebuilds the icon
        // even if its contents are equal.
        if (cached != null && cached.entry === entry) return cached
        val built = buildCellIcon(entry)
        cellIcons[index] = built
        return built
    }

    private fun buildCellIcon(entry: ShopEntry): CellIcon = when (entry.kind) {
        "pokemon" -> {
            val spec = entry.pokemon
            val species = spec?.species
                ?.let { ResourceLocation.tryParse(it) }
                ?.let { PokemonSpecies.getByIdentifier(it) }
            if (spec != null && species != null) {
                val stack = if (spec.heldItemVisible) stackOfSpec(spec.heldItemSpec) else ItemStack.EMPTY
                CellIcon(entry, RenderablePokemon(species, spec.aspects.toMutableSet(), stack!!), FloatingState())
            } else {
                CellIcon(entry)
            }
        }
        "item" -> CellIcon(entry, stack = entry.item?.let { rebuildItemStack(it) }?.takeIf { !it.isEmpty })
        else -> CellIcon(entry)
    }

    private fun rebuildItemStack(spec: ShopItemSpec): ItemStack? = runCatching {
        // Item icons need the level's registry access, so before a level exists this returns null.
        // Parse failures inside runCatching also become null, and the cell then shows no item.
        val lookup = minecraft?.level?.registryAccess() ?: return null
        val tag = CompoundTag().apply {
            putString("id", spec.itemId)
            // The count is forced to 1, so the icon never reflects a stack size.
            putInt("count", 1)
            spec.componentsSpec?.let { put("components", it) }
        }
        ItemStack.parseOptional(lookup, tag)
    }.getOrNull()

    override fun isPauseScreen(): Boolean = false

    private fun label(key: String, value: String, width: Int = editColW()): Component {
        // The field text is resolved with an empty argument to measure its fixed part. The value
        // gets what is left, at least 12 px. A width of 120 with a 50 px head leaves 62.
        val head = Component.translatable("cobblemarket.points.store.field.$key", "").string
        val room = (width - 8 - font.width(head)).coerceAtLeast(12)
        return Component.translatable("cobblemarket.points.store.field.$key", TextUtil.truncateString(value, room))
    }

    private fun shortField(key: String, value: String) {
        val btn = editButtons[key] ?: return
        // The short label truncates the value, while the tooltip carries the full value under the
        // long label.
        val head = Component.translatable("cobblemarket.points.store.field.${key}_short", "").string
        val room = (editColW() - 8 - font.width(head)).coerceAtLeast(12)
        btn.message = Component.translatable("cobblemarket.points.store.field.${key}_short",
            TextUtil.truncateString(value, room))
        btn.setTooltip(Tooltip.create(Component.translatable("cobblemarket.points.store.field.$key", value)))
    }

    private fun longValueButton(key: String, selected: Boolean, value: String) {
        val btn = editButtons[key] ?: return
        if (!selected) {
            btn.message = label(key, value)
            btn.setTooltip(null)
            return
        }
        // A selected field shows the raw value across the whole column, and its tooltip gives the
        // labelled value three columns of room.
        btn.message = Component.literal(TextUtil.truncateString(value, editColW() - 8))
        btn.setTooltip(Tooltip.create(label(key, value, editColW() * 3)))
    }
}

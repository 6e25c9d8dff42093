/*
 * Lists price limits in two tabs of the admin list, items on tab 0 and Pokémon on tab 1, both held
 * as Any rows. request sends the request that fits the open tab, and each reply handler drops a
 * reply for the other tab. drawRow and rowActions branch on the entry type. Dialogs are opened
 * with a background object that calls back into the two render*DialogBackground methods, while
 * their buttons come from the lambda given to openDialog.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.ItemPriceLimitEntry
import com.braronix.cobblemarket.market.PokemonPriceLimitEntry
import com.braronix.cobblemarket.market.RuleReasonText
import com.braronix.cobblemarket.network.AddHeldItemPriceLimitPayload
import com.braronix.cobblemarket.network.ItemPriceLimitDataPayload
import com.braronix.cobblemarket.network.PokemonPriceLimitDataPayload
import com.braronix.cobblemarket.network.RemoveItemPriceLimitPayload
import com.braronix.cobblemarket.network.RequestItemPriceLimitPayload
import com.braronix.cobblemarket.network.RequestPokemonPriceLimitPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component

/**
 * The price limits (node admin.pricelimit). Items: one limit a row (item, components, lowest and highest price
 * per item, currency); the held item gets a limit through a dialog (min, max, currency), a row is removed.
 * Pokémon: the limits the world holds, each row opening a dialog with its conditions.
 */
class PriceLimitScreen : AdminListScreen<Any>(Component.translatable("cobblemarket.op.price_limit")) {
    /** The item dialog's bounds as typed and its currency. */
    private var min = ""
    /**
     * Raw text, not numbers, so what is typed survives the rebuild caused by the currency toggle.
     */
    private var max = ""
    /**
     * True picks POINTS, false PRIMARY; the add button does not reset it, so the last choice
     * carries over.
     */
    private var points = false
    /** The Pokémon limit the dialog shows. */
    private var shown: PokemonPriceLimitEntry? = null

    override fun request() = sendToServer(if (pokemon()) RequestPokemonPriceLimitPayload() else RequestItemPriceLimitPayload())

    /**
     * A late reply from before a tab switch cannot fill the Pokémon list with item rows.
     */
    fun onItemPriceLimits(p: ItemPriceLimitDataPayload) { if (!pokemon()) received(p.entries) }

    fun onPokemonPriceLimits(p: PokemonPriceLimitDataPayload) { if (pokemon()) received(p.entries) }

    override fun addControls(x: Int, y: Int) {
        tabs(x, y, Component.translatable("cobblemarket.op.item"), Component.translatable("cobblemarket.op.pokemon"))
        if (!pokemon()) button(x + 204, y, 100, Component.translatable("cobblemarket.rule.add_held")) {
            min = ""
            max = ""
            openDialog(ItemDialogBackground(this)) { addItemDialogWidgets() }
        }
    }

    private fun pokemon() = tab == 1

    private fun bounds(min: Int?, max: Int?, currency: String): Component {
        // A null bound is shown as "no bound"; the stored currency string decides the amount's
        // format.
        fun bound(v: Int?) = v?.let { CurrencyService.amountText(it, MarketCurrency.fromStored(currency)) } ?: Component.translatable("cobblemarket.price_limit.no_bound")
        return Component.translatable("cobblemarket.price_limit.bounds", bound(min), bound(max))
    }

    override fun drawRow(g: GuiGraphics, e: Any, x: Int, y: Int) {
        when (e) {
            is ItemPriceLimitEntry -> {
                drawItemRule(g, e.itemId, e.componentsSpec, x, y)
                // Item bounds sit at x + 150 to clear the item and its components; Pokémon bounds
                // sit at x + 100.
                g.drawString(font, bounds(e.minPrice, e.maxPrice, e.currency), x + 150, y + 3, 0xFFD700)
            }
            is PokemonPriceLimitEntry -> {
                g.drawString(font, speciesName(e.speciesId), x, y + 3, 0xFFFFFF)
                g.drawString(font, bounds(e.minPrice, e.maxPrice, e.currency), x + 100, y + 3, 0xFFD700)
                RuleReasonText.priceLimitReason(e)?.let { g.drawString(font, TextUtil.truncateStyled(it, 220), x, y + 12, 0x888888) }
            }
        }
    }

    override fun rowActions(e: Any) = when (e) {
        is ItemPriceLimitEntry -> listOf(Component.translatable("cobblemarket.price_limit.remove") to {
            // The limit is named by item, components and currency together.
            sendToServer(RemoveItemPriceLimitPayload(e.itemId, e.componentsSpec, e.currency))
        })
        is PokemonPriceLimitEntry -> listOf(Component.translatable("cobblemarket.price_limit.details") to {
            // Set before the dialog opens, since its background reads it.
            shown = e
            openDialog(PokemonDialogBackground(this)) {
                button(width / 2 - 40, height / 2 + 24, 80, Component.translatable("cobblemarket.gui.close")) { closeDialog() }
            }
        })
        else -> emptyList()
    }

    private fun addItemDialogWidgets() {
        val x = dialogX() + 20
        val top = height / 2 - 55
        field(x, top + 30, 100, "cobblemarket.price_limit.min", min) { min = it }
        field(x + 120, top + 30, 100, "cobblemarket.price_limit.max", max) { max = it }
        // Flips the currency and rebuilds, so the button's icon follows points; the fields are
        // refilled from min and max.
        val currency = button(x, top + 52, 220, Component.literal("")) { points = !points; rebuildWidgets() }
        updateCurrencyButtonIcon(currency, points)
        button(width / 2 - 84, top + 82, 80, Component.translatable("cobblemarket.gui.confirm")) {
            val c = if (points) MarketCurrency.POINTS else MarketCurrency.PRIMARY
            // A bound that is empty or does not parse as an Int is sent as null, the same null
            // that rows show as no bound.
            sendToServer(AddHeldItemPriceLimitPayload(min.trim().toIntOrNull(), max.trim().toIntOrNull(), c.name))
            closeDialog()
        }
        button(width / 2 + 4, top + 82, 80, Component.translatable("cobblemarket.gui.cancel")) { closeDialog() }
    }

    /** The held item's limit dialog: its frame and the held item. */
    fun renderItemDialogBackground(context: GuiGraphics) {
        val top = drawDialogBox(context, 110, Component.translatable("cobblemarket.rule.add_held"))
        // With no player only the frame is drawn; an empty hand draws no item.
        val held = minecraft?.player?.mainHandItem ?: return
        if (!held.isEmpty) context.renderItem(held, dialogX() + DIALOG_W - 36, top + 6)
    }

    /** A Pokémon limit's dialog: its species, bounds and conditions. */
    fun renderPokemonDialogBackground(context: GuiGraphics, delta: Float) {
        // Draws nothing when no limit has been chosen.
        val e = shown ?: return
        val top = drawDialogBox(context, 90, Component.literal(speciesName(e.speciesId)))
        context.drawCenteredString(font, bounds(e.minPrice, e.maxPrice, e.currency), width / 2, top + 28, 0xFFD700)
        // A limit with no reason text is shown with the all-forms text.
        val why = RuleReasonText.priceLimitReason(e) ?: Component.translatable("cobblemarket.blacklist.form_all")
        context.drawCenteredString(font, TextUtil.truncateStyled(why, DIALOG_W - 20), width / 2, top + 42, 0xAAAAAA)
    }
}

package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.SortMode
import com.braronix.cobblemarket.network.AdminCancelPokemonPayload
import com.braronix.cobblemarket.network.AdminRequestPokemonPayload
import com.braronix.cobblemarket.network.ListingEntry
import com.braronix.cobblemarket.network.MarketDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component

/**
 * Every seller's Pokémon listings (node admin.market), newest first, a page at a time: filtered by a part of the
 * species and of the seller's name, shiny only and the currency; a listing is cancelled after a confirm and goes
 * back to its seller's returns.
 */
class AdminPokemonScreen : AdminListScreen<ListingEntry>(Component.translatable("cobblemarket.op.pokemon")) {
    private var species = ""
    private var seller = ""
    private var shinyOnly = false
    private var currency: MarketCurrency? = null

    override fun request() = sendToServer(AdminRequestPokemonPayload(
        species, seller, shinyOnly, SortMode.NEWEST.name, page, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        perPage(), false, 0, currency?.name ?: "",
    ))

    fun onMarketData(p: MarketDataPayload) = received(p.entries, p.currentPage, p.totalPages)

    override fun addControls(x: Int, y: Int) {
        field(x, y, 80, "cobblemarket.admin_market.species", species) { species = it }
        field(x + 84, y, 80, "cobblemarket.admin_market.seller", seller) { seller = it }
        button(x + 168, y, 40, Component.translatable("cobblemarket.rule.shiny_only")) { shinyOnly = !shinyOnly; rebuildWidgets() }.selectedVisual = shinyOnly
        button(x + 212, y, 40, currencyLabel(currency)) { currency = nextCurrency(currency); rebuildWidgets() }
        button(x + 256, y, 48, Component.translatable("cobblemarket.gui.search")) { page = 0; request() }
    }

    override fun drawRow(g: GuiGraphics, e: ListingEntry, x: Int, y: Int) {
        val name = pokemonLine(e.species, e.level, e.shiny)
        g.drawString(font, name, x, y + 3, if (e.shiny) 0xFFD700 else 0xFFFFFF)
        g.drawString(font, CurrencyService.amountText(e.price, MarketCurrency.fromStored(e.currency)), x + 120, y + 3, 0xFFD700)
        g.drawString(font, Component.translatable("cobblemarket.history.seller", e.sellerName), x, y + 12, 0x888888)
    }

    override fun rowActions(e: ListingEntry) = cancelListing(e.sellerName, Component.literal(e.species)) { sendToServer(AdminCancelPokemonPayload(e.id)) }
}

/** The currency filter's label: the currency's unit, or "all". */
internal fun currencyLabel(c: MarketCurrency?): Component =
    c?.let { CurrencyService.unitText(it) } ?: Component.translatable("cobblemarket.admin_market.all_currencies")

/** All currencies, then each one in turn. */
internal fun nextCurrency(c: MarketCurrency?): MarketCurrency? = MarketCurrency.entries.getOrNull((c?.ordinal ?: -1) + 1)

/*
 * Asks the server for one page of item listings at a time and shows exactly what comes back.
 * request packs the filters, the page and a page size that follows the screen height. The reply's
 * page and page count go to received, so turning a page asks the server again. Filters take effect
 * only when Search is pressed.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.SortMode
import com.braronix.cobblemarket.network.AdminCancelItemPayload
import com.braronix.cobblemarket.network.AdminRequestItemPayload
import com.braronix.cobblemarket.network.ItemEntry
import com.braronix.cobblemarket.network.ItemMarketDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

/**
 * Every seller's item listings (node admin.market), newest first, a page at a time: filtered by a part of the
 * item's id or name and of the seller's name, and the currency; a listing is cancelled after a confirm and goes
 * back to its seller's returns.
 */
class AdminItemScreen : AdminListScreen<ItemEntry>(Component.translatable("cobblemarket.op.item")) {
    private var item = ""
    private var seller = ""
    private var currency: MarketCurrency? = null

    /**
     * The sort mode is fixed to NEWEST, and perPage() ties the page size to the current screen
     * height.
     */
    override fun request() = sendToServer(AdminRequestItemPayload(
        seller, item, emptyList(), emptyList(), emptyList(), SortMode.NEWEST.name, page, perPage(), false, currency?.name ?: "",
    ))

    fun onItemMarketData(p: ItemMarketDataPayload) = received(p.entries, p.currentPage, p.totalPages)

    override fun addControls(x: Int, y: Int) {
        // The responders only store the text. The fields keep their values across rebuilds because
        // they are refilled from item and seller.
        field(x, y, 100, "cobblemarket.admin_market.item", item) { item = it }
        field(x + 104, y, 100, "cobblemarket.admin_market.seller", seller) { seller = it }
        // Cycling the currency only rebuilds the widgets to relabel the button. The new currency
        // goes out with the next search or page turn.
        button(x + 208, y, 40, currencyLabel(currency)) { currency = nextCurrency(currency); rebuildWidgets() }
        // Search returns to the first page, since the old page number may not exist under the new
        // filters.
        button(x + 252, y, 52, Component.translatable("cobblemarket.gui.search")) { page = 0; request() }
    }

    private fun nameOf(e: ItemEntry): Component =
        minecraft?.level?.registryAccess()?.let { ItemNameText.rarityColoredNameOfNbt(it, e.displayNbt ?: e.itemNbt) }
            ?: Component.literal(e.itemId)

    override fun drawRow(g: GuiGraphics, e: ItemEntry, x: Int, y: Int) {
        // No icon is drawn while no level is loaded, and the name then falls back to the raw item
        // id.
        minecraft?.level?.registryAccess()?.let { g.renderItem(ItemStack.parseOptional(it, e.displayNbt ?: e.itemNbt), x, y + 3) }
        g.drawString(font, TextUtil.truncateStyled(nameOf(e).copy().append(" x${e.count}"), 110), x + 20, y + 3, 0xFFFFFF)
        g.drawString(font, CurrencyService.amountText(e.price, MarketCurrency.fromStored(e.currency)), x + 140, y + 3, 0xFFD700)
        g.drawString(font, Component.translatable("cobblemarket.history.seller", e.sellerName), x + 20, y + 12, 0x888888)
    }

    /**
     * Cancelling asks for a confirm first and then sends the listing's id.
     */
    override fun rowActions(e: ItemEntry) = cancelListing(e.sellerName, nameOf(e)) { sendToServer(AdminCancelItemPayload(e.id)) }
}

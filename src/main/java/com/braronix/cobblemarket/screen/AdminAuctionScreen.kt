/*
 * Runs the admin auctions page on top of AdminListScreen. request asks the server for the list in
 * the chosen currency. onAuctionList sorts the reply in the chosen order and hands it to received,
 * which pages it on the client. Changing the order or the currency asks again, so a new order
 * shows only once that reply arrives. A force cancel stores its row in cancelling before the
 * confirm dialog opens. The dialog's renderable is given this screen, and
 * renderCancelDialogBackground reads that field.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.AuctionEntry
import com.braronix.cobblemarket.network.AuctionListDataPayload
import com.braronix.cobblemarket.network.ForceCancelAuctionPayload
import com.braronix.cobblemarket.network.RequestAuctionListPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component

/**
 * Every running auction (node admin.auction), in one currency or all, the soonest to end first or the newest
 * first; an auction is force-cancelled after a confirm (the goods go back, the top bid is refunded).
 */
class AdminAuctionScreen : AdminListScreen<AuctionEntry>(Component.translatable("cobblemarket.op.auction")) {
    private var currency: MarketCurrency? = null
    private var newestFirst = false
    private var cancelling: AuctionEntry? = null

    /**
     * A null currency is sent as an empty name, and the answer comes back through onAuctionList.
     */
    override fun request() = sendToServer(RequestAuctionListPayload(currency?.name ?: ""))

    /**
     * No page count is passed, so received pages the sorted list on the client and clamps the
     * current page into the new range.
     */
    fun onAuctionList(p: AuctionListDataPayload) =
        received(p.entries.sortedWith(if (newestFirst) AuctionCreatedAtDescendingComparator<AuctionEntry>() else AuctionEndsAtComparator<AuctionEntry>()))

    override fun addControls(x: Int, y: Int) {
        val order = if (newestFirst) "cobblemarket.admin_auction.newest" else "cobblemarket.admin_auction.ending_first"
        // Both buttons ask the server again instead of re-sorting the rows held here. Their labels
        // change when the reply rebuilds the widgets.
        button(x, y, 100, Component.translatable(order)) { newestFirst = !newestFirst; request() }
        button(x + 104, y, 40, currencyLabel(currency)) { currency = nextCurrency(currency); request() }
    }

    /**
     * A Pokémon row prefers the species id from extraData over speciesLabel. An item row prefers
     * displayNbt over itemNbt, falls back to speciesLabel while no level is loaded, then appends
     * the count.
     */
    private fun nameOf(e: AuctionEntry): Component =
        if (e.type == "POKEMON") pokemonLine(speciesName(e.extraData["speciesId"]?.toString() ?: e.speciesLabel), e.level, e.shiny)
        else (minecraft?.level?.registryAccess()?.let { ItemNameText.rarityColoredNameOfNbt(it, e.displayNbt ?: e.itemNbt) }
            ?: Component.literal(e.speciesLabel)).copy().append(" x${e.count}")

    override fun drawRow(g: GuiGraphics, e: AuctionEntry, x: Int, y: Int) {
        g.drawString(font, TextUtil.truncateStyled(nameOf(e), 120), x, y + 3, if (e.shiny) 0xFFD700 else 0xFFFFFF)
        g.drawString(font, CurrencyService.amountText(e.currentPrice, MarketCurrency.fromStored(e.currency)), x + 124, y + 3, 0xFFD700)
        val line = Component.translatable("cobblemarket.auction.seller").append(e.sellerName).append(" · ")
            .append(Component.translatable("cobblemarket.auction.ends")).append(RemainingTime.text(e.endsAt, "cobblemarket.auction.ending"))
        g.drawString(font, TextUtil.truncateStyled(line, 200), x, y + 12, 0x888888)
    }

    override fun rowActions(e: AuctionEntry) = listOf(Component.translatable("cobblemarket.admin_auction.force_cancel") to {
        // This is kept for the dialog's drawing only; the payload sent on Confirm uses the
        // captured e.
        cancelling = e
        openConfirm(AdminAuctionCancelDialogRenderable(this)) { sendToServer(ForceCancelAuctionPayload(e.id)) }
    })

    /** The force-cancel dialog: which auction, and what becomes of it. */
    fun renderCancelDialogBackground(context: GuiGraphics, delta: Float) {
        // Nothing is drawn until a row action has set the auction.
        val e = cancelling ?: return
        drawConfirm(context, Component.translatable("cobblemarket.admin_auction.force_cancel"),
            Component.translatable("cobblemarket.admin_auction.cancel_text", e.sellerName, nameOf(e)))
    }
}

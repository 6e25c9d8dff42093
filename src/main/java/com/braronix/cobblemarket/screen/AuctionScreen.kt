/*
 * Lists the auctions in the market currency and takes bids on them. Each list reply replaces the
 * entries and rebuilds the widgets; an auction event or a result asks for the list again, so the
 * page stays in step with the server. init and renderBackground both page the same sorted list, so
 * the bid buttons line up with the rows drawn under them. Opening the bid dialog sets bidding and
 * rebuilds; while it is set only the dialog's widgets exist, and confirm sends the bid and closes
 * it.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.iconStackOf
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.AuctionEntry
import com.braronix.cobblemarket.network.AuctionEventPayload
import com.braronix.cobblemarket.network.AuctionListDataPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PlaceBidPayload
import com.braronix.cobblemarket.network.RequestAuctionListPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The auctions in the market currency, ending soonest first or newest first ([AuctionEndsAtComparator],
 * [AuctionCreatedAtDescendingComparator]). Another's auction takes a bid through the bid dialog; the create
 * button opens [AuctionCreateScreen]. The list follows the server's auction events.
 */
class AuctionScreen : Screen(Component.translatable("cobblemarket.auction.title")) {
    private var entries: List<AuctionEntry> = emptyList()
    /**
     * Tells the empty text apart from the loading text before the first reply.
     */
    private var loaded = false
    /**
     * false sorts by ending soonest and true by newest first; the sort button toggles it.
     */
    private var newestFirst = false
    /**
     * A zero-based page of PAGE_SIZE rows.
     */
    private var page = 0
    /** The auction the bid dialog is open for, and the amount typed into it. */
    private var bidding: AuctionEntry? = null
    /**
     * The bid text lives here because each rebuild makes a new edit box that is refilled from it.
     */
    private var bidText = ""
    private var status: Component? = null

    private fun left() = MarketPanelBackground.left(width)

    /**
     * Runs when the screen is set, so the first list arrives after an empty, loading frame.
     */
    override fun added() = request()

    /**
     * Only auctions in the currency held in MarketStateCache are asked for.
     */
    private fun request() = sendToServer(RequestAuctionListPayload(MarketStateCache.marketCurrency.name))

    fun onAuctionList(p: AuctionListDataPayload) {
        entries = p.entries
        loaded = true
        refresh()
    }

    /** An auction changed (a bid, an end, a cancel): the list is asked for again. */
    fun onAuctionEvent(p: AuctionEventPayload) = request()

    /**
     * No rebuild is needed here because the status is drawn each frame; the new list reply does
     * the rebuild.
     */
    fun onMarketResult(p: MarketResultPayload) {
        status = p.message.copy().withStyle(if (p.success) ChatFormatting.GREEN else ChatFormatting.RED)
        CobbleMarketClient.playResultSound(p.success)
        request()
    }

    private fun refresh() {
        clearWidgets()
        init()
    }

    /**
     * A fresh sorted copy on each call; entries itself stays in the server's order.
     */
    private fun sorted(): List<AuctionEntry> =
        entries.sortedWith(if (newestFirst) AuctionCreatedAtDescendingComparator<AuctionEntry>() else AuctionEndsAtComparator<AuctionEntry>())

    override fun init() {
        super.init()
        val x = left()
        val w = MarketPanelBackground.WIDTH
        // While a bid is open the dialog replaces the list, the sort button and paging.
        bidding?.let { return initBidDialog(it) }
        addRenderableWidget(NineSliceButton(
            x + w - 58, 12, 50, 16, Component.literal(""), { minecraft?.setScreen(MarketEntryScreen(true)) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        addRenderableWidget(NineSliceButton(x + 8, 30, 100, 16,
            Component.translatable(if (newestFirst) "cobblemarket.auction.sort.newest" else "cobblemarket.auction.sort.ending"),
            { newestFirst = !newestFirst; refresh() }))
        // Shown when at least one kind of auction is on; AuctionCreateScreen decides which kinds
        // are offered.
        if (MarketStateCache.auctionPokemonEnabled || MarketStateCache.auctionItemEnabled) {
            addRenderableWidget(NineSliceButton(x + w - 112, 30, 104, 16, Component.translatable("cobblemarket.auction.create"),
                { minecraft?.setScreen(AuctionCreateScreen()) }))
        }
        // Null when there is no player, and then no seller matches, so every row gets a bid
        // button.
        val own = minecraft?.player?.uuid
        // A bid button is added only on others' auctions, e.g. row 2 at y 52 + 2 × 28 + 4 = 112,
        // inside that row's background.
        pageOf(sorted()).forEachIndexed { i, e ->
            if (e.sellerUuid != own) addRenderableWidget(NineSliceButton(x + w - 64, LIST_TOP + i * ROW_H + 4, 52, 16,
                Component.translatable("cobblemarket.auction.bid"), { openBidDialog(e) }))
        }
        if (page > 0) addRenderableWidget(NineSliceButton(x + w - 60, height - 60, 24, 16, Component.literal("<"), { page--; refresh() }))
        // The next button shows while rows remain past this page, e.g. with 17 entries page 1 has
        // it (16 < 17) and page 2 holds the last one.
        if ((page + 1) * PAGE_SIZE < entries.size) addRenderableWidget(NineSliceButton(x + w - 32, height - 60, 24, 16, Component.literal(">"), { page++; refresh() }))
    }

    /**
     * A page past the end yields an empty list rather than failing.
     */
    private fun pageOf(all: List<AuctionEntry>) = all.drop(page * PAGE_SIZE).take(PAGE_SIZE)

    /** The least bid the auction takes now: its start price before any bid, else the current price and a step. */
    private fun leastBid(e: AuctionEntry) = if (e.bidCount == 0) e.startingPrice else e.currentPrice + e.minIncrement

    /**
     * The field is prefilled with the least bid, e.g. current 500 with a step of 50 after some
     * bids gives 550, and a start price of 300 with no bids gives 300.
     */
    private fun openBidDialog(e: AuctionEntry) {
        bidding = e
        bidText = leastBid(e).toString()
        refresh()
    }

    private fun closeBidDialog() {
        bidding = null
        refresh()
    }

    /** The dialog's place: [DIALOG_W] by [DIALOG_H], centred. */
    private fun dialog() = DialogGeometry.of(width, height, DIALOG_W - DialogGeometry.PAD_W, DIALOG_H - DialogGeometry.TITLE_H - DialogGeometry.BOTTOM_H)
    private fun dialogX() = dialog().x
    private fun dialogY() = dialog().y

    /** The bid dialog: its background (through [AuctionBidDialogRenderable]), the amount, confirm and cancel. */
    private fun initBidDialog(e: AuctionEntry) {
        // Added first so the frame is drawn under the amount field.
        addRenderableOnly(AuctionBidDialogRenderable(this))
        addRenderableWidget(EditBox(font, dialogX() + DIALOG_W - 92, dialogY() + 70, 80, 16, Component.translatable("cobblemarket.auction.bid_amount")).apply {
            // At most nine digits, so any typed value fits an Int.
            setFilter { it.length <= 9 && it.all(Char::isDigit) }
            value = bidText
            setResponder { bidText = it }
        })
        addRenderableWidget(NineSliceButton(dialogX() + 12, dialog().buttonY, 80, 20, Component.translatable("cobblemarket.auction.bid_confirm"), {
            // A blank amount is sent as 0; the server accepts or refuses the bid and answers
            // through onMarketResult.
            sendToServer(PlaceBidPayload(e.id, bidText.toIntOrNull() ?: 0))
            closeBidDialog()
        }))
        addRenderableWidget(NineSliceButton(dialogX() + DIALOG_W - 92, dialog().buttonY, 80, 20, Component.translatable("cobblemarket.auction.bid_cancel"),
            { closeBidDialog() }))
    }

    /** The bid dialog's frame: what is auctioned, its price now and the least bid it takes. */
    internal fun renderBidDialogBackground(context: GuiGraphics, delta: Float) {
        // Draws nothing when no bid is open.
        val e = bidding ?: return
        val x = dialogX()
        val y = dialogY()
        drawScreenDimMask(context, width, height)
        drawDialogFrame(context, dialog(), Component.translatable("cobblemarket.auction.bid_title"), font)
        context.drawString(font, TextUtil.truncateStyled(nameOf(e), DIALOG_W - 24), x + 12, y + 28, 0xFFFFFF)
        // Each auction's own stored currency is used for its amounts.
        val currency = MarketCurrency.fromStored(e.currency)
        context.drawString(font, Component.translatable("cobblemarket.auction.current_price").append(CurrencyService.amountText(e.currentPrice, currency)), x + 12, y + 42, 0xFFD700)
        context.drawString(font, Component.translatable("cobblemarket.auction.least_bid", CurrencyService.amountText(leastBid(e), currency)), x + 12, y + 56, 0xAAAAAA)
        // The label sits 4 px below the field's top at 70, lining up with the text inside it.
        context.drawString(font, Component.translatable("cobblemarket.auction.bid_amount"), x + 12, y + 74, 0xAAAAAA)
    }

    /** A Pokémon's species and level (a star when shiny), or an item's name and count. */
    private fun nameOf(e: AuctionEntry): Component =
        if (e.type == "ITEM") (iconStackOf(e.speciesLabel, e.displayNbt ?: e.itemNbt)?.hoverName ?: Component.literal(e.speciesLabel)).copy().append(" x${e.count}")
        else Component.translatable(e.speciesLabel).append(" ").append(Component.translatable("cobblemarket.gui.lv")).append("${e.level}").append(if (e.shiny) " ★" else "")

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
        val x = left()
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        // Before the first reply this shows loading; after it, an empty list shows the empty text.
        if (entries.isEmpty()) {
            context.drawCenteredString(font, Component.translatable(if (loaded) "cobblemarket.auction.empty" else "cobblemarket.gui.loading"), width / 2, LIST_TOP + 24, 0xAAAAAA)
        }
        val own = minecraft?.player?.uuid
        pageOf(sorted()).forEachIndexed { i, e ->
            val y = LIST_TOP + i * ROW_H
            // Each background is ROW_H − 2 = 26 px tall, leaving a 2 px gap between rows.
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x + 8, y, MarketPanelBackground.WIDTH - 16, ROW_H - 2, 0, 120)
            // Item auctions show an icon built from the display NBT when present, else the item
            // NBT, with the auction's count on it.
            if (e.type == "ITEM") iconStackOf(e.speciesLabel, e.displayNbt ?: e.itemNbt)?.copyWithCount(e.count)?.let { drawItemWithBar(context, it, x + 12, y + 6) }
            context.drawString(font, TextUtil.truncateStyled(nameOf(e), 130), x + 32, y + 3, 0xFFFFFF)
            context.drawString(font, Component.translatable("cobblemarket.auction.seller").append(e.sellerName), x + 32, y + 15, 0x888888)
            val currency = MarketCurrency.fromStored(e.currency)
            // Before any bid the start price is shown as "from"; after one, the current price is
            // shown.
            val price = if (e.bidCount > 0) CurrencyService.amountText(e.currentPrice, currency)
                else Component.translatable("cobblemarket.auction.from").append(CurrencyService.amountText(e.startingPrice, currency))
            context.drawString(font, price, x + 170, y + 3, 0xFFD700)
            // The remaining time and its colour both come from endsAt.
            context.drawString(font, RemainingTime.text(e.endsAt, "cobblemarket.auction.ending"), x + 170, y + 15, RemainingTime.color(e.endsAt))
            // The own-auction mark is checked first; the own != null check keeps a missing bidder
            // from matching a missing player and showing as leading.
            if (e.sellerUuid == own) context.drawString(font, Component.translatable("cobblemarket.auction.mine_mark"), x + 212, y + 15, 0x55FF55)
            else if (e.currentBidderUuid == own && own != null) context.drawString(font, Component.translatable("cobblemarket.auction.leading"), x + 212, y + 15, 0xFFDD66)
        }
        status?.let { context.drawCenteredString(font, TextUtil.truncateStyled(it, MarketPanelBackground.WIDTH - 16), width / 2, height - 40, 0xFFFFFF) }
    }

    /**
     * Eight rows of 28 px from y 52 end at y 276, above the paging buttons placed from the bottom.
     */
    private companion object {
        const val PAGE_SIZE = 8
        const val LIST_TOP = 52
        const val ROW_H = 28
        const val DIALOG_W = 220
        const val DIALOG_H = 130
    }
}

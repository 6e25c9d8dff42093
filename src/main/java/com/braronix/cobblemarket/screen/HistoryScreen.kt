/*
 * Shows a list of trade history rows that arrive from the server. When the screen is shown,
 * added() sends one request: a shop-history request when viewingShopShop is set, otherwise a
 * personal or all-players request chosen by isAdmin. The reply reaches onHistory, which replaces
 * entries, marks the screen loaded and resets scroll. render draws a loading or empty hint until
 * there are entries. After that it draws a window of rows starting at scroll, sized by visibleRows
 * to the screen height.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.HistoryDataPayload
import com.braronix.cobblemarket.network.HistoryEntry
import com.braronix.cobblemarket.network.RequestHistoryPayload
import com.braronix.cobblemarket.network.RequestShopHistoryPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.TextUtil
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The trade history, newest first: the player's own ([isAdmin]: everyone's), or, with [viewingShopShop], the
 * sales of shop [viewingShopId] (its claims in [claimMode], its rolls when [isGacha]) titled [viewingShopTitle].
 * Back leads to [underlying], else the market entry.
 */
class HistoryScreen(
    private val isAdmin: Boolean = false,
    private val viewingShopShop: Boolean = false,
    private val viewingShopId: String = "",
    private val claimMode: Boolean = false,
    private val isGacha: Boolean = false,
    private val viewingShopTitle: Component? = null,
    private val underlying: Screen? = null,
) : Screen(viewingShopTitle ?: Component.translatable(if (isAdmin) "cobblemarket.entry.all_history" else "cobblemarket.entry.history")) {
    /**
     * Replaced as a whole by onHistory; rows are drawn in the order the payload gives them.
     */
    private var entries: List<HistoryEntry> = emptyList()
    /**
     * With no entries, this picks the hint: false shows the loading text and true shows the empty
     * text, so a reply with no rows is not mistaken for one still on its way.
     */
    private var loaded = false
    /**
     * Index of the first drawn entry, kept between 0 and entries.size - visibleRows() by
     * mouseScrolled.
     */
    private var scroll = 0

    private fun left() = MarketPanelBackground.left(width)
    /**
     * Rows that fit between LIST_TOP and a 48-pixel bottom margin, never fewer than 1; e.g. height
     * 240 gives (240 - 48 - 36) / 22 = 7.
     */
    private fun visibleRows() = ((height - 48 - LIST_TOP) / ROW_H).coerceAtLeast(1)

    /**
     * Called with the server's reply; resetting scroll stops an old offset from hiding rows of a
     * shorter new list.
     */
    fun onHistory(p: HistoryDataPayload) {
        entries = p.entries
        loaded = true
        scroll = 0
    }

    override fun added() {
        // Sent from added, which runs when the screen is set, not from init, which also runs on
        // every resize, so resizing does not request the history again.
        sendToServer(if (viewingShopShop) RequestShopHistoryPayload(viewingShopId, claimMode, isGacha) else RequestHistoryPayload(isAdmin))
    }

    override fun init() {
        super.init()
        addRenderableWidget(NineSliceButton(
            left() + MarketPanelBackground.WIDTH - 58, 12, 50, 16, Component.literal(""),
            { minecraft?.setScreen(underlying ?: MarketEntryScreen(true)) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
    }

    override fun isPauseScreen(): Boolean = false

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Positive verticalAmount (wheel up) lowers scroll toward the top of the list. With 10
        // entries and 7 visible rows the range is 0..3. toInt truncates, so a fractional delta
        // under 1 does not move the list.
        scroll = (scroll - verticalAmount.toInt()).coerceIn(0, (entries.size - visibleRows()).coerceAtLeast(0))
        return true
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // super.render draws the panel through renderBackground and the back button first, so the
        // text below is drawn over them.
        super.render(context, mouseX, mouseY, delta)
        val x = left()
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        if (entries.isEmpty()) {
            val hint = if (loaded) "cobblemarket.history.empty" else "cobblemarket.overview.loading"
            context.drawCenteredString(font, Component.translatable(hint), width / 2, LIST_TOP + 24, 0xAAAAAA)
            return
        }
        entries.drop(scroll).take(visibleRows()).forEachIndexed { i, e ->
            val y = LIST_TOP + i * ROW_H
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x + 8, y, MarketPanelBackground.WIDTH - 16, ROW_H, 0, 120)
            // The epoch-millisecond timestamp is shown in the client's own time zone, as month-day
            // hour:minute without a year.
            val time = Instant.ofEpochMilli(e.timestamp).atZone(ZoneId.systemDefault()).format(TIME_FORMAT)
            context.drawString(font, time, x + 12, y + 3, 0xAAAAAA)
            context.drawString(font, Component.translatable("cobblemarket.history.type.${e.type}"), x + 78, y + 3, 0xFFAA00)
            // The " xN" suffix is added only for counts above 1, so single items show their bare
            // name.
            val name = nameOf(e).copy().append(if (e.itemCount > 1) " x${e.itemCount}" else "")
            context.drawString(font, TextUtil.truncateStyled(name, 110), x + 130, y + 3, 0xFFFFFF)
            val price = CurrencyService.amountText(e.price, MarketCurrency.fromStored(e.currency))
            // Right-aligned: the text's pixel width is subtracted from a point 12 px inside the
            // panel's right edge.
            context.drawString(font, price, x + MarketPanelBackground.WIDTH - 12 - font.width(price), y + 3, 0xFFD700)
            val parties = listOfNotNull(
                e.buyerName.takeIf { it.isNotEmpty() }?.let { Component.translatable("cobblemarket.history.buyer", it) },
                e.sellerName.takeIf { it.isNotEmpty() }?.let { Component.translatable("cobblemarket.history.seller", it) },
            )
            // Buyer comes before seller, 140 px apart; when the buyer name is empty, the seller
            // moves into the first slot.
            parties.forEachIndexed { j, text -> context.drawString(font, text, x + 12 + j * 140, y + 12, 0x888888) }
        }
    }

    /** The item's name from its saved stack or id, else the species key (or photo name) as text. */
    private fun nameOf(e: HistoryEntry): Component =
        minecraft?.level?.registryAccess()?.let { ItemNameText.rarityColoredNameOfNbt(it, e.displayNbt) }
            ?: (if (e.category == "item") ItemNameText.rarityColoredNameById(e.species, e.itemRarity) else null)
            ?: Component.translatable(e.species)

    private companion object {
        const val LIST_TOP = 36
        const val ROW_H = 22
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    }
}

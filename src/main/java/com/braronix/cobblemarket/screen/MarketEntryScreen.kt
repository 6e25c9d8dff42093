package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.OakTips
import com.braronix.cobblemarket.client.PointsStateCache
import com.braronix.cobblemarket.client.api.EntryButtonApi
import com.braronix.cobblemarket.network.RequestBalancePayload
import com.braronix.cobblemarket.permission.RequestPermissionSnapshotPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The market's way in (`/market`): one button for each screen it opens, the one button slot another mod
 * may take ([EntryButtonApi]) and a tip of Professor Oak's ([OakTips]). Opening it asks for a fresh
 * permission snapshot, which also tells a banned player of the ban, and the player's balances. [isAdmin]:
 * opened by a player who may manage the market, or back from the screens it opens.
 */
class MarketEntryScreen(val isAdmin: Boolean = false) : Screen(Component.translatable("cobblemarket.entry.title")) {
    private var tip: String? = null

    private fun bgX() = width / 2 - BG_W / 2
    private fun bgY() = height / 2 - BG_H / 2

    override fun added() {
        sendToServer(RequestPermissionSnapshotPayload())
        sendToServer(RequestBalancePayload())
        EntryButtonApi.warnIfOverflow()
    }

    override fun init() {
        super.init()
        minecraft?.let { OakTips.load(it.resourceManager, it.options.languageCode) }
        if (tip == null) tip = OakTips.all().randomOrNull()
        val x = width / 2 - BTN_W / 2
        var y = bgY() + 48
        addRenderableWidget(NineSliceButton(x, y, BTN_W, BTN_H, Component.translatable("cobblemarket.entry.id_card"), { minecraft?.setScreen(IdCardScreen()) }))
        y += BTN_H + GAP
        addRenderableWidget(NineSliceButton(x, y, BTN_W, BTN_H, Component.translatable("cobblemarket.entry.history"), { minecraft?.setScreen(HistoryScreen()) }))
        // A row of buttons side by side, centred.
        val row = { parts: List<Pair<String, () -> Screen>> ->
            y += BTN_H + GAP
            parts.forEachIndexed { i, (key, open) ->
                val px = width / 2 - (parts.size * (PART_W + GAP) - GAP) / 2 + i * (PART_W + GAP)
                addRenderableWidget(NineSliceButton(px, y, PART_W, BTN_H, Component.translatable(key), { minecraft?.setScreen(open()) }))
            }
        }
        // The bank, and the main points shop while points and the main shop are on.
        row(listOfNotNull(
            "cobblemarket.entry.bank" to { MeowthBankScreen() },
            ("cobblemarket.entry.points_shop" to { PointsMarketScreen() }).takeIf { PointsStateCache.enabled && PointsStateCache.mainShopEnabled },
        ))
        // The player market's parts side by side, each while the market and that part are open.
        row(if (!MarketStateCache.enabled) emptyList() else listOfNotNull(
            ("cobblemarket.entry.item_market" to { ItemMarketScreen() }).takeIf { MarketStateCache.itemMarketEnabled },
            ("cobblemarket.entry.auctions" to { AuctionScreen() }).takeIf { MarketStateCache.auctionEnabled },
            ("cobblemarket.entry.buy_orders" to { BuyOrderScreen() }).takeIf { MarketStateCache.buyOrderEnabled },
        ))
        if (ClientPermissionCache.canManage()) {
            y += BTN_H + GAP
            addRenderableWidget(NineSliceButton(x, y, BTN_W, BTN_H, Component.translatable("cobblemarket.op.title"), { minecraft?.setScreen(AdminScreen()) }))
        }
        // The upper texture button: the first registered one takes the only slot.
        EntryButtonApi.registered().firstOrNull()?.let { b ->
            addRenderableWidget(NineSliceButton(
                bgX() + BG_W - 30, bgY() + 8, 22, 22, Component.literal(""), { b.onClick() },
                iconLeft = b.icon, iconTexW = b.iconTexW, iconTexH = b.iconTexH, iconScale = b.iconScale, tooltip = b.tooltip,
            ))
        }
    }

    /** The permission snapshot came (it is asked for on open): the Admin button follows it. */
    fun refreshPermissionState() = rebuildWidgets()

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        context.blit(BACKGROUND, bgX(), bgY(), 0f, 0f, BG_W, BG_H, BG_W, BG_H)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(context, mouseX, mouseY, delta)
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), width / 2, bgY() + 20, 0xFFFFFF)
        tip?.let { context.drawCenteredString(font, TextUtil.truncateString(it, BG_W - 20), width / 2, bgY() + BG_H - 24, 0xAAAAAA) }
    }

    private companion object {
        val BACKGROUND: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_entry_background.png")
        const val BG_W = 256
        const val BG_H = 213
        const val BTN_W = 160
        const val PART_W = 76
        const val BTN_H = 20
        const val GAP = 6
    }
}

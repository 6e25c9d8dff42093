package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.network.RequestServerConfigPayload
import com.braronix.cobblemarket.network.SaveServerConfigPayload
import com.braronix.cobblemarket.network.ServerConfigDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The server owner's settings (opened from [AdminScreen]): the settings no sub-screen edits, one a row, the
 * ID-card background's name and the share cooldown as text, the photo, photo-capture, teleport and hover-stats
 * switches as toggles. Save sends every setting ([latest] with these rows) and stays; Cancel goes back to the
 * hub, dropping what was not saved.
 */
class ServerConfigScreen : Screen(Component.translatable("cobblemarket.op.server_config")) {
    /** Edits not saved yet, by setting; a setting with none shows [latest]'s value. */
    private val texts = LinkedHashMap<String, String>()
    private val toggles = LinkedHashMap<String, Boolean>()
    private var savedToastUntil = 0L

    private val dialogW get() = minOf(360, (width - 40).coerceAtLeast(200))
    private fun dialogH() = 30 + (TEXT_DEFS.size + TOGGLE_DEFS.size) * ROW_H + 45
    private fun dialogX() = width / 2 - dialogW / 2
    private fun dialogY() = height / 2 - dialogH() / 2
    private fun rowY(row: Int) = dialogY() + 30 + row * ROW_H

    override fun added() = sendToServer(RequestServerConfigPayload())

    /** Fresh settings from the server (its answer to a request or a save): unsaved edits give way to them. */
    fun refreshFrom(p: ServerConfigDataPayload) {
        texts.clear()
        toggles.clear()
        rebuildWidgets()
    }

    private fun text(key: String): String = texts[key] ?: latest?.let {
        if (key == "idCardBackground") it.idCardBackground else it.shareCooldownSeconds.toString()
    } ?: ""

    private fun toggle(key: String): Boolean = toggles[key] ?: latest?.let {
        when (key) {
            "photoEnabled" -> it.photoEnabled
            "photoCaptureEnabled" -> it.photoCaptureEnabled
            "teleportEnabled" -> it.teleportEnabled
            else -> it.hoverStatsChart
        }
    } ?: false

    override fun init() {
        super.init()
        val dx = dialogX()
        TEXT_DEFS.forEachIndexed { row, (labelKey, key) ->
            val w = ConfigFieldLayout.configFieldWidth(font, dialogW, key, labelKey)
            addRenderableWidget(EditBox(font, ConfigFieldLayout.configFieldX(font, dx, dialogW, key, labelKey), rowY(row) + 3, w, 16, Component.translatable(labelKey)).apply {
                setMaxLength(if (key == "idCardBackground") 128 else 10)
                if (key != "idCardBackground") setFilter { s -> s.all { it.isDigit() } }
                value = text(key)
                setResponder { texts[key] = it }
            })
        }
        TOGGLE_DEFS.forEachIndexed { i, (_, key) ->
            addRenderableWidget(NineSliceButton(dx + dialogW - 32, rowY(TEXT_DEFS.size + i), 22, 22, Component.literal(""), {
                toggles[key] = !toggle(key)
                rebuildWidgets()
            }, iconLeft = switchIcon(toggle(key)), iconTexW = 48, iconTexH = 48, iconScale = 0.375f))
        }
        val sy = dialogY() + dialogH() - 30
        addRenderableWidget(NineSliceButton(width / 2 - 62, sy, 60, 20, Component.translatable("cobblemarket.op.scfg_save"), { save() }))
        addRenderableWidget(NineSliceButton(width / 2 + 2, sy, 60, 20, Component.translatable("cobblemarket.op.scfg_cancel"), { minecraft?.setScreen(AdminScreen()) }))
    }

    private fun switchIcon(on: Boolean) = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/switch_icon_${if (on) "on" else "off"}.png")

    /** Sends every setting: the server's last values with this screen's rows; nothing before the settings came. */
    private fun save() {
        val p = latest ?: return
        sendToServer(serverConfigPayloadBase(p).copy(
            idCardBackground = text("idCardBackground").trim(),
            shareCooldownSeconds = text("shareCooldownSeconds").toIntOrNull() ?: p.shareCooldownSeconds,
            photoEnabled = toggle("photoEnabled"),
            photoCaptureEnabled = toggle("photoCaptureEnabled"),
            teleportEnabled = toggle("teleportEnabled"),
            hoverStatsChart = toggle("hoverStatsChart"),
        ))
        savedToastUntil = System.currentTimeMillis() + 1500
    }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX(), dialogY(), dialogW, dialogH(), 0, 40)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(context, mouseX, mouseY, delta)
        val dx = dialogX()
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, dialogY() + 12, 0xFFFFFF)
        TEXT_DEFS.forEachIndexed { row, (labelKey, key) ->
            context.drawString(font, TextUtil.truncateStyled(CardNames.label(labelKey), ConfigFieldLayout.configLabelWidth(font, dialogW, key, labelKey)),
                dx + 10, rowY(row) + 7, 0xFFFFFF)
        }
        TOGGLE_DEFS.forEachIndexed { i, (labelKey, _) -> context.drawString(font, CardNames.label(labelKey), dx + 10, rowY(TEXT_DEFS.size + i) + 7, 0xFFFFFF) }
        val hint = if (System.currentTimeMillis() < savedToastUntil) "cobblemarket.op.scfg_saved" else "cobblemarket.op.scfg_hint"
        context.drawCenteredString(font, Component.translatable(hint), width / 2, dialogY() + dialogH() - 42, 0xAAAAAA)
    }

    companion object {
        /** The last settings the server sent (its client route sets them). */
        var latest: ServerConfigDataPayload? = null

        private const val ROW_H = 24
        private val TEXT_DEFS = listOf(
            "cobblemarket.op.scfg_id_card_bg" to "idCardBackground",
            "cobblemarket.op.scfg_share_cooldown" to "shareCooldownSeconds",
        )
        private val TOGGLE_DEFS = listOf(
            "cobblemarket.op.scfg_photo_enabled" to "photoEnabled",
            "cobblemarket.op.scfg_photo_capture_enabled" to "photoCaptureEnabled",
            "cobblemarket.op.scfg_teleport_enabled" to "teleportEnabled",
            "cobblemarket.op.scfg_hover_stats_chart" to "hoverStatsChart",
        )
    }
}

/** A save of every setting as [p] holds it, for a screen to change the ones it edits. */
fun serverConfigPayloadBase(p: ServerConfigDataPayload) = SaveServerConfigPayload(
    pokemonFee = p.pokemonFee, itemFee = p.itemFee, maxPokemonListings = p.maxPokemonListings, maxItemListings = p.maxItemListings,
    listingDays = p.listingDays, pendingDays = p.pendingDays, auctionFee = p.auctionFee, auctionMinBid = p.auctionMinBid,
    antiSnipe = p.antiSnipe, maxAuctions = p.maxAuctions, buyOrderFee = p.buyOrderFee, buyOrderExpiry = p.buyOrderExpiry,
    maxBuyOrders = p.maxBuyOrders, eggTrading = p.eggTrading, auctionDurations = p.auctionDurations, idCardBackground = p.idCardBackground,
    financeEnabled = p.financeEnabled, cashLoanEnabled = p.cashLoanEnabled, consumerLoanEnabled = p.consumerLoanEnabled, loanPlans = p.loanPlans,
    creditRecent30 = p.creditRecent30, creditHistory = p.creditHistory, creditDebt = p.creditDebt, creditCooldown = p.creditCooldown,
    dailyDepositRate = p.dailyDepositRate, tradePairWindowDays = p.tradePairWindowDays, tradePairMaxTrades = p.tradePairMaxTrades,
    purpleCardCount = p.purpleCardCount, purpleCardCreditLimit = p.purpleCardCreditLimit, purpleCardSelfApply = p.purpleCardSelfApply,
    purpleCardApplyAsset = p.purpleCardApplyAsset, purpleCardApplyVolume = p.purpleCardApplyVolume, purpleCardApplyCredit = p.purpleCardApplyCredit,
    purpleCardApplyDeposit = p.purpleCardApplyDeposit, purpleCardApplyNoOverdue = p.purpleCardApplyNoOverdue, purpleCardApplySeen = p.purpleCardApplySeen,
    purpleCardApplyDex = p.purpleCardApplyDex, purpleCardApplyFee = p.purpleCardApplyFee, purpleCardRedoFee = p.purpleCardRedoFee,
    purpleCardFeeDiscount = p.purpleCardFeeDiscount, purpleCardShopDiscount = p.purpleCardShopDiscount, blackCardCount = p.blackCardCount,
    blackCardCreditLimit = p.blackCardCreditLimit, blackCardSelfApply = p.blackCardSelfApply, blackCardApplyAsset = p.blackCardApplyAsset,
    blackCardApplyVolume = p.blackCardApplyVolume, blackCardApplyDeposit = p.blackCardApplyDeposit, blackCardApplyNoOverdue = p.blackCardApplyNoOverdue,
    blackCardApplySeen = p.blackCardApplySeen, blackCardApplyDex = p.blackCardApplyDex, blackCardApplyFee = p.blackCardApplyFee,
    blackCardRedoFee = p.blackCardRedoFee, blackCardFeeDiscount = p.blackCardFeeDiscount, blackCardShopDiscount = p.blackCardShopDiscount,
    creditMin = p.creditMin, creditMax = p.creditMax, autoRepayMinBalance = p.autoRepayMinBalance, ipDebtLimit = p.ipDebtLimit,
    overdueFeeDouble = p.overdueFeeDouble, overdueFreeze = p.overdueFreeze, overdueBadDebt = p.overdueBadDebt,
    shareCooldownSeconds = p.shareCooldownSeconds, pokemonMarketEnabled = p.pokemonMarketEnabled, itemMarketEnabled = p.itemMarketEnabled,
    auctionEnabled = p.auctionEnabled, auctionPokemonEnabled = p.auctionPokemonEnabled, auctionItemEnabled = p.auctionItemEnabled,
    buyOrderEnabled = p.buyOrderEnabled, buyOrderPokemonEnabled = p.buyOrderPokemonEnabled, buyOrderItemEnabled = p.buyOrderItemEnabled,
    hoverStatsChart = p.hoverStatsChart, photoEnabled = p.photoEnabled, photoCaptureEnabled = p.photoCaptureEnabled, teleportEnabled = p.teleportEnabled,
)

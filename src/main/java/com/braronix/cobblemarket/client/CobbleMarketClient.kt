/*
 * Wires the client side at start-up. init loads the client config, registers the two key mappings
 * and every server-to-client receiver, the HUD and overlay renderers, the screen and input hooks,
 * and the tick, join and disconnect callbacks. An incoming payload either updates a client cache,
 * starts a sound or animation, or goes to the open screen through onScreen, which finds a public
 * method of a given name by reflection; if the open screen has no such handler, the payload is
 * dropped. Market results follow their own chain in onMarketResult and end, by default, in a chat
 * line and sound.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.AuctionDurationsPayload
import com.braronix.cobblemarket.network.AuctionEventPayload
import com.braronix.cobblemarket.network.AuctionListDataPayload
import com.braronix.cobblemarket.network.AuctionSettleSoundPayload
import com.braronix.cobblemarket.network.AuctionWarnSoundPayload
import com.braronix.cobblemarket.network.BalanceDataPayload
import com.braronix.cobblemarket.network.BanChangesPayload
import com.braronix.cobblemarket.network.BanListPayload
import com.braronix.cobblemarket.network.BlackCardApplyInfoPayload
import com.braronix.cobblemarket.network.BuyOrderEventPayload
import com.braronix.cobblemarket.network.BuyOrderListDataPayload
import com.braronix.cobblemarket.network.CardApplyBlockListPayload
import com.braronix.cobblemarket.network.CardCelebrationPayload
import com.braronix.cobblemarket.network.CardHolderBoardPayload
import com.braronix.cobblemarket.network.CardHolderListPayload
import com.braronix.cobblemarket.network.ClaimCustomShopResultPayload
import com.braronix.cobblemarket.network.CreditAdjustListPayload
import com.braronix.cobblemarket.network.CreditLookupPayload
import com.braronix.cobblemarket.network.CreditRankPayload
import com.braronix.cobblemarket.network.CustomShopAdminListPayload
import com.braronix.cobblemarket.network.CustomShopClaimStatusPayload
import com.braronix.cobblemarket.network.CustomShopCooldownStatusPayload
import com.braronix.cobblemarket.network.DepositInfoPayload
import com.braronix.cobblemarket.network.FinanceChangesPayload
import com.braronix.cobblemarket.network.FinanceStatsPayload
import com.braronix.cobblemarket.network.GachaLabelsPayload
import com.braronix.cobblemarket.network.GachaRollResultPayload
import com.braronix.cobblemarket.network.GachaTiersPayload
import com.braronix.cobblemarket.network.HistoryDataPayload
import com.braronix.cobblemarket.network.IdCardBackgroundPayload
import com.braronix.cobblemarket.network.IdCardDataPayload
import com.braronix.cobblemarket.network.ItemBlacklistDataPayload
import com.braronix.cobblemarket.network.ItemCelebrationPayload
import com.braronix.cobblemarket.network.ItemMarketDataPayload
import com.braronix.cobblemarket.network.ItemPriceLimitDataPayload
import com.braronix.cobblemarket.network.ItemReturnDataPayload
import com.braronix.cobblemarket.network.LoanBlockListPayload
import com.braronix.cobblemarket.network.LoanHistoryDataPayload
import com.braronix.cobblemarket.network.MarketDataPayload
import com.braronix.cobblemarket.network.MarketNoticePayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.MarketStatePayload
import com.braronix.cobblemarket.network.MyPokemonListPayload
import com.braronix.cobblemarket.network.ObjectPreviewPayload
import com.braronix.cobblemarket.network.OpenCustomShopPayload
import com.braronix.cobblemarket.network.OpenMarketPayload
import com.braronix.cobblemarket.network.PayQrImagePayload
import com.braronix.cobblemarket.network.PeekActivePayload
import com.braronix.cobblemarket.network.PeekTargetsPayload
import com.braronix.cobblemarket.network.PendingReturnsPayload
import com.braronix.cobblemarket.network.PhotoDataPayload
import com.braronix.cobblemarket.network.PhotoTipsPayload
import com.braronix.cobblemarket.network.PlaySoundPayload
import com.braronix.cobblemarket.network.PlayerFacePayload
import com.braronix.cobblemarket.network.PlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.PlayerOverviewPayload
import com.braronix.cobblemarket.network.PointCodesCreatedPayload
import com.braronix.cobblemarket.network.PointCodesPayload
import com.braronix.cobblemarket.network.PointMarketItemsPayload
import com.braronix.cobblemarket.network.PointMarketSearchPayload
import com.braronix.cobblemarket.network.PointOrdersPayload
import com.braronix.cobblemarket.network.PointRecordsPayload
import com.braronix.cobblemarket.network.PointsConfigPayload
import com.braronix.cobblemarket.network.PointsShopInfoPayload
import com.braronix.cobblemarket.network.PointsStatusPayload
import com.braronix.cobblemarket.network.PokemonBlacklistDataPayload
import com.braronix.cobblemarket.network.PokemonCelebrationPayload
import com.braronix.cobblemarket.network.PokemonPriceLimitDataPayload
import com.braronix.cobblemarket.network.PokemonReturnDataPayload
import com.braronix.cobblemarket.network.PurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RepayListDataPayload
import com.braronix.cobblemarket.network.RequestBalancePayload
import com.braronix.cobblemarket.network.ServerConfigDataPayload
import com.braronix.cobblemarket.network.ShopCardDiscountPayload
import com.braronix.cobblemarket.network.ShopEditLockPayload
import com.braronix.cobblemarket.network.ShopSnapshotsPayload
import com.braronix.cobblemarket.network.SpeciesFeatureAspectsPayload
import com.braronix.cobblemarket.network.SpeciesMovesPayload
import com.braronix.cobblemarket.network.SpeciesRestPayload
import com.braronix.cobblemarket.network.StopPeekPayload
import com.braronix.cobblemarket.network.TeleportApplicationsPayload
import com.braronix.cobblemarket.network.TeleportDataPayload
import com.braronix.cobblemarket.network.TeleportIconPayload
import com.braronix.cobblemarket.network.TeleportSaveResultPayload
import com.braronix.cobblemarket.network.TierIconPayload
import com.braronix.cobblemarket.permission.PermissionAuditPayload
import com.braronix.cobblemarket.permission.PermissionListDataPayload
import com.braronix.cobblemarket.permission.PermissionSnapshotPayload
import com.braronix.cobblemarket.platform.ScreenPointer
import com.braronix.cobblemarket.platform.onClientDisconnect
import com.braronix.cobblemarket.platform.onClientJoin
import com.braronix.cobblemarket.platform.onClientTick
import com.braronix.cobblemarket.platform.onMouseButton
import com.braronix.cobblemarket.platform.onRenderNameTag
import com.braronix.cobblemarket.platform.onScreenInit
import com.braronix.cobblemarket.platform.onScreenKey
import com.braronix.cobblemarket.platform.onScreenPointer
import com.braronix.cobblemarket.platform.onScreenRender
import com.braronix.cobblemarket.platform.registerHudRender
import com.braronix.cobblemarket.platform.registerKeyMapping
import com.braronix.cobblemarket.platform.registerS2CReceiver
import com.braronix.cobblemarket.platform.registerScreenOverlay
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.screen.GachaShopScreen
import com.braronix.cobblemarket.screen.MarketEntryScreen
import com.braronix.cobblemarket.screen.PointsMarketScreen
import com.braronix.cobblemarket.screen.QuickShowcaseScreen
import com.braronix.cobblemarket.screen.ServerConfigScreen
import com.braronix.cobblemarket.screen.TeleportScreen
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.ChatFormatting
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The client's entry: the loader calls [init] once on the client. */
object CobbleMarketClient {
    /**
     * Client logger, separate from the server's "cobblemarket" one; ClientConfig logs its save
     * failures here.
     */
    val LOGGER: Logger = LoggerFactory.getLogger("cobblemarket-client")

    private const val CATEGORY = "key.categories.cobblemarket"
    /**
     * Defaults to V, in the mod's own key category; its presses and held state are read on each
     * tick in tickQuickShowcaseKey.
     */
    val quickShowcaseKey = KeyMapping("key.cobblemarket.quick_showcase", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY)
    /**
     * Defaults to X; a press during an active peek asks the server to stop it.
     */
    val peekExitKey = KeyMapping("key.cobblemarket.peek_exit", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, CATEGORY)

    /** Set by the ID card screen before it shares the card; the next market result answers that share. */
    var pendingIdCardShare = false

    /**
     * The client config is loaded first, so everything registered after it, and the first tick,
     * sees the saved settings.
     */
    fun init() {
        ClientConfig.load()
        registerKeyMapping(quickShowcaseKey)
        registerKeyMapping(peekExitKey)
        registerReceivers()
        MarketNoticeHud.register()
        PokemonCelebrationAnimation.register()
        ItemCelebrationAnimation.register()
        ItemClaimFlyAnimation.register()
        // The card celebration draws on the HUD only while no screen is open; above an open screen
        // the overlay in registerScreenHooks draws it.
        CardCelebrationAnimation.register()
        registerHudRender { context, _ -> PeekHud.render(context) }
        registerScreenHooks()
        onClientTick { tick(it) }
        // Each join asks the server for the balance, which comes back as BalanceDataPayload into
        // BalanceCache.
        onClientJoin { sendToServer(RequestBalancePayload()) }
        // Clears per-connection state so the next server starts from empty caches.
        onClientDisconnect { resetCaches() }
    }

    /** The hooks on screens and input: GuiScale, the chat previews and tip bar, overlays above a screen, the peek HUD's buttons, name tags. */
    private fun registerScreenHooks() {
        // The mod's own screens at their own scale: their size as they lay out, their drawing and the pointer (GuiScale).
        onScreenInit { s ->
            if (GuiScale.isTarget(s)) {
                // The mod's screens get GuiScale's virtual width and height, so they lay out their
                // widgets in that space rather than in the window's scaled size.
                s.width = GuiScale.widthFor(s, s.width)
                s.height = GuiScale.heightFor(s, s.height)
            }
        }
        // At factor 1 the hook returns false and leaves the screen to its normal drawing;
        // otherwise it draws the screen itself under GuiScale's transform, with the mouse
        // converted to virtual coordinates, and returns true.
        onScreenRender { s, context, x, y, delta ->
            if (GuiScale.factorFor(s) == 1f) return@onScreenRender false
            GuiScale.pushTransform(context, s)
            // The pop sits in finally so the pushed transform is removed even when the screen's
            // render throws.
            try { s.render(context, GuiScale.toVirtual(x, s), GuiScale.toVirtual(y, s), delta) } finally { GuiScale.popTransform(context) }
            true
        }
        // A press on the chat screen goes to the photo tip first. If the tip takes the click, the
        // hook returns true at once; otherwise the object preview sees the click and handling goes
        // on to the scaling step.
        onScreenPointer { p ->
            if (p.screen is ChatScreen && p.kind == ScreenPointer.Kind.PRESS) {
                if (ChatPhotoTip.handleMouseClick(p.x, p.y)) return@onScreenPointer true
                ChatObjectPreview.onMouseClick()
            }
            // Pointer events on a scaled screen are passed on with virtual coordinates and the
            // factor; at factor 1 the hook returns false.
            val factor = GuiScale.factorFor(p.screen)
            if (factor == 1f) return@onScreenPointer false
            // Coordinates are cut to whole pixels before conversion, so a pointer at 100.7 is
            // converted as 100.
            p.deliver(GuiScale.toVirtual(p.x.toInt(), p.screen).toDouble(), GuiScale.toVirtual(p.y.toInt(), p.screen).toDouble(), factor.toDouble())
            true
        }
        // Keys reach the photo tip only while the chat screen is open.
        onScreenKey { s, key -> s is ChatScreen && ChatPhotoTip.handleKey(key) }
        // Above the open screen: the chat previews, the celebrations and claimed items in flight, then the cursor.
        registerScreenOverlay { s, context, x, y, delta ->
            ChatObjectPreview.render(context, x, y)
            PokemonCelebrationAnimation.renderOverlay(context, delta)
            ItemCelebrationAnimation.renderOverlay(context, delta)
            ItemClaimFlyAnimation.renderOverlay(context, delta)
            CardCelebrationAnimation.renderOverlay(context, delta)
            CustomCursor.render(context, x, y, s)
        }
        // With no screen open, the chat previews are left and the cursor this mod hid comes back.
        registerHudRender { context, _ ->
            if (Minecraft.getInstance().screen == null) {
                // Without a screen there is no pointer position to pass, so 0, 0 is given in its
                // place.
                ChatObjectPreview.render(context, 0, 0)
                CustomCursor.render(context, 0, 0, null)
            }
        }
        onMouseButton { button, action ->
            val mc = Minecraft.getInstance()
            // Converts the mouse from window pixels to GUI-scaled units: with the mouse at x 960
            // in a window 1920 wide whose GUI-scaled width is 480, PeekHud gets x 240.
            PeekHud.handleMouseClick(
                mc.mouseHandler.xpos() * mc.window.guiScaledWidth / mc.window.screenWidth,
                mc.mouseHandler.ypos() * mc.window.guiScaledHeight / mc.window.screenHeight, button, action,
            )
        }
        // Name tags are drawn only while IdCardRenderState.suppressNameTags is false.
        onRenderNameTag { !IdCardRenderState.suppressNameTags }
    }

    /**
     * Each receiver is keyed by a payload ID and its codec. Each handler writes a cache, starts a
     * sound or animation, or passes the payload to the open screen through onScreen, and a few do
     * more than one of these.
     */
    private fun registerReceivers() {
        // Market results go through onMarketResult, which picks between a pending share, the open
        // screen, the photo tip and chat.
        registerS2CReceiver(MarketResultPayload.ID, MarketResultPayload.CODEC) { onMarketResult(it) }
        // The count is cached in every case. The chat lines appear only when the payload is not
        // silent: one when items wait to be claimed, another when there is a balance to claim.
        registerS2CReceiver(PendingReturnsPayload.ID, PendingReturnsPayload.CODEC) { p ->
            MarketStateCache.pendingReturns = p.count
            // Unless silent, the player is told what waits to be claimed.
            val player = Minecraft.getInstance().player
            if (!p.silent && p.count > 0) player?.displayClientMessage(Component.translatable("cobblemarket.market.pending_returns", p.count).withStyle(ChatFormatting.YELLOW), false)
            if (!p.silent && p.hasBalance) player?.displayClientMessage(Component.translatable("cobblemarket.market.pending_balance").withStyle(ChatFormatting.YELLOW), false)
        }
        // Copies every market switch into MarketStateCache, then lets an open screen that has
        // updateMarketSwitchIcon refresh itself.
        registerS2CReceiver(MarketStatePayload.ID, MarketStatePayload.CODEC) { p ->
            MarketStateCache.enabled = p.enabled
            MarketStateCache.pokemonMarketEnabled = p.pokemonMarketEnabled
            MarketStateCache.itemMarketEnabled = p.itemMarketEnabled
            MarketStateCache.auctionEnabled = p.auctionEnabled
            MarketStateCache.auctionPokemonEnabled = p.auctionPokemonEnabled
            MarketStateCache.auctionItemEnabled = p.auctionItemEnabled
            MarketStateCache.buyOrderEnabled = p.buyOrderEnabled
            MarketStateCache.buyOrderPokemonEnabled = p.buyOrderPokemonEnabled
            MarketStateCache.buyOrderItemEnabled = p.buyOrderItemEnabled
            MarketStateCache.hoverStatsChart = p.hoverStatsChart
            MarketStateCache.photoEnabled = p.photoEnabled
            MarketStateCache.photoCaptureEnabled = p.photoCaptureEnabled
            MarketStateCache.teleportEnabled = p.teleportEnabled
            onScreen("updateMarketSwitchIcon")
        }
        // The permission cache is updated first, so refreshPermissionState on the open screen
        // reads the new values.
        registerS2CReceiver(PermissionSnapshotPayload.ID, PermissionSnapshotPayload.CODEC) { p ->
            ClientPermissionCache.update(p.nodes, p.owner, p.canManage, p.ownerListEmpty)
            onScreen("refreshPermissionState")
        }
        registerS2CReceiver(PlaySoundPayload.ID, PlaySoundPayload.CODEC) { p ->
            playUiSound(modSound(p.soundId))
        }
        // The notice is always queued on the HUD; only its sound depends on the marketNotice
        // setting.
        registerS2CReceiver(MarketNoticePayload.ID, MarketNoticePayload.CODEC) { p ->
            MarketNoticeHud.push(p)
            if (ClientConfig.marketNotice) {
                playUiSound(modSound(MarketNoticeHud.SOUND_ID))
            }
        }
        registerS2CReceiver(PokemonCelebrationPayload.ID, PokemonCelebrationPayload.CODEC) { p ->
            PokemonCelebrationAnimation.trigger(p.speciesId, p.aspects, p.shiny, p.source, p.heldItemNbt, p.heldItemVisible)
        }
        registerS2CReceiver(ItemCelebrationPayload.ID, ItemCelebrationPayload.CODEC) { ItemCelebrationAnimation.trigger(it.itemNbt, it.count, it.source) }
        // The celebration starts from the point set by setPendingStart if that was recorded within
        // the last ten seconds, else from the screen centre.
        registerS2CReceiver(CardCelebrationPayload.ID, CardCelebrationPayload.CODEC) { CardCelebrationAnimation.trigger(it.kind) }
        registerS2CReceiver(ClaimCustomShopResultPayload.ID, ClaimCustomShopResultPayload.CODEC) { ItemClaimFlyAnimation.onClaimed(it.shopId, it.claimed) }
        registerS2CReceiver(PeekActivePayload.ID, PeekActivePayload.CODEC) { PeekHud.updateFromServer(it.active, it.targetUuid) }
        // The list is cached before the screen is told, so onListData can read it from the cache.
        registerS2CReceiver(CustomShopAdminListPayload.ID, CustomShopAdminListPayload.CODEC) {
            CustomShopAdminCache.accept(it)
            onScreen("onListData")
        }
        registerS2CReceiver(CustomShopClaimStatusPayload.ID, CustomShopClaimStatusPayload.CODEC) { CustomShopClaimCache.accept(it) }
        registerS2CReceiver(CustomShopCooldownStatusPayload.ID, CustomShopCooldownStatusPayload.CODEC) { CustomShopCooldownCache.accept(it) }
        registerS2CReceiver(ShopCardDiscountPayload.ID, ShopCardDiscountPayload.CODEC) { ShopCardDiscountCache.accept(it) }
        registerS2CReceiver(IdCardDataPayload.ID, IdCardDataPayload.CODEC) { IdCardDataCache.accept(it.row) }
        registerS2CReceiver(PlayerOverviewPayload.ID, PlayerOverviewPayload.CODEC) { PlayerOverviewCache.accept(it.rows) }
        registerS2CReceiver(PhotoTipsPayload.ID, PhotoTipsPayload.CODEC) { PhotoTipTotals.onData(it) }
        registerS2CReceiver(SpeciesRestPayload.ID, SpeciesRestPayload.CODEC) { ClientRestCache.update(it.entries) }
        registerS2CReceiver(IdCardBackgroundPayload.ID, IdCardBackgroundPayload.CODEC) { IdCardBackgroundTexture.accept(it.version, it.bytes) }
        // An empty image marks the QR as unavailable instead of being taken as a texture; the
        // screen is told in both cases.
        registerS2CReceiver(PayQrImagePayload.ID, PayQrImagePayload.CODEC) { p ->
            if (p.bytes.isEmpty()) PayQrTexture.markUnavailable() else PayQrTexture.accept(p.bytes)
            onScreen("onQrImage")
        }
        registerS2CReceiver(ObjectPreviewPayload.ID, ObjectPreviewPayload.CODEC) { ChatObjectPreview.onData(it) }
        registerS2CReceiver(PhotoDataPayload.ID, PhotoDataPayload.CODEC) { ChatObjectPreview.onPhotoData(it) }
        // Peek targets are used only while the quick showcase screen is open and are dropped
        // otherwise.
        registerS2CReceiver(PeekTargetsPayload.ID, PeekTargetsPayload.CODEC) { (Minecraft.getInstance().screen as? QuickShowcaseScreen)?.onPeekTargets(it) }
        registerS2CReceiver(TeleportDataPayload.ID, TeleportDataPayload.CODEC) { TeleportDataCache.accept(it) }
        registerS2CReceiver(TeleportApplicationsPayload.ID, TeleportApplicationsPayload.CODEC) { TeleportDataCache.acceptApplications(it) }
        // Save results likewise reach only an open TeleportScreen.
        registerS2CReceiver(TeleportSaveResultPayload.ID, TeleportSaveResultPayload.CODEC) { (Minecraft.getInstance().screen as? TeleportScreen)?.onSaveResult(it) }
        registerS2CReceiver(TeleportIconPayload.ID, TeleportIconPayload.CODEC) { TeleportIconTextures.accept(it.fileName, it.bytes) }
        registerS2CReceiver(TierIconPayload.ID, TierIconPayload.CODEC) { TierIconTextures.accept(it.fileName, it.bytes) }
        registerS2CReceiver(PlayerFacePayload.ID, PlayerFacePayload.CODEC) { PlayerFaceCache.onFace(it.uuid, it.face) }
        registerS2CReceiver(PointsStatusPayload.ID, PointsStatusPayload.CODEC) { p ->
            PointsStateCache.enabled = p.enabled
            PointsStateCache.marketEnabled = p.marketEnabled
            PointsStateCache.mainShopEnabled = p.mainShopEnabled
        }
        registerS2CReceiver(PointsConfigPayload.ID, PointsConfigPayload.CODEC) { onScreen("onConfig", it) }
        // BalanceCache.update stamps changedAt on the first update and whenever either amount
        // changes, for the on-change balance HUD.
        registerS2CReceiver(BalanceDataPayload.ID, BalanceDataPayload.CODEC) { BalanceCache.update(it.balance, it.points, it.currencyName) }
        // Opens the market entry screen with canManage as the permission cache holds it when this
        // payload arrives.
        registerS2CReceiver(OpenMarketPayload.ID, OpenMarketPayload.CODEC) { Minecraft.getInstance().setScreen(MarketEntryScreen(ClientPermissionCache.canManage())) }
        registerS2CReceiver(HistoryDataPayload.ID, HistoryDataPayload.CODEC) { onScreen("onHistory", it) }
        registerS2CReceiver(ItemMarketDataPayload.ID, ItemMarketDataPayload.CODEC) { onScreen("onItemMarketData", it) }
        registerS2CReceiver(ItemReturnDataPayload.ID, ItemReturnDataPayload.CODEC) { onScreen("onItemReturnData", it) }
        registerS2CReceiver(PokemonReturnDataPayload.ID, PokemonReturnDataPayload.CODEC) { onScreen("onPokemonReturnData", it) }
        registerS2CReceiver(AuctionListDataPayload.ID, AuctionListDataPayload.CODEC) { onScreen("onAuctionList", it) }
        registerS2CReceiver(AuctionEventPayload.ID, AuctionEventPayload.CODEC) { onScreen("onAuctionEvent", it) }
        registerS2CReceiver(AuctionDurationsPayload.ID, AuctionDurationsPayload.CODEC) { onScreen("onAuctionDurations", it) }
        registerS2CReceiver(AuctionWarnSoundPayload.ID, AuctionWarnSoundPayload.CODEC) { playUiSound(modSound("auction_warn")) }
        registerS2CReceiver(AuctionSettleSoundPayload.ID, AuctionSettleSoundPayload.CODEC) { playUiSound(modSound("auction_settle")) }
        registerS2CReceiver(BuyOrderListDataPayload.ID, BuyOrderListDataPayload.CODEC) { onScreen("onBuyOrderList", it) }
        registerS2CReceiver(BuyOrderEventPayload.ID, BuyOrderEventPayload.CODEC) { onScreen("onBuyOrderEvent", it) }
        registerS2CReceiver(MyPokemonListPayload.ID, MyPokemonListPayload.CODEC) { onScreen("onMyPokemonList", it) }
        registerS2CReceiver(DepositInfoPayload.ID, DepositInfoPayload.CODEC) { onScreen("onDepositInfo", it) }
        registerS2CReceiver(RepayListDataPayload.ID, RepayListDataPayload.CODEC) { onScreen("onRepayList", it) }
        registerS2CReceiver(LoanHistoryDataPayload.ID, LoanHistoryDataPayload.CODEC) { onScreen("onLoanHistory", it) }
        registerS2CReceiver(CardHolderBoardPayload.ID, CardHolderBoardPayload.CODEC) { onScreen("onCardHolderBoard", it) }
        registerS2CReceiver(BlackCardApplyInfoPayload.ID, BlackCardApplyInfoPayload.CODEC) { onScreen("onBlackCardApplyInfo", it) }
        registerS2CReceiver(PurpleCardApplyInfoPayload.ID, PurpleCardApplyInfoPayload.CODEC) { onScreen("onApplyInfo", it) }
        registerS2CReceiver(LoanBlockListPayload.ID, LoanBlockListPayload.CODEC) { onScreen("onLoanBlocks", it) }
        registerS2CReceiver(CardHolderListPayload.ID, CardHolderListPayload.CODEC) { onScreen("onCardHolders", it) }
        registerS2CReceiver(CardApplyBlockListPayload.ID, CardApplyBlockListPayload.CODEC) { onScreen("onCardApplyBlocks", it) }
        registerS2CReceiver(CreditAdjustListPayload.ID, CreditAdjustListPayload.CODEC) { onScreen("onCreditRows", it) }
        registerS2CReceiver(CreditRankPayload.ID, CreditRankPayload.CODEC) { onScreen("onCreditRank", it) }
        registerS2CReceiver(CreditLookupPayload.ID, CreditLookupPayload.CODEC) { onScreen("onCreditLookup", it) }
        registerS2CReceiver(FinanceChangesPayload.ID, FinanceChangesPayload.CODEC) { onScreen("onFinanceChanges", it) }
        registerS2CReceiver(FinanceStatsPayload.ID, FinanceStatsPayload.CODEC) { onScreen("onFinanceStats", it) }
        registerS2CReceiver(PlayerNameSuggestionsPayload.ID, PlayerNameSuggestionsPayload.CODEC) { onScreen("onNameSuggestions", it) }
        // The records are stored, marked loaded and no longer pending before the screen is told,
        // so onRecords sees a finished state.
        registerS2CReceiver(PointRecordsPayload.ID, PointRecordsPayload.CODEC) { p ->
            PointsRecordCache.entries = p.entries
            PointsRecordCache.loaded = true
            PointsRecordCache.pending = false
            onScreen("onRecords")
        }
        // The points market, and the custom shops NPCs open.
        registerS2CReceiver(OpenCustomShopPayload.ID, OpenCustomShopPayload.CODEC) { openCustomShop(it) }
        registerS2CReceiver(PointMarketItemsPayload.ID, PointMarketItemsPayload.CODEC) { PointMarketCache.accept(it) }
        registerS2CReceiver(PointMarketSearchPayload.ID, PointMarketSearchPayload.CODEC) { onScreen("onShopSearchResults", it) }
        // This handler takes two arguments, which onScreen matches by count and type.
        registerS2CReceiver(ShopEditLockPayload.ID, ShopEditLockPayload.CODEC) { onScreen("onShopEditLock", it.shopId, it.locked) }
        registerS2CReceiver(ShopSnapshotsPayload.ID, ShopSnapshotsPayload.CODEC) { PointMarketCache.acceptSnapshots(it) }
        registerS2CReceiver(SpeciesFeatureAspectsPayload.ID, SpeciesFeatureAspectsPayload.CODEC) { PointMarketCache.acceptFeatureAspects(it) }
        registerS2CReceiver(SpeciesMovesPayload.ID, SpeciesMovesPayload.CODEC) { PointMarketCache.acceptSpeciesMoves(it) }
        registerS2CReceiver(GachaRollResultPayload.ID, GachaRollResultPayload.CODEC) { onScreen("onRollResult", it) }
        registerS2CReceiver(GachaTiersPayload.ID, GachaTiersPayload.CODEC) { GachaTierCache.accept(it) }
        registerS2CReceiver(GachaLabelsPayload.ID, GachaLabelsPayload.CODEC) { GachaTierCache.acceptLabels(it) }
        // Every shop field is stored and marked loaded before onShopInfo is called.
        registerS2CReceiver(PointsShopInfoPayload.ID, PointsShopInfoPayload.CODEC) { p ->
            PointsShopCache.tiers = p.tiers
            PointsShopCache.hasQr = p.hasQr
            PointsShopCache.orders = p.orders
            PointsShopCache.currencyLabel = p.currencyLabel
            PointsShopCache.loaded = true
            onScreen("onShopInfo")
        }
        // The admin hub and its pages.
        registerS2CReceiver(MarketDataPayload.ID, MarketDataPayload.CODEC) { onScreen("onMarketData", it) }
        registerS2CReceiver(BanListPayload.ID, BanListPayload.CODEC) { onScreen("onBanList", it) }
        registerS2CReceiver(BanChangesPayload.ID, BanChangesPayload.CODEC) { onScreen("onBanChanges", it) }
        registerS2CReceiver(PokemonBlacklistDataPayload.ID, PokemonBlacklistDataPayload.CODEC) { onScreen("onPokemonBlacklist", it) }
        registerS2CReceiver(ItemBlacklistDataPayload.ID, ItemBlacklistDataPayload.CODEC) { onScreen("onItemBlacklist", it) }
        registerS2CReceiver(ItemPriceLimitDataPayload.ID, ItemPriceLimitDataPayload.CODEC) { onScreen("onItemPriceLimits", it) }
        registerS2CReceiver(PokemonPriceLimitDataPayload.ID, PokemonPriceLimitDataPayload.CODEC) { onScreen("onPokemonPriceLimits", it) }
        // The config is kept in ServerConfigScreen.latest whichever screen is open; refreshFrom is
        // then called if the open screen has it.
        registerS2CReceiver(ServerConfigDataPayload.ID, ServerConfigDataPayload.CODEC) { p ->
            ServerConfigScreen.latest = p
            onScreen("refreshFrom", p)
        }
        registerS2CReceiver(PermissionListDataPayload.ID, PermissionListDataPayload.CODEC) { onScreen("onPermissionList", it) }
        registerS2CReceiver(PermissionAuditPayload.ID, PermissionAuditPayload.CODEC) { onScreen("onPermissionAudit", it) }
        // onPointOrders is tried first; onOrders is called only when the open screen has no
        // matching onPointOrders.
        registerS2CReceiver(PointOrdersPayload.ID, PointOrdersPayload.CODEC) { onScreen("onPointOrders", it) || onScreen("onOrders", it) }
        registerS2CReceiver(PointCodesPayload.ID, PointCodesPayload.CODEC) { onScreen("onPointCodes", it) }
        registerS2CReceiver(PointCodesCreatedPayload.ID, PointCodesCreatedPayload.CODEC) { onScreen("onPointCodesCreated", it) }
    }

    /** A custom shop an NPC (or the shop admin) opened: its gacha or points shop screen, with the payload's settings. */
    private fun openCustomShop(p: OpenCustomShopPayload) {
        // The stored currency and mode values are converted before a screen is chosen.
        val currency = MarketCurrency.fromStored(p.shopCurrency)
        val mode = CustomShopMode.fromId(p.shopMode)
        // Gacha mode opens GachaShopScreen with the price, band, ten-pull and tier settings; every
        // other mode opens PointsMarketScreen with the claim and cooldown hours.
        Minecraft.getInstance().setScreen(
            if (mode == CustomShopMode.GACHA) GachaShopScreen(
                p.shopId, p.shopName, p.returnToAdmin, currency, p.gachaPrice, p.displayBand, p.allowTenPull,
                p.gachaTierColors, p.gachaTierWeights,
            ) else PointsMarketScreen(
                p.shopId, p.shopName, p.shopType, p.returnToAdmin, currency, mode, p.claimHours, p.cooldownHours, p.itemCooldownHours,
            )
        )
    }

    /** The answer to a market request: a pending ID-card share, else the open screen, else chat with a sound. */
    fun onMarketResult(p: MarketResultPayload) {
        // A pending ID-card share takes the next result for itself: the flag is cleared and the
        // result goes straight to chat without the screen handlers.
        if (pendingIdCardShare) {
            pendingIdCardShare = false
            showResult(p)
            return
        }
        // The screen's onMarketResult is tried first, then its onResult; either one ends handling
        // here.
        if (onScreen("onMarketResult", p) || onScreen("onResult", p)) return
        // With no screen handler, a pending chat photo tip takes the result; only otherwise does
        // the result go to chat.
        if (ChatPhotoTip.isPending()) {
            ChatPhotoTip.onResult(p)
            return
        }
        showResult(p)
    }

    /**
     * Green for success, red for failure, then the matching result sound.
     */
    private fun showResult(p: MarketResultPayload) {
        Minecraft.getInstance().player?.displayClientMessage(
            p.message.copy().withStyle(if (p.success) ChatFormatting.GREEN else ChatFormatting.RED), false,
        )
        playResultSound(p.success)
    }

    /** Calls the open screen's handler of that name, if it has one taking these arguments. */
    internal fun onScreen(name: String, vararg args: Any): Boolean {
        // With no screen open, nothing is called and the caller gets false.
        val screen: Screen = Minecraft.getInstance().screen ?: return false
        // Searches the screen's public methods, inherited ones included, for one with this name,
        // the same number of parameters, and each parameter either accepting its argument or
        // primitive. The primitive case lets boxed arguments reach primitive parameters:
        // onScreen("onShopEditLock", shopId, locked) passes a boxed Boolean, which isInstance
        // rejects for boolean, so the primitive test is what lets it match.
        val method = screen.javaClass.methods.firstOrNull { m ->
            m.name == name && m.parameterCount == args.size &&
                m.parameterTypes.zip(args).all { (t, a) -> t.isInstance(a) || t.isPrimitive }
        } ?: return false
        // An exception thrown by the handler comes out of invoke wrapped in
        // InvocationTargetException.
        method.invoke(screen, *args)
        return true
    }

    /**
     * Plays result_success or result_fail from the mod's sound namespace.
     */
    fun playResultSound(success: Boolean) {
        playUiSound(modSound(if (success) "result_success" else "result_fail"))
    }

    /**
     * True while the quick showcase key is down.
     */
    fun isQuickShowcaseKeyHeld(): Boolean = quickShowcaseKey.isDown

    /** The bound key's character, when it is a printable key. */
    fun quickShowcaseKeyChar(): Char? = quickShowcaseKey.key.value.takeIf { it in 33..126 }?.toChar()

    /** The peek exit key's name as shown to the player; null when unbound. */
    fun peekExitKeyText(): String? = if (peekExitKey.isUnbound) null else peekExitKey.translatedKeyMessage.string

    /**
     * Whether the key was down on the previous tick; comparing it with this tick finds the moment
     * of release.
     */
    private var quickShowcaseHeld = false

    /**
     * Runs on each client tick: the peek HUD, face reporting, photo capture and gallery, the
     * teleport UI, then the two keys.
     */
    private fun tick(mc: Minecraft) {
        PeekHud.tickAlt(mc)
        PlayerFaceReporter.tick(mc)
        PhotoCapture.tick(mc)
        PhotoGalleryUi.tick(mc)
        TeleportUi.tick(mc)
        tickQuickShowcaseKey(mc)
        // Every queued exit press is consumed, even with no peek active, so presses made outside a
        // peek do not fire later; each press during a peek sends one StopPeekPayload.
        while (peekExitKey.consumeClick()) if (PeekHud.active) StopPeekPayload().sendToServer()
    }

    /**
     * A press opens the quick showcase when no screen is open. In hold mode, letting go shares the hovered
     * button and closes it (unless a dialog of it is open); in press-once mode, a second press closes it.
     */
    private fun tickQuickShowcaseKey(mc: Minecraft) {
        // Every queued press is handled. With no screen open it opens the quick showcase; with the
        // showcase open in press-once mode it asks it to close. Presses over any other screen do
        // nothing.
        while (quickShowcaseKey.consumeClick()) {
            val screen = mc.screen
            if (screen == null) mc.setScreen(QuickShowcaseScreen())
            else if (screen is QuickShowcaseScreen && ClientConfig.quickShowcasePressOnce) screen.requestClose()
        }
        val held = quickShowcaseKey.isDown
        // A release is a change from held to not held between two ticks, and it counts only in
        // hold mode.
        if (quickShowcaseHeld && !held && !ClientConfig.quickShowcasePressOnce) {
            val screen = mc.screen
            // A release shares and closes only if the open screen is the quick showcase and none
            // of its dialogs is open.
            if (screen is QuickShowcaseScreen && !screen.isModalSessionActive()) screen.finishAndClose()
        }
        // Kept for the next tick's release check.
        quickShowcaseHeld = held
    }

    /**
     * On disconnect, resets the pending share flag, the permission, shop, photo tip, texture and
     * balance caches, and the peek flag.
     */
    private fun resetCaches() {
        pendingIdCardShare = false
        ClientPermissionCache.clear()
        CustomShopClaimCache.clear()
        CustomShopCooldownCache.clear()
        ShopCardDiscountCache.clear()
        PhotoTipTotals.reset()
        IdCardBackgroundTexture.reset()
        PayQrTexture.reset()
        TeleportIconTextures.reset()
        TierIconTextures.reset()
        BalanceCache.clear()
        PeekHud.active = false
    }
}

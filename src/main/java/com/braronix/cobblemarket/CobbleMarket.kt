/*
 * Sets up the mod's server side from one entry point. init loads the config, registers the payload
 * types and every network object, and answers admin requests for player-name suggestions. It then
 * attaches the join hook and the game-event listeners. Those listeners drive the services on each
 * server tick, drop per-player state on logout, reset services when a server starts and force a
 * flush of persisted data when it stops. The timed work of most services runs only when the tick
 * listener calls them, and no listener exists until init has been called.
 */
package com.braronix.cobblemarket

import com.braronix.cobblemarket.command.MarketCommands
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CustomShopInteraction
import com.braronix.cobblemarket.currency.PayQrImage
import com.braronix.cobblemarket.currency.PointShopService
import com.braronix.cobblemarket.currency.PointsRankingExport
import com.braronix.cobblemarket.currency.TierIconImage
import com.braronix.cobblemarket.currency.rewards.PointsRewards
import com.braronix.cobblemarket.finance.CardStatusSync
import com.braronix.cobblemarket.market.OfflineMessageState
import com.braronix.cobblemarket.network.AuctionNetwork
import com.braronix.cobblemarket.network.BanNetwork
import com.braronix.cobblemarket.network.BlacklistNetwork
import com.braronix.cobblemarket.network.BuyOrderNetwork
import com.braronix.cobblemarket.network.CelebrationNetwork
import com.braronix.cobblemarket.network.CustomShopAdminNetwork
import com.braronix.cobblemarket.network.FinanceNetwork
import com.braronix.cobblemarket.network.GachaTierNetwork
import com.braronix.cobblemarket.network.HistoryNetwork
import com.braronix.cobblemarket.network.IdCardDataNetwork
import com.braronix.cobblemarket.network.IdCardNetwork
import com.braronix.cobblemarket.network.ItemBlacklistNetwork
import com.braronix.cobblemarket.network.ItemMarketNetwork
import com.braronix.cobblemarket.network.MarketNetwork
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.MarketStatePayload
import com.braronix.cobblemarket.network.ObjectPreviewNetwork
import com.braronix.cobblemarket.network.OpenMarketPayload
import com.braronix.cobblemarket.network.PeekNetwork
import com.braronix.cobblemarket.network.PendingReturnsPayload
import com.braronix.cobblemarket.network.PhotoNetwork
import com.braronix.cobblemarket.network.PlayerFaceNetwork
import com.braronix.cobblemarket.network.PlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.PlayerOverviewNetwork
import com.braronix.cobblemarket.network.PointMarketNetwork
import com.braronix.cobblemarket.network.PointsNetwork
import com.braronix.cobblemarket.network.PriceLimitNetwork
import com.braronix.cobblemarket.network.RequestPlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.RestSyncNetwork
import com.braronix.cobblemarket.network.ServerConfigNetwork
import com.braronix.cobblemarket.network.ShareNetwork
import com.braronix.cobblemarket.network.SoundNetwork
import com.braronix.cobblemarket.network.TeleportNetwork
import com.braronix.cobblemarket.network.marketStatePayload
import com.braronix.cobblemarket.network.sendPendingReturns
import com.braronix.cobblemarket.overview.PlayerOverviewService
import com.braronix.cobblemarket.overview.PlayerSnapshotState
import com.braronix.cobblemarket.peek.PeekService
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.permission.PermissionNetwork
import com.braronix.cobblemarket.platform.onPlayerJoin
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.teleport.TeleportService
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.RequestThrottle
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.LivingDeathEvent
import net.neoforged.neoforge.event.PlayerLoggedOutEvent
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.ServerStartingEvent
import net.neoforged.neoforge.event.ServerStoppingEvent
import net.neoforged.neoforge.event.ServerTickEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CobbleMarket {
    /**
     * Shared logger under the name "cobblemarket" for the server side; the client uses its own
     * logger.
     */
    val LOGGER: Logger = LoggerFactory.getLogger("cobblemarket")

    /**
     * Puts a path in the mod's namespace: id("market") gives the location cobblemarket:market.
     */
    fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", path)

    /** The loader calls this once: the config, the networks, then the server hooks the services expect. */
    fun init() {
        // Loaded before anything else in init, so every registration and listener after it finds
        // the config already read; the tick listener below also reads pointsEnabled from it on
        // every tick.
        CobbleMarketConfig.load()
        PokemonTags.register()
        PayQrImage.ensureDir()
        TierIconImage.ensureDir()
        // These four payload types are registered here directly by ID and codec rather than by one
        // of the network objects below.
        registerS2CType(MarketResultPayload.ID, MarketResultPayload.CODEC)
        registerS2CType(PendingReturnsPayload.ID, PendingReturnsPayload.CODEC)
        registerS2CType(MarketStatePayload.ID, MarketStatePayload.CODEC)
        registerS2CType(OpenMarketPayload.ID, OpenMarketPayload.CODEC)
        SoundNetwork.register()
        CelebrationNetwork.register()
        ServerConfigNetwork.register()
        PermissionNetwork.register()
        IdCardNetwork.register()
        BlacklistNetwork.register()
        RestSyncNetwork.register()
        TeleportNetwork.register()
        PointsNetwork.register()
        PointsRewards.register()
        PlayerFaceNetwork.register()
        PlayerOverviewNetwork.register()
        IdCardDataNetwork.register()
        PeekNetwork.register()
        PointMarketNetwork.register()
        CustomShopAdminNetwork.register()
        GachaTierNetwork.register()
        CustomShopInteraction.register()
        PhotoNetwork.register()
        ShareNetwork.register()
        ObjectPreviewNetwork.register()
        HistoryNetwork.register()
        MarketNetwork.register()
        ItemMarketNetwork.register()
        ItemBlacklistNetwork.register()
        PriceLimitNetwork.register()
        BanNetwork.register()
        FinanceNetwork.register()
        // The admin screens' name fields (finance, permissions, point codes): known players, online or seen before, by prefix.
        registerS2CType(PlayerNameSuggestionsPayload.ID, PlayerNameSuggestionsPayload.CODEC)
        // Admin-only lookup: a player who fails canManage gets no reply at all. Names come from
        // the online player list plus the stored snapshots, are matched against the trimmed prefix
        // ignoring case, then deduplicated and sorted. For prefix " st" with online "Steve" and
        // snapshot names "steve" and "Stan", the reply is Stan, Steve, steve, because distinct
        // compares with case and the sort puts upper case first. An empty prefix matches every
        // name.
        registerC2S(RequestPlayerNameSuggestionsPayload.ID, RequestPlayerNameSuggestionsPayload.CODEC) { p, player ->
            if (!MarketPermissions.canManage(player)) return@registerC2S
            val snapshots = PlayerSnapshotState.get(player.server)
            // A snapshot whose snapshotOf returns null is skipped; a player who is online and also
            // has a snapshot is listed twice here until distinct removes the repeat.
            val known = player.server.playerList.players.map { it.gameProfile.name } + snapshots.allPlayers().mapNotNull { snapshots.snapshotOf(it)?.name }
            player.sendToPlayer(PlayerNameSuggestionsPayload(known.filter { it.startsWith(p.prefix.trim(), ignoreCase = true) }.distinct().sorted()))
        }
        AuctionNetwork.register()
        BuyOrderNetwork.register()

        // Runs for each joining player in this order: the current market state, then pending
        // returns with silent = false so the client announces them in chat, then stored offline
        // messages, teleport applications, the peek service and the card status.
        onPlayerJoin {
            it.sendToPlayer(marketStatePayload())
            sendPendingReturns(it, it.server, silent = false)
            OfflineMessageState.deliver(it)
            TeleportService.notifyPendingApplications(it)
            PeekService.onPlayerJoin(it)
            CardStatusSync.sync(it.server, it)
        }
        val bus = NeoForge.EVENT_BUS
        // The service objects live as long as the process, not the server, so teleport and peek
        // state is cleared each time a server starts.
        bus.addListener(ServerStartingEvent::class.java) {
            TeleportService.reset()
            PeekService.reset()
        }
        // Called on every server tick, and the place where the services do their timed work, such
        // as listing, auction and order expiry and the finance step. The ranking export runs only
        // while points are enabled, checked on each tick so a changed setting applies on the next
        // one. PersistHelper.flush comes last, after every service above has run.
        bus.addListener(ServerTickEvent::class.java) {
            PeekService.tick(it.server)
            PlayerOverviewService.tick(it.server)
            PointShopService.tick(it.server)
            PointsRewards.onServerTick(it.server)
            if (CobbleMarketConfig.pointsEnabled) PointsRankingExport.tick(it.server)
            MarketNetwork.expireListings(it.server)
            FinanceNetwork.tick(it.server)
            AuctionNetwork.tick(it.server)
            BuyOrderNetwork.expireOrders(it.server)
            PersistHelper.flush(it.server)
        }
        // On logout each listed service drops what it held for that player; RequestThrottle is
        // keyed by the player's UUID.
        bus.addListener(PlayerLoggedOutEvent::class.java) {
            PeekService.onPlayerDisconnect(it.entity)
            PlayerOverviewService.onPlayerDisconnect(it.entity)
            PointMarketNetwork.onPlayerDisconnect(it.entity)
            RequestThrottle.onDisconnect(it.entity.uuid)
            AuctionNetwork.onPlayerDisconnect(it.entity)
        }
        // Commands are registered each time the event fires, on the dispatcher that the event
        // carries.
        bus.addListener(RegisterCommandsEvent::class.java) { MarketCommands.register(it.dispatcher) }
        // The event fires for every living entity; only server players are passed to the peek
        // service, and anything else is ignored.
        bus.addListener(LivingDeathEvent::class.java) { (it.entity as? ServerPlayer)?.let(PeekService::onPlayerDeath) }
        // Order on stop: the peek service's stop hook first, then a forced flush, then the point
        // shop, rewards and QR image state are reset.
        bus.addListener(ServerStoppingEvent::class.java) {
            PeekService.onServerStopping(it.server)
            PersistHelper.flush(it.server, force = true)
            PointShopService.reset()
            PointsRewards.reset()
            PayQrImage.reset()
        }
    }
}

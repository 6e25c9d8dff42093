/*
 * Builds one overview row per player by joining the Pokémon and item markets, auctions, buy
 * orders, finance, bans, peek marks and points, all keyed by UUID. Online players are read live,
 * and offline players fall back to PlayerSnapshotState, which recordSnapshot fills on disconnect
 * and from the throttled tick loop. buildRows first gathers fallback names and per-player counts,
 * then unions every UUID the subsystems mention into one ordered set and maps each one to a
 * PlayerOverviewRow. buildRow reuses that full build and filters it, and lastRefresh is the only
 * state shared between tick calls.
 */
package com.braronix.cobblemarket.overview

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.config.CurrencyHandler
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.finance.FinanceService
import com.braronix.cobblemarket.finance.FinanceState
import com.braronix.cobblemarket.finance.LoanRecord
import com.braronix.cobblemarket.finance.LoanStatus
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.market.BuyOrderState
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.peek.PeekMarkState
import com.braronix.cobblemarket.platform.cobecoAvailable
import com.braronix.cobblemarket.platform.cobecoGetBalance
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.stats.Stats
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.PlayerModelPart
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

/**
 * 玩家总览:汇总交易市场、金融、积分等子系统的状态,为每名玩家拼出一行总览数据。
 *
 * - [buildRows]:合并各子系统涉及的 UUID 并去重,为每人拼一行;
 * - [buildRow]:从全部行中按 UUID 取单行;
 * - [onPlayerDisconnect] / [tick]:记录玩家余额、图鉴与游玩时间快照到 [PlayerSnapshotState],tick 以 5 分钟节流。
 *
 * 名字来源优先级:在线玩家 > 玩家缓存 > 快照名 > 各子系统记录里的名字 > UUID 兜底。
 * 离线玩家的余额/图鉴/游玩时间来自 [PlayerSnapshotState]。
 */
object PlayerOverviewService {

    /**
     * 5 * 60,000 gives 300,000 ms, which tick compares against wall-clock differences.
     */
    private const val REFRESH_INTERVAL_MS = 5 * 60_000L

    /** 上次快照刷新时间(进程内,重启清零)。 */
    private var lastRefresh: Long = 0L

    /** 玩家断开时记录一份快照,留住最后数据。 */
    fun onPlayerDisconnect(player: ServerPlayer) {
        // The snapshot is taken while the ServerPlayer object is still at hand, so balance, dex
        // counts and play time remain available for later offline rows.
        recordSnapshot(player.server, player)
    }

    /**
     * 节流轮询:距上次 ≥5 分钟且有在线玩家时,批量刷新快照。
     *
     * @param server Minecraft 服务器实例
     */
    fun tick(server: MinecraftServer) {
        val online = server.playerList.players
        if (online.isEmpty()) return
        val now = System.currentTimeMillis()
        // With lastRefresh at 1,000,000 and now at 1,200,000, the gap of 200,000 is under 300,000,
        // so nothing is recorded; because lastRefresh starts at 0, the first tick with players
        // online refreshes.
        if (now - lastRefresh < REFRESH_INTERVAL_MS) return
        // lastRefresh is updated before the loop, so an exception thrown while recording one
        // player still counts as this round's refresh.
        lastRefresh = now
        for (player in online) {
            recordSnapshot(server, player)
        }
    }

    private fun recordSnapshot(server: MinecraftServer, player: ServerPlayer) {
        // 单玩家取余额失败不应中断整轮刷新,回退上次快照余额,无快照时为 0。
        val balance = runCatching { CurrencyHandler.getBalance(player).toLong() }.getOrElse {
            PlayerSnapshotState.get(server).snapshotOf(player.uuid)?.balance ?: 0L
        }
        // These dex counts are not wrapped in runCatching, unlike the balance read.
        val dex = FinanceService.getDexCounts(server, player.uuid)
        PlayerSnapshotState.get(server).record(
            uuid = player.uuid,
            name = player.name.string,
            balance = balance,
            dexSeen = dex.seen,
            dexCaught = dex.caught,
            playTimeTicks = playTimeTicks(player),
            now = System.currentTimeMillis()
        )
    }

    /** 玩家累计游玩时间(tick);读不到返回 -1。 */
    private fun playTimeTicks(player: ServerPlayer): Int {
        // 取不到游玩时间不应中断玩家总览刷新,回退 -1。
        return runCatching {
            // buildRows turns the -1 fallback into a null playTimeTicks.
            player.stats.getValue(Stats.CUSTOM, Stats.PLAY_TIME)
        }.getOrDefault(-1)
    }

    /**
     * 构建所有玩家总览行。
     *
     * @param server Minecraft 服务器实例
     * @return 全部玩家行;离线玩家余额/图鉴/游玩时间来自快照
     */
    fun buildRows(server: MinecraftServer): List<PlayerOverviewRow> {
        val now = System.currentTimeMillis()
        val market = MarketState.get(server)
        val itemMarket = ItemMarketState.get(server)
        val auctions = AuctionState.get(server)
        val buyOrders = BuyOrderState.get(server)
        val finance = FinanceState.get(server)
        val bans = BanState.get(server)
        val snapshots = PlayerSnapshotState.get(server)
        val peekMarks = PeekMarkState.get(server)
        val pointsState = PointsState.get(server)

        val activeAuctions = auctions.activeAuctions
        // Open orders are fetched for each MarketCurrency entry and concatenated, so a buyer's
        // orders in every currency add up to one count.
        val openBuyOrders = MarketCurrency.entries.flatMap { buyOrders.getOpenOrders(it) }
        val allBans = bans.getAllBans(now)

        // 名字回退表:拍卖、求购、封禁记录里带的玩家名。
        // 仅作最末回退,优先级低于在线玩家 / 玩家缓存 / 快照名。
        val seenNames = LinkedHashMap<UUID, String>()
        // Insertion order matters because rememberName keeps the first name: an auction seller
        // name beats a buy-order name, which beats a ban record name.
        for (auction in activeAuctions) rememberName(seenNames, auction.sellerUuid, auction.sellerName)
        for (order in openBuyOrders) rememberName(seenNames, order.buyerUuid, order.buyerName)
        for (ban in allBans) rememberName(seenNames, ban.playerUuid, ban.playerName)

        // countBy turns three listings by A and one by B into {A=3, B=1}; a UUID that is missing
        // here later reads as 0 through ?: 0.
        val pokemonListingCounts = countBy(market.activeListings) { it.sellerUuid }
        val itemListingCounts = countBy(itemMarket.getActiveListings()) { it.sellerUuid }
        val auctionCounts = countBy(activeAuctions) { it.sellerUuid }
        val buyOrderCounts = countBy(openBuyOrders) { it.buyerUuid }

        // Grouping once means each row does a map lookup instead of scanning every loan.
        val loansByPlayer: Map<UUID, List<LoanRecord>> =
            finance.allLoans.groupBy { it.playerUuid }

        // 参与总览的玩家:在线、有快照、有挂单/拍卖/求购/贷款、持卡、有额度调整或被封禁。
        val uuids = LinkedHashSet<UUID>()
        for (player in server.playerList.players) uuids.add(player.uuid)
        uuids.addAll(snapshots.allPlayers())
        uuids.addAll(pokemonListingCounts.keys)
        uuids.addAll(itemListingCounts.keys)
        uuids.addAll(auctionCounts.keys)
        uuids.addAll(buyOrderCounts.keys)
        uuids.addAll(loansByPlayer.keys)
        uuids.addAll(finance.getAllPurpleCardHolders())
        uuids.addAll(finance.getAllBlackCardHolders())
        uuids.addAll(finance.getAdjustedPlayers().keys)
        for (ban in allBans) uuids.add(ban.playerUuid)

        // Credit data is fetched in one batch for all UUIDs; a UUID missing from the result
        // defaults to (0, 0) below.
        val creditOverview = finance.creditOverviewFor(uuids, now)

        return uuids.map { uuid ->
            val player = server.playerList.getPlayer(uuid)
            val online = player != null
            val snap = snapshots.snapshotOf(uuid)

            // 在线玩家直读余额(失败为 null),离线取快照。
            val clBalance = if (player != null) {
                // If an online read fails, the result is null rather than the snapshot balance,
                // unlike the fallback in recordSnapshot.
                runCatching { CurrencyHandler.getBalance(player).toLong() }.getOrNull()
            } else snap?.balance

            // The second balance is read only when cobecoAvailable() is true and the configured
            // currency is not "PCO"; otherwise, or on failure, it is null.
            val pcoBalance = if (cobecoAvailable() && CobbleMarketConfig.cobecoCurrency != "PCO")
                runCatching { cobecoGetBalance(uuid, true)?.toLong() }.getOrNull() else null

            // 在线玩家实时读取图鉴与游玩时间,离线取快照。
            val dex = if (player != null) FinanceService.getDexCounts(server, uuid) else null
            val dexSeen = dex?.seen ?: snap?.dexSeen
            val dexCaught = dex?.caught ?: snap?.dexCaught
            // The elvis operator binds inside the else branch, so an offline player with no
            // snapshot gets -1, the marker for unknown.
            val playtimeTicks = if (player != null) playTimeTicks(player) else snap?.playTimeTicks ?: -1

            val loans = loansByPlayer[uuid].orEmpty()
            // The pair destructures as (debt, limit).
            val (creditDebt, creditLimit) = creditOverview[uuid] ?: (0L to 0L)
            val depositInterest = finance.depositInterest(uuid, now)
            val ban = bans.getBanInfo(uuid, now)

            // 名字优先级:在线玩家 > 玩家缓存 > 快照名 > 各子系统记录的名字 > UUID
            val cachedName = snap?.name ?: seenNames[uuid]
            val name = resolveDisplayName(server, uuid, cachedName)

            // 模型可见部件位掩码;离线时视为全部显示。
            val modelParts = player?.let { p ->
                PlayerModelPart.values().fold(0) { acc, part ->
                    if (p.isModelPartShown(part)) acc or part.mask else acc
                }
            } ?: 0b1111111

            // 在线玩家身上的装备(物品 NBT,空槽为 null),供身份卡上的人物模型穿戴。
            val gear = { slot: EquipmentSlot ->
                player?.getItemBySlot(slot)?.takeIf { !it.isEmpty }?.save(server.registryAccess()) as? CompoundTag
            }

            PlayerOverviewRow(
                uuid = uuid,
                name = name,
                online = online,
                pokemonListings = pokemonListingCounts[uuid] ?: 0,
                itemListings = itemListingCounts[uuid] ?: 0,
                activeAuctions = auctionCounts[uuid] ?: 0,
                openBuyOrders = buyOrderCounts[uuid] ?: 0,
                pendingPokemon = market.getPendingReturns(uuid).size,
                pendingItems = itemMarket.getPendingReturns(uuid).size,
                pendingBalance = market.getPendingBalance(uuid),
                balance = clBalance,
                pcoBalance = pcoBalance,
                fromSnapshot = !online,
                creditLimit = creditLimit,
                debt = creditDebt,
                debtInterest = loans.sumOf { it.interestSince(now) },
                // 存款本金:余额扣除利息部分
                depositPrincipal = finance.getDepositBalance(uuid, now) - depositInterest,
                depositInterest = depositInterest,
                netDeposit = finance.netDepositBalance(uuid, now),
                overdue = loans.any { it.status == LoanStatus.OVERDUE },
                badDebt = loans.any { it.status == LoanStatus.BAD_DEBT },
                purpleCard = finance.isPurpleCardHolder(uuid),
                blackCard = finance.isBlackCardHolder(uuid),
                banned = ban != null,
                banUntil = ban?.expiresAt,
                loanBlocked = finance.isLoanBlocked(uuid, now),
                totalVolume = finance.getTotalCountedVolumeOf(uuid),
                dexSeen = dexSeen,
                dexCaught = dexCaught,
                pointsBalance = pointsState.getBalance(uuid),
                headItem = gear(EquipmentSlot.HEAD),
                chestItem = gear(EquipmentSlot.CHEST),
                legsItem = gear(EquipmentSlot.LEGS),
                feetItem = gear(EquipmentSlot.FEET),
                experienceLevel = player?.experienceLevel ?: 0,
                experienceProgress = player?.experienceProgress ?: 0f,
                modelParts = modelParts,
                marks = peekMarks.marksFor(uuid).map { m -> PlayerMarkInfo(m.byName, m.at, m.reason ?: "") },
                playTimeTicks = playtimeTicks.takeIf { it >= 0 }
            )
        }
    }

    /**
     * 按 UUID 取单个玩家总览行。每次调用都会重建全部行。
     *
     * @param server 服务器
     * @param uuid 目标玩家
     * @param includeMarks 为 false 时清空标记列表
     * @return 找不到该玩家时返回 null
     */
    fun buildRow(server: MinecraftServer, uuid: UUID, includeMarks: Boolean = true): PlayerOverviewRow? {
        // This reruns the whole of buildRows and returns null when no row has this UUID; when
        // includeMarks is false the result is a copy with an empty marks list.
        return buildRows(server).firstOrNull { it.uuid == uuid }?.let {
            if (includeMarks) it else it.copy(marks = emptyList())
        }
    }

    /** 按 UUID 聚合计数。 */
    private fun <T> countBy(items: Collection<T>, key: (T) -> UUID): Map<UUID, Int> {
        val map = LinkedHashMap<UUID, Int>()
        // merge stores 1 for a new key and otherwise adds 1 to the existing count.
        for (item in items) map.merge(key(item), 1, Int::plus)
        return map
    }

    /** 玩家显示名解析:在线玩家 > 玩家缓存 > 传入的缓存名(非空白)> UUID 兜底。 */
    private fun resolveDisplayName(server: MinecraftServer, uuid: UUID, cachedName: String?): String {
        server.playerList.getPlayer(uuid)?.name?.string?.let { return it }
        // profileCache may be null, and its get returns an Optional, so a missing profile falls
        // through to the next step.
        server.profileCache?.get(uuid)?.orElse(null)?.name?.let { return it }
        cachedName?.takeIf { it.isNotBlank() }?.let { return it }
        // The UUID string is the final fallback, so the result is never null or empty.
        return uuid.toString()
    }

    /** 记录名字回退表:仅写入非空白名字,已有则不覆盖。 */
    private fun rememberName(seenNames: MutableMap<UUID, String>, uuid: UUID, name: String?) {
        // A null or blank name is ignored, and putIfAbsent keeps the first name stored for that
        // UUID.
        if (!name.isNullOrBlank()) seenNames.putIfAbsent(uuid, name)
    }
}

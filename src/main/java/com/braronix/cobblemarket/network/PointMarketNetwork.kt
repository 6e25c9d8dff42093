/*
 * Registers the points-market and custom-shop network traffic: eleven server-to-client payload
 * types and the handlers for client requests, plus the helpers that build the payloads sent back.
 * Most handlers first check a permission and/or a per-player throttle key on the receiving side,
 * then move onto the server thread with server.execute before touching shop state, so edits,
 * purchases, claims and broadcasts run one after another there. Two per-player maps tie the pieces
 * together. lastRequested holds the shop, kind and page each player last listed, so snapshot,
 * edit-lock and card-discount pushes reach only those viewers. openedFromNpc lets shiny
 * announcements name the NPC a custom shop was opened from.
 */
package com.braronix.cobblemarket.network

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Pokemon
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.CustomShop
import com.braronix.cobblemarket.currency.CustomShopClaimState
import com.braronix.cobblemarket.currency.CustomShopCooldownState
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.GachaService
import com.braronix.cobblemarket.currency.PointMarketBuyResult
import com.braronix.cobblemarket.currency.PointMarketClaimResult
import com.braronix.cobblemarket.currency.PointMarketError
import com.braronix.cobblemarket.currency.PointMarketFactory
import com.braronix.cobblemarket.currency.PointMarketService
import com.braronix.cobblemarket.currency.PointShopSnapshotState
import com.braronix.cobblemarket.currency.ShopEditLock
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.finance.FinanceState
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PlayerNameText
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.RequestThrottle
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TypeTextColors
import com.braronix.cobblemarket.util.discountPercentTextWithSymbol
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.ChatFormatting
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/**
 * A singleton, so the two concurrent maps and the name cache below are shared by every player and
 * every handler.
 */
object PointMarketNetwork {
    /** 玩家从哪个 NPC 打开了哪个自定义商店；断线时清理 */
    private data class OpenedFromNpc(val shopId: String, val npcUuid: UUID)
    /**
     * Keyed by player UUID. Each openCustomShop call overwrites or removes the entry, so it only
     * ever describes the most recently opened shop.
     */
    private val openedFromNpc = ConcurrentHashMap<UUID, OpenedFromNpc>()

    /**
     * Drops the NPC record and releases every edit lock the player held. lastRequested is not
     * touched here; stale entries are pruned later by broadcastEditLock and broadcastSnapshot.
     */
    fun onPlayerDisconnect(player: ServerPlayer) {
        openedFromNpc.remove(player.uuid)
        /**
         * endAll returns the ids of the shops whose lock this player released; when there are
         * none, nothing is broadcast.
         */
        val released = ShopEditLock.endAll(player.uuid)
        if (released.isNotEmpty()) {
            // 断线回收多商店锁：推每个锁槽的"已关闭"让仍在开着的界面同步
            player.server.execute {
                for (sid in released) broadcastEditLock(player.server, sid, false)
            }
        }
    }

    /**
     * 每位玩家最近一次请求的 "页 + 种类 + 商城ID"——广播只推给最近请求了对应商城的玩家。
     */
    private data class LastRequest(val page: Int, val kind: String, val shopId: String)
    /**
     * Overwritten on every list request, so a player follows one shop, kind and page at a time. It
     * is written before server.execute runs, on the receiving side, and read from broadcasts on
     * the server thread.
     */
    private val lastRequested = ConcurrentHashMap<UUID, LastRequest>()

    /**
     * 商店内搜索缓存物品显示名，热搜不会重复构造 ItemStack；LRU 最多保留 4096 条。
     */
    private val searchDisplayNames = object : LinkedHashMap<String, String>(512, 0.75f, true) {
        /**
         * The map is built with access order set to true, so each read moves an entry to the tail.
         * Once size passes 4096, the entry read or written least recently is dropped. It is only
         * used from searchDisplayName, which runs inside server.execute.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean = size > 4096
    }

    /**
     * Builds a one-unit stack from the entry's item spec and returns its hover name, or "" for
     * entries without an item. Results are cached by entryId. Entries with a blank entryId are
     * rebuilt on every call, and an empty name is never cached, so a stack that fails to build is
     * tried again on the next search.
     */
    private fun searchDisplayName(entry: ShopEntry, registry: HolderLookup.Provider): String {
        val spec = entry.item ?: return ""
        if (entry.entryId.isNotEmpty()) searchDisplayNames[entry.entryId]?.let { return it }
        // runCatching turns any failure while building the stack into "". One broken entry then
        // just fails the name match instead of aborting the whole search.
        val name = runCatching {
            PointMarketFactory.createItems(spec, 1, registry)?.firstOrNull()?.hoverName?.string ?: ""
        }.getOrDefault("")
        if (entry.entryId.isNotEmpty() && name.isNotEmpty()) searchDisplayNames[entry.entryId] = name
        return name
    }

    /**
     * Registers the server-to-client types first, then the fourteen client request handlers. Each
     * handler closure receives the decoded payload and the sending player.
     */
    fun register() {
        registerS2CType(PointMarketItemsPayload.ID, PointMarketItemsPayload.CODEC)
        registerS2CType(PointMarketSearchPayload.ID, PointMarketSearchPayload.CODEC)
        registerS2CType(ShopEditLockPayload.ID, ShopEditLockPayload.CODEC)
        registerS2CType(OpenCustomShopPayload.ID, OpenCustomShopPayload.CODEC)
        registerS2CType(CustomShopClaimStatusPayload.ID, CustomShopClaimStatusPayload.CODEC)
        registerS2CType(CustomShopCooldownStatusPayload.ID, CustomShopCooldownStatusPayload.CODEC)
        registerS2CType(ShopCardDiscountPayload.ID, ShopCardDiscountPayload.CODEC)
        registerS2CType(ClaimCustomShopResultPayload.ID, ClaimCustomShopResultPayload.CODEC)
        registerS2CType(ShopSnapshotsPayload.ID, ShopSnapshotsPayload.CODEC)
        registerS2CType(SpeciesFeatureAspectsPayload.ID, SpeciesFeatureAspectsPayload.CODEC)
        registerS2CType(SpeciesMovesPayload.ID, SpeciesMovesPayload.CODEC)

        registerC2S(RequestPointMarketPayload.ID, RequestPointMarketPayload.CODEC) { payload, player ->
            // 请求限流：500ms 内同一请求类型只处理一次
            if (!RequestThrottle.allow(player.uuid, "point_market_list", 500L)) return@registerC2S
            val server = player.server
            // 先记录请求槽（供局部广播识别订阅），再在主线程响应
            lastRequested[player.uuid] = LastRequest(PointMarketService.clampPage(payload.page), payload.kind, payload.shopId)
            server.execute {
                // 只回"请求页"的快照
                sendToPlayer(player, buildSnapshot(server, payload.page, payload.kind, payload.shopId))
                // 同回该商城的锁态
                sendToPlayer(player, ShopEditLockPayload(payload.shopId, ShopEditLock.isLocked(payload.shopId)))
            }
        }

        // 当前商城的玩家卡优惠率 + 持有的玩家卡名
        registerC2S(RequestShopCardDiscountPayload.ID, RequestShopCardDiscountPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allow(player.uuid, "shop_card_discount", 500L)) return@registerC2S
            val server = player.server
            // This handler trims and lowercases the shop id; the other handlers pass
            // payload.shopId on as received.
            val sid = payload.shopId.trim().lowercase()
            server.execute {
                val custom = PointMarketService.customShop(server, sid)
                // An unknown id other than "main" gets no reply. For "main", custom stays null and
                // cardShopDiscount gets no shop.
                if (sid != "main" && custom == null) return@execute
                val c = PointMarketService.cardShopDiscount(server, custom, player.uuid)
                // 诊断日志：玩家卡持有判定 + 生效力度
                val policy = FinanceState.get(server)
                val hPur = policy.isPurpleCardHolder(player.uuid)
                val hBlk = policy.isBlackCardHolder(player.uuid)
                // Logged at info level on every request that passes the throttle. The shop-level
                // rates print as -1.0 when there is no custom shop.
                CobbleMarket.LOGGER.info(
                    "[CardDiscount] {} shop={} purpleHolder={} blackHolder={} " +
                        "globalP={} globalB={} shopP={} shopB={} => rate={} card={}",
                    player.name.string, sid, hPur, hBlk,
                    CobbleMarketConfig.purpleCardShopDiscount, CobbleMarketConfig.blackCardShopDiscount,
                    custom?.purpleCardShopDiscount ?: -1.0, custom?.blackCardShopDiscount ?: -1.0,
                    c.rate, c.card.ifEmpty { "-" },
                )
                // The reply carries the normalized sid, not the raw payload id.
                sendToPlayer(player, ShopCardDiscountPayload(sid, c.rate, c.card))
            }
        }

        // 商店内搜索：仅普通商店；服务端按存储键序筛选 + 分页（每页 32）。
        // 匹配 id 集合由客户端发来
        registerC2S(SearchPointMarketPayload.ID, SearchPointMarketPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allow(player.uuid, "point_market_search", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                // An unknown shop or any mode other than NORMAL ends the request with no reply at
                // all.
                val custom = PointMarketService.customShop(server, payload.shopId) ?: return@execute
                if (custom.mode != CustomShopMode.NORMAL) return@execute     // 搜索仅普通商店
                // Any kind other than "item" is searched as "pokemon", the same normalization
                // buildSnapshot uses.
                val kind = if (payload.kind == "item") "item" else "pokemon"
                val query = payload.query.trim()
                val pageSize = 32
                // An empty query, or a kind the shop's type does not allow, gets an empty result:
                // page 0, one total page, zero matches.
                if (query.isEmpty() || !custom.type.allows(kind)) {
                    sendToPlayer(player, PointMarketSearchPayload(payload.shopId, kind, query, 0, 1, 0, emptyList()))
                    return@execute
                }
                // The client's pre-matched ids are capped at 512 and lowercased, so the membership
                // test ignores case; duplicates collapse in the set.
                val matchedIds = payload.matchedIds.take(512).mapTo(HashSet()) { it.lowercase() }
                val lowerQuery = query.lowercase()

                val store = PointMarketService.store(server, payload.shopId)
                // toSortedMap orders the matches by slot index, so results follow storage order
                // and paging stays stable between requests. A missing store yields no matches.
                val matches = (store?.all(kind) ?: emptyMap()).toSortedMap().mapNotNull { (index, entry) ->
                    val id = if (kind == "pokemon") entry.pokemon?.species.orEmpty()
                    else entry.item?.itemId.orEmpty()
                    val lowerId = id.lowercase()
                    // ID 命中：在客户端匹配集合中，或包含搜索词
                    val exact = lowerId.isNotEmpty() && (lowerId in matchedIds || lowerId.contains(lowerQuery))
                    // 物品兜底：按显示名（忽略大小写）匹配
                    val byName = !exact && kind == "item" &&
                        searchDisplayName(entry, server.registryAccess()).contains(lowerQuery, ignoreCase = true)
                    if (exact || byName) PointMarketSlotInfo(index, entry) else null
                }
                val rawTotal = matches.size
                // Ceiling division: 33 matches give (33+31)/32 = 2 pages. Zero matches give 0,
                // raised to 1 so an empty search still reports one page.
                val totalPages = ((rawTotal + pageSize - 1) / pageSize).coerceAtLeast(1)
                // An out-of-range page is pulled back: page 5 of 2 becomes 1, and a negative page
                // becomes 0.
                val page = payload.page.coerceIn(0, totalPages - 1)
                // With 33 matches, page 1 skips the first 32 and returns the single remaining
                // entry.
                val entries = matches.drop(page * pageSize).take(pageSize)
                sendToPlayer(player, PointMarketSearchPayload(
                    payload.shopId, kind, query, page, totalPages, rawTotal, entries,
                ))
            }
        }

        // 进入/退出编辑：多商店独立加锁。串行经 server.execute；成功切换锁槽才广播本商店锁态
        registerC2S(SetShopEditingPayload.ID, SetShopEditingPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            val server = player.server
            server.execute {
                // The boolean from begin or end gates the broadcast. When it is false, nothing is
                // sent, not even to the requester.
                val taken = if (payload.editing) ShopEditLock.begin(payload.shopId, player.uuid)
                            else ShopEditLock.end(payload.shopId, player.uuid)
                // The broadcast re-reads isLocked instead of trusting payload.editing, so viewers
                // get the state as it stands after the change.
                if (taken) broadcastEditLock(server, payload.shopId, ShopEditLock.isLocked(payload.shopId))
            }
        }

        registerC2S(SavePointMarketEntryPayload.ID, SavePointMarketEntryPayload.CODEC) { payload, player ->
            // 改售卖：限流（500ms）+ server.execute 串行化，避免快速连点
            if (!RequestThrottle.allowNotify(player, "point_market_save", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                // A null error means success; any other value is turned into red chat text by
                // pointMarketErrorText.
                val error = PointMarketService.save(server, player, payload.index, payload.entry, payload.shopId)
                if (error == null) {
                    // The slot is shown one-based: index 0 appears as 1.
                    player.displayClientMessage(Component.translatable("cobblemarket.points.store.saved", payload.index + 1).withStyle(ChatFormatting.GREEN), false)
                    // broadcastSnapshot rebuilds the page for every recorded viewer of every shop,
                    // not just viewers of this shopId.
                    broadcastSnapshot(server)     // 改售卖后给在看商城的玩家推新快照
                    sendSound(player, "result_success")
                } else {
                    player.displayClientMessage(pointMarketErrorText(error).copy().withStyle(ChatFormatting.RED), false)
                    sendSound(player, "result_fail")
                }
            }
        }

        // 改库存
        registerC2S(UpdatePointMarketStockPayload.ID, UpdatePointMarketStockPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allowNotify(player, "point_market_stock", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                // Same flow as the save handler. A null error means the stock change went through,
                // and viewers then get fresh snapshots.
                val error = PointMarketService.updateStock(server, player, payload.kind, payload.index, payload.stock, payload.shopId)
                if (error == null) {
                    player.displayClientMessage(Component.translatable("cobblemarket.points.store.stock_updated", payload.index + 1).withStyle(ChatFormatting.GREEN), false)
                    broadcastSnapshot(server)     // 库存变化给在看商城的玩家推新快照
                    sendSound(player, "result_success")
                } else {
                    player.displayClientMessage(pointMarketErrorText(error).copy().withStyle(ChatFormatting.RED), false)
                    sendSound(player, "result_fail")
                }
            }
        }

        registerC2S(RemovePointMarketEntryPayload.ID, RemovePointMarketEntryPayload.CODEC) { payload, player ->
            // 删售卖同样限流（防双击/自动连点同一格触发两次删除）
            if (!RequestThrottle.allowNotify(player, "point_market_remove", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                // Same flow again. On success, every recorded viewer gets a rebuilt page, so the
                // removed slot disappears for them.
                val error = PointMarketService.remove(server, player, payload.kind, payload.index, payload.shopId)
                if (error == null) {
                    player.displayClientMessage(Component.translatable("cobblemarket.points.store.removed", payload.index + 1).withStyle(ChatFormatting.GREEN), false)
                    broadcastSnapshot(server)     // 删售卖后给在看商城的玩家推新快照
                    sendSound(player, "result_success")
                } else {
                    player.displayClientMessage(pointMarketErrorText(error).copy().withStyle(ChatFormatting.RED), false)
                    sendSound(player, "result_fail")
                }
            }
        }

        // 客户端物种浏览器用：懒加载特性 aspect 列表，一对一回包
        registerC2S(RequestSpeciesFeatureAspectsPayload.ID, RequestSpeciesFeatureAspectsPayload.CODEC) { _, player ->
            // 商店编辑 / 黑名单 / 定价任一权限即可
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop") &&
                !MarketPermissions.has(player, "cobblemarket.admin.blacklist") &&
                !MarketPermissions.has(player, "cobblemarket.admin.pricelimit")) return@registerC2S
            // The throttle is checked after the permissions, so requests from players without
            // permission never reach it.
            if (!RequestThrottle.allow(player.uuid, "species_feature_aspects", 500L)) return@registerC2S
            val server = player.server
            // The aspect list is rebuilt on the server thread for each request that passes the
            // throttle, and sent only to the requester.
            server.execute { sendToPlayer(player, SpeciesFeatureAspectsPayload(SpeciesText.allFeatureAspects())) }
        }

        // 改售卖·招式弹窗懒加载：按 "namespace:path" 查物种，回其招式包
        registerC2S(RequestSpeciesMovesPayload.ID, RequestSpeciesMovesPayload.CODEC) { payload, player ->
            // 仅有商店编辑权限者可拉取
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            // 限流
            if (!RequestThrottle.allow(player.uuid, "species_moves", 500L)) return@registerC2S
            // Parsing and species lookup run before server.execute, on the receiving side. An
            // unparseable id or unknown species returns silently with no reply.
            val id = ResourceLocation.tryParse(payload.speciesId) ?: return@registerC2S
            val sp = PokemonSpecies.getByIdentifier(id) ?: return@registerC2S
            val server = player.server
            server.execute { sendToPlayer(player, SpeciesMovesPayload.of(sp)) }
        }

        // 拉全部商城快照列表；一对一回包
        registerC2S(RequestShopSnapshotsPayload.ID, RequestShopSnapshotsPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "shop_snapshot_list", 500L)) return@registerC2S
            val server = player.server
            // The full snapshot list is sent back to the requester only.
            server.execute { sendToPlayer(player, buildSnapshots(server)) }
        }

        // 把一个条目存为命名快照（满 64 份时提示）
        registerC2S(SaveShopSnapshotPayload.ID, SaveShopSnapshotPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "shop_snapshot_save", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                // The name is trimmed and cut to 32 characters; a blank name is dropped with no
                // reply.
                val name = payload.name.trim().take(32)
                if (name.isEmpty()) return@execute
                val state = PointShopSnapshotState.get(server)
                // add returns null when no slot is free, which is reported with the limit of 64.
                // Otherwise it returns the name actually stored; when that differs from the
                // requested name, the player is told which name was used.
                val stored = state.add(name, payload.entry)
                if (stored == null) {
                    player.displayClientMessage(Component.translatable("cobblemarket.points.store.snapshot_full", 64).withStyle(ChatFormatting.RED), false)
                    return@execute
                }
                if (stored != name) player.displayClientMessage(Component.translatable("cobblemarket.points.store.snapshot_renamed", stored).withStyle(ChatFormatting.YELLOW), false)
                // A save is requested only after a successful add, and the refreshed list is sent
                // back to the requester.
                PersistHelper.requestSave(server)
                sendToPlayer(player, buildSnapshots(server))
            }
        }

        // 删除一份命名商城快照
        registerC2S(DeleteShopSnapshotPayload.ID, DeleteShopSnapshotPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "shop_snapshot_delete", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                val state = PointShopSnapshotState.get(server)
                // The result of remove is ignored, so the save request and list refresh happen
                // even when no snapshot had that name.
                state.remove(payload.name)
                PersistHelper.requestSave(server)
                sendToPlayer(player, buildSnapshots(server))
            }
        }

        // 一键领取：领走该商店中能放进背包的物品/宝可梦，放不下的留待下次
        registerC2S(ClaimCustomShopPayload.ID, ClaimCustomShopPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allowNotify(player, "custom_shop_claim", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                when (val res = PointMarketService.claimAll(server, player, payload.shopId)) {
                    is PointMarketClaimResult.Failure -> {
                        player.displayClientMessage(pointMarketErrorText(res.error).copy().withStyle(ChatFormatting.RED), false)
                        sendSound(player, "result_fail")
                    }
                    is PointMarketClaimResult.Success -> {
                        // 宝可梦数 = 已发总数 − 物品件数
                        val itemCount = res.items.sumOf { it.count }
                        val pokeCount = (res.delivered - itemCount).coerceAtLeast(0)

                        // Picks the goods phrase: mixed when both counts are positive,
                        // Pokémon-only, otherwise items. The phrase is only shown in the branches
                        // where something was delivered.
                        val goods = when {
                            pokeCount > 0 && itemCount > 0 -> Component.translatable(
                                "cobblemarket.points.store.claim_goods_mixed",
                                Component.translatable("cobblemarket.points.store.claim_goods_pokemon", pokeCount),
                                Component.translatable("cobblemarket.points.store.claim_goods_items", itemCount),
                            )
                            pokeCount > 0 -> Component.translatable("cobblemarket.points.store.claim_goods_pokemon", pokeCount)
                            else -> Component.translatable("cobblemarket.points.store.claim_goods_items", itemCount)
                        }
                        // The order of the checks matters. With nothing delivered, leftover goods
                        // mean no space and no leftovers mean nothing to claim. With something
                        // delivered, leftBehind chooses a partial message over full success.
                        val text = when {
                            res.delivered == 0 && res.hadRemaining -> Component.translatable("cobblemarket.points.store.claim_no_space").withStyle(ChatFormatting.RED)
                            res.delivered == 0 -> Component.translatable("cobblemarket.points.store.claim_nothing").withStyle(ChatFormatting.YELLOW)
                            res.leftBehind -> Component.translatable("cobblemarket.points.store.claim_partial", goods).withStyle(ChatFormatting.GREEN)
                            else -> Component.translatable("cobblemarket.points.store.claim_success", goods).withStyle(ChatFormatting.GREEN)
                        }
                        player.displayClientMessage(text, false)
                        // A Success result with nothing delivered still plays the fail sound.
                        sendSound(player, if (res.delivered > 0) "result_success" else "result_fail")
                        // 剩余库存随领取下降 → 推新状态刷新剩余数
                        PointMarketService.customShop(server, payload.shopId)?.let {
                            sendToPlayer(player, buildClaimStatus(player, it))
                        }
                        if (res.items.isNotEmpty()) {
                            // The item result packet is sent only when at least one item stack was
                            // handed out.
                            sendToPlayer(player, ClaimCustomShopResultPayload(payload.shopId, res.items))
                        }
                        // 领到异色则全服昭告
                        announceShinyClaim(server, player, payload.shopId, res.shinyPokemon)
                    }
                }
            }
        }

        registerC2S(BuyPointMarketEntryPayload.ID, BuyPointMarketEntryPayload.CODEC) { payload, player ->
            // 防抖限流（500ms）：拦截快速连点；买入在 server.execute 中串行执行
            if (!RequestThrottle.allowNotify(player, "point_market_buy", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                // Both the slot index and the entryId are passed to buy.
                when (val res = PointMarketService.buy(server, player, payload.kind, payload.index, payload.count, payload.entryId, payload.shopId)) {
                    is PointMarketBuyResult.Failure -> {
                        // The cooldown message needs an absolute time, so remainingMs is added to
                        // the current clock. Example: 90000 ms left becomes now + 90000.
                        val text = if (res.error == PointMarketError.ON_COOLDOWN) {
                            Component.translatable("cobblemarket.points.store.err.on_cooldown",
                                RemainingTime.text(System.currentTimeMillis() + res.remainingMs,
                                    "cobblemarket.points.store.cooldown_ready", secondPrecision = true))
                                .withStyle(ChatFormatting.RED)
                        } else {
                            // Every other error is worded with the shop's currency.
                            pointMarketErrorText(res.error, PointMarketService.currencyOf(server, payload.shopId))
                                .copy().withStyle(ChatFormatting.RED)
                        }
                        player.displayClientMessage(text, false)
                        sendSound(player, "result_fail")
                        // 失败时回该玩家所在页的快照
                        sendToPlayer(player, buildSnapshot(server, pageOf(payload.index), payload.kind, payload.shopId))
                    }
                    is PointMarketBuyResult.Success -> {
                        player.displayClientMessage(boughtText(server, payload.kind, payload.index, res, payload.shopId), false)
                        sendSound(player, "result_success")
                        // Runs after the chat line and sound; it reads res.pokemon or res.items to
                        // choose the celebration packet.
                        sendPurchaseCelebration(server, player, payload.kind, payload.index, res, payload.shopId)
                        announceShinyPurchase(server, player, payload.kind, payload.shopId, res)
                        // 给在看商城的玩家推新快照
                        broadcastSnapshot(server)
                        // 广播只推 PointMarketItemsPayload，不含冷却状态；普通(NORMAL)自定义商店买后补推一次冷却状态，
                        // 让按钮及时置灰
                        PointMarketService.customShop(server, payload.shopId)?.let { shop ->
                            if (shop.mode == CustomShopMode.NORMAL) sendToPlayer(player, buildCooldownStatus(player, shop))
                        }
                    }
                }
            }
        }
    }

    /** 购买成功提示：打折时附原价、实付与折扣%。 */
    private fun boughtText(server: net.minecraft.server.MinecraftServer, kind: String, index: Int,
                           res: PointMarketBuyResult.Success, shopId: String): Component {
        // The entry is looked up again after the purchase. If the slot no longer resolves, the
        // message is an empty component.
        val entry = PointMarketService.store(server, shopId)?.find(kind, index)
            ?: return net.minecraft.network.chat.Component.empty()
        val cur = PointMarketService.currencyOf(server, shopId)
        // The discounted wording is used only when the rate is positive and the price actually
        // dropped. Example: 100 originally and 80 paid shows both totals and the percent; a
        // positive rate with equal totals uses the plain wording.
        return if (res.discount.rate > 0 && res.originalTotal > res.total) {
            Component.translatable(
                "cobblemarket.points.store.bought_discounted",
                goodsName(entry), res.count,
                CurrencyService.amountText(res.originalTotal, cur),
                CurrencyService.amountText(res.total, cur),
                discountPercentText(res.discount.rate),
            ).withStyle(ChatFormatting.GREEN)
        } else {
            Component.translatable(
                "cobblemarket.points.store.bought",
                goodsName(entry), res.count,
                CurrencyService.amountText(res.total, cur),
            ).withStyle(ChatFormatting.GREEN)
        }
    }

    /**
     * 折扣百分比文本（带 % 符号），经 [discountPercentTextWithSymbol]。
     */
    private fun discountPercentText(rate: Double): String = discountPercentTextWithSymbol(rate)

    /**
     * 购买庆祝包：买宝可梦发物种 + aspect + 异色 + 携带道具；买物品发编码后的物品栈。来源均为 STORE。
     */
    private fun sendPurchaseCelebration(server: net.minecraft.server.MinecraftServer, player: ServerPlayer,
                                        kind: String, index: Int, res: PointMarketBuyResult.Success, shopId: String) {
        // A Pokémon result takes precedence; the item path runs only when res.pokemon is null.
        val pokemon = res.pokemon
        if (pokemon != null) {
            val speciesId = pokemon.species.resourceIdentifier.toString()
            val aspects = pokemon.aspects.toList()
            val shiny = pokemon.shiny
            // 携带道具取自售卖条目的 heldItemSpec
            val store = PointMarketService.store(server, shopId)
            // The held item comes from the store entry at kind/index, not from the Pokémon object;
            // it is "" when the entry cannot be found.
            val heldItemSpec = store?.find(kind, index)?.pokemon?.heldItemSpec.orEmpty()
            val heldVisible = pokemon.heldItemVisible
            CelebrationNetwork.send(player, speciesId, aspects, shiny, CelebrationSource.STORE, heldItemSpec, heldVisible)
            return
        }
        val stack = res.items.firstOrNull()
        if (stack != null && !stack.isEmpty) {
            // 用玩家所在世界的注册表编码物品栈；编码失败则不发包
            val tag = runCatching {
                // The stack is saved with the player level's registries. Any exception, or a tag
                // that is not a CompoundTag, yields null, and no packet is sent.
                stack.save(player.serverLevel().registryAccess()) as? CompoundTag
            }.getOrNull()
            if (tag == null) {
                com.braronix.cobblemarket.CobbleMarket.LOGGER
                    .warn("[庆祝] RP商城买物品：encode 失败，不发包")
                return
            }
            // The count shown is res.count, not the size of the first stack.
            val count = res.count
            CelebrationNetwork.sendItem(player, tag, count, CelebrationSource.STORE)
            return
        }
        // Reached when the result has neither a Pokémon nor a non-empty first stack.
        com.braronix.cobblemarket.CobbleMarket.LOGGER
            .warn("[庆祝] RP商城买物品：没有可用的实物栈，不发包")
    }

    // ——异色昭告：向全服玩家广播——

    /** 买到异色宝可梦 → 全服昭告（自定义商店用商店标签，主商城用 RP 商城标签）。 */
    private fun announceShinyPurchase(server: net.minecraft.server.MinecraftServer, player: ServerPlayer,
                                      kind: String, shopId: String, res: PointMarketBuyResult.Success) {
        // Only Pokémon purchases whose result is shiny lead to an announcement.
        if (kind != "pokemon") return
        val p = res.pokemon ?: return
        if (!p.shiny) return
        val shop = PointMarketService.customShop(server, shopId)
        // A custom shop uses its own tag and "main" uses the main-shop tag; any other unresolved
        // id ends with no announcement.
        val tag = if (shop != null) customShopTag(player, shop)
                  else if (shopId == "main") mainShopTag()
                  else return
        broadcastShiny(server, player, tag, "cobblemarket.chat.shiny_purchase", listOf(p))
    }

    /** 自定义商店领取到异色宝可梦 → 全服昭告。 */
    private fun announceShinyClaim(server: net.minecraft.server.MinecraftServer, player: ServerPlayer,
                                   shopId: String, shinyPokemon: List<Pokemon>) {
        if (shinyPokemon.isEmpty()) return
        // Only custom shops can be claimed from, so an id that does not resolve to one ends
        // without an announcement.
        val shop = PointMarketService.customShop(server, shopId) ?: return
        broadcastShiny(server, player, customShopTag(player, shop), "cobblemarket.chat.shiny_claim", shinyPokemon)
    }

    /** 自定义商店标签：若玩家是从 NPC 打开该商店，则把该 NPC 交给 merchantName，否则传 null。 */
    private fun customShopTag(player: ServerPlayer, shop: CustomShop): Component {
        // The recorded NPC is used only if it was recorded for this same shop; a stale record from
        // another shop gives null.
        val npcUuid = openedFromNpc[player.uuid]?.takeIf { it.shopId == shop.id }?.npcUuid
        return Component.translatable("cobblemarket.chat.npc_shop_tag",
            Component.literal(PointMarketService.merchantName(player, shop, npcUuid))).withStyle(ChatFormatting.GOLD)
    }

    /** 主商城标签：RP 商城标题（图标 + 词条）。 */
    private fun mainShopTag(): Component =
        Component.translatable("cobblemarket.chat.rp_shop_tag", Component.translatable("cobblemarket.points.market.title", CurrencyService.pointsIcon())).withStyle(ChatFormatting.GOLD)

    /** 消息格式：[商城标签] + 正文（每只异色一条），发给全服玩家。 */
    private fun broadcastShiny(server: net.minecraft.server.MinecraftServer, player: ServerPlayer,
                               tag: Component, bodyKey: String, pokemonList: List<Pokemon>) {
        // The player name is formatted once. Each shiny Pokémon then produces its own line, sent
        // to every online player.
        val who = PlayerNameText.of(player.name.string)
        for (p in pokemonList) {
            val body = Component.translatable(bodyKey, who, ShareNetwork.hoverablePokemonName(player, p)).withStyle(ChatFormatting.BLUE)
            // The tag is copied on each pass, so appending never alters the shared tag component
            // between lines.
            val line = tag.copy().append(Component.literal(" ")).append(body)
            server.playerList.players.forEach { it.sendSystemMessage(line) }
        }
    }

    /**
     * 货品名：宝可梦用翻译名 + 主属性配色（查不到物种则用物种 ID）；
     * 物品用稀有度配色名（取不到则用物品 ID）。
     */
    private fun goodsName(entry: ShopEntry): Component {
        if (entry.kind == "pokemon") {
            val spec = entry.pokemon
            // The stored species string is parsed and looked up. If either step fails, the name
            // falls back to the raw species string, or "" when the spec is missing.
            val species = spec?.species?.let(ResourceLocation::tryParse)?.let(PokemonSpecies::getByIdentifier)
                ?: return Component.literal(spec?.species ?: "")
            // 翻译名 + 主属性文字色
            val primary = species.standardForm.types.firstOrNull()
            // The lowercased type name becomes a lang key, e.g. a type named FIRE gives
            // "cobblemon.type.fire". With no type, the key is null.
            val key = primary?.name?.lowercase()?.let { "cobblemon.type.$it" }
            // The shiny flag is read from the entry's aspects containing "shiny".
            return TypeTextColors.speciesName(SpeciesText.translated(species), key, spec.aspects.contains("shiny"))
        }
        // 物品：稀有度配色显示名
        return ItemNameText.rarityColoredNameById(entry.item?.itemId ?: "") ?: Component.literal(entry.item?.itemId ?: "")
    }

    /**
     * 先清理已离线玩家的请求记录，再向最近请求了**本商店**的在线玩家推「编辑锁态」更新。
     */
    private fun broadcastEditLock(server: net.minecraft.server.MinecraftServer, shopId: String, locked: Boolean) {
        val online = server.playerList.players
        // Together with the same line in broadcastSnapshot, this is the only place lastRequested
        // entries for offline players are removed.
        lastRequested.keys.retainAll(online.mapTo(HashSet()) { it.uuid })
        online.forEach { p ->
            val req = lastRequested[p.uuid] ?: return@forEach
            // Only players whose last list request was for this shop receive the lock state.
            if (req.shopId == shopId) sendToPlayer(p, ShopEditLockPayload(shopId, locked))
        }
    }

    /**
     * Does not take a shop id. Every online player with a recorded request gets their own page
     * rebuilt, whichever shop changed.
     */
    private fun broadcastSnapshot(server: net.minecraft.server.MinecraftServer) {
        val online = server.playerList.players
        // 清掉已不在线的请求记录
        lastRequested.keys.retainAll(online.mapTo(HashSet()) { it.uuid })
        // 仅推有请求记录的在线玩家；按各自请求的页 + 种类 + 商城重建快照
        for (target in online) {
            val req = lastRequested[target.uuid] ?: continue
            // One snapshot is built per recorded viewer, so the cost grows with the number of
            // online players viewing any shop.
            sendToPlayer(target, buildSnapshot(server, req.page, req.kind, req.shopId))
        }
    }

    /**
     * 打开一个自定义商店：按 npcUuid 记录/清除打开它的 NPC，推打开包（抽卡模式附展示带与各档颜色/权重），
     * 再按模式推领取状态（CLAIM）或冷却状态（其它模式）。
     */
    fun openCustomShop(player: ServerPlayer, shop: CustomShop, returnToAdmin: Boolean = false, npcUuid: java.util.UUID? = null) {
        // Opening without an NPC clears any earlier NPC record, so announcements from this session
        // do not name a stale merchant.
        if (npcUuid != null) openedFromNpc[player.uuid] = OpenedFromNpc(shop.id, npcUuid) else openedFromNpc.remove(player.uuid)
        // 抽卡模式：展示带 + 各档颜色 + 各档权重随打开包下发
        val gachaDisplay = if (shop.mode == CustomShopMode.GACHA) GachaService.buildDisplayBand(player.server, shop) else emptyList()
        val tierColors = if (shop.mode == CustomShopMode.GACHA) shop.gachaTiers.map { it.color } else emptyList()
        val tierWeights = if (shop.mode == CustomShopMode.GACHA) shop.gachaTiers.map { it.weight } else emptyList()
        sendToPlayer(player, OpenCustomShopPayload(
            shop.id, shop.name, shop.type.id, returnToAdmin,
            shop.currency.name, shop.mode.id, shop.claimHours, shop.cooldownHours, shop.itemCooldownHours, shop.gachaPrice,
            gachaDisplay, shop.allowTenPull, tierColors, tierWeights,
        ))
        // 再按模式发一次对应状态包
        if (shop.mode == CustomShopMode.CLAIM) {
            sendToPlayer(player, buildClaimStatus(player, shop))
        } else {
            sendToPlayer(player, buildCooldownStatus(player, shop))
        }
    }

    /**
     * 构建玩家在该商店的玩家卡优惠包。
     */
    fun buildCardDiscount(server: MinecraftServer, player: ServerPlayer, shopId: String): ShopCardDiscountPayload {
        // custom is null for "main" or an unknown id, and cardShopDiscount is called with it
        // either way.
        val custom = PointMarketService.customShop(server, shopId)
        val c = PointMarketService.cardShopDiscount(server, custom, player.uuid)
        return ShopCardDiscountPayload(shopId, c.rate, c.card)
    }

    /** 向最近请求了该商店的在线玩家重推玩家卡优惠。 */
    fun refreshCardDiscountForViewers(server: MinecraftServer, shopId: String) {
        // lastRequested is not pruned here. Offline players are skipped because getPlayer returns
        // null for them, and shopId is compared with the id as it was stored.
        for ((uuid, req) in lastRequested) {
            if (req.shopId != shopId) continue
            val p = server.playerList.getPlayer(uuid) ?: continue
            sendToPlayer(p, buildCardDiscount(server, p, shopId))
        }
    }

    fun buildCooldownStatus(player: ServerPlayer, shop: CustomShop): CustomShopCooldownStatusPayload {
        // One timestamp is used for the shop cooldown and every slot cooldown, so they agree with
        // each other.
        val now = System.currentTimeMillis()     // 各冷却判定共用同一 now
        val server = player.server
        val cooldownState = CustomShopCooldownState.get(server)
        // Hours are clamped to 0..8760 and converted to milliseconds as a Long. Example: 24 h
        // gives 86_400_000 ms, and the maximum of 8760 h gives 31_536_000_000, which would not fit
        // in an Int.
        val market = cooldownState.shopUntil(shop.id, player.uuid, shop.cooldownHours.coerceIn(0, 24 * 365) * 3_600_000L, now)
        // 单项冷却：取商店统一单项冷却与条目自身冷却的较大者
        val entryUntil = LinkedHashMap<String, Long>()     // entryId → until，≤256
        for (kind in listOf("pokemon", "item")) {
            if (!shop.type.allows(kind)) continue
            for (e in shop.all(kind).values) {
                if (entryUntil.size >= 256) break
                // The longer of the shop-wide and the entry's own cooldown applies: shop 2 h and
                // entry 6 h give 6 h. When both are 0 or less, the entry is skipped.
                val slotHours = maxOf(shop.itemCooldownHours, e.cooldownHours)
                if (slotHours <= 0) continue
                val u = cooldownState.slotUntil(shop.id, player.uuid, e.entryId, slotHours.coerceIn(0, 24 * 365) * 3_600_000L, now)
                // Only entries with a positive end time are sent; the rest are left out of the
                // map.
                if (u > 0) entryUntil[e.entryId] = u
            }
        }
        return CustomShopCooldownStatusPayload(shop.id, market, entryUntil)
    }

    fun buildClaimStatus(player: ServerPlayer, shop: CustomShop): CustomShopClaimStatusPayload {
        val now = System.currentTimeMillis()
        // A claimHours of 0 or less means a one-time claim with period 0; otherwise the period is
        // clamped to 1..8760 hours in milliseconds.
        val once = shop.claimHours <= 0
        val period = if (once) 0L else shop.claimHours.coerceIn(1, 24 * 365) * 3_600_000L
        val server = player.server
        val claimState = CustomShopClaimState.get(server)
        // The same period index is used for every remaining count below.
        val periodIndex = claimState.periodFor(shop.id, player.uuid, now, period)
        val remaining = LinkedHashMap<String, Int>()
        for (kind in listOf("pokemon", "item")) {
            if (!shop.type.allows(kind)) continue
            for (e in shop.all(kind).values) {
                // Only entries with positive stock get a remaining count.
                if (e.stock > 0) remaining[e.entryId] = claimState.remaining(periodIndex, e.entryId, e.stock)
            }
        }
        // The reset time uses the same period as the counts; once is sent so the client can tell a
        // one-time shop apart.
        return CustomShopClaimStatusPayload(shop.id, claimState.nextResetAt(shop.id, player.uuid, period), remaining, once)
    }

    /**
     * Lists every stored named snapshot as name plus entry, in the order all() returns them.
     */
    private fun buildSnapshots(server: net.minecraft.server.MinecraftServer): ShopSnapshotsPayload =
        ShopSnapshotsPayload(PointShopSnapshotState.get(server).all().map { ShopSnapshotInfo(it.name, it.entry) })

    /**
     * 构建「某商城 + 某种类 + 某一页」的快照；种类非 "item" 一律按 "pokemon"。
     */
    private fun buildSnapshot(server: net.minecraft.server.MinecraftServer, page: Int, kind: String, shopId: String): PointMarketItemsPayload {
        val p = PointMarketService.clampPage(page)
        val k = if (kind == "item") "item" else "pokemon"
        // Page count and page contents come from the service using the already clamped page and
        // normalized kind.
        val totalPages = PointMarketService.pageCount(server, k, shopId)
        val positions = PointMarketService.pageEntries(server, p, k, shopId).map { (i, e) -> PointMarketSlotInfo(i, e) }
        return PointMarketItemsPayload(p, totalPages, k, positions, shopId)
    }

    /** 槽下标 → 页（每页 32 格） */
    private fun pageOf(index: Int): Int = index / 32
}

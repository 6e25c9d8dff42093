/*
 * Runs gacha draws for custom shops: it validates the shop, the player's distance, cooldown and
 * balance, then draws every prize and builds each Pokémon or item. Currency is taken only after
 * all prizes exist. The prizes go into the player's pending-return box, and the per-player
 * references kept in memory let confirmDelivery claim that round later. Each round also adds
 * history rows, a points audit entry when paid in points, and queued server-wide announcements
 * that announcePendingShiny broadcasts. Separately, buildSpin, buildSpins and buildDisplayBand
 * fill purely decorative animation strips from the same tier pools, encoded as SNBT strings for
 * the client.
 */
package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Pokemon
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.event.SHOP_SELLER_UUID
import com.braronix.cobblemarket.event.TransactionCategory
import com.braronix.cobblemarket.event.TransactionHistory
import com.braronix.cobblemarket.event.TransactionRecord
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.market.ItemListing
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.ListingStatus
import com.braronix.cobblemarket.market.MarketListing
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.network.ShareNetwork
import com.braronix.cobblemarket.network.sendPendingReturns
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PlayerNameText
import com.braronix.cobblemarket.util.RecordDetail
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.SpeciesText
import java.math.BigInteger
import java.util.UUID
import kotlin.random.Random
import net.minecraft.ChatFormatting
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/**
 * A singleton whose two in-memory maps are keyed by player UUID and are not persisted; each is
 * filled by roll and emptied by confirmDelivery or announcePendingShiny.
 */
object GachaService {
    /**
     * Measured in blocks to any bound NPC; isNearBoundNpc compares squared distances, so the
     * effective limit is 8 × 8 = 64.
     */
    private const val MAX_SHOP_DISTANCE = 8.0
    // 主物品槽（不含盔甲/副手）容量
    private const val MAIN_INVENTORY_SIZE = 36

    /**
     * 单个奖品的一次滚轮动画格数。
     *
     * [SPIN_STOP_INDEX] 处是实际抽中的奖品（与 [roll] 那次实抽一致），
     * 其余格由随机抽样的展示奖品填充。
     */
    const val SPIN_LENGTH = 48

    /** 命中奖品在动画条中的槽位。 */
    const val SPIN_STOP_INDEX = 42

    /**
     * 奖品展示带长度。仅用于扭蛋一览的**装饰性**展示，
     * 与实际抽奖结果无关——实际抽出的奖品由 [roll] 决定。
     */
    const val DISPLAY_BAND_LENGTH = 32

    /**
     * Set by queueShinyAnnouncement only when a round has something to announce, and removed by
     * announcePendingShiny, so each queued list is broadcast at most once.
     */
    private val pendingShinyAnnouncements = HashMap<UUID, List<Component>>()

    /**
     * The outcome of roll: Success carries the display rewards and prices, and Failure carries one
     * translatable message for the player.
     */
    sealed interface RollResult {
        // total is the charged, discounted amount and originalTotal is gachaPrice × pulls before
        // the card discount; for example, a price of 100 on a ten-pull gives originalTotal 1000.
        data class Success(
            val rewards: List<GachaReward>,
            val total: Long,
            val originalTotal: Long,
            val currency: MarketCurrency,
            val pendingReturns: Int = 0,
            val discountRate: Double = 0.0,
        ) : RollResult

        // Every early exit in roll returns this before any currency is removed.
        data class Failure(val message: Component) : RollResult
    }

    /** 一次抽奖的奖品结果，供界面展示。 */
    data class GachaReward(
        val kind: String,
        val tierName: String,
        val species: String = "",
        val aspects: List<String> = emptyList(),
        val shiny: Boolean = false,
        val itemNbt: String = "",
        /** 奖项颜色（RGB）；0 表示未设置。 */
        val tierColor: Int = 0,
    )

    /**
     * @param tenPull 是否十连：连抽 10 次，按单抽价格 ×10 计价（可享卡片折扣）。
     */
    fun roll(
        server: MinecraftServer,
        player: ServerPlayer,
        shopId: String,
        tenPull: Boolean,
    ): RollResult {
        /**
         * The shop must exist and be in GACHA mode; a shop in any other mode gets the same
         * not-found message.
         */
        val shop = CustomShopState.get(server).find(shopId)
        if (shop == null || shop.mode != CustomShopMode.GACHA) {
            return RollResult.Failure(Component.translatable("cobblemarket.points.store.err.shop_not_found"))
        }
        if (!shop.enabled) {
            return RollResult.Failure(
                Component.translatable("cobblemarket.points.store.err.shop_disabled"),
            )
        }
        /**
         * A points shop is refused while points are globally disabled, even though the shop itself
         * is enabled.
         */
        if (shop.currency == MarketCurrency.POINTS && !CobbleMarketConfig.pointsEnabled) {
            val pointsIcon = CurrencyService.pointsIcon()
            return RollResult.Failure(
                Component.translatable("cobblemarket.network.points_disabled", pointsIcon),
            )
        }
        /**
         * Draws are refused while the shop is being edited, so tiers and prices cannot change
         * between validation and generation.
         */
        if (ShopEditLock.isLocked(shopId)) {
            return RollResult.Failure(
                Component.translatable("cobblemarket.points.store.err.shop_being_edited"),
            )
        }
        /**
         * The player must stand within range of at least one NPC bound to the shop.
         */
        if (!isNearBoundNpc(player, shop)) {
            return RollResult.Failure(
                Component.translatable("cobblemarket.points.store.err.too_far"),
            )
        }
        if (tenPull && !shop.allowTenPull) {
            return RollResult.Failure(
                Component.translatable("cobblemarket.gacha.err.ten_pull_disabled"),
            )
        }

        /**
         * This one timestamp is reused for the cooldown check, the cooldown record and every
         * history row, so they all agree.
         */
        val now = System.currentTimeMillis()
        val cooldownState = CustomShopCooldownState.get(server)
        // 商店级冷却：抽奖前检查（单次/十连共用同一冷却）
        val cooldownMs = shop.cooldownHours.coerceAtLeast(0) * 3_600_000L
        if (cooldownMs > 0) {
            // A cooldownHours of 2 gives 7,200,000 ms. Any positive remaining time blocks both
            // single and ten pulls, because they share one cooldown.
            val remaining = cooldownState.shopRemaining(shop.id, player.uuid, cooldownMs, now)
            if (remaining > 0) {
                return RollResult.Failure(onCooldownText(remaining))
            }
        }

        /**
         * Tiers with zero or negative weight are dropped here, so weightedPick only sees drawable
         * tiers.
         */
        val eligibleTiers = shop.gachaTiers.filter { it.weight > 0 }
        if (eligibleTiers.isEmpty()) {
            return RollResult.Failure(Component.translatable("cobblemarket.gacha.err.no_tiers"))
        }

        // 十连抽 10 次，单抽 1 次
        val pickCount = if (tenPull) 10 else 1

        // 先全部抽中并生成好奖品（任一失败都不扣款），最后才收费。
        // 先算折扣后价格，后续扣款与记录全部使用折后值。
        val originalTotal = shop.gachaPrice * pickCount
        /**
         * The card discount rate is looked up once and reused for the total, the per-row history
         * price and the Success result.
         */
        val cardDiscount = PointMarketService.cardShopDiscount(server, shop, player.uuid)
        val total = PointMarketService.discountedShopPrice(originalTotal, cardDiscount.rate)
        /**
         * Checking before generation avoids building prizes the player cannot pay for; the charge
         * at the remove call below is still checked again.
         */
        if (CurrencyService.balance(player, shop.currency) < BigInteger.valueOf(total)) {
            return RollResult.Failure(
                Component.translatable(
                    "cobblemarket.points.store.err.not_enough_points",
                    CurrencyService.unitText(shop.currency),
                ),
            )
        }
        /**
         * The pool is filled in draw order. Any tier, pool or generation failure inside the loop
         * returns Failure, and the partly built list is discarded uncharged.
         */
        val rolled = mutableListOf<RolledPick>()
        repeat(pickCount) {
            // A tier is chosen first by its weight, then a prize is drawn from that tier's own
            // pool.
            val tier = weightedPick(eligibleTiers) { it.weight }
                ?: return RollResult.Failure(Component.translatable("cobblemarket.gacha.err.no_tiers"))
            // 统一抽取：按该奖项自身的配置池（宝可梦 / 物品）决定本件；
            // BOTH 奖项在"精灵池 + 物品池"内一起抽，两边都有配置时再随机二选一决定精灵/物品。
            val pick = rollFromTier(tier, shop.gachaBans, shop.gachaItemBans)
                ?: return RollResult.Failure(
                    Component.translatable("cobblemarket.gacha.err.empty_tier", Component.literal(tier.name)),
                )
            // An itemSpec marks an item prize; otherwise the pick names a species and a Pokémon is
            // built for it.
            if (pick.itemSpec != null) {
                val count = itemCountFor(tier, pick.itemSpec)
                // Only the first stack returned is kept, so count must fit in one stack, which
                // itemCountFor ensures.
                val stacks = PointMarketFactory.createItems(pick.itemSpec, count, server.registryAccess())
                pick.stack = stacks?.firstOrNull()
                    ?: return RollResult.Failure(Component.translatable("cobblemarket.gacha.err.generate_failed"))
            } else {
                // buildPokemon turns any exception into null, and null here fails the whole round.
                pick.pokemon = buildPokemon(tier, pick, player)
                    ?: return RollResult.Failure(Component.translatable("cobblemarket.gacha.err.generate_failed"))
            }
            // Appended only after its Pokémon or stack is set, so every entry in rolled holds a
            // generated reward.
            rolled += pick
        }

        /**
         * A total of 0, for example after a full card discount, skips the charge, but the prizes,
         * cooldown and history still proceed.
         */
        val willCharge = total > 0L
        /**
         * remove reporting false here means the balance changed after the earlier check; the round
         * then fails before anything is stashed.
         */
        if (willCharge && !CurrencyService.remove(player, shop.currency, total)) {
            return RollResult.Failure(
                Component.translatable(
                    "cobblemarket.points.store.err.not_enough_points",
                    CurrencyService.unitText(shop.currency),
                ),
            )
        }

        // 上一轮奖品尚未领取时，先为玩家领取上一轮，再记录本轮的引用。
        if (pendingGachaDeliveries.containsKey(player.uuid)) {
            // Claims the previous round first, because stashRewardsToPending replaces this
            // player's reference list and the older references would otherwise be lost.
            confirmDelivery(player)
        }
        // 抽奖奖品统一先进入待领取箱（pending_returns），领取后才发到玩家身上。
        stashRewardsToPending(player, server, rolled)
        /**
         * The cooldown is recorded only after a successful charge and stash, so failed attempts do
         * not start it.
         */
        if (cooldownMs > 0) {
            cooldownState.recordShopPurchase(shop.id, player.uuid, now)
        }

        // 历史按折后单抽价记账
        val discountedUnitPrice =
            PointMarketService.discountedShopPrice(shop.gachaPrice, cardDiscount.rate)
        /**
         * One history row is written per prize, so a ten-pull adds ten rows, each with the
         * discounted single-pull price clamped to Int range.
         */
        val history = TransactionHistory.get(server)
        rolled.forEach { pick ->
            val isPoke = pick.pokemon != null
            val category = if (isPoke) TransactionCategory.POKEMON else TransactionCategory.ITEM
            // 'species' 列：宝可梦记翻译键，物品记物品 ID
            val nameId = if (isPoke) {
                // The species column holds a translation key for Pokémon and the item ID for
                // items.
                SpeciesText.translationKeyOf(pick.species)
            } else {
                pick.itemSpec?.itemId ?: pick.species
            }
            history.addRecord(
                TransactionRecord(
                    timestamp = now,
                    type = TransactionType.GACHA,
                    category = category,
                    sellerUuid = SHOP_SELLER_UUID,
                    sellerName = shop.name,
                    buyerUuid = player.uuid,
                    buyerName = player.name.string,
                    species = nameId,
                    price = discountedUnitPrice.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    level = 0,
                    detail = rewardDetail(server, pick),
                    currency = shop.currency,
                    primaryType = if (isPoke)
                        "cobblemon.type." + pick.pokemon!!.primaryType.name.lowercase()
                    else "",
                    shared = true,
                    sellerNameFrozen = shop.name,
                    shopId = shop.id,
                ),
            )
        }

        // 积分流水：多抽也只记一条，金额取总额
        if (shop.currency == MarketCurrency.POINTS) {
            // One audit entry covers the whole round, with the full total and a label such as
            // "×10".
            val pointsState = PointsState.get(server)
            // Read after the removal, so it records the balance left after paying.
            val balanceAfter = pointsState.getBalance(player.uuid)
            PointsAuditLogger.log(
                PointsLogType.STORE_BUY,
                player.uuid,
                player.name.string,
                total,
                balanceAfter,
                player.name.string,
                "抽奖（${shop.name}）×$pickCount",
                "Gacha draw (${shop.name}) x$pickCount",
            )
        }
        /**
         * Requests a save after the history and stash changes.
         */
        PersistHelper.requestSave(server)

        // 全服公告先排队，由 [announcePendingShiny] 稍后播出。
        queueShinyAnnouncement(player, shop, rolled)

        /**
         * Logs the pull count, the charged total and the currency name.
         */
        CobbleMarket.LOGGER.info(
            "Gacha[{}]: {} rolled {} time(s) for {} {}",
            shop.id, player.name.string, pickCount, total, shop.currency.name,
        )
        val pendingReturns = 0

        /**
         * Builds the client-facing list in draw order. Pokémon rewards add "shiny" to their
         * display aspects, and color & 0xFFFFFF strips the alpha byte, so 0xFFAA3300 becomes
         * 0xAA3300.
         */
        val rewards = rolled.map { pick ->
            if (pick.pokemon != null) {
                // 展示用的标签也包含 shiny
                val aspects = pick.aspects + if (pick.shiny) listOf("shiny") else emptyList()
                // A Pokémon reward carries only its species and aspects for display; the real
                // Pokémon is already in the pending box.
                GachaReward(
                    kind = "pokemon",
                    tierName = pick.tier.name,
                    species = pick.species,
                    aspects = aspects,
                    shiny = pick.shiny,
                    tierColor = pick.tier.color and 0xFFFFFF,
                )
            } else {
                // The item reward carries the whole stack as SNBT so the client can render it; an
                // empty string means it could not be encoded.
                GachaReward(
                    kind = "item",
                    tierName = pick.tier.name,
                    itemNbt = encodeRewardStack(server, pick.stack),
                    tierColor = pick.tier.color and 0xFFFFFF,
                )
            }
        }
        /**
         * The reported discountRate is the card rate that was applied to the total.
         */
        return RollResult.Success(rewards, total, originalTotal, shop.currency, pendingReturns, cardDiscount.rate)
    }

    /**
     * One drawn prize. species, aspects, shiny, alpha and itemSpec are fixed by the draw; pokemon
     * or stack are filled in during roll once the prize is generated.
     */
    private class RolledPick(
        val tier: GachaTier,
        val species: String = "",
        val aspects: List<String> = emptyList(),
        val shiny: Boolean = false,
        val alpha: Boolean = false,
        val itemSpec: ShopItemSpec? = null,
        var pokemon: Pokemon? = null,
        var stack: ItemStack? = null,
    )

    /**
     * One weighted species entry; shinyChance is already resolved from the pick's own value or the
     * tier default.
     */
    private class SpeciesCandidate(
        val species: String,
        val aspects: List<String>,
        val weight: Int,
        val shinyChance: Float,
    )

    /**
     * 统一抽取分派：按奖项种类决定从精灵池还是物品池抽。
     * - POKEMON / ITEM：各抽自己的配置池，配置为空则无奖可抽。
     * - BOTH：组合池 = 精灵池 + 物品池；两边都有配置时对等二选一（各 50%），
     *   只有一边有配置则该边即全池，两边都空才无奖。
     */
    private fun rollFromTier(tier: GachaTier, bans: List<GachaBan>, itemBans: List<String>): RolledPick? = when (tier.kind) {
        /**
         * A POKEMON or ITEM tier draws only from its own pool; an empty pool or one that is fully
         * banned returns null.
         */
        GachaTierKind.POKEMON -> rollPokemon(tier, bans)
        GachaTierKind.ITEM -> rollItem(tier, itemBans)
        /**
         * For BOTH, hasItems counts only items with positive weight that are not banned, while
         * hasSpecies counts any configured picks or labels.
         */
        GachaTierKind.BOTH -> {
            val hasSpecies = tier.speciesPicks.isNotEmpty() || tier.labels.isNotEmpty()
            val hasItems = tier.items.any { it.weight > 0 && it.item.itemId !in itemBans }
            when {
                // nextInt(2) gives a 50/50 choice when both sides are configured; a null from the
                // chosen side is returned as is, without trying the other side.
                hasSpecies && hasItems -> if (Random.nextInt(2) == 0) rollPokemon(tier, bans) else rollItem(tier, itemBans)
                hasSpecies -> rollPokemon(tier, bans)
                else -> rollItem(tier, itemBans)
            }
        }
    }

    /**
     * Banned species and aspect pairs are removed before weighting, so they can never be drawn.
     */
    private fun rollPokemon(tier: GachaTier, bans: List<GachaBan>): RolledPick? {
        val candidates = speciesCandidates(tier).filter { !isBanned(it.species, it.aspects, bans) }
        val chosen = weightedPick(candidates) { it.weight.coerceAtLeast(0) } ?: return null
        // Shininess and alpha are decided here, independently. A chance of 0 skips the random
        // call, and a chance of 1 always succeeds because nextFloat is below 1.
        val shiny = chosen.shinyChance > 0f && Random.nextFloat() < chosen.shinyChance
        val alpha = tier.alphaChance > 0f && Random.nextFloat() < tier.alphaChance
        return RolledPick(tier = tier, species = chosen.species, aspects = chosen.aspects, shiny = shiny, alpha = alpha)
    }

    /**
     * Item bans match on the exact item ID string.
     */
    private fun rollItem(tier: GachaTier, itemBans: List<String>): RolledPick? {
        val available = tier.items.filter { it.item.itemId !in itemBans }
        val chosen = weightedPick(available) { it.weight.coerceAtLeast(0) } ?: return null
        // species stores the item ID so history rows have a name even if itemSpec were absent.
        return RolledPick(tier = tier, species = chosen.item.itemId, itemSpec = chosen.item)
    }

    /**
     * 按物品模板随机一个数量，并钳位到 1 与该物品的最大堆叠之间；奖项没有物品模板时为 1。
     */
    private fun itemCountFor(tier: GachaTier, spec: ShopItemSpec): Int {
        // Looks up the item's default max stack size. An unparsable ID or a failed lookup falls
        // back to 64.
        val stackMax = runCatching {
            val id = ResourceLocation.tryParse(spec.itemId)
            id?.let { BuiltInRegistries.ITEM.get(it).defaultMaxStackSize.coerceAtLeast(1) }
        }.getOrNull() ?: 64
        // With a max stack of 16 and a template of 0..100, min becomes 1 and max becomes 16,
        // giving a uniform count from 1 to 16.
        val min = (tier.itemTemplate?.minCount ?: 1).coerceIn(1, stackMax)
        val max = (tier.itemTemplate?.maxCount ?: min).coerceIn(min, stackMax)
        // nextInt's upper bound is exclusive, hence max + 1; when min equals max, that single
        // value is returned.
        return if (max > min) Random.nextInt(min, max + 1) else min
    }

    /** 把奖品 ItemStack 编码为 SNBT 字符串（保存失败时退回只含 id+数量）。 */
    private fun encodeRewardStack(server: MinecraftServer, stack: ItemStack?): String {
        // null or empty stacks encode to "", which rewardSnbt then omits.
        if (stack == null || stack.isEmpty) return ""
        // Tries the full registry-aware save first, which keeps components.
        val full = runCatching { stack.save(server.registryAccess())?.toString() }.getOrNull()
        if (!full.isNullOrEmpty()) return full
        // registry save 失败时兜底只存"物品 + 数量"
        val id = runCatching { BuiltInRegistries.ITEM.getKey(stack.item).toString() }
            .getOrNull().orEmpty()
        CobbleMarket.LOGGER.warn(
            "Gacha: item stack encode failed, falling back to id+count (item={}, count={})",
            id, stack.count,
        )
        // The fallback tag holds only the ID and the count clamped to 1..64, so components are
        // lost.
        return runCatching {
            val o = CompoundTag()
            o.putString("id", id)
            o.putInt("count", stack.count.coerceIn(1, 64))
            o.toString()
        }.getOrNull().orEmpty()
    }

    /** 候选精灵池 = 精确 speciesPicks ∪ 按标签匹配到的全部宝可梦（每只权重 1）。 */
    private fun speciesCandidates(tier: GachaTier): List<SpeciesCandidate> {
        // Exact picks come first, with weight defaulting to 1 and shinyChance to the tier's value.
        val result = mutableListOf<SpeciesCandidate>()
        tier.speciesPicks.forEach { pick ->
            result += SpeciesCandidate(
                species = pick.species,
                aspects = pick.aspects,
                weight = pick.weight ?: 1,
                shinyChance = pick.shinyChance ?: tier.shinyChance,
            )
        }
        if (tier.labels.isNotEmpty()) {
            // Scans every loaded species and adds those carrying any of the tier's labels, each
            // with weight 1.
            PokemonSpecies.species.forEach { species ->
                if (species.labels.any { it in tier.labels }) {
                    val id = species.resourceIdentifier.toString()
                    // 已有同种且无属性限定的精确条目时不重复加入
                    if (result.none { it.species == id && it.aspects.isEmpty() }) {
                        // Skipped when an exact, aspect-free entry for the same ID exists, so that
                        // species keeps its configured weight; an aspect-specific pick does not
                        // block the plain entry.
                        result += SpeciesCandidate(id, emptyList(), 1, tier.shinyChance)
                    }
                }
            }
        }
        return result
    }

    /** 被禁精灵：species 命中且（ban 未限定属性 或 本次属性与 ban 有交集）。 */
    private fun isBanned(species: String, aspects: List<String>, bans: List<GachaBan>): Boolean {
        // A ban with no aspects bans every form of the species; otherwise one shared aspect is
        // enough, so a ban on ["alolan"] blocks a pick with ["alolan","shiny"].
        return bans.any { ban ->
            ban.species == species && (ban.aspects.isEmpty() || aspects.any { it in ban.aspects })
        }
    }

    /**
     * Picks an item with probability proportional to its weight; non-positive weights are filtered
     * first, and null means nothing is drawable.
     */
    private fun <T> weightedPick(items: List<T>, weightOf: (T) -> Int): T? {
        val valid = items.filter { weightOf(it) > 0 }
        if (valid.isEmpty()) return null
        // The roll lies in [0, sum). With weights [3, 1], the sum is 4: a roll of 2 gives -1 after
        // the first item, selecting it, and a roll of 3 gives 0, then -1 at the second item,
        // selecting the second.
        var roll = Random.nextLong(valid.sumOf { weightOf(it).toLong() })
        for (item in valid) {
            roll -= weightOf(item)
            if (roll < 0) return item
        }
        return valid.last()
    }

    /**
     * Without a tier template, a bare spec for the drawn species is used.
     */
    private fun buildPokemon(tier: GachaTier, pick: RolledPick, player: ServerPlayer): Pokemon? {
        val template = tier.template ?: ShopPokemonSpec(pick.species)
        val aspects = pick.aspects.toMutableList()
        // Shininess is passed as an aspect, and shinyChance is forced to 0 below, so only the draw
        // in rollPokemon decides it.
        if (pick.shiny) aspects += "shiny"
        // 交给 createPokemon 按模板生成。
        val spec = template.copy(
            species = pick.species,
            aspects = aspects,
            shinyChance = 0f,
            alpha = pick.alpha || template.alpha,
        )
        // Any exception from creation is logged and turned into null, which fails the round in
        // roll.
        return runCatching { PointMarketFactory.createPokemon(spec, player) }
            .onFailure { CobbleMarket.LOGGER.warn("Gacha: createPokemon failed for {}: {}", pick.species, it) }
            .getOrNull()
    }

    /** 抽中的一件奖品在 pending_returns 里的引用。 */
    private data class GachaPendingRef(val isItem: Boolean, val id: UUID)

    /** 每个玩家最近一轮扭蛋的奖品引用，供 [confirmDelivery] 领取。 */
    private val pendingGachaDeliveries = HashMap<UUID, List<GachaPendingRef>>()

    /**
     * 把抽中的奖品统一存入玩家的待领取箱（pending_returns）并逐件记下引用；
     * 精灵与物品分别进入精灵/物品市场的返还表。物品无法编码时直接发到背包，放不下则掉落。
     */
    private fun stashRewardsToPending(
        player: ServerPlayer,
        server: MinecraftServer,
        rolled: List<RolledPick>,
    ) {
        /**
         * Builds the new reference list from scratch; prizes that do not get a pending entry get
         * no reference.
         */
        val refs = mutableListOf<GachaPendingRef>()
        val marketState = MarketState.get(server)
        val itemState = ItemMarketState.get(server)
        for (pick in rolled) {
            val poke = pick.pokemon
            if (poke != null) {
                // A Pokémon whose NBT cannot be saved is logged and skipped here, so it is neither
                // stashed nor referenced.
                val listing = buildPendingListing(player, poke, server)
                if (listing == null) {
                    // NBT 保存失败：记录错误并跳过
                    CobbleMarket.LOGGER.error(
                        "Gacha: cannot stash pokemon {} for {} into pending returns",
                        pick.species, player.name.string,
                    )
                    continue
                }
                // The Pokémon goes into the Pokémon market's returns and the item goes into the
                // item market's returns, and each reference records which one it is.
                marketState.addPendingReturn(player.uuid, listing)
                refs += GachaPendingRef(isItem = false, id = listing.id)
            } else {
                // The stack may be a client display wrapper, so it is unwrapped to the real item
                // before saving.
                val displayStack = pick.stack ?: continue
                // 展示用的物品栈先还原为真实物品再存入待领取
                val stack = PointMarketFactory
                    .unwrapClientFakeStack(displayStack, server.registryAccess())
                val listing = buildPendingItemListing(player, stack, server, displayStack)
                if (listing == null) {
                    val specId = pick.itemSpec?.itemId
                    CobbleMarket.LOGGER.warn("Gacha: cannot encode item {} for {}, delivering directly", specId, player.name.string)
                    // If encoding fails, the item goes straight into the inventory; if it does not
                    // fit in full, it is dropped at the player instead, and it gets no reference.
                    if (!deliverItems(player, listOf(stack.copy()))) {
                        runCatching { player.drop(stack.copy(), false) }
                    }
                    continue
                }
                itemState.addPendingReturn(player.uuid, listing)
                refs += GachaPendingRef(isItem = true, id = listing.id)
            }
        }
        /**
         * Replaces this player's entry; roll has already claimed the earlier round before calling
         * this.
         */
        pendingGachaDeliveries[player.uuid] = refs
        PersistHelper.requestSave(server)
    }

    /** 把一件抽中物品封装成一条"待领取"物品记录。 */
    private fun buildPendingItemListing(
        player: ServerPlayer,
        stack: ItemStack,
        server: MinecraftServer,
        displayStack: ItemStack? = null,
    ): ItemListing? {
        // Returns null on an empty stack or a failed save or ID lookup, which sends the caller to
        // direct delivery.
        if (stack.isEmpty) return null
        val nbt = runCatching { stack.save(server.registryAccess()) as? CompoundTag }.getOrNull()
            ?: return null
        // The item ID comes from the real stack, not the display stack.
        val itemId = runCatching {
            BuiltInRegistries.ITEM.getKey(stack.item).toString()
        }.getOrNull() ?: return null
        // 展示栈与真实物品不同时，另存展示用 NBT
        val displayNbt = displayStack?.takeIf { !it.isEmpty }
            ?.takeIf { runCatching { BuiltInRegistries.ITEM.getKey(it.item).toString() }.getOrNull() != itemId }
            ?.let { runCatching { it.save(server.registryAccess()) as? CompoundTag }.getOrNull() }
        // Price 0, no expiry and CANCELLED status mark it as a return owned by the player, not as
        // a live listing.
        val now = System.currentTimeMillis()
        return ItemListing(
            id = UUID.randomUUID(),
            sellerUuid = player.uuid,
            sellerName = player.name.string,
            itemId = itemId,
            nbt = nbt,
            quantity = stack.count.coerceAtLeast(1),
            price = 0,
            listedAt = now,
            expiresAt = 0L,
            status = ListingStatus.CANCELLED,
            displayNbt = displayNbt,
        )
    }

    /**
     * 把上一轮扭蛋的奖品从待领取箱领取给玩家；未能领取的留在待领取箱并提示玩家。
     * 抽新一轮前也会先调用它。
     */
    fun confirmDelivery(player: ServerPlayer) {
        // The references are removed before claiming, so a second call for the same round does
        // nothing, and unclaimed prizes stay only in the pending box.
        val refs = pendingGachaDeliveries.remove(player.uuid) ?: return
        if (refs.isEmpty()) return
        val server = player.server
        val marketState = MarketState.get(server)
        val itemState = ItemMarketState.get(server)
        // The IDs are split by market so each state claims only its own entries.
        val pokeIds = refs.filter { !it.isItem }.map { it.id }.toHashSet()
        val itemIds = refs.filter { it.isItem }.map { it.id }.toHashSet()
        val claimedPokes = if (pokeIds.isNotEmpty()) marketState.claimReturnsByIds(player, pokeIds) else 0
        val claimedItems = if (itemIds.isNotEmpty()) itemState.claimReturnsByIds(player, itemIds) else 0
        PersistHelper.requestSave(server)
        // 同步待领取列表给客户端
        sendPendingReturns(player, server, true)
        // remaining counts the references the claims did not cover; for example, claiming 5 of 7
        // Pokémon and 3 of 3 items leaves 2.
        val remaining = (pokeIds.size - claimedPokes) + (itemIds.size - claimedItems)
        if (remaining > 0) {
            player.displayClientMessage(
                Component.translatable("cobblemarket.gacha.kept_pending", remaining)
                    .withStyle(ChatFormatting.GREEN),
                false,
            )
        }
    }

    /**
     * 把一只刚抽中（未上架）的扭蛋精灵封装成一条"待领取"挂售记录。
     * sellerUuid=抽奖玩家、CANCELLED 状态 → 进 pending_returns，待玩家领取。
     */
    private fun buildPendingListing(
        player: ServerPlayer,
        pokemon: Pokemon,
        server: MinecraftServer,
    ): MarketListing? {
        // Returns null when the Pokémon cannot be serialized, and stashRewardsToPending then skips
        // it.
        val nbt = runCatching { pokemon.saveToNBT(server.registryAccess(), CompoundTag()) }
            .getOrNull() ?: return null
        val now = System.currentTimeMillis()
        // The player is both seller and owner, with price 0, expiresAt 0 and CANCELLED status, so
        // it appears only as a pending return; the attributes carry species and type keys for
        // display.
        return MarketListing(
            id = UUID.randomUUID(),
            sellerUuid = player.uuid,
            sellerName = player.name.string,
            pokemonNbt = nbt,
            speciesName = pokemon.species.name,
            level = pokemon.level,
            isShiny = pokemon.shiny,
            price = 0,
            listedAt = now,
            expiresAt = 0L,
            status = ListingStatus.CANCELLED,
            attributes = mapOf(
                "speciesId" to pokemon.species.resourceIdentifier.toString(),
                "speciesName" to pokemon.species.translatedName.string,
                "speciesKey" to SpeciesText.translationKey(pokemon.species),
                "primaryType" to ("cobblemon.type." + pokemon.primaryType.name.lowercase()),
            ),
            currency = MarketCurrency.PRIMARY,
        )
    }

    /** 把整组物品发进背包；有一件放不下就撤回已放入的部分并返回 false。 */
    private fun deliverItems(player: ServerPlayer, stacks: List<ItemStack>): Boolean {
        // 记下每次 add 实际放入的数量（原版 add 会就地缩小传入栈），用于撤回
        val added = ArrayList<ItemStack>()
        // Items are delivered one stack at a time, and the first one that does not fully fit
        // triggers rollback of everything added so far.
        for (stack in stacks) {
            val before = stack.count
            player.inventory.add(stack)
            // inventory.add shrinks the passed stack in place: a 64 stack with room for 40 leaves
            // 24, so 40 is recorded as consumed.
            val consumed = before - stack.count
            if (consumed > 0) added += stack.copy().also { it.count = consumed }
            if (!stack.isEmpty) {
                // Undoes the partial delivery so the caller can use its fallback with the whole
                // batch.
                takeBackItems(player, added)
                return false
            }
        }
        return true
    }

    /** 整批未完全放入：把刚塞进主背包的按件数扣回，避免部分发放。 */
    private fun takeBackItems(player: ServerPlayer, added: List<ItemStack>) {
        // Only the 36 main slots are searched, matching item and components against each recorded
        // amount.
        val inv = player.inventory
        for (pattern in added) {
            var remaining = pattern.count
            for (slot in 0 until MAIN_INVENTORY_SIZE) {
                if (remaining <= 0) break
                val current = inv.getItem(slot)
                if (current.isEmpty || !ItemStack.isSameItemSameComponents(current, pattern)) continue
                // Removes up to the amount still owed from each matching slot until that amount is
                // covered.
                val take = minOf(remaining, current.count)
                current.shrink(take)
                // Sets an emptied slot to ItemStack.EMPTY explicitly.
                if (current.isEmpty) inv.setItem(slot, ItemStack.EMPTY)
                remaining -= take
            }
        }
    }

    /**
     * Returns false for a shop with no bound NPCs, and ignores NPCs that are not loaded in the
     * player's current level.
     */
    private fun isNearBoundNpc(player: ServerPlayer, shop: CustomShop): Boolean {
        // Squaring the limit avoids a square root; 8.0 becomes 64.0.
        val maxDistanceSq = MAX_SHOP_DISTANCE * MAX_SHOP_DISTANCE
        return shop.npcUuids.any { npcUuid ->
            player.serverLevel().getEntity(npcUuid)?.distanceToSqr(player)?.let { it <= maxDistanceSq } == true
        }
    }

    /** 把剩余冷却渲染进本地化的「冷却中」文本（走客户端语言）。 */
    private fun onCooldownText(remainingMs: Long): Component {
        // RemainingTime takes an absolute time, so the remaining duration is added to the current
        // time.
        val readyAt = System.currentTimeMillis() + remainingMs
        val remaining = RemainingTime.text(readyAt, "cobblemarket.gacha.cooldown_ready", localizedUnits = true)
        return Component.translatable("cobblemarket.points.store.err.on_cooldown", remaining)
    }

    // ---- 扭蛋一览（积分商店扭蛋展示） ----

    /** 把一次奖励编成 SNBT 字符串，供网络传给客户端。 */
    fun rewardSnbt(reward: GachaReward): String {
        // The keys are kind, tier, species, aspects, shiny, item and col. Species fields are
        // written only for Pokémon, and aspects are comma-joined, so ["alolan","shiny"] becomes
        // "alolan,shiny".
        val c = CompoundTag()
        c.putString("kind", reward.kind)
        c.putString("tier", reward.tierName)
        if (reward.species.isNotEmpty()) {
            c.putString("species", reward.species)
            if (reward.aspects.isNotEmpty()) c.putString("aspects", reward.aspects.joinToString(","))
            c.putBoolean("shiny", reward.shiny)
        }
        if (reward.itemNbt.isNotEmpty()) c.putString("item", reward.itemNbt)
        // col is omitted when zero, matching GachaReward's "unset" value.
        if (reward.tierColor != 0) c.putInt("col", reward.tierColor and 0xFFFFFF)
        return c.toString()
    }

    /** 十连/单抽：每件一次滚轮动画；命中停在 [SPIN_STOP_INDEX]，其余为随机展示填充。 */
    fun buildSpins(
        server: MinecraftServer,
        shop: CustomShop,
        results: List<GachaReward>,
    ): List<List<String>> = results.map { buildSpin(server, shop, it) }

    /**
     * 为一件实际抽中的奖品编排一次滚轮动画（长度 [SPIN_LENGTH]）。
     * 命中格（[SPIN_STOP_INDEX]）用 [result] 本身；其余格用 [sampleDisplayReward] 填（只负责观感）。
     */
    fun buildSpin(
        server: MinecraftServer,
        shop: CustomShop,
        result: GachaReward?,
    ): List<String> = buildList(SPIN_LENGTH) {
        // Only slot 42 of the 48 shows the real prize; every other slot is a fresh decorative
        // sample, and a null result or failed sample becomes "{}".
        for (i in 0 until SPIN_LENGTH) {
            add(
                if (i == SPIN_STOP_INDEX) {
                    result?.let { rewardSnbt(it) } ?: "{}"
                } else {
                    sampleDisplayRewardRetry(server, shop)?.let { rewardSnbt(it) } ?: "{}"
                },
            )
        }
    }

    /** [sampleDisplayReward] 抽空时重试（生成失败或池子为空时它返回 null）。 */
    private fun sampleDisplayRewardRetry(
        server: MinecraftServer,
        shop: CustomShop,
        attempts: Int = 4,
    ): GachaReward? {
        // Because repeat is inline, return it exits this function with the first non-null sample,
        // making at most 4 attempts.
        repeat(attempts) { sampleDisplayReward(server, shop)?.let { return it } }
        return null
    }

    /**
     * 抽一件**仅用于展示**的装饰性奖品（与 [roll] 的实抽无关）：按奖项权重 + 在该奖项
     * 自身的配置池里抽精灵/物品。池子全空或物品生成失败返回 null。
     */
    private fun sampleDisplayReward(
        server: MinecraftServer,
        shop: CustomShop,
    ): GachaReward? {
        // Uses the same tier weights, bans and pools as roll, but none of the rewards built here
        // are delivered.
        val eligibleTiers = shop.gachaTiers.filter { it.weight > 0 }
        if (eligibleTiers.isEmpty()) return null
        val tier = weightedPick(eligibleTiers) { it.weight } ?: return null
        val pick = rollFromTier(tier, shop.gachaBans, shop.gachaItemBans) ?: return null
        // Decorative Pokémon are never marked shiny, and items are built as real stacks only for
        // encoding.
        return if (pick.itemSpec != null) {
            val count = itemCountFor(tier, pick.itemSpec)
            val stacks = PointMarketFactory.createItems(pick.itemSpec, count, server.registryAccess())
            val stack = stacks?.firstOrNull() ?: return null
            GachaReward(kind = "item", tierName = tier.name, itemNbt = encodeRewardStack(server, stack), tierColor = tier.color and 0xFFFFFF)
        } else {
            GachaReward(kind = "pokemon", tierName = tier.name, species = pick.species, aspects = pick.aspects, tierColor = tier.color and 0xFFFFFF)
        }
    }

    /**
     * 扭蛋**展示带**：[DISPLAY_BAND_LENGTH] 件装饰性奖品，仅作扭蛋一览/入口的视觉展示，
     * 与实际抽奖结果无关（实抽由 [roll] 决定）。无可用奖项返回空列表。
     */
    fun buildDisplayBand(server: MinecraftServer, shop: CustomShop): List<String> {
        // Returns nothing when no tier has positive weight, instead of 32 "{}" entries.
        if (shop.gachaTiers.none { it.weight > 0 }) return emptyList()
        return buildList(DISPLAY_BAND_LENGTH) {
            repeat(DISPLAY_BAND_LENGTH) {
                add(sampleDisplayRewardRetry(server, shop)?.let { rewardSnbt(it) } ?: "{}")
            }
        }
    }

    /** 抽奖时暂存全服公告（闪光精灵或设为公告的奖项），由 [announcePendingShiny] 播出。 */
    private fun queueShinyAnnouncement(player: ServerPlayer, shop: CustomShop, rolled: List<RolledPick>) {
        // The hoverable name and the shop tag are built once and copied for each message.
        val hoverName = PlayerNameText.of(player.name.string)
        val gachaTag = Component.translatable("cobblemarket.chat.gacha_tag", Component.literal(shop.name)).withStyle(ChatFormatting.GOLD)
        val msgs = mutableListOf<Component>()
        rolled.forEach { pick ->
            val pokemon = pick.pokemon
            val isShiny = pokemon?.shiny == true
            // A prize is announced when its tier is flagged to announce or when it is a shiny
            // Pokémon, even in a tier without the flag.
            if (!pick.tier.announce && !isShiny) return@forEach
            val rewardText: Component
            val chatKey: String
            if (pokemon != null) {
                rewardText = ShareNetwork.hoverablePokemonName(player, pokemon)
                chatKey = "cobblemarket.chat.shiny_gacha"
            } else {
                val stack = pick.stack ?: return@forEach
                val display = Component.literal("").append(stack.hoverName.copy().withStyle(ChatFormatting.YELLOW))
                // The count suffix is added only above 1, for example " ×16".
                if (stack.count > 1) display.append(Component.literal(" ×${stack.count}"))
                rewardText = display
                chatKey = "cobblemarket.chat.gacha_item"
            }
            val prefix = gachaTag.copy().append(Component.literal(" "))
            msgs += prefix.copy().append(Component.translatable(chatKey, hoverName, rewardText).withStyle(ChatFormatting.BLUE))
        }
        // Only a non-empty list is stored, replacing any list already queued for this player.
        if (msgs.isNotEmpty()) pendingShinyAnnouncements[player.uuid] = msgs
    }

    /** 播该玩家本轮扭蛋排队的全服公告（没有则无操作）。 */
    fun announcePendingShiny(player: ServerPlayer) {
        // Removing first means each queued list is broadcast only once.
        val msgs = pendingShinyAnnouncements.remove(player.uuid) ?: return
        val server = player.server
        // Every message goes to every online player, including the one who rolled.
        msgs.forEach { component -> server.playerList.players.forEach { it.sendSystemMessage(component) } }
    }

    /** 抽奖历史详情（生成失败时为空字符串）。 */
    private fun rewardDetail(server: MinecraftServer, pick: RolledPick): String {
        // Any exception while building the detail is caught, logged and turned into "", so history
        // writing in roll continues.
        return try {
            val pokemon = pick.pokemon
            if (pokemon != null) {
                RecordDetail.pokemon(
                    pokemon.saveToNBT(server.registryAccess(), CompoundTag()),
                    server,
                    emptyMap(),
                    pokemon.level,
                    pokemon.shiny,
                )
            } else {
                // An item detail needs a saved CompoundTag; a missing stack or another tag type
                // gives "".
                val nbt = pick.stack?.save(server.registryAccess()) as? CompoundTag
                if (nbt == null) {
                    ""
                } else {
                    RecordDetail.item(nbt, pick.stack?.count ?: 1, server.registryAccess())
                }
            }
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Gacha: failed to build history detail: {}", e.message)
            ""
        }
    }
}

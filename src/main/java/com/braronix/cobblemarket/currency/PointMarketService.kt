/*
 * Runs the shop that sells Pokémon and items for points or another currency. Admins fill, restock
 * and clear slots, players buy from normal shops, and players collect fixed per-period quotas from
 * claim shops. The shop id selects the backing store: "main" is PointShopState, and any other id
 * is looked up as a CustomShop in CustomShopState. That choice also decides the currency, card
 * discounts, cooldowns and the NPC distance gate. A purchase passes all its checks, generates the
 * goods, confirms space, takes stock, takes currency and then delivers; a failed later step
 * returns the stock and currency. Successful changes request a save and add a TransactionHistory
 * record.
 */
package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Pokemon
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.event.SHOP_SELLER_UUID
import com.braronix.cobblemarket.event.TransactionCategory
import com.braronix.cobblemarket.event.TransactionHistory
import com.braronix.cobblemarket.event.TransactionRecord
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.finance.FinanceState
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.RecordDetail
import com.braronix.cobblemarket.util.SpeciesText
import java.math.BigInteger
import java.util.Locale
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack

/**
 * 点券商城（主店与自定义店）的业务入口。
 *
 * - [save]：校验并写入一格（管理员上架）。
 * - [remove]：清空一格。
 * - [buy]：购买 — 扣库存→扣货币→发货，任一步失败回滚，保证不丢钱不丢货。
 * - [claimAll]：领奖店按周期配额领取。
 *
 * 商品规格只校验客观字段（种族/招式/上限）；具体精灵由 [PointMarketFactory] 按玩家生成。
 */
object PointMarketService {

    /**
     * Highest slot index per kind, so each kind has 2048 slots. That is the 64 pages of 32 slots
     * allowed by clampPage.
     */
    const val MAX_INDEX = 2047

    // 校验用上限
    private const val MAX_ASPECTS = 32
    /**
     * Upper bound for each IV slot; -1 is also accepted in ivs and ivsMin to mean "not specified".
     */
    private const val MAX_IV = 31
    /**
     * Per-stat EV bound used by normalizePokemon; the sum of all six is limited separately by
     * MAX_EV_TOTAL.
     */
    private const val MAX_EV = 252
    /**
     * Example: EVs 252, 252 and 4 sum to 508 and pass, while 252, 252 and 8 sum to 512 and are
     * rejected.
     */
    private const val MAX_EV_TOTAL = 508
    /**
     * Inclusive level range for a fixed level in a spec; a null level skips this check.
     */
    private const val MIN_LEVEL = 1
    private const val MAX_LEVEL = 100
    /**
     * Length limit on the trimmed original-trainer name; the name is checked after trimming, so
     * surrounding spaces do not count.
     */
    const val MAX_OT_LENGTH = 16

    /** 单次购买数量上限。 */
    private const val MAX_BUY_COUNT = 2304

    /** 玩家主背包格数（快捷栏 + 背包）。 */
    private const val MAIN_INVENTORY_SIZE = 36

    /** 商店交互距离（方块）：玩家须在商店绑定的某个 NPC 附近。 */
    private const val MAX_SHOP_DISTANCE = 8.0

    /* ---------------- 多店路由 ---------------- */

    /** [shopId] 对应的数据仓（"main"→主店 PointShopState；其他→CustomShopState）。 */
    fun store(server: MinecraftServer, shopId: String): ShopStore? =
        if (shopId == "main") PointShopState.get(server)
        else CustomShopState.get(server).find(shopId)

    /** 自定义店定义；主店 / 不存在 → null。 */
    fun customShop(server: MinecraftServer, shopId: String): CustomShop? =
        if (shopId == "main") null else CustomShopState.get(server).find(shopId)

    /** 该店的交易货币：主店恒 POINTS；自定义店取 CustomShop.currency。 */
    fun currencyOf(server: MinecraftServer, shopId: String): MarketCurrency =
        customShop(server, shopId)?.currency ?: MarketCurrency.POINTS

    /** 玩家是否在该店的某个绑定 NPC 身边。 */
    private fun isNearBoundNpc(player: ServerPlayer, shop: CustomShop): Boolean {
        // Squared distances are compared, so no square root is needed; with 8.0 blocks the
        // threshold is 64.0.
        val r2 = MAX_SHOP_DISTANCE * MAX_SHOP_DISTANCE
        // Only entities found in the player's current server level are checked, so an NPC that is
        // not loaded there or is in another dimension counts as not nearby.
        return shop.npcUuids.any { uuid ->
            val entity = player.serverLevel().getEntity(uuid) ?: return@any false
            // The check passes as soon as one bound NPC is within range; a shop with no bound NPCs
            // never passes.
            entity.distanceToSqr(player) <= r2
        }
    }

    /**
     * 商店面板展示用的店名：[npcUuid] 属于该店且实体带非空自定义名时用该名，
     * 否则回退配置里的 [CustomShop.name]。
     */
    fun merchantName(player: ServerPlayer, shop: CustomShop, npcUuid: UUID?): String {
        // A null npcUuid, or a UUID not bound to this shop, returns the configured shop name
        // without looking up the entity.
        val uuid = npcUuid?.takeIf { it in shop.npcUuids } ?: return shop.name
        val name = player.serverLevel().getEntity(uuid)?.customName?.string
        // An entity with no custom name, or one that is blank, also falls back to shop.name.
        return name?.takeIf { it.isNotBlank() } ?: shop.name
    }

    /* ---------------- 分页 ---------------- */

    /** [page] 中有商品的格子（按全局 index 升序），供 UI Snapshot 组装。[shopId] 选店。 */
    fun pageEntries(server: MinecraftServer, page: Int, kind: String, shopId: String = "main"): List<Pair<Int, ShopEntry>> {
        // Each page covers 32 global indices; for example, page 2 covers indices 64 through 95.
        val start = page * 32
        val end = start + 32
        val custom = customShop(server, shopId)
        // A custom shop whose type does not allow this kind shows an empty page even if it stores
        // entries of that kind.
        if (custom != null && !custom.type.allows(kind)) return emptyList()   // 类型未开 → 空页
        // An unknown custom shop id gives an empty list rather than an error.
        val store = store(server, shopId) ?: return emptyList()
        // Entries are filtered to the page window and sorted by index, so the UI receives the
        // slots in ascending order.
        return store.all(kind)
            .filterKeys { it in start until end }
            .toSortedMap()
            .map { (idx, e) -> idx to e }
    }

    /** [shopId] 的 [kind] 分区总页数（不存在的自定义店 / 类型未开 → 1）。 */
    fun pageCount(server: MinecraftServer, kind: String, shopId: String = "main"): Int {
        // Mirrors the pageEntries gate, so a hidden kind reports a single (empty) page.
        val custom = customShop(server, shopId)
        if (custom != null && !custom.type.allows(kind)) return 1
        // The page count comes from the store, and a missing shop counts as one page.
        return store(server, shopId)?.pageCount(kind) ?: 1
    }

    /** 把 [page] 限制在 0..63。 */
    fun clampPage(page: Int): Int = page.coerceIn(0, 63)

    /* ---------------- 操作 ---------------- */

    /** 管理员把 [entry] 写入第 [index] 格（覆盖已有）。 */
    fun save(server: MinecraftServer, player: ServerPlayer, index: Int, entry: ShopEntry, shopId: String = "main"): PointMarketError? {
        // The permission check comes first, so a player without rights learns nothing about
        // indices or shop ids.
        if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return PointMarketError.NO_PERMISSION
        // The index is range-checked before any store lookup.
        if (index !in 0..MAX_INDEX) return PointMarketError.BAD_INDEX
        val store = store(server, shopId) ?: return PointMarketError.SHOP_NOT_FOUND
        val custom = customShop(server, shopId)
        // The currency is derived here instead of through currencyOf because the custom shop is
        // needed again below.
        val currency = custom?.currency ?: MarketCurrency.POINTS
        // PRIMARY 货币价格不得超过 Int 上限
        if (currency == MarketCurrency.PRIMARY && entry.price > Int.MAX_VALUE) return PointMarketError.BAD_NUMBER
        // 领奖店不支持不限量：库存 -1 归 0
        val claim = custom?.mode == CustomShopMode.CLAIM
        // This conversion must happen before normalize, because normalize accepts -1 as unlimited.
        // Without it, a claim shop would store an unlimited quota.
        val withStock = if (claim && entry.stock == -1) entry.copy(stock = 0) else entry
        // allowZeroStock is true only for claim shops, where stock is a per-period quota and 0
        // means nothing is handed out. The original entry, not the converted one, is passed to
        // reject so it can name the error.
        val normalized = normalize(withStock, server, allowZeroStock = claim) ?: return reject(entry)
        // The kind check runs after normalize, so a malformed entry reports its spec error before
        // KIND_NOT_ALLOWED.
        if (custom != null && !custom.type.allows(normalized.kind)) return PointMarketError.KIND_NOT_ALLOWED
        // 冷却只属于普通自定义店；主店与领奖店一律清零
        val normalCooldown = custom != null && custom.mode == CustomShopMode.NORMAL
        // The main shop and claim shops do not store a per-slot cooldown, even if the admin sent
        // one.
        val cleansed = if (normalCooldown) normalized else normalized.copy(cooldownHours = 0)
        // 写库前重写 entryId，并记录上架者
        val stamped = cleansed.copy(
            entryId = java.util.UUID.randomUUID().toString(),
            creatorUuid = player.uuid.toString(),
            creatorName = player.name.string,
        )
        // The kind comes from the normalized entry, so it overwrites whatever was in that kind's
        // slot at this index. A fresh entryId makes any page still showing the old entry fail on
        // buy with STALE_ENTRY.
        store.put(stamped.kind, index, stamped)
        // A save is requested after every successful mutation in this object; the in-memory store
        // is changed first.
        PersistHelper.requestSave(server)
        CobbleMarket.LOGGER.info(
            "Point shop[{}] slot {} set by {} (kind={}, price={}, stock={}, id={})",
            shopId, index, player.name.string, stamped.kind, stamped.price, stamped.stock, stamped.entryId,
        )
        // 上架记入交易流水；物品条目附带 NBT
        TransactionHistory.get(server).addRecord(
            TransactionRecord(
                System.currentTimeMillis(), TransactionType.ADD,
                if (stamped.kind == "pokemon") TransactionCategory.POKEMON else TransactionCategory.ITEM,
                player.uuid, player.name.string, null, "",
                speciesForHistory(stamped), stamped.price.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), 0,
                "", currency, primaryTypeForHistory(player, null, stamped.pokemon), shopId = shopId,
                itemNbt = stamped.item?.let { runCatching { PointMarketFactory.createItems(it, 1, server.registryAccess())?.firstOrNull()?.save(server.registryAccess(), CompoundTag()) as? CompoundTag }.getOrNull() },
            )
        )
        // A null result means success; every failure path returns a PointMarketError.
        return null
    }

    /** 管理员改 [kind] 格 [index] 的在售数量。[stock] ≥0 有限 / <0 不限量（领奖店归 0）。 */
    fun updateStock(server: MinecraftServer, player: ServerPlayer, kind: String, index: Int, stock: Int, shopId: String = "main"): PointMarketError? {
        // These checks run in the same order as in remove, so permission errors take priority over
        // bad input.
        if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return PointMarketError.NO_PERMISSION
        if (kind != "pokemon" && kind != "item") return PointMarketError.BAD_KIND
        if (index !in 0..MAX_INDEX) return PointMarketError.BAD_INDEX
        val store = store(server, shopId) ?: return PointMarketError.SHOP_NOT_FOUND
        val claim = customShop(server, shopId)?.mode == CustomShopMode.CLAIM
        // Example: stock -5 becomes -1 (unlimited) in the main or a normal shop and 0 in a claim
        // shop; 7 stays 7.
        val effective = if (stock < 0) (if (claim) 0 else -1) else stock   // 领奖店不允许不限 → 归 0
        // setStock returning false means the slot is empty, which is reported as NOT_FOUND.
        if (!store.setStock(kind, index, effective)) return PointMarketError.NOT_FOUND
        PersistHelper.requestSave(server)
        CobbleMarket.LOGGER.info("Point shop[{}] slot {} stock set to {} by {}", shopId, index, effective, player.name.string)
        return null
    }

    /** 管理员清空 [kind] 格 [index]。 */
    fun remove(server: MinecraftServer, player: ServerPlayer, kind: String, index: Int, shopId: String = "main"): PointMarketError? {
        if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return PointMarketError.NO_PERMISSION
        // Only the two known kinds are valid; any other string is rejected before the index or
        // shop is examined.
        if (kind != "pokemon" && kind != "item") return PointMarketError.BAD_KIND
        if (index !in 0..MAX_INDEX) return PointMarketError.BAD_INDEX
        val store = store(server, shopId) ?: return PointMarketError.SHOP_NOT_FOUND
        // The entry is read before removal so the history record can still describe what was taken
        // off sale.
        val removed = store.find(kind, index)
        // Removing an empty slot fails with NOT_FOUND and writes no history.
        if (!store.remove(kind, index)) return PointMarketError.NOT_FOUND
        PersistHelper.requestSave(server)
        CobbleMarket.LOGGER.info("Point shop[{}] slot {} removed by {}", shopId, index, player.name.string)
        // A CANCEL record is written only when an entry was actually removed.
        removed?.let { e ->
            TransactionHistory.get(server).addRecord(
                TransactionRecord(
                    System.currentTimeMillis(), TransactionType.CANCEL,
                    if (kind == "pokemon") TransactionCategory.POKEMON else TransactionCategory.ITEM,
                    player.uuid, player.name.string, null, "",
                    speciesForHistory(e), e.price.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    0, "", currencyOf(server, shopId), primaryTypeForHistory(player, null, e.pokemon), shopId = shopId,
                )
            )
        }
        // Success returns null, the same convention as save and updateStock.
        return null
    }

    /**
     * 商店的持卡折扣：黑卡优先，其次紫卡。
     * 自定义店取自身设置（<0 = 继承全局），主店只用全局值；有效值 > 0 才判持卡。
     */
    fun cardShopDiscount(server: MinecraftServer, custom: CustomShop?, uuid: UUID): ShopCardDiscount {
        // The finance state answers whether the player holds each card tier.
        val fin = FinanceState.get(server)
        // A negative value on the custom shop means "inherit", so -1 falls back to the global
        // rate. A custom 0 is kept and turns the black-card discount off for that shop.
        val black = custom?.blackCardShopDiscount?.takeIf { it >= 0.0 } ?: CobbleMarketConfig.blackCardShopDiscount
        // The black card is checked first and returns immediately, so a holder of both cards gets
        // the black rate even if the purple rate is higher.
        if (black > 0 && fin.isBlackCardHolder(uuid)) return ShopCardDiscount(black, "black")
        val purple = custom?.purpleCardShopDiscount?.takeIf { it >= 0.0 } ?: CobbleMarketConfig.purpleCardShopDiscount
        // The purple rate is only reached when there is no positive black rate or the player does
        // not hold a black card.
        if (purple > 0 && fin.isPurpleCardHolder(uuid)) return ShopCardDiscount(purple, "purple")
        // With no qualifying card, the NONE value carries the rate used for the undiscounted
        // price.
        return ShopCardDiscount.NONE
    }

    /** [total] 打折后实付：无折扣或非正总额原样返回；打折后至少为 1。 */
    fun discountedShopPrice(total: Long, rate: Double): Long =
        if (rate <= 0.0 || total <= 0L) total
        else (total.toDouble() * (1.0 - rate)).toLong().coerceAtLeast(1L)

    /** 全局或任一普通自定义店的该类卡折是否 > 0。 */
    fun shopDiscountAvailable(server: MinecraftServer, blackCard: Boolean): Boolean {
        // A positive global rate alone is enough to report the discount as available.
        val global = if (blackCard) CobbleMarketConfig.blackCardShopDiscount else CobbleMarketConfig.purpleCardShopDiscount
        if (global > 0.0) return true
        // Only normal shops count, and their raw fields are compared with > 0.0. A shop set to -1
        // (inherit) does not count by itself.
        return CustomShopState.get(server).all().any { shop ->
            shop.mode == CustomShopMode.NORMAL &&
                (if (blackCard) shop.blackCardShopDiscount else shop.purpleCardShopDiscount) > 0.0
        }
    }

    /**
     * [player] 从 [shopId] 的 [kind] 分区第 [index] 格购买 [count] 件。
     * [expectedEntryId] 须与该格当前的 entryId 一致，否则视为页面过期（STALE_ENTRY）。
     * 库存、货币与发货任一步失败都会回滚。
     */
    fun buy(server: MinecraftServer, player: ServerPlayer, kind: String, index: Int, count: Int, expectedEntryId: String, shopId: String = "main"): PointMarketBuyResult {
        // Kind and index are checked before any state is read; the requested kind is later used to
        // find the entry.
        if (kind != "pokemon" && kind != "item") return PointMarketBuyResult.Failure(PointMarketError.BAD_KIND)
        if (index !in 0..MAX_INDEX) return PointMarketBuyResult.Failure(PointMarketError.BAD_INDEX)

        // 店铺开关：主店看 pointsMainShopEnabled；点券自定义店另需 pointsEnabled。
        val custom = customShop(server, shopId)
        // A non-main id that does not match a custom shop fails here instead of falling back to
        // the main shop.
        if (shopId != "main" && custom == null) return PointMarketBuyResult.Failure(PointMarketError.SHOP_NOT_FOUND)
        // 领奖店不可购买
        if (custom != null && custom.mode == CustomShopMode.CLAIM) return PointMarketBuyResult.Failure(PointMarketError.NOT_FOR_SALE)
        if (custom == null) {
            // The main shop has only its own on/off switch; the distance and kind checks below
            // apply to custom shops only.
            if (!CobbleMarketConfig.pointsMainShopEnabled) return PointMarketBuyResult.Failure(PointMarketError.MAIN_SHOP_DISABLED)
        } else {
            // The points switch applies only to custom shops that trade in POINTS; shops in other
            // currencies ignore it.
            if (custom.currency == MarketCurrency.POINTS && !CobbleMarketConfig.pointsEnabled) return PointMarketBuyResult.Failure(PointMarketError.POINTS_DISABLED)
            if (!custom.enabled) return PointMarketBuyResult.Failure(PointMarketError.SHOP_DISABLED)
            // A player must stand near a bound NPC of a custom shop, as checked by isNearBoundNpc.
            if (!isNearBoundNpc(player, custom)) return PointMarketBuyResult.Failure(PointMarketError.TOO_FAR)
            if (!custom.type.allows(kind)) return PointMarketBuyResult.Failure(PointMarketError.KIND_NOT_ALLOWED)
        }
        // An edit lock on the shop id blocks buying while the shop is being changed.
        if (ShopEditLock.isLocked(shopId)) return PointMarketBuyResult.Failure(PointMarketError.SHOP_BEING_EDITED)
        // A CustomShop is itself a ShopStore, so a non-null custom shop serves as the store.
        val store: ShopStore = custom ?: PointShopState.get(server)
        // The entry is read once here; its stock value is what the rollbacks below restore.
        val entry = store.find(kind, index) ?: return PointMarketBuyResult.Failure(PointMarketError.NOT_FOUND)
        // entryId 不匹配 = 页面过期，在冷却/库存/扣款之前拒绝
        if (expectedEntryId != entry.entryId) {
            // This check precedes cooldown, stock and payment, so a stale page never starts a
            // cooldown or touches funds.
            return PointMarketBuyResult.Failure(PointMarketError.STALE_ENTRY)
        }
        // One timestamp is used for both the cooldown check and the purchase record.
        val now = System.currentTimeMillis()
        // 冷却只对普通自定义店生效，其余恒 0
        val duraCd = if (custom != null && custom.mode == CustomShopMode.NORMAL) custom.cooldownHours else 0
        // The shop's default per-item cooldown in hours.
        val bagCd = if (custom != null && custom.mode == CustomShopMode.NORMAL) custom.itemCooldownHours else 0
        // The slot's own cooldown in hours; save clears it to 0 outside normal custom shops.
        val slotCd = if (custom != null && custom.mode == CustomShopMode.NORMAL) entry.cooldownHours else 0
        // Example: a shop item cooldown of 2 and a slot cooldown of 5 give 5 hours, checked as
        // 18,000,000 ms.
        val eff = maxOf(bagCd, slotCd)   // 当前商品的有效冷却档
        if (custom != null && custom.mode == CustomShopMode.NORMAL) {
            // The remaining-time calls take the cooldown length in milliseconds and the current
            // time. They return how long the player must still wait.
            val cds = CustomShopCooldownState.get(server)
            // 全店冷却与单格冷却取较晚解锁者
            val gate = maxOf(
                cds.shopRemaining(custom.id, player.uuid, duraCd * 3_600_000L, now),
                cds.slotRemaining(custom.id, player.uuid, entry.entryId, eff * 3_600_000L, now),
            )
            // The larger remaining time is returned with the failure, so the UI can show when
            // buying unlocks.
            if (gate > 0) return PointMarketBuyResult.Failure(PointMarketError.ON_COOLDOWN, gate)
        }
        // 数量：根据类型限制（精灵只能 1，物品可批量）
        val finalCount = if (entry.kind == "pokemon") 1 else count
        // Counts below 1 or above 2304 are rejected before any price arithmetic.
        if (finalCount < 1 || finalCount > MAX_BUY_COUNT) return PointMarketBuyResult.Failure(PointMarketError.BAD_COUNT)
        // 有冷却的店每次只能买 1 件
        if (custom != null && maxOf(duraCd, eff) > 0 && finalCount != 1) return PointMarketBuyResult.Failure(PointMarketError.ONE_PER_PURCHASE)
        // 库存：0 = 售罄；正数须足够
        if (entry.stock == 0) return PointMarketBuyResult.Failure(PointMarketError.SOLD_OUT)
        if (entry.stock > 0 && finalCount > entry.stock) {
            return PointMarketBuyResult.Failure(PointMarketError.STOCK_NOT_ENOUGH)
        }
        // Dividing instead of multiplying prevents overflow. For example, with a count of 2304 any
        // price above Long.MAX_VALUE / 2304 is refused before the multiplication below.
        if (entry.price > Long.MAX_VALUE / finalCount) return PointMarketBuyResult.Failure(PointMarketError.BAD_NUMBER)
        // The undiscounted total, returned in the success result next to the paid amount.
        val original = entry.price.toLong() * finalCount          // 原价总额
        // 持卡折扣（黑卡优先于紫卡），档位随结果带出供 UI 展示
        val shopDiscount = cardShopDiscount(server, custom, player.uuid)
        // This discounted total is both what is checked against the balance and what is charged.
        val total = discountedShopPrice(original, shopDiscount.rate)
        CobbleMarket.LOGGER.info("[CardDiscount] buy {} shop={} original={} rate={} paid={}", player.name.string, shopId, original, shopDiscount.rate, total)
        // The currency is derived the same way as in currencyOf, reusing the custom shop already
        // loaded.
        val currency = custom?.currency ?: MarketCurrency.POINTS   // 主店恒 POINTS
        // 余额不足在生成货物之前拒绝，无副作用
        if (CurrencyService.balance(player, currency) < BigInteger.valueOf(total)) {
            // Failing here, before generation, leaves no goods created and no stock touched.
            return PointMarketBuyResult.Failure(PointMarketError.NOT_ENOUGH_FUNDS)
        }

        // 先按玩家生成货物；生成失败 → 不扣钱直接拒绝。
        val newMon = if (entry.kind == "pokemon") {
            // A Pokémon entry without a spec is rejected as BAD_SPEC before generation.
            val spec = entry.pokemon ?: return PointMarketBuyResult.Failure(PointMarketError.BAD_SPEC)
            // 生成可能抛错：记 warn 后走 GENERATE_FAILED，不扣钱不发货
            val result = runCatching { PointMarketFactory.createPokemon(spec, player) }
            // The exception is logged before the null check so the cause is not lost.
            result.exceptionOrNull()?.let {
                CobbleMarket.LOGGER.warn("Point shop: createPokemon failed for {}: {}", spec.species, it)
            }
            // A null Pokémon, whether from an exception or a normal null return, ends the purchase
            // before any charge.
            result.getOrNull()
                ?: return PointMarketBuyResult.Failure(PointMarketError.GENERATE_FAILED)
        } else null
        // Items are generated for the full finalCount; a null result from the factory means the
        // spec could not be built.
        val newStack: List<ItemStack> = if (entry.kind == "item") {
            val spec = entry.item ?: return PointMarketBuyResult.Failure(PointMarketError.BAD_SPEC)
            PointMarketFactory.createItems(spec, finalCount, server.registryAccess())
                ?: return PointMarketBuyResult.Failure(PointMarketError.GENERATE_FAILED)
        } else emptyList()
        // 发货用拆包后的物品
        val newStackClean = newStack.map { ps -> PointMarketFactory.unwrapClientFakeStack(ps, server.registryAccess()) }

        // 空间不足在扣款前拒绝
        if (newMon != null && !hasPokemonSpace(player)) return PointMarketBuyResult.Failure(PointMarketError.NO_SPACE)
        // Item space is estimated over the main inventory only; see hasItemSpace.
        if (newStackClean.isNotEmpty() && !hasItemSpace(player, newStackClean)) return PointMarketBuyResult.Failure(PointMarketError.NO_SPACE)

        // 货物确认可发出 → 先扣库存。库存已被抢空（并发）则放弃，不扣钱。
        if (!store.consume(kind, index, finalCount)) return PointMarketBuyResult.Failure(PointMarketError.SOLD_OUT)

        // 再扣货币 + 发货。任一失败 → 回退库存，并把刚扣的货币退回玩家。
        if (!CurrencyService.remove(player, currency, total)) {
            // The stock is reset to the value read at the start of buy.
            store.setStock(kind, index, entry.stock)   // 回滚库存
            // This failure is reported as NOT_ENOUGH_FUNDS even though the balance check passed
            // earlier.
            return PointMarketBuyResult.Failure(PointMarketError.NOT_ENOUGH_FUNDS)
        }
        // This snapshot is what the success result and the history record report.
        val deliveredStacks = newStack.map { it.copy() }   // 发货前保留一份副本，用于结果与流水
        // A Pokémon goes to the party only; a thrown exception or a false return counts as failed
        // delivery.
        val delivered = if (newMon != null) {
            // 把生成的精灵加入玩家队伍
            runCatching { Cobblemon.storage.getParty(player).add(newMon) }.getOrDefault(false)
        } else {
            // deliverItems takes back any partial delivery itself before returning false.
            deliverItems(player, newStackClean)
        }
        // A failed delivery is reported as NO_SPACE, and both changes made above are undone.
        if (!delivered) {   // 发货失败 → 回滚货币与库存
            // The paid total goes back to the buyer's own UUID through creditSeller.
            CurrencyService.creditSeller(server, player.uuid, currency, total)
            // The stock is restored after the refund, the reverse order of how they were taken.
            store.setStock(kind, index, entry.stock)
            CobbleMarket.LOGGER.warn("Point shop: delivery failed for {} on slot {}, rolled back", player.name.string, index)
            return PointMarketBuyResult.Failure(PointMarketError.NO_SPACE)
        }

        // 冷却 > 0 才记录购买时间
        if (custom != null && custom.mode == CustomShopMode.NORMAL) {
            val cds = CustomShopCooldownState.get(server)
            // Each record call runs only when its cooldown is positive, so shops without cooldowns
            // store no timestamps.
            if (duraCd > 0) cds.recordShopPurchase(custom.id, player.uuid, now)
            // The slot cooldown is keyed by entryId, so re-listing a slot (which gets a new
            // entryId in save) starts with a fresh cooldown.
            if (eff > 0) cds.recordSlotPurchase(custom.id, player.uuid, entry.entryId, now)
        }

        // Custom shops add their name to the Chinese audit text and their id to the English text;
        // the main shop adds nothing.
        val poolLabel = if (custom != null) "（${custom.name}）" else ""
        val poolLabelEn = if (custom != null) " [shop ${custom.id}]" else ""

        // 仅点券交易写点券审计日志
        if (currency == MarketCurrency.POINTS) {
            // The balance is read after currency removal, so the audit shows the balance left
            // after the purchase.
            val balanceAfter = PointsState.get(server).getBalance(player.uuid)
            // The description uses the raw species or item id, not the translation key used in
            // history.
            val itemDesc = if (entry.kind == "pokemon") entry.pokemon?.species ?: "" else entry.item?.itemId ?: ""
            PointsAuditLogger.log(
                type = PointsLogType.STORE_BUY,
                targetUuid = player.uuid,
                operatorName = player.name.string,
                amount = total,
                balanceAfter = balanceAfter,
                targetName = player.name.string,
                detail = "商城购买$poolLabel：$itemDesc ×$finalCount（第 ${index + 1} 格）",
                detailEn = "Store purchase$poolLabelEn: $itemDesc x$finalCount (slot ${index + 1})",
            )
        }

        // A single save request covers the stock, currency, cooldown and log changes of this
        // purchase.
        PersistHelper.requestSave(server)
        // Only successful purchases reach this log line.
        CobbleMarket.LOGGER.info("Point shop[{}]: {} bought slot {} x{} for {} {}", shopId, player.name.string, index, finalCount, total, currency.name)
        // 买家侧流水，卖方记为系统店铺
        TransactionHistory.get(server).addRecord(
            TransactionRecord(
                System.currentTimeMillis(), TransactionType.PURCHASE,
                if (entry.kind == "pokemon") TransactionCategory.POKEMON else TransactionCategory.ITEM,
                SHOP_SELLER_UUID, custom?.name ?: "", player.uuid, player.name.string,
                speciesForHistory(entry), total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                0, detailForHistory(server, newMon, deliveredStacks), currency,
                primaryTypeForHistory(player, newMon, null), true, custom?.name ?: "", shopId = shopId,
                itemNbt = deliveredStacks.firstOrNull()?.let { runCatching { it.save(server.registryAccess(), CompoundTag()) as? CompoundTag }.getOrNull() },
            )
        )
        // The success result carries both the paid total and the original total, along with the
        // discount tier that was applied.
        return PointMarketBuyResult.Success(newMon, deliveredStacks, finalCount, total, original, shopDiscount)
    }

    /* ---------------- 领奖：每位玩家每周期固定配额 ---------------- */

    /**
     * 领奖店一键领取本周期内所有剩余配额。[shopId] 须为 CLAIM 模式店。
     * claimHours ≤ 0 表示只能领取一次。放不下的部分保留到下次领取。
     */
    fun claimAll(server: MinecraftServer, player: ServerPlayer, shopId: String): PointMarketClaimResult {
        // Only a custom shop can be a claim shop, so "main" fails here as SHOP_NOT_FOUND.
        val shop = customShop(server, shopId) ?: return PointMarketClaimResult.Failure(PointMarketError.SHOP_NOT_FOUND)
        if (shop.mode != CustomShopMode.CLAIM) return PointMarketClaimResult.Failure(PointMarketError.NOT_A_CLAIM_SHOP)
        if (!shop.enabled) return PointMarketClaimResult.Failure(PointMarketError.SHOP_DISABLED)
        // Claiming needs the same nearness to a bound NPC as buying.
        if (!isNearBoundNpc(player, shop)) return PointMarketClaimResult.Failure(PointMarketError.TOO_FAR)
        // One timestamp is used for the period lookup and for every claim record in this call.
        val now = System.currentTimeMillis()
        // Example: claimHours 24 gives a period of 86,400,000 ms, and 20000 is capped at 8760
        // hours. A value ≤ 0 gives 0, meaning a single lifetime claim.
        val period = if (shop.claimHours <= 0) 0L else shop.claimHours.coerceIn(1, 8760) * 3_600_000L
        val state = CustomShopClaimState.get(server)
        // The tally holds the player's current period for this shop, including its startedAt time.
        val tally = state.periodFor(shop.id, player.uuid, now, period)
        // 一次性领奖店已领过
        if (period <= 0L && tally.startedAt > 0L) return PointMarketClaimResult.Failure(PointMarketError.CLAIM_ONCE_DONE)
        // The total number of units granted across all entries.
        var delivered = 0
        // Set when any entry could not be fully delivered; the rest stays owed for a later claim.
        var hitCapacity = false
        // Tells the caller whether anything was owed at all, so "nothing left" can be told apart
        // from "could not deliver".
        var hadRemaining = false
        val claimedItems = ArrayList<ClaimedItem>()
        val deliveredPokemon = ArrayList<Pokemon>()
        // Pokémon are processed before items, and a kind the shop type does not allow is skipped.
        for (kind in listOf("pokemon", "item")) {
            if (!shop.type.allows(kind)) continue
            // Entries are processed in ascending slot order, so if space runs out the lower slots
            // are paid first.
            for ((_, entry) in shop.all(kind).toSortedMap()) {   // 按格子升序
                // In a claim shop, stock is the per-period quota; entries with a quota of 0 or
                // less hand out nothing and are skipped.
                val quota = entry.stock.takeIf { it > 0 } ?: continue   // 领奖店 stock = 周期配额
                // Example: a quota of 3 with 1 already claimed this period leaves 2 owed.
                val owed = state.remaining(tally, entry.entryId, quota)
                if (owed <= 0) continue
                // This is set even when nothing could be delivered, so the caller can still report
                // that rewards were waiting.
                hadRemaining = true
                // Pokémon are delivered one at a time into the party; items are added to the
                // inventory as far as they fit.
                val granted = if (kind == "pokemon") deliverClaimPokemon(player, entry, owed, deliveredPokemon)
                else deliverClaimItems(server, player, entry, owed)
                if (granted > 0) {
                    // Only the granted amount is recorded, so undelivered units stay owed. The
                    // final flag marks a one-time claim when there is no period.
                    state.recordClaim(shop.id, player.uuid, tally, entry.entryId, granted, now, period <= 0L)   // 按实发记账
                    delivered += granted
                    // Item claims are listed per entryId for the result; Pokémon are returned
                    // separately through deliveredPokemon.
                    if (kind == "item") claimedItems += ClaimedItem(entry.entryId, granted)
                    // Each entry that granted anything gets its own CLAIM record at price 0, with
                    // the granted count in the detail field.
                    TransactionHistory.get(server).addRecord(   // 领奖以零价记入交易流水
                        TransactionRecord(
                            System.currentTimeMillis(), TransactionType.CLAIM,
                            if (kind == "pokemon") TransactionCategory.POKEMON else TransactionCategory.ITEM,
                            SHOP_SELLER_UUID, shop.name, player.uuid, player.name.string,
                            speciesForHistory(entry), 0, 0, "count=$granted", shop.currency,
                            primaryTypeForHistory(player, null, entry.pokemon), true, shop.name, shopId = shop.id,
                        )
                    )
                }
                // A shortfall on one entry does not stop the loop; later entries are still tried.
                if (granted < owed) hitCapacity = true
            }
        }
        // A save is requested only when something was granted.
        if (delivered > 0) PersistHelper.requestSave(server)
        CobbleMarket.LOGGER.info("Claim shop[{}]: {} claimed {} reward(s){}", shop.id, player.name.string, delivered, if (hitCapacity) " (inventory full, remainder kept)" else "")
        // Only shiny Pokémon from this claim are passed back in the result.
        return PointMarketClaimResult.Success(delivered, hitCapacity, hadRemaining, claimedItems, deliveredPokemon.filter { it.shiny })
    }

    /** 领奖精灵：逐只生成并加入玩家队伍，已发的追加到 [delivered]；任一只失败即停，返回实发数量。 */
    private fun deliverClaimPokemon(player: ServerPlayer, entry: ShopEntry, owed: Int, delivered: MutableList<Pokemon>): Int {
        // A Pokémon entry without a spec grants nothing.
        val spec = entry.pokemon ?: return 0
        var done = 0
        // Each unit is generated and added separately, so if the third of five fails, two stay
        // delivered and 2 is returned.
        for (i in 0 until owed) {
            val result = runCatching { PointMarketFactory.createPokemon(spec, player) }
            result.exceptionOrNull()?.let {
                CobbleMarket.LOGGER.warn("Claim shop: createPokemon failed for {}: {}", spec.species, it)
            }
            // A generation failure stops the loop and returns the count delivered so far.
            val mon = result.getOrNull() ?: return done   // 生成失败即停
            // A party add that throws or returns false also stops the loop; the generated Pokémon
            // is dropped, and only party slots are used here.
            if (!runCatching { Cobblemon.storage.getParty(player).add(mon) }.getOrDefault(false)) return done   // 加入失败即停
            delivered += mon
            // The count goes up only after the Pokémon is in the party and added to the delivered
            // list.
            done++
        }
        return done
    }

    /** 领奖物品：生成 [owed] 件后逐 stack 放入背包，返回实际放入的数量。 */
    private fun deliverClaimItems(server: MinecraftServer, player: ServerPlayer, entry: ShopEntry, owed: Int): Int {
        // An item entry without a spec grants nothing.
        val spec = entry.item ?: return 0
        // The owed count is generated in one call and unwrapped the same way as in buy.
        val stacks = PointMarketFactory.createItems(spec, owed, server.registryAccess())
            ?.map { PointMarketFactory.unwrapClientFakeStack(it, server.registryAccess()) }
            ?: return 0
        var granted = 0
        // Every stack is tried even after one fails to fit fully.
        for (stack in stacks) {
            val before = stack.count
            // Inventory.add reduces the stack's count in place by the amount it placed.
            player.inventory.add(stack)
            // Example: a stack of 64 left at 14 after add counts as 50 granted. Whatever did not
            // fit is not handed out and stays owed.
            granted += before - stack.count
        }
        // Returns the number of units actually placed, which can be less than owed.
        return granted
    }

    /** 交易流水的商品标识：精灵取其翻译 key，物品取 item id，都没有则空串。 */
    private fun speciesForHistory(e: ShopEntry): String =
        e.pokemon?.species?.let { SpeciesText.translationKeyOf(it) } ?: e.item?.itemId ?: ""

    /** 交易流水的主属性 key（`cobblemon.type.<主属性>`）：优先用已生成的精灵，否则按 [spec] 临时生成；都没有则空串。 */
    private fun primaryTypeForHistory(player: ServerPlayer, newMon: Pokemon?, spec: ShopPokemonSpec?): String {
        // Without a delivered Pokémon, a temporary one is generated from the spec only to read its
        // primary type. Any failure, or a null spec and Pokémon, gives "".
        val mon = newMon ?: spec?.let { runCatching { PointMarketFactory.createPokemon(it, player) }.getOrNull() } ?: return ""
        // The type name is lowercased with Locale.ROOT, so the key does not depend on the server
        // locale.
        return "cobblemon.type." + mon.primaryType.name.lowercase(Locale.ROOT)
    }

    /** 交易流水的详情文本；构建失败时记 warn 并返回空串。 */
    private fun detailForHistory(server: MinecraftServer, newMon: Pokemon?, newStack: List<ItemStack>): String = try {
        // A Pokémon detail is built from its saved NBT, level and shiny flag.
        if (newMon != null) RecordDetail.pokemon(newMon.saveToNBT(server.registryAccess(), CompoundTag()), server, emptyMap(), newMon.level, newMon.shiny)
        else (newStack.firstOrNull()?.save(server.registryAccess()) as? CompoundTag)
            ?.let { RecordDetail.item(it, newStack.sumOf { s -> s.count }, server.registryAccess()) } ?: ""
    } catch (e: Exception) {
        // Any exception while building the detail is logged, and the record gets an empty detail
        // instead of failing the purchase.
        CobbleMarket.LOGGER.warn("Point shop: failed to build history detail: {}", e.message)
        ""
    }

    /** 玩家是否还能收下一只精灵（队伍 或 PC 任一位置可用）。 */
    private fun hasPokemonSpace(player: ServerPlayer): Boolean {
        // Only the existence of a free position is checked; delivery in buy goes to the party
        // only.
        val storage = Cobblemon.storage
        return storage.getParty(player).getFirstAvailablePosition() != null ||
            storage.getPC(player).getFirstAvailablePosition() != null
    }

    /** 主背包能否容下整笔货（按首个物品的堆叠上限与可合堆空间估算）。 */
    private fun hasItemSpace(player: ServerPlayer, stacks: List<ItemStack>): Boolean {
        // An empty list always fits.
        val proto = stacks.firstOrNull() ?: return true
        // The stack limit is at least 1, so a reported 0 cannot make every slot count as full.
        val maxStack = proto.maxStackSize.coerceAtLeast(1)
        var capacity = 0L
        val inv = player.inventory
        // Only the 36 main slots are scanned, so armour and offhand slots add no capacity.
        for (s in 0 until MAIN_INVENTORY_SIZE) {
            val existing = inv.getItem(s)
            capacity += when {
                // Example: with a limit of 64, 30 empty slots and one slot holding 40 matching
                // items give 30 × 64 + 24 = 1944.
                existing.isEmpty -> maxStack.toLong()
                // Partly filled slots count only if they hold the same item with the same
                // components as the first stack.
                ItemStack.isSameItemSameComponents(existing, proto) -> (maxStack - existing.count).toLong()
                else -> 0L
            }
        }
        // The summed counts of all stacks are compared with the capacity as longs.
        return capacity >= stacks.sumOf { it.count.toLong() }
    }

    /** 把货塞进玩家背包；塞不下则尽量退回。返回是否全部入包。 */
    private fun deliverItems(player: ServerPlayer, stacks: List<ItemStack>): Boolean {
        // Only what actually went in is recorded, so a rollback takes back no more than was given.
        val delivered = java.util.ArrayList<ItemStack>()   // 已实际发出的部分（用于失败回退）
        for (stack in stacks) {
            val before = stack.count
            player.inventory.add(stack)               // stack 被原地减到剩余量
            val put = before - stack.count
            // A copy with the placed count is stored, because the original stack now holds only
            // the remainder.
            if (put > 0) delivered += stack.copy().apply { count = put }
            // Any remainder means the batch did not fully fit, and all previously placed parts are
            // removed again.
            if (!stack.isEmpty) {                     // 塞不下 → 回退已发出的
                takeBackItems(player, delivered)
                // Returning false triggers the currency and stock rollback in buy.
                return false
            }
        }
        // True only when every stack was fully absorbed.
        return true
    }

    /** 从玩家背包尽量扣回给定物品（回滚用，best-effort）。 */
    private fun takeBackItems(player: ServerPlayer, delivered: List<ItemStack>) {
        val inv = player.inventory
        for (target in delivered) {
            // The amount still to remove for this delivered piece.
            var need = target.count
            // Only the main 36 slots are searched; items moved elsewhere in the meantime are not
            // reached.
            for (s in 0 until MAIN_INVENTORY_SIZE) {
                if (need <= 0) break
                val slot = inv.getItem(s)
                // Only slots with the same item and components are drawn from.
                if (slot.isEmpty || !ItemStack.isSameItemSameComponents(slot, target)) continue
                // Example: need 50 with a slot of 32 takes 32, and 18 more are then taken from
                // later matching slots.
                val take = minOf(need, slot.count)
                slot.shrink(take)
                // An emptied slot is set to ItemStack.EMPTY explicitly.
                if (slot.isEmpty) inv.setItem(s, ItemStack.EMPTY)
                need -= take
            }
        }
    }

    /* ---------------- 校验（上架时客观字段合法性） ---------------- */

    /** 客观字段合法化；非法返回 null（由 [reject] 归类错误）。 */
    private fun normalize(entry: ShopEntry, server: MinecraftServer, allowZeroStock: Boolean = false): ShopEntry? {
        // A price of 0 is allowed, so free listings pass.
        if (entry.price < 0) return null
        // Per-slot cooldowns are limited to 0..8760 hours.
        if (entry.cooldownHours !in 0..8760) return null
        // -1 (unlimited) always passes. Otherwise the minimum is 1, or 0 when zero stock is
        // allowed; stock 0 in a normal shop is rejected.
        if (entry.stock != -1 && entry.stock < (if (allowZeroStock) 0 else 1)) return null   // 领奖店允许库存 0
        // Exactly one content spec must match the kind; any other kind string gives null.
        return when (entry.kind) {
            "pokemon" -> {
                val spec = entry.pokemon ?: return null
                if (entry.item != null) return null   // kind 与内容包恰好一个不变量
                // The entry keeps its other fields, and only the normalized spec replaces the
                // original.
                val fixed = normalizePokemon(spec) ?: return null
                entry.copy(pokemon = fixed)
            }
            "item" -> {
                val spec = entry.item ?: return null
                if (entry.pokemon != null) return null   // kind 与内容包恰好一个不变量
                // The item spec is checked against the item registry, and its components are
                // sanitized.
                val fixed = normalizeItem(spec, server) ?: return null
                entry.copy(item = fixed)
            }
            else -> null
        }
    }

    /** 校验并规范化精灵规格：种族、招式、aspects、IV/EV、等级与 OT。 */
    private fun normalizePokemon(spec: ShopPokemonSpec): ShopPokemonSpec? {
        // 接受显示名或 id，统一规范化为注册 id 存储
        val species = SpeciesText.resolveByNameOrId(spec.species) ?: return null
        // The resolved species must parse as a resource location and exist in the species
        // registry.
        val speciesId = ResourceLocation.tryParse(species) ?: return null
        if (PokemonSpecies.getByIdentifier(speciesId) == null) return null
        // 空招式槽跳过；非空须为已注册招式
        if (MoveText.slotIds(spec.moves).any { it.isNotEmpty() && Moves.getByName(it) == null }) return null
        if (spec.aspects.size > MAX_ASPECTS) return null
        // The minimum number of perfect IVs must be between 0 and 6.
        if (spec.minPerfectIvs !in 0..6) return null
        // When present, each IV array must have exactly six values in -1..31; a null array skips
        // the check.
        if (spec.ivs?.let { it.size != 6 || it.any { v -> v !in -1..MAX_IV } } == true) return null   // 6 槽，-1 = 未指定
        if (spec.ivsMin?.let { it.size != 6 || it.any { v -> v !in -1..MAX_IV } } == true) return null
        // EVs have no -1 placeholder, so each value must be between 0 and 252.
        if (spec.evs?.let { it.size != 6 || it.any { v -> v !in 0..MAX_EV } } == true) return null
        if (spec.evs != null && spec.evs.sum() > MAX_EV_TOTAL) return null
        // A null level skips the range check.
        if (spec.level != null && spec.level !in MIN_LEVEL..MAX_LEVEL) return null
        // OT：去首尾空白，空则视为未设置；限长且禁止 § 格式码
        val normalizedOt = spec.originalTrainer?.trim()?.takeIf { it.isNotEmpty() }
        // A name over 16 characters, or one containing a '§' formatting code, is rejected.
        if (normalizedOt != null && (normalizedOt.length > MAX_OT_LENGTH || normalizedOt.contains('§'))) return null
        // The stored spec uses the resolved species id, so a display name entered by an admin is
        // saved as its registry id.
        return spec.copy(species = species, originalTrainer = normalizedOt)
    }

    /** 物品规格：itemId 须已注册；组件规格经 [ItemRuleComponents.sanitizeFullSpec] 清洗。 */
    private fun normalizeItem(spec: ShopItemSpec, server: MinecraftServer): ShopItemSpec? {
        // An id that does not parse or is not a registered item rejects the spec.
        val id = ResourceLocation.tryParse(spec.itemId) ?: return null
        if (BuiltInRegistries.ITEM.getOptional(id).isEmpty) return null
        // Only the components spec is replaced; the itemId stays as submitted.
        val normalized = ItemRuleComponents.sanitizeFullSpec(spec.itemId, spec.componentsSpec, server.registryAccess())
        return spec.copy(componentsSpec = normalized)
    }

    /** 校验失败归类（save 用于返回精确 PointMarketError）。 */
    private fun reject(entry: ShopEntry): PointMarketError = when (entry.kind) {
        "pokemon" -> {
            // Re-runs only some of normalize's checks to choose an error code; the first match
            // wins.
            val s = entry.pokemon
            // A missing spec, or a spec for both kinds, is BAD_SPEC.
            if (s == null || entry.item != null) PointMarketError.BAD_SPEC
            else when {
                // Only resolution by name or id is rechecked here, not the registry lookup.
                SpeciesText.resolveByNameOrId(s.species) == null -> PointMarketError.BAD_SPECIES
                // A bad move is reported before a bad EV total.
                MoveText.slotIds(s.moves).any { it.isNotEmpty() && Moves.getByName(it) == null } -> PointMarketError.BAD_MOVE
                (s.evs?.sum() ?: 0) > MAX_EV_TOTAL -> PointMarketError.BAD_EV_TOTAL
                else -> PointMarketError.BAD_NUMBER
            }
        }
        "item" -> {
            // The item branch has the same structure as the Pokémon branch.
            val s = entry.item
            if (s == null || entry.pokemon != null) PointMarketError.BAD_SPEC
            else {
                val id = ResourceLocation.tryParse(s.itemId)
                // A spec that fails none of these checks is reported as BAD_NUMBER, which covers
                // price, stock, cooldown and range failures.
                if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty) PointMarketError.BAD_ITEM
                else PointMarketError.BAD_NUMBER
            }
        }
        else -> PointMarketError.BAD_KIND
    }
}

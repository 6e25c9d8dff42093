package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.CustomShopClaimState
import com.braronix.cobblemarket.currency.CustomShopCooldownState
import com.braronix.cobblemarket.currency.CustomShopError
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.CustomShopState
import com.braronix.cobblemarket.currency.CustomShopType
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.NpcDisplayMeta
import com.braronix.cobblemarket.currency.customShopErrorText
import com.braronix.cobblemarket.currency.customShopTypeText
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.RequestThrottle

import java.util.UUID

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity

/**
 * Server-side handlers for the custom shop admin screen. Every handler checks the admin permission
 * and a 500 ms throttle on the receiving thread, then does all state work inside server.execute so
 * shop state and world entities are only touched on the server thread.
 */
object CustomShopAdminNetwork {
    fun register() {
        registerS2CType(CustomShopAdminListPayload.ID, CustomShopAdminListPayload.CODEC)

        // The list request is read-only, so a throttled repeat is dropped silently with allow; the
        // changing actions below use allowNotify instead. Each action has its own throttle key.
        registerC2S(RequestCustomShopAdminPayload.ID, RequestCustomShopAdminPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "custom_shop_admin_list", 500L)) return@registerC2S
            // buildList reads live entities and their distances, so it runs on the server thread
            // like the changes.
            player.server.execute { sendToPlayer(player, buildList(player)) }
        }

        registerC2S(CreateCustomShopPayload.ID, CreateCustomShopPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_create", 500L)) return@registerC2S
            player.server.execute {
                // Checks run in a fixed order (type, currency, mode, hour ranges, price), and the
                // first failure is the only error reported. Nothing is created unless all of them
                // pass.
                val type = parseType(payload.type)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_TYPE, payload.type))
                val currency = MarketCurrency.fromRequest(payload.currency)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_CURRENCY, payload.currency))
                val mode = CustomShopMode.fromRequest(payload.mode)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_MODE, payload.mode))
                // The hour ranges are inclusive, and 0 is accepted. 8760 is 365 × 24, so the
                // longest period is one year.
                if (payload.claimHours !in 0..8760) {
                    return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_PERIOD, payload.claimHours))
                }
                if (payload.cooldownHours !in 0..8760) {
                    return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_COOLDOWN, payload.cooldownHours))
                }
                if (payload.itemCooldownHours !in 0..8760) {
                    return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_COOLDOWN, payload.itemCooldownHours))
                }
                // The price must be between 0 and 1_000_000_000 inclusive. The same limit applies
                // in the gacha price handler.
                if (payload.gachaPrice !in 0..1_000_000_000L) {
                    return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_PRICE))
                }
                val state = CustomShopState.get(player.server)
                val error = state.create(
                    payload.id, payload.name, type, currency, mode,
                    payload.claimHours, payload.cooldownHours, payload.itemCooldownHours,
                    payload.gachaPrice, payload.allowTenPull,
                )
                // create returns null on success and a CustomShopError otherwise.
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error))
                PersistHelper.requestSave(player.server)
                // The new shop is looked up by the trimmed, lowercased id. If the lookup misses,
                // the success message still goes out with empty id and name.
                val shop = state.find(payload.id.trim().lowercase())
                sendResult(player, true, Component.translatable("cobblemarket.shop.created", shop?.id ?: "", shop?.name ?: ""))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(RenameCustomShopPayload.ID, RenameCustomShopPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_rename", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                val error = state.rename(payload.id, payload.name)
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error, payload.id))
                PersistHelper.requestSave(player.server)
                val shop = state.find(payload.id)
                sendResult(player, true, Component.translatable("cobblemarket.shop.renamed", payload.id, shop?.name ?: ""))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(SetCustomShopGachaPricePayload.ID, SetCustomShopGachaPricePayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_gacha_price", 500L)) return@registerC2S
            player.server.execute {
                if (payload.price !in 0..1_000_000_000L) {
                    return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_PRICE))
                }
                val state = CustomShopState.get(player.server)
                val error = state.setGachaPrice(payload.id, payload.price)
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error, payload.id))
                PersistHelper.requestSave(player.server)
                sendResult(player, true, Component.translatable("cobblemarket.gacha.price_set", payload.price))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(SetCustomShopTenPullPayload.ID, SetCustomShopTenPullPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_ten_pull", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                val error = state.setAllowTenPull(payload.id, payload.allow)
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error, payload.id))
                PersistHelper.requestSave(player.server)
                sendResult(
                    player,
                    true,
                    Component.translatable(
                        if (payload.allow) "cobblemarket.shop_admin.detail.ten_pull_set_on"
                        else "cobblemarket.shop_admin.detail.ten_pull_set_off",
                    ),
                )
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(SetCustomShopTypePayload.ID, SetCustomShopTypePayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_type", 500L)) return@registerC2S
            player.server.execute {
                val type = parseType(payload.type)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.INVALID_TYPE, payload.type))
                val state = CustomShopState.get(player.server)
                val error = state.setType(payload.id, type)
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error, payload.id))
                PersistHelper.requestSave(player.server)
                val shop = state.find(payload.id)
                // The mode is read after the type change is applied, so the message matches the
                // shop's current mode.
                val key = if (shop?.mode == CustomShopMode.GACHA) {
                    "cobblemarket.shop.type_set_gacha"
                } else {
                    "cobblemarket.shop.type_set"
                }
                sendResult(player, true, Component.translatable(key, payload.id, customShopTypeText(type)))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(SetCustomShopCooldownPayload.ID, SetCustomShopCooldownPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_cooldown", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                // The item cooldown is set only when setting the shop cooldown returned no error.
                // If the first call fails, the second is never attempted and that first error is
                // reported.
                val error = state.setCooldownHours(payload.id, payload.hours)
                    ?: state.setItemCooldownHours(payload.id, payload.itemHours)
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error, payload.id))
                PersistHelper.requestSave(player.server)
                val shop = state.find(payload.id)
                val gacha = shop?.mode == CustomShopMode.GACHA
                // Gacha shops get a message with only the shop cooldown. Other modes also show the
                // item cooldown.
                val msg = if (gacha) {
                    Component.translatable("cobblemarket.shop.cooldown_set_gacha", payload.id, payload.hours)
                } else {
                    Component.translatable("cobblemarket.shop.cooldown_set", payload.id, payload.hours, payload.itemHours)
                }
                sendResult(player, true, msg)
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(SetCustomShopDiscountPayload.ID, SetCustomShopDiscountPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_discount", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                val error = state.setShopCardDiscounts(payload.id, payload.purple, payload.black)
                // This logs every attempt, failed ones included. A null error is logged as "ok".
                CobbleMarket.LOGGER.info(
                    "[ShopDiscount] set shop={} purple={} black={} err={}",
                    payload.id,
                    payload.purple,
                    payload.black,
                    error?.name ?: "ok",
                )
                if (error != null) return@execute sendResult(player, false, customShopErrorText(error, payload.id))
                PersistHelper.requestSave(player.server)
                sendResult(player, true, Component.translatable("cobblemarket.shop.discount_set", payload.id))
                sendToPlayer(player, buildList(player))
                // Push the refreshed card discount to players currently viewing this shop.
                PointMarketNetwork.refreshCardDiscountForViewers(player.server, payload.id)
            }
        }

        registerC2S(ResetCustomShopCooldownPayload.ID, ResetCustomShopCooldownPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_cooldown_reset", 500L)) return@registerC2S
            player.server.execute {
                val shop = CustomShopState.get(player.server).find(payload.id)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NOT_FOUND, payload.id))
                val cooldownState = CustomShopCooldownState.get(player.server)
                // clearShop reports whether any records were removed, and a save is requested only
                // then.
                val changed = cooldownState.clearShop(shop.id)
                if (changed) PersistHelper.requestSave(player.server)
                // The fresh cooldown status goes to every online player, not only those viewing
                // the shop, and it is sent even when nothing was cleared.
                player.server.playerList.players.forEach { online ->
                    sendToPlayer(online, PointMarketNetwork.buildCooldownStatus(online, shop))
                }
                // The shop was found before the reset, so its mode is known here without a second
                // lookup.
                val msgKey = if (shop.mode == CustomShopMode.GACHA) {
                    "cobblemarket.shop.cooldown_reset_gacha"
                } else {
                    "cobblemarket.shop.cooldown_reset"
                }
                sendResult(player, true, Component.translatable(msgKey, shop.id))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(ResetCustomShopClaimPayload.ID, ResetCustomShopClaimPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_claim_reset", 500L)) return@registerC2S
            player.server.execute {
                val shop = CustomShopState.get(player.server).find(payload.id)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NOT_FOUND, payload.id))
                val claimState = CustomShopClaimState.get(player.server)
                val changed = claimState.clearShop(shop.id)
                if (changed) PersistHelper.requestSave(player.server)
                // Like the cooldown reset, this pushes the claim status to every online player
                // whether or not anything changed.
                player.server.playerList.players.forEach { online ->
                    sendToPlayer(online, PointMarketNetwork.buildClaimStatus(online, shop))
                }
                sendResult(player, true, Component.translatable("cobblemarket.shop.claim_reset", shop.id))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(SetCustomShopEnabledPayload.ID, SetCustomShopEnabledPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_enabled", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                // setEnabled returns a plain boolean, and false is reported as the shop not being
                // found.
                val ok = state.setEnabled(payload.id, payload.enabled)
                if (!ok) return@execute sendResult(player, false, customShopErrorText(CustomShopError.NOT_FOUND, payload.id))
                PersistHelper.requestSave(player.server)
                sendResult(player, true, Component.translatable(if (payload.enabled) "cobblemarket.shop.opened" else "cobblemarket.shop.closed_admin", payload.id))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(DeleteCustomShopPayload.ID, DeleteCustomShopPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_delete", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                val shop = state.find(payload.id)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NOT_FOUND, payload.id))
                // Name, entry count and mode are captured before delete, because the shop is gone
                // afterwards.
                val name = shop.name
                val removed = shop.entryCount()
                val gacha = shop.mode == CustomShopMode.GACHA
                state.delete(payload.id)
                // Cooldown and claim records are cleared using the trimmed, lowercased request id.
                // This is the same form used to look up a shop after create.
                CustomShopCooldownState.get(player.server).clearShop(payload.id.trim().lowercase())
                CustomShopClaimState.get(player.server).clearShop(payload.id.trim().lowercase())
                PersistHelper.requestSave(player.server)
                val msg = if (gacha) {
                    Component.translatable("cobblemarket.shop.deleted_gacha", payload.id, name)
                } else {
                    Component.translatable("cobblemarket.shop.deleted", payload.id, name, removed)
                }
                sendResult(player, true, msg)
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(BindCustomShopNpcPayload.ID, BindCustomShopNpcPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_bind", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                val shop = state.find(payload.shopId)
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NOT_FOUND, payload.shopId))
                // A malformed UUID string is reported as NPC_NOT_FOUND instead of throwing.
                val uuid = runCatching { UUID.fromString(payload.npcUuid) }.getOrNull()
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NPC_NOT_FOUND))
                // Only entities that are loaded and alive in the admin's current level can be
                // bound.
                val entity = player.serverLevel().getEntity(uuid)?.takeIf { it.isAlive }
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NPC_NOT_FOUND))
                // Players cannot be bound as shop NPCs.
                if (entity is ServerPlayer) return@execute sendResult(
                    player,
                    false,
                    Component.translatable("cobblemarket.shop.err.bind_player"),
                )
                // distanceToSqr is squared, so 256.0 means 16 blocks. An entity 17 blocks away
                // (289) is refused.
                if (entity.distanceToSqr(player) > 256.0) {
                    return@execute sendResult(player, false, customShopErrorText(CustomShopError.NPC_TOO_FAR))
                }
                // The entity's type id, custom name, species and aspects are stored at bind time.
                // This lets the list and unbind messages show them later, even when the entity is
                // not loaded.
                val typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString()
                val customName = entity.customName?.string ?: ""
                val species = NpcDisplayMeta.speciesOf(entity)
                val aspects = NpcDisplayMeta.aspectsOf(entity)
                val bindErr = state.bind(payload.shopId, uuid, typeId, customName, species, aspects)
                if (bindErr == null) {
                    PersistHelper.requestSave(player.server)
                    sendResult(player, true, Component.translatable("cobblemarket.shop.bound", shop.name, entity.name))
                    sendToPlayer(player, buildList(player))
                } else if (bindErr == CustomShopError.ALREADY_BOUND) {
                    // For ALREADY_BOUND, the message names the shop that currently holds the NPC,
                    // or an empty string if that lookup fails.
                    val owner = state.shopForNpc(uuid)?.name ?: ""
                    sendResult(
                        player,
                        false,
                        customShopErrorText(CustomShopError.ALREADY_BOUND, entity.name, owner),
                    )
                } else {
                    sendResult(player, false, customShopErrorText(bindErr))
                }
            }
        }

        registerC2S(UnbindCustomShopNpcPayload.ID, UnbindCustomShopNpcPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "custom_shop_admin_unbind", 500L)) return@registerC2S
            player.server.execute {
                val state = CustomShopState.get(player.server)
                // Unbinding works from the stored binding alone, so it succeeds even for an NPC
                // that is no longer loaded or alive.
                val uuid = runCatching { UUID.fromString(payload.npcUuid) }.getOrNull()
                    ?: return@execute sendResult(player, false, customShopErrorText(CustomShopError.NPC_NOT_FOUND))
                val shop = state.shopForNpc(uuid)
                    ?: return@execute sendResult(
                        player,
                        false,
                        Component.translatable("cobblemarket.shop.err.not_bound_generic"),
                    )
                val entity = player.serverLevel().getEntity(uuid)
                // Fall back to the stored NPC name, then the raw UUID, when the entity is not loaded
                val label = entity?.name
                    ?: shop.npcMetaOf(uuid)?.customName?.takeIf { it.isNotEmpty() }?.let(Component::literal)
                    ?: Component.literal(uuid.toString())
                // The shop name is read before unbind, so the message still has it after the
                // binding is removed.
                val shopName = shop.name
                state.unbind(uuid)
                PersistHelper.requestSave(player.server)
                sendResult(player, true, Component.translatable("cobblemarket.shop.unbound", label, shopName))
                sendToPlayer(player, buildList(player))
            }
        }

        registerC2S(RequestOpenCustomShopPayload.ID, RequestOpenCustomShopPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "custom_shop_admin_open", 500L)) return@registerC2S
            player.server.execute {
                // An unknown shop id is ignored without any reply.
                val shop = CustomShopState.get(player.server).find(payload.shopId) ?: return@execute
                PointMarketNetwork.openCustomShop(player, shop, true)
            }
        }
    }

    /**
     * The raw type is trimmed and lowercased, then compared exactly to each CustomShopType id. No
     * match gives null, which callers report as INVALID_TYPE.
     */
    private fun parseType(raw: String): CustomShopType? {
        val id = raw.trim().lowercase()
        return CustomShopType.values().firstOrNull { it.id == id }
    }

    private fun sendResult(player: ServerPlayer, success: Boolean, message: Component) {
        sendToPlayer(player, MarketResultPayload(success, message))
    }

    /**
     * This builds the full admin view, with every shop plus the living non-player entities near
     * the admin, and it is re-sent after each successful change.
     */
    private fun buildList(player: ServerPlayer): CustomShopAdminListPayload {
        val state = CustomShopState.get(player.server)
        val shops = state.all().map { shop ->
            CustomShopAdminInfo(
                shop.id, shop.name, shop.type.id, shop.enabled,
                shop.pokemonCount(), shop.itemCount(), shop.npcCount(),
                shop.npcMetaEntries().take(16).map { (uuid, meta) ->
                    val entity = player.serverLevel().getEntity(uuid)
                    // Stored metadata is preferred, and a field falls back to the live entity only
                    // when the stored value is empty. An unloaded entity with no stored value ends
                    // up as an empty string.
                    CustomShopNpcInfo(
                        uuid.toString(),
                        meta?.typeId?.takeIf { it.isNotEmpty() }
                            ?: if (entity != null) BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString() else "",
                        meta?.customName?.takeIf { it.isNotEmpty() }
                            ?: entity?.customName?.string ?: "",
                        if (entity != null) kotlin.math.sqrt(entity.distanceToSqr(player)).toInt() else -1,
                        meta?.species?.takeIf { it.isNotEmpty() } ?: NpcDisplayMeta.speciesOf(entity),
                        meta?.aspects?.takeIf { it.isNotEmpty() } ?: NpcDisplayMeta.aspectsOf(entity),
                    )
                },
                shop.currency.name,
                shop.mode.id,
                shop.claimHours,
                shop.cooldownHours,
                shop.itemCooldownHours,
                shop.purpleCardShopDiscount,
                shop.blackCardShopDiscount,
                shop.gachaPrice,
                shop.allowTenPull,
            )
        }
        // The search box is the player's bounding box grown by 16 on every axis. Because it is a
        // box and not a sphere, corner entities can be farther than 16 blocks and still fail the
        // bind distance check.
        val nearby = player.serverLevel()
            .getEntities(player, player.boundingBox.inflate(16.0)) {
                // The player passed to getEntities is excluded as the source entity. Other players
                // and non-living entities are filtered out here.
                it.isAlive && it !is ServerPlayer && it is LivingEntity
            }
            .sortedBy { it.distanceToSqr(player) }
            .take(32)
            .map {
                // Each candidate shows the shop it is already bound to, or empty id and name when
                // it is unbound.
                val bound = state.shopForNpc(it.uuid)
                CustomShopNearbyInfo(
                    it.uuid.toString(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(it.type).toString(),
                    it.customName?.string ?: "",
                    kotlin.math.sqrt(it.distanceToSqr(player)).toInt(),
                    bound?.id ?: "",
                    bound?.name ?: "",
                    NpcDisplayMeta.speciesOf(it),
                    NpcDisplayMeta.aspectsOf(it),
                )
            }
        return CustomShopAdminListPayload(shops, nearby)
    }
}

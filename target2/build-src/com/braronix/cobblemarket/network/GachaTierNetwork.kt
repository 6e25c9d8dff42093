package com.braronix.cobblemarket.network

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.CustomShop
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.CustomShopState
import com.braronix.cobblemarket.currency.GachaService
import com.braronix.cobblemarket.currency.effectiveKind
import com.braronix.cobblemarket.currency.readGachaBan
import com.braronix.cobblemarket.currency.readGachaTier
import com.braronix.cobblemarket.currency.writeGachaBan
import com.braronix.cobblemarket.currency.writeGachaTier
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.RequestThrottle
import com.braronix.cobblemarket.util.discountPercentTextWithSymbol
import net.minecraft.ChatFormatting
import net.minecraft.nbt.TagParser
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

internal const val MAX_GACHA_ROLL_COUNT = 10

/**
 * Per-string limit: 512 * 1024 = 524288 characters.
 */
internal const val MAX_GACHA_SNBT_LENGTH = 512 * 1024

internal const val MAX_GACHA_SNBT_LIST = 64

internal const val MAX_GACHA_LABEL_CANDIDATES = 512

object GachaTierNetwork {

    fun register() {
        registerS2CType(GachaTiersPayload.ID, GachaTiersPayload.CODEC)
        registerS2CType(GachaLabelsPayload.ID, GachaLabelsPayload.CODEC)
        registerS2CType(GachaRollResultPayload.ID, GachaRollResultPayload.CODEC)

        registerC2S(RequestGachaLabelsPayload.ID, RequestGachaLabelsPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "request_gacha_labels", 500)) return@registerC2S
            // Permission and throttle are checked before scheduling. The registry scan and reply
            // then run on the server thread.
            player.server.execute {
                // Collect all labels across the species registry, count usage,
                // send top 512 sorted by popularity (most used first).
                val counts = LinkedHashMap<String, Int>()
                for (species in PokemonSpecies.species) {
                    for (label in species.labels) counts[label] = (counts[label] ?: 0) + 1
                }
                // Ties keep first-seen registry order, because the LinkedHashMap preserves
                // insertion order and sortedByDescending is stable. For example, two labels used
                // by 3 species each stay in the order they were first met.
                val sorted = counts.entries.sortedByDescending { it.value }.map { it.key }.take(512)
                sendToPlayer(player, GachaLabelsPayload(sorted))
            }
        }

        registerC2S(RequestGachaTiersPayload.ID, RequestGachaTiersPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allow(player.uuid, "request_gacha_tiers", 500)) return@registerC2S
            player.server.execute {
                // An unknown shop or a shop that is not in gacha mode gets no reply at all, unlike
                // a save request.
                val shop = CustomShopState.get(player.server).find(payload.shopId) ?: return@execute
                if (shop.mode != CustomShopMode.GACHA) return@execute
                sendToPlayer(player, snapshot(shop))
            }
        }

        registerC2S(SaveGachaTiersPayload.ID, SaveGachaTiersPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.shop")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "save_gacha_tiers", 500)) return@registerC2S
            player.server.execute {
                val server = player.server
                val state = CustomShopState.get(server)
                val shop = state.find(payload.shopId)
                if (shop == null || shop.mode != CustomShopMode.GACHA) {
                    sendToPlayer(player, MarketResultPayload(false,
                        Component.translatable("cobblemarket.shop.err.not_found_short")))
                    return@execute
                }
                // Sizes are checked before any SNBT is parsed, so oversized lists are rejected
                // without parsing their entries.
                if (payload.tiers.size > 8 || payload.bans.size > 64) {
                    sendToPlayer(player, MarketResultPayload(false,
                        Component.translatable("cobblemarket.gacha.too_many")))
                    return@execute
                }
                // return@execute inside this inline map leaves the whole task, so one bad entry
                // aborts the save before any shop field is touched.
                val newTiers = payload.tiers.map { snbt ->
                    val tag = runCatching { TagParser.parseTag(snbt) }.getOrNull()
                    val tier = tag?.let { runCatching { readGachaTier(it) }.getOrNull() }
                    if (tier == null) {
                        sendToPlayer(player, MarketResultPayload(false,
                            Component.translatable("cobblemarket.gacha.invalid_data")))
                        return@execute
                    }
                    // Re-derive the kind from the tier's content.
                    tier.copy(kind = effectiveKind(tier))
                }.also { tiers ->
                    // Tier ids must be unique.
                    if (tiers.map { it.id }.toSet().size != tiers.size) {
                        sendToPlayer(player, MarketResultPayload(false,
                            Component.translatable("cobblemarket.gacha.invalid_data")))
                        return@execute
                    }
                }
                val newBans = payload.bans.map { snbt ->
                    val tag = runCatching { TagParser.parseTag(snbt) }.getOrNull()
                    tag?.let { runCatching { readGachaBan(it) }.getOrNull() } ?: run {
                        sendToPlayer(player, MarketResultPayload(false,
                            Component.translatable("cobblemarket.gacha.invalid_data")))
                        return@execute
                    }
                }
                // Item bans are raw resource ids, not tags; any id that fails
                // to parse rejects the whole save.
                if (payload.itemBans.size > 64) {
                    sendToPlayer(player, MarketResultPayload(false,
                        Component.translatable("cobblemarket.gacha.too_many")))
                    return@execute
                }
                val newItemBans = payload.itemBans.map { raw ->
                    ResourceLocation.tryParse(raw.trim())?.toString() ?: run {
                        sendToPlayer(player, MarketResultPayload(false,
                            Component.translatable("cobblemarket.gacha.invalid_data")))
                        return@execute
                    }
                }.distinct()
                // All three lists are replaced only after every entry has passed validation, so a
                // rejected save leaves the shop as it was.
                shop.gachaTiers = newTiers.toMutableList()
                shop.gachaBans = newBans.toMutableList()
                shop.gachaItemBans = newItemBans.toMutableList()
                // setDirty marks the state for saving, and requestSave asks for that save to run.
                state.setDirty()
                PersistHelper.requestSave(server)
                sendToPlayer(player, MarketResultPayload(true,
                    Component.translatable("cobblemarket.gacha.tiers_saved")))
                // The stored state is echoed back so the editor shows the re-derived kinds and the
                // normalized, de-duplicated item ids.
                sendToPlayer(player, snapshot(shop))
            }
        }

        registerC2S(AnnounceGachaShinyPayload.ID, AnnounceGachaShinyPayload.CODEC) { _, player ->
            player.server.execute { GachaService.announcePendingShiny(player) }
        }

        registerC2S(ConfirmGachaDeliveryPayload.ID, ConfirmGachaDeliveryPayload.CODEC) { _, player ->
            player.server.execute { GachaService.confirmDelivery(player) }
        }

        registerC2S(RollGachaPayload.ID, RollGachaPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allowNotify(player, "gacha_roll", 500)) return@registerC2S
            val server = player.server
            server.execute {
                when (val r = GachaService.roll(server, player, payload.shopId, payload.tenPull)) {
                    is GachaService.RollResult.Failure -> {
                        player.displayClientMessage(r.message.copy().withStyle(ChatFormatting.RED), false)
                        sendSound(player, "result_fail")
                        // The result payload is sent even on failure, with no rewards, so the
                        // client receives an outcome for every roll it asked for.
                        sendToPlayer(player, GachaRollResultPayload(payload.shopId, false, r.message, emptyList()))
                    }
                    is GachaService.RollResult.Success -> {
                        // The discounted wording is used only when both the rate and the original
                        // total are positive. Otherwise the plain count message is sent.
                        val discounted = r.discountRate > 0.0 && r.originalTotal > 0L
                        var msg = if (discounted) {
                            Component.translatable("cobblemarket.gacha.rolled_discounted",
                                r.rewards.size,
                                CurrencyService.amountText(r.originalTotal, r.currency),
                                CurrencyService.amountText(r.total, r.currency),
                                discountPercentTextWithSymbol(r.discountRate))
                        } else {
                            Component.translatable("cobblemarket.gacha.rolled", r.rewards.size)
                        }
                        msg = msg
                            .append(Component.literal("\n"))
                            .append(Component.translatable("cobblemarket.gacha.pending_hint"))
                            .withStyle(ChatFormatting.GREEN)
                        player.displayClientMessage(msg, false)
                        sendPendingReturns(player, server, true)
                        // Refresh the client's cooldown status for this shop.
                        val shop = CustomShopState.get(server).find(payload.shopId)
                        shop?.let {
                            sendToPlayer(player, PointMarketNetwork.buildCooldownStatus(player, it))
                        }
                        // Reel strips for the in-GUI spin animation.
                        val spin = if (!payload.tenPull && shop != null)
                            GachaService.buildSpin(server, shop, r.rewards.firstOrNull())
                        else emptyList()
                        val spins = if (payload.tenPull && shop != null)
                            GachaService.buildSpins(server, shop, r.rewards)
                        else emptyList()
                        sendToPlayer(player, GachaRollResultPayload(
                            payload.shopId, true, msg, r.rewards.map { GachaService.rewardSnbt(it) },
                            spin, 42, spins))
                    }
                }
            }
        }
    }

    /**
     * Tiers and bans are sent as SNBT strings, the same form the save handler parses.
     */
    private fun snapshot(shop: CustomShop) = GachaTiersPayload(
        shop.id,
        shop.gachaTiers.map { writeGachaTier(it).toString() },
        shop.gachaBans.map { writeGachaBan(it).toString() },
        shop.gachaItemBans
    )
}

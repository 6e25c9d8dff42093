/*
 * Wires up the admin Pokémon blacklist over the network. It registers one list payload sent to the
 * client and three client requests: refresh, add or edit, and remove. Each request handler first
 * checks the cobblemarket.admin.blacklist permission and silently drops the packet if it fails. It
 * then does its work inside server.execute, changes PokemonBlacklistState, requests a save and
 * sends the whole list back. The write extension and readBlacklistEntry at the end define the wire
 * format of one entry, and the two must mirror each other field for field.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component

/** 宝可梦黑名单网络注册与服务端处理 */
object BlacklistNetwork {

    fun register() {
        // 服务端 -> 客户端：黑名单列表
        registerS2CType(PokemonBlacklistDataPayload.ID, PokemonBlacklistDataPayload.CODEC)

        // 客户端 -> 服务端：请求刷新列表
        registerC2S(RequestPokemonBlacklistPayload.ID, RequestPokemonBlacklistPayload.CODEC) { _, player ->
            if (!com.braronix.cobblemarket.permission.MarketPermissions.has(player, "cobblemarket.admin.blacklist")) return@registerC2S
            val server = player.server
            // The permission check runs before scheduling, while reading and changing state is
            // deferred to the server's executor.
            server.execute {
                val entries = com.braronix.cobblemarket.market.PokemonBlacklistState.get(server).all
                // The list is sent reversed, so the last element of `all` appears first on the
                // client.
                sendToPlayer(player, PokemonBlacklistDataPayload(entries.reversed()))
            }
        }

        // 客户端 -> 服务端：添加（支持编辑时携带原始 id）
        registerC2S(AddPokemonBlacklistPayload.ID, AddPokemonBlacklistPayload.CODEC) { payload, player ->
            if (!com.braronix.cobblemarket.permission.MarketPermissions.has(player, "cobblemarket.admin.blacklist")) return@registerC2S
            val server = player.server
            server.execute {
                // An unresolvable name stops the request before any state is touched, with a red
                // message and the failure sound.
                val speciesId = com.braronix.cobblemarket.util.SpeciesText.resolveByNameOrId(payload.speciesId)
                if (speciesId == null) {
                    player.displayClientMessage(
                        Component.translatable("cobblemarket.blacklist.not_found").withStyle(ChatFormatting.RED),
                        false
                    )
                    sendResultSound(player, false)
                    return@execute
                }
                // 验证 variantAspects 数量上限
                if (payload.variantAspects.size > 64) {
                    player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("cobblemarket.rule.too_many_aspects", 64)
                            .withStyle(net.minecraft.ChatFormatting.RED),
                        false
                    )
                    sendResultSound(player, false)
                    return@execute
                }
                // 验证 aspects 数量上限
                if (payload.aspects.size > 64) {
                    player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("cobblemarket.rule.too_many_aspects", 64)
                            .withStyle(net.minecraft.ChatFormatting.RED),
                        false
                    )
                    sendResultSound(player, false)
                    return@execute
                }
                // Each add gets a fresh random UUID, so an edit replaces the old id. The filters
                // are clamped, so a shinyFilter of 5 becomes 1 and an htFilter of -3 becomes 0.
                // Any "*" entries are removed from variantAspects.
                val entry = com.braronix.cobblemarket.market.PokemonBlacklistEntry(
                    id = java.util.UUID.randomUUID(),
                    speciesId = speciesId,
                    ivHp = payload.ivHp, ivAtk = payload.ivAtk, ivDef = payload.ivDef,
                    ivSpAtk = payload.ivSpAtk, ivSpDef = payload.ivSpDef, ivSpd = payload.ivSpd,
                    aspects = payload.aspects,
                    shinyFilter = payload.shinyFilter.coerceIn(-1, 1),
                    htFilter = payload.htFilter.coerceIn(0, 2),
                    variantAspects = payload.variantAspects.filter { it != "*" }
                )
                val state = com.braronix.cobblemarket.market.PokemonBlacklistState.get(server)
                // 如果携带了原始 id，则先删除旧条目再添加
                payload.originalId?.let { oldId -> state.remove(oldId) }
                state.add(entry)
                com.braronix.cobblemarket.util.PersistHelper.requestSave(server)
                sendResultSound(player)
                // 回发最新黑名单数据
                val entries = com.braronix.cobblemarket.market.PokemonBlacklistState.get(server).all
                sendToPlayer(player, PokemonBlacklistDataPayload(entries.reversed()))
            }
        }

        // 客户端 -> 服务端：删除
        registerC2S(RemovePokemonBlacklistPayload.ID, RemovePokemonBlacklistPayload.CODEC) { payload, player ->
            if (!com.braronix.cobblemarket.permission.MarketPermissions.has(player, "cobblemarket.admin.blacklist")) return@registerC2S
            val server = player.server
            server.execute {
                com.braronix.cobblemarket.market.PokemonBlacklistState.get(server).remove(payload.id)
                com.braronix.cobblemarket.util.PersistHelper.requestSave(server)
                // The success sound plays without checking whether the id existed in the list.
                sendResultSound(player)
                // 回发最新黑名单数据
                val entries = com.braronix.cobblemarket.market.PokemonBlacklistState.get(server).all
                sendToPlayer(player, PokemonBlacklistDataPayload(entries.reversed()))
            }
        }
    }
}

/**
 * Field order here must match readBlacklistEntry exactly, since the buffer carries no field tags.
 */
fun com.braronix.cobblemarket.market.PokemonBlacklistEntry.write(buf: net.minecraft.network.FriendlyByteBuf) {
    buf.writeUUID(id)
    buf.writeUtf(speciesId)
    // The six IVs are written as fixed four-byte ints in the order HP, Atk, Def, SpAtk, SpDef,
    // Spd, which is the order the reader expects.
    for (iv in intArrayOf(ivHp, ivAtk, ivDef, ivSpAtk, ivSpDef, ivSpd)) buf.writeInt(iv)
    // Each string list is prefixed by its count, which is what readBoundedStrings reads first.
    buf.writeVarInt(aspects.size); aspects.forEach { buf.writeUtf(it) }
    buf.writeInt(shinyFilter)
    buf.writeInt(htFilter)
    buf.writeVarInt(variantAspects.size); variantAspects.forEach { buf.writeUtf(it) }
}

/**
 * The arguments are positional, so their order must match both the entry's constructor and the
 * write order above. The two lists are read with a bound of 64 each, matching the checks in the
 * add handler.
 */
fun readBlacklistEntry(buf: net.minecraft.network.FriendlyByteBuf) = com.braronix.cobblemarket.market.PokemonBlacklistEntry(
    buf.readUUID(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
    readBoundedStrings(buf, 64, "aspects"), buf.readInt(), buf.readInt(), readBoundedStrings(buf, 64, "variantAspects"),
)

/*
 * Sends the list of bans in force from server to client. It writes a varint count, then for each
 * ban the player uuid, name, banner, ban time, an optional end and the reason.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.market.BanInfo
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The bans in force, the answer to RequestBanListPayload; a null end (a false flag on the wire) is permanent. */
data class BanListPayload(val bans: List<BanInfo>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<BanListPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<BanListPayload> = CustomPacketPayload.Type(CobbleMarket.id("ban_list"))

        val CODEC: StreamCodec<FriendlyByteBuf, BanListPayload> = StreamCodec.ofMember({ p, b ->
            b.writeVarInt(p.bans.size)
            for (ban in p.bans) {
                b.writeUUID(ban.playerUuid); b.writeUtf(ban.playerName); b.writeUtf(ban.bannedBy); b.writeLong(ban.bannedAt)
                // A boolean comes before the end time, so a permanent ban with a null expiresAt
                // writes no long at all. The reader checks the same flag.
                b.writeBoolean(ban.expiresAt != null); ban.expiresAt?.let { b.writeLong(it) }
                b.writeUtf(ban.reason)
            }
        }, { b ->
            BanListPayload(List(b.readVarInt()) {
                // BanInfo's constructor arguments are read in exactly the order the writer put
                // them, with the end read only when its flag is set.
                BanInfo(b.readUUID(), b.readUtf(), b.readUtf(), b.readLong(), if (b.readBoolean()) b.readLong() else null, b.readUtf())
            })
        })
    }
}

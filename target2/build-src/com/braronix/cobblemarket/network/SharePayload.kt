package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SharePayload(
    val kind: String,
    val target: String,
    val itemNbt: CompoundTag? = null
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SharePayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SharePayload> = CustomPacketPayload.Type(CobbleMarket.id("share"))
        val CODEC: StreamCodec<FriendlyByteBuf, SharePayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.kind)
                buf.writeUtf(p.target)
                // The presence flag lets a null tag travel, and the reader checks it before
                // reading tag bytes. Keep the flag directly before the tag.
                buf.writeBoolean(p.itemNbt != null)
                p.itemNbt?.let { ByteBufCodecs.COMPOUND_TAG.encode(buf, it) }
            },
            { buf ->
                val kind = buf.readUtf()
                val target = buf.readUtf()
                val hasNbt = buf.readBoolean()
                val nbt = if (hasNbt) ByteBufCodecs.COMPOUND_TAG.decode(buf) else null
                SharePayload(kind, target, nbt)
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries a shop snapshot name; the codec caps it at 64 characters both ways, so a longer name
 * fails on write and a longer incoming string is rejected on read.
 */
data class DeleteShopSnapshotPayload(val name: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<DeleteShopSnapshotPayload> = ID
    
    companion object {
        val ID = CustomPacketPayload.Type<DeleteShopSnapshotPayload>(CobbleMarket.id("delete_shop_snapshot"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, DeleteShopSnapshotPayload>(
            { payload, buf ->
                buf.writeUtf(payload.name, 64)
            },
            { buf ->
                DeleteShopSnapshotPayload(buf.readUtf(64))
            }
        )
    }
}

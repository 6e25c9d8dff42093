package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

data class AdminCancelItemPayload(val listingId: UUID): CustomPacketPayload {
    companion object {
        val ID = CustomPacketPayload.Type<AdminCancelItemPayload>(CobbleMarket.id("admin_cancel_item"))
        /**
         * The listing is identified by its UUID alone, written as two longs. The receiver must
         * look the listing up itself and handle one that no longer exists.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminCancelItemPayload> = StreamCodec.ofMember({p, b->b.writeUUID(p.listingId)}, {b->AdminCancelItemPayload(b.readUUID())})
    }
    override fun type() = ID
}

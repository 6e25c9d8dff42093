package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 编辑某个传送标签（[delete] 为 true 时表示删除）。 */
data class EditTeleportTabPayload(
    val tabId: String,
    val name: String,
    val delete: Boolean,
    val disabledDimensions: List<String> = emptyList(),
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<EditTeleportTabPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<EditTeleportTabPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("edit_teleport_tab"))

        /**
         * The field order and the 64/128 string limits must match exactly between writer and
         * reader.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, EditTeleportTabPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.tabId, 64)
                b.writeUtf(p.name, 64)
                b.writeBoolean(p.delete)
                b.writeInt(p.disabledDimensions.size)
                p.disabledDimensions.forEach { b.writeUtf(it, 128) }
            },
            { b ->
                val tabId = b.readUtf(64)
                val name = b.readUtf(64)
                val delete = b.readBoolean()
                val dimCount = b.readInt()
                // At most 32 dimensions are allowed, and 0 means none are disabled. The writer
                // does not enforce this.
                require(dimCount in 0..32) { "teleport disabled dimension count out of range: $dimCount" }
                val disabledDimensions = List(dimCount) { b.readUtf(128) }
                EditTeleportTabPayload(tabId, name, delete, disabledDimensions)
            },
        )
    }
}

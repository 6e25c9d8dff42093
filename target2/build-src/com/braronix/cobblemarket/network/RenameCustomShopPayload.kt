package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RenameCustomShopPayload(val id: String, val name: String) : CustomPacketPayload {

    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<RenameCustomShopPayload>(CobbleMarket.id("rename_custom_shop"))

        /**
         * Both fields share a 64-character limit; writeUtf throws when encoding a longer string,
         * so the sender must trim names first, and readUtf rejects anything longer on receipt.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RenameCustomShopPayload>(
            { p, b ->
                b.writeUtf(p.id, 64)
                b.writeUtf(p.name, 64)
            },
            { b ->
                val id = b.readUtf(64)
                // The reader must consume fields in the same order the writer emits them, id then
                // name.
                val name = b.readUtf(64)
                RenameCustomShopPayload(id, name)
            },
        )
    }
}

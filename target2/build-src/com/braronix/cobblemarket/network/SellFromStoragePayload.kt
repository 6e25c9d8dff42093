package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 从电脑/队伍直接将宝可梦上架出售
 */
data class SellFromStoragePayload(
    val pokemonUuid: UUID,
    val price: Int,
    val currency: String = "PRIMARY",
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<SellFromStoragePayload>(
            CobbleMarket.id("sell_from_storage")
        )

        /**
         * Fields are written and read in the same order: UUID, price, currency. Changing one side
         * without the other misreads every later field. Currency is always sent, so the "PRIMARY"
         * default never applies on decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SellFromStoragePayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeUUID(p.pokemonUuid); b.writeInt(p.price); b.writeUtf(p.currency) },
                { b -> SellFromStoragePayload(b.readUUID(), b.readInt(), b.readUtf()) }
            )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class LoanBlockListPayload(
    val entries: List<LoanBlockInfo>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<LoanBlockListPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<LoanBlockListPayload>(CobbleMarket.id("loan_block_list"))
        /**
         * Entries are prefixed with a var-int count, and each entry's length varies with its
         * strings and optional expiry, so entries must be read one at a time in order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, LoanBlockListPayload> = StreamCodec.ofMember(
            { payload: LoanBlockListPayload, buf: FriendlyByteBuf ->
                buf.writeVarInt(payload.entries.size)
                payload.entries.forEach { it.write(buf) }
            },
            { buf: FriendlyByteBuf ->
                val size = buf.readVarInt()
                val entries = mutableListOf<LoanBlockInfo>()
                // A zero count adds nothing and yields an empty payload.
                repeat(size) {
                    entries.add(LoanBlockInfo.read(buf))
                }
                LoanBlockListPayload(entries)
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 卡片申请阻塞记录列表。
 * 先写条目数(VarInt),再依次写入各条记录。
 */
data class CardApplyBlockListPayload(val entries: List<CardApplyBlockInfo>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CardApplyBlockListPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<CardApplyBlockListPayload>(CobbleMarket.id("card_apply_block_list"))
        val CODEC: StreamCodec<FriendlyByteBuf, CardApplyBlockListPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeVarInt(p.entries.size)
                // Entries sit back to back without per-entry lengths; only the leading count tells
                // the reader where to stop.
                p.entries.forEach { it.write(b) }
            },
            { b ->
                val n = b.readVarInt()
                // An empty list is just a VarInt 0 and decodes to an empty list.
                val list = (0 until n).map { CardApplyBlockInfo.read(b) }
                CardApplyBlockListPayload(list)
            }
        )
    }
}

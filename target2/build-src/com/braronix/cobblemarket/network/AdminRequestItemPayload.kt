package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class AdminRequestItemPayload(
    val sellerFilter: String,
    val itemFilter: String,
    val itemIds: List<String>,
    val tmMoves: List<String>,
    val enchants: List<String>,
    val sortMode: String,
    val page: Int,
    val pageSize: Int,
    val mineOnly: Boolean,
    val currency: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AdminRequestItemPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AdminRequestItemPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("admin_request_item"))

        val CODEC: StreamCodec<FriendlyByteBuf, AdminRequestItemPayload> =
            StreamCodec.ofMember(::encode, ::decode)

        /**
         * Field order here must match decode exactly. The buffer carries no field tags, so one
         * reordered write shifts every later read.
         */
        private fun encode(p: AdminRequestItemPayload, b: FriendlyByteBuf) {
            b.writeUtf(p.sellerFilter)
            b.writeUtf(p.itemFilter)
            // Extra entries are dropped silently, so each count stays within the limit decode
            // passes to readBoundedStrings: 4096 here, 1024 for tmMoves and enchants.
            val itemIds = p.itemIds.take(4096)
            b.writeVarInt(itemIds.size)
            for (s in itemIds) b.writeUtf(s)
            val tmMoves = p.tmMoves.take(1024)
            b.writeVarInt(tmMoves.size)
            for (s in tmMoves) b.writeUtf(s)
            val enchants = p.enchants.take(1024)
            b.writeVarInt(enchants.size)
            for (s in enchants) b.writeUtf(s)
            b.writeUtf(p.sortMode)
            // These are fixed 4-byte ints, not varints. Neither side checks their range, so
            // negative or zero values reach the receiver as sent.
            b.writeInt(p.page)
            b.writeInt(p.pageSize)
            b.writeBoolean(p.mineOnly)
            b.writeUtf(p.currency)
        }

        private fun decode(b: FriendlyByteBuf): AdminRequestItemPayload {
            val sellerFilter = b.readUtf()
            val itemFilter = b.readUtf()
            val itemIds = readBoundedStrings(b, 4096, "itemIds")
            val tmMoves = readBoundedStrings(b, 1024, "tmMoves")
            val enchants = readBoundedStrings(b, 1024, "enchants")
            val sortMode = b.readUtf()
            val page = b.readInt()
            val pageSize = b.readInt()
            val mineOnly = b.readBoolean()
            val currency = b.readUtf()
            return AdminRequestItemPayload(
                sellerFilter,
                itemFilter,
                itemIds,
                tmMoves,
                enchants,
                sortMode,
                page,
                pageSize,
                mineOnly,
                currency
            )
        }
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 对象预览 payload：宝可梦或物品的展示数据，可附带排卖、拍卖或身份名片信息。
 *
 * [heldItemNbt] / [itemNbt] / [itemComponentsSpec] 以可空 CompoundTag 传输，
 * 每项前写一个布尔值标记是否存在。
 */
data class ObjectPreviewPayload(
    val id: String,
    val isPokemon: Boolean,
    val speciesId: String,
    val aspects: List<String>,
    val shiny: Boolean,
    val heldItemNbt: CompoundTag?,
    val itemId: String,
    val itemNbt: CompoundTag?,
    val itemComponentsSpec: CompoundTag?,
    val count: Int,
    /** 控制客户端预览槽位是否渲染手持物品。 */
    val heldItemVisible: Boolean = true,
    /** 一起携带的 listing 数据。 */
    val listing: ListingEntry? = null,
    /** 一起携带的拍卖数据。 */
    val auction: AuctionPreviewInfo? = null,
    /** 是否为分享预览。 */
    val isShare: Boolean = false,
    /** 身份名片渲染所需的玩家概览。 */
    val idCardRow: com.braronix.cobblemarket.overview.PlayerOverviewRow? = null
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ObjectPreviewPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ObjectPreviewPayload>(CobbleMarket.id("object_preview"))
        /**
         * Writer and reader must stay in the same field order: the stream has no field tags, so
         * reordering or adding a field on one side only shifts every later read.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ObjectPreviewPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.id); b.writeBoolean(p.isPokemon); b.writeUtf(p.speciesId)
                b.writeVarInt(p.aspects.size); p.aspects.forEach { b.writeUtf(it) }
                b.writeBoolean(p.shiny)
                b.writeBoolean(p.heldItemNbt != null); p.heldItemNbt?.let { ByteBufCodecs.COMPOUND_TAG.encode(b, it) }
                b.writeUtf(p.itemId)
                b.writeBoolean(p.itemNbt != null); p.itemNbt?.let { ByteBufCodecs.COMPOUND_TAG.encode(b, it) }
                b.writeBoolean(p.itemComponentsSpec != null); p.itemComponentsSpec?.let { ByteBufCodecs.COMPOUND_TAG.encode(b, it) }
                b.writeInt(p.count)
                b.writeBoolean(p.heldItemVisible)
                b.writeBoolean(p.listing != null); p.listing?.write(b)
                b.writeBoolean(p.auction != null); p.auction?.write(b)
                b.writeBoolean(p.isShare)
                b.writeBoolean(p.idCardRow != null); p.idCardRow?.let { OverviewRowCodec.write(b, it) }
            },
            { b ->
                val id = b.readUtf(); val isPokemon = b.readBoolean(); val speciesId = b.readUtf()
                // A size that is negative or zero gives an empty list, because the range 0 until n
                // is then empty.
                val aspectsSize = b.readVarInt()
                val aspects = (0 until aspectsSize).map { b.readUtf() }
                val shiny = b.readBoolean()
                // Each nullable field is a boolean presence flag followed by the value only when
                // true, so an absent tag costs one byte and the reader must check the flag before
                // decoding.
                val heldItemNbt = if (b.readBoolean()) ByteBufCodecs.COMPOUND_TAG.decode(b) else null
                val itemId = b.readUtf()
                val itemNbt = if (b.readBoolean()) ByteBufCodecs.COMPOUND_TAG.decode(b) else null
                val itemComponentsSpec = if (b.readBoolean()) ByteBufCodecs.COMPOUND_TAG.decode(b) else null
                // The count is written as a fixed four-byte int rather than a varint, so any Int
                // value, including a negative one, round-trips unchanged.
                val count = b.readInt()
                val heldItemVisible = b.readBoolean()
                val listing = if (b.readBoolean()) ListingEntry.read(b) else null
                val auction = if (b.readBoolean()) AuctionPreviewInfo.read(b) else null
                val isShare = b.readBoolean()
                val idCardRow = if (b.readBoolean()) OverviewRowCodec.read(b) else null
                // All fifteen fields are passed by position here, so the argument order must match
                // the constructor's parameter order. Two adjacent nullable CompoundTag fields that
                // were swapped would still compile.
                ObjectPreviewPayload(id, isPokemon, speciesId, aspects, shiny, heldItemNbt, itemId, itemNbt, itemComponentsSpec, count, heldItemVisible, listing, auction, isShare, idCardRow)
            }
        )
    }
}

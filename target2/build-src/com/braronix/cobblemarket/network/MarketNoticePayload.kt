package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 交易所动态通知：携带一条展示内容（宝可梦或物品）。 */
data class MarketNoticePayload(
    val isPokemon: Boolean,
    val speciesId: String = "",
    val aspects: List<String> = emptyList(),
    val shiny: Boolean = false,
    val heldItemNbt: String = "",
    val heldItemVisible: Boolean = true,
    val itemNbt: CompoundTag? = null,
    val count: Int = 1,
    /** true：来自拍卖 */
    val fromAuction: Boolean = false
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<MarketNoticePayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<MarketNoticePayload>(CobbleMarket.id("market_notice"))
        /**
         * The reader must consume fields in exactly the order the writer emits them; reordering or
         * adding a field on one side only shifts every later read.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, MarketNoticePayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeBoolean(p.isPokemon)
                b.writeUtf(p.speciesId)
                // The aspect count is written first so the reader knows how many strings follow;
                // an empty list writes just 0.
                b.writeVarInt(p.aspects.size)
                p.aspects.forEach { b.writeUtf(it) }
                b.writeBoolean(p.shiny)
                b.writeUtf(p.heldItemNbt)
                b.writeBoolean(p.heldItemVisible)
                // A presence flag precedes the optional tag, so a null itemNbt costs one byte and
                // decodes back to null.
                b.writeBoolean(p.itemNbt != null)
                p.itemNbt?.let { ByteBufCodecs.COMPOUND_TAG.encode(b, it) }
                b.writeVarInt(p.count)
                b.writeBoolean(p.fromAuction)
            },
            {
                val isPokemon = it.readBoolean()
                val spec = it.readUtf()
                val n = it.readVarInt()
                // Reading n strings trusts the sender's count; a negative or oversized value fails
                // inside List or readUtf.
                val aspects = List(n) { _ -> it.readUtf() }
                val shiny = it.readBoolean()
                val held = it.readUtf()
                val heldVisible = it.readBoolean()
                val nbt = if (it.readBoolean()) ByteBufCodecs.COMPOUND_TAG.decode(it) else null
                val count = it.readVarInt()
                val auction = it.readBoolean()
                MarketNoticePayload(isPokemon, spec, aspects, shiny, held, heldVisible, nbt, count, auction)
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 物种表：每个物种 id 及其整数 pairs 列表，整表一次下发。
 */
data class SpeciesRestPayload(val entries: List<Entry>) : CustomPacketPayload {
    /** 一个物种：物种 id 与其 pairs 整数列表。 */
    data class Entry(val speciesId: String, val pairs: List<Int>)

    override fun type(): CustomPacketPayload.Type<SpeciesRestPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SpeciesRestPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("species_rest"))

        val CODEC: StreamCodec<FriendlyByteBuf, SpeciesRestPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeInt(p.entries.size)
                p.entries.forEach { e ->
                    b.writeUtf(e.speciesId)
                    b.writeInt(e.pairs.size)
                    e.pairs.forEach(b::writeInt)
                }
            },
            { b ->
                val n = b.readInt()
                // 每条至少占 5 字节（字符串长度前缀 1 字节 + pairs 计数 4 字节）
                if (n !in 0..b.readableBytes() / 5) {
                    throw IllegalArgumentException("species rest table size out of range: $n")
                }
                val entries = ArrayList<Entry>(n)
                repeat(n) {
                    val id = b.readUtf()
                    val m = b.readInt()
                    // Each pair takes 4 bytes. With 40 readable bytes, m can be at most 10.
                    if (m !in 0..b.readableBytes() / 4) {
                        throw IllegalArgumentException("species rest pair count out of range: $m")
                    }
                    entries.add(Entry(id, List(m) { b.readInt() }))
                }
                SpeciesRestPayload(entries)
            }
        )
    }
}

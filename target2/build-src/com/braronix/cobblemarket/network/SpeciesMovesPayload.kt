package com.braronix.cobblemarket.network

import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 单个物种（及其替代形态）的招式分桶表。
 *
 * [base] 为物种本身的分桶（[SpeciesText.learnsetBuckets]）；[forms] 的键是该形态 `aspects` 的逗号分隔串，
 * 值为该形态的同类分桶。
 */
data class SpeciesMovesPayload(
    val speciesId: String,
    val base: Map<String, List<String>>,
    val forms: Map<String, Map<String, List<String>>>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SpeciesMovesPayload> = ID

    companion object {
        const val MAX_BUCKETS = 8
        const val MAX_MOVES_PER_BUCKET = 512
        /** 单物种形态数解码上限。 */
        const val MAX_FORMS = 32

        /** 从物种模型算 base 与各替代形态的分桶；只收 aspects 非空且招表对象不同于物种本身的形态。 */
        fun of(species: Species): SpeciesMovesPayload {
            val id = species.resourceIdentifier.toString()
            val base = SpeciesText.learnsetBuckets(species.moves)
            val forms = species.forms
                .mapNotNull { f ->
                    if (f.aspects.isEmpty() || f.moves === species.moves) return@mapNotNull null
                    f.aspects.joinToString(",") to SpeciesText.learnsetBuckets(f.moves)
                }
                .toMap()
            return SpeciesMovesPayload(id, base, forms)
        }

        val ID: CustomPacketPayload.Type<SpeciesMovesPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("species_moves"))

        val CODEC: StreamCodec<FriendlyByteBuf, SpeciesMovesPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.speciesId, 128)
                // The base buckets come before the form count. Decoding reads them in this same
                // order.
                writeMoveBuckets(b, p.base)
                b.writeInt(p.forms.size)
                p.forms.forEach { (form, buckets) ->
                    b.writeUtf(form, 128)
                    writeMoveBuckets(b, buckets)
                }
            },
            { b ->
                val speciesId = b.readUtf(128)
                val base = readMoveBuckets(b)
                val forms = buildMap {
                    // Validate the form count before the loop. Form keys are read with the same
                    // 128 limit used when writing.
                    repeat(b.readInt().also { require(it in 0..MAX_FORMS) { "species move form count out of range: $it" } }) {
                        put(b.readUtf(128), readMoveBuckets(b))
                    }
                }
                SpeciesMovesPayload(speciesId, base, forms)
            }
        )
    }
}

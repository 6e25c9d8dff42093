package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.util.FeatureCandidates
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 物种特征候选表：按物种 id 下发该物种的各 feature 组候选（[FeatureCandidates]：key、默认值与候选 aspect 列表）。
 */
data class SpeciesFeatureAspectsPayload(
    val bySpecies: Map<String, List<FeatureCandidates>>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SpeciesFeatureAspectsPayload> = ID

    companion object {
        /** 解码配额：物种数、每物种 feature 组数、每组候选数的上限；超限抛 IAE。 */
        const val MAX_SPECIES = 4096
        const val MAX_GROUPS_PER_SPECIES = 32
        const val MAX_ASPECTS_PER_GROUP = 128

        val ID: CustomPacketPayload.Type<SpeciesFeatureAspectsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("species_feature_aspects"))

        /**
         * The decoder must read fields in exactly the order and with the same length limits the
         * encoder writes them. writeUtf throws if an id is longer than 128 or a default is longer
         * than 64.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SpeciesFeatureAspectsPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeInt(p.bySpecies.size)
                p.bySpecies.forEach { (speciesId, groups) ->
                    b.writeUtf(speciesId, 128)
                    b.writeInt(groups.size)
                    groups.forEach { g ->
                        b.writeUtf(g.key, 128)
                        b.writeUtf(g.default, 64)
                        b.writeInt(g.aspects.size)
                        g.aspects.forEach { b.writeUtf(it, 128) }
                    }
                }
            },
            { b ->
                val speciesCount = b.readInt()
                // Check each count before it sizes a collection, so a bad count cannot force a
                // huge allocation. The encoder checks none of these limits, so a table that
                // exceeds them still encodes but fails here.
                if (speciesCount !in 0..MAX_SPECIES) {
                    throw IllegalArgumentException("species feature table size out of range: $speciesCount")
                }
                // The LinkedHashMap keeps the wire order. If a species id repeats, the later
                // groups replace the earlier ones.
                val bySpecies = LinkedHashMap<String, List<FeatureCandidates>>(speciesCount)
                repeat(speciesCount) {
                    val speciesId = b.readUtf(128)
                    val groupCount = b.readInt()
                    // At most 32 groups per species and 128 aspects per group. A negative count
                    // also fails this check.
                    if (groupCount !in 0..MAX_GROUPS_PER_SPECIES) {
                        throw IllegalArgumentException("species feature group count out of range: $groupCount")
                    }
                    val groups = ArrayList<FeatureCandidates>(groupCount)
                    repeat(groupCount) {
                        val key = b.readUtf(128)
                        val default = b.readUtf(64)
                        val aspectCount = b.readInt()
                        if (aspectCount !in 0..MAX_ASPECTS_PER_GROUP) {
                            throw IllegalArgumentException("species feature aspect count out of range: $aspectCount")
                        }
                        val aspects = ArrayList<String>(aspectCount)
                        repeat(aspectCount) { aspects.add(b.readUtf(128)) }
                        groups.add(FeatureCandidates(key, default, aspects))
                    }
                    bySpecies[speciesId] = groups
                }
                SpeciesFeatureAspectsPayload(bySpecies)
            }
        )
    }
}

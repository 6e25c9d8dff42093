package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class AdminRequestPokemonPayload(
    val speciesFilter: String,
    val sellerFilter: String,
    val shinyOnly: Boolean,
    val sortMode: String,
    val page: Int,
    val ivExactHp: Int, val ivExactAtk: Int, val ivExactDef: Int,
    val ivExactSpAtk: Int, val ivExactSpDef: Int, val ivExactSpd: Int,
    val ivOpHp: Int, val ivOpAtk: Int, val ivOpDef: Int,
    val ivOpSpAtk: Int, val ivOpSpDef: Int, val ivOpSpd: Int,
    val pageSize: Int,
    val mineOnly: Boolean,
    val htFilter: Int,
    val currency: String,
    // Additional filters, defaulting to "" / 0.
    val genderFilter: String = "",
    val typeFilter: String = "",
    val abilityFilter: String = "",
    val natureFilter: String = "",
    val teraFilter: String = "",
    val gmaxFilter: Int = 0
) : CustomPacketPayload {
    companion object {
        /**
         * Both sides register the payload under this id, so renaming it breaks the pairing.
         */
        val ID: CustomPacketPayload.Type<AdminRequestPokemonPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("admin_request_pokemon"))
        /**
         * Fields are written and read strictly positionally with no tags or length prefix, so the
         * read lambda must consume exactly the same types in exactly the same order; swapping or
         * inserting a field on one side misaligns every later value.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminRequestPokemonPayload> =
            StreamCodec.ofMember({ p, b ->
                b.writeUtf(p.speciesFilter); b.writeUtf(p.sellerFilter); b.writeBoolean(p.shinyOnly)
                b.writeUtf(p.sortMode); b.writeInt(p.page)
                // Each stat's exact value and its matching operator in the ivOp fields travel as
                // separate ints, all six exact values first, then all six operators.
                b.writeInt(p.ivExactHp); b.writeInt(p.ivExactAtk); b.writeInt(p.ivExactDef)
                b.writeInt(p.ivExactSpAtk); b.writeInt(p.ivExactSpDef); b.writeInt(p.ivExactSpd)
                b.writeInt(p.ivOpHp); b.writeInt(p.ivOpAtk); b.writeInt(p.ivOpDef)
                b.writeInt(p.ivOpSpAtk); b.writeInt(p.ivOpSpDef); b.writeInt(p.ivOpSpd)
                b.writeInt(p.pageSize); b.writeBoolean(p.mineOnly); b.writeInt(p.htFilter)
                b.writeUtf(p.currency)
                // The extra filters are always written, so their Kotlin defaults of "" and 0 apply
                // only when constructing in code, never when decoding; both ends must carry these
                // fields.
                b.writeUtf(p.genderFilter); b.writeUtf(p.typeFilter); b.writeUtf(p.abilityFilter)
                b.writeUtf(p.natureFilter); b.writeUtf(p.teraFilter); b.writeInt(p.gmaxFilter)
            }, { b ->
                val sf = b.readUtf(); val sl = b.readUtf(); val so = b.readBoolean()
                val sort = b.readUtf(); val pg = b.readInt()
                val eh = b.readInt(); val ea = b.readInt(); val ed = b.readInt()
                val eA = b.readInt(); val eD = b.readInt(); val eS = b.readInt()
                val oh = b.readInt(); val oa = b.readInt(); val od = b.readInt()
                val oA = b.readInt(); val oD = b.readInt(); val oS = b.readInt()
                val ps = b.readInt(); val min = b.readBoolean(); val ht = b.readInt()
                val cur = b.readUtf()
                val gen = b.readUtf(); val type = b.readUtf(); val abi = b.readUtf()
                val nat = b.readUtf(); val tera = b.readUtf(); val gmax = b.readInt()
                // Constructor arguments are passed positionally too, so this order must match the
                // declared parameter order as well as the read order.
                AdminRequestPokemonPayload(sf, sl, so, sort, pg, eh, ea, ed, eA, eD, eS, oh, oa, od, oA, oD, oS, ps, min, ht, cur, gen, type, abi, nat, tera, gmax)
            })
    }
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = ID
}

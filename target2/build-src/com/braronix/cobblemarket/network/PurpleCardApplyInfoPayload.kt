package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Purple card application state; after the condition list, fields go over the wire in declaration
 * order.
 */
data class PurpleCardApplyInfoPayload(
    val conditions: List<ApplyConditionEntry>,
    val fee: Long,
    val eligible: Boolean,
    val selfApplyEnabled: Boolean,
    val isHolder: Boolean,
    val redoFee: Long,
    val holdsBlackCard: Boolean,
    val creditLimit: Long,
    val feeDiscount: Double,
    val shopDiscountAvailable: Boolean = false,
    val applyBlocked: Boolean = false,
    /** 禁止自助申请的原因(<=100 字) */
    val applyBlockReason: String = ""
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<PurpleCardApplyInfoPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PurpleCardApplyInfoPayload>(
            CobbleMarket.id("purple_card_apply_info")
        )

        /**
         * Reads must mirror writes in order and width; swapping a Long and a Boolean shifts every
         * later field.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PurpleCardApplyInfoPayload>(
            { p, b ->
                b.writeVarInt(p.conditions.size)
                p.conditions.forEach { it.write(b) }
                b.writeLong(p.fee)
                b.writeBoolean(p.eligible)
                b.writeBoolean(p.selfApplyEnabled)
                b.writeBoolean(p.isHolder)
                b.writeLong(p.redoFee)
                b.writeBoolean(p.holdsBlackCard)
                b.writeLong(p.creditLimit)
                b.writeDouble(p.feeDiscount)
                b.writeBoolean(p.shopDiscountAvailable)
                b.writeBoolean(p.applyBlocked)
                // Cut to 100 characters, so a longer reason is truncated rather than sent.
                b.writeUtf(p.applyBlockReason.take(100))
            },
            { b ->
                val size = b.readVarInt()
                val conditions = (0 until size).map { ApplyConditionEntry.read(b) }
                // Named arguments evaluate in written order, which keeps these reads aligned with
                // the writes; keep this order.
                PurpleCardApplyInfoPayload(
                    conditions = conditions,
                    fee = b.readLong(),
                    eligible = b.readBoolean(),
                    selfApplyEnabled = b.readBoolean(),
                    isHolder = b.readBoolean(),
                    redoFee = b.readLong(),
                    holdsBlackCard = b.readBoolean(),
                    creditLimit = b.readLong(),
                    feeDiscount = b.readDouble(),
                    shopDiscountAvailable = b.readBoolean(),
                    applyBlocked = b.readBoolean(),
                    applyBlockReason = b.readUtf()
                )
            }
        )
    }
}

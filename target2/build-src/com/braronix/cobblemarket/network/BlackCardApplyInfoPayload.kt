package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 黑卡申请界面数据
 *
 * @param conditions      申请条件列表
 * @param fee             申请费用
 * @param eligible        是否已达标（可申请）
 * @param selfApplyEnabled 是否允许自行申请
 * @param isHolder        是否已持有黑卡
 * @param redoFee         重新申请费用
 * @param creditLimit     信用额度
 * @param feeDiscount     手续费折扣率
 * @param shopDiscountAvailable 商店折扣是否可用
 * @param applyBlocked    是否禁止申请
 * @param applyBlockReason 面向玩家的受阻说明，默认为空串（写出时截断为 100 个字符）
 */
data class BlackCardApplyInfoPayload(
    val conditions: List<ApplyConditionEntry>,
    val fee: Long,
    val eligible: Boolean,
    val selfApplyEnabled: Boolean,
    val isHolder: Boolean,
    val redoFee: Long,
    val creditLimit: Long,
    val feeDiscount: Double,
    val shopDiscountAvailable: Boolean = false,
    val applyBlocked: Boolean = false,
    val applyBlockReason: String = ""
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<BlackCardApplyInfoPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<BlackCardApplyInfoPayload>(CobbleMarket.id("black_card_apply_info"))

        /**
         * The read side below must consume fields in exactly this write order, one for one. Adding
         * or moving a field means changing both sides together.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, BlackCardApplyInfoPayload>(
            { p, b ->
                b.writeVarInt(p.conditions.size)
                p.conditions.forEach { it.write(b) }
                b.writeLong(p.fee)
                b.writeBoolean(p.eligible)
                b.writeBoolean(p.selfApplyEnabled)
                b.writeBoolean(p.isHolder)
                b.writeLong(p.redoFee)
                b.writeLong(p.creditLimit)
                b.writeDouble(p.feeDiscount)
                b.writeBoolean(p.shopDiscountAvailable)
                b.writeBoolean(p.applyBlocked)
                // The reason is cut to at most 100 characters before writing, so an empty string
                // is sent as is.
                b.writeUtf(p.applyBlockReason.take(100))
            },
            { b ->
                val n = b.readVarInt()
                val conds = (0 until n).map { ApplyConditionEntry.read(b) }
                // Kotlin evaluates these arguments left to right, so the reads follow the write
                // order. Reordering constructor parameters breaks decoding.
                BlackCardApplyInfoPayload(
                    conds, b.readLong(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readLong(),
                    b.readLong(), b.readDouble(),
                    b.readBoolean(), b.readBoolean(), b.readUtf()
                )
            }
        )
    }
}

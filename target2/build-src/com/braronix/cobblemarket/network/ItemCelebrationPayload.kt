package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 物品获得庆祝通知。
 *
 * @param itemNbt 物品序列化后的 CompoundTag
 * @param count   获得数量
 * @param source  触发来源描述
 */
data class ItemCelebrationPayload(
    val itemNbt: CompoundTag,
    val count: Int,
    val source: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ItemCelebrationPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ItemCelebrationPayload>(CobbleMarket.id("item_celebration"))

        /**
         * Encoder and decoder must keep the same order: tag, then count, then source. Any mismatch
         * shifts every later read.
         */
        @Suppress("UnstableApiUsage")
        val CODEC: StreamCodec<FriendlyByteBuf, ItemCelebrationPayload> =
            StreamCodec.ofMember({ payload, buf ->
                ByteBufCodecs.COMPOUND_TAG.encode(buf, payload.itemNbt)
                // Count is written as a fixed four-byte int, not a varint, so the decoder must use
                // readInt.
                buf.writeInt(payload.count)
                // The source string is read with readUtf's default length limit on decode.
                buf.writeUtf(payload.source)
            }, { buf ->
                @Suppress("UnstableApiUsage")
                ItemCelebrationPayload(
                    itemNbt = ByteBufCodecs.COMPOUND_TAG.decode(buf),
                    count = buf.readInt(),
                    source = buf.readUtf(),
                )
            })
    }
}

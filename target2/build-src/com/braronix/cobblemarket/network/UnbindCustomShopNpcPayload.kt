package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Identifies the NPC by its UUID as a string rather than a UUID type.
 */
data class UnbindCustomShopNpcPayload(val npcUuid: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<UnbindCustomShopNpcPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<UnbindCustomShopNpcPayload>(CobbleMarket.id("unbind_custom_shop_npc"))
        /**
         * Writer and reader must use the same 64-character limit; a longer UUID string fails on
         * write, and reading rejects one over the cap.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, UnbindCustomShopNpcPayload>(
            { payload, buf -> buf.writeUtf(payload.npcUuid, 64) },
            { buf -> UnbindCustomShopNpcPayload(buf.readUtf(64)) }
        )
    }
}

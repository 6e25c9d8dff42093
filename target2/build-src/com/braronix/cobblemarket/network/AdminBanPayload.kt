package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class AdminBanPayload(
    val playerName: String,
    val duration: String,
    val reason: String,
    val isEdit: Boolean = false
) : CustomPacketPayload {
    companion object {
        val ID = CustomPacketPayload.Type<AdminBanPayload>(CobbleMarket.id("admin_ban"))
        /**
         * Fields are written and read in the same order: three UTF strings, then the boolean.
         * Changing the order on one side only misreads every later field. isEdit is always sent,
         * so its default applies only when the payload is built in code.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminBanPayload> = StreamCodec.ofMember({ p, b -> b.writeUtf(p.playerName); b.writeUtf(p.duration); b.writeUtf(p.reason); b.writeBoolean(p.isEdit) }, { b -> AdminBanPayload(b.readUtf(), b.readUtf(), b.readUtf(), b.readBoolean()) })
    }
    override fun type() = ID
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.ShopEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries a shop name together with its [ShopEntry] snapshot, encoded via the shared [writeEntry] / [readEntry].
 */
data class SaveShopSnapshotPayload(val name: String, val entry: ShopEntry) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SaveShopSnapshotPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SaveShopSnapshotPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("save_shop_snapshot"))

        /**
         * The name is written first with a 64-character limit, then the entry; readEntry must
         * consume exactly what writeEntry produced for the same buffer.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SaveShopSnapshotPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.name, 64); writeEntry(b, p.entry) },
            { b -> val name = b.readUtf(64); SaveShopSnapshotPayload(name, readEntry(b)) },
        )
    }
}

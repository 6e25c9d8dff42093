package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Sent as one packet; the decoder reads fields in exactly the order the encoder writes them, so
 * any reordering or added field must change both sides together.
 */
data class PointsShopInfoPayload(
    val tiers: List<ShopTierInfo>,
    val hasQr: Boolean,
    val orders: List<PointOrderInfo>,
    val currencyLabel: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PointsShopInfoPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PointsShopInfoPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("points_shop_info"))
        val CODEC: StreamCodec<FriendlyByteBuf, PointsShopInfoPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    b.writeInt(p.tiers.size)
                    for (t in p.tiers) {
                        // Name and currency label are capped at 32 characters and the icon file at
                        // 128; writeUtf rejects longer strings, so these limits bound what can be
                        // sent.
                        b.writeUtf(t.name, 32)
                        b.writeLong(t.priceCents)
                        b.writeLong(t.points)
                        b.writeUtf(t.iconFile, 128)
                    }
                    b.writeBoolean(p.hasQr)
                    // Currency label is written after hasQr but sits last in the constructor; the
                    // wire order here, not the property order, is what must match the reader.
                    b.writeUtf(p.currencyLabel, 32)
                    b.writeInt(p.orders.size)
                    for (o in p.orders) writeOrder(b, o)
                },
                { b ->
                    val n = b.readInt()
                    // The count comes straight off the wire and is used as the initial capacity,
                    // so a negative count fails here.
                    val tiers = ArrayList<ShopTierInfo>(n)
                    repeat(n) {
                        tiers.add(
                            ShopTierInfo(
                                name = b.readUtf(32),
                                priceCents = b.readLong(),
                                points = b.readLong(),
                                iconFile = b.readUtf(128),
                            )
                        )
                    }
                    val hasQr = b.readBoolean()
                    val currencyLabel = b.readUtf(32)
                    val m = b.readInt()
                    val orders = ArrayList<PointOrderInfo>(m)
                    repeat(m) { orders.add(readOrder(b)) }
                    PointsShopInfoPayload(tiers, hasQr, orders, currencyLabel)
                },
            )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Defaults apply only when built in code; all thirteen flags are always sent, so both sides must
 * share this layout.
 */
data class MarketStatePayload(
    val enabled: Boolean,
    val pokemonMarketEnabled: Boolean,
    val itemMarketEnabled: Boolean,
    val auctionEnabled: Boolean,
    val auctionPokemonEnabled: Boolean,
    val auctionItemEnabled: Boolean,
    val buyOrderEnabled: Boolean,
    val buyOrderPokemonEnabled: Boolean,
    val buyOrderItemEnabled: Boolean,
    val hoverStatsChart: Boolean = false,
    val photoEnabled: Boolean = true,
    val photoCaptureEnabled: Boolean = true,
    val teleportEnabled: Boolean = true
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<MarketStatePayload> = ID

    companion object {
        /**
         * type() returns this id to identify the payload.
         */
        val ID = CustomPacketPayload.Type<MarketStatePayload>(
            CobbleMarket.id("market_state")
        )

        /**
         * Each flag is written as one byte in declaration order, and the reader passes thirteen
         * reads positionally to the constructor. Adding, removing or reordering a field means
         * changing both lambdas and the declaration together, or every later flag shifts.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, MarketStatePayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeBoolean(p.enabled)
                b.writeBoolean(p.pokemonMarketEnabled)
                b.writeBoolean(p.itemMarketEnabled)
                b.writeBoolean(p.auctionEnabled)
                b.writeBoolean(p.auctionPokemonEnabled)
                b.writeBoolean(p.auctionItemEnabled)
                b.writeBoolean(p.buyOrderEnabled)
                b.writeBoolean(p.buyOrderPokemonEnabled)
                b.writeBoolean(p.buyOrderItemEnabled)
                b.writeBoolean(p.hoverStatsChart)
                b.writeBoolean(p.photoEnabled)
                b.writeBoolean(p.photoCaptureEnabled)
                b.writeBoolean(p.teleportEnabled)
            },
            { b ->
                MarketStatePayload(
                    b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean()
                )
            }
        )
    }
}

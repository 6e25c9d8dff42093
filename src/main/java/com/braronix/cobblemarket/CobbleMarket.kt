package com.braronix.cobblemarket

import com.braronix.cobblemarket.network.MarketStatePayload
import com.braronix.cobblemarket.network.PendingReturnsPayload
import com.braronix.cobblemarket.network.SoundNetwork
import com.braronix.cobblemarket.platform.registerS2CType
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CobbleMarket {
    val LOGGER: Logger = LoggerFactory.getLogger("cobblemarket")

    fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", path)

    /** The loader calls this once: networks, then the server hooks the services expect. */
    fun init() {
        SoundNetwork.register()
        registerS2CType(PendingReturnsPayload.ID, PendingReturnsPayload.CODEC)
        registerS2CType(MarketStatePayload.ID, MarketStatePayload.CODEC)
    }
}

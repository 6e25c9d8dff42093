package com.braronix.cobblemarket

import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CobbleMarket {
    val LOGGER: Logger = LoggerFactory.getLogger("cobblemarket")

    fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", path)
}

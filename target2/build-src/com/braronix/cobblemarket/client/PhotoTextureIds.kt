package com.braronix.cobblemarket.client

import net.minecraft.resources.ResourceLocation

object PhotoTextureIds {
    private var next = 0

    fun next(prefix: String): ResourceLocation {
        // The counter only grows, so ids stay distinct, e.g. prefix "photo" gives dynamic/photo_0,
        // then dynamic/photo_1.
        val id = ResourceLocation.fromNamespaceAndPath("cobblemarket", "dynamic/${prefix}_$next")
        next++
        return id
    }
}

package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.resources.ResourceLocation

/** A photo sticker read from the resource pack: its id and its CPU image (owned here until closed). */
class LoadedSticker(val id: ResourceLocation, val image: NativeImage)

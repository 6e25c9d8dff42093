package com.braronix.cobblemarket.client

import net.minecraft.resources.ResourceLocation

/**
 * 行内小图标：贴图 id、贴图内的 u/v 起点与贴图尺寸（默认 14×14）。
 */
class LineIcon(
    val id: ResourceLocation,
    val u: Float = 0f,
    val v: Float = 0f,
    val texW: Int = 14,
    val texH: Int = 14,
    /** The region of the texture drawn, and the size it is drawn at. */
    val sampleW: Int = texW,
    val sampleH: Int = texH,
    val size: Int = OVERVIEW_ICON_SIZE,
)

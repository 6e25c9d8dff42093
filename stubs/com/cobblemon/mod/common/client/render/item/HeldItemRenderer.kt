// Stand-in for Cobblemon's HeldItemRenderer: draws a held item on a model (here: nothing).
package com.cobblemon.mod.common.client.render.item

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.item.ItemStack

class HeldItemRenderer {
    fun renderOnModel(item: ItemStack, state: PosableState, poseStack: PoseStack, buffer: MultiBufferSource, light: Int) {}
}

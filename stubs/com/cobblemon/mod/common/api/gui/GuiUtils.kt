// Stand-in for Cobblemon's GUI blit helper: textures draw nothing here.
package com.cobblemon.mod.common.api.gui

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.resources.ResourceLocation

fun blitk(matrixStack: PoseStack, texture: ResourceLocation?, x: Number, y: Number, height: Number, width: Number) {}

/*
 * Renders Pokémon models as GUI icons, scaled into a square slot and optionally clipped by a
 * scissor rectangle. Each draw registers the slot with IconRegistry and asks IconAnimationResolver
 * for the pose and head angles. The integer overload only converts to floats and delegates.
 * iconRotation and drawHeldItem are shared with PokemonHoverPreview, so icons and the preview use
 * the same angle and item rendering.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.item.HeldItemRenderer
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import com.braronix.cobblemarket.client.ClientConfig
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.item.ItemStack
import org.joml.Quaternionf
import org.lwjgl.opengl.GL11

/** Draws model-backed Pokémon icons and provides the icon rotation used everywhere. */
object PokemonIconRenderer {

  /**
   * Draws the Pokémon icon into a square icon slot. When [clip] is not null it is used as the
   * scissor rectangle `[minX, minY, maxX, maxY]`; otherwise, if [useScissor] is set, the slot plus a
   * 4px margin is clipped.
   */
  fun draw(
      context: GuiGraphics,
      renderable: RenderablePokemon,
      state: PosableState,
      x: Int,
      y: Int,
      size: Int,
      delta: Float,
      animate: Boolean,
      preview: Boolean = false,
      useScissor: Boolean = true,
      clip: IntArray? = null,
      centerAnchorY: Boolean = false,
  ) = draw(
      context = context,
      renderable = renderable,
      state = state,
      x = x.toFloat(),
      y = y.toFloat(),
      size = size.toFloat(),
      delta = delta,
      animate = animate,
      preview = preview,
      useScissor = useScissor,
      clip = clip,
      centerAnchorY = centerAnchorY,
  )

  /**
   * The IconRegistry mouse position is read here, so head tracking follows whatever position the
   * registry last stored.
   */
  fun draw(
      context: GuiGraphics,
      renderable: RenderablePokemon,
      state: PosableState,
      x: Float,
      y: Float,
      size: Float,
      delta: Float,
      animate: Boolean,
      preview: Boolean = false,
      useScissor: Boolean = true,
      clip: IntArray? = null,
      centerAnchorY: Boolean = false,
  ) {
    // The registry gets floored coordinates and a rounded size, for example x 10.7 and size 24.6
    // give 10 and 25.
    IconRegistry.register(renderable, state, floor(x).toInt(), floor(y).toInt(), round(size).toInt())
    val rotation = iconRotation()
    // Preview posing applies only when the hoverPreview config is on and either the caller asks
    // for it or the hover preview has marked this state.
    val anim =
        IconAnimationResolver.resolve(
            renderable = renderable,
            state = state,
            rotation = rotation,
            centerX = x + size / 2f,
            centerY = y + size / 2f,
            mouseX = IconRegistry.mouseX,
            mouseY = IconRegistry.mouseY,
            animate = animate,
            preview = (preview || IconRegistry.isPreviewing(state)) && ClientConfig.hoverPreview,
        )
    val matrices = context.pose()
    // An explicit clip takes precedence over useScissor. For x 10.5, y 20 and size 24 the default
    // is [6, 16, 39, 48].
    val scissor =
        clip ?: if (useScissor)
            intArrayOf(
                floor(x).toInt() - 4,
                floor(y).toInt() - 4,
                ceil((x + size).toDouble()).toInt() + 4,
                ceil((y + size).toDouble()).toInt() + 4,
            )
        else null
    matrices.pushPose()
    try {
      if (scissor != null) {
        context.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3])
      }
      // The model is anchored either 1px below the slot top or at the slot centre.
      val anchorY = if (centerAnchorY) size / 2f else 1f
      matrices.translate((x + size / 2f).toDouble(), (y + anchorY).toDouble(), 0.0)
      // The factor reduces to size × 0.1, so a 24px slot scales by 2.4 before ICON_SCALE is
      // applied.
      matrices.scale(size / 25f * 2.5f, size / 25f * 2.5f, 1f)
      // Pending GUI geometry is flushed and the depth buffer cleared, so the model is not hidden
      // by depth values left from earlier drawing.
      context.flush()
      RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
      state.currentAspects = renderable.aspects
      // Passing 0 instead of delta keeps non-animated icons still.
      drawProfilePokemon(
          renderable.species.resourceIdentifier,
          matrices,
          rotation,
          anim.poseType,
          state,
          if (animate) delta else 0f,
          ICON_SCALE,
          applyBaseScale = true,
          headYaw = anim.headYaw,
          headPitch = anim.headPitch,
      )
      drawHeldItem(context, renderable.heldItem, state, matrices)
      // This flush submits buffered geometry while the scissor and pose are still active.
      context.flush()
    } finally {
      // The scissor is disabled only if it was enabled, and the pose is popped even when drawing
      // throws.
      if (scissor != null) {
        context.disableScissor()
      }
      matrices.popPose()
    }
  }

  const val ICON_SCALE = 4.5f

  /** Fixed rotation (13° around X, 35° around Y) shared by icons and the hover preview. */
  fun iconRotation(): Quaternionf =
      Quaternionf().rotateXYZ(Math.toRadians(13.0).toFloat(), Math.toRadians(35.0).toFloat(), 0f)

  /**
   * One renderer instance is reused for every held item drawn by icons and the preview.
   */
  private val heldItemRenderer = HeldItemRenderer()

  fun drawHeldItem(
      context: GuiGraphics,
      item: ItemStack,
      state: PosableState,
      matrices: PoseStack = context.pose(),
  ) {
    // An empty stack draws nothing.
    if (item.isEmpty) return
    val source = context.bufferSource()
    heldItemRenderer.renderOnModel(item, state, matrices, source, 0xF000F0)
  }
}

/*
 * Draws a single enlarged, optionally head-tracking Pokémon model next to the market panel, using
 * the same fixed rotation and animation resolver as the small icons. It marks the given state
 * through IconRegistry.markPreviewing; PokemonIconRenderer.draw reads that mark through
 * IconRegistry.isPreviewing when it chooses its preview flag for the same state.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.IconAnimMode
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import org.lwjgl.opengl.GL11

/** Draws the enlarged hover preview of a Pokémon icon. */
object PokemonHoverPreview {

  fun render(
      context: GuiGraphics,
      renderable: RenderablePokemon,
      state: PosableState,
      panelLeft: Int,
      screenHeight: Int,
      centerX: Float? = null,
      followHead: Boolean = true,
  ) {
    // An explicit centerX draws the preview even when the hoverPreview config is off; only the
    // default placement respects it.
    if (centerX == null && !ClientConfig.hoverPreview) return
    IconRegistry.markPreviewing(state)
    // With panelLeft 200 the default centre is 100, so x becomes 80 after the shift.
    val previewCenterX = centerX ?: (panelLeft / 2f)
    val x = previewCenterX - PREVIEW_X_SHIFT
    // With screenHeight 480, y is 140, and the centerY given to the resolver (y + 100) is 240, the
    // screen middle.
    val y = screenHeight / 2f - MODEL_HALF_HEIGHT
    context.flush()
    RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
    val rotation = PokemonIconRenderer.iconRotation()
    val anim =
        IconAnimationResolver.resolve(
            renderable = renderable,
            state = state,
            rotation = rotation,
            centerX = x,
            centerY = y + MODEL_HALF_HEIGHT,
            mouseX = IconRegistry.mouseX,
            mouseY = IconRegistry.mouseY,
            animate = ClientConfig.iconAnimMode == IconAnimMode.FLOAT,
            preview = true,
        )
    // With followHead false, the head is drawn straight regardless of the mouse position.
    val headYaw = if (followHead) anim.headYaw else 0f
    val headPitch = if (followHead) anim.headPitch else 0f
    val matrices = context.pose()
    matrices.pushPose()
    // Any Exception from drawing is swallowed, and finally still pops the pose so the GUI pose
    // stack stays balanced.
    try {
      matrices.translate(x.toDouble(), y.toDouble(), 0.0)
      context.flush()
      RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
      // The state is shared, so its aspects are set from this renderable before every draw.
      state.currentAspects = renderable.aspects
      drawProfilePokemon(
          renderable.species.resourceIdentifier,
          matrices,
          rotation,
          anim.poseType,
          state,
          0f,
          PREVIEW_SCALE,
          applyBaseScale = true,
          headYaw = headYaw,
          headPitch = headPitch,
      )
      PokemonIconRenderer.drawHeldItem(context, renderable.heldItem, state, matrices)
    } catch (e: Exception) {
      // Rendering errors in the preview are ignored.
    } finally {
      matrices.popPose()
    }
    context.flush()
  }

  /**
   * The preview scale is passed to drawProfilePokemon in place of the 4.5 ICON_SCALE used for
   * icons.
   */
  private const val PREVIEW_SCALE = 90f
  private const val MODEL_HALF_HEIGHT = 100f
  private const val PREVIEW_X_SHIFT = 20f
}

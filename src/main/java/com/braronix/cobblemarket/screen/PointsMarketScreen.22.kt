package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.CustomShopClaimCache
import com.braronix.cobblemarket.client.ItemClaimFlyAnimation
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.PointsShopCache
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RedeemPointCodePayload
import com.braronix.cobblemarket.network.SetShopEditingPayload
import com.braronix.cobblemarket.platform.sendToServer

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

import kotlin.math.roundToInt

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
  private val shopId: String
  private var codeField: EditBox? = null
  private var pendingCodeText = ""
  private var prevButton: NineSliceButton? = null
  private var nextButton: NineSliceButton? = null
  private var claimButton: NineSliceButton? = null
  private var hoveredCell = -1
  private var openAnimOriginX = 0f
  private var openAnimOriginY = 0f
  private var openAnimOriginCaptured = false
  private val openAnimStartScale: Float
  private var closeAnimStarted = false
  private var closeAnimTarget: Screen? = null
  private var editSlot = -1
  private var buySlot = -1
  private var editGatedInfoButton: NineSliceButton? = null
  private var snapshotDialog = false

  private var editSize = 0
  private var editAlpha = false
  private var editTera = ""
  private var editHeldItem: String? = null
  private var editHeldItemName = ""
  private var editMinIvs = 0
  private var editMarks = mutableListOf<String>()

  private fun teraLabel() = optionLabelOf("tera", editTera)
  private fun sizeLabel(): String =
    PokemonSizeCategory.entries.getOrNull(editSize - 1)?.name ?: valueText("random")

  private fun minIvsLabel(): String =
    if (editMinIvs <= 0) valueText("any") else "${editMinIvs}V"

  private fun heldLabel(): String =
    if (editHeldItem == null) valueText("none") else editHeldItemName

  // The alpha mark is driven by the alpha flag rather than the stored mark list.
  private fun effectiveMarksOf(marks: List<String>, alpha: Boolean): List<String> =
    marks.filterNot { it == "cobblemon:mark_alpha" } +
      if (alpha) listOf("cobblemon:mark_alpha") else emptyList()

  private fun effectiveMarks() = effectiveMarksOf(editMarks, editAlpha)

  private fun marksLabel(): String =
    effectiveMarks().size.let { if (it == 0) valueText("none") else it.toString() }

  private var buyEntryButton: NineSliceButton? = null
  private var resultMsg: Component? = null
  private var resultColor = 0
  private var resultUntil = 0L
  private fun doRedeem() {
    val code = codeField?.value?.trim() ?: ""
    if (code.isEmpty()) { playFailSound(); return }
    sendToServer(RedeemPointCodePayload(code))
  }

  fun onShopInfo() {
    buyEntryButton?.visible = PointsShopCache.tiers.isNotEmpty()
    layoutRecordButton()
  }

  fun onMarketResult(payload: MarketResultPayload) {
    if (payload.success) {
      // Cleared only on success, so a rejected code stays in the field to correct.
      codeField?.value = ""
      pendingCodeText = ""
    }
    resultMsg = payload.message
    resultColor = if (payload.success) 0x55FF55 else 0xFF6666
    // The message replaces the manage hint in renderBackground for 5 seconds.
    resultUntil = System.currentTimeMillis() + 5000
    minecraft?.player?.displayClientMessage(
      payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED), false
    )
  }

  override fun removed() {
    super.removed()
    if (editSlot >= 0) {
      editSlot = -1
      // Skipped when there is no connection, because the screen can be removed while
      // disconnecting.
      if (minecraft?.connection != null) sendToServer(SetShopEditingPayload(shopId, false))
    }
    closeAnimStarted = false
    closeAnimTarget = null
    // Cleared only if it still names this shop, so a value set by another screen survives.
    if (PointMarketCache.viewingShopId == shopId) PointMarketCache.viewingShopId = null
  }

  private fun drawBackgroundScaled(context: GuiGraphics, x: Int, y: Int, w: Int, h: Int) {
    context.pose().pushPose()
    context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
    // The source texture is 1280x720. This scale maps it onto any w by h.
    context.pose().scale(w / 1280f, h / 720f, 1.0f)
    context.blit(BACKGROUND, 0, 0, 0f, 0f, 1280, 720, 1280, 720)
    context.pose().popPose()
  }
  private fun renderOpenAnimation(context: GuiGraphics, delta: Float) {
    val bg = bgRect()
    val t = openAnimRaw()
    // Quadratic ease-out: fast at first, slowing into place. At t = 0.5 the panel is already 75%
    // of the way from the cursor origin to its final size and centre.
    val eased = 1f - (1f - t) * (1f - t)
    val scale = openAnimStartScale + (1f - openAnimStartScale) * eased
    val centerX = openAnimOriginX + (bg.x + bg.w / 2f - openAnimOriginX) * eased
    val centerY = openAnimOriginY + (bg.y + bg.h / 2f - openAnimOriginY) * eased
    val w = (bg.w * scale).roundToInt().coerceAtLeast(1)
    val h = (bg.h * scale).roundToInt().coerceAtLeast(1)
    drawBackgroundScaled(context, (centerX - w / 2f).roundToInt(), (centerY - h / 2f).roundToInt(), w, h)
    // Contents stay hidden for the first 80% of the open animation, then fade in. At t = 0.9 alpha
    // is 0.5.
    val alpha = ((t - 0.8f) / 0.2f).coerceIn(0f, 1f)
    if (alpha <= 0f) return
    hoveredCell = -1
    context.setColor(alpha, alpha, alpha, alpha)
    try {
      drawMarketDecor(context, delta)
    } finally {
      context.setColor(1f, 1f, 1f, 1f)
    }
  }

  private fun renderCloseAnimation(context: GuiGraphics, delta: Float) {
    val bg = bgRect()
    val t = closeAnimRaw()
    // Quadratic ease-in, the reverse of the open curve: slow at first, then accelerating toward
    // the cursor origin.
    val eased = t * t
    val scale = 1f + (openAnimStartScale - 1f) * eased
    val bgCx = bg.x + bg.w / 2f
    val bgCy = bg.y + bg.h / 2f
    val centerX = bgCx + (openAnimOriginX - bgCx) * eased
    val centerY = bgCy + (openAnimOriginY - bgCy) * eased
    val w = (bg.w * scale).roundToInt().coerceAtLeast(1)
    val h = (bg.h * scale).roundToInt().coerceAtLeast(1)
    // The panel stays fully opaque until t = 0.6, then fades to zero at t = 1. At t = 0.8 it is
    // 0.5.
    val panelAlpha = ((1f - t) / 0.4f).coerceIn(0f, 1f)
    context.setColor(panelAlpha, panelAlpha, panelAlpha, panelAlpha)
    try {
      drawBackgroundScaled(context, (centerX - w / 2f).roundToInt(), (centerY - h / 2f).roundToInt(), w, h)
    } finally {
      context.setColor(1f, 1f, 1f, 1f)
    }
    // Contents fade out over the first 20% of the close (t = 0.1 gives 0.5), and never show
    // brighter than the panel.
    val alpha = (1f - t / 0.2f).coerceIn(0f, 1f) * panelAlpha
    if (alpha <= 0f) return
    hoveredCell = -1
    context.setColor(alpha, alpha, alpha, alpha)
    try {
      drawMarketDecor(context, delta)
    } finally {
      context.setColor(1f, 1f, 1f, 1f)
    }
  }

  override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
    val bg = bgRect()
    drawBackgroundScaled(context, bg.x, bg.y, bg.w, bg.h)
    val showingResult = resultMsg != null && System.currentTimeMillis() < resultUntil
    if (showingResult) {
      val msg = resultMsg
      if (msg != null) {
        val slotCenterY = bg.y + bg.h - texPx(75) / 2
        context.drawCenteredString(font, msg, bg.x + bg.w / 2, slotCenterY - 4, resultColor)
      }
    } else if (canEditShop() && editSlot < 0 && buySlot < 0 && !snapshotDialog) {
      val slotCenterY = bg.y + bg.h - texPx(75) / 2
      context.drawCenteredString(
        font,
        Component.translatable(
          if (isClaimShop()) "cobblemarket.points.store.manage_hint_edit_only"
          else "cobblemarket.points.store.manage_hint"
        ),
        bg.x + bg.w / 2,
        slotCenterY - 4,
        0xFFFFFF
      )
    }
  }

  override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
    IconRegistry.beginFrame(mouseX, mouseY)
    // Only custom shops animate on close. If no origin was captured while opening, the current
    // mouse position becomes the shrink target.
    if (isCustomShop() && closeAnimStarted) {
      if (!openAnimOriginCaptured) {
        openAnimOriginX = mouseX.toFloat(); openAnimOriginY = mouseY.toFloat(); openAnimOriginCaptured = true
      }
      renderCloseAnimation(context, delta)
      return
    }
    if (openAnimActive()) {
      if (!openAnimOriginCaptured) {
        openAnimOriginX = mouseX.toFloat(); openAnimOriginY = mouseY.toFloat(); openAnimOriginCaptured = true
      }
      renderOpenAnimation(context, delta)
      return
    }
    val pagesInView = viewPages()
    val pageNo = viewPageNumber()
    prevButton?.active = pageNo > 1
    nextButton?.active = pageNo < pagesInView
    claimButton?.setDimmed(isClaimShop() && !claimHasAnything())
    // Visibility is left alone while a dialog is open, so the dialog keeps control of these
    // buttons. Enabled state still tracks the page.
    if (!dialogOpen()) {
      prevButton?.visible = pageNo > 1
      nextButton?.visible = pageNo < pagesInView
    }
    if (dialogOpen()) updateDialogAnimControls()
    editGatedInfoButton?.setTextColor(if (hasGatedPickedForm()) 0xFF5555 else 0xFFFFFF)
    super.render(context, mouseX, mouseY, delta)
    // With a dialog open, only the widgets are drawn. The grid decor, refresh hint and tooltip are
    // skipped.
    if (dialogOpen()) return
    drawMarketDecor(context, delta)
    drawClaimRefreshHint(context)
    drawCellTooltip(context, mouseX, mouseY)
  }

  private fun claimIconOrigins(): Map<String, ItemClaimFlyAnimation.Icon> {
    if (!isClaimShop()) return emptyMap()
    val layout = gridLayout(bgRect())
    // Keyed by entryId, so a later cell with the same entry replaces the earlier icon but keeps
    // the first insertion position.
    val out = LinkedHashMap<String, ItemClaimFlyAnimation.Icon>()
    for (cell in 0 until layout.cols * layout.rows) {
      val slot = slotOfCell(cell)
      if (slot < 0) continue
      val entry = entryAt(slot) ?: continue
      if (entry.kind != "item" || entry.entryId.isEmpty()) continue
      val stack = cellIcon(slot, entry).stack ?: continue
      val rect = iconRectOf(layout.cellX(cell), layout.cellY(cell), layout.cell)
      out[entry.entryId] = ItemClaimFlyAnimation.Icon(
        stack,
        ItemClaimFlyAnimation.Origin.ofIcon(rect.x, rect.y, rect.size)
      )
    }
    return out
  }

  /**
   * A negative cached value is returned as -1. Claim-once shops show 0 once a reset time exists,
   * otherwise full stock. Periodic shops show full stock as soon as the reset time has passed,
   * before fresh data arrives.
   */
  private fun claimRemaining(entry: ShopEntry): Int {
    val cached = CustomShopClaimCache.remainingOf(shopId, entry.entryId, entry.stock)
    if (cached < 0) return -1
    val next = CustomShopClaimCache.nextResetAtOf(shopId)
    if (CustomShopClaimCache.claimOnceOf(shopId)) return if (next > 0L) 0 else entry.stock
    if (next > 0L && System.currentTimeMillis() >= next) return entry.stock
    return cached
  }

  /**
   * The claim button is dimmed only when this returns false.
   */
  private fun claimHasAnything(): Boolean {
    if (!isClaimShop()) return false
    val next = CustomShopClaimCache.nextResetAtOf(shopId)
    if (CustomShopClaimCache.claimOnceOf(shopId))
      return next <= 0L
    if (next > 0L && System.currentTimeMillis() < next)
      return CustomShopClaimCache.hasClaimable(shopId)
    return true
  }

  private fun drawCellTooltip(context: GuiGraphics, mouseX: Int, mouseY: Int) {
    val cell = cellAt(mouseX.toDouble(), mouseY.toDouble(), gridLayout(bgRect()))
    if (cell < 0) return
    val slot = slotOfCell(cell)
    if (slot < 0) return
    val entry = entryAt(slot) ?: return
    val lines = cellTooltipLines(slot, entry)
    if (lines.isEmpty()) return
    val pad = 5
    val lineH = 10
    // At least 2 lines are always kept. With height 100, (100 - 10) / 10 = 9 lines fit, so 12
    // lines become the first 8 plus the last.
    val maxLines = ((height - pad * 2) / lineH).coerceAtLeast(2)
    val shown = if (lines.size <= maxLines) lines
    else lines.take(maxLines - 1) + lines.last()
    val textWidth = shown.maxOf { font.width(it) }
    val w = textWidth + pad * 2
    val h = shown.size * lineH + pad * 2
    // Keeps a 12px right margin, but never starts left of x = 4.
    val tx = minOf(mouseX + 12, width - w - 12).coerceAtLeast(4)
    val tyAbove = mouseY - h - 4
    // Placed above the cursor unless that would touch the top edge, then below, clamped to the
    // bottom.
    val ty = if (tyAbove <= 0) minOf(mouseY + 12, height - h) else tyAbove
    context.pose().pushPose()
    // Raised to z 400 so the tooltip draws over the item icons in the grid.
    context.pose().translate(0.0, 0.0, 400.0)
    drawNineSlice(
      context,
      DIALOG_BACKGROUND_TEXTURE,
      tx,
      ty,
      w,
      h,
      0,
      40
    )
    shown.forEachIndexed { index, line ->
      context.drawString(font, line, tx + pad, ty + pad + index * lineH, 0xFFFFFF)
    }
    context.pose().popPose()
  }

  companion object {
    private val BACKGROUND: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
      "cobblemarket",
      "textures/gui/background/points_market_background.png"
    )
  }

  private class GridLayout(val startX: Int, val startY: Int, val cols: Int, val rows: Int, val cell: Int, val gap: Int) {
    /**
     * Row-major order. With cols = 4, cell = 20 and gap = 2, index 5 sits at startX + 22, startY +
     * 22.
     */
    fun cellX(index: Int) = startX + (index % cols) * (cell + gap)
    fun cellY(index: Int) = startY + (index / cols) * (cell + gap)
  }
}

package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.api.mark.Marks
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.CustomShopCooldownCache
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.PokemonCelebrationAnimation
import com.braronix.cobblemarket.client.ShopCardDiscountCache
import com.braronix.cobblemarket.client.drawShopCardIcon
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.discountPercentTextWithSymbol
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/** 积分商店界面 */
class PointsMarketScreen(
    private val shopId: String,
    private val buyPreviewState: PreviewStateHolder,
) : Screen(Component.translatable("cobblemarket.points.store.title")), CustomCloseAnimationScreen {

    // 购买确认浮层对应的商品格位
    private var buySlot = 0
    private var shopEditLocked = false   // 为真时确认按钮置灰

    private var buyConfirmButton: NineSliceButton? = null

    private var buyHintMsg: Component? = null
    private var buyHintUntil = 0L
    private var buyCryAt = 0L   // 到点后播放一次预览叫声（0 表示不播）

    // 庆祝动画原点：预览框位置
    private var buyIconOrigin: PokemonCelebrationAnimation.Origin? = null
    private var buyIllegalBadgeRect: IntArray? = null   // 购买浮层非法徽标的悬停命中矩形

    /** 购买确认浮层：标题、预览与字段、价格、折扣与冷却提示 */
    private fun renderBuyDialog(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val entry = entryAt(buySlot) ?: return
        val dx = editDialogX(); val dy = editDialogY()
        // The mask and background are drawn before the alpha tint, so they do not fade with the
        // content.
        drawScreenDimMask(graphics, width, height)   // 全屏压暗突出弹窗
        // 背景按动画矩形绘制，内容随 alpha 淡入淡出
        val r = dialogAnimRect()
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], 0, 40)
        val alpha = dialogAnimContentAlpha()
        if (alpha <= 0f) return   // 内容完全透明时不画
        // The tint applies to everything drawn below. The finally block restores opaque white so
        // later draws are unaffected.
        graphics.setColor(alpha, alpha, alpha, alpha)
        try {
            graphics.drawCenteredString(
                font, Component.translatable(
                    if (entry.kind == "pokemon") "cobblemarket.points.store.buy_title"
                    else "cobblemarket.points.store.buy_item_title"
                ).withStyle(ChatFormatting.GOLD),
                dx + editDialogW() / 2, dy + 10, 0xFFFFFF
            )

            // Preview must run before the fields, because the field pass hit-tests
            // buyIllegalBadgeRect set during the preview in this frame.
            if (entry.kind == "pokemon") {
                entry.pokemon?.let { renderBuyNameLines(graphics, it) }
                renderBuyPreview(graphics, entry, partialTick)
                entry.pokemon?.let { renderBuyPokemonFields(graphics, it, mouseX, mouseY) }
            } else {
                renderBuyItemFields(graphics, entry)
            }

            // 价格行
            renderBuyPriceRow(graphics, entry)

            // 商店卡折扣（领取商店不显示）：图标 + 文字居中于确认按钮上方
            val discountRate = ShopCardDiscountCache.rateOf(shopId)
            if (discountRate > 0.0 && !isClaimShop()) {
                val text = Component.translatable("cobblemarket.points.store.card_discount", shopDiscountPercentText(discountRate))
                val iconSize = 16
                val gap = 3
                val contentW = iconSize + gap + font.width(text)
                // The confirm button spans 124 px ending 10 px from the right edge. For example,
                // contentW 84 gives startX = confirmX + 20, and content wider than 124 shifts left
                // of the button.
                val confirmX = dx + editDialogW() - 10 - 120 - 4
                val startX = confirmX + (124 - contentW) / 2
                val shopY = editButtonRowY() - 12
                // The 16 px icon sits 5 px above the text row to line up with the text.
                drawShopCardIcon(graphics, ShopCardDiscountCache.cardOf(shopId), startX, shopY - 5, iconSize)
                graphics.drawString(font, text, startX + iconSize + gap, shopY, 0xFFCC33)
            }

            val remain = cooldownRemaining(entry)
            // The button is dimmed on any remaining cooldown, even in claim shops where the
            // cooldown text is hidden.
            buyConfirmButton?.setDimmed(shopEditLocked || remain > 0L)
            if (remain > 0L && !isClaimShop()) {
                val text = Component.translatable("cobblemarket.points.store.buy_cooldown", RemainingTime.text(CustomShopCooldownCache.untilOf(shopId, entry.entryId), "cobblemarket.points.store.cooldown_ready", compact = true))
                // 冷却剩余时间右对齐到确认按钮左侧
                val confirmX = dx + editDialogW() - 10 - 120 - 4
                val leftX = confirmX - 8 - font.width(text)
                // Clamped to the dialog's left padding, so long text may run under the button
                // instead of leaving the dialog.
                graphics.drawString(font, text, leftX.coerceAtLeast(dx + 10), editButtonRowY() + 4, 0xAAAAAA)
            }
            val hint = buyHintMsg
            // The message stays stored but is only drawn until buyHintUntil.
            if (hint != null && System.currentTimeMillis() < buyHintUntil)
                graphics.drawString(font, hint, dx + 10, editPriceRowY() - 11, 0xFF6666)
        } finally { graphics.setColor(1f, 1f, 1f, 1f) }
    }

    private fun shopDiscountPercentText(rate: Double): String {
        return discountPercentTextWithSymbol(rate)
    }

    /** 购买浮层的宝可梦预览 */
    private fun renderBuyPreview(graphics: GuiGraphics, entry: ShopEntry, partialTick: Float) {
        val size = editPreviewSize()
        val x = editPreviewSlotX()
        val y = editPreviewSlotY()
        drawPokemonSlotBig(graphics, x, y, size)
        // 有可渲染宝可梦时记录庆祝动画原点
        val renderable = cellIcon(buySlot, entry).renderable
        // Cleared when nothing is renderable, so the celebration never starts from a stale
        // position.
        buyIconOrigin = if (renderable != null) {
            PokemonCelebrationAnimation.Origin.ofIcon(x, y, size, primary = false)
        } else null
        if (renderable == null) return
        val athletic = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
        try {
            PokemonIconRenderer.draw(graphics, renderable, buyPreviewState.stateFor(renderable), x, y, size,
                partialTick, autoRotateY = athletic, clip = editPreviewClip(y, size))
            // The timestamp is cleared before playing, so the cry fires once even if play throws.
            if (buyCryAt != 0L && System.currentTimeMillis() >= buyCryAt) {   // 到点后只播一次
                buyCryAt = 0L
                IconCryClick.play(buyPreviewState.stateFor(renderable), renderable)
            }
        } catch (e: Exception) { /* 预览绘制失败时忽略 */ }
        buyIllegalBadgeRect = if (entry.pokemon?.illegal == true) {
            EntryBadgeRenderer.drawIllegalBadge(graphics, x, y, size)
        } else null
    }

    private fun renderBuyPokemonFields(graphics: GuiGraphics, spec: ShopPokemonSpec, mouseX: Int, mouseY: Int) {
        var marksTooltipAt: Pair<Int, Int>? = null

        var featureTooltipAt: Pair<Int, Int>? = null
        for (key in editFieldOrder()) {
            // Newline entries hold no field and are skipped.
            if (key == "\n") continue
            val (row, col) = posOf(key)
            if (!editRowVisible(row)) continue
            // 悬停印记/特征字段时记下浮窗位置，字段画完后再画浮窗
            if (key == "marks" && spec.marks.isNotEmpty() && overBuyField(mouseX, mouseY, row, col)) marksTooltipAt = mouseX to mouseY
            if (key == "feature" && spec.aspects.isNotEmpty() && overBuyField(mouseX, mouseY, row, col)) featureTooltipAt = mouseX to mouseY
            drawBuyField(
                graphics, editColX(col), editRowY(row), editColW(), buyFieldLine(key, spec),
                zh = if (key == "alpha") "alpha" else null,
                icon = fieldValueIcon(key, spec),
                stack = when (key) {
                    "held" -> if (spec.heldItemVisible) stackOfSpec(spec.heldItemSpec) else ItemStack.EMPTY
                    "ball" -> spec.ball?.let { itemStackOf(it) }
                    else -> null
                },
            )
        }
        // 个体值、努力值各一行，技能一行
        val ivRow = fieldRowCount()
        // STAT_ROW_COLORS is indexed 0..5 and needs at least six entries.
        repeat(6) { c ->
            if (editRowVisible(ivRow)) drawBuyField(graphics, editColX(c), editRowY(ivRow), editColW(), ivLine(spec, c), STAT_ROW_COLORS[c])
            if (editRowVisible(ivRow + 1)) drawBuyField(graphics, editColX(c), editRowY(ivRow + 1), editColW(), evLine(spec, c), 0xFF5555)
        }
        if (editRowVisible(skillRow())) {
            val moves = MoveText.slotIds(spec.moves)
            // Moves take columns 1 to 4, and column 0 stays empty.
            for (slot in 0 until 4) drawBuyField(graphics, editColX(1 + slot), editRowY(skillRow()), editColW(), skillLine(moves, slot))
        }
        marksTooltipAt?.let { (tx, ty) -> renderMarksTooltip(graphics, spec, tx, ty) }
        featureTooltipAt?.let { (tx, ty) -> renderFeatureTooltip(graphics, spec, tx, ty) }
        // 非法徽标悬停说明
        buyIllegalBadgeRect?.let { r ->
            if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3])
                renderIllegalBadgeTooltip(graphics, mouseX, mouseY)
        }
    }

    /** 特征悬停浮窗：每个特征一行 */
    private fun renderFeatureTooltip(graphics: GuiGraphics, spec: ShopPokemonSpec, mouseX: Int, mouseY: Int) {
        val lines = featureAspectsOf(spec).map(::featureValueLabel)
        // Also guards maxOf below, which throws on an empty list.
        if (lines.isEmpty()) return
        val pad = 5
        val lineH = 11
        val w = lines.maxOf { font.width(it) } + pad * 2
        val h = lines.size * lineH + pad * 2
        // coerceAtLeast runs last, so the left margin of 4 wins when the tooltip is wider than the
        // screen.
        val x = (mouseX + 12).coerceAtMost(width - w - 12).coerceAtLeast(4)
        // 优先显示在光标上方，放不下时改到下方
        val aboveY = mouseY - h - 4
        // Above needs aboveY > 0. For example, mouseY 30 with h 27 gives -1, so the tooltip goes
        // to 42, clamped to height - h.
        val y = if (aboveY > 0) aboveY else (mouseY + 12).coerceAtMost(height - h)
        graphics.pose().pushPose()
        graphics.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, x, y, w, h, 0, 40)
        lines.forEachIndexed { i, line -> graphics.drawString(font, line, x + pad, y + pad + i * lineH, 0xFFFFFF) }
        graphics.pose().popPose()
    }

    /** 鼠标是否在购买浮层的某个字段格内 */
    private fun overBuyField(mouseX: Int, mouseY: Int, row: Int, col: Int): Boolean =
        mouseX in editColX(col) until editColX(col) + editColW() &&
            mouseY in editRowY(row) until editRowY(row) + 16

    /** 印记悬停浮窗：每行最多 10 个印记图标 */
    private fun renderMarksTooltip(graphics: GuiGraphics, spec: ShopPokemonSpec, mouseX: Int, mouseY: Int) {
        // 按阿尔法状态取实际显示的印记
        val ids = effectiveMarksOf(spec.marks, spec.alpha)
        val cellPx = 12
        val perRow = 10
        val textures = ids.mapNotNull { id ->
            val loc = ResourceLocation.tryParse(id) ?: return@mapNotNull null
            Marks.getByIdentifier(loc)?.texture
        }
        if (textures.isEmpty()) return
        // Ceiling division by perRow; for example, 23 textures give (23 + 9) / 10 = 3 rows.
        val rows = (textures.size + perRow - 1) / perRow
        val pad = 5
        // Width uses only the filled columns, so 4 marks give 48 px of content and a 58 px box
        // instead of a full 10-cell row.
        val contentW = minOf(textures.size, perRow) * cellPx
        val contentH = rows * cellPx
        val w = contentW + pad * 2
        val h = contentH + pad * 2
        val tx = (mouseX + 12).coerceAtMost(width - w - 12).coerceAtLeast(4)
        // 优先显示在光标上方，放不下时改到下方
        val aboveY = mouseY - h - 4
        val ty = if (aboveY > 0) aboveY else (mouseY + 12).coerceAtMost(height - h)
        graphics.pose().pushPose()
        graphics.pose().translate(0.0, 0.0, 400.0)   // 抬高 z 使浮窗盖在字段之上
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, tx, ty, w, h, 0, 40)
        textures.forEachIndexed { idx, tex ->
            val cx = tx + pad + (idx % perRow) * cellPx
            val cy = ty + pad + (idx / perRow) * cellPx
            // Each icon is 8x8 inside a 12 px cell, which leaves 4 px of spacing on the right and
            // bottom.
            blitk(graphics.pose(), tex, cx, cy, cellPx - 4, cellPx - 4)
        }
        graphics.pose().popPose()
    }

}

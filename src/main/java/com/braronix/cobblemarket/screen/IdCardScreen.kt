/*
 * Client screen that draws the local player's ID card: a background texture scaled to a fixed card
 * width, with the player model, four armor slots, an experience bar and two columns of overview
 * lines from IdCardDataCache on top of it. geometry() recomputes every position from the current
 * screen size and background texture each time it is called. render runs a drop, hold and fade
 * intro while ClientConfig.marketAnimation is on, and otherwise draws the content directly.
 * drawInfoColumns rebuilds amountHits each frame, and renderCardContent reads it after drawing to
 * pick the amount tooltip under the mouse.
 */
package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.IdCardBackgroundTexture
import com.braronix.cobblemarket.client.IdCardDataCache
import com.braronix.cobblemarket.client.IdCardRenderState
import com.braronix.cobblemarket.client.IdCardRenderer
import com.braronix.cobblemarket.client.OverviewLine
import com.braronix.cobblemarket.client.amountUnitWidth
import com.braronix.cobblemarket.client.currencyUnitWidth
import com.braronix.cobblemarket.client.drawAmountWithUnit
import com.braronix.cobblemarket.client.drawCurrencyUnit
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.drawLineIcon
import com.braronix.cobblemarket.client.lineIconY
import com.braronix.cobblemarket.client.lineTextY
import com.braronix.cobblemarket.client.overviewLines
import com.braronix.cobblemarket.network.SharePayload
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import org.lwjgl.opengl.GL11

class IdCardScreen : Screen(Component.translatable("cobblemarket.idcard.title")) {

    private companion object {
        /**
         * Card width in GUI pixels; every horizontal fraction below is multiplied by this value.
         */
        const val CARD_W = 440
        /**
         * Card height in GUI pixels, kept as a Float so centering and the vertical fractions stay
         * fractional.
         */
        const val CARD_H = 247.5f

        /** 内框位置占卡宽/卡高的比例 */
        const val INNER_LEFT = 0.051f
        /**
         * Example: innerRight sits 0.952 × 440 ≈ 418.9 px right of the card's left edge.
         */
        const val INNER_RIGHT = 0.952f
        /**
         * Vertical fractions use CARD_H, so innerTop is 0.139 × 247.5 ≈ 34.4 px below cardTop.
         */
        const val INNER_TOP = 0.139f
        const val INNER_BOTTOM = 0.864f
        /**
         * Boundary between the model pane on the left and the info columns on the right, 0.366 ×
         * 440 ≈ 161 px from the card's left edge.
         */
        const val SPLIT = 0.366f
        /**
         * About 185.9 px below cardTop; sets the bottom of the model area and is the reference
         * point for the spin button.
         */
        const val TITLE_TOP = 0.751f

        /** 玩家模型相对容器高度的缩放；< 1 在四边各留一圈 padding */
        const val MODEL_SCALE = 0.85f

        /** 模型区整体下移的固定像素 */
        const val MODEL_DROP = 10

        /**
         * Sprite ids drawn with blitSprite, so they name GUI atlas sprites rather than texture
         * file paths.
         */
        val EXPERIENCE_BAR_BACKGROUND_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "hud/experience_bar_background")
        val EXPERIENCE_BAR_PROGRESS_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "hud/experience_bar_progress")

        /** 入场动画各阶段时长（ms）：下落、停留、淡出 */
        const val DROP_DURATION_MS = 100L
        /**
         * Drop, hold and fade run one after another, so the whole intro lasts 300 ms.
         */
        const val HOLD_DURATION_MS = 100L
        const val FADE_DURATION_MS = 100L

    }

    /**
     * Worked example with the 1280x940 fallback on a 480-high screen: scale = 0.34375, drawH ≈
     * 323.1, cardTop = 116.25, cardBot = 363.75, texTop ≈ 40.6. Because drawH is larger than
     * CARD_H, the texture extends above the card area.
     */
    private fun geometry(): Geometry {
        // 底图的真实尺寸，缺省 1280x940。
        val atlas = IdCardBackgroundTexture.get()
        // Falls back to 1280x940 when no background texture entry is available.
        val texW = (atlas?.width ?: 1280)
        val texH = (atlas?.height ?: 940)
        // scale 用于把底图按 CARD_W 等比缩放到 GUI 空间。
        val scale = CARD_W.toFloat() / texW
        val drawH = texH * scale
        // 卡片区在屏幕上居中。
        val cardTop = (height - CARD_H) / 2f
        val cardBot = cardTop + CARD_H
        // 宽贴合卡片宽，高按比例，底边与卡片底边对齐、向上展开。
        val texTop = cardBot - drawH
        // The card and the texture share the same left edge, so cardLeft and texLeft receive the
        // same value.
        val texLeft = ((width - CARD_W) / 2f)
        return Geometry(
            cardLeft = texLeft,
            cardTop = cardTop,
            cardBot = cardBot,
            texLeft = texLeft,
            texTop = texTop,
            innerLeft = texLeft + INNER_LEFT * CARD_W,
            innerRight = texLeft + INNER_RIGHT * CARD_W,
            innerTop = cardTop + INNER_TOP * CARD_H,
            innerBot = cardTop + INNER_BOTTOM * CARD_H,
            split = texLeft + SPLIT * CARD_W,
            titleTop = cardTop + TITLE_TOP * CARD_H,
        )
    }

    /**
     * Holds absolute GUI coordinates as Floats; callers convert them to Int only at the moment
     * they draw.
     */
    private class Geometry(
        val cardLeft: Float,
        val cardTop: Float,
        val cardBot: Float,
        val texLeft: Float,
        val texTop: Float,
        val innerLeft: Float,
        val innerRight: Float,
        val innerTop: Float,
        val innerBot: Float,
        val split: Float,
        val titleTop: Float,
    )

    private var dropAnimStart: Long = -1L
    /**
     * Kept so that applySpinButtonIcon can swap the icon of the button already added as a widget.
     */
    private var spinButton: NineSliceButton? = null

    override fun init() {
        super.init()
        if (dropAnimStart < 0L) dropAnimStart = System.currentTimeMillis()

        val geo = geometry()
        val btnW = 50
        val btnH = 16
        // Right-aligns the back button 6 px inside the inner frame and 2 px above its bottom edge.
        val btnX = (geo.innerRight - btnW - 6).toInt()
        val btnY = (geo.innerBot - btnH - 2).toInt()
        // 按钮只显示图标，message 留空。
        addRenderableWidget(NineSliceButton(
            btnX, btnY, btnW, btnH,
            Component.literal(""),
            { minecraft?.setScreen(MarketEntryScreen(true)) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,  // 48 × 0.25 = 12 px
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))

        val shareW = btnW
        val shareH = btnH
        // Places the share button 4 px to the left of the back button, on the same row.
        val shareX = (geo.innerRight - btnW - 6 - shareW - 4).toInt()
        val shareY = (geo.innerBot - btnH - 2).toInt()
        addRenderableWidget(NineSliceButton(
            shareX, shareY, shareW, shareH,
            Component.literal(""),
            {
                // The flag is set before the request goes out, then the screen closes.
                CobbleMarketClient.pendingIdCardShare = true
                sendToServer(SharePayload("idcard", ""))
                minecraft?.setScreen(null)
            },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/share.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,  // 48 × 0.25 = 12 px
            tooltip = Component.translatable("cobblemarket.share.id_card_button"),
        ))

        // 旋转模型开关按钮：模型区左侧。
        //   spin 模式 → 显示旋转图标；
        //   静止模式 → 显示鼠标图标。
        // message 留空，用单独的小贴图 + tooltip 说明。
        val spinBtnW = 18
        val spinBtnH = 18
        val spinBtnX = (geo.innerLeft + 4 + 2).toInt()  // 右移一点
        // Works out to titleTop - 23, which puts the button above the bottom of the model area.
        val spinBtnY = (geo.titleTop + 10 - 33).toInt()  // 上移一点
        val btn = NineSliceButton(
            spinBtnX, spinBtnY, spinBtnW, spinBtnH,
            Component.literal(""),
            {
                // The flag lives in ClientConfig and drawPlayerModel reads it every frame, so the
                // model switches mode right after the click.
                ClientConfig.idCardSpin = !ClientConfig.idCardSpin
                applySpinButtonIcon()
            },
            tooltip = Component.translatable("cobblemarket.idcard.spin_toggle"),
        )
        spinButton = btn
        addRenderableWidget(btn)
        applySpinButtonIcon()
        // Until the cache holds a row, renderCardContent shows only the loading text.
        IdCardDataCache.request()
        IdCardBackgroundTexture.requestRefresh()
    }

    private fun applySpinButtonIcon() {
        // Does nothing if called before init has created the button.
        val btn = spinButton ?: return
        if (ClientConfig.idCardSpin) {
            // spin 模式：显示 spin.png
            btn.iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/spin.png")
            btn.iconTexW = 48
            btn.iconTexH = 48
            // 图标显示为 14px：14 / 48 ≈ 0.29166
            btn.iconScale = 14f / 48f
        } else {
            // 静止模式：显示鼠标 cursor.png
            btn.iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/cursor/cursor.png")
            btn.iconTexW = 128
            btn.iconTexH = 128
            // 图标显示为 14px：14 / 128 = 0.109375
            btn.iconScale = 14f / 128f
        }
    }

    override fun isPauseScreen(): Boolean = false

    /**
     * Returns false without calling super, so scroll events never reach child widgets.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean = false

    /** 不画默认背景，只画身份证底图。 */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, a: Float) {
        // Replaces the default dimmed background with the card texture.
        drawCardBackground(context)
    }

    /**
     * Timeline when animation is on: at 0–199 ms only the falling and holding card is drawn; at
     * 200–299 ms the content is drawn with a fading card over it; from 300 ms on, only the content
     * is drawn. With animation off, the content is drawn from the first frame.
     */
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val now = System.currentTimeMillis()
        val dropElapsed = now - dropAnimStart
        if (ClientConfig.marketAnimation) {
            if (dropElapsed < DROP_DURATION_MS + HOLD_DURATION_MS) {
                // 下落 + 停留：alpha 全程 100%，从画布顶端落到正常位置。
                renderDropCard(context, dropElapsed, 1f)
                // Returning here skips renderCardContent, so buttons, model and tooltips are
                // absent during the drop and hold.
                return
            }
            val fadeElapsed = dropElapsed - DROP_DURATION_MS - HOLD_DURATION_MS
            if (fadeElapsed < FADE_DURATION_MS) {
                // 淡出：先把 renderCardContent 渲染并 flush，再清深度，
                // 然后用 alpha (1-progress) 把身份证底图重绘在上面。
                renderCardContent(context, mouseX, mouseY, delta)
                context.flush()
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
                // Example: at fadeElapsed = 50 ms, cardAlpha = 1 - 50 / 100 = 0.5.
                val cardAlpha = 1f - fadeElapsed.toFloat() / FADE_DURATION_MS
                // Here elapsed is at least 200 ms, so t in renderDropCard clamps to 1 and the
                // overlay sits at its final position at full scale.
                renderDropCard(context, dropElapsed, cardAlpha)
                context.flush()
                return
            }
        }
        renderCardContent(context, mouseX, mouseY, delta)
    }

    private fun renderCardContent(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Draws the added widgets first so that the card content is drawn over them.
        super.render(context, mouseX, mouseY, delta)
        val row = IdCardDataCache.row
        if (row == null) {
            context.drawCenteredString(font, Component.translatable("cobblemarket.overview.loading"), width / 2, height / 2, 0xFFFFFF)
            return
        }
        val g = geometry()
        drawInfoColumns(context, row, g)
        drawPlayerModel(context, g, mouseX, mouseY)
        drawEquipSlots(context, g)
        drawExperienceBar(context, g)
        // Tooltip 画最后，确保压在最上面。
        val hoveredHit = amountHits.firstOrNull { hit ->
            mouseX >= hit.x && mouseX < hit.x + hit.w && mouseY >= hit.y && mouseY < hit.y + 10
        }
        if (hoveredHit != null) renderAmountTooltip(context, mouseX, mouseY, hoveredHit.full, hoveredHit.isPoints)
    }

    /**
     * 入场落下 + 退场淡出：两段逻辑用同一个函数。
     * - 入场（[alpha]=1）：alpha 锁 1，身份证从画布顶端落到正常位置。
     * - 退场（[alpha] 从 1 渐到 0）：身份证停在正常位置，alpha 单独渐消。
     */
    private fun renderDropCard(context: GuiGraphics, elapsed: Long, alpha: Float) {
        val entry = IdCardBackgroundTexture.get()
        val tex = entry?.id ?: IdCardBackgroundTexture.BUILTIN_TEX
        val texW = entry?.width ?: 1280
        val texH = entry?.height ?: 940
        val g = geometry()
        val baseScale = CARD_W.toFloat() / texW
        val baseDrawW = texW * baseScale
        val baseDrawH = texH * baseScale

        // 落到的目标位置是身份证正常显示的位置（texTop）。
        val targetTopY = g.texTop
        // 起飞位置：卡片底边刚好位于画布顶端，整张卡在屏幕上方之外。
        val startY = -baseDrawH

        // Clamping keeps the card still at its target during the hold phase and the fade phase.
        val t = (elapsed.toFloat() / DROP_DURATION_MS).coerceIn(0f, 1f)
        val progress = smooth(t)
        val currentY = startY + (targetTopY - startY) * progress

        // 缩放随进度从 0 增长到底图的正常比例。
        val scale = baseScale * progress
        context.pose().pushPose()
        context.pose().translate((g.texLeft + baseDrawW / 2f).toDouble(), (currentY + baseDrawH / 2f).toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        // blit 用底图原始像素尺寸，以中心为原点，由 pose 等比缩放。
        // 用 GuiGraphics.setColor 实现整体透明度。
        context.setColor(alpha, alpha, alpha, alpha)
        context.blit(tex, -texW / 2, -texH / 2,
            0f, 0f, texW, texH,
            texW, texH)
        // Resets the color so later draws are not tinted.
        context.setColor(1f, 1f, 1f, 1f)
        context.pose().popPose()
    }

    /**
     * Stores a hover rectangle (x, y, width) with the full amount text; isPoints selects which
     * unit is drawn in the tooltip.
     */
    private class AmountHit(val x: Int, val y: Int, val w: Int, val full: String, val isPoints: Boolean)
    /**
     * Cleared and refilled by drawInfoColumns on every content frame.
     */
    private val amountHits = mutableListOf<AmountHit>()

    private fun renderAmountTooltip(context: GuiGraphics, mx: Int, my: Int, amount: String, isPoints: Boolean) {
        val padX = 4
        val w = amountUnitWidth(font, amount, isPoints) + padX * 2
        val h = 14
        /**
         * Places the tooltip 12 px right of the cursor, pulled left so it stays at least 4 px from
         * the screen's right edge; vertically it sits above the cursor, clamped so it never goes
         * past the top of the screen.
         */
        val tx = (mx + 12).coerceAtMost(width - w - 4)
        val ty = (my - h - 4).coerceAtLeast(0)
        context.pose().pushPose()
        // 提高 z，让 tooltip 压在其它元素之上。
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, tx, ty, w, h, 1, 120)
        drawAmountWithUnit(context, font, amount, isPoints, tx + padX, ty + 3, 0xFFD700)
        context.pose().popPose()
    }

    /**
     * Uses the same scale and texTop as the final frame of the drop, but anchors at the top-left
     * corner instead of the center.
     */
    private fun drawCardBackground(context: GuiGraphics) {
        val entry = IdCardBackgroundTexture.get()
        val tex = entry?.id ?: IdCardBackgroundTexture.BUILTIN_TEX
        val texW = entry?.width ?: 1280
        val texH = entry?.height ?: 940
        val g = geometry()
        val scale = CARD_W.toFloat() / texW
        // 用 pose.scale 把整张底图连同 blit 一起缩放 —— 支持任意尺寸的底图。
        context.pose().pushPose()
        context.pose().translate(g.texLeft.toDouble(), g.texTop.toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        // blit 按底图原始像素尺寸绘制，由上面的 scale 缩放到卡片宽度。
        context.blit(tex, 0, 0,
            0f, 0f, texW, texH,
            texW, texH)
        context.pose().popPose()
    }

    private fun drawPlayerModel(context: GuiGraphics, g: Geometry, mouseX: Int, mouseY: Int) {
        // Without a local player there is no model to draw.
        val player = Minecraft.getInstance().player ?: return
        // 模型渲染前 flush 一次让前面的 UI 提交、清深度避免遮挡。
        context.flush()
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)

        // 模型区整体往下移 MODEL_DROP。
        val x1 = g.innerLeft.toInt()
        val y1 = g.innerTop.toInt() + MODEL_DROP
        val x2 = g.split.toInt()
        val y2 = g.titleTop.toInt() + MODEL_DROP
        val panelH = (y2 - y1).toFloat()

        // 缩放：以模型区高度为基准，按 MODEL_SCALE 缩小，
        // 模型四边自然留出 padding 不顶边。
        val baseSize = (panelH * MODEL_SCALE / 2f).toInt()

        if (ClientConfig.idCardSpin) {
            // 自转模型模式
            IdCardRenderer.drawSpinningEntity(
                context, x1, y1, x2, y2,
                baseSize, IdCardRenderer.spinAngleRad(), player,
            )
        } else {
            // 静止模型模式 —— 朝向跟随鼠标。
            // 渲染期间隐藏名字标签。
            IdCardRenderState.suppressNameTags = true
            try {
                InventoryScreen.renderEntityInInventoryFollowsMouse(
                    context, x1, y1, x2, y2, baseSize, 0f,
                    mouseX.toFloat(), mouseY.toFloat(), player,
                )
            } finally {
                IdCardRenderState.suppressNameTags = false
            }
        }
        // 画完清深度避免 UI 图层被模型遮挡。
        context.flush()
        // Clears the model's depth so the experience bar and text drawn afterwards are not hidden
        // behind it.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
    }

    private fun drawEquipSlots(context: GuiGraphics, g: Geometry) {
        val player = Minecraft.getInstance().player ?: return
        val slotSize = 22
        val gap = 1
        // Each slot advances 23 px (22 + 1), so HEAD sits at y0 and FEET at y0 + 69.
        val x = (g.innerLeft + 4).toInt()
        val y0 = (g.innerTop + 10).toInt()
        // 左侧竖排四个护甲位：底框 + 物品（带耐久条）。
        val slots = listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
        slots.forEachIndexed { i, slot ->
            val y = y0 + i * (slotSize + gap)
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, slotSize, slotSize, 0, 40)
            val stack = player.getItemBySlot(slot)
            if (!stack.isEmpty) {
                // A 3 px inset centers a 16 px item inside the 22 px frame.
                drawItemWithBar(context, stack, x + 3, y + 3)
            }
        }
    }

    private fun drawExperienceBar(context: GuiGraphics, g: Geometry) {
        val player = Minecraft.getInstance().player ?: return
        val barW = 120
        val barH = 4
        // 经验条宽度固定 barW px，水平居中于卡片中线，再 +1 微调。
        val paneCenterX = (g.cardLeft + 220f + 1)
        val bx = (paneCenterX - barW / 2f).toInt()
        // 内框底边往上 12。
        val by = (g.innerBot - 12f).toInt()

        // 背景
        context.blitSprite(EXPERIENCE_BAR_BACKGROUND_TEXTURE, bx, by, barW, barH)
        // 进度
        val filled = (player.experienceProgress * barW).toInt().coerceIn(0, barW)
        if (filled > 0) {
            // 按原版经验条 sprite 尺寸 (182,5) 截取左侧进度部分。
            context.blitSprite(EXPERIENCE_BAR_PROGRESS_TEXTURE, 182, 5, 0, 0, bx, by, filled, barH)
        }
        // 等级数字
        context.drawCenteredString(font, Component.literal(player.experienceLevel.toString()), paneCenterX.toInt(), by - 8, 0x80FF20)
    }

    private fun drawInfoColumns(context: GuiGraphics, r: PlayerOverviewRow, g: Geometry) {
        // Leaves out the online, marks and play-time lines.
        val allLines = overviewLines(r, showOnline = false, showMarks = false, showPlayTime = false)
        amountHits.clear()

        val columns = splitByGroups(allLines)

        val padX = 10f
        val padY = 18f
        val colGap = 8f
        // Example: with the default fractions, contentW ≈ (0.952 - 0.366) × 440 ≈ 257.8 and
        // columnW ≈ 124.9.
        val contentW = g.innerRight - g.split
        val columnW = (contentW - colGap) / 2f
        val contentTop = g.innerTop + padY

        columns.forEachIndexed { colIdx, col ->
            var y = contentTop
            for (line in col) {
                val ly = y.toInt()
                val textY = lineTextY(ly, line)
                val iconY = lineIconY(ly, line)
                // flow 布局：文字紧跟 icon 之后。
                val unitW = if (line.money) currencyUnitWidth(font, line.isPoints) else 0
                val icon = line.icon
                val iconReserve = if (icon != null) icon.size + 2 else 0
                val colStart = g.split + padX + colIdx * (columnW + colGap)
                // The text budget is the column width minus the currency unit and icon space,
                // floored at 0 so truncation never gets a negative width.
                val drawText = TextUtil.truncateStyled(line.text, (columnW.toInt() - unitW - iconReserve).coerceAtLeast(0))
                if (icon != null) drawLineIcon(context, icon, (colStart).toInt(), iconY)
                val drawX = (colStart + iconReserve).toInt()
                // drawString returns the x where the text ended, and the currency unit is drawn
                // from that point.
                val endX = context.drawString(font, drawText, drawX, textY, 0xFFFFFF)
                if (line.money) {
                    // 货币行始终显示单位 + 命中区(用于 tooltip)。长文本由 truncateStyled 截断。
                    drawCurrencyUnit(context, font, line.isPoints, endX, textY, line.color)
                    val amt = line.fullAmount
                    if (amt != null) {
                        val unitEnd = endX + currencyUnitWidth(font, line.isPoints)
                        // The hover box runs from the column start, icon included, through the end
                        // of the unit.
                        amountHits += AmountHit(colStart.toInt(), textY, unitEnd - colStart.toInt(), amt, line.isPoints)
                    }
                }
                // Lines can differ in height, so y advances by each line's own height.
                y += line.height
            }
        }
    }

    /**
     * Splits the lines into blocks, where each group line starts a new block and any lines before
     * the first group line form their own block. Whole blocks go to the first column while it
     * holds fewer than half the lines. Example: 10 lines in blocks of 3, 4 and 3 give a target of
     * 5, so col0 takes 3 + 4 = 7 and col1 takes 3. An empty list yields two empty columns.
     */
    private fun splitByGroups(lines: List<OverviewLine>): List<List<OverviewLine>> {
        val blocks = mutableListOf<MutableList<OverviewLine>>()
        for (line in lines) {
            if (line.isGroup || blocks.isEmpty()) {
                blocks.add(mutableListOf(line))
            } else {
                blocks.last().add(line)
            }
        }
        val totalLines = lines.size
        val target = totalLines / 2
        val col0 = mutableListOf<OverviewLine>()
        val col1 = mutableListOf<OverviewLine>()
        for (block in blocks) {
            if (col0.size < target) col0.addAll(block) else col1.addAll(block)
        }
        return listOf(col0, col1)
    }

    /**
     * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so the drop
     * eases in and out.
     */
    private fun smooth(t: Float): Float = t * t * (3f - 2f * t)
}

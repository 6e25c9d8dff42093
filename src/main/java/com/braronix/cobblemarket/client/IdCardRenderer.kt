/*
 * Draws an ID card: the background is scaled to the card width and bottom-aligned, the overview
 * text fills two columns on the right, and a spinning entity with four gear slots sits on the left
 * above a centred experience bar. draw is the entry point and runs these steps in order:
 * background, text columns from splitByGroups, the model, then drawSharedGearAndXp on top.
 * drawSpinningEntity changes the entity's rotation fields and the shared
 * IdCardRenderState.suppressNameTags flag only while it renders, then restores them.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.Lighting
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.screen.DIALOG_BACKGROUND_TEXTURE
import com.braronix.cobblemarket.screen.drawNineSlice
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import org.joml.Quaternionf
import org.lwjgl.opengl.GL11

// 绘制身份证卡片：背景图横向缩放到 CARD_W，底边与卡片底边对齐；
// 其余区域按背景的比例排布。
//  * 右侧：概览文字按分组切成两列；
//  * 左侧：旋转的 3D 玩家模型、四个装备槽；
//  * 底部居中：经验条与等级数字。
object IdCardRenderer {

    // 卡片显示尺寸
    const val CARD_W = 440
    const val CARD_H = 247.5f

    // 内框：按背景区域比例，相对整张卡的左上角
    private const val INNER_LEFT = 0.051f
    /**
     * Fractions of CARD_W or CARD_H measured from the card's top-left corner, e.g. INNER_LEFT
     * gives 440 * 0.051 = 22.44 px.
     */
    private const val INNER_RIGHT = 0.952f
    private const val INNER_TOP = 0.139f
    private const val INNER_BOTTOM = 0.864f
    // 两栏分界，按背景分割线比例
    private const val SPLIT = 0.366f

    // 模型区域底边比例
    private const val TITLE_TOP = 0.751f

    // 经验条贴图（原版 HUD）
    private val EXPERIENCE_BAR_BACKGROUND_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "hud/experience_bar_background")
    private val EXPERIENCE_BAR_PROGRESS_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "hud/experience_bar_progress")

    // 3D 模型的缩放与下移
    private const val MODEL_SCALE = 0.85f
    /**
     * Added to both the top and the bottom of the model box, so the box moves down 10 px without
     * changing its height.
     */
    private const val MODEL_DROP = 10

    // 模型朝向：随墙钟匀速转动一周的周期
    const val SPIN_PERIOD_MS = 6000L

    /**
     * Derived from the wall clock rather than per-frame state, so every card shows the same angle
     * at the same moment; e.g. 1500 ms into the period gives 0.25 * 2π = π/2.
     */
    fun spinAngleRad(): Float {
        val elapsed = System.currentTimeMillis() % SPIN_PERIOD_MS
        return (elapsed / SPIN_PERIOD_MS.toFloat()) * (Math.PI * 2).toFloat()
    }

    // 以给定朝向角临时改写实体姿态并绘制，结束后恢复原姿态
    fun drawSpinningEntity(
        context: GuiGraphics, x1: Int, y1: Int, x2: Int, y2: Int,
        size: Int, angleRad: Float, entity: LivingEntity,
    ) {
        val client = Minecraft.getInstance()
        val centerX = (x1 + x2) / 2f
        val centerY = (y1 + y2) / 2f
        val oldBodyYaw = entity.yBodyRot
        val oldYaw = entity.yRot
        val oldPitch = entity.xRot
        val oldHeadYaw = entity.yHeadRot
        val oldPrevHeadYaw = entity.yHeadRotO
        val oldPrevBodyYaw = entity.yBodyRotO
        val oldPrevYaw = entity.yRotO
        val oldPrevPitch = entity.xRotO

        // An angle of 0 gives a yaw of 180°. Both the current and previous (O) fields get the same
        // value, so any interpolation between them yields this yaw; pitch is zeroed.
        val yawDeg = 180f + Math.toDegrees(angleRad.toDouble()).toFloat()
        entity.yBodyRot = yawDeg
        entity.yBodyRotO = yawDeg
        entity.yRot = yawDeg
        entity.yRotO = yawDeg
        entity.xRot = 0f
        entity.xRotO = 0f
        entity.yHeadRot = yawDeg
        entity.yHeadRotO = yawDeg

        val matrices = context.pose()
        matrices.pushPose()
        matrices.translate(centerX.toDouble(), centerY.toDouble(), 50.0)
        // The negative z scale flips depth for GUI rendering, and size is the number of pixels per
        // entity unit.
        matrices.scale(size.toFloat(), size.toFloat(), -size.toFloat())
        // This offset is applied before the Z rotation by π, which turns the y-up model upright on
        // the y-down screen. As a result the feet sit half the hitbox height below the box centre,
        // and the model's middle lands on the centre.
        matrices.translate(0f, entity.bbHeight / 2.0f, 0f)
        matrices.mulPose(Quaternionf().rotateZ(Math.PI.toFloat()))

        Lighting.setupForEntityInInventory()
        val entityRenderDispatcher = client.entityRenderDispatcher
        // 相机绕 Y 轴旋转 180°
        entityRenderDispatcher.overrideCameraOrientation(Quaternionf().rotateY(Math.PI.toFloat()))
        entityRenderDispatcher.setRenderShadow(false)
        val vertexConsumers = client.renderBuffers().bufferSource()
        // 绘制期间不显示模型的名牌
        IdCardRenderState.suppressNameTags = true
        // finally resets the flag even if rendering throws, so name tags elsewhere are not left
        // hidden.
        try {
            RenderSystem.runAsFancy {
                entityRenderDispatcher.render(entity, 0.0, 0.0, 0.0, 0f, 0f, matrices, vertexConsumers, 15728880)
            }
        } finally {
            IdCardRenderState.suppressNameTags = false
        }
        entityRenderDispatcher.setRenderShadow(true)
        // Flushes the buffered geometry while the pose and camera settings are still in effect,
        // before the pose is popped.
        context.flush()
        matrices.popPose()

        // Restores all eight saved fields, so the entity's own pose is unchanged after the call.
        entity.yBodyRot = oldBodyYaw
        entity.yBodyRotO = oldPrevBodyYaw
        entity.yRot = oldYaw
        entity.yRotO = oldPrevYaw
        entity.xRot = oldPitch
        entity.xRotO = oldPrevPitch
        entity.yHeadRot = oldHeadYaw
        entity.yHeadRotO = oldPrevHeadYaw
    }

    fun draw(context: GuiGraphics, textRenderer: Font, row: PlayerOverviewRow, cardLeft: Float, cardTop: Float, player: LivingEntity? = null) {
        // 背景图
        val entry = IdCardBackgroundTexture.get()
        // Without a loaded entry, the built-in texture is used with assumed dimensions of
        // 1280x940.
        val tex = entry?.id ?: IdCardBackgroundTexture.BUILTIN_TEX
        val texW = entry?.width ?: 1280
        val texH = entry?.height ?: 940
        val drawW = CARD_W.toFloat()
        // 横向缩放到 CARD_W，竖向等比；底边对齐卡片底边，多出的高度向上延伸
        val draw = drawW / texW
        val drawH = texH * draw
        val cardX = cardLeft
        val texTop = (cardTop + CARD_H) - drawH
        context.pose().pushPose()
        context.pose().translate(cardX.toDouble(), texTop.toDouble(), 0.0)
        context.pose().scale(draw, draw, 1f)
        // Blits the whole texture at its native size and lets the pose scale shrink it.
        context.blit(tex, 0, 0, 0f, 0f, texW, texH, texW, texH)
        context.pose().popPose()

        // 内框（按背景区域比例）
        val innerLeft = cardLeft + CARD_W * INNER_LEFT
        val innerRight = cardLeft + CARD_W * INNER_RIGHT
        val innerTop = cardTop + CARD_H * INNER_TOP
        val splitX = cardLeft + CARD_W * SPLIT
        val lines = overviewLines(row, false, false, false, false)
        // 两列：按分组边界切分，一组不拆开
        val columns = splitByGroups(lines)
        val colStartX = splitX + 10f
        val colStartY = innerTop + 18f
        val colGap = 8f
        // E.g. the right area is 440 * (0.952 - 0.366) = 257.84 px; minus the 8 px gap and halved,
        // each column is 124.92 px wide.
        val colW = (innerRight - splitX - colGap) / 2
        columns.forEachIndexed { ci, col ->
            val x = colStartX + ci * (colW + colGap)
            var y = colStartY
            col.forEach { line ->
                val lineY = y.toInt()
                val textY = lineTextY(lineY, line)
                val iconY = lineIconY(lineY, line) + line.iconDy
                // 截断时给货币单位留位
                val unitWidth = if (line.money) currencyUnitWidth(textRenderer, line.isPoints) else 0
                // 行内带图标时，文字右移给图标留位
                val icon = line.icon
                val iconW = if (icon != null) (icon.size + 2) else 0
                // The text limit is the column width minus the currency unit and icon space,
                // clamped at 0 so a narrow column gives an empty string rather than a negative
                // width.
                val text = TextUtil.truncateStyled(line.text, (colW.toInt() - unitWidth - iconW).coerceAtLeast(0))
                if (icon != null) {
                    drawLineIcon(context, icon, x.toInt(), iconY)
                }
                // drawString returns the x position where the text ends, which places the currency
                // unit right after the text.
                val drawn = context.drawString(textRenderer, text, (x + iconW).toInt(), textY, 0xFFFFFF)
                if (line.money) {
                    drawCurrencyUnit(context, textRenderer, line.isPoints, drawn, textY, line.color)
                }
                // y accumulates each line's own height, so lines of different heights stack
                // without overlapping.
                y += line.height
            }
        }

        // 左栏：旋转的 3D 玩家模型
        if (player != null) {
            val modTop = cardTop + CARD_H * INNER_TOP + MODEL_DROP
            // E.g. the box height is 247.5 * (0.751 - 0.139) = 151.47, so the size passed below is
            // 151.47 * 0.85 / 2 = 64 px.
            val modBot = cardTop + CARD_H * TITLE_TOP + MODEL_DROP
            // 清除深度缓冲，避免此前绘制的深度值挡住 3D 模型
            context.flush()
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
            drawSpinningEntity(
                context,
                innerLeft.toInt(), modTop.toInt(),
                splitX.toInt(), modBot.toInt(),
                ((modBot - modTop) * MODEL_SCALE / 2).toInt(),
                spinAngleRad(), player
            )
            // Flushes and clears depth again after the model, so the gear slots and text drawn
            // later are not hidden by the model's depth values.
            context.flush()
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
        }

        drawSharedGearAndXp(context, textRenderer, row, cardLeft, cardTop)
    }

    // 装备槽（左栏竖排四个）与底部居中的经验条、等级数字
    private fun drawSharedGearAndXp(
        context: GuiGraphics, textRenderer: Font, row: PlayerOverviewRow, cardLeft: Float, cardTop: Float,
    ) {
        // Item tags need the level's registries to parse. With no level, neither the gear slots
        // nor the experience bar are drawn.
        val level = Minecraft.getInstance().level ?: return
        val registryAccess = level.registryAccess()
        val innerLeft = cardLeft + CARD_W * INNER_LEFT
        val innerTop = cardTop + CARD_H * INNER_TOP + 10
        val innerBottom = cardTop + CARD_H * INNER_BOTTOM
        val slotSize = 22
        val slotGap = 1
        val gearX = (innerLeft + 4).toInt()
        val gearStacks: List<CompoundTag?> = listOf(row.headItem, row.chestItem, row.legsItem, row.feetItem)
        gearStacks.forEachIndexed { i, tag ->
            val sy = innerTop.toInt() + i * (slotSize + slotGap)
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, gearX, sy, slotSize, slotSize, 0, 40)
            if (tag != null) {
                val stack = ItemStack.parseOptional(registryAccess, tag)
                // A tag that parses to an empty stack leaves the slot frame empty.
                if (!stack.isEmpty) {
                    // A 3 px inset centres the 16 px item inside the 22 px slot.
                    drawItemWithBar(context, stack, gearX + 3, sy + 3)
                }
            }
        }

        // 经验条 + 上方居中的等级数字
        val expBarWidth = 120
        val expBarHeight = 4
        val cardCenterX = cardLeft + CARD_W / 2f + 1f
        val expBarX = (cardCenterX - expBarWidth / 2f).toInt()
        val expBarY = (innerBottom - 12).toInt()
        context.blitSprite(EXPERIENCE_BAR_BACKGROUND_TEXTURE, expBarX, expBarY, expBarWidth, expBarHeight)
        // E.g. progress 0.5 fills 60 px; values above 1 clamp to 120, and negative values to 0.
        val filledW = (row.experienceProgress * expBarWidth).toInt().coerceIn(0, expBarWidth)
        if (filledW > 0) {
            // Treats the sprite as 182x5 and draws only its leftmost filledW pixels, so the bar is
            // cropped rather than stretched.
            context.blitSprite(EXPERIENCE_BAR_PROGRESS_TEXTURE, 182, 5, 0, 0, expBarX, expBarY, filledW, expBarHeight)
        }
        context.drawCenteredString(
            textRenderer, Component.literal(row.experienceLevel.toString()),
            cardCenterX.toInt(), expBarY - 8, 0x80FF20
        )
    }

    // 两列按组边界切分：组不可拆；左列行数达到总数一半后，其余整组依次落入右列。
    private fun splitByGroups(lines: List<OverviewLine>): List<List<OverviewLine>> {
        val blocks = mutableListOf<MutableList<OverviewLine>>()
        for (line in lines) {
            // A group line opens a new block, and so does the first line even when it is not a
            // group, so no line is dropped.
            if (line.isGroup || blocks.isEmpty()) {
                blocks.add(mutableListOf(line))
            } else {
                blocks.last().add(line) // 成员归入当前组
            }
        }
        // Whole blocks go left until the left column reaches target, so it can exceed half. E.g. 9
        // lines in blocks of 3 give target 4: the left gets 6 lines, the right 3. A single line
        // gives target 0 and lands in the right column, and an empty list gives two empty columns.
        val target = lines.size / 2      // 两列行数各约一半
        val col1 = mutableListOf<OverviewLine>(); val col2 = mutableListOf<OverviewLine>()
        for (b in blocks) {
            if (col1.size < target) col1.addAll(b) else col2.addAll(b)
        }
        return listOf(col1, col2)
    }
}

/*
 * Animates items claimed in the shop screen so they fly from their slot positions toward the
 * hotbar center while shrinking away. Before a claim, setPending records each entry's icon and
 * position, scaled by the current GUI factor. When the claim result arrives, onClaimed accepts it
 * only if the shop id matches and the registration is fresh, then queues staggered flights in the
 * shared active list. register draws that list through the HUD hook only while no screen is open.
 * setPending must therefore run before onClaimed.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.currency.ClaimedItem
import com.braronix.cobblemarket.platform.registerHudRender
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack

/**
 * 商店界面领取物品后，物品从原格子位置飞向屏幕底部快捷栏中部，同时逐渐缩小直至消失。
 *
 * 同一次点击领取的多个物品交错起飞，叠在普通 HUD 之上。
 */
object ItemClaimFlyAnimation {

    /**
     * Center point plus scale; for example ofIcon(10, 20, 32) gives center (26, 36) and scale 2.
     */
    data class Origin(val x: Float, val y: Float, val scale: Float) {

        companion object {
            /** 由图标左上角与边长 size 算出中心点与缩放（16 像素为 1 倍） */
            fun ofIcon(x: Int, y: Int, size: Int): Origin =
                Origin(x + size / 2f, y + size / 2f, size / 16f)
        }
    }

    /** 待飞物品：图标与其在商店界面中的原始落点和缩放 */
    data class Icon(val stack: ItemStack, val origin: Origin)

    private const val FLY_MS = 450f
    private const val STAGGER_MS = 40L     // 多物品领取时的起飞错峰
    private const val HOTBAR_CENTER_FROM_BOTTOM = 11f
    private const val PENDING_TTL_MS = 3000L  // 登记后超过此时间仍没等到回包，视为领取失败/超时，整批作废不动画
    private const val BADGE_REL_SCALE = 0.55f  // 计数角标相对物品本体的尺寸比例
    private const val BADGE_MIN_SCALE = 0.35f  // 物品缩得再小时角标缩没 → 直接不画

    private class Flying(val stack: ItemStack, val origin: Origin, val startAt: Long)

    /**
     * Entries stay here until their elapsed time reaches FLY_MS and renderOverlay prunes them.
     */
    private val active = mutableListOf<Flying>()
    private var pendingShopId: String? = null
    private var pendingAt: Long = 0L

    /** 当前打开的商店各物品的（对齐后）原始图标与缩放落点，由 [setPending] 登记 */
    private var pendingIcons: Map<String, Icon> = emptyMap()

    /** 点击领取前登记物品图标+原始落点；须在领取回包到达之前调用。 */
    fun setPending(shopId: String, icons: Map<String, Icon>) {
        // 按当前界面的 GUI 缩放系数换算图标坐标与缩放，只在这里换算一次。
        val screen = Minecraft.getInstance().screen
        // With no open screen the icons are kept unchanged; with a factor of 2, an origin of (26,
        // 36, 2) becomes (52, 72, 4).
        val factor = if (screen == null) 1f else GuiScale.factorFor(screen)
        pendingIcons = if (factor == 1f) icons else icons.mapValues { (_, it) ->
            Icon(it.stack, Origin(it.origin.x * factor, it.origin.y * factor, it.origin.scale * factor))
        }
        pendingShopId = shopId
        pendingAt = System.currentTimeMillis()
    }

    /**
     * 领取回包到达后调用：为本次成功领到的每件物品（数量>0）起飞一次。
     * 由领取结果回包驱动，数量为 0 的条目不飞。飞行中物品由 [renderOverlay] 在 HUD 之上绘制。
     */
    fun onClaimed(shopId: String, claimed: List<ClaimedItem>) {
        val icons = pendingIcons
        val sameShop = pendingShopId == shopId
        // A response more than 3000 ms after registration is treated as stale.
        val fresh = System.currentTimeMillis() - pendingAt <= PENDING_TTL_MS
        // Clears before the checks so a mismatched or stale registration cannot be reused by a
        // later response.
        pendingIcons = emptyMap()
        pendingShopId = null
        if (!sameShop || !fresh) return  // 没登记图标或已超时作废 → 不飞，但仍吃掉上面的清空
        val now = System.currentTimeMillis()
        var seq = 0
        for (c in claimed) {
            if (c.count <= 0) continue
            // Entries with no registered icon are skipped without using a stagger slot.
            val icon = icons[c.entryId] ?: continue
            val copy = icon.stack.copy()
            copy.count = c.count
            // seq grows only for flown items, so the third one starts 80 ms after now.
            active.add(Flying(copy, icon.origin, now + seq * STAGGER_MS))
            seq++
        }
    }

    fun register() {
        registerHudRender { ctx, delta ->
            val mc = Minecraft.getInstance()
            if (mc?.screen == null) {
                renderOverlay(ctx, delta)
            }
        }
    }

    fun renderOverlay(context: GuiGraphics, delta: Float) {
        val now = System.currentTimeMillis()
        // 清掉已飞完的
        active.removeAll { now - it.startAt >= FLY_MS.toLong() }
        if (active.isEmpty()) return
        // Pending HUD draws are flushed before the clear and again after, so the flying items are
        // emitted as their own batch.
        context.flush()
        RenderSystem.clear(256, net.minecraft.client.Minecraft.ON_OSX)
        for (f in active) draw(context, f, now)
        context.flush()
    }

    private fun draw(context: GuiGraphics, f: Flying, now: Long) {
        val elapsed = now - f.startAt
        // 该物品因错峰尚未开始飞，暂不绘制
        if (elapsed < 0) return
        // t is 0 at launch and 1 at 450 ms; negative elapsed already returned above.
        val t = (elapsed / FLY_MS).coerceIn(0f, 1f)
        // At t = 0.5, k = 0.25, so the item is a quarter of the way along while already half
        // shrunk.
        val k = t * t // easeIn

        var c = Minecraft.getInstance()
        val screenW = c.window.guiScaledWidth.toFloat()
        val screenH = c.window.guiScaledHeight.toFloat()

        // 终点：快捷栏正中
        val destX = screenW / 2f
        val destY = screenH - HOTBAR_CENTER_FROM_BOTTOM
        // X/Y：从格子中心直线飞到快捷栏中心
        val px = f.origin.x + (destX - f.origin.x) * k
        val py = f.origin.y + (destY - f.origin.y) * k
        // 缩放：从原缩放线性缩小到 0
        val s = f.origin.scale * (1f - t)
        // Skips drawing once the scale is negligible.
        if (s <= 0.01f) return

        // 物品本体：以中心为基准缩放绘制
        val mats = context.pose()
        mats.pushPose()
        // Offsets by half of the scaled 16-pixel icon so the icon stays centered on (px, py).
        mats.translate((px - 8f * s).toDouble(), (py - 8f * s).toDouble(), 0.0)
        mats.scale(s, s, 1f)
        drawItemWithBar(context, f.stack, 0, 0)
        mats.popPose()

        // 计数角标：附着在物品右下角，随物品一起缩小，按物品缩放的固定比例计算。
        if (f.stack.count <= 1) return
        val sc = s * BADGE_REL_SCALE
        // With an origin scale of 1, sc drops below 0.35 once t passes about 0.364, so the badge
        // vanishes early in the flight.
        if (sc < BADGE_MIN_SCALE) return

        val countText = "×${f.stack.count}"
        val tr = c.font

        val tw = tr.width(countText).toFloat()
        // Half the icon size in badge units; this is 8 / 0.55 ≈ 14.5 at any s.
        val scaleHalf = (8f * s) / sc

        mats.pushPose()
        mats.translate(px.toDouble(), py.toDouble(), 0.0)
        mats.scale(sc, sc, 1f)
        // Places the text's right edge on the icon's right edge, with its top 8 badge units above
        // the icon's bottom edge.
        mats.translate((scaleHalf - tw).toDouble(), (scaleHalf - 8f).toDouble(), 0.0)
        context.drawString(tr, Component.literal(countText), 0, 0, -1)
        mats.popPose()
    }
}

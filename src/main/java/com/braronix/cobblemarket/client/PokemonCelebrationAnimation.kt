/*
 * Plays a queued, one-at-a-time celebration animation of a Pokémon model on the HUD. trigger
 * checks the config switch for the source, then queues an entry whose origin is either given or
 * taken from setPendingOrigin if set within 3 s. If nothing is playing, it starts the entry at
 * once. startNext pops entries until one builds a RenderablePokemon, and it sets the shared
 * playback fields. Each HUD frame with no screen open, renderOverlay moves to the next entry once
 * DURATION_MS has passed, and draw derives position, scale and alpha from wall-clock elapsed time.
 */
package com.braronix.cobblemarket.client

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.platform.registerHudRender
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

// 获得 Pokémon 时的庆祝动画：用 RenderablePokemon 在屏幕中央偏上绘制 3D 模型，经
// IconAnimationResolver 解析姿态并复用 drawHeldItem 渲染携带物。aspects 叠加 shiny。
//
// 动画阶段：
//   - 飞行：从 origin（未指定时从屏幕顶端外）平滑移动并放大到屏幕中央偏上
//   - 悬停：保持中心大体型
//   - 结束：透明度渐隐消失
object PokemonCelebrationAnimation {

    // 全局动画时长（毫秒），按墙钟计时。
    private const val DURATION_MS = 3_980L
    // 自定义时序（毫秒）：飞行 + 悬停。
    private const val FLY_MS = 980f     // 飞行时长（~1s）
    /**
     * FLY_MS + HOLD_MS = 3580 ms, and the 400 ms fade tail in draw brings the total to DURATION_MS
     * (3980).
     */
    private const val HOLD_MS = 2_600f  // 悬停时长
    // 未指定 origin 时的起点：屏幕顶端外的距离与相对终点体型的缩放比例。
    private const val SCRATCH_FROM_Y = 260f
    /**
     * With the end scale of 90 in draw, the default start is y = -260 (above the screen top) at
     * scale 18.
     */
    private const val SCRATCH_FROM_SCALE = 0.2f

    // 动画起点：位置与初始缩放，飞行时向屏幕中央插值。
    data class Origin(val x: Float, val y: Float, val scale: Float) {
        companion object {
            /**
             * The icon size is mapped to a model scale, so size 25 gives 25/25*2.5*4.5 = 11.25. If
             * centerAnchorY is false, y sits 1 px below the icon's top edge instead of at its
             * centre.
             */
            fun ofIcon(x: Int, y: Int, size: Int, centerAnchorY: Boolean): Origin = Origin(
                x + size / 2f,
                y + if (centerAnchorY) size / 2f else 1f,
                size / 25f * 2.5f * 4.5f,
            )
        }
    }

    // 队列项：每项各自记录 origin 与携带物。
    private data class Pending(
        val speciesId: String,
        val aspects: List<String>,
        val shiny: Boolean,
        val heldItemNbt: String,
        // 是否显示携带物。
        val heldItemVisible: Boolean,
        // null = 从屏幕顶端外飞入；非 null = 从该位置飞到屏幕中央。
        val origin: Origin?,
    )

    // 串行队列：动画未播放完就来新 token 时入队，当前结束后依次播放。origin 在 trigger 时绑定。
    private val queue = ArrayDeque<Pending>()

    /**
     * Playback state of the current entry: startNext sets these fields together and reset clears
     * them.
     */
    private var renderable: RenderablePokemon? = null
    private var state: FloatingState? = null
    private var origin: Origin? = null
    private var startTime: Long = 0L
    private var active = false

    /**
     * Stays true while an entry plays or entries are still waiting, even after the current one
     * ends.
     */
    fun isBusy(): Boolean = active || queue.isNotEmpty()
    /**
     * Makes the cry play once per entry; startNext sets it back to false.
     */
    private var cryTriggered = false

    // 上一帧纳秒：用墙钟计算帧间 delta（按 20 tick/s 换算），传给 drawProfilePokemon 驱动模型动画。
    private var lastFrameNanos: Long = 0L
    /**
     * Caps the per-frame delta at 2 ticks (100 ms of wall time), so a stalled frame does not push
     * the model animation far ahead.
     */
    private const val MAX_SELF_DELTA = 2.0f

    // 待绑定 origin：trigger 未指定 origin 时消费，超过 PENDING_ORIGIN_TTL_MS 作废。
    private var pendingOrigin: Origin? = null
    private var pendingOriginAt: Long = 0L
    private const val PENDING_ORIGIN_TTL_MS = 3_000L

    // 设定待绑定 origin。origin 取自点击 icon 的 GUI 坐标，GUI 缩放≠1 时须乘 GuiScale
    // 因子换算到渲染坐标，否则动画落点偏移。
    fun setPendingOrigin(origin: Origin?) {
        val adjusted = origin?.let { o ->
            val screen = Minecraft.getInstance().screen ?: return@let o
            val k = GuiScale.factorFor(screen)
            if (k == 1f) o else Origin(o.x * k, o.y * k, o.scale * k)
        }
        pendingOrigin = adjusted
        // The time is stamped even for a null origin, which takePendingOrigin then simply returns
        // as null.
        pendingOriginAt = System.currentTimeMillis()
    }

    private fun takePendingOrigin(): Origin? {
        val pending = pendingOrigin ?: return null
        pendingOrigin = null
        // The pending origin is cleared even when expired, so a stale origin can never reach a
        // later trigger.
        return if (System.currentTimeMillis() - pendingOriginAt <= PENDING_ORIGIN_TTL_MS) pending else null
    }

    fun trigger(speciesId: String, aspects: List<String>, shiny: Boolean, source: String, heldItemNbt: String = "", heldItemVisible: Boolean = true, origin: Origin? = null) {
        // 按来源门控：交易市场/抽卡/商店共用购买开关，其他来源使用拍卖/订单开关；关闭时不播放。
        val enabled = when (source) {
            "MARKET" -> ClientConfig.celebrationOnMarketBuy
            "GACHA" -> ClientConfig.celebrationOnMarketBuy
            "STORE" -> ClientConfig.celebrationOnMarketBuy
            else -> ClientConfig.celebrationOnAuctionAndOrder
        }
        if (!enabled) return
        // An explicit origin takes priority, and in that case the pending one is left unconsumed.
        queue.addLast(Pending(speciesId, aspects, shiny, heldItemNbt, heldItemVisible, origin ?: takePendingOrigin()))
        // While an entry is playing, the new one waits until renderOverlay sees the current one
        // finish and calls startNext.
        if (!active) startNext()
    }

    private fun startNext() {
        while (true) {
            // When the queue is empty, reset sets active to false, which ends rendering.
            val next = queue.removeFirstOrNull() ?: run { reset(); return }
            // Entries with an unparsable id or unknown species are skipped, as are those whose
            // RenderablePokemon constructor throws, and the loop tries the next entry.
            val speciesIdentifier = ResourceLocation.tryParse(next.speciesId) ?: continue
            val species = PokemonSpecies.getByIdentifier(speciesIdentifier) ?: continue
            // Adding "shiny" to a set leaves it unduplicated when the aspects already contain it.
            val aspects = next.aspects.toMutableSet().apply { if (next.shiny) add("shiny") }
            // 携带物由 heldIconStackForModel 生成；构造失败则跳过该项。
            val renderable = try {
                RenderablePokemon(species, aspects, heldIconStackForModel(next.heldItemVisible, "", next.heldItemNbt))
            } catch (_: Exception) {
                continue
            }
            this.renderable = renderable
            this.state = FloatingState()
            this.cryTriggered = false
            // Zero makes the first frame's delta 0, instead of spanning the gap since the previous
            // animation.
            this.lastFrameNanos = 0L
            this.origin = next.origin
            // Time is counted from the moment the entry is popped, not from when trigger queued
            // it.
            this.startTime = System.currentTimeMillis()
            this.active = true
            return
        }
    }

    // 注册 HUD 渲染层：仅在没有打开任何 Screen 时绘制。
    fun register() {
        registerHudRender { context, delta ->
            if (Minecraft.getInstance()?.screen == null) renderOverlay(context, delta)
        }
    }

    @JvmStatic
    fun renderOverlay(context: GuiGraphics, delta: Float) {
        if (!active) return
        // The next entry starts within the same frame; if none could start, nothing is drawn.
        if (System.currentTimeMillis() - startTime >= DURATION_MS) { startNext(); if (!active) return }
        // 绘制前后 flush，并清空深度缓冲，使 3D 模型不与已绘制的 UI 深度冲突。
        context.flush()
        RenderSystem.clear(256, Minecraft.ON_OSX)
        draw(context)
        context.flush()
    }

    private fun reset() {
        active = false
        renderable = null
        state = null
        origin = null
    }

    private fun draw(context: GuiGraphics) {
        // A missing renderable or state is treated as finished, and playback moves on to the next
        // entry.
        val rp = renderable ?: run { startNext(); return }
        val st = state ?: run { startNext(); return }
        val elapsed = System.currentTimeMillis() - startTime

        val mc = Minecraft.getInstance()
        val w = mc.window.guiScaledWidth
        val h = mc.window.guiScaledHeight
        // 帧间墙钟时间换算成 tick（×20），夹紧到 MAX_SELF_DELTA。
        val now = System.nanoTime()
        // For example, 50 ms between frames gives 0.05*20 = 1 tick, while a 200 ms frame would
        // give 4 and is clamped to 2.
        val frameDelta = if (lastFrameNanos == 0L) 0f else ((now - lastFrameNanos) / 1_000_000_000f * 20f).coerceAtMost(MAX_SELF_DELTA)
        lastFrameNanos = now
        val elapsedFloat = elapsed.toFloat()

        // 两段动画（帧率无关，按墙钟时间 elapsed 推进）：
        //   1) 从 origin 飞向屏幕正中并放大到终点体型（smoothstep 平滑）；
        //   2) 悬停在中心，尾段渐隐。
        val cx = w / 2f
        val cy = h / 2f - 100f    // 更靠上
        val cs = 90f              // 加大
        var drawX: Float; var drawY: Float; var drawScale: Float; var alpha: Float
        // Without an origin, the model enters horizontally centred from 260 px above the top edge.
        val from = origin ?: Origin(w / 2f, -SCRATCH_FROM_Y, cs * SCRATCH_FROM_SCALE)
        val tail = 400f           // 渐隐尾段时长
        if (elapsedFloat < FLY_MS) {
            // 飞行：从 origin 以 smoothstep 带前后加速的非线性轨迹飞向中心。
            val fp = smooth(elapsedFloat / FLY_MS)
            // smooth(0.5) = 0.5, so the model is halfway at 490 ms; smooth(0.25) = 0.15625, so it
            // starts slowly.
            drawX = from.x + (cx - from.x) * fp; drawY = from.y + (cy - from.y) * fp
            drawScale = from.scale + (cs - from.scale) * fp
            alpha = 1f
        } else {
            // 悬停：锁定中心大体型；尾段 alpha 渐隐。
            drawX = cx; drawY = cy; drawScale = cs
            val tOut = elapsedFloat - FLY_MS - HOLD_MS      // 0..400 尾段进度
            // At 3780 ms, tOut is 200, so alpha = 0.5; alpha reaches 0 at 3980 ms, when
            // renderOverlay switches entries.
            alpha = if (elapsedFloat < FLY_MS + HOLD_MS) 1f else 1f - (tOut / tail)
        }

        // 直接调用 drawProfilePokemon 绘制模型，四个颜色分量都传 alpha 以实现渐隐。
        val rotation = PokemonIconRenderer.iconRotation()
        // 按绘制位置与鼠标坐标解析姿态与头部朝向。
        val anim = com.braronix.cobblemarket.client.icon.IconAnimationResolver.resolve(
            rp, st, rotation, drawX, drawY, com.braronix.cobblemarket.client.icon.IconRegistry.mouseX, com.braronix.cobblemarket.client.icon.IconRegistry.mouseY, true, false,
        )
        // 平移到绘制位置；缩放由 drawScale 传给 drawProfilePokemon。
        context.pose().pushPose()
        // After this translation, the model is drawn relative to (drawX, drawY).
        context.pose().translate(drawX.toDouble(), drawY.toDouble(), 0.0)
        try {
            // The entry's aspects are reapplied to the floating state each frame before drawing.
            st.setCurrentAspects(rp.aspects)
            drawProfilePokemon(
                rp.species.resourceIdentifier, context.pose(), rotation, anim.poseType, st,
                frameDelta, drawScale, null, false, true, alpha, alpha, alpha, alpha, anim.headYaw, anim.headPitch, 0,
            )
            // 携带物随模型一起淡出。
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, alpha)
            PokemonIconRenderer.drawHeldItem(context, rp.heldItem, st, context.pose())
            // Resetting the shader colour keeps later HUD drawing from inheriting the fade.
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
            if (!cryTriggered) {
                // The flag is set before the cry is played, so a throwing call cannot retry it on
                // every frame.
                cryTriggered = true
                // 叫声只触发一次：沉睡时跳过；playCelebrationCry 未成功时改播 cry 动画。
                if (!com.braronix.cobblemarket.client.icon.IconAnimationResolver.isSleeping(rp)) {
                    if (!com.braronix.cobblemarket.client.icon.IconAnimationResolver.playCelebrationCry(st, rp)) {
                        st.addFirstAnimation(setOf("cry"))
                    }
                }
            }
        } catch (_: Exception) { }
        // popPose runs after the catch, so the pose stack stays balanced even when drawing throws.
        context.pose().popPose()
    }

    /**
     * This is smoothstep: it maps 0 to 0 and 1 to 1, with zero slope at both ends.
     */
    private fun smooth(k: Float): Float = k * k * (3f - 2f * k)
}

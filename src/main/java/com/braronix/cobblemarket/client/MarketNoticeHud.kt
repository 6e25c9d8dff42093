/*
 * Shows incoming market trade notices as a row of framed icons at the top centre of the HUD, each
 * holding either a Pokémon model or an item stack. push turns a server payload into a Notice and
 * appends it to the live queue, moving the oldest into the fading list once more than three are
 * live. render, hooked in through register, expires live notices after their hold time and lays
 * out target slots, with live entries centred and fading ones to their left. It then eases every
 * notice toward its slot and draws the fading entries first, with the live ones on top. Both
 * collections and the frame-time baseline are object state shared by push and render.
 */
package com.braronix.cobblemarket.client

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.icon.IconAnimationResolver
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.network.MarketNoticePayload
import com.braronix.cobblemarket.platform.registerHudRender
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.nbt.TagParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import org.lwjgl.opengl.GL11

/**
 * 市场交易通知 HUD：屏幕顶部居中的一排通知条。
 *
 *  - 同一时刻最多 [MAX_VISIBLE] 条可见；超出时最早的一条转入淡出。
 *  - 每条停留 [HOLD_MS] 后淡出，alpha = 1 - elapsed/FADE_MS 线性下降。
 *  - 各条位置按帧时间指数趋近目标槽位。
 */
object MarketNoticeHud {

    private const val SIZE = 40       // 贴图完整显示边长（像素）
    private const val TEX_SIZE = 256  // 贴图源尺寸，按此缩放采样
    private const val GAP = 8         // 条之间间隙，槽位步进 SIZE+GAP = 48
    private const val TOP_MARGIN = 2  // 顶部边距
    private const val MAX_VISIBLE = 3
    /**
     * A notice stays live for 3000 ms from bornAt, then fades over 450 ms: alpha is 0.5 at 225 ms
     * into the fade, and the notice is removed at 450 ms.
     */
    private const val HOLD_MS = 3000L
    private const val FADE_MS = 450f
    // 入场动画：缓出的竖直下滑。
    private const val ENTER_MS = 220f
    /**
     * The offset is -(1-t)²·46, so at t = 0.5 (110 ms) the notice sits 11.5 px above its slot.
     */
    private const val ENTER_FROM = 46f // 入场起点相对目标上移的像素
    /**
     * 槽位追赶速度（每秒）：经过 t 秒已走完约 1 − e^(−FOLLOW_SPEED·t)。
     */
    private const val FOLLOW_SPEED = 14f
    /**
     * 单帧 delta 上限（单位 tick）：卡顿后首帧不一把跳到终点。
     */
    private const val MAX_SELF_DELTA = 2f

    /**
     * 最近一帧的系统纳秒时间，用于在方法内独立派生 `selfDelta`（单位：ticks）。
     * 0 表示尚未初始化。
     */
    private var lastFrameNanos = 0L

    private val TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/notification/notification.png"
    )

    /** 通知音 ID。 */
    const val SOUND_ID = "market_notice"

    /**
     * Holds one kind of content: push sets renderable and state only when isPokemon is true and
     * stack only otherwise, and drawOne branches on isPokemon.
     */
    private class Notice(
        val isPokemon: Boolean,
        val renderable: RenderablePokemon?,
        val state: FloatingState?,
        val stack: ItemStack?,
        val bornAt: Long,
    ) {
        // 当前绘制位置；NaN 表示尚未定位，首次趋近时直接取目标位置。
        var x = Float.NaN
        var y = Float.NaN
        /**
         * render rewrites these before every stepToward, except that a fading notice with a
         * position keeps its last targetX while nothing is live.
         */
        var targetX = 0f
        var targetY = 0f
        var entered = false  // 入场滑动动画是否已播完
        /**
         * Also drives alphaOf and removal from fading; a non-zero value disables the entry slide.
         */
        var dyingAt = 0L     // 0 表示仍在显示；非 0 为开始淡出的时间
    }

    /**
     * Kept in arrival order so the head is the oldest; both eviction in push and expiry in render
     * remove only from the front.
     */
    private val live = ArrayDeque<Notice>()

    /** 淡出中的 notice 列表，按加入顺序排列 */
    private val fading = mutableListOf<Notice>()

    /**
     * 接收服务端通知并入列；客户端关闭 [ClientConfig.marketNotice] 时忽略。
     */
    fun push(payload: MarketNoticePayload) {
        // Disabled notices are dropped before any parsing, so no layout state changes.
        if (!ClientConfig.marketNotice) return

        val renderable: RenderablePokemon?
        val stack: ItemStack?
        if (payload.isPokemon) {
            // An unparsable id or unknown species drops the notice silently instead of showing an
            // empty frame.
            val speciesId = ResourceLocation.tryParse(payload.speciesId) ?: return
            val species = PokemonSpecies.getByIdentifier(speciesId) ?: return
            val aspects = payload.aspects.toMutableSet()
            // shiny 标记缺失时补入 aspects。
            if (payload.shiny && !aspects.contains("shiny")) aspects.add("shiny")
            // 仅在 heldItemVisible 时展示携带物品。
            val held = heldItemStackOf(payload)
            renderable = RenderablePokemon(
                species = species,
                aspects = aspects,
                heldItem = if (payload.heldItemVisible) held else ItemStack.EMPTY
            )
            stack = null
        } else {
            // Parsing an item needs the client level's registry access, so without NBT or a loaded
            // level the notice is discarded.
            val nbt = payload.itemNbt ?: return
            val level = Minecraft.getInstance().level ?: return
            val registry = level.registryAccess() ?: return
            val parsed = ItemStack.parseOptional(registry, nbt)
            if (parsed.isEmpty) return
            // The payload count overrides the parsed count, and 0 or a negative count becomes 1.
            parsed.count = payload.count.coerceAtLeast(1)
            renderable = null
            stack = parsed
        }
        val notice = Notice(
            isPokemon = payload.isPokemon,
            renderable = renderable,
            state = if (payload.isPokemon) FloatingState() else null,
            stack = stack,
            bornAt = System.currentTimeMillis()
        )
        live.addLast(notice)
        // 容量满：最早的条目转入淡出
        while (live.size > MAX_VISIBLE) {
            val evicted = live.removeFirst()
            evicted.dyingAt = System.currentTimeMillis()
            fading.add(evicted)
        }
    }

    /** 从 SNBT 重建携带物品；为空或解析失败时返回 EMPTY。 */
    private fun heldItemStackOf(payload: MarketNoticePayload): ItemStack {
        if (payload.heldItemNbt.isEmpty()) return ItemStack.EMPTY
        val level = Minecraft.getInstance().level ?: return ItemStack.EMPTY
        val registry = level.registryAccess() ?: return ItemStack.EMPTY
        // Any parse exception becomes EMPTY, so a bad held item never drops the whole notice.
        return runCatching {
            ItemStack.parseOptional(registry, TagParser.parseTag(payload.heldItemNbt))
        }.getOrDefault(ItemStack.EMPTY)
    }

    fun register() {
        // The hook's delta argument is ignored; render derives its own delta from System.nanoTime.
        registerHudRender { context, _ -> render(context) }
    }

    private fun render(context: GuiGraphics) {
        // 无任何通知时跳过所有逻辑。
        if (live.isEmpty() && fading.isEmpty()) return

        val now = System.currentTimeMillis()
        val nowNanos = System.nanoTime()
        // 帧间墙钟 → selfDelta（单位 tick），经 [MAX_SELF_DELTA] 截断。
        val selfDelta = if (lastFrameNanos == 0L) 0f
            else (((nowNanos - lastFrameNanos) / 1_000_000_000f) * 20f).coerceAtMost(MAX_SELF_DELTA)
        lastFrameNanos = nowNanos
        val w = context.guiWidth()

        // 1. 到期检测：live 最早一条停留满 HOLD_MS → 移到 fading
        while (live.isNotEmpty() && now - live.first().bornAt >= HOLD_MS) {
            val gone = live.removeFirst()
            gone.dyingAt = now
            fading.add(gone)
        }

        // 2. 计算目标位置：live 整组水平居中；fading 依次排在 live 左侧。
        val n = live.size
        // For n = 3 on a 320-wide GUI, listW = 3·40 + 2·8 = 136 and liveStartX = 92, giving slots
        // at 92, 140 and 188.
        val listW = n * SIZE + (n - 1) * GAP
        val liveStartX = (w - listW) / 2f
        // 为 live 设 targetX：整条居中
        live.forEachIndexed { i, notice ->
            notice.targetX = liveStartX + i * (SIZE + GAP)
            notice.targetY = TOP_MARGIN.toFloat()
        }
        // 为 fading 设 targetX：排在 live 起点左侧的槽位
        if (n > 0) {
            fading.forEachIndexed { i, notice ->
                notice.targetX = liveStartX - (fading.size - i) * (SIZE + GAP)
                notice.targetY = TOP_MARGIN.toFloat()
            }
        } else {
            // live 为空：尚未定位的 fading 以屏幕中央为目标
            for (notice in fading) {
                // Already-positioned entries keep their previous targetX and fade where they were
                // heading instead of recentring.
                if (notice.x.isNaN()) {
                    notice.targetX = (w - SIZE) / 2f
                }
                notice.targetY = TOP_MARGIN.toFloat()
            }
        }

        // 3. 按帧时间趋近 targetX/Y。
        stepToward(selfDelta, live)
        stepToward(selfDelta, fading)

        // 4. 先绘制 fading，后绘制 live；alpha 由淡出进度决定，显示期恒为 1f。
        for (notice in fading + live) {
            val alpha = alphaOf(notice, now)
            if (alpha <= 0.01f) continue
            // 入场：未播完且未淡出的 notice 从上方缓出下滑到目标位置。
            val enterOffsetY = if (!notice.entered && notice.dyingAt == 0L) {
                val t = ((now - notice.bornAt) / ENTER_MS).coerceIn(0f, 1f)
                // entered latches at t = 1 so later frames skip this branch; a notice evicted
                // mid-slide loses its offset at once because dyingAt is set.
                if (t >= 1f) notice.entered = true
                // ease-out quad：t=0 上移 ENTER_FROM → t=1 归零
                -(1f - t) * (1f - t) * ENTER_FROM
            } else 0f
            drawOne(context, notice, notice.x, notice.y + enterOffsetY, alpha, selfDelta)
        }

        // 5. 清理已过淡出期的 fading 条
        fading.removeIf { now - it.dyingAt >= FADE_MS.toLong() }
        // 全部结束时重置 delta 基线，下次出条时首帧不用过期的时间差。
        if (live.isEmpty() && fading.isEmpty()) {
            lastFrameNanos = 0L
        }
    }

    private fun alphaOf(notice: Notice, now: Long): Float {
        if (notice.dyingAt == 0L) return 1f
        // A negative elapsed time clamps to 0 and still yields alpha 1.
        val t = ((now - notice.dyingAt) / FADE_MS).coerceIn(0f, 1f)
        return 1f - t
    }

    // 未定位（NaN）的 notice 直接定在目标；之后逐帧按 selfDelta 指数趋近 targetX/Y。
    private fun stepToward(selfDelta: Float, list: List<Notice>) {
        // k = 1 − e^(−FOLLOW_SPEED·dt)，dt 为秒
        val k = (1f - kotlin.math.exp(-FOLLOW_SPEED.toDouble() * (selfDelta / 20f)).toFloat())
        for (n in list) {
            // Snapping first makes this frame's step a no-op for new notices, so only the entry
            // offset animates their arrival.
            if (n.x.isNaN()) { n.x = n.targetX; n.y = n.targetY }
            n.x += (n.targetX - n.x) * k
            n.y += (n.targetY - n.y) * k
        }
    }

    private fun drawOne(context: GuiGraphics, notice: Notice, x: Float, y: Float, alpha: Float, selfDelta: Float) {
        // The frame snaps to whole pixels, while the model and item below use the unrounded x and
        // y.
        val px = x.toInt()
        val py = y.toInt()
        // 保存调用前的 shader color，方法末 finally 恢复；中途异常亦不污染
        val prevR = RenderSystem.getShaderColor()[0]
        val prevG = RenderSystem.getShaderColor()[1]
        val prevB = RenderSystem.getShaderColor()[2]
        val prevA = RenderSystem.getShaderColor()[3]
        // The alpha tints the frame blit, and the outer finally restores the colour even on the
        // early returns below.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha)
        try {
            // 1. 木头框：TEX_SIZE 贴图缩放到 SIZE
            context.pose().pushPose()
            try {
                context.pose().translate(px.toDouble(), py.toDouble(), 0.0)
                // 缩放系数 40/256 = 0.15625
                context.pose().scale(SIZE.toFloat() / TEX_SIZE, SIZE.toFloat() / TEX_SIZE, 1f)
                context.blit(TEXTURE, 0, 0, 0f, 0f, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE)
            } finally {
                context.pose().popPose()
            }

            if (notice.isPokemon) {
                // 2. 模型内容：水平居中于框，顶部留出 inset
                val renderable = notice.renderable ?: return
                val state = notice.state ?: return
                val inset = SIZE * 0.12f
                val cx = x + SIZE / 2f
                val cy = y + inset
                val rot = PokemonIconRenderer.iconRotation()
                // 按用户配置选择漂浮或静态动作
                val mc = Minecraft.getInstance()
                // Converts window pixels to GUI coordinates before passing them to the resolver.
                val mouseXInt = (mc.mouseHandler.xpos() / mc.window.guiScale).toInt()
                val mouseYInt = (mc.mouseHandler.ypos() / mc.window.guiScale).toInt()
                val anim = IconAnimationResolver.resolve(
                    renderable = renderable,
                    state = state,
                    rotation = rot,
                    centerX = cx,
                    centerY = cy,
                    mouseX = mouseXInt,
                    mouseY = mouseYInt,
                    animate = ClientConfig.iconAnimMode == IconAnimMode.FLOAT,
                    preview = false
                )
                val matrices = context.pose()
                // 模型缩放：按框内可用边长换算
                val s = (SIZE - 2 * inset) / 25f * 2.5f
                matrices.pushPose()
                try {
                    matrices.translate(cx.toDouble(), cy.toDouble(), 0.0)
                    matrices.scale(s, s, 1f)
                    // 先提交已排队的绘制，再清空深度缓冲，避免模型与已绘制内容深度冲突
                    context.flush()
                    RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
                    state.setCurrentAspects(renderable.aspects)
                    val resourceIdentifier = renderable.species.resourceIdentifier
                    // Outside FLOAT mode no frame time is passed to the draw; in FLOAT mode it
                    // uses the same capped delta as movement.
                    val animFrameDelta = if (ClientConfig.iconAnimMode == IconAnimMode.FLOAT) selfDelta else 0f
                    drawProfilePokemon(
                        resourceIdentifier, matrices, rot, anim.poseType, state, animFrameDelta, 4.5f,
                        null, false, true, alpha, alpha, alpha, alpha, anim.headYaw, anim.headPitch, 0
                    )
                    // 立即提交模型绘制
                    context.flush()
                } finally {
                    matrices.popPose()
                }
            } else {
                // 3. 物品内容：16×16 图标放大 1.4 倍，以框中心为枢轴：origin = center − 8×scale。
                val stack = notice.stack ?: return
                // The scaled icon is 16 · 1.4 = 22.4 px, so an origin of x + 8.8 leaves 8.8 px on
                // each side of the 40-px frame.
                val scale = 1.4f
                context.pose().pushPose()
                try {
                    context.pose().translate(
                        (x + SIZE / 2f - 8f * scale).toDouble(),
                        (y + SIZE / 2f - 8f * scale).toDouble(),
                        0.0
                    )
                    context.pose().scale(scale, scale, 1f)
                    // Drawn at (0, 0), so its position and size come only from the transforms
                    // above.
                    drawItemWithBar(context, stack, 0, 0)
                } finally {
                    context.pose().popPose()
                }
            }
        } finally {
            RenderSystem.setShaderColor(prevR, prevG, prevB, prevA)
        }
    }
}

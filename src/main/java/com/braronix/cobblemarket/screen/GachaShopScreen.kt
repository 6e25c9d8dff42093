/*
 * Renders a gacha shop: a scaled background panel, a horizontal staircase band of reward slots
 * between two divider lines, per-tier percentages above the band, and draw buttons below it. A
 * draw click sends RollGachaPayload and locks the buttons. onRollResult parses the server's SNBT
 * reward strings into ResultItem and queues one or more spin rounds. tick() advances those rounds
 * on a timer until finishSpin reveals the result as a celebration animation or a result dialog,
 * then sends ConfirmGachaDeliveryPayload once. render and tick share the mutable fields, and
 * applyRollButtonState recomputes every button from them each tick; open and close animations
 * scale the panel between the mouse position and its resting rectangle.
 */
package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.BalanceCache
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.CustomShopCooldownCache
import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.ItemCelebrationAnimation
import com.braronix.cobblemarket.client.PokemonCelebrationAnimation
import com.braronix.cobblemarket.client.ShopCardDiscountCache
import com.braronix.cobblemarket.client.amountWithUnit
import com.braronix.cobblemarket.client.drawShopCardIcon
import com.braronix.cobblemarket.client.formatPriceLong
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.client.playSpinTickSound
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.AnnounceGachaShinyPayload
import com.braronix.cobblemarket.network.ConfirmGachaDeliveryPayload
import com.braronix.cobblemarket.network.GachaRollResultPayload
import com.braronix.cobblemarket.network.RequestShopCardDiscountPayload
import com.braronix.cobblemarket.network.RollGachaPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.discountPercentTextWithSymbol

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.TagParser
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import org.lwjgl.glfw.GLFW

/**
 * 扭蛋商店界面。
 *
 * 外观复用积分商店的 1280×720 背景，主体是中央游戏区：上下分隔线内的横向阶梯转盘带。
 * 抽卡时转带滚动并减速停在落点，随后开出结果（结果弹窗或礼花）；未抽卡时展示带自动匀速滚动。
 * 分隔线上方显示各档占比，底部为抽卡按钮；管理员可见编辑抽池与记录入口。
 */
class GachaShopScreen(
    val shopId: String,
    private val shopName: String,
    private val returnToAdmin: Boolean = false,
    val shopCurrency: MarketCurrency = MarketCurrency.POINTS,
    val gachaPrice: Long = 0,
    private val displayBandRaw: List<String> = emptyList(),
    private val allowTenPull: Boolean = false,
    /** 抽池各档颜色（与 [gachaTierWeights] 同序） */
    private val gachaTierColors: List<Int> = emptyList(),
    /** 抽池各档权重（与 [gachaTierColors] 同序，总和 = 概率分母） */
    private val gachaTierWeights: List<Int> = emptyList()
) : Screen(Component.literal(shopName.ifEmpty { shopId })),
    CustomCloseAnimationScreen {

    /** 背景纹理与布局常量（纹理像素） */
    private companion object {
        /**
         * Texture drawn as the entire panel; drawBackgroundScaled stretches its full TEX_W×TEX_H
         * area into whatever rectangle it is given.
         */
        val BACKGROUND: ResourceLocation =
            ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/points_market_background.png")

        /**
         * Texture size in pixels; bgScale fits this size inside the screen, and blit uses it as
         * both region and sheet size.
         */
        private const val TEX_W = 1280
        private const val TEX_H = 720

        /** 背景四边与屏幕间距比例 */
        private const val MARGIN_RATIO = 0.04F

        /** 背景边框宽度 */
        private const val TEX_BORDER = 90

        /** 返回按钮尺寸 */
        private const val BACK_W = 50
        /**
         * BACK_H is reused by dividerTopY and dividerBottomY, so changing it also moves both
         * dividers.
         */
        private const val BACK_H = 16
        /**
         * In texture pixels; converted with texPx so the title follows the panel scale.
         */
        private const val TITLE_TOP = 28
        /** 顶部按钮行相对边框的下移量 */
        private const val ROW_TOP_OFFSET = 3
        /** 抽卡按钮距背景下沿 */
        private const val BACK_BOTTOM = 75

        /**
         * Draw button sizes are screen pixels and are not scaled; drawDecor and
         * drawCardDiscountLine repeat the same row arithmetic, so they must stay in step with
         * init.
         */
        private const val DRAW_BTN_W = 120
        private const val DRAW_BTN_H = 20
        private const val DRAW_BTN_GAP = 8

        /** 转盘可视带两侧留白、分隔线向两侧外扩的像素 */
        private const val POOL_EDGE = 78
        /**
         * POOL_EDGE is in texture pixels (scaled by texPx), while DIVIDER_EXTEND is a fixed
         * screen-pixel overhang on each end of the divider lines.
         */
        private const val DIVIDER_EXTEND = 2
        /** 转盘带与各自分隔线的间距，上下对称 */
        private const val DIVIDER_GAP = 6

        /** 分隔线上方各档占比统计行 */
        private const val STATS_ROW_H = 26
        /**
         * Starting tier swatch size; drawTierStatsRow drops it to 16 when the row still does not
         * fit after the gap has been narrowed.
         */
        private const val STATS_CELL = 20
        /**
         * Space between a tier swatch and its percentage text.
         */
        private const val STATS_TEXT_GAP = 4

        // ── 转盘动画 ──
        /** 单轮时长 */
        private const val SPIN_MS = 7000L
        /** 快进段占总时长的比例 */
        private const val FAST_SPLIT = 0.3F
        /** 快进段初速度（归一化） */
        private const val FAST_V0 = 5.5F
        /** 十连每轮滚动时长 */
        private const val SPIN_TEN_MS = 800L
        /** 待机滚动每格时长 */
        private const val IDLE_SLIDE_MS = 2500L

        /** 宝可梦槽底图占方格的比例 */
        private const val SLOT_ART_RATIO = 0.4F

        /** 宝可梦图标占方格的比例 */
        private const val POKEMON_ICON_RATIO = 0.8F

        /** 落点指示条尺寸与间距 */
        private const val POINTER_H = 8
        /**
         * Distance from the pointer tip to the top of the centre slot; the POINTER_H rows grow
         * downward from the tip, so the triangle ends 8 pixels above the slot.
         */
        private const val POINTER_GAP = 16

        /** 物品图标在方格内的缩放比例 */
        private const val ITEM_ICON_RATIO = 0.8F
    }

    // Widgets are created in init; editPoolButton and historyButton stay null for players without
    // manage rights, and listOfNotNull skips them later.
    private var backButton: NineSliceButton? = null
    private var editPoolButton: NineSliceButton? = null
    private var historyButton: NineSliceButton? = null
    private var drawOnceButton: NineSliceButton? = null
    private var drawTenButton: NineSliceButton? = null

    /** 抽卡展示弹窗；非空时弹窗覆盖在转盘之上 */
    private var resultItems: List<ResultItem>? = null

    /** 已向服务器发出抽卡、等待结果 */
    private var rollInFlight = false

    /** 发出抽卡的时刻，超时兜底复位 */
    private var rollSentAt = 0L

    /** 抽卡成功、尚未向服务端确认交付 */
    private var awaitingDelivery = false

    /** 待机展示带 */
    private val idleBand: List<ResultItem> by lazy { displayBandRaw.mapNotNull { parseReward(it) } }

    /** 顶部各档占比（颜色, 百分比），按占比从大到小 */
    private val tierStats: List<Pair<Int, Double>> by lazy {
        // Clamping to 1 makes empty or all-zero weights yield 0% rows instead of dividing by zero;
        // weights [1, 3] give 25.0 and 75.0, and the 75.0 row sorts first.
        val total = gachaTierWeights.sum().coerceAtLeast(1)
        // zip stops at the shorter list, so a tier with a colour but no weight, or the reverse, is
        // left out of the row.
        gachaTierColors.zip(gachaTierWeights)
            .map { (c, w) -> c to (w.toDouble() * 100.0 / total) }
            .sortedByDescending { it.second }
    }

    // ── 转盘动画 ──
    /** 多轮队列；null 表示当前无动画 */
    private var spinBands: List<List<ResultItem>>? = null
    // Index of the round currently scrolling inside spinBands; tick moves it forward once each
    // round's duration has elapsed.
    private var spinBandIndex = 0
    // Stream index the band lands on in every round; onRollResult clamps it against the first
    // band's size only.
    private var spinStopIndex = 0
    // Start time of the current round; spin progress is measured from here, so advanceSpin resets
    // it for each new round.
    private var spinStartAt = 0L

    /** 单抽/十连最终结果，动画结束时开出 */
    private var spinResult: List<ResultItem>? = null

    /**
     * 落点定格的最末一轮转带：结算礼花期间继续展示这一落点画面，
     * 不切回待机带；礼花结束后复位。
     */
    private var frozenBand: List<ResultItem>? = null
    // Stream index that goes with frozenBand, so the frozen band shows exactly where the last
    // round stopped.
    private var frozenStop = 0

    /** 转盘滚动音节拍累加（每累满 1 个槽位响一次） */
    private var spinTickAccum = 0F
    // Eased cell position reached on the previous tick; updateSpinTicks adds only the forward
    // difference to spinTickAccum.
    private var spinTickCells = 0F

    /** 打开动画状态。 */
    private var openAnimStarted = false
    // Open animation state: it starts once in init, and the origin is taken from the mouse
    // position on the first frame that renders it.
    private var openAnimStart = 0L
    private var openAnimOriginX = 0F
    private var openAnimOriginY = 0F
    private var openAnimOriginCaptured = false
    private val openAnimMs = 220L
    private val openAnimStartScale = 0.06F

    /** 关闭动画状态。 */
    private var closeAnimStarted = false
    // Close animation state: the target screen is held until tick sees the 100 ms run finish.
    private var closeAnimStart = 0L
    private var closeAnimTarget: Screen? = null
    private val closeAnimMs = 100L

    // Fraction of the open animation elapsed, clamped to [0, 1]; 110 ms after start it is 0.5.
    private fun openAnimRaw(): Float = ((System.currentTimeMillis() - openAnimStart).toFloat() / openAnimMs).coerceIn(0F, 1F)

    // Stays false until init has started the animation, then is true for the first 220 ms.
    private fun openAnimActive(): Boolean = openAnimStarted && openAnimRaw() < 1F

    private fun closeAnimRaw(): Float = ((System.currentTimeMillis() - closeAnimStart).toFloat() / closeAnimMs).coerceIn(0F, 1F)

    // True from a successful startCustomClose until finishCustomClose clears it; render draws only
    // the close animation while it holds.
    override fun isCustomCloseActive(): Boolean = closeAnimStarted

    // A second request while a close is running returns false and keeps the first target.
    override fun startCustomClose(target: Screen?): Boolean {
        if (closeAnimStarted) return false
        closeAnimStarted = true
        closeAnimStart = System.currentTimeMillis()
        closeAnimTarget = target
        return true
    }

    // Flags are cleared before setScreen, so the next screen does not find this one mid-close; a
    // null target leaves no screen open.
    private fun finishCustomClose() {
        closeAnimStarted = false
        val to = closeAnimTarget
        closeAnimTarget = null
        minecraft?.setScreen(to)
    }

    // ── Layout（比例跟随屏幕） ──

    private data class BgRect(val x: Int, val y: Int, val w: Int, val h: Int)

    /** 背景缩放比。 */
    private fun bgScale(): Float = min(width * (1F - MARGIN_RATIO * 2) / TEX_W, height * (1F - MARGIN_RATIO * 2) / TEX_H)

    // Centres the scaled texture; for a 480×270 GUI the scale is 0.345, giving a 442×248 rect at
    // (19, 11).
    private fun bgRect(): BgRect {
        val scale = bgScale()
        val drawW = (TEX_W * scale).roundToInt()
        val drawH = (TEX_H * scale).roundToInt()
        return BgRect((width - drawW) / 2, (height - drawH) / 2, drawW, drawH)
    }

    /** 缩放后的边框内缩。 */
    private fun borderInset(): Int = (TEX_BORDER * bgScale()).roundToInt()

    /** 等比放大后的像素尺寸。 */
    private fun texPx(value: Int): Int = (value * bgScale()).roundToInt()

    /** 顶部按钮行 y。 */
    private fun redeemRowY(bg: BgRect): Int =
        bg.y + borderInset() + ROW_TOP_OFFSET

    // init can run again on resize; the openAnimStarted guard keeps the open animation from
    // restarting.
    override fun init() {
        super.init()
        if (!openAnimStarted) {
            openAnimStarted = true
            openAnimStart = System.currentTimeMillis()
        }
        val bg = bgRect()
        val inset = borderInset()

        backButton = NineSliceButton(
            bg.x + bg.w - inset - BACK_W,
            redeemRowY(bg),
            BACK_W,
            BACK_H,
            Component.literal(""),
            {
                // Ignored while a spin runs; otherwise it hands the close to CloseAnimation,
                // targeting the admin screen when returnToAdmin is set and null otherwise.
                if (!isSpinActive()) CloseAnimation.start(if (returnToAdmin) CustomShopAdminScreen() else null)
            },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48, iconTexH = 48,
            iconScale = 0.25F,
            tooltip = Component.translatable("cobblemarket.gui.back")
        ).also { addRenderableWidget(it) }

        // 编辑入口：仅管理员可见，点击进入抽池编辑页
        if (canManage()) {
            // The button sits left of the back button with an 8 px gap, and its width follows the
            // label but is at least 60.
            val label = Component.translatable("cobblemarket.gacha.admin.edit_pool")
            val bw = (font.width(label) + 12).coerceAtLeast(60)
            editPoolButton = NineSliceButton(
                bg.x + bg.w - inset - BACK_W - 8 - bw,
                redeemRowY(bg),
                bw, BACK_H,
                label,
                {
                    // This screen is passed to the editor, and clicks are ignored while a spin is
                    // running.
                    if (!isSpinActive()) minecraft?.setScreen(GachaTierAdminScreen(shopId, shopName, this))
                }
            ).also { addRenderableWidget(it) }
        }

        // 记录入口：左上，仅管理员可见
        if (canManage()) {
            // Placed at the left border inset on the same row as the back button, at least 76
            // wide.
            val label = Component.translatable("cobblemarket.shop_history.gacha_button")
            val bw = (font.width(label) + 12).coerceAtLeast(76)
            historyButton = NineSliceButton(
                bg.x + inset,
                redeemRowY(bg),
                bw, BACK_H,
                label,
                {
                    // Opens the gacha history filtered to this shop, with this screen as the
                    // underlying screen.
                    if (!isSpinActive()) minecraft?.setScreen(
                        HistoryScreen(
                            isGacha = true,
                            viewingShopId = shopId,
                            viewingShopShop = true,
                            viewingShopTitle = Component.literal(shopName.ifEmpty { shopId }),
                            underlying = this
                        )
                    )
                }
            ).also { addRenderableWidget(it) }
        }

        // 底部抽一发 / 抽十连，成对居中
        val drawY = bg.y + bg.h - texPx(BACK_BOTTOM) - DRAW_BTN_H
        // With ten-pulls allowed the pair is centred as one 248 px row (two 120 px buttons and an
        // 8 px gap), so rowX is the panel centre minus 124.
        if (allowTenPull) {
            val rowX = bg.x + bg.w / 2 - (DRAW_BTN_W * 2 + DRAW_BTN_GAP) / 2
            drawOnceButton = NineSliceButton(
                rowX, drawY, DRAW_BTN_W, DRAW_BTN_H, drawButtonLabel(1), { startRoll(false) }
            ).also { addRenderableWidget(it) }
            drawTenButton = NineSliceButton(
                rowX + DRAW_BTN_W + DRAW_BTN_GAP, drawY, DRAW_BTN_W, DRAW_BTN_H, drawButtonLabel(10), { startRoll(true) }
            ).also { addRenderableWidget(it) }
        } else {
            // A single button is centred on the panel's midline.
            drawOnceButton = NineSliceButton(
                bg.x + bg.w / 2 - DRAW_BTN_W / 2, drawY, DRAW_BTN_W, DRAW_BTN_H, drawButtonLabel(1), { startRoll(false) }
            ).also { addRenderableWidget(it) }
        }

        // Requests this shop's card discount; drawCardDiscountLine shows whatever rate
        // ShopCardDiscountCache holds for shopId on each frame.
        sendToServer(RequestShopCardDiscountPayload(shopId))
        // Sets the buttons from the current cooldown before the first tick runs.
        applyRollButtonState()
    }

    // Gates the edit-pool and history buttons, which are only created when this is true at init
    // time.
    private fun canManage(): Boolean =
        ClientPermissionCache.isServerOwner || ClientPermissionCache.has("cobblemarket.admin.points.shop")

    // ── 抽卡流程 ──

    private fun startRoll(tenPull: Boolean) {
        // Re-entry guard: no new roll while one is in flight, a result dialog is open, or a
        // celebration is still playing.
        if (rollInFlight || resultItems != null || celebrationBusy()) return
        // The cooldown is checked from the client cache; while it runs, the player gets a fail
        // sound and a chat message, and nothing is sent.
        val remaining = CustomShopCooldownCache.shopRemainingOf(shopId)
        if (remaining > 0) {
            playFailSound()
            minecraft?.player?.displayClientMessage(cooldownText(remaining), false)
            return
        }
        // Set before sending so a second click cannot send a second roll; tick clears it after 3 s
        // if no reply comes.
        rollInFlight = true
        rollSentAt = System.currentTimeMillis()
        applyRollButtonState()
        sendToServer(RollGachaPayload(shopId, tenPull))
    }

    /** 处理服务端回传的抽卡结果。 */
    fun onRollResult(payload: GachaRollResultPayload) {
        // Results for other shops are dropped without touching any state.
        if (payload.shopId != shopId) return
        // Cleared on both success and failure, so a failed roll frees the buttons at once.
        rollInFlight = false
        if (payload.success) {
            // Marks a delivery as pending so confirmDelivery sends its payload exactly once for
            // this roll.
            awaitingDelivery = true
            // Unparseable rewards are dropped from the result list, but unparseable band entries
            // become empty slots so the band length and stop index stay aligned.
            val result = payload.rewards.mapNotNull { parseReward(it) }
            val single = payload.spin.map { parseReward(it) ?: emptyResultItem() }
            val bands = payload.spinBands.map { band -> band.map { parseReward(it) ?: emptyResultItem() } }
            when {
                // Multi-round bands win over the single band; the same stop index is used for
                // every round.
                bands.isNotEmpty() -> {
                    spinBands = bands
                    spinBandIndex = 0
                    spinStopIndex = payload.stopIndex.coerceIn(0, bands.first().size - 1)
                    spinStartAt = System.currentTimeMillis()
                    resetSpinTicks()
                    spinResult = result
                }

                // A single spin band is wrapped as a one-round queue, so isTenSpin stays false and
                // the 7 s timing applies.
                single.isNotEmpty() -> {
                    spinBands = listOf(single)
                    spinBandIndex = 0
                    spinStopIndex = payload.stopIndex.coerceIn(0, single.size - 1)
                    spinStartAt = System.currentTimeMillis()
                    resetSpinTicks()
                    spinResult = result
                }

                else -> resultItems = result
            }
        }
        applyRollButtonState()
    }

    private fun currentSpinBand(): List<ResultItem>? = spinBands?.getOrNull(spinBandIndex)

    /** 两段缓动：快进段从初速 v0 减到 v1，慢段从 v1 平滑停住；输入 [0,1] 映射到 [0,1]。 */
    private fun spinEased(raw: Float): Float {
        val u = raw.coerceIn(0F, 1F)
        val T = FAST_SPLIT
        val v0 = FAST_V0
        val v1 = 2F - T * v0
        return if (u <= T) {
            val k = u / T
            // 线性 v1 分量 + 从 v0 减到 v1 的缓动分量
            T * (v1 * k + (v0 - v1) * easeCurve(k))
        } else {
            // Because easeCurve(1) is 0.5, the slow segment adds (1 − T)·v1·0.5 = 0.1225, which
            // brings the total from 0.8775 to 1.
            val k = (u - T) / (1F - T)
            val d0 = T * (v0 + v1) / 2F
            d0 + (1F - T) * v1 * easeCurve(k)
        }
    }

    // Any queue with more than one round counts as a multi-round spin: it gets the short per-round
    // time, the progress counter and the skip controls.
    private fun isTenSpin(): Boolean = (spinBands?.size ?: 0) > 1

    // The spin stays active from onRollResult until finishSpin nulls the queue.
    fun isSpinActive(): Boolean = spinBands != null

    // Close requests are ignored while the band is spinning, so the reveal and delivery
    // confirmation cannot be skipped by closing.
    override fun onClose() {
        if (isSpinActive()) return
        super.onClose()
    }

    // Each round of a multi-round spin lasts 800 ms; a single round lasts 7000 ms.
    private fun spinDurationMs(): Long = if (isTenSpin()) SPIN_TEN_MS else SPIN_MS

    // Called by tick when a round's time is up: it moves to the next round with a fresh timer and
    // tick counter, or reveals the result after the last one.
    private fun advanceSpin() {
        val bands = spinBands ?: return
        if (spinBandIndex < bands.size - 1) {
            spinBandIndex++
            spinStartAt = System.currentTimeMillis()
            resetSpinTicks()
        } else {
            finishSpin()
        }
    }

    private fun resetSpinTicks() {
        spinTickAccum = 0F
        spinTickCells = 0F
    }

    /** 转带每跨过一格播放一次滚动音，落点定格后自然停拍。 */
    private fun updateSpinTicks() {
        // Maps elapsed time through the same easing as drawSpinBand, so sounds follow the slots
        // actually passing the centre.
        if (spinBands == null) return
        val t = ((System.currentTimeMillis() - spinStartAt).toFloat() / spinDurationMs()).coerceIn(0F, 1F)
        val cells = spinEased(t) * spinStopIndex
        // Only forward movement accumulates; once progress clamps at 1 the difference is zero, so
        // the sound stops when the band lands.
        spinTickAccum += (cells - spinTickCells).coerceAtLeast(0F)
        spinTickCells = cells
        // The accumulator resets to 0 rather than subtracting 1, so at most one tick sound plays
        // per game tick even when many slots pass during the fast segment.
        if (spinTickAccum >= 1F) {
            spinTickAccum = 0F
            playSpinTickSound()
        }
    }

    /** 落点即开出最终结果；单抽的最终物再播礼花。 */
    private fun finishSpin() {
        // Reached after the last round, or early from a key press or left click in a multi-round
        // spin, which skips the remaining rounds.
        val bands = spinBands ?: return
        sendToServer(AnnounceGachaShinyPayload())
        // 落点结算音效
        CobbleMarketClient.playResultSound(true)
        val results = spinResult
        val single = bands.size == 1
        // Spin state is cleared before the reveal branch, so isSpinActive is false when button
        // state is recomputed.
        spinBands = null
        spinBandIndex = 0
        spinResult = null
        // A celebration is only tried for a single-round spin with exactly one result; anything
        // else goes to the dialog.
        val final: ResultItem? = results?.takeIf { it.size == 1 }?.firstOrNull()
        if (single && final != null && playResultCelebration(final)) {
            // 结算期间冻结展示这一落点，不闪回待机带
            frozenBand = bands.first()
            frozenStop = spinStopIndex
            // Delivery is confirmed at reveal time on both paths; the later confirmDelivery in
            // closeResultDialog then does nothing.
            confirmDelivery()
            applyRollButtonState()
            return
        }
        resultItems = results
        confirmDelivery()
        applyRollButtonState()
    }

    /** 向服务端确认已交付；每次抽卡只发送一次。 */
    private fun confirmDelivery() {
        // The flag makes repeated calls harmless: only the first call after a successful roll
        // sends the payload.
        if (!awaitingDelivery) return
        awaitingDelivery = false
        sendToServer(ConfirmGachaDeliveryPayload())
    }

    /**
     * 单抽落点后按配置播放宝可梦/物品礼花，起点为中心槽。
     * @return 已播放礼花时为 true；否则改走结果弹窗。
     */
    private fun playResultCelebration(item: ResultItem): Boolean {
        // Pokémon and item celebrations have separate client toggles; when the toggle is off the
        // caller falls back to the result dialog.
        val enabled = if (item.kind == "pokemon")
            ClientConfig.celebrationOnMarketBuy
        else
            ClientConfig.celebrationItemOnMarketBuy
        if (!enabled) return false
        val bg = bgRect()
        // The origin is the centre slot at the vertical middle between the dividers; with no slots
        // it falls back to a 64 px square at the panel centre.
        val cy = (dividerTopY(bg) + dividerBottomY(bg)) / 2
        val slots = staircaseSlots(bg)
        val center = slots.getOrNull(slots.size / 2)
        val size = center?.get(1) ?: 64
        val cx = (center?.get(0) ?: (bg.x + bg.w / 2))
        val left = cx - size / 2
        val top = cy - size / 2
        if (item.kind == "pokemon") {
            // A Pokémon reward without a species id cannot be animated, so it falls back to the
            // dialog.
            if (item.speciesId.isEmpty()) return false
            // The icon rect matches the one drawBand uses for Pokémon (80% of the slot), so the
            // animation starts over the drawn model.
            val iconSize = (size * POKEMON_ICON_RATIO).roundToInt()
            val iconLeft = cx - iconSize / 2
            val iconTop = cy - iconSize / 2
            PokemonCelebrationAnimation.setPendingOrigin(
                PokemonCelebrationAnimation.Origin.ofIcon(iconLeft, iconTop, iconSize, false)
            )
            PokemonCelebrationAnimation.trigger(item.speciesId, item.aspects, item.shiny, "GACHA")
            return true
        }
        // Items need a stack, a loaded level for registry access, and a stack that saves to a
        // CompoundTag; any failure returns false and the dialog is shown instead.
        val stack = item.stack ?: return false
        val registries = minecraft?.level?.registryAccess() ?: return false
        val tag = runCatching {
            stack.save(registries) as? CompoundTag
        }.getOrNull() ?: return false
        ItemCelebrationAnimation.setPendingOrigin(ItemCelebrationAnimation.Origin.ofIcon(left, top, size))
        ItemCelebrationAnimation.trigger(tag, stack.count, "GACHA")
        return true
    }

    // Each reward is an SNBT string; a parse failure, unknown species or unloadable item returns
    // null.
    private fun parseReward(raw: String): ResultItem? {
        val tag = runCatching { TagParser.parseTag(raw) }.getOrNull() ?: return null
        val kind = tag.getString("kind")
        val tier = tag.getString("tier")
        // A missing "col" gives colour 0; otherwise only the low 24 RGB bits are kept.
        val tierColor = if (tag.contains("col")) tag.getInt("col") and 0xFFFFFF else 0
        return if (kind == "pokemon") {
            val speciesId = tag.getString("species")
            val aspectsStr = tag.getString("aspects")
            // Aspects are comma-separated; empty pieces from leading, trailing or doubled commas
            // are removed.
            val aspects = aspectsStr.split(",").filter { it.isNotBlank() }
            val shiny = tag.getBoolean("shiny")
            val rl = ResourceLocation.tryParse(speciesId) ?: return null
            val species = PokemonSpecies.getByIdentifier(rl) ?: return null
            // The renderable gets every aspect including "shiny", while the stored aspect list
            // drops "shiny" because the shiny flag is passed separately.
            val renderable = RenderablePokemon(species, aspects.toMutableSet(), ItemStack.EMPTY)
            ResultItem(kind, tier, species.translatedName, shiny, speciesId, aspects.filter { it != "shiny" }, renderable = renderable, state = FloatingState(), tierColor = tierColor)
        } else {
            val itemTag = runCatching { TagParser.parseTag(tag.getString("item")) }.getOrNull() ?: return null
            // Needs a client level for registry access; with no level the reward parses to null.
            val stack = runCatching { minecraft?.level?.let { ItemStack.parseOptional(it.registryAccess(), itemTag) } }.getOrNull() ?: return null
            ResultItem(kind, tier, stack.hoverName, stack = stack, tierColor = tierColor)
        }
    }

    // Filler for unparseable band entries: it has no stack or renderable, so drawRewardIcon draws
    // nothing and only the untinted slot frame shows.
    private fun emptyResultItem(): ResultItem = ResultItem("item", "", Component.empty())

    // Recomputed every tick because cooldown expiry and celebration end have no callback here.
    private fun applyRollButtonState() {
        val onCooldown = CustomShopCooldownCache.shopRemainingOf(shopId) > 0L
        val busy = rollInFlight || isSpinActive() || resultItems != null || celebrationBusy()
        // Cooldown only dims the draw buttons and leaves them clickable, so startRoll can still
        // show the cooldown message; being busy both disables and dims them.
        drawOnceButton?.active = !busy
        drawTenButton?.active = !busy
        drawOnceButton?.setDimmed(busy || onCooldown)
        drawTenButton?.setDimmed(busy || onCooldown)
        // 结果弹窗打开或抽卡进行期间，其余按钮一并置灰
        val locked = busy
        // Back, edit and history are locked together with the draw buttons while a roll, spin,
        // dialog or celebration is in progress.
        for (w in listOfNotNull(backButton, editPoolButton, historyButton)) {
            w.active = !locked
            w.setDimmed(locked)
        }
    }

    // Both animations are queried because either kind of reward can be celebrating.
    private fun celebrationBusy(): Boolean = PokemonCelebrationAnimation.isBusy() || ItemCelebrationAnimation.isBusy()

    // RemainingTime takes an absolute deadline, so the remaining milliseconds are added to the
    // current time; this red line goes to chat.
    private fun cooldownText(remainingMs: Long): Component {
        val timeText = RemainingTime.text(System.currentTimeMillis() + remainingMs,
            "cobblemarket.gacha.cooldown_ready", localizedUnits = true)
        return Component.translatable("cobblemarket.points.store.err.on_cooldown", timeText)
            .withStyle(ChatFormatting.RED)
    }

    /** 抽卡按钮旁的冷却剩余时间文案。 */
    private fun cooldownLine(remainingMs: Long): Component {
        // Same deadline conversion as cooldownText, but unstyled, for drawing beside the buttons
        // on every frame.
        val timeText = RemainingTime.text(System.currentTimeMillis() + remainingMs,
            "cobblemarket.gacha.cooldown_ready", localizedUnits = true)
        return Component.translatable("cobblemarket.points.store.buy_cooldown", timeText)
    }

    // ── 渲染 ──

    /**
     * 抽卡结果弹窗：每行 5 格方形槽，
     * 左键或 Esc/Enter 关闭。
     */
    private fun drawResultDialog(context: GuiGraphics, partialTick: Float) {
        // Grid of 64 px slots, five per row; ten results give two rows and a 392×192 panel centred
        // on the screen.
        val items = resultItems ?: return
        val cols = 5
        // Rows are ceil(n / 5) with a minimum of one, so an empty result still draws a one-row
        // panel and the hint.
        val rows = ((items.size + cols - 1) / cols).coerceAtLeast(1)
        val slot = 64
        val gap = 10
        val padX = 16
        val padY = 16
        val footer = 22
        val panelW = min(padX * 2 + cols * slot + (cols - 1) * gap, this.width - 20)
        val panelH = padY * 2 + rows * slot + (rows - 1) * gap + footer
        val left = (this.width - panelW) / 2
        val top = (this.height - panelH) / 2
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, left, top, panelW, panelH, 0, 40)
        for ((i, item) in items.withIndex()) {
            val sx = left + padX + (i % cols) * (slot + gap)
            val sy = top + padY + (i / cols) * (slot + gap)
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, sx, sy, slot, slot, 0, 40)
            // The slot is tinted with the tier colour before the art and icon go on top.
            drawDialogInnerTint(context, sx, sy, slot, slot, item.tierColor)
            // 宝可梦先在槽中央画槽底图，再叠加模型
            if (item.kind == "pokemon") {
                val artSize = (slot * SLOT_ART_RATIO).roundToInt()
                // The base art is 40% of the slot (26 px for a 64 px slot) and centred.
                drawPokemonSlot(context, sx + (slot - artSize) / 2, sy + (slot - artSize) / 2, artSize)
            }
            drawRewardIcon(context, item, sx.toFloat(), sy.toFloat(), slot.toFloat(), partialTick)
        }
        context.drawCenteredString(
            this.font, Component.translatable("cobblemarket.gacha.result_hint"),
            left + panelW / 2, top + panelH - 14, 0xAAAAAA
        )
    }

    // Keeps the game running behind the screen.
    override fun isPauseScreen(): Boolean = false

    override fun tick() {
        super.tick()
        // Finishes the close once 100 ms have elapsed; until then render draws only the close
        // animation.
        if (closeAnimStarted && closeAnimRaw() >= 1F) finishCustomClose()
        // 服务器无回包时超时退出等待态，按钮方能复原
        if (rollInFlight && System.currentTimeMillis() - rollSentAt > 3_000) rollInFlight = false
        // 滚动动画推进：到点切到下一轮，最后一轮落定后开出结果
        if (spinBands != null && System.currentTimeMillis() - spinStartAt >= spinDurationMs()) {
            advanceSpin()
        }
        updateSpinTicks()
        // 落点礼花播完再解除定格，接回待机带
        if (frozenBand != null && !celebrationBusy()) frozenBand = null
        applyRollButtonState()
    }

    // Everything except the widgets and the dialog is drawn here, so super.render layers the
    // widgets on top of the band.
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val bg = bgRect()
        drawBackgroundScaled(context, bg.x, bg.y, bg.w, bg.h)
        drawDecor(context, partialTick)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Called at the start of every frame with the mouse position, before any branch returns.
        IconRegistry.beginFrame(mouseX, mouseY)
        // 关闭动画优先于打开动画：自定义渲染完全取代父类渲染
        if (closeAnimStarted) {
            captureOpenOrigin(mouseX, mouseY)
            renderCloseAnimation(context, partialTick)
            return
        }
        // 打开动画期间不画按钮和结果弹窗
        if (openAnimActive()) {
            captureOpenOrigin(mouseX, mouseY)
            renderOpenAnimation(context, partialTick)
            return
        }
        // super.render draws the background and widgets; the dialog is drawn last so it sits above
        // them.
        super.render(context, mouseX, mouseY, partialTick)
        drawResultDialog(context, partialTick)
    }

    private fun captureOpenOrigin(mouseX: Int, mouseY: Int) {
        // Only the first call records the mouse position, so open and close share one origin.
        if (openAnimOriginCaptured) return
        openAnimOriginX = mouseX.toFloat()
        openAnimOriginY = mouseY.toFloat()
        openAnimOriginCaptured = true
    }

    private fun drawDecor(context: GuiGraphics, partialTick: Float) {
        val bg = bgRect()
        context.drawCenteredString(
            this.font,
            Component.literal(shopName.ifEmpty { shopId }).withStyle(ChatFormatting.GOLD),
            bg.x + bg.w / 2, bg.y + texPx(TITLE_TOP), 0xFFFFFF
        )
        // The divider lines span the band area plus DIVIDER_EXTEND pixels at each end.
        val divLeft = bg.x + texPx(POOL_EDGE) - DIVIDER_EXTEND
        val divRight = bg.x + bg.w - texPx(POOL_EDGE) + DIVIDER_EXTEND
        val divTop = dividerTopY(bg)
        val divBottom = dividerBottomY(bg)
        context.fill(divLeft, divTop, divRight, divTop + 1, GuiColors.DIVIDER)
        context.fill(divLeft, divBottom, divRight, divBottom + 1, GuiColors.DIVIDER)
        drawTierStatsRow(context, bg)
        // A running spin takes precedence over the frozen landing band, which takes precedence
        // over the idle band.
        when {
            spinBands != null -> drawSpinBand(context, partialTick)
            frozenBand != null -> drawFrozenBand(context, partialTick)
            else -> drawIdleBand(context, bg, partialTick)
        }
        drawCardDiscountLine(context, bg)
        // 冷却中：在抽卡按钮左侧（十连时两侧）显示剩余时间
        val rem = CustomShopCooldownCache.shopRemainingOf(shopId)
        if (rem > 0) {
            val btnRowLeft = if (allowTenPull) bg.x + bg.w / 2 - (DRAW_BTN_W * 2 + DRAW_BTN_GAP) / 2 else bg.x + bg.w / 2 - DRAW_BTN_W / 2
            val btnRowW = if (allowTenPull) DRAW_BTN_W * 2 + DRAW_BTN_GAP else DRAW_BTN_W
            val btnY = bg.y + bg.h - texPx(BACK_BOTTOM) - DRAW_BTN_H
            val line = cooldownLine(rem)
            val lineW = font.width(line)
            // Vertically centred on the buttons, assuming 8 px text height.
            val infoY = btnY + (DRAW_BTN_H - 8) / 2
            // Clamped so the text never starts left of the band area; the right-hand copy is
            // clamped so it ends inside the band area.
            context.drawString(font, line, (btnRowLeft - 8 - lineW).coerceAtLeast(bg.x + texPx(POOL_EDGE)), infoY, 0xAAAAAA)
            if (allowTenPull) {
                val right = btnRowLeft + btnRowW
                context.drawString(font, line, (right + 8).coerceAtMost(bg.x + bg.w - texPx(POOL_EDGE) - lineW), infoY, 0xAAAAAA)
            }
        }
    }

    /** 底部按钮文案：[货币数量] [×次]；gachaPrice<=0 显示「免费」；货币数量金色 */
    private fun drawButtonLabel(times: Int): Component {
        // A price of zero or less shows the free label; otherwise the total is price times count,
        // so 150 per pull shows 1500 on the ten-pull button.
        val priceText: Component = if (gachaPrice <= 0) {
            Component.translatable("cobblemarket.gacha.free")
        } else {
            val total = formatPriceLong(gachaPrice * times)
            amountWithUnit(total, shopCurrency == MarketCurrency.POINTS, BalanceCache.currencyName, true)
                .withStyle(ChatFormatting.GOLD)
        }
        return Component.translatable("cobblemarket.gacha.btn_label", priceText, times)
    }

    /** 商店卡折扣说明（有折扣时），写在抽卡按钮正上方。 */
    private fun drawCardDiscountLine(context: GuiGraphics, bg: BgRect) {
        // With no discount (rate zero or below) nothing is drawn.
        val rate = ShopCardDiscountCache.rateOf(shopId)
        if (rate <= 0.0) return
        val text = Component.translatable(
            "cobblemarket.points.store.card_discount",
            discountPercentTextWithSymbol(rate)
        )
        val iconSize = 16
        val gap = 3
        val totalW = iconSize + gap + font.width(text)
        // Uses the same row position as init, so the icon and text are centred over the one or two
        // draw buttons.
        val left = if (allowTenPull) bg.x + bg.w / 2 - (DRAW_BTN_W * 2 + DRAW_BTN_GAP) / 2 else bg.x + bg.w / 2 - DRAW_BTN_W / 2
        val btnW = if (allowTenPull) DRAW_BTN_W * 2 + DRAW_BTN_GAP else DRAW_BTN_W
        val x = left + (btnW - totalW) / 2
        // The text sits 12 px above the button top, and the 16 px card icon is lifted 5 px further
        // to line up with it.
        val y = bg.y + bg.h - texPx(BACK_BOTTOM) - DRAW_BTN_H - 12
        drawShopCardIcon(context, ShopCardDiscountCache.cardOf(shopId), x, y - 5, iconSize)
        context.drawString(font, text, x + iconSize + gap, y, 0xFFCC33)
    }

    /** 上分隔线 y；各档占比统计行紧贴其上方。 */
    private fun dividerTopY(bg: BgRect): Int = bg.y + borderInset() + BACK_H + STATS_ROW_H

    /** 下分隔线 y：与上分隔线上下对称。 */
    private fun dividerBottomY(bg: BgRect): Int = bg.y + bg.h - texPx(BACK_BOTTOM) - BACK_H - STATS_ROW_H

    /** 分隔线上方居中展示各档占比；放不下时先收窄间距，再缩小色块。 */
        private fun drawTierStatsRow(context: GuiGraphics, bg: BgRect) {
            // Total width is Σ(cell + 4 + text width) + gap·(n − 1); three tiers with 30 px text
            // give 3·54 + 2·14 = 190. The gap narrows one pixel at a time down to 4, then the cell
            // drops to 16; if the row still does not fit it is drawn centred and wider than the
            // band.
            if (tierStats.isEmpty()) return
            val left = bg.x + texPx(POOL_EDGE)
            val right = bg.x + bg.w - texPx(POOL_EDGE)
            val avail = right - left
            // Percentages are shown with one decimal.
            val texts = tierStats.map { "%.1f%%".format(it.second) }
            val textWs = texts.map { font.width(it) }
            var cell = STATS_CELL
            var gap = 14
            fun totalW(c: Int, g: Int) = tierStats.indices.sumOf { c + STATS_TEXT_GAP + textWs[it] } + g * (tierStats.size - 1)
            while (totalW(cell, gap) > avail && gap > 4) gap -= 1
            if (totalW(cell, gap) > avail) cell = 16
            // The row fills the STATS_ROW_H strip between the top button row and the top divider,
            // since dividerTopY is this value plus STATS_ROW_H.
            val rowTop = bg.y + borderInset() + BACK_H
            val y = rowTop + (STATS_ROW_H - cell) / 2
            var x = (left + right - totalW(cell, gap)) / 2
        for ((i, tc) in tierStats.withIndex()) {
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, cell, cell, 0, 40)
            drawDialogInnerTint(context, x, y, cell, cell, tc.first)
            // Text is vertically centred on the swatch, assuming 8 px text height.
            context.drawString(font, Component.literal(texts[i]), x + cell + STATS_TEXT_GAP, y + (cell - 8) / 2, 0xFFD700)
            x += cell + STATS_TEXT_GAP + textWs[i] + gap
        }
    }

    /** 打开动画：从鼠标位置缩放到背景位置，末段淡入内容。 */
    private fun renderOpenAnimation(context: GuiGraphics, partialTick: Float) {
        val bg = bgRect()
        val raw = openAnimRaw()
        // Ease-out progress (1 − (1 − raw)²) drives both scale and position; at raw 0.5 it is
        // 0.75, giving scale 0.765.
        val opacity = 1F - (1F - raw) * (1F - raw)
        val scale = openAnimStartScale + (1F - openAnimStartScale) * opacity
        val bgCenterX = bg.x + bg.w / 2F
        val bgCenterY = bg.y + bg.h / 2F
        // The panel centre slides from the captured mouse position to its resting centre as it
        // grows.
        val originX = openAnimOriginX + (bgCenterX - openAnimOriginX) * opacity
        val originY = openAnimOriginY + (bgCenterY - openAnimOriginY) * opacity
        val drawW = (bg.w * scale).roundToInt().coerceAtLeast(1)
        val drawH = (bg.h * scale).roundToInt().coerceAtLeast(1)
        val sx = (originX - drawW / 2F).roundToInt()
        val sy = (originY - drawH / 2F).roundToInt()
        drawBackgroundScaled(context, sx, sy, drawW, drawH)
        // Content fades in only during the last 20%: at raw 0.9 it draws at half alpha; before 0.8
        // only the panel is shown.
        val contentAlpha = ((raw - 0.8F) / 0.2F).coerceIn(0F, 1F)
        if (contentAlpha <= 0F) return
        context.setColor(contentAlpha, contentAlpha, contentAlpha, contentAlpha)
        try {
            drawDecor(context, partialTick)
        } finally {
            // Colour is restored in finally so a failing draw does not leave the tint on later
            // rendering.
            context.setColor(1F, 1F, 1F, 1F)
        }
    }

    /** 关闭动画：与打开配对（从原位缩小回原点 + 渐隐）。 */
    private fun renderCloseAnimation(context: GuiGraphics, partialTick: Float) {
        val bg = bgRect()
        val raw = closeAnimRaw()
        // Ease-in progress (raw²) mirrors the open animation: scale goes from 1 back to 0.06 and
        // the centre moves back to the captured origin.
        val opacity = raw * raw
        val scale = 1F + (openAnimStartScale - 1F) * opacity
        val bgCenterX = bg.x + bg.w / 2F
        val bgCenterY = bg.y + bg.h / 2F
        val originX = bgCenterX + (openAnimOriginX - bgCenterX) * opacity
        val originY = bgCenterY + (openAnimOriginY - bgCenterY) * opacity
        val drawW = (bg.w * scale).roundToInt().coerceAtLeast(1)
        val drawH = (bg.h * scale).roundToInt().coerceAtLeast(1)
        // The panel stays opaque until 60% of the close, then fades to zero.
        val panelAlpha = ((1F - raw) / 0.4F).coerceIn(0F, 1F)
        context.setColor(panelAlpha, panelAlpha, panelAlpha, panelAlpha)
        try {
            drawBackgroundScaled(
                context,
                (originX - drawW / 2F).roundToInt(),
                (originY - drawH / 2F).roundToInt(),
                drawW,
                drawH
            )
        } finally {
            context.setColor(1F, 1F, 1F, 1F)
        }
        // Content vanishes within the first 20 ms (raw 0.2); at raw 0.1 it is at half alpha.
        val contentAlpha = ((1F - raw / 0.2F).coerceIn(0F, 1F)) * panelAlpha
        if (contentAlpha <= 0F) return
        context.setColor(contentAlpha, contentAlpha, contentAlpha, contentAlpha)
        try {
            drawDecor(context, partialTick)
        } finally {
            context.setColor(1F, 1F, 1F, 1F)
        }
    }

    /** 待机态：展示带匀速循环滚动；结果弹窗打开时隐藏图标。 */
    private fun drawIdleBand(context: GuiGraphics, bg: BgRect, partialTick: Float) {
        // With no display entries the empty staircase placeholder is drawn instead.
        val band = idleBand
        if (band.isEmpty()) {
            drawPoolPlaceholder(context, bg)
            return
        }
        val period = IDLE_SLIDE_MS
        val now = System.currentTimeMillis()
        // Position comes from the wall clock, not from when the screen opened: at 12,346,250 ms
        // with five entries, floor(now / 2500) mod 5 = 3 and the fraction is 0.5, so the stream
        // index is 3.5.
        val stream = (now / period % band.size) + ((now % period).toFloat() / period).coerceIn(0F, 1F)
        // Icons are hidden while the result dialog is open so the band shows only tinted slots
        // behind it.
        drawBand(context, bg, band, stream, partialTick, hideIcons = resultItems != null, highlightCenter = false)
    }

    /** 定格末轮转带（结算礼花期间）：停在落点并高亮中心，中心最终物图标让给礼花。 */
    private fun drawFrozenBand(context: GuiGraphics, partialTick: Float) {
        // The band stays at the landing index with the centre highlighted; the centre item's icon
        // is skipped because the celebration animation draws it.
        val band = frozenBand ?: return
        drawBand(context, bgRect(), band, frozenStop.toFloat(), partialTick,
            hideIcons = false, highlightCenter = true, hideIconIndex = frozenStop)
    }

    /**
     * 中央物品槽阶梯带。
     * [stream] 为流索引：中央槽显示第 stream 个物品，小数部分在相邻槽之间插值位置与尺寸。
     * 流索引等于 [hideIconIndex] 的物品不画图标。
     */
    private fun drawBand(
        context: GuiGraphics,
        bg: BgRect,
        items: List<ResultItem>,
        stream: Float,
        partialTick: Float,
        hideIcons: Boolean,
        highlightCenter: Boolean,
        hideIconIndex: Int = -1
    ) {
        // Fewer than three slots, or no items, falls back to the placeholder.
        val slots = staircaseSlots(bg)
        if (slots.size < 3 || items.isEmpty()) {
            drawPoolPlaceholder(context, bg)
            return
        }
        val n = slots.size
        val center = n / 2
        val left = bg.x + texPx(POOL_EDGE)
        val right = bg.x + bg.w - texPx(POOL_EDGE)
        val tByTop = dividerTopY(bg)
        val tByBot = dividerBottomY(bg)
        val centerY = (tByTop + tByBot) / 2
        val baseI = floor(stream).toInt()
        // 逐个流索引映射到槽位，越出槽列或可视带的跳过
        for (i in (baseI - center - 1)..(baseI - center + n + 1)) {
            // u is the fractional slot position of item i: with seven slots (centre 3) and stream
            // 12.25, item 12 sits at 2.75, between slots 2 and 3; as stream grows, items move
            // left.
            val u = center + (i - stream)
            // Items more than half a slot beyond either end of the row are skipped.
            if (u < -0.5F || u > n - 0.5F) continue
            val a = floor(u).toInt()
            val f = u - a
            // Indices are clamped, so items near either end interpolate toward the end slot
            // instead of indexing out of range.
            val ia = a.coerceIn(0, n - 1)
            val ib = (a + 1).coerceIn(0, n - 1)
            val cx = slots[ia][0] + (slots[ib][0] - slots[ia][0]) * f
            val size = slots[ia][1] + (slots[ib][1] - slots[ia][1]) * f
            val cellL = cx - size / 2F
            if (cellL + size < left || cellL > right) continue
            val cellT = centerY - size / 2F
            // 按槽裁剪到可视带与两条分隔线之间
            val clipL = maxOf(left, floor(cellL).toInt())
            val clipR = minOf(right, ceil(cellL + size).toInt())
            val clipT = maxOf(tByTop, floor(cellT).toInt())
            val clipB = minOf(tByBot, ceil(cellT + size).toInt())
            if (clipR <= clipL || clipB <= clipT) continue
            context.enableScissor(clipL, clipT, clipR, clipB)
            try {
                // floorMod wraps any stream index, including negative ones, onto the item list, so
                // the band repeats endlessly.
                val item = items[Math.floorMod(i, items.size)]
                // 槽体按整数尺寸绘制后缩放到实际边长
                val cellInt = ceil(size).toInt().coerceAtLeast(8)
                val scale = size / cellInt
                context.pose().pushPose()
                context.pose().translate(cellL.toDouble(), cellT.toDouble(), 0.0)
                context.pose().scale(scale, scale, 1F)
                drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, 0, 0, cellInt, cellInt, 0, 40)
                drawDialogInnerTint(context, 0, 0, cellInt, cellInt, item.tierColor)
                context.pose().popPose()
                if (item.kind == "pokemon") {
                    // 宝可梦槽底图同样按整数尺寸绘制后缩放
                    val artSize = size * SLOT_ART_RATIO
                    val artLeft = cellL + (size - artSize) / 2F
                    val artTop = cellT + (size - artSize) / 2F
                    val artCellInt = ceil(artSize).toInt().coerceAtLeast(8)
                    val artScale = artSize / artCellInt
                    context.pose().pushPose()
                    context.pose().translate(artLeft.toDouble(), artTop.toDouble(), 0.0)
                    context.pose().scale(artScale, artScale, 1F)
                    drawPokemonSlot(context, 0, 0, artCellInt)
                    context.pose().popPose()
                }
                // hideIconIndex is compared with the unwrapped stream index i, not the wrapped
                // list index.
                if (!hideIcons && i != hideIconIndex) {
                    val iconSize = if (item.kind == "pokemon") size * POKEMON_ICON_RATIO else size
                    val iconLeft = cellL + (size - iconSize) / 2F
                    val iconTop = cellT + (size - iconSize) / 2F
                    drawRewardIcon(context, item, iconLeft, iconTop, iconSize, partialTick, false)
                }
            } finally {
                // Flushing before disabling the scissor makes sure buffered draws are still
                // clipped.
                context.flush()
                context.disableScissor()
            }
        }
        // Draws a 1 px gold frame around the centre slot once the band has landed.
        if (highlightCenter) {
            val c = slots[center]
            val csize = c[1]
            val cl = c[0] - csize / 2
            val gold = 0xFFFFD700.toInt()
            context.fill(cl, centerY - csize / 2, cl + csize, centerY - csize / 2 + 1, gold)
            context.fill(cl, centerY + csize / 2 - 1, cl + csize, centerY + csize / 2, gold)
            context.fill(cl, centerY - csize / 2, cl + 1, centerY + csize / 2, gold)
            context.fill(cl + csize - 1, centerY - csize / 2, cl + csize, centerY + csize / 2, gold)
        }
    }

    /**
     * 阶梯带槽位（中心 x, 边长）：自中心向两侧按 0.85 逐格收小，
     * 尺寸随背景宽度缩放并夹紧。
     */
    private fun staircaseSlots(bg: BgRect): List<IntArray> {
        // For a 442 px panel, k ≈ 0.69, base 88, gap 5 and half-width 194. Sizes shrink by 0.85
        // (88, 75, 64, 54) until the span reaches half + base, and mirroring gives seven slots:
        // 54, 64, 75, 88, 75, 64, 54.
        val cx = bg.x + bg.w / 2
        val k = (bg.w / 640F).coerceIn(0.6F, 1F)
        val ratio = 0.85F
        val gap = (7 * k).roundToInt()
        val base = (128F * k).roundToInt()
        val left = bg.x + texPx(POOL_EDGE)
        val right = bg.x + bg.w - texPx(POOL_EDGE)
        val half = (right - left) / 2
        val distinct = ArrayList<Int>()
        var size = base.toFloat()
        var span = 0F
        // The 40-entry cap bounds the loop even when the band area is very wide.
        while (span < half + base && distinct.size < 40) {
            val sz = size.roundToInt().coerceAtLeast(8)
            distinct.add(sz)
            span += sz + gap
            size *= ratio
        }
        // 两侧小、中心最大：反转后去掉中心项，再接上原序列
        val full = distinct.asReversed().dropLast(1) + distinct
        // The start x is the centre minus half of all slot widths and gaps; each entry records the
        // slot's centre x and its side length.
        var x = cx - full.sumOf { it.toLong() }.toInt() / 2 - gap * (full.size - 1) / 2
        return full.map { s ->
            val slot = intArrayOf(x + s / 2, s)
            x += s + gap
            slot
        }
    }

    /** 展示带为空时的空槽占位：与转带同款阶梯槽。 */
    private fun drawPoolPlaceholder(context: GuiGraphics, bg: BgRect) {
        // Uses the same size sequence as staircaseSlots and draws bare frames, clipped
        // horizontally to the band area.
        val cx = bg.x + bg.w / 2
        val centerY = (dividerTopY(bg) + dividerBottomY(bg)) / 2
        val k = (bg.w / 640F).coerceIn(0.6F, 1F)
        val ratio = 0.85F
        val gap = (7 * k).roundToInt()
        val base = (128F * k).roundToInt()
        val left = bg.x + texPx(POOL_EDGE)
        val right = bg.x + bg.w - texPx(POOL_EDGE)
        val half = (right - left) / 2
        val distinct = ArrayList<Int>()
        var size = base.toFloat()
        var span = 0F
        while (span < half + base && distinct.size < 40) {
            val sz = size.roundToInt().coerceAtLeast(8)
            distinct.add(sz)
            span += sz + gap
            size *= ratio
        }
        // 两侧小、中心最大：反转后去掉中心项，再接上原序列
        val full = distinct.asReversed().dropLast(1) + distinct
        val totalW = full.sum() + gap * (full.size - 1)
        context.enableScissor(left, bg.y, right, bg.y + bg.h)
        try {
            var x = cx - totalW / 2
            for (s in full) {
                drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, centerY - s / 2, s, s, 0, 40)
                x += s + gap
            }
        } finally {
            context.disableScissor()
        }
    }

    /** 奖励图标：宝可梦画模型；物品按 ITEM_ICON_RATIO 缩放后用 drawItemWithBar 绘制。 */
    private fun drawRewardIcon(context: GuiGraphics, item: ResultItem, left: Float, top: Float, size: Float, partialTick: Float, clipScissor: Boolean = true) {
        // The Pokémon branch relies on parseReward setting renderable and state together;
        // rendering exceptions are swallowed, so a failing model leaves the slot empty.
        val renderable = item.renderable
        if (renderable != null) {
            val useFloat = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            try {
                PokemonIconRenderer.draw(
                    context,
                    renderable,
                    item.state!!,
                    left,
                    top,
                    size,
                    partialTick,
                    useFloat,
                    useScissor = clipScissor
                )
            } catch (_: Exception) {
            }
        } else {
            // Items are drawn at 80% of the slot by scaling a 16 px item: a 64 px slot gives a
            // 51.2 px icon, scale 3.2 and a 6.4 px inset.
            val stack = item.stack ?: return
            val iconSize = size * ITEM_ICON_RATIO
            val iconLeft = left + (size - iconSize) / 2F
            val iconTop = top + (size - iconSize) / 2F
            val s = iconSize / 16F
            // Flushing before and after limits the pose scale to this item's draw calls.
            context.flush()
            context.pose().pushPose()
            context.pose().translate(iconLeft.toDouble(), iconTop.toDouble(), 0.0)
            context.pose().scale(s, s, 1F)
            drawItemWithBar(context, stack, 0, 0)
            context.pose().popPose()
            context.flush()
        }
    }

    /** 滚动中的转盘：当前轮转带 + 落点指示 + 十连进度与跳过提示。 */
    private fun drawSpinBand(context: GuiGraphics, partialTick: Float) {
        val band = currentSpinBand() ?: return
        val bg = bgRect()
        val left = bg.x + texPx(POOL_EDGE)
        val right = bg.x + bg.w - texPx(POOL_EDGE)
        val tByTop = dividerTopY(bg)
        val tByBot = dividerBottomY(bg)
        val centerY = (tByTop + tByBot) / 2

        // Progress uses the same clock and easing as updateSpinTicks; the stream runs from 0 (item
        // 0 centred) to spinStopIndex.
        val tt = ((System.currentTimeMillis() - spinStartAt).toFloat() / spinDurationMs()).coerceIn(0F, 1F)
        val stream = spinEased(tt) * spinStopIndex
        // The gold frame appears once this round's time is up, until tick moves to the next round
        // or reveals the result.
        drawBand(context, bg, band, stream, partialTick, hideIcons = false, highlightCenter = tt >= 1F)

        val slots = staircaseSlots(bg)
        val cx = (left + right) / 2
        if (slots.isNotEmpty()) {
            // The drop pointer sits above the centre slot, which is where the band lands.
            val c = slots[slots.size / 2]
            drawDropPointer(context, c[0], centerY - c[1] / 2 - POINTER_GAP)
        }

        if (isTenSpin()) {
            // Round counter such as 3/10, drawn inside the top-left of the band.
            val step = spinBandIndex + 1
            val total = spinBands?.size ?: 0
            context.drawString(font, Component.literal("$step/$total"), left + 4, tByTop + 3, 0xAAAAAA)
        }
        // 十连时提示可跳过
        if (isTenSpin()) {
            context.drawCenteredString(
                this.font, Component.translatable("cobblemarket.gacha.skip_hint"),
                cx, tByBot - 20, 0xAAAAAA
            )
        }
    }

    /** 落点指示条：中心槽正上方的像素感倒三角。 */
    private fun drawDropPointer(context: GuiGraphics, cx: Int, tipY: Int) {
        val gold = 0xFFFFD700.toInt()
        // Row 0 is 16 px wide (half = 8) and each row narrows by 2 px, to 2 px at the last row,
        // forming a downward-pointing triangle.
        for (row in 0 until POINTER_H) {
            val half = POINTER_H - row
            context.fill(cx - half, tipY + row, cx + half, tipY + row + 1, gold)
        }
    }

    // Width and height are scaled separately, so the texture stretches if the rectangle's aspect
    // ratio differs from 1280:720.
    private fun drawBackgroundScaled(context: GuiGraphics, x: Int, y: Int, width: Int, height: Int) {
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(width.toFloat() / TEX_W, height.toFloat() / TEX_H, 1F)
        context.blit(BACKGROUND, 0, 0, 0F, 0F, TEX_W, TEX_H, TEX_W, TEX_H)
        context.pose().popPose()
    }

    // 滚动中吞掉所有按键；十连滚动时 Esc/Enter/空格直接开出结果
    // 结果弹窗：Esc/Enter 收起
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // During a spin every key is consumed so Escape cannot leave the screen; in a multi-round
        // spin Esc, Enter, keypad Enter or Space reveal all results at once, while a single round
        // cannot be skipped.
        if (isSpinActive()) {
            if (isTenSpin() && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER ||
                    keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE)) finishSpin()
            return true
        }
        // While the dialog is open only Esc and the Enter keys close it; every other key is
        // swallowed.
        if (resultItems != null) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> closeResultDialog()
            }
            return true
        }
        // Escape goes through CloseAnimation rather than the default close, with the same target
        // choice as the back button.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            CloseAnimation.start(if (returnToAdmin) CustomShopAdminScreen() else null)
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    // During a spin and while the dialog is open, clicks never reach the widgets; a left click
    // skips a multi-round spin or closes the dialog.
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (isSpinActive()) {
            if (isTenSpin() && button == 0) finishSpin()
            return true
        }
        if (resultItems != null) {
            if (button == 0) closeResultDialog()
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    // Closing re-enables the buttons; confirmDelivery here does nothing if finishSpin already sent
    // the confirmation.
    private fun closeResultDialog() {
        if (resultItems == null) return
        playButtonClickSound()
        resultItems = null
        confirmDelivery()
        applyRollButtonState()
    }

    // kind "pokemon" carries species, aspects, renderable and state; any other kind is treated as
    // an item with a stack. tierColor is a 24-bit RGB tint.
    private class ResultItem(
        val kind: String,
        val tierName: String,
        val name: Component,
        val shiny: Boolean = false,
        val speciesId: String = "",
        val aspects: List<String> = emptyList(),
        val stack: ItemStack? = null,
        val renderable: RenderablePokemon? = null,
        val state: FloatingState? = null,
        val tierColor: Int = 0
    )

    /** 缓动曲线：s(0)=0，s'(0)=1，s'(1)=0。 */
    private fun easeCurve(k: Float): Float = k - k * k * k + k * k * k * k / 2F
}

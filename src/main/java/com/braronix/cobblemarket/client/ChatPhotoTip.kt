/*
 * Draws a tip bar under a photo preview in chat, with a favorite button, a digit-only amount box,
 * a currency toggle and a tip button, and routes mouse and key input to those controls. All state
 * lives in this singleton, and it resets whenever the previewed photo id changes. renderBar must
 * run every frame: it records each control's rectangle and a timestamp, and the input handlers use
 * both to hit-test and to ignore input once the bar has not been drawn for 200 ms. A tip sends
 * TipPhotoPayload to the server and locks the button until onResult arrives or ten seconds pass.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.TipPhotoPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.screen.BUTTON_TEXTURE
import com.braronix.cobblemarket.screen.DIALOG_BACKGROUND_TEXTURE
import com.braronix.cobblemarket.screen.drawNineSlice
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

object ChatPhotoTip {
    /**
     * 194 = 4 padding + 16 favorite + 4 + 96 input + 2 + 16 currency + 4 + 48 tip + 4 padding, so
     * the row laid out in renderBar exactly fills the bar.
     */
    private const val BAR_W = 194
    private const val BAR_H = 22
    private const val BAR_GAP = 4
    private const val INNER_PAD = 4
    private const val FAV_W = 16
    private const val INPUT_W = 96
    private const val INPUT_H = 14
    private const val TIP_W = 48
    private const val CTRL = 16   // 货币按钮边长
    private const val GAP = 4     // 按钮间距
    private const val INPUT_CURRENCY_GAP = 2
    private const val CONTENT_W = FAV_W + GAP + INPUT_W + INPUT_CURRENCY_GAP + CTRL + GAP + TIP_W

    /**
     * 26 px: the gap plus the bar height, matching the y that renderBar places the bar at below
     * the frame.
     */
    fun reservedBelowFrame(): Int = BAR_H + BAR_GAP

    /**
     * At most 999,999,999, so the amount always parses as a Long.
     */
    private const val MAX_DIGITS = 9
    private const val REQUEST_TIMEOUT_MS = 10_000L
    private val FAVORITES_ICON: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/favorites.png")

    private var currentPhotoId: String? = null
    /**
     * Never starts with '0', because handleChar rejects a leading zero.
     */
    private var amount: String = ""     // 纯数字串, 可编辑; "" 时显示提示文字
    private var focused = false
    /**
     * True from submit until onResult or the timeout; while set, submit returns early and the tip
     * button is greyed.
     */
    private var pending = false
    private var pendingSince = 0L

    // 上一帧布局矩形, 供输入分发
    private var barRect = IntArray(4)
    /**
     * Each rect is [left, top, width, height]. Before the first render they all have zero size, so
     * inRect matches nothing.
     */
    private var favoriteRect = IntArray(4)
    private var inputRect = IntArray(4)
    private var currencyRect = IntArray(4)
    private var tipRect = IntArray(4)

    // 收藏状态按当前预览图缓存; 换图时重新计算, 避免每帧扫描图鉴.
    private var favoriteState: Boolean? = null
    /**
     * Null means not yet known, true means the gallery already holds an image with the same
     * SHA-256 as this photo.
     */
    private var favoriteStateId: String? = null

    // 最近一次渲染的时间戳; 输入分发用它判断输入栏是否处于可见.
    private var lastRenderedAt = 0L

    /**
     * 渲染预览图片下方的内嵌打赏输入栏. [photoId] 为当前预览照片, [frameLeft]/[frameTop]/[frameW]/[frameH]
     * 为照片框. 居中于照片框下沿, 左右夹在屏幕范围内.
     */
    fun renderBar(
        context: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        photoId: String,
        frameLeft: Float,
        frameTop: Float,
        frameW: Float,
        frameH: Float,
    ) {
        // Runs only on a photo change. It also clears pending, so a result still outstanding for
        // the previous photo no longer locks the new one.
        if (photoId != currentPhotoId) { // 新一张照片: 清空输入与收藏态缓存
            currentPhotoId = photoId
            amount = ""
            focused = false
            pending = false
            favoriteState = null
            favoriteStateId = null
        }
        // After a photo change the block above has cleared the id, so this re-keys the cache to
        // the new photo.
        if (favoriteStateId != photoId) {
            favoriteStateId = photoId
            favoriteState = null
        }
        // Recomputed only while null. If photoForFavorite returns null the state stays null and
        // the lookup repeats next frame.
        if (favoriteState == null) {
            val favorite = ChatObjectPreview.photoForFavorite(photoId)
            if (favorite != null) {
                val hash = sha256Hex(favorite.bytes)
                favoriteState = PhotoGallery.all().any { it.sha256 == hash }
            }
        }
        if (pending && System.currentTimeMillis() - pendingSince > REQUEST_TIMEOUT_MS) {
            pending = false // 打赏结果超时未回, 释放按钮避免永久锁死
        }
        val font = Minecraft.getInstance().font
        val guiW = context.guiWidth()
        // Centers the bar under the frame: frameLeft 100, frameW 200 gives 100 + 100 - 97 = 103,
        // then clamps to [4, guiW - 198]. coerceAtLeast keeps the upper bound from dropping below
        // the lower on screens narrower than 202 px, where coerceIn would throw.
        val x = (frameLeft + frameW / 2f - BAR_W / 2f).toInt()
            .coerceIn(INNER_PAD, (guiW - BAR_W - INNER_PAD).coerceAtLeast(INNER_PAD))
        val y = (frameTop + frameH + BAR_GAP).toInt()
        barRect = intArrayOf(x, y, BAR_W, BAR_H)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, BAR_W, BAR_H, 0, 40)

        var cx = x + INNER_PAD
        // (22 - 16) / 2 = 3 centers the 16 px buttons vertically in the 22 px bar.
        val rowY = y + 3
        // 收藏按钮固定在左侧, 打赏控件依次在后.
        favoriteRect = intArrayOf(cx, rowY, FAV_W, FAV_W)
        drawFavoriteButton(context, mouseX, mouseY)
        cx += FAV_W + GAP
        // 数额输入框
        inputRect = intArrayOf(cx, y + (BAR_H - INPUT_H) / 2, INPUT_W, INPUT_H)
        drawInput(context, font)
        cx += INPUT_W + INPUT_CURRENCY_GAP
        // 货币按钮
        currencyRect = intArrayOf(cx, rowY, CTRL, CTRL)
        drawCurrencyButton(context, font, mouseX, mouseY)
        cx += CTRL + GAP
        // 打赏按钮
        tipRect = intArrayOf(cx, rowY, TIP_W, FAV_W)
        drawTipButton(context, font, mouseX, mouseY)

        // Read by visibleNow to decide whether clicks and keys belong to this bar.
        lastRenderedAt = System.currentTimeMillis()
    }

    private fun drawInput(context: GuiGraphics, font: Font) {
        val r = inputRect
        // Black fill, with the outline one pixel outside it, white when focused.
        context.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], 0xFF000000.toInt())
        context.renderOutline(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2,
            if (focused) 0xFFFFFFFF.toInt() else 0xFF888888.toInt())
        val shown: Component = if (amount.isEmpty()) {
            Component.translatable("cobblemarket.tip.amount_hint")
        } else {
            Component.literal(amount)
        }
        // Assumes 8 px glyphs: (14 - 8) / 2 = 3 px from the top.
        context.drawString(font, shown, r[0] + 4, r[1] + (r[3] - 8) / 2,
            if (amount.isEmpty()) 0x777777 else 0xFFFFFF)
        // The caret is shown for 500 ms and hidden for 500 ms, placed after the typed digits.
        if (focused && (System.currentTimeMillis() / 500L) % 2L == 0L) {
            val cx = if (amount.isEmpty()) r[0] + 4 else r[0] + 4 + font.width(amount)
            context.fill(cx, r[1] + 3, cx + 1, r[1] + r[3] - 3, 0xFFFFFFFF.toInt())
        }
    }

    private fun drawFavoriteButton(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val r = favoriteRect
        val active = favoriteState == true
        val hovered = inRect(r, mouseX, mouseY)
        // The nine-slice state is 2 for already favorited, 1 for hovered and 0 otherwise.
        drawNineSlice(context, BUTTON_TEXTURE, r[0], r[1], r[2], r[3],
            if (active) 2 else if (hovered) 1 else 0, 120)
        // Shrinks the 48 px icon to 12 px (scale 0.25) and centers it with a 2 px offset inside
        // the 16 px button.
        val size = FAV_W - 4
        val scale = size / 48f
        context.pose().pushPose()
        context.pose().translate(
            (r[0] + (r[2] - size) / 2).toDouble(),
            (r[1] + (r[3] - size) / 2).toDouble(),
            0.0,
        )
        context.pose().scale(scale, scale, 1f)
        context.blit(FAVORITES_ICON, 0, 0, 0f, 0f, 48, 48, 48, 48)
        context.pose().popPose()
    }

    private fun toggleFavorite() {
        val id = currentPhotoId ?: return
        val favorite = ChatObjectPreview.photoForFavorite(id) ?: return
        val player = Minecraft.getInstance()
        // Refuses to favorite a photo signed by the local player. Unsigned photos (blank uuid)
        // skip this check.
        if (favorite.signatureUuid.isNotBlank() && favorite.signatureUuid == player.player?.uuid?.toString()) {
            playFailSound()
            player.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.favorite_own").withStyle(ChatFormatting.RED),
                false,
            )
            return
        }
        // 已收藏过同一张图则拒绝.
        if (favoriteState == true) {
            playFailSound()
            player.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.favorite_exists").withStyle(ChatFormatting.RED),
                false,
            )
            return
        }
        // A null result means the save failed.
        val saved = PhotoGallery.save(
            favorite.bytes,
            favorite.name,
            favorite.width,
            favorite.height,
            0L,
            favorite.location,
            favorite.location != null,
            favorite.signatureUuid.isNotBlank(),
            favorite.signatureUuid,
            favorite.signatureName,
            true,
        )
        if (saved == null) {
            playFailSound()
            player.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.save_failed").withStyle(ChatFormatting.RED),
                false,
            )
            return
        }
        // Marks the favorite directly instead of rescanning the gallery.
        CobbleMarketClient.playResultSound(true)
        favoriteState = true
        ChatObjectPreview.refreshPin()
        player.player?.displayClientMessage(
            Component.translatable("cobblemarket.photo.favorite_added").withStyle(ChatFormatting.GREEN),
            false,
        )
    }

    private fun drawCurrencyButton(context: GuiGraphics, font: Font, mouseX: Int, mouseY: Int) {
        val r = currencyRect
        val hovered = inRect(r, mouseX, mouseY)
        drawNineSlice(context, BUTTON_TEXTURE, r[0], r[1], r[2], r[3], if (hovered) 1 else 0, 120)
        // Uses the effective currency, so the points symbol appears only while points are allowed.
        if (effectiveCurrency() == MarketCurrency.POINTS) {
            val size = CTRL - 6
            drawPointsSymbol(context, r[0] + (r[2] - size) / 2, r[1] + (r[3] - size) / 2, size)
        } else {
            val stack = currencyUnitStack()
            val size = CTRL - 6
            if (stack != null) {
                // Draws the item at 10 px by scaling its 16 px render by 10/16.
                val scale = size / 16f
                context.pose().pushPose()
                context.pose().translate((r[0] + (r[2] - size) / 2).toDouble(), (r[1] + (r[3] - size) / 2).toDouble(), 0.0)
                context.pose().scale(scale, scale, 1f)
                context.renderItem(stack, 0, 0)
                context.pose().popPose()
            } else {
                // Falls back to a text glyph when no currency item stack is available.
                context.drawCenteredString(font, Component.literal("₽"), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, 0xFFAA00)
            }
        }
        // The dark overlay shows that toggling to points will be refused.
        if (!pointsAllowed()) {
            context.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x66000000)
        }
    }

    private fun drawTipButton(context: GuiGraphics, font: Font, mouseX: Int, mouseY: Int) {
        val r = tipRect
        // Enabled only when no request is pending and the amount is at least 1; hover highlighting
        // follows the same rule.
        val enabled = !pending && validAmount() != null
        val hovered = enabled && inRect(r, mouseX, mouseY)
        drawNineSlice(context, BUTTON_TEXTURE, r[0], r[1], r[2], r[3], if (hovered) 1 else 0, 120)
        context.drawCenteredString(
            font,
            Component.translatable(if (pending) "cobblemarket.tip.sending" else "cobblemarket.tip.button"),
            r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2,
            if (enabled) 0xFFFFFF else 0xAAAAAA,
        )
    }

    // ---- 输入分发 (检查面板命中后调用, 返回是否消费) ----

    /** 点击命中输入栏时分发到各控件并消费; 栏外点击清焦点, 不消费. */
    fun handleMouseClick(mouseX: Double, mouseY: Double): Boolean {
        // Input is ignored if renderBar has not run within the last 200 ms.
        if (!visibleNow()) return false
        if (inRect(barRect, mouseX, mouseY)) {
            ChatObjectPreview.refreshPin()
            // Controls never overlap, so the order only decides which branch applies. A click on
            // padding clears focus but is still consumed.
            when {
                inRect(favoriteRect, mouseX, mouseY) -> toggleFavorite()
                inRect(inputRect, mouseX, mouseY) -> { focused = true; playButtonClickSound() }
                inRect(currencyRect, mouseX, mouseY) -> if (toggleCurrency()) playButtonClickSound()
                inRect(tipRect, mouseX, mouseY) -> submit()
                else -> focused = false
            }
            return true
        }
        focused = false
        return false
    }

    /** 输入框聚焦时吞掉字符输入 (仅接收数字), 防漏到底层. */
    fun handleChar(chr: Char): Boolean {
        if (!focusedNow()) return false
        // Keeps digits while under 9 characters and drops a leading zero: typing 0, 5, 0 yields
        // "50".
        if (chr.isDigit() && amount.length < MAX_DIGITS && !(amount.isEmpty() && chr == '0')) {
            amount += chr
            ChatObjectPreview.refreshPin()
        }
        // Returns true even for rejected characters, so a focused box swallows all typing.
        return true
    }

    /** 输入框聚焦时处理按键: Enter 提交, Backspace 删字, Esc 失焦; 其余按键不消费. */
    fun handleKey(keyCode: Int): Boolean {
        if (!focusedNow()) return false
        return when (keyCode) {
            GLFW.GLFW_KEY_ESCAPE -> {
                focused = false
                true
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                submit()
                true
            }
            GLFW.GLFW_KEY_BACKSPACE -> {
                // dropLast on an empty string leaves it empty.
                amount = amount.dropLast(1)
                ChatObjectPreview.refreshPin()
                true
            }
            else -> false
        }
    }

    /** 预览层关闭/切换时清焦点, 下次重开不残留. */
    fun onPreviewHidden() { focused = false }

    fun isPending(): Boolean = pending

    /** 服务端打赏结果回执 (客户端收包): 解锁按钮, 成功清空数额. */
    fun onResult(payload: MarketResultPayload) {
        // Unlocks whatever the outcome. Only success clears the amount, so a failed amount stays
        // for a retry.
        pending = false
        if (payload.success) amount = ""
        Minecraft.getInstance().player?.displayClientMessage(
            payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED),
            false,
        )
    }

    // ---- 内部 ----

    private fun submit() {
        // Returns silently when a request is pending, the amount is invalid or no photo is shown.
        if (pending) return
        val value = validAmount() ?: return
        val photoId = currentPhotoId ?: return
        playButtonClickSound()
        focused = false
        // Set before sending, together with pendingSince, so renderBar can release the lock after
        // REQUEST_TIMEOUT_MS.
        pending = true
        pendingSince = System.currentTimeMillis()
        sendToServer(TipPhotoPayload(photoId, value, effectiveCurrency().name))
    }

    /**
     * Null for an empty string or 0.
     */
    private fun validAmount(): Long? = amount.toLongOrNull()?.takeIf { it >= 1L }

    /** 切换货币; 切到被禁用的积分时拒绝并提示. */
    private fun toggleCurrency(): Boolean {
        // Flips from the effective currency. When points are disallowed the effective currency is
        // always PRIMARY, so next is POINTS and the toggle is refused below.
        val next = if (effectiveCurrency() == MarketCurrency.POINTS) MarketCurrency.PRIMARY else MarketCurrency.POINTS
        if (next == MarketCurrency.POINTS) {
            val reason = when {
                !PointsStateCache.enabled -> "cobblemarket.network.points_disabled"
                !PointsStateCache.marketEnabled -> "cobblemarket.network.points_market_disabled"
                else -> null
            }
            if (reason != null) {
                playFailSound()
                Minecraft.getInstance().player?.displayClientMessage(
                    Component.translatable(reason, CurrencyService.pointsIcon()).withStyle(ChatFormatting.RED),
                    false,
                )
                return false
            }
        }
        // The choice is stored in MarketStateCache rather than in this object.
        MarketStateCache.marketCurrency = next
        return true
    }

    private fun pointsAllowed(): Boolean = PointsStateCache.enabled && PointsStateCache.marketEnabled

    /**
     * Falls back to PRIMARY for display and sending, without overwriting the stored choice.
     */
    private fun effectiveCurrency(): MarketCurrency =
        if (MarketStateCache.marketCurrency == MarketCurrency.POINTS && !pointsAllowed()) MarketCurrency.PRIMARY
        else MarketStateCache.marketCurrency

    private fun visibleNow(): Boolean = System.currentTimeMillis() - lastRenderedAt < 200L
    private fun focusedNow(): Boolean = focused && visibleNow()

    /**
     * Half-open test: the right and bottom edges are outside. This overload takes mouse-event
     * doubles, the one below takes render ints.
     */
    private fun inRect(r: IntArray, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]

    private fun inRect(r: IntArray, mouseX: Int, mouseY: Int): Boolean =
        mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]
}

/*
 * Shows a centered dialog for applying for, or redoing, the purple card. init builds a back button
 * and an apply button, then asks the server for application info. onApplyInfo stores that payload
 * and sets isHolder and canApply, which both the button click and render read. Until the payload
 * arrives, render shows only the title, the card icon and a loading line. After that it shows the
 * benefits, the condition rows or the redo fee, and the fee line. All layout is recomputed from
 * width and height on each use.
 */
package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.render.renderScaledGuiItemIcon
import com.braronix.cobblemarket.client.CardCelebrationAnimation
import com.braronix.cobblemarket.client.currencyUnitWidth
import com.braronix.cobblemarket.client.drawAmountLine
import com.braronix.cobblemarket.client.drawCurrencyUnit
import com.braronix.cobblemarket.client.formatPriceLong
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.network.PurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestPurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestPurpleCardApplyPayload
import com.braronix.cobblemarket.network.RequestPurpleCardRedoPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.resources.ResourceLocation

/** 紫卡申请弹框——申请门槛列表由服务器推送 */
class PurpleCardApplyScreen : Screen(Component.translatable("cobblemarket.card.apply_title")) {

    /**
     * Evaluated from the current screen width on each use, so it follows resizes; the result is
     * clamped to at least 360.
     */
    private val dialogW: Int get() = 380.coerceAtMost(width - 40).coerceAtLeast(360)
    /**
     * Fixed height; every position below is an offset from the dialog top, height / 2 - 153.
     */
    private val dialogH = 306
    private var info: PurpleCardApplyInfoPayload? = null
    private var applyButton: NineSliceButton? = null
    /**
     * Index i pairs with payload.conditions[i], so this order must match the server's list; the
     * keys also choose how the yes/no and dex-count rows are rendered.
     */
    private val conditionKeys = listOf(
        "cobblemarket.op.scfg_apply_asset",
        "cobblemarket.op.scfg_apply_volume",
        "cobblemarket.op.scfg_apply_credit",
        "cobblemarket.op.scfg_apply_deposit",
        "cobblemarket.op.scfg_apply_seen",
        "cobblemarket.op.scfg_apply_dex",
        "cobblemarket.op.scfg_apply_no_overdue",
    )

    /**
     * Both flags stay false until onApplyInfo runs, so an early click plays the fail sound and
     * posts no chat text, because info is still null.
     */
    private var isHolder = false
    private var canApply = false

    override fun init() {
        super.init()
        val x = width / 2 - dialogW / 2
        val y = height / 2 - dialogH / 2
        // The 50px-wide button starts at dialogW - 58 from the left edge, which leaves an 8px
        // right margin.
        addRenderableWidget(NineSliceButton(x + dialogW - 58, y + 8, 50, 16, Component.literal(""), {
            minecraft?.setScreen(MeowthBankScreen())
        },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        // Centered 170px button; its bottom sits 10px above the dialog's bottom edge.
        applyButton = NineSliceButton(width / 2 - 85, y + dialogH - 30, 170, 20,
            Component.translatable("cobblemarket.card.apply_btn"), {
            // canApply is read at click time, so it reflects the latest onApplyInfo.
            if (!canApply) {
                // 不可申请时播失败音；被拦截时在聊天栏补红字说明
                playFailSound()
                val p = info
                if (p != null && p.applyBlocked) {
                    minecraft?.player?.displayClientMessage(applyBlockedText(p.applyBlockReason), false)
                }
            } else {
                // y is captured from init, so the animation starts at the card icon's center, y +
                // 30 + 56/2, the same point cardIconCenter returns.
                CardCelebrationAnimation.setPendingStart(width / 2, y + 58)
                if (isHolder) {
                    // 持有者走重新申请
                    sendToServer(RequestPurpleCardRedoPayload())
                } else {
                    sendToServer(RequestPurpleCardApplyPayload())
                }
            }
        })
        // Stays dimmed until the server's answer is applied in onApplyInfo.
        applyButton?.setDimmed(true)
        addRenderableWidget(applyButton)
        // Sent after applyButton is assigned, so the reply can update the button.
        sendToServer(RequestPurpleCardApplyInfoPayload())
    }

    /** 门槛信息到达——按结果决定按钮状态 */
    fun onApplyInfo(payload: PurpleCardApplyInfoPayload) {
        info = payload
        isHolder = payload.isHolder
        // Holders can always redo. Non-holders need all three flags, so eligible = true, enabled =
        // true and blocked = true still gives false.
        canApply = payload.isHolder ||
            (payload.eligible && payload.selfApplyEnabled && !payload.applyBlocked)
        applyButton?.setDimmed(!canApply)
        if (isHolder) {
            // 持有者的按钮改为重新申请
            applyButton?.message = CardNames.label("cobblemarket.card.redo_button")
        } else {
            // The first matching case wins: a closed and blocked application shows apply_closed. A
            // blocked one keeps the normal label but stays dimmed, and the reason appears in chat
            // on click.
            applyButton?.message = Component.translatable(
                when {
                    !payload.selfApplyEnabled -> "cobblemarket.card.apply_closed"
                    payload.holdsBlackCard -> "cobblemarket.card.black_already_holder"
                    payload.applyBlocked -> "cobblemarket.card.apply_btn"
                    !payload.eligible -> "cobblemarket.card.apply_not_eligible"
                    else -> "cobblemarket.card.apply_btn"
                }
            )
        }
    }

    /** 申请被拦截时的红字提示，原因为空时用无原因文案 */
    private fun applyBlockedText(reason: String): Component {
        val name = Component.translatable("cobblemarket.card.purple_name")
        // A whitespace-only reason also counts as blank and gets the no-reason text.
        return if (reason.isBlank()) {
            Component.translatable("cobblemarket.card.apply_blocked_no_reason", name)
                .withStyle(net.minecraft.ChatFormatting.RED)
        } else {
            Component.translatable("cobblemarket.card.apply_blocked", name, reason)
                .withStyle(net.minecraft.ChatFormatting.RED)
        }
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val x = width / 2 - dialogW / 2
        val y = height / 2 - dialogH / 2
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, dialogW, dialogH, 0, 40)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Background and widgets are drawn first, so all the text below lands on top of them.
        super.render(context, mouseX, mouseY, delta)
        val x = width / 2 - dialogW / 2
        val y = height / 2 - dialogH / 2
        val cx = width / 2

        context.drawCenteredString(font, Component.translatable("cobblemarket.card.apply_prefix")
            .append(CardNames.volt()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            cx, y + 14, 0xFFFFFF)

        val itemId = ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_purple_card")
        val card: Item = BuiltInRegistries.ITEM.get(itemId)
        // The lookup yields air for an id that is not registered, so in that case the icon and its
        // tooltip are skipped.
        if (card != BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"))) {
            val iconSize = 56
            // A scale of 56 / 16 = 3.5 enlarges the 16px item icon to 56px.
            renderScaledGuiItemIcon(ItemStack(card), cx - iconSize / 2, y + 30, iconSize / 16.0,
                matrixStack = context.pose())
            // The hover ranges are inclusive and match the 56px icon box.
            if (mouseX in (cx - iconSize / 2)..(cx + iconSize / 2) && mouseY in (y + 30)..(y + 30 + iconSize)) {
                context.renderComponentTooltip(font, CardNames.voltTooltip(), mouseX, mouseY)
            }
        }

        val payload = info
        // Without a payload, this return skips the benefit, condition and fee sections.
        if (payload == null) {
            context.drawCenteredString(font, Component.translatable("cobblemarket.card.apply_loading")
                .withStyle(ChatFormatting.GRAY), cx, y + 110, 0xFFFFFF)
            return
        }

        // ---- 权益区（动态）----
        val rx = cx + 36
        drawAmountLine(context, font, false, Component.translatable("cobblemarket.card.apply_credit_line",
            Component.literal(formatPriceLong(payload.creditLimit) + " ")
                .setStyle(Style.EMPTY.withColor(0x55FFFF))),
            rx, y + 42, 0xFFFFFF, 0x55FFFF)
        // feeDiscount is a fraction: 0.25 gives 25.0 and prints "25%", while 0.125 gives 12.5 and
        // prints "12.5%"; zero or a negative value shows the no-discount text.
        val feePct = payload.feeDiscount * 100
        val feeText = if (payload.feeDiscount <= 0) Component.translatable("cobblemarket.card.apply_no_discount")
            else Component.literal(if (feePct % 1.0 == 0.0) "${feePct.toInt()}%" else "$feePct%")
        context.drawString(font, Component.translatable("cobblemarket.card.apply_fee_discount", feeText),
            rx, y + 60, 0xFFFFFF)
        // The shop line is cut to x + dialogW - 10 - rx pixels; with dialogW 380 that is 380 - 226
        // - 10 = 144.
        val shopHas = payload.shopDiscountAvailable
        // 商店折扣行按弹框右边界截断
        context.drawString(font, TextUtil.truncateStyled(Component.translatable("cobblemarket.card.apply_shop_discount",
            Component.translatable(if (shopHas) "cobblemarket.card.apply_shop_discount_yes"
                else "cobblemarket.card.apply_no_discount")
        ), x + dialogW - 10 - rx), rx, y + 78, 0xFFFFFF)

        // Holders get the redo key and redoFee, everyone else gets fee. The currency unit is not
        // part of this text and is drawn after it.
        val feeLine = Component.translatable(
            if (isHolder) "cobblemarket.card.redo_fee_line" else "cobblemarket.card.apply_fee_line",
            formatPriceLong(if (isHolder) payload.redoFee else payload.fee) + " ",
            Component.literal(""))
        if (isHolder) {
            // 重新申请只渲染费用行，不列条件行
            // 金额 + 货币单位居中渲染
            val feeWidth = font.width(feeLine) + currencyUnitWidth(font, false)
            // Centers the fee text and the unit icon together, using their combined width.
            val feeX = cx - feeWidth / 2
            context.drawString(font, feeLine, feeX, y + 120, 0x888888)
            drawCurrencyUnit(context, font, false, feeX + font.width(feeLine), y + 120, 0x888888)
        } else {
            // ---- 硬性条件（仅申请分支）----
            var cy = y + 96
            // A row is skipped when its condition is missing or its requirement is zero or less.
            // Skipped rows take no space, because cy only advances after a row is drawn.
            conditionKeys.forEachIndexed { idx, key ->
                val c = payload.conditions.getOrNull(idx) ?: return@forEachIndexed
                if (c.requirement <= 0) return@forEachIndexed
                val name = CardNames.labelString(key)
                val isBool = key == "cobblemarket.op.scfg_apply_no_overdue"
                val isDexCount = key == "cobblemarket.op.scfg_apply_seen" || key == "cobblemarket.op.scfg_apply_dex"
                val value = when {
                    // For the overdue row, current > 0 means there is no overdue record.
                    isBool -> if (c.current > 0) Component.translatable("cobblemarket.card.apply_no_record").string
                        else Component.translatable("cobblemarket.card.apply_has_record").string
                    // Dex rows have no trailing space and no currency unit; currency rows keep a
                    // space before the unit icon.
                    isDexCount -> "${formatPriceLong(c.current)}/${formatPriceLong(c.requirement)}"
                    else -> "${formatPriceLong(c.current)}/${formatPriceLong(c.requirement)} "
                }
                val (mark, markColor) = if (c.satisfied) {
                    Component.translatable("cobblemarket.buy_order.match_ok").string to 0x55FF55
                } else {
                    Component.translatable("cobblemarket.buy_order.match_no").string to 0xFF6666
                }
                context.drawString(font, name, x + 14, cy, 0xFFFFFF)
                val valueLine = Component.translatable("cobblemarket.card.apply_cond_value", value)
                // 条目值（当前/要求）
                val endX = context.drawString(font, valueLine, x + 14, cy + 11, 0x55FFFF)
                // 货币类条目值尾部接货币单位图示
                if (!isBool && !isDexCount) drawCurrencyUnit(context, font, false, endX, cy + 11, 0x55FFFF)
                // The check mark sits at the right edge, vertically between the row's two text
                // lines.
                context.drawString(font, mark, x + dialogW - 26, cy + 6, markColor)
                // 22px per row: with all seven rows cy reaches y + 250, so the fee line sits at y
                // + 252, above the button at y + 276.
                cy += 22
            }

            // ---- 费用提示 ----
            // 费用灰字尾部接货币图示
            val endX = context.drawString(font, feeLine, x + 14, cy + 2, 0x888888)
            drawCurrencyUnit(context, font, false, endX, cy + 2, 0x888888)
        }
    }

    /**
     * Opening this dialog does not pause the game.
     */
    override fun isPauseScreen() = false

    /** 卡面物品渲染区中心（与 render 的卡面居中布局同一算法） */
    fun cardIconCenter(): Pair<Int, Int> {
        // Must match render's icon box (top y + 30, size 56) and the animation start set in init.
        val y = height / 2 - dialogH / 2
        return width / 2 to (y + 30 + 28)
    }
}

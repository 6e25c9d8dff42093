package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.ItemCelebrationAnimation
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TextUtil
import java.util.Locale
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

class PointsMarketScreen(private val shopCurrency: MarketCurrency) : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var buySlot: Int = 0

    private var buyCount: Int = 0

    private var buyItemIconOrigin: ItemCelebrationAnimation.Origin? = null

    private fun renderBuyNameLines(context: GuiGraphics, spec: ShopPokemonSpec) {
        // An unparsable or unknown species id skips the whole title line.
        val id = ResourceLocation.tryParse(spec.species) ?: return
        val species = PokemonSpecies.getByIdentifier(id) ?: return
        // 標題列：名稱（等級）＋屬性徽章。
        val pt = "cobblemon.type." + species.primaryType.name.lowercase(Locale.ROOT)
        // An empty string stands for a species with no secondary type.
        val st = species.secondaryType?.let { "cobblemon.type." + it.name.lowercase(Locale.ROOT) } ?: ""
        val lineY = editDialogY() + 24 + 4
        val nameComp = Component.literal(SpeciesText.translated(species).string)
        // A spec without a level is shown as level 1.
        val nameLine = EntryBadgeRenderer.nameWithLevelLine(nameComp, pt, spec.level ?: 1)
        context.drawString(
            font,
            nameLine,
            editDialogX() + 10,
            lineY,
            0xFFFFFF,
        )
        val nameW = font.width(nameLine)
        context.drawString(
            font,
            EntryBadgeRenderer.typeLine(pt, st),
            editDialogX() + 10 + nameW + 8,
            lineY,
            0xFFFFFF,
        )
    }

    // 違法徽章的懸停提示，優先顯示於游標上方，空間不足時改於下方。
    private fun renderIllegalBadgeTooltip(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val text = Component.translatable("cobblemarket.points.store.illegal")
        val pad = 5
        val tw = font.width(text) + pad * 2
        val th = 8 + pad * 2
        // Clamp to 12 px from the right edge, then to at least 4 px from the left; the left clamp
        // runs last, so it wins when the tooltip is wider than the screen.
        val tx = (mouseX + 12).coerceAtMost(width - tw - 12).coerceAtLeast(4)
        val above = mouseY - th - 4
        // Shown above the cursor only when its top stays below y 0; otherwise it goes 12 px below,
        // pulled up so its bottom stays on screen.
        val ty = if (above > 0) above else (mouseY + 12).coerceAtMost(height - th)
        context.pose().pushPose()
        // The z offset of 400 puts the tooltip in front of items and text already drawn at lower
        // depth.
        context.pose().translate(0.0, 0.0, 400.0)
        val dialogBackgroundTexture = DIALOG_BACKGROUND_TEXTURE
        drawNineSlice(context, dialogBackgroundTexture, tx, ty, tw, th, 0, 40)
        context.drawString(font, text, tx + pad, ty + pad, 0xFF5555)
        context.pose().popPose()
    }

    private fun renderBuyItemFields(context: GuiGraphics, entry: ShopEntry) {
        val spec = entry.item ?: return
        val icon = cellIcon(buySlot, entry).stack ?: return
        val slotLeft = editPreviewSlotX()
        val slotTop = editPreviewSlotY()
        val slotSize = editPreviewSize()
        renderItemInfoLines(context, icon, slotLeft, slotTop, slotSize)
        // Recorded on each frame so the celebration animation starts from the icon's current
        // position.
        buyItemIconOrigin = ItemCelebrationAnimation.Origin.ofIcon(slotLeft, slotTop, slotSize)
        // Item models are drawn 16 px wide, so a 32 px slot gives a scale of 2; drawing at -8,-8
        // after moving to the slot centre keeps the icon centred.
        val scale = slotSize / 16f
        context.pose().pushPose()
        context.pose().translate(
            (slotLeft + slotSize / 2f).toDouble(),
            (slotTop + slotSize / 2f).toDouble(),
            0.0,
        )
        context.pose().scale(scale, scale, 1f)
        drawItemWithBar(context, icon, -8, -8)
        context.pose().popPose()
    }

    private fun renderBuyPriceRow(context: GuiGraphics, entry: ShopEntry) {
        val rowY = editPriceRowY() + 4
        // Claim shops show no price.
        if (!isClaimShop()) context.drawString(
            font,
            Component.translatable("cobblemarket.points.store.buy_price", CurrencyService.amountText(entry.price, shopCurrency)),
            buyRowLeft(),
            rowY,
            0xFFFFFF,
        )
        context.drawString(
            font,
            Component.translatable(
                "cobblemarket.points.store.buy_stock",
                if (entry.stock == -1) Component.translatable("cobblemarket.points.store.value.unlimited") else Component.literal(entry.stock.toString()),
            ),
            buyStockLabelX(),
            rowY,
            0xFFFFFF,
        )
        // Pokémon entries and claim shops have no count field or total.
        if (entry.kind != "pokemon" && !isClaimShop()) {
            context.drawString(
                font,
                Component.translatable("cobblemarket.points.store.buy_count"),
                buyCountLabelX(),
                rowY,
                0xFFFFFF,
            )
            // Cooldown entries are always bought one at a time, so the count is fixed at 1.
            if (isCooldownEntry(entry)) {
                context.drawString(font, Component.literal("1"), buyCountX(), rowY, 0xFFFFFF)
            }
            // A count of 0 is priced as 1: price 50 with count 0 shows a total of 50.
            val total = entry.price * buyCount.coerceAtLeast(1)
            val totalText = Component.translatable(
                "cobblemarket.points.store.buy_total",
                CurrencyService.amountText(total, shopCurrency),
            )
            // 總價置中於購買按鈕上方，但不與數量欄重疊。
            val purchaseLeft = editDialogX() + editDialogW() - 10 - 120 - 4
            val purchaseCenter = purchaseLeft + 62
            // The centred total is pushed right so it starts at least 44 px after the count value.
            val totalX = (purchaseCenter - font.width(totalText) / 2).coerceAtLeast(buyCountX() + 40 + 4)
            context.drawString(font, totalText, totalX, rowY, 0xFFFFFF)
        }
    }

    /**
     * Four equal columns inside 10 px side margins: a 260 px dialog gives 60 px columns.
     */
    private fun buyColW(): Int = (editDialogW() - 20) / 4

    private fun buyRowLeft(): Int = editDialogX() + 10

    private fun buyStockLabelX(): Int = buyRowLeft() + buyColW()

    private fun buyCountLabelX(): Int = buyRowLeft() + buyColW() * 2 + 8

    private fun buyCountX(): Int = buyCountLabelX() + font.width(Component.translatable("cobblemarket.points.store.buy_count")) + 4

    private fun drawBuyField(
        context: GuiGraphics,
        x: Int,
        y: Int,
        maxWidth: Int,
        line: Component,
        color: Int = 0xFFFFFF,
        badge: String? = null,
        valueIcon: FieldValueIcon? = null,
        stack: ItemStack? = null,
    ) {
        // A badge moves the text right and takes its width, plus a 2 px gap, from the truncation
        // budget.
        var textX = x
        var textWidth = maxWidth
        if (badge != null) {
            val width = EntryBadgeRenderer.drawSizeBadgeIcon(context, badge, textX, y + 4)
            textX += width + 2
            textWidth -= width + 2
        }
        val rendered = TextUtil.truncateStyled(line, textWidth)
        context.drawString(font, rendered, textX, y + 4, color)
        valueIcon?.let {
            val iconY = y + 4
            val iconX = textX + font.width(rendered) + 2
            when (it) {
                is FieldValueIcon.Gender -> blitk(
                    context.pose(),
                    if (it.male) GENDER_ICON_MALE else GENDER_ICON_FEMALE,
                    iconX,
                    iconY,
                    8,
                    6,
                )
                is FieldValueIcon.Size -> EntryBadgeRenderer.drawSizeBadgeIcon(context, it.badge, iconX, iconY)
            }
        }
        if (stack != null && !stack.isEmpty) {
            // The item is drawn at the field's top edge, 4 px above the text baseline row, so it
            // lines up with the text.
            drawItemWithBar(context, stack, textX + font.width(rendered) + 2, y + 0)
        }
    }

    private fun fieldValueIcon(key: String, spec: ShopPokemonSpec): FieldValueIcon? {
        return when (key) {
            "gender" -> when (spec.gender?.uppercase(Locale.ROOT)) {
                "MALE" -> FieldValueIcon.Gender(true)
                "FEMALE" -> FieldValueIcon.Gender(false)
                else -> null
            }
            // 尺寸索引從 1 起算，0 表示未設定。
            "size" -> sizeIndexOf(spec.scale)
                .takeIf { it > 0 }
                ?.let { PokemonSizeCategory.entries.getOrNull(it - 1) }
                ?.let { FieldValueIcon.Size(it.name) }
            else -> null
        }
    }

}

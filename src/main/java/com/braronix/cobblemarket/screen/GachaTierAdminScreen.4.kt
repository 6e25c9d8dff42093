package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.GachaTierCache
import com.braronix.cobblemarket.client.ItemSearchIndex
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaSource
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.util.TextUtil

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

class GachaTierAdminScreen : Screen(Component.empty()) {
    private var editorTab = GachaTierKind.ITEM
    private val draftItems = mutableListOf<GachaItemPick>()
    private val draftSources = mutableListOf<GachaSource>()
    private var selectedSourceId: String? = null
    private var sourceScroll = 0
    private var labelExpanded = false
    private var labelScroll = 0
    private val sourceScrollBar = ScrollBar()
    private val sourceRowHits = mutableListOf<Pair<GachaSource, IntArray>>()
    private val sourceDeleteHits = mutableListOf<Pair<GachaSource, IntArray>>()
    private val labelHits = mutableListOf<Pair<String, IntArray>>()
    private var selectedItemGroup = 0
    private val itemGroupHits = mutableListOf<Pair<Int, IntArray>>()
    private val itemGroupClearHits = mutableListOf<Pair<Int, IntArray>>()
    private var lastItemQuery: String? = null

    private fun drawSourceAreaBackgrounds(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // These hit lists are refilled on every frame, and the foreground pass draws text only for
        // the rows recorded here, so this must run before renderSourceAreaForeground.
        sourceRowHits.clear(); sourceDeleteHits.clear(); labelHits.clear(); itemGroupHits.clear()
        if (editorTab == GachaTierKind.ITEM) { drawItemGroupBackgrounds(context, mouseX, mouseY); return }
        val rect = sourceAreaRect(); val leftX = rect[0]; val rowW = (tierRightX() - 1 - leftX) - 8
        // Rows are 24 pixels tall and at least one is always shown. For example, a 100-pixel area
        // gives 4 rows.
        val visible = (rect[3] / 24).coerceAtLeast(1); var y = rect[1]
        if (labelExpanded) {
            val labels = GachaTierCache.labels
            // Scroll is clamped on every draw, so a shrinking list never leaves empty rows. For
            // example, 10 labels with 4 visible allows a scroll of 0 to 6.
            labelScroll = labelScroll.coerceIn(0, maxOf(0, labels.size - visible))
            for (label in labels.drop(labelScroll).take(visible)) {
                val r = intArrayOf(leftX, y, rowW, 24); labelHits += label to r
                val hover = inRect(r, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], if (hover) 1 else 0, 120)
                y += 24
            }
            sourceScrollBar.draw(context, leftX + rowW + 8 - 2, rect[1], visible * 24, labels.size, visible, labelScroll)
        } else {
            // sourceScroll is shared with the item-group list, so switching tabs keeps the offset
            // but re-clamps it to this list's size.
            sourceScroll = sourceScroll.coerceIn(0, maxOf(0, draftSources.size - visible))
            for (src in draftSources.drop(sourceScroll).take(visible)) {
                val r = intArrayOf(leftX, y, rowW, 24); sourceRowHits += src to r
                val selected = src.id == selectedSourceId
                val hover = inRect(r, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], if (selected) 2 else if (hover) 1 else 0, 120)
                // The delete button is 38x16, sits 8 pixels in from the row's right edge, and is
                // offset 4 down to centre it in the 24-pixel row.
                val btnX = r[0] + r[2] - 38 - 8; val btnY = y + 4; val btnRect = intArrayOf(btnX, btnY, 38, 16)
                sourceDeleteHits += src to btnRect
                val b = inRect(btnRect, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, BUTTON_TEXTURE, btnX, btnY, 38, 16, if (b) 1 else 0, 120)
                y += 24
            }
            sourceScrollBar.draw(context, leftX + rowW + 8 - 2, rect[1], visible * 24, draftSources.size, visible, sourceScroll)
        }
    }
    private fun renderSourceAreaForeground(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (editorTab == GachaTierKind.ITEM) { renderItemGroupForeground(context); return }
        val rect = sourceAreaRect()
        if (labelExpanded) {
            if (GachaTierCache.labels.isEmpty()) {
                context.drawCenteredString(font, Component.translatable("cobblemarket.gacha.admin.no_labels"), rect[0] + (tierLeftW() - 8) / 2, rect[1] + 20, 0xAAAAAA); return
            }
            // This draws only the rows recorded by the background pass, so it needs no scroll math
            // of its own.
            for ((label, r) in labelHits) {
                var text: Component = Component.literal(label)
                val maxW = r[2] - 12
                if (font.width(text) > maxW) text = TextUtil.truncateStyled(text, maxW)
                context.drawString(font, text, r[0] + 6, r[1] + 7, 0xFFFFFF)
            }
            drawSourceScrollHint(context, GachaTierCache.labels.size, labelScroll, rect)
        } else {
            for ((src, r) in sourceRowHits) {
                val name = if (src.label.isEmpty()) Component.translatable("cobblemarket.gacha.admin.add_manual") else Component.literal(src.label)
                val countText = Component.literal(sourceCount(src).toString())
                val countW = font.width(countText); val limitX = r[0] + r[2] - 38 - 8
                // The name may use the space left of the delete button after the count and two
                // 6-pixel gaps. For example, a 200-wide row at x 0 with a 12-wide count leaves
                // 200-46-12-6-6 = 130.
                val nameX = r[0] + 6; val maxNameW = (limitX - countW - 6) - nameX
                val shownName = if (font.width(name) > maxNameW) TextUtil.truncateStyled(name, maxNameW) else name
                val ty = r[1] + 7
                context.drawString(font, shownName, nameX, ty, 0xFFFFFF)
                context.drawString(font, countText, nameX + font.width(shownName) + 6, ty, 0xFFFFFF)
            }
            for ((_, r) in sourceDeleteHits) context.drawCenteredString(font, Component.literal("✕").withStyle(ChatFormatting.RED), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, 0xFF5555)
            drawSourceScrollHint(context, draftSources.size, sourceScroll, rect)
        }
    }
    // Row 0 stands for all picked items, row 1 for items with custom components, the rest for item groups.
    private fun drawItemGroupBackgrounds(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        itemGroupHits.clear(); itemGroupClearHits.clear()
        val rect = sourceAreaRect(); val leftX = rect[0]; val rowW = (tierRightX() - 1 - leftX) - 8
        // The two fixed rows come before the groups, so group index g is drawn as row g+2.
        val visible = (rect[3] / 24).coerceAtLeast(1); val total = 2 + ItemSearchIndex.itemGroups().size
        sourceScroll = sourceScroll.coerceIn(0, maxOf(0, total - visible))
        var y = rect[1]
        for (idx in sourceScroll until minOf(total, sourceScroll + visible)) {
            val r = intArrayOf(leftX, y, rowW, 24); itemGroupHits += idx to r
            // selectedItemGroup uses -1 for the all-items row, -2 for the custom-components row,
            // and the group index otherwise.
            val selected = when (idx) { 0 -> selectedItemGroup == -1; 1 -> selectedItemGroup == -2; else -> idx - 2 == selectedItemGroup }
            val hover = inRect(r, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], if (selected) 2 else if (hover) 1 else 0, 120)
            // The clear button only exists, and is only hit-tested, when the row has at least one
            // picked item.
            if (itemGroupPickedCount(idx) > 0) {
                val btnX = r[0] + r[2] - 38 - 8; val btnY = r[1] + 4; val btnRect = intArrayOf(btnX, btnY, 38, 16)
                itemGroupClearHits += idx to btnRect
                val b = inRect(btnRect, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, BUTTON_TEXTURE, btnX, btnY, 38, 16, if (b) 1 else 0, 120)
            }
            y += 24
        }
        sourceScrollBar.draw(context, leftX + rowW + 8 - 2, rect[1], visible * 24, total, visible, sourceScroll)
    }
    private fun customDraftItems(): List<GachaItemPick> = draftItems.filter { it.item.componentsSpec != null }
    private fun specStack(spec: ShopItemSpec): ItemStack? {
        val id = ResourceLocation.tryParse(spec.itemId) ?: return null
        val item = BuiltInRegistries.ITEM.get(id)
        // An unknown id resolves to air and yields null rather than an empty stack.
        if (item == Items.AIR) return null
        val comps = spec.componentsSpec ?: return ItemStack(item)
        // Without a loaded level there are no registries to parse components with, so the plain
        // item is shown instead.
        val lookup = minecraft?.level?.registryAccess() ?: return ItemStack(item)
        val tag = CompoundTag().apply { putString("id", spec.itemId); putInt("count", 1); put("components", comps.copy()) }
        // A parse that throws or gives an empty stack falls back to the bare item. Null therefore
        // only comes from a bad or air id.
        return try { ItemStack.parseOptional(lookup, tag) } catch (e: Throwable) { null }?.takeIf { !it.isEmpty } ?: ItemStack(item)
    }
    private fun itemGroupPickedCount(idx: Int): Int = when (idx) { 0 -> draftItems.size; 1 -> customDraftItems().size; else -> ItemSearchIndex.itemGroups().getOrNull(idx - 2)?.let { g -> draftItems.count { it.item.itemId in g.itemIdSet } } ?: 0 }
    private fun clearItemGroup(idx: Int) {
        val before = draftItems.size
        when (idx) { 0 -> draftItems.clear(); 1 -> draftItems.removeAll { it.item.componentsSpec != null }
            else -> ItemSearchIndex.itemGroups().getOrNull(idx - 2)?.let { g -> draftItems.removeAll { it.item.itemId in g.itemIdSet } } ?: return }
        // The click sound plays only when something was actually removed.
        if (draftItems.size != before) playButtonClickSound()
        lastItemQuery = null; rebuildTierDialogKeepDraft()
    }
}

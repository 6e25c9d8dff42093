package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.ItemSearchIndex
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.resources.ResourceLocation
import kotlin.math.max

class GachaTierAdminScreen : Screen(Component.empty()) {

    // ------------------------------------------------------------------
    // 表格区
    // ------------------------------------------------------------------

    private val itemGroupHits = mutableListOf<Pair<Int, IntArray>>()           // (groupIdx, rect)
    private val itemGroupClearHits = mutableListOf<Pair<Int, IntArray>>()      // (groupIdx, rect)
    private var sourceScroll = 0

    // 池编辑器：可选列表 + 全选按钮
    private var pickerSelectAllButton: NineSliceButton? = null
    private var pickerSelScroll = 0
    private val pickerSelRows = mutableListOf<Pair<String, IntArray>>()  // (id, rowRect)
    private var filteredSpecies: List<Species> = emptyList()
    private var filteredItems: List<Pair<String, Component>> = emptyList()
    private var draftTierColor: Int = 0
    private var tierColorPickerOpen = false
    private var tierColorButton: NineSliceButton? = null
    // 内容区只展示"当前编辑的这一种"品类
    private var editorTab: GachaTierKind = GachaTierKind.ITEM

    private val draftSpecies = mutableListOf<GachaSpeciesPick>()
    private val draftItems = mutableListOf<GachaItemPick>()

    // ------------------------------------------------------------------
    // 选择面板 modal
    // ------------------------------------------------------------------

    private enum class Picker { NONE, ASPECT, BALL }

    private var picker = Picker.NONE

    companion object {
        private val HAND_ICON = ResourceLocation.fromNamespaceAndPath(
            "braronix-cobblemon-market", "textures/gui/shop/hand_16.png")
    }

    /**
     * 物品池左列分组行的前景：图标、名称与已选数量；名称过长时截断。
     */
    private fun renderItemGroupForeground(g: GuiGraphics) {
        val groups = ItemSearchIndex.itemGroups()
        val rect = sourceAreaRect()
        val textY = 7
        itemGroupHits.forEach { (idx, r) ->
            val ty = r[1] + textY
            val name: Component
            val count: Int
            when (idx) {
                0 -> {
                    name = Component.translatable("cobblemarket.gacha.admin.item_all")
                    count = draftItems.size
                }
                1 -> {
                    name = Component.translatable("cobblemarket.gacha.admin.item_custom")
                    count = customDraftItems().size
                    // 自定义手拿小图（48px 缩到 12px）
                    g.pose().pushPose()
                    g.pose().translate((r[0] + 2).toDouble(), (r[1] + 6).toDouble(), 0.0)
                    // Scaling by 0.25 draws the 48px texture at 12px. The translate must come
                    // before the scale so the offset stays in screen pixels.
                    g.pose().scale(0.25f, 0.25f, 1f)
                    g.blit(HAND_ICON, 0, 0, 0f, 0f, 48, 48, 48, 48)
                    g.pose().popPose()
                }
                else -> {
                    // Rows 0 and 1 are the fixed "all" and "custom" entries, so group rows start
                    // at index 2. A hit whose group no longer exists draws nothing.
                    val group = groups.getOrNull(idx - 2) ?: return@forEach
                    name = group.name
                    count = draftItems.count { group.itemIdSet.contains(it.item.itemId) }
                    g.renderItem(group.icon, r[0] + 2, r[1] + 4)
                }
            }
            val countText = Component.literal("$count")
            val countW = font.width(countText)
            // 右侧给滚动条留出空间
            val right = r[0] + r[2] - 38 - 8
            // 「全部」没有图标，名字靠左；其余行给图标留位
            val nameStart = if (idx == 0) r[0] + 6 else r[0] + 22
            // The right bound reserves 38px plus 8px for the scroll bar. The count is drawn
            // directly after the possibly truncated name, not right-aligned.
            val maxNameW = right - countW - 6 - nameStart
            val shown = if (font.width(name) > maxNameW) TextUtil.truncateStyled(name, maxNameW) else name
            g.drawString(font, shown, nameStart, ty, 0xFFFFFF)
            g.drawString(font, countText, nameStart + font.width(shown) + 6, ty, 0xFFFFFF)
        }
        itemGroupClearHits.forEach { (_, r) ->
            g.drawCenteredString(font, Component.translatable("cobblemarket.gacha.admin.clear_group")
                .withStyle(ChatFormatting.RED), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, 0xFF5555)
        }
        // The row total counts the two fixed rows plus one row per item group. With 5 groups, the
        // hint counts 7 rows.
        drawSourceScrollHint(g, 2 + groups.size, sourceScroll, rect)
    }

    private fun drawSourceScrollHint(g: GuiGraphics, total: Int, scroll: Int, rect: IntArray) {
        // Each row is 24px tall, so a 100px area shows 4 rows. The minimum of 1 keeps the range
        // text sensible when the area is very short.
        val visible = (rect[3] / 24).coerceAtLeast(1)
        if (total <= visible) return
        // The upper bound is capped at the rows remaining. With scroll 5, 4 visible and 7 total,
        // the hint reads "6-7/7" rather than "6-9/7".
        val text = Component.literal("${scroll + 1}-${scroll + visible.coerceAtMost(total - scroll)}/$total")
        val rowRight = tierRightX() - 1 - 8
        val x = rowRight - 6 - font.width(text)
        g.drawString(font, text, x, rect[1] + rect[3] - 9, 0x888888)
    }

    /**
     * 右栏选择列表的背景：分隔线、行框与滚动条；同时记录本帧可点击的行。
     */
    private fun drawTierRowBackgrounds(g: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Rows are rebuilt every frame, so rows that have scrolled off or been filtered out stop
        // being clickable. The foreground pass reads this list, so this pass must run first.
        pickerSelRows.clear()
        val rect = tierContentRect()
        val cx = rect[0]
        val rightX = tierRightX()
        val top = rect[1]
        val contentH = rect[3]

        // 顶部说明区分隔线
        val dividerY = top + 52 + 16 + 6 + 16 + 6
        // The divider sits 96px below the top (52+16+6+16+6), under the name, weight and type
        // controls.
        g.fill(cx, dividerY, rightX, dividerY + 1, 0xFF888888.toInt())

        // 右栏左缘竖分隔线
        g.fill(rightX - 1, top, rightX, top + contentH, 0xFF888888.toInt())
        // 右栏行从竖分隔线起，右侧留 8px 给滚动条
        val rowX = rightX
        val rowW = tierRightW() - 8
        val listY = top + 22

        val visibleRows = tierVisibleRows()
        // Every kind other than ITEM is treated as a species list.
        val isSpeciesTab = editorTab != GachaTierKind.ITEM
        // With no source chosen, the species tab returns here with an empty row list. Nothing is
        // clickable and no scroll bar is drawn.
        if (isSpeciesTab && selectedSource() == null) return  // 先选上方数据源
        if (isSpeciesTab) refreshSpeciesFilter() else refreshItemFilter()
        pickerSelectAllButton?.setSelectedVisual(isAllVisiblePicked())
        val rowIds: List<String>
        if (isSpeciesTab) {
            rowIds = filteredSpecies.map { it.resourceIdentifier.toString() }
        } else {
            rowIds = filteredItems.map { it.first }
        }
        // The scroll is clamped so the last page stays full. An empty or short list pins it to 0.
        // For example, 30 rows with 8 visible allow a scroll of 0..22.
        pickerSelScroll = pickerSelScroll.coerceIn(0, max(0, rowIds.size - visibleRows))
        rowIds.drop(pickerSelScroll).take(visibleRows).forEachIndexed { i, id ->
            val ry = listY + i * 24
            val row = intArrayOf(rowX, ry, rowW, 24)
            pickerSelRows.add(id to row)
            val selected = if (isSpeciesTab) draftSpecies.any { it.species == id }
                else if (id.startsWith("custom#")) true else draftItems.any { it.item.itemId == id && it.item.componentsSpec == null }
            val hovered = inRect(row, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(g, ROW_BACKGROUND_TEXTURE, row[0], row[1], row[2], row[3], if (selected) 2 else if (hovered) 1 else 0, 120)
            // 宝可梦行：左侧头像槽
            if (isSpeciesTab) drawPokemonSlot(g, row[0] + 2, ry + 2, 20)
        }
        // 滚动条覆盖可见行区域（总高 visibleRows*24）
        ScrollBar.shared.draw(
            g, rightX + rowW + 8 - 2, listY, visibleRows * 24,
            rowIds.size, visibleRows, pickerSelScroll,
        )
        // 列表下端分隔线
        val bottomLineY = listY + visibleRows * 24 + 3
        g.fill(rightX - 1, bottomLineY, rightX + tierRightW(), bottomLineY + 1, 0xFF888888.toInt())
    }

    /** 右栏内容区前景：标签、颜色预览、行图标与文字、空态及滚动提示，画在行框之上。 */
    private fun renderTierForeground(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val rect = tierContentRect()
        val cx = rect[0]
        val top = rect[1]
        val rightX = tierRightX()
        val rightW = tierRightW()
        val contentH = rect[3]
        val labelX = cx + 20
        drawLabel(g, "cobblemarket.gacha.admin.name_label", labelX, top + 4)
        drawLabel(g, "cobblemarket.gacha.admin.weight_label", labelX, top + 30)
        drawLabel(g, "cobblemarket.gacha.admin.tier_type", labelX, top + 56)
        tierColorButton?.let { b ->
            g.fill(b.x + 4, b.y + 4, b.x + b.width - 4, b.y + b.height - 4, 0xFF2F2F2F.toInt())
            // A colour of 0 means no tint, so only the dark fill is shown.
            if (draftTierColor != 0) {
                val (ct, cb) = dialogInnerTintPreviewColors(draftTierColor)
                g.fillGradient(b.x + 4, b.y + 4, b.x + b.width - 4, b.y + b.height - 4, ct, cb)
            }
            g.renderOutline(b.x + 3, b.y + 3, b.width - 6, b.height - 6, 0xFF808080.toInt())
        }
        val speciesMode = editorTab != GachaTierKind.ITEM
        val hasSource = editorTab == GachaTierKind.ITEM || selectedSource() != null

        // While a picker modal is open, the hint, rows and scroll text are skipped entirely.
        if (picker != Picker.NONE) return  // modal 自己画
        // 底部提示
        g.drawCenteredString(font, Component.translatable(
            when {
                !hasSource -> "cobblemarket.gacha.admin.no_source_hint"
                editorTab != GachaTierKind.ITEM -> "cobblemarket.gacha.admin.pick_hint"
                else -> "cobblemarket.gacha.admin.pick_item_hint"
            }),
            rightX + rightW / 2, top + contentH - 9, 0xAAAAAA)

        // 行图标与文本；背景框已在背景层画好
        pickerSelRows.forEach { (id, row) ->
            val ry = row[1]
            val hovered = inRect(row, mouseX.toDouble(), mouseY.toDouble())
            if (editorTab != GachaTierKind.ITEM) {
                // A row id that fails to parse or matches no species draws no icon or text for
                // that row.
                val species = ResourceLocation.tryParse(id)
                    ?.let { PokemonSpecies.getByIdentifier(it) } ?: return@forEach
                val pick = draftSpecies.firstOrNull { it.species == id }
                val detailAspects = pick?.aspects ?: emptyList()
                // 颜色选择器打开时不画头像
                if (!tierColorPickerOpen) drawRowIcon(g, id, detailAspects, null, row[0] + 2, ry + 2, partialTick, 20, hovered || pick != null)
                // Dex numbers are zero-padded to three digits, so 25 becomes "#025 ". Non-positive
                // numbers produce no prefix.
                val dex = if (species.nationalPokedexNumber > 0) "#%03d ".format(species.nationalPokedexNumber) else ""
                val line = Component.literal("").append(Component.literal(dex))
                    .append(Component.literal(species.translatedName.string)
                        .setStyle(Style.EMPTY.withColor(EntryBadgeRenderer.speciesTypeColor(id, detailAspects))))
                // 后缀：已选 aspect 的名字
                if (detailAspects.isNotEmpty()) {
                    line.append(Component.literal(" @" + detailAspects.joinToString("/") { it }))
                }
                // 行左侧留出 20px 头像位
                val textX = row[0] + 20 + 6
                val textMaxW = row[0] + row[2] - 8 - textX
                val shown = if (font.width(line) > textMaxW) TextUtil.truncateStyled(line, textMaxW) else line
                g.drawString(font, shown, textX, ry + 7, 0xFFFFFF)
            } else {
                // 物品池：自定义项 id 形如 custom#<idx>，其余为普通物品 id
                val customIdx = if (id.startsWith("custom#")) id.removePrefix("custom#").toIntOrNull() else null
                val customSpec = customIdx?.let { customDraftItems().getOrNull(it)?.item }
                val customStack = customSpec?.let { specStack(it) }
                val detailAspects = emptyList<String>()
                val rowIcon = customStack ?: itemIconStack(id)
                drawRowIcon(g, null, detailAspects, rowIcon, row[0] + 2, ry + 4, partialTick)
                // A custom row prefers the stack's display name, then the raw item id, then the
                // normal item line.
                val line: Component = customStack?.hoverName
                    ?: (customSpec?.let { Component.literal(it.itemId) } ?: itemLine(id))
                // 行左侧留出 16px 图标位
                val textX = row[0] + 16 + 6
                val textMaxW = row[0] + row[2] - 8 - textX
                val shown = if (font.width(line) > textMaxW) TextUtil.truncateStyled(line, textMaxW) else line
                g.drawString(font, shown, textX, ry + 7, 0xFFFFFF)
            }
        }
        val visibleRows = tierVisibleRows()
        val totalRows = if (editorTab != GachaTierKind.ITEM) filteredSpecies.size else filteredItems.size
        // In species mode without a source, neither the empty message nor the scroll range is
        // shown. The bottom hint already asks the user to choose a source.
        if (!speciesMode || hasSource) {
            if (totalRows == 0) g.drawCenteredString(font, Component.translatable(
                if (editorTab != GachaTierKind.ITEM) "cobblemarket.gacha.admin.pick_empty"
                else "cobblemarket.gacha.admin.pick_item_empty"
            ), rightX + rightW / 2, top + 22 + 20, 0xAAAAAA)
            else if (totalRows > visibleRows) {
                // This uses the same range format as the group list. With scroll 10, 8 visible and
                // 15 total, it reads "11-15/15".
                val hint = Component.literal("${pickerSelScroll + 1}-${pickerSelScroll + visibleRows.coerceAtMost(totalRows - pickerSelScroll)}/$totalRows")
                g.drawString(font, hint, rightX + rightW - 8 - font.width(hint), top + contentH - 9, 0x888888)
            }
        }
    }

    // ------------------------------------------------------------------

    fun onResult(payload: MarketResultPayload) {
        val color = if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED
        // The message is copied before styling so the payload's component keeps its own style.
        minecraft?.player?.displayClientMessage(payload.message.copy().withStyle(color), false)
    }

}

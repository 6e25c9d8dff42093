package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.api.mark.Marks
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.ItemComponentsDisplay
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TextUtil

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var editCryAt = 0L

    private var editSpecies: Species? = null
    private lateinit var editSpeciesCandidates: List<Species>
    private var editSpeciesIndex = 0

    private var editPreview: RenderablePokemon? = null
    private val editPreviewState = PreviewStateHolder()
    private lateinit var editAspects: List<String>
    private var editAlpha = false
    private lateinit var editMarks: List<String>

    private var editItemPreviewStack: ItemStack? = null

    private var itemInfoCacheStack: ItemStack? = null
    private var itemInfoCacheType: TooltipFlag? = null
    private var itemInfoCacheLines: List<Pair<Component, Int>> = emptyList()

    /** 编辑弹窗的自定义按钮。 */
    private val editButtons = mapOf(
        "feature" to NineSliceButton("",
            DIALOG_BUTTON_FOCUSED_TEXTURE, DIALOG_BUTTON_TEXTURE, DIALOG_BUTTON_DISABLED_TEXTURE
        ) {
            editSpecies?.let { sp -> cycleFeature(sp, featureGroupsOf(sp)) }
        },
        "marks" to NineSliceButton("",
            DIALOG_BUTTON_FOCUSED_TEXTURE, DIALOG_BUTTON_TEXTURE, DIALOG_BUTTON_DISABLED_TEXTURE
        ) { editMarks = cycleMarksList(editSpecies!!, editMarks) },
        "confirm" to NineSliceButton("cobblemarket.gui.confirm",
            DIALOG_BUTTON_FOCUSED_TEXTURE, DIALOG_BUTTON_TEXTURE, DIALOG_BUTTON_DISABLED_TEXTURE
        ) { confirmEdit() },
        "cancel" to NineSliceButton("cobblemarket.gui.cancel",
            DIALOG_BUTTON_FOCUSED_TEXTURE, DIALOG_BUTTON_TEXTURE, DIALOG_BUTTON_DISABLED_TEXTURE
        ) { closeEdit() }
    )

    private fun renderEditButtonTooltip(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        editButtons["feature"]?.let { btn ->
            if (!btn.isHovered()) return@let
            val groups = featureGroupsOf(editSpecies)
            // Returns from the whole method, so no marks tooltip is drawn in this frame either.
            if (groups.isEmpty()) return
            // 按组展示：自己设置时为设置内容，否则为默认内容。
            val formAspects = SpeciesText.selectableForms(editSpecies).flatMap { it.aspects }.toSet()
            val lines = groups.map { g ->
                val picked = g.aspects.filter { it in editAspects && it !in formAspects }
                val value = if (picked.isEmpty()) featureUnsetLabel(g)
                else picked.joinToString("/") { featureGroupLabel(it) }
                Component.translatable("cobblemarket.points.store.feature_tip", featureGroupLabel(g.key), value)
            }
            val pad = 5
            val lineH = 11
            val w = lines.maxOf { font.width(it) } + pad * 2
            val h = lines.size * lineH + pad * 2
            withTooltipLayer(context, mouseX, mouseY, w, h) { tx, ty ->
                lines.forEachIndexed { i, line -> context.drawString(font, line, tx + pad, ty + pad + i * lineH, 0xFFFFFF) }
            }
            // Only one tooltip is drawn per frame; the feature tooltip takes precedence.
            return
        }
        editButtons["marks"]?.let { btn ->
            if (!btn.isHovered()) return@let
            val textures = effectiveMarksOf(editMarks, editAlpha)
                .mapNotNull { net.minecraft.resources.ResourceLocation.tryParse(it)?.let { id -> Marks.getByIdentifier(id)?.texture } }
            if (textures.isEmpty()) return
            val perRow = 10
            val s = 8
            val slotPx = 12
            // Ceiling division: 23 marks at 10 per row gives 3 rows, and the width is capped at 10
            // slots.
            val rows = (textures.size + perRow - 1) / perRow
            val pad = 5
            val w = minOf(textures.size, perRow) * slotPx + pad * 2
            val h = rows * slotPx + pad * 2
            withTooltipLayer(context, mouseX, mouseY, w, h) { tx, ty ->
                textures.forEachIndexed { idx, t ->
                    val cx = tx + pad + (idx % perRow) * slotPx
                    val cy = ty + pad + (idx / perRow) * slotPx
                    blitk(context.pose(), t, cx, cy, s, s)
                }
            }
        }
    }

    /** 在 z=400 的独立渲染层绘制编辑按钮悬浮框，不遮挡物品模型/NBT 列表。 */
    private inline fun withTooltipLayer(context: GuiGraphics, mouseX: Int, mouseY: Int, w: Int, h: Int, draw: (Int, Int) -> Unit) {
        // Sits 12 px right of the cursor but keeps 12 px clear of the right edge, and never starts
        // left of x = 4.
        val tx = minOf(mouseX + 12, width - w - 12).coerceAtLeast(4)
        val tyAbove = mouseY - h - 4
        // Prefers placing the box above the cursor; if that would touch the top edge it goes 12 px
        // below, pulled up so it ends at the screen bottom.
        val ty = if (tyAbove <= 0) minOf(mouseY + 12, height - h) else tyAbove
        context.pose().pushPose()
        // Lifts the box to z = 400 so it draws over item models and other content rendered
        // earlier.
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, tx, ty, w, h, 0, 40)
        draw(tx, ty)
        context.pose().popPose()
    }

    private fun renderEditPreviewSlot(context: GuiGraphics, x: Int, y: Int, partialTick: Float) {
        val slotSize = editPreviewSize()
        val slotX = editPreviewSlotX()
        val slotY = editPreviewSlotY()
        drawPokemonSlotBig(context, slotX, slotY, slotSize)
        val renderable = editPreview
        if (renderable != null) {
            val doFloat = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            try {
                val state = editPreviewState.stateFor(renderable)
                PokemonIconRenderer.draw(
                    context, renderable, state, slotX, slotY, slotSize,
                    partialTick, doFloat, clip = editPreviewClip(slotY, slotSize)
                )
                // 鸣叫延迟到点再播放。
                if (editCryAt != 0L && System.currentTimeMillis() >= editCryAt) {
                    // Cleared before playing so the delayed cry fires exactly once.
                    editCryAt = 0L
                    IconCryClick.play(editPreviewState.stateFor(renderable), renderable)
                }
            } catch (_: Exception) {
            }
        }
        // The candidate counter appears only when there is more than one species to cycle through.
        if (editSpeciesCandidates.size > 1 && !editDialogCovered()) {
            context.drawCenteredString(
                font,
                Component.literal("${editSpeciesIndex + 1}/${editSpeciesCandidates.size}").withStyle(ChatFormatting.GRAY),
                editSpeciesRightX() - 13,
                y + 24 + 3,
                0xFFFFFF
            )
        }
    }

    private fun renderEditItemPreviewSlot(context: GuiGraphics) {
        val slotSize = editPreviewSize()
        val slotX = editPreviewSlotX()
        val slotY = editPreviewSlotY()
        val stack = editItemPreviewStack ?: return
        if (stack.isEmpty) return
        renderItemInfoLines(context, stack, slotX, slotY, slotSize)
        // Items render at 16 px natively; scaling by slotSize / 16 and drawing at -8,-8 keeps the
        // item centered in the slot.
        val scale = slotSize / 16f
        val pose = context.pose()
        pose.pushPose()
        pose.translate(slotX + slotSize / 2f, slotY + slotSize / 2f, 0f)
        pose.scale(scale, scale, 1f)
        drawItemWithBar(context, stack, -8, -8)
        pose.popPose()
    }

    /** 物品信息仅占对话框左侧到预览框左沿之间的空白，与预览框垂直居中；
    行数超出时末行显示剩余数量，超出可用宽度自动截断。 */
    private fun renderItemInfoLines(context: GuiGraphics, stack: ItemStack, slotX: Int, slotY: Int, slotSize: Int) {
        val lines = itemInfoLines(stack)
        if (lines.isEmpty()) return
        val left = editDialogX() + 10
        val maxWidth = slotX - 6 - left
        // No room left of the preview slot means no item info is drawn at all.
        if (maxWidth <= 0) return
        // Rows are 10 px tall, so a 64 px slot fits 6; at least one row is kept, which then holds
        // only the "more" line.
        val maxRows = (slotSize / 10).coerceAtLeast(1)
        val shown = if (lines.size > maxRows) {
            // The last visible row becomes a "more" line counting everything hidden: 7 lines with
            // maxRows 4 shows 3 lines plus "4 more" (7 - 4 + 1).
            lines.take(maxRows - 1) + (Component.translatable("cobblemarket.gui.tooltip_more", lines.size - maxRows + 1) to 0xAAAAAA)
        } else lines
        val texts = shown.map { (line, color) ->
            (if (font.width(line) > maxWidth) TextUtil.truncateStyled(line, maxWidth) else line) to color
        }
        val width = texts.maxOf { font.width(it.first) }
        val colX = left + (maxWidth - width) / 2
        // Centers the block on the preview slot: a 64 px slot with 3 lines starts (64 - 30) / 2 =
        // 17 px below its top.
        var y = slotY + (slotSize - shown.size * 10) / 2
        for ((text, color) in texts) {
            context.drawString(font, text, colX, y, color)
            y += 10
        }
    }

    private fun itemInfoLines(stack: ItemStack): List<Pair<Component, Int>> {
        val flag = if (ItemComponentsDisplay.hoverExpanded()) ItemComponentsDisplay.tooltipTypeForHover() else TooltipFlag.NORMAL
        // Cache is keyed on the stack instance (identity, not equality) plus the tooltip flag, so
        // lines are rebuilt only when a different stack object is shown or the hover mode changes.
        if (stack === itemInfoCacheStack && flag == itemInfoCacheType) return itemInfoCacheLines
        itemInfoCacheStack = stack
        itemInfoCacheType = flag
        val player = minecraft?.player
        itemInfoCacheLines = ItemComponentsDisplay.itemTooltip(stack, player, flag!!).map { it to 0xFFFFFF }
        return itemInfoCacheLines
    }

}

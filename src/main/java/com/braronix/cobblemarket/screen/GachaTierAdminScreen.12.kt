package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokeball.PokeBalls
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * 扭蛋档位编辑屏。
 */
class GachaTierAdminScreen : Screen(Component.empty()) {

    private val rowIcons = HashMap<String, RowIcon>()

    private class RowIcon(val renderable: RenderablePokemon, val state: FloatingState)

    private enum class Dialog { NONE, TIER, TEMPLATE }

    private var dialog: Dialog = Dialog.NONE
    // 档位弹窗：精灵条目（speciesId + aspects）
    private val draftSpecies = mutableListOf<GachaSpeciesPick>()

    private var tplBall: String = ""             // 空 = 随机

    private var picker: Picker = Picker.NONE
    private var pickerAspectIndex = 0
    private val pickerRows = mutableListOf<PickerRow>()
    private var pickerScroll = 0
    private var pickerStartX = 0
    private var pickerStartY = 0
    private var pickerRowW = 0
    private var pickerTotalRows = 0

    private enum class Picker { NONE, ASPECT, BALL }

    private fun drawTemplatePicker(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rows = pickerCandidates()
        val rowH = 18
        val step = 20
        val visible = templatePickerRows()
        pickerScroll = pickerScroll.coerceIn(0, maxOf(0, rows.size - visible))
        val shown = rows.drop(pickerScroll).take(visible)
        val (panelX, panelY, panelW, panelH) = tplPickerGeom()
        val rowW = panelW - 10
        pickerStartX = panelX + 5
        pickerStartY = panelY + 5
        pickerRowW = rowW
        pickerTotalRows = rows.size
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, panelX, panelY, panelW, panelH, 0, 40)
        var y = pickerStartY
        for (row in shown) {
            // Rows are rebuilt by pickerCandidates on each draw, so writing the rect in place only
            // affects this frame.
            row.rect[0] = pickerStartX
            row.rect[1] = y
            row.rect[2] = rowW
            row.rect[3] = rowH
            pickerRows += row
            val hovered = inRect(row.rect, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, row.rect[0], row.rect[1], row.rect[2], row.rect[3],
                if (row.checked) 2 else if (hovered) 1 else 0, 120)
            y += step
        }
        ScrollBar.shared.draw(context, panelX + panelW - 5, pickerStartY, shown.size * step,
            rows.size, visible, pickerScroll)
    }

    private fun drawPickerBackground(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Clearing here makes the foreground pass and row hit boxes reflect only this frame's
        // layout, so this pass must run before drawPickerForeground in every frame, including for
        // the template dialog.
        pickerRows.clear()
        // 模板弹窗：选择器走专用几何。
        if (dialog == Dialog.TEMPLATE) {
            drawTemplatePicker(context, mouseX, mouseY)
            return
        }
        val rowH = 20
        val rows = pickerCandidates()
        val visible = listVisibleRows()
        // Clamp again on every draw because the candidate count can shrink between frames. With 10
        // rows and 6 visible, the scroll stays within 0..4.
        pickerScroll = pickerScroll.coerceIn(0, maxOf(0, rows.size - visible))
        val shown = rows.drop(pickerScroll).take(visible)
        // The panel is at least one row tall, so an empty list still has room for the
        // no-candidates text. Three rows give 3 × 20 + 18 = 78.
        val listH = shown.size.coerceAtLeast(1) * rowH + 18
        val rect = tierContentRect()
        val startY = rect[1] + 22
        val rightX = tierRightX(); val rightW = tierRightW()
        // 面板按选择器类型定宽：形态选择器为居中的窄面板，其余铺满右栏。
        val aspectPicker = picker == Picker.ASPECT
        // With a right column 200 wide, the aspect panel is 140 wide, since 100 is raised to the
        // minimum, and it is offset 30 to centre it.
        val panelW = if (aspectPicker) (rightW / 2).coerceAtLeast(140) else rightW + 4
        val panelX = if (aspectPicker) rightX + (rightW - panelW) / 2 else rightX - 4
        pickerStartX = panelX + 8
        pickerStartY = startY
        pickerRowW = panelW - 16
        pickerTotalRows = rows.size
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, panelX, startY - 6, panelW, listH, 0, 40)
        var y = pickerStartY
        for (row in shown) {
            row.rect[0] = panelX + 4
            row.rect[1] = y
            row.rect[2] = panelW - 8
            row.rect[3] = rowH
            pickerRows += row
            val hovered = inRect(row.rect, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, row.rect[0], row.rect[1], row.rect[2], row.rect[3],
                if (row.checked) 2 else if (hovered) 1 else 0, 120)
            y += rowH
        }
        // The track height is visible × 20 even when fewer rows are shown. The template picker
        // uses the shown height instead.
        ScrollBar.shared.draw(context, panelX + panelW - 6, pickerStartY, visible * 20,
            rows.size, visible, pickerScroll)
    }

    private fun drawPickerForeground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        if (pickerRows.isEmpty()) {
            context.drawString(font, Component.translatable("cobblemarket.gacha.admin.no_candidates"),
                pickerStartX, pickerStartY + 4, 0xAAAAAA)
            return
        }
        for (row in pickerRows) {
            val y = row.rect[1]
            val rowH = row.rect[3]
            val stack = row.stack
            // 有物品图标的行在左侧画 16px 图标
            if (stack != null) drawItemWithBar(context, stack, row.rect[0] + 1, y + (rowH - 16) / 2)
            var text: Component = if (row.checked) Component.literal("\u25CF ").append(row.label) else row.label
            val maxW = row.rect[2] - 8
            if (font.width(text) > maxW) text = TextUtil.truncateStyled(text, maxW)
            // Truncation to row width minus 8 keeps the centred x from going left of the row.
            val drawX = row.rect[0] + (row.rect[2] - font.width(text)) / 2
            context.drawString(font, text, drawX, y + (rowH - 8) / 2, 0xFFFFFF)
        }
        // The range hint appears only when rows remain below the window. Its y uses the 20 px
        // stride of this picker, so the template picker is excluded.
        if (dialog != Dialog.TEMPLATE && pickerTotalRows > pickerRows.size + pickerScroll) {
            val hintY = pickerStartY + pickerRows.size * 20 + 2
            context.drawString(font, Component.literal("${pickerScroll + 1}-${pickerScroll + pickerRows.size}/$pickerTotalRows"),
                pickerStartX + pickerRowW - 54, hintY, 0x888888)
        }
    }

    /**
     * 选择器槽：[speciesId] 非空 → 精灵走 [PokemonIconRenderer]（用该槽选中形态的 aspects 渲染）；
     * 否则物品 [stack]。
     */
    private fun drawRowIcon(context: GuiGraphics, speciesId: String?, aspects: List<String>,
                            stack: ItemStack?, x: Int, y: Int, delta: Float, size: Int = 16, preview: Boolean = false) {
        if (speciesId != null) {
            val icon = rowIcon(speciesId, aspects) ?: return
            val anim = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            // An exception from the renderer only skips this icon, and the rest of the frame still
            // draws.
            try {
                PokemonIconRenderer.draw(context, icon.renderable, icon.state, x, y, size, delta,
                    anim, preview)
            } catch (_: Exception) { /* 数据未就绪则跳过 */ }
        } else if (stack != null) drawItemWithBar(context, stack, x, y)
    }

    /** species+aspects 键缓存的轻量图标态。形态随 aspects 改变 → 重解析一次（换态才发生，不每帧）。 */
    private fun rowIcon(speciesId: String, aspects: List<String>): RowIcon? {
        // Aspect order is part of the key, so the same aspects in another order get their own
        // entry and FloatingState.
        val key = speciesId + "|" + aspects.joinToString(",")
        rowIcons[key]?.let { return it }
        // An unparseable id or unknown species returns null without caching, so the lookup is
        // retried on each call.
        val id = ResourceLocation.tryParse(speciesId) ?: return null
        val species = PokemonSpecies.getByIdentifier(id) ?: return null
        return RowIcon(RenderablePokemon(species, aspects.toMutableSet(), ItemStack.EMPTY), FloatingState())
            .also { rowIcons[key] = it }
    }

    /** 球物品图标（id→Item）；未知回 null。 */
    private fun itemIconStack(itemId: String): ItemStack? {
        val id = ResourceLocation.tryParse(itemId) ?: return null
        val item = BuiltInRegistries.ITEM.get(id)
        // An unknown id resolves to air in the item registry, which is mapped to null so no icon
        // is drawn.
        return if (item == Items.AIR) null else ItemStack(item)
    }

    private fun listVisibleRows(): Int {
        return tierVisibleRows()
    }


    private fun pickerCandidates(): List<PickerRow> {
        return when (picker) {
            // 第一项 = 默认形态（无 aspects）；其余为该物种可选形态，滤掉受限 aspect。
            Picker.ASPECT -> {
                // An index outside draftSpecies yields no candidates.
                val sid = pickerSpeciesId() ?: return emptyList()
                val species = ResourceLocation.tryParse(sid)?.let { PokemonSpecies.getByIdentifier(it) }
                // A form row is checked when every comma-separated part is among the current
                // aspects, so several rows can be checked at once.
                val cur = pickerCurrentAspects()
                (listOf(PickerRow("", Component.translatable("cobblemarket.gacha.admin.aspect_default"),
                    checked = cur.isEmpty())) +
                    SpeciesText.selectableFormAspects(species)
                        .filterNot { SpeciesText.hasGatedAspect(it.first.split(",")) }
                        .map { (k, name) -> PickerRow(k, Component.literal(name),
                            checked = k.split(",").all { it in cur }) }
                    ).take(64)
            }
            Picker.BALL -> {
                // 第一项 = 随机（空 id）；其余取自 [PokeBalls.all]。
                val rows = mutableListOf<PickerRow>()
                rows += PickerRow("", Component.translatable("cobblemarket.points.store.value.random"),
                    checked = tplBall.isBlank())
                for (ball in PokeBalls.all()) {
                    // The full namespaced id is both the row key and the value compared with
                    // tplBall. A blank value means random.
                    val id = ball.name.toString()
                    rows += PickerRow(id, Component.translatable("item.${ball.name.namespace}.${ball.name.path}"),
                        checked = tplBall == id, stack = itemIconStack(id))
                }
                // The list is capped at 64 rows, random entry included.
                rows.take(64)
            }
            Picker.NONE -> emptyList()
        }
    }

    private fun pickerSpeciesId(): String? = draftSpecies.getOrNull(pickerAspectIndex)?.species
    private fun pickerCurrentAspects(): List<String> = draftSpecies.getOrNull(pickerAspectIndex)?.aspects ?: emptyList()
}

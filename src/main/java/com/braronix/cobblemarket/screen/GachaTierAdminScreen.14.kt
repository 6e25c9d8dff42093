package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.GachaTierCache
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.GachaSource
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import java.util.HashMap
import kotlin.Pair

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.lwjgl.glfw.GLFW

class GachaTierAdminScreen(
    private val returnScreen: Screen? = null,
) : Screen(Component.translatable("screen.cobblemarket.gacha_tier_admin")) {

    private companion object {
        val BACKGROUND: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/recharge_background.png")
        val CHANCE_PRESETS: List<String> = listOf("0.1", "1", "5", "10", "50")
        val ALPHA_BADGE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/alpha.png")
        val HAND_ICON: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/hand.png")
        val BROADCAST_ICON: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/broadcast.png")
    }

    private enum class Dialog { NONE, TIER, TEMPLATE }

    private enum class Picker { NONE, ASPECT, BALL }

    private var dialog = Dialog.NONE

    // Tier dialog text fields
    private var nameField: EditBox? = null
    private var weightField: EditBox? = null

    // Tier dialog source scroll
    private var sourceScroll = 0
    private val sourceScrollBar = ScrollBar()
    /**
     * Each pair holds a source and its hit rect in the [x, y, w, h] layout read by inRect.
     */
    private val sourceRowHits = mutableListOf<Pair<GachaSource, IntArray>>()
    private val sourceDeleteHits = mutableListOf<Pair<GachaSource, IntArray>>()
    private var labelExpanded = false
    private var labelScroll = 0
    private val labelHits = mutableListOf<Pair<String, IntArray>>()

    // Template dialog widgets
    private var tplBackup: ShopPokemonSpec? = null
    private var tplShinyField: EditBox? = null
    private var tplShinyButton: NineSliceButton? = null
    private var tplLevelField: EditBox? = null
    private var tplBallButton: NineSliceButton? = null
    private var tplSizeButton: NineSliceButton? = null
    private var tplDmaxField: EditBox? = null
    private var tplTradeableButton: NineSliceButton? = null
    private var tplMinIvsButton: NineSliceButton? = null
    private var tplAlphaButton: NineSliceButton? = null
    private var tplAlphaField: EditBox? = null
    private var tplItemMinField: EditBox? = null
    private var tplItemMaxField: EditBox? = null
    private var tplSaveButton: NineSliceButton? = null
    private var tplCancelButton: NineSliceButton? = null
    private var tplCloseButton: NineSliceButton? = null

    private val dialogButtons = mutableListOf<NineSliceButton>()

    // Inline pickers
    private var picker = Picker.NONE
    private val pickerRows = mutableListOf<PickerRow>()
    private var pickerScroll = 0
    private var pickerSelField: EditBox? = null
    private var pickerSelQuery = ""
    private val pickerSelRows = mutableListOf<Pair<String, IntArray>>()
    private var pickerSelScroll = 0
    private var lastSpeciesQuery: String? = null
    private var lastItemQuery: String? = null
    private val rowIcons = HashMap<String, RowIcon>()
    private var lastCacheVersion = 0
    private var tierColorPickerOpen = false
    private var tierColorButton: NineSliceButton? = null
    private var tierPickerDragMode = 0

    /**
     * An active colour-picker drag takes the release first, so the source or shared scroll bars
     * never see a release that began as a colour drag.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (tierColorPickerOpen && tierPickerDragMode != 0) {
            tierPickerDragMode = 0
            return true
        }
        if (sourceScrollBar.mouseReleased()) return true
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The colour picker is closed whenever the screen is removed, not only when a dialog closes.
     */
    override fun removed() {
        closeTierColorPicker()
        super.removed()
    }

    /**
     * Widgets are cleared and every dialog reference is nulled before the main view is rebuilt.
     * Otherwise later calls could still act on detached widgets.
     */
    private fun closeDialog() {
        clearWidgets()
        setFocused(null)
        dialog = Dialog.NONE
        setPicker(Picker.NONE)
        closeTierColorPicker()
        ScrollBar.shared.cancel()
        sourceScrollBar.cancel()
        sourceScroll = 0
        labelExpanded = false
        labelScroll = 0
        sourceRowHits.clear()
        sourceDeleteHits.clear()
        labelHits.clear()
        rowIcons.clear()
        tplBackup = null
        tplShinyField = null
        tplShinyButton = null
        tplLevelField = null
        tplBallButton = null
        tplSizeButton = null
        tplDmaxField = null
        tplTradeableButton = null
        tplMinIvsButton = null
        tplItemMinField = null
        tplItemMaxField = null
        tplAlphaButton = null
        tplAlphaField = null
        tplSaveButton = null
        tplCancelButton = null
        tplCloseButton = null
        nameField = null
        weightField = null
        pickerSelField = null
        tierColorButton = null
        dialogButtons.clear()
        pickerRows.clear()
        pickerSelRows.clear()
        pickerSelQuery = ""
        pickerSelScroll = 0
        lastSpeciesQuery = null
        lastItemQuery = null
        rebuildMain()
    }

    override fun tick() {
        super.tick()
        // The main list is rebuilt only while no dialog is open, so a cache update never tears
        // down a dialog being edited.
        if (dialog == Dialog.NONE && lastCacheVersion != GachaTierCache.version) {
            lastCacheVersion = GachaTierCache.version
            rebuildMain()
        }
    }

    /**
     * Enter and Esc each act on the innermost open layer only, in this order: colour picker,
     * option picker, template dialog, tier dialog.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val isEnter = keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
        if (isEnter) {
            if (tierColorPickerOpen) { closeTierColorPicker(); return true }
            if (picker != Picker.NONE) { setPicker(Picker.NONE); return true }
            if (dialog == Dialog.TEMPLATE) { saveTemplateDialog(); return true }
            if (dialog == Dialog.TIER) { saveTier(); return true }
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (tierColorPickerOpen) { closeTierColorPicker(); return true }
            if (picker != Picker.NONE) { setPicker(Picker.NONE); return true }
            // Esc on the template discards its edits and goes back to the tier dialog. Enter on
            // the template saves instead.
            if (dialog == Dialog.TEMPLATE) { backToTierDialog(saved = false); return true }
            if (dialog != Dialog.NONE) { closeDialog(); return true }
            if (returnScreen != null) // 有返回界面时 Esc 直接退回，不播关闭动画
                { minecraft?.setScreen(returnScreen) }
            else CloseAnimation.start(null)
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun isPauseScreen() = false

    private fun setPicker(p: Picker) {
        // Scroll resets only when the picker kind changes. Setting the same picker again keeps its
        // scroll position.
        if (picker != p) pickerScroll = 0
        picker = p
        // After a picker change, the template fields are shown or hidden again to match.
        if (p != Picker.NONE) setFocused(null)   // 打开选择器前清除焦点，避免输入跑到底层字段
        if (dialog == Dialog.TEMPLATE) updateTemplateFieldVisibility()
    }

    // 形态/球种选择器打开时模板对话框的输入框/按钮不响应，避免文字/点击穿透到底层
    private fun updateTemplateFieldVisibility() {
        val v = picker == Picker.NONE
        listOf(tplShinyButton, tplShinyField, tplLevelField,
               tplAlphaButton, tplAlphaField, tplBallButton, tplSizeButton, tplDmaxField, tplTradeableButton, tplMinIvsButton,
               tplItemMinField, tplItemMaxField, tplSaveButton, tplCancelButton, tplCloseButton)
            .filterNotNull().forEach { it.visible = v }
    }

    /**
     * The rect is [x, y, w, h], with the left and top edges inclusive and the right and bottom
     * edges exclusive. For [10, 20, 30, 40], x runs 10..39 and y runs 20..59.
     */
    private fun inRect(r: IntArray, mx: Double, my: Double) = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]

    /**
     * An id that can't be parsed, or that resolves to air, is shown as the raw id string.
     */
    private fun itemLine(itemId: String): Component {
        val display = ResourceLocation.tryParse(itemId)?.let { rl ->
            BuiltInRegistries.ITEM.get(rl)?.let { item ->
                if (item != Items.AIR) ItemStack(item).hoverName.string else itemId
            }
        } ?: itemId
        return Component.literal(display).withStyle(ChatFormatting.YELLOW)
    }

    /**
     * The key is a translation key. The message goes to chat, not the action bar.
     */
    private fun fail(key: String) {
        playFailSound()
        minecraft?.player?.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), false)
    }

    private data class BgRect(val x: Int, val y: Int, val w: Int, val h: Int)

    private class RowIcon(val renderable: RenderablePokemon, val state: FloatingState)
    /**
     * The rect starts as four zeros and is filled in during layout, in the same [x, y, w, h]
     * layout as inRect.
     */
    private class PickerRow(
        val value: String,
        val label: Component,
        val rect: IntArray = IntArray(4),
        val checked: Boolean = false,
        val stack: ItemStack? = null,
    )
}

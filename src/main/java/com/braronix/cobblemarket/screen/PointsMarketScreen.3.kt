package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.PointsShopCache
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.RequestShopSnapshotsPayload
import com.braronix.cobblemarket.network.SaveShopSnapshotPayload
import com.braronix.cobblemarket.network.ShopSnapshotInfo
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.min
import kotlin.math.roundToInt

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
    private var dialogAnimWasActive = false
    private var dialogAnimClosing = false
    private var dialogAnimOnEnd: (() -> Unit)? = null

    /** Dialog animation controls for both the edit and the buy dialog. */
    private fun updateDialogAnimControls() {
        val active = dialogAnimActive()
        if (active) {
            // If both slots are set, the buy dialog's widgets take precedence.
            val base = if (buySlot >= 0) buyWidgetBase else editWidgetBase
            // Guards against a base index past the end of children(), which would leave nothing to
            // hide.
            if (base in 0 until children().size) {
                // Widgets from the base index onward are hidden every frame while the animation
                // runs, so none can be clicked mid-animation.
                children().drop(base).filterIsInstance<AbstractWidget>().forEach { it.visible = false }
            }
        } else if (dialogAnimWasActive) {
            val end = dialogAnimOnEnd
            if (end != null) {
                // Cleared before invoking, so a callback that re-enters this method cannot run
                // twice.
                dialogAnimOnEnd = null
                dialogAnimClosing = false
                end.invoke()
            } else if (editSlot >= 0) {
                updateEditControlsVisibility()
            } else if (buySlot >= 0) {
                val base = buyWidgetBase
                if (base in 0 until children().size) {
                    children().drop(base).filterIsInstance<AbstractWidget>().forEach { it.visible = true }
                }
            }
        }
        dialogAnimWasActive = active
    }

    private var editSlot = -1
    private var buySlot = -1

    /** Index in children() where the buy dialog widgets start. */
    private var buyWidgetBase = 0


    private var editHintMsg: Component? = null
    private var editSpecBase: ShopEntry? = null
    private var editPriceField: EditBox? = null


    private var editCooldownText = ""

    // --- Snapshot save/load sub-UI (inside the Points edit dialog) ---
    private var snapshotDialog = false
    private var snapshotDraftName = ""
    private var snapshotNameField: EditBox? = null
    private val snapshotButtons = mutableListOf<NineSliceButton>()
    private var snapshotScroll = 0
    private var hoveredSnapshot = -1

    private var editSpecies: Species? = null
    private var editShinyText = ""
    private var editItemId = ""
    private var editWidgetBase = 0
    private var editLevelText = ""
    private var editPriceText = ""
    private var editStockText = ""
    private var recordButton: NineSliceButton? = null

    private fun snapshotSaveRowY(): Int = editDialogY() + 24

    /** Shares the bottom button row of the edit dialog. */
    private fun snapshotCloseRowY(): Int = editButtonRowY()

    /**
     * Leaves 10 px margins on both sides, an 80 px save button and a 6 px gap.
     */
    private fun snapshotNameFieldW(): Int = editDialogW() - 20 - 80 - 6

    /**
     * Subtracting snapshotScroll puts the first visible row at the list top, 26 px below the save
     * row.
     */
    private fun snapshotRowY(i: Int): Int = snapshotSaveRowY() + 16 + 10 + (i - snapshotScroll) * 16

    /**
     * Keeps 12 px above the close row for the "more" line and never shows fewer than one row. For
     * example, a 200 px gap gives (200 - 12) / 16 = 11 rows.
     */
    private fun snapshotVisibleRows(): Int = (((snapshotCloseRowY() - (snapshotSaveRowY() + 16 + 10)) - 12) / 16).coerceAtLeast(1)

    /**
     * Zero when every snapshot fits, which also hides the "more" line.
     */
    private fun snapshotMaxScroll(): Int = (PointMarketCache.snapshots.size - snapshotVisibleRows()).coerceAtLeast(0)

    private fun snapshotDeleteW(): Int = 14

    /** Name auto-filled from the current draft; saving always uses the field's name. */
    private fun defaultSnapshotName(): String {
        if (isPokemonSlot()) {
            val sp = editSpecies ?: return ""
            // An unparsable level falls back to 1, and any shiny value above zero adds the star.
            val lv = editLevelText.trim().toIntOrNull() ?: 1
            val shiny = (editShinyText.trim().toFloatOrNull() ?: 0f) > 0f
            return SpeciesText.translated(sp).string + " Lv." + lv +
                (if (shiny) " ★" else "")
        }
        return if (editItemId.isEmpty()) "" else itemDisplayName(editItemId)
    }

    private fun openSnapshotDialog() {
        snapshotDialog = true
        snapshotScroll = 0
        hoveredSnapshot = -1
        snapshotDraftName = defaultSnapshotName()
        sendToServer(RequestShopSnapshotsPayload())
        updateEditControlsVisibility()
        rebuildSnapshotDialog()
    }

    /** Opens the gated form in its own screen. */
    private fun openGatedFormScreen() {
        minecraft?.setScreen(GatedFormScreen(this))
    }

    private fun closeSnapshotDialog() {
        snapshotDialog = false
        snapshotScroll = 0
        // Cancels any scroll-bar drag still in progress so it does not carry over once the list is
        // gone.
        ScrollBar.shared.cancel()
        hoveredSnapshot = -1
        editHintMsg = null
        clearSnapshotWidgets()
        updateEditControlsVisibility()
    }

    private fun clearSnapshotWidgets() {
        snapshotButtons.forEach { removeWidget(it) }
        snapshotButtons.clear()
        snapshotNameField?.let { removeWidget(it) }
        snapshotNameField = null
    }

    /** Builds the snapshot sub-UI widgets: name field, save and close buttons. */
    private fun rebuildSnapshotDialog() {
        // Clears the old widgets first so repeated rebuilds do not stack duplicates.
        clearSnapshotWidgets()
        val sy = snapshotSaveRowY()

        snapshotNameField = EditBox(font, editDialogX() + 10, sy, snapshotNameFieldW(), 16, Component.literal("")).apply {
            setMaxLength(32)
            value = snapshotDraftName
            // Keeps snapshotDraftName in sync, so a rebuild restores what the user typed.
            setResponder { it -> snapshotDraftName = it }
            addWidget(this)
            addRenderableWidget(this)
        }
        val saveX = editDialogX() + 10 + snapshotNameFieldW() + 6
        snapshotButtons += addRenderableWidget(
            NineSliceButton(saveX, sy, 80, 16,
                Component.translatable("cobblemarket.points.store.snapshot_save"),
                { _ -> saveCurrentAsSnapshot() })
        )

        // Close button on the shared bottom row, right-aligned in the dialog.
        snapshotButtons += addRenderableWidget(
            NineSliceButton(editDialogX() + editDialogW() - 10 - 80,
                snapshotCloseRowY(), 80, 18,
                Component.translatable("cobblemarket.points.store.buy_close"),
                { _ -> closeSnapshotDialog() })
        )
    }

    /** Saves the current draft server-side under the field's name. An invalid draft
     * fails with an error hint. */
    private fun saveCurrentAsSnapshot() {
        val name = snapshotDraftName.trim()
        // Checks run in order and stop at the first failure, so only one hint is shown.
        if (name.isEmpty()) { failSubmit("snapshot_name_required"); return }
        if (!isClaimShop()) {
            val price = editPriceField?.value?.trim()?.toLongOrNull()
            if (price == null || price < 0L) { failSubmit("price_required"); return }
        }
        if (slotCooldownShown() && editCooldownHours() == null) {
            failSubmit("cooldown_invalid"); return
        }
        val entry = buildShopEntry() ?: run {
            failSubmit(if (isPokemonSlot()) "species_required" else "item_required")
            return
        }
        // Trimmed to 32 characters to match the name field's max length.
        sendToServer(SaveShopSnapshotPayload(name.take(32), entry))
    }

    /** Loads a snapshot into the draft, closes the snapshot dialog and rebuilds the screen. */
    private fun applySnapshot(snap: ShopSnapshotInfo) {
        editSpecBase = snap.entry
        // Price and stock are blanked before fillDraft, so no values remain from the previous
        // draft.
        editPriceText = ""
        editStockText = ""
        // A cooldown of zero or less becomes an empty field.
        editCooldownText = snap.entry.cooldownHours.takeIf { it > 0 }?.toString().orEmpty()
        fillDraft(snap.entry)
        // Closes the snapshot dialog before the rebuild, so init() sees the flag already off.
        closeSnapshotDialog()
        clearWidgets()
        init()
    }

    private fun renderSnapshotDialog(g: GuiGraphics, mouseX: Int, mouseY: Int) {
        val cx = editDialogX() + editDialogW() / 2
        val listTop = snapshotSaveRowY() + 16 + 10
        val list = PointMarketCache.snapshots
        when {
            !PointMarketCache.snapshotsLoaded ->
                g.drawCenteredString(font, Component.translatable("cobblemarket.points.store.snapshot_loading"), cx, listTop + 6, 0x888888)
            list.isEmpty() ->
                g.drawCenteredString(font, Component.translatable("cobblemarket.points.store.snapshot_empty"), cx, listTop + 6, 0x888888)
            else -> {
                // Hover is recomputed before drawing, so the highlight and the × delete mark match
                // this frame's mouse position.
                hoveredSnapshot = -1
                val rowLeft = editDialogX() + 10
                val rowW = editDialogW() - 20
                val visible = snapshotVisibleRows()
                val listEnd = minOf(list.size, snapshotScroll + visible)
                for (i in snapshotScroll until listEnd) {
                    val ry = snapshotRowY(i)
                    if (mouseX in rowLeft until (rowLeft + rowW) && mouseY in ry until (ry + 16))
                        hoveredSnapshot = i
                }
                for (i in snapshotScroll until listEnd) {
                    val snap = list[i]
                    val y = snapshotRowY(i)
                    val hot = i == hoveredSnapshot
                    if (hot) g.fill(rowLeft, y, rowLeft + rowW, y + 16, 0x40FFFFFF)
                    g.drawString(font, TextUtil.truncateStyled(Component.literal(snap.name), rowW - snapshotDeleteW() - 4), rowLeft + 2, y + 4, 0xFFFFFF)
                    if (hot) g.drawCenteredString(font, Component.literal("×"), rowLeft + rowW - snapshotDeleteW() / 2, y + 4, 0xFF8888)
                }
                ScrollBar.shared.draw(g, rowLeft + rowW + 3, listTop, visible * 16, list.size, visible, snapshotScroll)
                val snapMax = snapshotMaxScroll()
                if (snapMax > 0)
                    // Counts the snapshots remaining below the visible window.
                    g.drawCenteredString(font, Component.translatable("cobblemarket.points.store.snapshot_more", (list.size - snapshotScroll - visible).coerceAtLeast(0)), cx, (snapshotCloseRowY() - 12), 0x888888)
            }
        }
    }

    /**
     * Right-aligns the record button inside the background border; it moves further
     * left when shop tiers are shown.
     */
    fun layoutRecordButton() {
        val btn = recordButton ?: return
        val showBuy = PointsShopCache.tiers.isNotEmpty()
        val rightEdgeX = bgRect().x + bgRect().w - borderInset()
        // With tiers shown, the button moves a further 44 + 4 px left.
        btn.x = if (showBuy) rightEdgeX - 44 - 4 - 52
            else rightEdgeX - 52
    }

    private fun bgScale(): Float {
        // Fits a 1280×720 layout into 92% of the screen while keeping its aspect ratio. At 854×480
        // the scales are 0.6138 and 0.6133, so 0.6133 is used.
        val scaleW = width * 0.92f / 1280
        val scaleH = height * 0.92f / 720
        return min(scaleW, scaleH)
    }

    private fun bgRect(): BgRect {
        val scale = bgScale()
        val w = (1280 * scale).roundToInt()
        val h = (720 * scale).roundToInt()
        // Centres the scaled rectangle; odd leftovers round down toward the top-left.
        return BgRect((width - w) / 2, (height - h) / 2, w, h)
    }

    /** Border inset of the background, scaled to draw pixels. */
    private fun borderInset(): Int = (90 * bgScale()).roundToInt()

    private fun texPx(value: Int): Int = (value * bgScale()).roundToInt()
}

/*
 * Shows a centered, scrollable dialog of numeric text fields and on/off toggles for editing a
 * server market config, and sends the edited values back to the server. Opening the screen
 * requests the config. refreshFrom fills the fields from a payload, while toggles show pending
 * values from localToggles and otherwise the shared ServerConfigScreen.latest snapshot. Layout
 * happens in two phases: init creates every widget, then rebuildPositions places them by
 * scrollOffset and hides rows outside the visible window or behind a confirm dialog. A guarded
 * toggle can only be turned on through a confirm overlay, and the overlay, confirming, cancelling
 * and resizing all call savePendingEdits so that the next init restores unsaved edits.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.network.RequestServerConfigPayload
import com.braronix.cobblemarket.network.SaveServerConfigPayload
import com.braronix.cobblemarket.network.ServerConfigDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil

import java.math.BigDecimal

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * A base class for market config screens.
 *
 * Each control is rendered as a row (label + value/toggle) inside a shared
 * centered dialog frame. When there are too many rows to fit the dialog height, a
 * scrollbar appears and only the visible slice is laid out.
 */
abstract class MarketConfigScreenBase(private val screenTitle: Component) : Screen(screenTitle) {

    /** Toggles that must be confirmed through a 3-second confirm dialog before turning on. */
    protected open val guardedToggles: Set<String> = emptySet()

    /** Called after a toggle's local value is updated. */
    protected open fun onToggleChanged(key: String, next: Boolean) {}

    /** Display order comes from declaration order; inputs are created in init(). */
    protected abstract val numDefs: List<Pair<NumDef, String>>
    /**
     * Each pair is (row label key, config key). render draws the first through CardNames.label,
     * and the second keys localToggles, toggleButtons and the switch in save.
     */
    protected abstract val toggleDefs: List<Pair<String, String>>

    /** A numeric text input. [isInt] rejects the '.'. */
    protected data class NumDef(val labelKey: String, val isInt: Boolean)

    /**
     * Every row position, the dialog height and the visible row count are derived from this 24px
     * pitch.
     */
    private val rowHeight = 24
    /** Widgets keyed by config key, kept in insertion order. */
    private val numFields = LinkedHashMap<String, EditBox>()
    /**
     * Keyed by the same config keys as numFields. Reset buttons exist only for numeric keys.
     */
    private val toggleButtons = LinkedHashMap<String, NineSliceButton>()
    private val resetButtons = LinkedHashMap<String, NineSliceButton>()

    /**
     * Width clamps to 360 and never drops below 200: width 300 gives 260, width 1000 gives 360,
     * width 200 gives 200.
     */
    private val dialogW get() = minOf(360, (width - 40).coerceAtLeast(200))
    /** Total content rows (numbers + toggles). */
    private val totalRows get() = numDefs.size + toggleDefs.size
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null
    /**
     * Index of the first visible row. mouseScrolled and resize keep it within
     * 0..totalRows-maxVisibleRows.
     */
    private var scrollOffset = 0

    /** Local toggle state (displayed); applied on Save. */
    protected val localToggles = LinkedHashMap<String, Boolean>()

    /**
     * 30px title band, the rows, and 45px for the buttons, capped at the window height minus 8.
     * For example, 8 rows give 267, but a window 240 high caps this at 232.
     */
    private fun dialogH(): Int = minOf(height - 8, 30 + totalRows * rowHeight + 45)
    private fun dialogY(): Int = height / 2 - dialogH() / 2
    private fun listStartY(): Int = dialogY() + 30
    /**
     * Continuing the example, 232 - 30 - 45 = 157px is left for rows.
     */
    private fun listAreaH(): Int = dialogH() - 30 - 45

    /**
     * Floor division drops a partial row: 157 / 24 = 6 rows, so 8 rows need a scrollbar.
     */
    private val maxVisibleRows: Int get() = maxOf(0, listAreaH() / rowHeight)

    /**
     * Runs on open, again inside resize, and from closeConfirmDialog. Every widget starts at
     * startY, and rebuildPositions then moves each one to its real row.
     */
    override fun init() {
        super.init()
        val dx = width / 2 - dialogW / 2
        val startY = listStartY()

        for ((def, key) in numDefs) {
            // auctionDurations is a comma-separated list, so it gets its own filter and a longer
            // length limit.
            val isDurations = key == "auctionDurations"
            val fw = ConfigFieldLayout.configFieldWidth(font, dialogW, key, def.labelKey)
            val f = EditBox(font,
                ConfigFieldLayout.configFieldRight(dx, dialogW) - fw, startY,
                fw, 16, Component.literal("")).apply {
                // Durations accept digits and commas; everything else digits (+'.' for reals).
                setFilter { text -> when {
                    // The filter checks characters only. "720,1440" passes only for durations,
                    // "2.5" only for non-integer fields, and "1..2" is accepted here but fails to
                    // parse in save, which then falls back.
                    isDurations -> text.all { it.isDigit() || it == ',' }
                    def.isInt -> text.all { it.isDigit() }
                    else -> text.all { it.isDigit() || it == '.' }
                } }
                // Ten digits can still exceed Int range. In that case save's toIntOrNull returns
                // null and the fallback value is used.
                setMaxLength(if (isDurations) 60 else 10)
            }
            numFields[key] = f; addWidget(f); addRenderableWidget(f)
            val resetX = dx + dialogW - 10 - 20  // 20px reset button, 10px right margin
            // Reset only writes resetText's default into the field. Nothing reaches the server
            // until Save, and moving the cursor to 0 shows the start of the text.
            val rb = NineSliceButton(resetX, startY, 20, 16,
                Component.literal("↺"), { numFields[key]?.setValue(resetText(key)); numFields[key]?.moveCursorTo(0, false) })
            resetButtons[key] = rb; addRenderableWidget(rb)
        }

        for ((_, key) in toggleDefs) {
            val tw = 22
            val tx = dx + dialogW - 10 - tw
            val btn = NineSliceButton(tx, startY, tw, 22, Component.literal(""), {
                // The guard applies only when switching on. Turning a guarded toggle off flips it
                // at once.
                if (key in guardedToggles && !currentToggleValue(key)) {
                    openConfirmDialog(key)
                } else {
                    // The icon of every toggle is re-read because onToggleChanged can change other
                    // entries in localToggles.
                    val next = !currentToggleValue(key)
                    localToggles[key] = next
                    onToggleChanged(key, next)
                    // Refresh every toggle icon, not just this one.
                    for ((k, _) in toggleDefs) toggleButtons[k]?.iconLeft = toggleIconFor(k, null)
                }
            }, iconLeft = toggleIcon(key),
                iconTexW = 48, iconTexH = 48, iconScale = 0.375f)
            toggleButtons[key] = btn; addRenderableWidget(btn)
        }

        // Two 60px buttons with a 4px gap, centered: Save spans center-62..center-2 and Cancel
        // spans center+2..center+62, both 30px above the dialog bottom.
        val saveX = width / 2 - 62
        val sy = dialogY() + dialogH() - 30
        saveButton = NineSliceButton(saveX, sy, 60, 20,
            Component.translatable("cobblemarket.op.scfg_save"), { save() })
        addRenderableWidget(saveButton!!)
        // Cancel leaves through closeScreen without sending anything, so local edits are dropped.
        val cancelX = width / 2 + 2
        cancelButton = NineSliceButton(cancelX, sy, 60, 20,
            Component.translatable("cobblemarket.op.scfg_cancel"), { closeScreen() })
        addRenderableWidget(cancelButton!!)

        // This has to run after all widgets exist. Because it reads confirmOpen, a re-init during
        // resize with the overlay open keeps the controls hidden.
        rebuildPositions()

        // Restore pending edits saved before a resize or confirm dialog; otherwise
        // request the current server config.
        savedFieldTexts?.let { vals ->
            for ((key, text) in vals) { numFields[key]?.setValue(text); numFields[key]?.moveCursorTo(0, false) }
            // Pending toggles replace localToggles entirely, and the icons are then re-read
            // because the buttons were built before this restore.
            savedToggles?.let { t -> localToggles.clear(); localToggles.putAll(t) }
            for ((key, _) in toggleDefs) toggleButtons[key]?.iconLeft = toggleIconFor(key, null)
            // Clearing the handoff means a later init without a fresh savePendingEdits asks the
            // server again.
            savedFieldTexts = null
            savedToggles = null
        } ?: run {
            // The fields stay empty until refreshFrom is given a ServerConfigDataPayload.
            sendToServer(RequestServerConfigPayload())
        }
    }

    private fun closeScreen() {
        minecraft?.setScreen(ServerConfigScreen())
    }

    /**
     * Toggles are laid out first, then numbers, on one shared row counter. render uses the same
     * order, so labels line up with widgets. Example: with 3 toggles, the first number is row 3,
     * and at scrollOffset 2 it sits at startY + 24.
     */
    private fun rebuildPositions() {
        val dx = width / 2 - dialogW / 2
        val startY = listStartY()
        var row = 0
        for ((_, key) in toggleDefs) {
            val sy = startY + (row - scrollOffset) * rowHeight
            val b = toggleButtons[key] ?: continue
            b.x = dx + dialogW - 10 - 22; b.y = sy + 1
            // A row is shown only if it falls in [scrollOffset, scrollOffset + maxVisibleRows).
            // Rows outside that range still get a y but stay hidden.
            b.visible = !confirmOpen && (row in scrollOffset until (scrollOffset + maxVisibleRows))
            row++
        }
        for ((def, key) in numDefs) {
            val sy = startY + (row - scrollOffset) * rowHeight
            val f = numFields[key] ?: continue
            val vis = !confirmOpen && (row in scrollOffset until (scrollOffset + maxVisibleRows))
            // x and width are recomputed from the current dialogW each time, since dialogW follows
            // the window width.
            f.x = ConfigFieldLayout.configFieldX(font, dx, dialogW, key, def.labelKey)
            f.width = ConfigFieldLayout.configFieldWidth(font, dialogW, key, def.labelKey)
            // The 16px field gets a 4px offset and the 22px toggle a 1px offset, which roughly
            // centers both in the 24px row.
            f.y = sy + 4
            f.visible = vis
            resetButtons[key]?.let { it.x = dx + dialogW - 10 - 20; it.y = sy + 4; it.visible = vis }
            row++
        }
        // Save and Cancel are hidden only while the confirm overlay is open.
        saveButton?.visible = !confirmOpen
        cancelButton?.visible = !confirmOpen
    }

    /**
     * Fields are reset from the payload except the one holding focus. All pending toggle edits are
     * discarded, so toggles fall back to the server values.
     */
    fun refreshFrom(payload: ServerConfigDataPayload) {
        // Don't overwrite the EditBox the user is actively editing.
        for ((_, key) in numDefs) {
            val f = numFields[key] ?: continue
            if (focused != f) { f.setValue(snapshotText(key, payload)); f.moveCursorTo(0, false) }
        }
        localToggles.clear()
        // The payload is passed explicitly, so icons read it directly instead of localToggles or
        // ServerConfigScreen.latest.
        for ((_, key) in toggleDefs) toggleButtons[key]?.iconLeft = toggleIconFor(key, payload)
    }

    /**
     * Whole values lose the ".0" (120.0 gives "120"), and others go through BigDecimal.valueOf,
     * which uses Double.toString, so 0.1 gives "0.1" rather than its binary expansion. With a null
     * payload, durations give "".
     */
    private fun snapshotText(key: String, payload: ServerConfigDataPayload?): String {
        if (key == "auctionDurations") return payload?.auctionDurations ?: ""
        val v = numValue(key, payload)
        return if (v == v.toLong().toDouble()) v.toLong().toString()
        else BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
    }

    /**
     * These defaults match the fallbacks in numValue and save. Unknown keys reset to "0".
     */
    private fun resetText(key: String): String = when (key) {
        "antiSnipe" -> "120"
        "maxAuctions", "buyOrderExpiry" -> "3"
        "maxBuyOrders" -> "5"
        "listingDays" -> "14"
        "pendingDays" -> "30"
        "auctionMinBid" -> "100"
        "auctionFee", "pokemonFee", "itemFee", "buyOrderFee"  -> "5.0"
        "auctionDurations" -> "720,1440,2880,4320"
        else -> "0"
    }

    /**
     * Integer settings are widened to Double so snapshotText can format every key the same way. A
     * null payload or null field gives the default.
     */
    private fun numValue(key: String, payload: ServerConfigDataPayload?): Double = when (key) {
        "antiSnipe" -> (payload?.antiSnipe ?: 120).toDouble()
        "maxAuctions" -> (payload?.maxAuctions ?: 3).toDouble()
        "auctionMinBid" -> (payload?.auctionMinBid ?: 100).toDouble()
        "auctionFee" -> (payload?.auctionFee ?: 5.0).toDouble()
        "pokemonFee" -> (payload?.pokemonFee ?: 5.0).toDouble()
        "itemFee" -> (payload?.itemFee ?: 5.0).toDouble()
        "listingDays" -> (payload?.listingDays ?: 14).toDouble()
        "pendingDays" -> (payload?.pendingDays ?: 30).toDouble()
        "buyOrderFee" -> (payload?.buyOrderFee ?: 5.0).toDouble()
        "maxBuyOrders" -> (payload?.maxBuyOrders ?: 5).toDouble()
        "maxPokemonListings" -> (payload?.maxPokemonListings ?: 0).toDouble()
        "maxItemListings" -> (payload?.maxItemListings ?: 0).toDouble()
        "buyOrderExpiry" -> (payload?.buyOrderExpiry ?: 3).toDouble()
        else -> 0.0
    }

    /** Current toggle value: pending edit, else live server value. */
    protected fun currentToggleValue(key: String): Boolean = localToggles[key]
        ?: snapshotToggle(key, ServerConfigScreen.latest)

    /**
     * Market-enabled flags default to true. eggTrading, hoverStatsChart and unknown keys default
     * to false.
     */
    private fun snapshotToggle(key: String, p: ServerConfigDataPayload?): Boolean = when (key) {
        "auctionEnabled" -> p?.auctionEnabled ?: true
        "itemMarketEnabled" -> p?.itemMarketEnabled ?: true
        "pokemonMarketEnabled" -> p?.pokemonMarketEnabled ?: true
        "buyOrderEnabled" -> p?.buyOrderEnabled ?: true
        "auctionItemEnabled" -> p?.auctionItemEnabled ?: true
        "auctionPokemonEnabled" -> p?.auctionPokemonEnabled ?: true
        "buyOrderItemEnabled" -> p?.buyOrderItemEnabled ?: true
        "buyOrderPokemonEnabled" -> p?.buyOrderPokemonEnabled ?: true
        "eggTrading" -> p?.eggTrading ?: false
        "hoverStatsChart" -> p?.hoverStatsChart ?: false
        else -> false
    }

    private fun toggleIcon(key: String) = toggleIconFor(key, null)

    /** Icon texture for a toggle. [payload] non-null reads live server value (refresh path). */
    private fun toggleIconFor(key: String, payload: ServerConfigDataPayload?): ResourceLocation {
        // If a payload is given, pending local values are ignored. That is the refreshFrom path,
        // right after localToggles is cleared.
        val on = if (payload != null) snapshotToggle(key, payload)
                 else localToggles[key] ?: snapshotToggle(key, ServerConfigScreen.latest)
        return ResourceLocation.fromNamespaceAndPath("cobblemarket",
            "textures/gui/button/switch_icon_${if (on) "on" else "off"}.png")
    }

    /**
     * Starts from serverConfigPayloadBase of the latest snapshot and copies in one field per known
     * key. Keys in neither definition list keep the base values. Each number falls back from the
     * parsed text to the server value to a fixed default: an empty maxAuctions field sends
     * p.maxAuctions, or 3 if there is no snapshot.
     */
    private fun save() {
        val p = ServerConfigScreen.latest
        var out: SaveServerConfigPayload = serverConfigPayloadBase(p)
        for ((_, key) in numDefs) {
            // A field with no widget counts as empty text, so it takes the fallback.
            val text = numFields[key]?.value ?: ""
            out = when (key) {
                "antiSnipe" -> out.copy(antiSnipe = text.toIntOrNull() ?: p?.antiSnipe ?: 120)
                "maxAuctions" -> out.copy(maxAuctions = text.toIntOrNull() ?: p?.maxAuctions ?: 3)
                "auctionMinBid" -> out.copy(auctionMinBid = text.toIntOrNull() ?: p?.auctionMinBid ?: 100)
                "auctionFee" -> out.copy(auctionFee = text.toDoubleOrNull() ?: p?.auctionFee ?: 5.0)
                "pokemonFee" -> out.copy(pokemonFee = text.toDoubleOrNull() ?: p?.pokemonFee ?: 5.0)
                "itemFee" -> out.copy(itemFee = text.toDoubleOrNull() ?: p?.itemFee ?: 5.0)
                "listingDays" -> out.copy(listingDays = text.toIntOrNull() ?: p?.listingDays ?: 14)
                "pendingDays" -> out.copy(pendingDays = text.toIntOrNull() ?: p?.pendingDays ?: 30)
                "buyOrderFee" -> out.copy(buyOrderFee = text.toDoubleOrNull() ?: p?.buyOrderFee ?: 5.0)
                "buyOrderExpiry" -> out.copy(buyOrderExpiry = text.toIntOrNull() ?: p?.buyOrderExpiry ?: 3)
                "maxBuyOrders" -> out.copy(maxBuyOrders = text.toIntOrNull() ?: p?.maxBuyOrders ?: 5)
                "maxPokemonListings" -> out.copy(maxPokemonListings = text.toIntOrNull() ?: p?.maxPokemonListings ?: 0)
                "maxItemListings" -> out.copy(maxItemListings = text.toIntOrNull() ?: p?.maxItemListings ?: 0)
                "auctionDurations" -> out.copy(auctionDurations = text.ifBlank { p?.auctionDurations ?: "" })
                else -> out
            }
        }
        // Toggles the user never touched send their current server value through
        // currentToggleValue.
        for ((_, key) in toggleDefs) {
            val v = currentToggleValue(key)
            out = when (key) {
                "auctionEnabled" -> out.copy(auctionEnabled = v)
                "itemMarketEnabled" -> out.copy(itemMarketEnabled = v)
                "pokemonMarketEnabled" -> out.copy(pokemonMarketEnabled = v)
                "buyOrderEnabled" -> out.copy(buyOrderEnabled = v)
                "auctionItemEnabled" -> out.copy(auctionItemEnabled = v)
                "auctionPokemonEnabled" -> out.copy(auctionPokemonEnabled = v)
                "buyOrderItemEnabled" -> out.copy(buyOrderItemEnabled = v)
                "buyOrderPokemonEnabled" -> out.copy(buyOrderPokemonEnabled = v)
                "eggTrading" -> out.copy(eggTrading = v)
                "hoverStatsChart" -> out.copy(hoverStatsChart = v)
                else -> out
            }
        }
        sendToServer(out)
        // The screen stays open after saving. render shows the saved message for 1500ms.
        savedToastUntil = System.currentTimeMillis() + 1500
    }

    /** Show/hide all input widgets (used when a confirm dialog covers the screen). */
    private fun setControlsVisible(visible: Boolean) {
        // Hiding the widgets also keeps them from taking clicks while the overlay is open.
        for (f in numFields.values) f.visible = visible
        for (b in resetButtons.values) b.visible = visible
        for (b in toggleButtons.values) b.visible = visible
        saveButton?.visible = visible
        cancelButton?.visible = visible
    }

    /**
     * Handoff from savePendingEdits to the next init. A non-null savedFieldTexts makes init
     * restore from it instead of requesting the server config.
     */
    private var savedFieldTexts: Map<String, String>? = null
    private var savedToggles: Map<String, Boolean>? = null
    private var savedToastUntil = 0L
    private var confirmOpen = false
    /**
     * Start time of the current overlay. Both the 3-second guard and the countdown label read it.
     */
    private var confirmOpenedAt = 0L
    private var confirmButton: NineSliceButton? = null
    private var confirmCancelButton: NineSliceButton? = null
    /** Which toggle the open confirm dialog guards (null = none). */
    private var confirmKey: String? = null

    /**
     * Snapshots the field texts and a copy of localToggles for the next init to restore.
     */
    private fun savePendingEdits() {
        savedFieldTexts = numFields.mapValues { it.value.value }
        savedToggles = localToggles.toMap()
    }

    /**
     * The edits are saved first, because closing the overlay rebuilds the screen through init. The
     * backdrop renderable is added before the confirm buttons, and renderables draw in the order
     * they were added, so the buttons appear on top of it.
     */
    private fun openConfirmDialog(key: String) {
        confirmOpen = true
        confirmKey = key
        confirmOpenedAt = System.currentTimeMillis()
        savePendingEdits()
        setControlsVisible(false)
        addRenderableOnly(object : Renderable {
            override fun render(ctx: GuiGraphics, mx: Int, my: Int, dt: Float) { renderConfirmBackground(ctx) }
        })
        // Inside the 150px overlay, two 80px buttons sit 10px apart around the center, 34px above
        // its bottom.
        val centerX = width / 2; val dh = 150; val y = height / 2 - dh / 2
        confirmButton = NineSliceButton(centerX - 85, y + dh - 34, 80, 20,
            Component.translatable("cobblemarket.op.egg_confirm_yes"), { confirmGuardedToggle() })
        addRenderableWidget(confirmButton!!)
        confirmCancelButton = NineSliceButton(centerX + 5, y + dh - 34, 80, 20,
            Component.translatable("cobblemarket.buy_confirm.cancel"), { closeConfirmDialog() })
        addRenderableWidget(confirmCancelButton!!)
    }

    /**
     * clearWidgets also drops the backdrop renderable. init then restores from the snapshot taken
     * when the overlay opened, so Cancel leaves the guarded toggle off.
     */
    private fun closeConfirmDialog() {
        confirmOpen = false
        confirmKey = null
        confirmButton = null
        confirmCancelButton = null
        clearWidgets()
        init()
    }

    private fun confirmGuardedToggle() {
        // A click before 3000ms plays the fail sound and leaves the overlay open.
        if (System.currentTimeMillis() - confirmOpenedAt < 3000L) {
            playFailSound()
            return
        }
        confirmKey?.let { localToggles[it] = true }
        // Saving again is required here. Otherwise init would restore the snapshot taken at open
        // and undo the true just set.
        savePendingEdits()
        closeConfirmDialog()
    }

    /** Dimmed-map backdrop + confirmation dialog background (no text). */
    internal fun renderConfirmBackground(context: GuiGraphics) {
        // The overlay box is 340 wide, or window width minus 40 but at least 200, and 150 high:
        // width 300 gives 260.
        val centerX = width / 2; val dw = minOf(340, width - 40).coerceAtLeast(200); val dh = 150
        val x = centerX - dw / 2; val y = height / 2 - dh / 2
        drawScreenDimMask(context, width, height)
        val dialogTex = DIALOG_BACKGROUND_TEXTURE
        drawNineSlice(context, dialogTex, x, y, dw, dh, 0, 40)
        context.drawCenteredString(font,
            Component.translatable("cobblemarket.op.egg_confirm_title").withStyle(ChatFormatting.GOLD),
            centerX, y + 14, 0xFFFFFF)
    }

    private fun renderConfirmText(context: GuiGraphics) {
        // Text is centered in a fixed 280px block with 20px padding on each side, so each line
        // centers within 240px.
        val centerX = width / 2; val dw = 280; val x = centerX - dw / 2; val y = height / 2 - 150 / 2
        val lines = (1..9).map { i -> listOf(
                "cobblemarket.op.egg_l${i}_warn" to 0xFF5555,
                "cobblemarket.op.egg_l${i}_text" to 0xFFFFFF) }
        var cy = y + 32
        for (line in lines) {
            // Segments whose translated string is empty are dropped, and a line with no segments
            // takes no vertical space.
            val segs = line.mapNotNull { (key, color) -> val t = Component.translatable(key).string; if (t.isNotEmpty()) t to color else null }
            if (segs.isEmpty()) continue
            var tw = 0; for ((t, _) in segs) tw += font.width(t)
            var cx = x + 20 + (dw - 40 - tw) / 2
            // Each line draws a red warning part followed by white text, advancing x by the width
            // of each segment.
            for ((t, c) in segs) { context.drawString(font, t, cx, cy, c); cx += font.width(t) }
            cy += 9
        }
    }

    private fun updateConfirmButtons() {
        val elapsed = System.currentTimeMillis() - confirmOpenedAt
        // Integer division: 0-999ms shows 3, 1000-1999 shows 2, 2000-2999 shows 1, and from 3000ms
        // the label reads ready. This matches the 3000ms guard in confirmGuardedToggle.
        val remain = 3 - elapsed / 1000
        val ready = remain <= 0L
        confirmButton?.setDimmed(!ready)
        confirmButton?.message = if (ready)
            Component.translatable("cobblemarket.op.egg_confirm_yes")
        else
            Component.translatable("cobblemarket.op.egg_confirm_yes_countdown", remain)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is read before super.mouseClicked can change it. Clicking anywhere outside a
        // number field then clears focus.
        val wasInInput = focused is EditBox
        val handled = super.mouseClicked(mouseX, mouseY, button)
        if (wasInInput) {
            val clickedInput = numFields.values.any { it.isMouseOver(mouseX, mouseY) }
            if (!clickedInput) focused = null
        }
        // The scrollbar sees a click only if no widget handled it, there is no overlay, it is the
        // left button, and the rows overflow.
        if (!handled && !confirmOpen && button == 0 && totalRows > maxVisibleRows) {
            val newOff = ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)
            if (newOff != null) { scrollOffset = newOff; rebuildPositions(); return true }
        }
        return handled
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dx: Double, dy: Double): Boolean {
        if (!confirmOpen) {
            // A non-null offset means the shared scrollbar is tracking a drag.
            val newOff = ScrollBar.shared.mouseDragged(mouseY, scrollOffset)
            if (newOff != null) { scrollOffset = newOff; rebuildPositions(); return true }
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The release is offered to the scrollbar first, even with the overlay open, so a drag
        // always ends.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, sx: Double, sy: Double): Boolean {
        if (confirmOpen) return super.mouseScrolled(mouseX, mouseY, sx, sy)
        // With 8 rows and 6 visible, maxScroll is 2. A wheel step up (sy = 1) at offset 2 gives 1,
        // and a step down at offset 2 stays at 2.
        val maxScroll = maxOf(0, totalRows - maxVisibleRows)
        if (maxScroll > 0) {
            // Wheel up (sy > 0) scrolls up toward earlier rows.
            scrollOffset = (scrollOffset - sy.toInt()).coerceIn(0, maxScroll)
            rebuildPositions()
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, sx, sy)
    }

    override fun resize(client: Minecraft, w: Int, h: Int) {
        val wasConfirmOpen = confirmOpen
        val savedKey = confirmKey
        // super.resize rebuilds the widgets through init, which restores from this snapshot
        // instead of refetching.
        savePendingEdits()
        super.resize(client, w, h)
        // The new size can fit more rows, so the old offset may now scroll past the end.
        scrollOffset = scrollOffset.coerceIn(0, maxOf(0, totalRows - maxVisibleRows))
        rebuildPositions()
        // Reopening resets confirmOpenedAt, so the 3-second countdown restarts after a resize.
        if (wasConfirmOpen && savedKey != null) { confirmOpen = false; openConfirmDialog(savedKey) }
    }

    /** Dimmed-map backdrop + dialog background (no title / row labels). */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Dims the whole screen, then draws the dialog frame sized by dialogW and dialogH.
        drawScreenDimMask(context, width, height)
        val dx = width / 2 - dialogW / 2
        val dialogTex = DIALOG_BACKGROUND_TEXTURE
        drawNineSlice(context, dialogTex, dx, dialogY(), dialogW, dialogH(), 0, 40)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // super.render draws the background and widgets first, and the labels below are drawn over
        // them.
        super.render(context, mouseX, mouseY, delta)
        // With the overlay open, only its text and countdown are drawn. The title, rows, toast and
        // scrollbar are skipped.
        if (confirmOpen) {
            renderConfirmText(context)
            updateConfirmButtons()
            return
        }

        val centerX = width / 2
        val dx = centerX - dialogW / 2

        context.drawCenteredString(font, screenTitle.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            centerX, dialogY() + 10, 0xFFFFFF)

        // ARGB: the literal exceeds Int range as a Long, so toInt keeps its opaque grey bits.
        val lineColor = 0xFF888888.toInt()
        var row = 0
        val startY = listStartY()

        fun drawToggleRow(labelKey: String) {
            // Same visibility window as rebuildPositions. The row counter still advances for
            // hidden rows so later rows keep their index.
            if (row in scrollOffset until (scrollOffset + maxVisibleRows) ) {
                val rowY = startY + (row - scrollOffset) * rowHeight
                context.fill(dx + 6, rowY, dx + dialogW - 6, rowY + 1, lineColor)
                context.drawString(font, CardNames.label(labelKey), dx + 10, rowY + 7, 0xFFFFFF)
            }
            row++
        }

        fun drawNumRow(def: NumDef, key: String) {
            if (row in scrollOffset until (scrollOffset + maxVisibleRows) ) {
                val rowY = startY + (row - scrollOffset) * rowHeight
                context.fill(dx + 6, rowY, dx + dialogW - 6, rowY + 1, lineColor)
                // Labels are cut to the width ConfigFieldLayout leaves beside the field, so they
                // never run under it.
                context.drawString(font, TextUtil.truncateStyled(CardNames.label(def.labelKey),
                    ConfigFieldLayout.configLabelWidth(font, dialogW, key, def.labelKey)),
                    dx + 10, rowY + 7, 0xFFFFFF)
            }
            row++
        }

        for ((labelKey, _) in toggleDefs) drawToggleRow(labelKey)
        for ((def, key) in numDefs) drawNumRow(def, key)

        // Shown 42px above the dialog bottom, just over the Save and Cancel buttons.
        if (System.currentTimeMillis() < savedToastUntil) {
            context.drawCenteredString(font, Component.translatable("cobblemarket.op.scfg_saved"),
                centerX, dialogY() + dialogH() - 42, 0x55FF55)
        }

        // The scrollbar sits 5px inside the right edge of the dialog and spans the list area.
        ScrollBar.shared.draw(context, width / 2 + dialogW / 2 - 5, listStartY(), listAreaH(),
            totalRows, maxVisibleRows, scrollOffset)
    }

    /**
     * Cancels the shared scrollbar's state so an active drag does not carry over to the next
     * screen.
     */
    override fun removed() { super.removed(); ScrollBar.shared.cancel() }
    override fun isPauseScreen(): Boolean = false
}

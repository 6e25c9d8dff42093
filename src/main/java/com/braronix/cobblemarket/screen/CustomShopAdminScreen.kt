/*
 * Drives the admin custom-shop manager on the client. It has three views: a scrollable list of
 * shops from CustomShopAdminCache, a picker of nearby NPCs to bind, and a set of modal dialogs for
 * creating and editing shops. Every change of mode or dialog goes through clearWidgets plus init,
 * which builds only the widgets for the current state; plain fields keep typed text across those
 * rebuilds. A mutating action records a Pending kind, sends a payload and waits for onResult.
 * After a success, tick re-requests the list every 500 ms until onListData arrives. Discount edits
 * in the DETAIL dialog are pushed separately, by a timed check in tick or whenever the dialog or
 * screen is left.
 */
package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.render.renderScaledGuiItemIcon
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.client.CustomShopAdminCache
import com.braronix.cobblemarket.client.NpcAvatarRenderer
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.CustomShopState
import com.braronix.cobblemarket.currency.CustomShopType
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.customShopCurrencyText
import com.braronix.cobblemarket.currency.customShopTypeText
import com.braronix.cobblemarket.network.BindCustomShopNpcPayload
import com.braronix.cobblemarket.network.CreateCustomShopPayload
import com.braronix.cobblemarket.network.CustomShopAdminInfo
import com.braronix.cobblemarket.network.CustomShopNearbyInfo
import com.braronix.cobblemarket.network.DeleteCustomShopPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RenameCustomShopPayload
import com.braronix.cobblemarket.network.RequestCustomShopAdminPayload
import com.braronix.cobblemarket.network.RequestOpenCustomShopPayload
import com.braronix.cobblemarket.network.ResetCustomShopClaimPayload
import com.braronix.cobblemarket.network.ResetCustomShopCooldownPayload
import com.braronix.cobblemarket.network.SetCustomShopCooldownPayload
import com.braronix.cobblemarket.network.SetCustomShopDiscountPayload
import com.braronix.cobblemarket.network.SetCustomShopEnabledPayload
import com.braronix.cobblemarket.network.SetCustomShopGachaPricePayload
import com.braronix.cobblemarket.network.SetCustomShopTenPullPayload
import com.braronix.cobblemarket.network.SetCustomShopTypePayload
import com.braronix.cobblemarket.network.UnbindCustomShopNpcPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.discountPercentText
import com.braronix.cobblemarket.util.TextUtil
import kotlin.math.max
import kotlin.math.min
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.lwjgl.glfw.GLFW

/**
 * Admin custom-shop management screen. Two modes sharing one row list:
 *  - LIST: all shops; each row's manage button opens the detail dialog (open / bind / rename /
 *    enable / delete / cooldown or claim reset / gacha settings). Has a back button to the admin root.
 *  - PICK: bind a nearby NPC to the selected [selectedShopId], or unbind it if it is this shop's.
 * Every mutating action sends its payload and reacts to the server result.
 */
class CustomShopAdminScreen : Screen(Component.translatable("cobblemarket.shop_admin.title")) {
    /**
     * Selects what the row list shows. LIST rows come from CustomShopAdminCache.shops and PICK
     * rows from CustomShopAdminCache.nearby; currentCount, rowAt and render all switch on this
     * value.
     */
    private enum class Mode { LIST, PICK }
    /**
     * Names the modal currently shown. Any value other than NONE makes init build only that
     * dialog's widgets, makes renderBackground dim the screen, and stops clicks and scrolling at
     * the dialog.
     */
    private enum class Dialog { NONE, CREATE, RENAME, DELETE, DETAIL, SET_COOLDOWN, SET_GACHA_PRICE, CONFIRM_RESET_COOLDOWN, CONFIRM_RESET_CLAIM }
    /**
     * Records which request an incoming server result answers. onResult reads and clears it: a
     * CREATE result opens the picker, any other set kind closes the dialog, and a null kind
     * changes no view.
     */
    private enum class Pending { CREATE, RENAME, TYPE, ENABLE, DELETE, COOLDOWN, GACHA_PRICE, RESET_COOLDOWN, RESET_CLAIM }

    /**
     * Width of the row panel in pixels. leftX centres it, and row text, manage buttons and the
     * hover test all measure from that left edge.
     */
    private val panelWidth = 296
    /**
     * Height of one row. The row index for a mouse y is (y - startY) / rowHeight, so with startY
     * 48 a click at y 100 falls in row 2.
     */
    private val rowHeight = 24
    /**
     * Top of the first row. The title sits at y 14 and the divider at 41, both above it.
     */
    private val startY = 48
    private var mode = Mode.LIST
    private var dialog = Dialog.NONE
    /**
     * Set just before a mutating payload goes out, and cleared both by onResult and by every
     * dialog change. A result that arrives after the admin has moved on therefore finds null and
     * triggers no view change.
     */
    private var pending: Pending? = null
    /**
     * Index of the first shown row in the current mode's list. It is reset to 0 when switching
     * between list and picker, and render clamps it every frame.
     */
    private var scrollOffset = 0
    /**
     * Index of the visible row under the mouse, or -1. renderBackground recomputes it each frame,
     * and render uses it to choose the row whose tooltip is drawn.
     */
    private var hoveredRow = -1
    /**
     * Guards the first list request. init runs again on every dialog change and on resize, and
     * this flag keeps it from sending RequestCustomShopAdminPayload more than once per screen
     * instance.
     */
    private var requested = false
    /**
     * While true, tick re-sends the list request every 500 ms. onListData clears it, so the screen
     * keeps asking until the cache has been refreshed.
     */
    private var waitingForList = false
    private var lastListRequestAt = 0L

    // PICK target.
    private var selectedShopId = ""

    // Dialog context.
    private var detailShopId = ""    // shop the DETAIL dialog operates on
    /**
     * Set by sendCreate and read by onResult on a CREATE success, which then opens the picker for
     * that id. onResult empties it afterwards.
     */
    private var pendingCreateId = "" // id of a just-created shop, opened straight into picking
    /**
     * The create* buffers hold the CREATE dialog's inputs outside the widgets, so values survive
     * the widget rebuild that every init performs. openCreateDialog resets them all to defaults.
     */
    private var createId = ""
    private var createName = ""
    private var createType = CustomShopType.BOTH
    private var createCurrency = MarketCurrency.PRIMARY
    private var createMode = CustomShopMode.NORMAL
    /**
     * Default claim period text. sendCreate also falls back to 24 when this text is empty.
     */
    private var createHoursText = "24"
    private var createCooldownText = ""
    private var createItemCooldownText = ""

    private var createGachaPriceText = ""

    /**
     * Text buffers for the RENAME, SET_COOLDOWN and SET_GACHA_PRICE dialogs. Each is filled from
     * the cached shop when its dialog opens and is written back by that dialog's edit-box
     * responder.
     */
    private var renameName = ""
    private var cooldownText = ""
    private var itemCooldownText = ""
    private var gachaPriceText = ""
    /**
     * Inline error for the open dialog, drawn in light red by drawDialogError. It is set by local
     * validation or by a failed server result, and cleared whenever a dialog opens, closes or
     * sends.
     */
    private var dialogError: Component? = null

    /**
     * Handles to the live edit boxes. init nulls them all before building, so only the current
     * dialog's handles are non-null, which dialogTextFields and commitDiscountsNow rely on.
     */
    private var createIdField: EditBox? = null
    private var createNameField: EditBox? = null
    private var createHoursField: EditBox? = null
    private var createCooldownField: EditBox? = null
    private var createItemCooldownField: EditBox? = null

    private var createGachaPriceField: EditBox? = null

    private var renameField: EditBox? = null
    private var cooldownField: EditBox? = null
    private var itemCooldownField: EditBox? = null
    private var gachaPriceField: EditBox? = null
    /**
     * Width of every row's manage button. init widens it to fit the translated label plus 12 px,
     * but never below 44.
     */
    private var manageW = 44
    /**
     * rowButtons holds the per-row manage buttons so rebuildRowButtons can remove exactly those.
     * dialogButtons collects every button built for the current dialog by buildDialog and its
     * helpers.
     */
    private val rowButtons = mutableListOf<NineSliceButton>()
    private val dialogButtons = mutableListOf<NineSliceButton>()
    /**
     * Selection groups that pair each option with its button, so a pick can re-highlight the whole
     * group. init assigns new lists rather than clearing these, and buildTypeButtons chooses the
     * create or detail list by the current dialog.
     */
    private var createTypeButtons = mutableListOf<Pair<CustomShopType, NineSliceButton>>()
    private var detailTypeButtons = mutableListOf<Pair<CustomShopType, NineSliceButton>>()
    private var createCurrencyButtons = mutableListOf<Pair<MarketCurrency, NineSliceButton>>()
    private var createModeButtons = mutableListOf<Pair<CustomShopMode, NineSliceButton>>()

    // Stored handles for the DETAIL dialog so the enable and ten-pull labels can update on list refresh.
    private var detailTenPullButton: NineSliceButton? = null
    private var detailToggleButton: NineSliceButton? = null

    // Per-card shop-discount fields (% text). An edit is committed once the texts have stayed
    // changed for a short debounce, and only pushed when the parsed rates differ from the shop's.
    private var discountPurpleField: EditBox? = null
    private var discountBlackField: EditBox? = null
    /**
     * The field texts as of the last commit. syncDiscountFields compares against this to decide
     * whether the fields are dirty. It is set when the DETAIL dialog is built and on every commit.
     */
    private var discountLastSubmitted: Pair<String, String> = "" to ""
    /**
     * Time the current unsaved change was first seen, or 0 when the fields match the last
     * submitted texts.
     */
    private var discountDirtyAt = 0L

    /**
     * X of the row panel's left edge. With width 480 this is 240 - 148 = 92.
     */
    private fun leftX() = width / 2 - panelWidth / 2
    /**
     * Rows that fit between startY and a 48 px bottom margin, never fewer than 3. With height 240
     * that is (240 - 48 - 48) / 24 = 6.
     */
    private fun maxVisible() = max(3, (height - 48 - startY) / rowHeight)
    /**
     * Row count for the current mode. It is used to clamp scrolling and to size the hover and
     * click tests.
     */
    private fun currentCount() =
        if (mode == Mode.LIST) CustomShopAdminCache.shops.size else CustomShopAdminCache.nearby.size
    /**
     * Falls back to the raw id when the cache has no shop with that id.
     */
    private fun selectedShopName() = CustomShopAdminCache.shop(selectedShopId)?.name ?: selectedShopId

    /**
     * Runs at first open, on resize, and after each clearWidgets from a view change. It rebuilds
     * all widgets from the state fields instead of keeping the old ones.
     */
    override fun init() {
        super.init()
        // Drops focus so a field from the previous layout, which is about to disappear, does not
        // stay as the key target.
        setFocused(null)
        rowButtons.clear(); dialogButtons.clear()
        // Lists are emptied or replaced so that buttons from the previous layout, already dropped
        // by clearWidgets, are never updated again.
        createTypeButtons = mutableListOf(); detailTypeButtons = mutableListOf()
        createCurrencyButtons = mutableListOf(); createModeButtons = mutableListOf()
        // A handle survives only if the branch below rebuilds it, so commitDiscountsNow and
        // dialogTextFields never reach a widget that is no longer on screen.
        createIdField = null; createNameField = null; createHoursField = null; createCooldownField = null; createItemCooldownField = null; createGachaPriceField = null; renameField = null; cooldownField = null; itemCooldownField = null; gachaPriceField = null
        discountPurpleField = null; discountBlackField = null
        // Width of the translated manage label plus 12 px padding, floored at 44.
        manageW = max(44, font.width(Component.translatable("cobblemarket.shop_admin.manage").string) + 12)

        if (!requested) {
            // Initial list request. Later requests come from tick while waitingForList is true.
            sendToServer(RequestCustomShopAdminPayload())
            requested = true
            waitingForList = true
            lastListRequestAt = System.currentTimeMillis()
        }

        // While a dialog is open, the header buttons and row list get no widgets at all. Only the
        // dialog's own widgets exist, so nothing behind the dialog can be clicked.
        if (dialog != Dialog.NONE) {
            buildDialog()
            return
        }

        val left = leftX()
        addRenderableWidget(
            NineSliceButton(left + panelWidth - 50, 18, 50, 16, Component.literal(""), {
                // In the picker the back button returns to the list; in the list it opens
                // AdminScreen.
                if (mode == Mode.PICK) backToList() else minecraft?.setScreen(AdminScreen())
            }, iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
                iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
                tooltip = Component.translatable("cobblemarket.gui.back"))
        )
        // Creating a shop is offered only from the list, not from the picker.
        if (mode == Mode.LIST) {
            val createLabel = Component.translatable("cobblemarket.shop_admin.create")
            // At least 60 px, or the label width plus 16 when that is wider.
            val createBtnW = max(60, font.width(createLabel.string) + 16)
            addRenderableWidget(
                NineSliceButton(left + 2, 18, createBtnW, 16, createLabel, { openCreateDialog() })
            )
        }
        rebuildRowButtons()
    }

    /**
     * Called from init, from scrolling and from onListData to keep exactly one manage button per
     * visible shop.
     */
    private fun rebuildRowButtons() {
        // Old buttons come off the screen first, because a scroll or a list refresh changes which
        // shops are visible.
        for (old in rowButtons) removeWidget(old)
        rowButtons.clear()
        // No row buttons are built behind a dialog or in the picker; picker rows are handled by
        // mouseClicked instead.
        if (dialog != Dialog.NONE || mode != Mode.LIST) return
        val left = leftX()
        // Rows to show are those left after the offset, capped by maxVisible. With 10 shops,
        // offset 7 and 6 visible rows, that gives 3.
        val shown = min(maxVisible(), max(0, CustomShopAdminCache.shops.size - scrollOffset))
        CustomShopAdminCache.shops.drop(scrollOffset).take(shown).forEachIndexed { index, shop ->
            val y = startY + index * rowHeight
            val btn = NineSliceButton(left + panelWidth - 5 - manageW, y + 4, manageW, 16,
                Component.translatable("cobblemarket.shop_admin.manage"), { openDetail(shop.id) })
            rowButtons.add(btn); addRenderableWidget(btn)
        }
    }

    /**
     * Returns from the picker. Scroll and hover are reset before the rebuild so the list starts at
     * its top.
     */
    private fun backToList() {
        mode = Mode.LIST; scrollOffset = 0; hoveredRow = -1; setFocused(null)
        clearWidgets(); init()
    }

    /**
     * Only the target id is stored. buildDialog looks the shop up in the cache and closes the
     * dialog if the shop is gone.
     */
    private fun openDetail(id: String) {
        detailShopId = id
        openDialog(Dialog.DETAIL)
    }

    /**
     * Resets every create input to its default, so a new create starts fresh even after a
     * cancelled one: type BOTH, PRIMARY currency, NORMAL mode and a 24 hour claim period.
     */
    private fun openCreateDialog() {
        createId = ""; createName = ""; createType = CustomShopType.BOTH
        createCurrency = MarketCurrency.PRIMARY
        createMode = CustomShopMode.NORMAL; createHoursText = "24"
        createCooldownText = ""; createItemCooldownText = ""
        createGachaPriceText = ""
        openDialog(Dialog.CREATE)
    }
    private fun openRenameDialog() {
        // Pre-fills the current name, or an empty field if the shop is no longer cached.
        renameName = CustomShopAdminCache.shop(detailShopId)?.name ?: ""
        openDialog(Dialog.RENAME)
    }
    private fun openCooldownDialog() {
        // Opens nothing if the shop has left the cache. A stored value of 0 or below shows as an
        // empty field, which sendCooldown reads back as 0.
        val shop = CustomShopAdminCache.shop(detailShopId) ?: return
        cooldownText = shop.cooldownHours.takeIf { it > 0 }?.toString() ?: ""
        itemCooldownText = shop.itemCooldownHours.takeIf { it > 0 }?.toString() ?: ""
        openDialog(Dialog.SET_COOLDOWN)
    }
    private fun openGachaPriceDialog() {
        // Uses the same empty-field rule as the cooldown dialog: a price of 0 or less shows empty
        // and is sent back as 0.
        val shop = CustomShopAdminCache.shop(detailShopId) ?: return
        gachaPriceText = shop.gachaPrice.takeIf { it > 0 }?.toString() ?: ""
        openDialog(Dialog.SET_GACHA_PRICE)
    }
    private fun sendGachaPrice() {
        // Empty text means 0; anything else must parse as a Long, or the result is null. The field
        // filter already limits input to ten digits.
        val price = gachaPriceText.trim().let { if (it.isEmpty()) 0L else it.toLongOrNull() }
        // Accepts 0 to 1,000,000,000 inclusive. A ten-digit value such as 9999999999 parses but
        // fails here, which sets the error and plays the fail sound without sending.
        if (price == null || price !in 0..1_000_000_000L) {
            dialogError = Component.translatable("cobblemarket.shop.err.invalid_price"); playFailSound(); return
        }
        // pending is set only after validation passes, so onResult can close this dialog on
        // success.
        dialogError = null; pending = Pending.GACHA_PRICE
        sendToServer(SetCustomShopGachaPricePayload(detailShopId, price))
    }
    private fun sendCooldown() {
        // Empty text means 0. A value that does not fit an Int gives null, which the range check
        // below also rejects.
        val hours = cooldownText.trim().let { if (it.isEmpty()) 0 else it.toIntOrNull() }
        if (hours == null || hours !in 0..8760) {
            dialogError = Component.translatable("cobblemarket.shop.err.invalid_cooldown", cooldownText.trim()); playFailSound(); return
        }
        // Gacha shops have only the shop cooldown field, so their item cooldown is sent as 0
        // whatever itemCooldownText still holds.
        val isGacha = CustomShopMode.fromId(CustomShopAdminCache.shop(detailShopId)?.mode) == CustomShopMode.GACHA
        // Unparseable item text maps to -1 so that the same range check rejects it.
        val itemHours = if (isGacha) 0 else itemCooldownText.trim().let { if (it.isEmpty()) 0 else it.toIntOrNull() ?: -1 }
        if (itemHours == -1 || itemHours !in 0..8760) {
            dialogError = Component.translatable("cobblemarket.shop.err.invalid_cooldown", itemCooldownText.trim()); playFailSound(); return
        }
        dialogError = null; pending = Pending.COOLDOWN
        sendToServer(SetCustomShopCooldownPayload(detailShopId, hours, itemHours))
    }
    private fun openResetCooldownConfirm() {
        // Clears the error and pending kind, then switches to the confirmation dialog; the reset
        // itself is sent only from that dialog's confirm button.
        dialogError = null; pending = null
        openDialog(Dialog.CONFIRM_RESET_COOLDOWN)
    }
    private fun openResetClaimConfirm() {
        dialogError = null; pending = null
        openDialog(Dialog.CONFIRM_RESET_CLAIM)
    }
    private fun sendResetCooldown() {
        // pending is set, so a success closes the confirmation through onResult.
        pending = Pending.RESET_COOLDOWN
        sendToServer(ResetCustomShopCooldownPayload(detailShopId))
    }

    private fun sendResetClaim() {
        pending = Pending.RESET_CLAIM
        sendToServer(ResetCustomShopClaimPayload(detailShopId))
    }
    private fun openDeleteDialog() { openDialog(Dialog.DELETE) }

    /**
     * Every dialog switch goes through here.
     */
    private fun openDialog(target: Dialog) {
        // If a DETAIL dialog had unsynced discount fields when it closes, flush them first.
        commitDiscountsNow()
        // Order matters here. The commit above runs while dialog is still DETAIL and the discount
        // fields still exist; once this line runs, commitDiscountsNow would return early and init
        // would null the fields.
        dialog = target; dialogError = null; pending = null; hoveredRow = -1; setFocused(null)
        clearWidgets(); init()
    }
    private fun closeDialog() {
        // Used by cancel buttons, Escape, and successful results. It flushes discounts first for
        // the same reason as openDialog.
        commitDiscountsNow()
        dialog = Dialog.NONE; dialogError = null; pending = null; setFocused(null)
        clearWidgets(); init()
    }
    private fun openPicker(shopId: String) {
        // Switches to the picker for the given shop and closes any dialog. It is reached from the
        // DETAIL bind button and after a successful create.
        commitDiscountsNow()
        selectedShopId = shopId; mode = Mode.PICK; scrollOffset = 0
        dialog = Dialog.NONE; dialogError = null; pending = null; setFocused(null)
        clearWidgets(); init()
    }

    // Dialog bounds as [x, y, w, h], centered on screen.
    private fun dialogRect(kind: Dialog): IntArray {
        // Each width is min(preferred, screen width - 40), lifted to a floor. At width 480, CREATE
        // gets 360; at width 250, min gives 210 and the floor raises it to 260.
        val w = when (kind) {
            Dialog.CREATE -> min(360, width - 40).coerceAtLeast(260)
            Dialog.RENAME -> min(320, width - 40).coerceAtLeast(240)
            Dialog.SET_COOLDOWN -> min(300, width - 40).coerceAtLeast(230)
            Dialog.SET_GACHA_PRICE -> min(300, width - 40).coerceAtLeast(230)
            Dialog.CONFIRM_RESET_COOLDOWN, Dialog.CONFIRM_RESET_CLAIM -> min(340, width - 40).coerceAtLeast(260)
            Dialog.DELETE -> min(340, width - 40).coerceAtLeast(260)
            Dialog.DETAIL -> min(400, width - 40).coerceAtLeast(280)
            Dialog.NONE -> 0
        }
        // Heights are fixed except for two. SET_COOLDOWN drops the item cooldown row for gacha
        // shops, and DETAIL grows with its info block.
        val h = when (kind) {
            Dialog.CREATE -> 360
            Dialog.RENAME -> 120
            Dialog.SET_COOLDOWN -> {
                val isGacha = CustomShopMode.fromId(CustomShopAdminCache.shop(detailShopId)?.mode) == CustomShopMode.GACHA
                if (isGacha) 130 else 170
            }
            Dialog.SET_GACHA_PRICE -> 130
            Dialog.CONFIRM_RESET_COOLDOWN -> 130
            Dialog.CONFIRM_RESET_CLAIM -> 130
            Dialog.DELETE -> 130
            Dialog.DETAIL -> {
                val isGacha = CustomShopMode.fromId(CustomShopAdminCache.shop(detailShopId)?.mode) == CustomShopMode.GACHA
                // DETAIL height is the type row position plus room for the action grid. For a
                // normal shop detailTypeRowY(0) is 142, giving 242; a gacha shop gets 262, which
                // fits its third row of actions.
                max(200, detailTypeRowY(0) + if (isGacha) 120 else 100)
            }
            Dialog.NONE -> 0
        }
        // Centred rectangle. On a 480 by 400 screen, a 360 by 360 CREATE dialog sits at (60, 20).
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    // The DETAIL type row sits below the info block; that block has one line less for CLAIM shops.
    private fun detailTypeLabelLocalY(): Int {
        // Compares the raw mode id with CLAIM's id, so a shop missing from the cache counts as
        // non-claim.
        val claim = CustomShopAdminCache.shop(detailShopId)?.mode == CustomShopMode.CLAIM.id
        val lines = if (claim) 8 else 9
        // Info lines start at local y 30 and step 11 px. Nine lines end at 30 + 8 * 11 + 8 = 126,
        // and eight lines at 115.
        val infoBottom = 30 + (lines - 1) * 11 + 8
        // Adds 4 px below the info block and never goes above 94. That gives 130 for most shops
        // and 119 for claim shops.
        return max(94, infoBottom + 4)
    }
    /**
     * Type buttons sit 12 px below their label. With dy 40 and a normal shop this is 40 + 130 + 12
     * = 182.
     */
    private fun detailTypeRowY(dy: Int) = dy + detailTypeLabelLocalY() + 12

    private fun buildDialog() {
        val (dx, dy, dw, dh) = dialogRect(dialog)
        // Y of the bottom button row: a 10 px margin plus the 16 px button height above the
        // dialog's bottom edge.
        val bx = dy + dh - 10 - 16
        when (dialog) {
            Dialog.CREATE -> {
                val fw = dw - 32
                // Each responder copies typed text into its buffer. sendCreate reads the buffer,
                // not the widget, and the buffer is what survives a rebuild.
                createIdField = EditBox(font, dx + 16, dy + 46, fw, 16, Component.literal("")).apply {
                    setMaxLength(32); value = createId; setResponder { createId = it }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.id_hint"))
                }
                addWidget(createIdField!!); addRenderableWidget(createIdField!!)
                createNameField = EditBox(font, dx + 16, dy + 82, fw, 16, Component.literal("")).apply {
                    setMaxLength(32); value = createName; setResponder { createName = it }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.name_hint"))
                }
                addWidget(createNameField!!); addRenderableWidget(createNameField!!)
                // A mode pick re-highlights the group, then shows or hides the rows that depend on
                // the mode.
                buildModeButtons(dx + 16, dy + 118, dw - 32, 16, createMode) {
                    createMode = it; createModeButtons.forEach { (m, b) -> b.setSelectedVisual(m == it) }
                    updateCreateRowVisibility()
                }
                buildTypeButtons(dx + 16, dy + 154, dw - 32, 16, createType) {
                    createType = it
                    createTypeButtons.forEach { (t, b) -> b.setSelectedVisual(t == it) }
                }
                buildCurrencyButtons(dx + 16, dy + 190, dw - 32, 16, createCurrency) {
                    createCurrency = it
                    createCurrencyButtons.forEach { (c, b) -> b.setSelectedVisual(c == it) }
                }
                // Shares y 190 with the currency buttons. updateCreateRowVisibility shows this
                // field only in claim mode and the currency buttons only in the other modes, so
                // the two are never visible together.
                createHoursField = EditBox(font, dx + 16, dy + 190, dw - 32, 16, Component.literal("")).apply {
                    setMaxLength(5); value = createHoursText
                    // Strips non-digits. Writing the cleaned value back calls the responder again,
                    // which then finds nothing to change and stops.
                    setResponder { t -> createHoursText = t.filter { it.isDigit() }; if (t != createHoursText) value = createHoursText }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.claim_hours_hint"))
                }
                addWidget(createHoursField!!); addRenderableWidget(createHoursField!!)
                createGachaPriceField = EditBox(font, dx + 16, dy + 226, dw - 32, 16, Component.literal("")).apply {
                    setMaxLength(10); value = createGachaPriceText
                    setResponder { t -> createGachaPriceText = t.filter { it.isDigit() }; if (t != createGachaPriceText) value = createGachaPriceText }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.gacha_price_hint"))
                }
                addWidget(createGachaPriceField!!); addRenderableWidget(createGachaPriceField!!)
                createCooldownField = EditBox(font, dx + 16, dy + 262, dw - 32, 16, Component.literal("")).apply {
                    setMaxLength(5); value = createCooldownText
                    setResponder { t -> createCooldownText = t.filter { it.isDigit() }; if (t != createCooldownText) value = createCooldownText }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.cooldown_hint"))
                    setTooltip(Tooltip.create(Component.translatable("cobblemarket.shop_admin.cooldown.shop_tip")))
                }
                addWidget(createCooldownField!!); addRenderableWidget(createCooldownField!!)
                createItemCooldownField = EditBox(font, dx + 16, dy + 298, dw - 32, 16, Component.literal("")).apply {
                    setMaxLength(5); value = createItemCooldownText
                    setResponder { t -> createItemCooldownText = t.filter { it.isDigit() }; if (t != createItemCooldownText) value = createItemCooldownText }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.item_cooldown_hint"))
                    setTooltip(Tooltip.create(Component.translatable("cobblemarket.shop_admin.cooldown.item_tip")))
                }
                addWidget(createItemCooldownField!!); addRenderableWidget(createItemCooldownField!!)
                // Applies the initial mode's visibility after all rows exist, because the mode
                // buttons' callback runs only on a click.
                updateCreateRowVisibility()
                addDialogPairButtons(dx, bx, dw, Component.translatable("cobblemarket.shop_admin.create.confirm"), { sendCreate() },
                    Component.translatable("cobblemarket.shop_admin.cancel"), { closeDialog() })
            }
            Dialog.RENAME -> {
                renameField = EditBox(font, dx + 16, dy + 46, dw - 32, 16, Component.literal("")).apply {
                    setMaxLength(32); value = renameName; setResponder { renameName = it }
                    setHint(Component.translatable("cobblemarket.shop_admin.create.name_hint"))
                }
                addWidget(renameField!!); addRenderableWidget(renameField!!)
                addDialogPairButtons(dx, bx, dw, Component.translatable("cobblemarket.shop_admin.rename.confirm"), { sendRename() },
                    Component.translatable("cobblemarket.shop_admin.cancel"), { closeDialog() })
            }
            Dialog.SET_COOLDOWN -> {
                val isGachaCd = CustomShopMode.fromId(CustomShopAdminCache.shop(detailShopId)?.mode) == CustomShopMode.GACHA
                cooldownField = EditBox(font, dx + 16, dy + 42, dw - 32, 16, Component.literal("")).apply {
                    // setFilter rejects any edit that would leave more than 5 characters or a
                    // non-digit. The CREATE fields strip bad characters instead.
                    setFilter { it.length <= 5 && it.all(Char::isDigit) }; value = cooldownText
                    setResponder { cooldownText = it }
                    setHint(Component.translatable("cobblemarket.shop_admin.cooldown.shop_hint"))
                    setTooltip(Tooltip.create(Component.translatable(if (isGachaCd) "cobblemarket.shop_admin.cooldown.gacha_shop_tip" else "cobblemarket.shop_admin.cooldown.shop_tip")))
                }
                addWidget(cooldownField!!); addRenderableWidget(cooldownField!!)
                // Gacha shops get no item cooldown field, and dialogRect makes their dialog 40 px
                // shorter to match.
                if (!isGachaCd) {
                    itemCooldownField = EditBox(font, dx + 16, dy + 78, dw - 32, 16, Component.literal("")).apply {
                        setFilter { it.length <= 5 && it.all(Char::isDigit) }; value = itemCooldownText
                        setResponder { itemCooldownText = it }
                        setHint(Component.translatable("cobblemarket.shop_admin.cooldown.item_hint"))
                        setTooltip(Tooltip.create(Component.translatable("cobblemarket.shop_admin.cooldown.item_tip")))
                    }
                    addWidget(itemCooldownField!!); addRenderableWidget(itemCooldownField!!)
                }
                val cooldownGap = 4
                // Three equal buttons with two 4 px gaps across the inner width. With dw 300 each
                // is (268 - 8) / 3 = 86 px.
                val cooldownBtnW = (dw - 32 - cooldownGap * 2) / 3
                listOf(
                    Component.translatable("cobblemarket.shop_admin.cooldown.confirm") to { sendCooldown() },
                    Component.translatable("cobblemarket.shop_admin.cooldown.reset") to { openResetCooldownConfirm() },
                    Component.translatable("cobblemarket.shop_admin.cancel") to { closeDialog() }
                ).forEachIndexed { index, (label, action) ->
                    val button = NineSliceButton(dx + 16 + index * (cooldownBtnW + cooldownGap), bx, cooldownBtnW, 16, label, { action() })
                    dialogButtons.add(button); addRenderableWidget(button)
                }
            }
            Dialog.SET_GACHA_PRICE -> {
                gachaPriceField = EditBox(font, dx + 16, dy + 46, dw - 32, 16, Component.literal("")).apply {
                    setFilter { it.length <= 10 && it.all(Char::isDigit) }; value = gachaPriceText
                    setResponder { gachaPriceText = it }
                }
                addWidget(gachaPriceField!!); addRenderableWidget(gachaPriceField!!)
                // Reuses the rename confirm label for the price confirm button.
                addDialogPairButtons(dx, bx, dw, Component.translatable("cobblemarket.shop_admin.rename.confirm"), { sendGachaPrice() },
                    Component.translatable("cobblemarket.shop_admin.cancel"), { closeDialog() })
            }
            Dialog.CONFIRM_RESET_COOLDOWN -> {
                addDialogPairButtons(dx, bx, dw,
                    Component.translatable("cobblemarket.shop_admin.cooldown.reset_confirm"),
                    { sendResetCooldown() },
                    Component.translatable("cobblemarket.shop_admin.cancel"), { closeDialog() })
            }
            Dialog.CONFIRM_RESET_CLAIM -> {
                addDialogPairButtons(dx, bx, dw,
                    Component.translatable("cobblemarket.shop_admin.claim.reset_confirm"),
                    { sendResetClaim() },
                    Component.translatable("cobblemarket.shop_admin.cancel"), { closeDialog() })
            }
            Dialog.DELETE -> {
                addDialogPairButtons(dx, bx, dw, Component.translatable("cobblemarket.shop_admin.delete.confirm"), { sendDelete() },
                    Component.translatable("cobblemarket.shop_admin.cancel"), { closeDialog() })
            }
            Dialog.DETAIL -> {
                // If the shop has vanished from the cache, the dialog closes at once. closeDialog
                // re-runs init, so the return stops this stale build.
                val shop = CustomShopAdminCache.shop(detailShopId) ?: run { closeDialog(); return }
                val gap = 4
                val btnW = (dw - 32 - gap * 2) / 3
                val isGacha = CustomShopMode.fromId(shop.mode) == CustomShopMode.GACHA
                // Gacha shops get no type buttons.
                if (!isGacha) buildTypeButtons(dx + 16, detailTypeRowY(dy), dw - 32, 14, CustomShopType.fromId(shop.type)) { sendType(it) }
                // Cleared before rebuilding so onListData never updates buttons from an earlier
                // layout.
                detailTenPullButton = null
                detailToggleButton = null
                // Build action list (label, handler) for the grid.
                val actions = mutableListOf<Pair<Component, () -> Unit>>()
                actions.add(Component.translatable("cobblemarket.shop_admin.detail.open") to { sendOpen() })
                actions.add(Component.translatable("cobblemarket.shop_admin.detail.bind") to { openPicker(detailShopId) })
                actions.add(Component.translatable("cobblemarket.shop_admin.detail.rename") to { openRenameDialog() })
                // Remembers the grid index of the enable toggle, so its button can be stored for
                // label updates.
                val toggleIndex = actions.size
                // The label reflects the state at build time, but the click reads the cache at
                // click time. The toggle therefore sends the opposite of the latest known state.
                actions.add(Component.translatable(if (shop.enabled) "cobblemarket.shop_admin.detail.disable" else "cobblemarket.shop_admin.detail.enable") to { sendEnabled(!(CustomShopAdminCache.shop(detailShopId)?.enabled ?: shop.enabled)) })
                actions.add(Component.translatable("cobblemarket.shop_admin.detail.delete") to { openDeleteDialog() })
                // Normal and gacha shops get a cooldown action; claim shops get a claim reset in
                // that slot.
                when (CustomShopMode.fromId(shop.mode)) {
                    CustomShopMode.NORMAL, CustomShopMode.GACHA -> actions.add(
                        Component.translatable("cobblemarket.shop_admin.detail.cooldown") to { openCooldownDialog() }
                    )
                    CustomShopMode.CLAIM -> actions.add(
                        Component.translatable("cobblemarket.shop_admin.detail.claim_reset") to { openResetClaimConfirm() }
                    )
                }
                var tenPullIndex = -1
                // Gacha shops add a price action and a ten-pull toggle. The toggle sends without
                // setting pending, so its success leaves the dialog open and onListData updates
                // the label.
                if (CustomShopMode.fromId(shop.mode) == CustomShopMode.GACHA) {
                    actions.add(Component.translatable("cobblemarket.shop_admin.detail.gacha_price") to { openGachaPriceDialog() })
                    tenPullIndex = actions.size
                    actions.add(
                        Component.translatable(if (shop.allowTenPull) "cobblemarket.shop_admin.detail.ten_pull_on" else "cobblemarket.shop_admin.detail.ten_pull_off")
                            to { sendToServer(SetCustomShopTenPullPayload(detailShopId, !(CustomShopAdminCache.shop(detailShopId)?.allowTenPull ?: shop.allowTenPull))) }
                    )
                }
                // 3 columns, wrap; rows packed upward from just above the close button.
                val rows = (actions.size + 2) / 3
                // The number of rows is actions / 3 rounded up: six actions give 2 rows and eight
                // give 3. The last row ends one gap above the close button, so with 2 rows the
                // first row starts 40 px above it.
                val closeY = bx
                val firstActionY = closeY - gap - 16 - (rows - 1) * (16 + gap)
                actions.forEachIndexed { index, (label, action) ->
                    val col = index % 3; val row = index / 3
                    val x = dx + 16 + col * (btnW + gap)
                    val y = firstActionY + row * (16 + gap)
                    val button = NineSliceButton(x, y, btnW, 16, label, { action() })
                    if (index == toggleIndex) detailToggleButton = button
                    if (index == tenPullIndex) detailTenPullButton = button
                    dialogButtons.add(button); addRenderableWidget(button)
                }
                // Centered close (back-arrow) below.
                val closeX = dx + (dw - btnW) / 2
                // Same width as an action button and centred horizontally in the dialog; with dw
                // 400 it spans dx + 140 to dx + 260.
                val closeBtn = NineSliceButton(closeX, closeY, btnW, 16, Component.literal(""), { closeDialog() },
                    iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
                    iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
                    tooltip = Component.translatable("cobblemarket.gui.back"))
                dialogButtons.add(closeBtn); addRenderableWidget(closeBtn)
                // Discount inputs on the close-button row, one per card, left and right of it.
                val purpleField = buildDiscountField(dx, dw, closeY, 0, shop.purpleCardShopDiscount)
                    .also { discountPurpleField = it }
                addWidget(purpleField); addRenderableWidget(purpleField)
                val blackField = buildDiscountField(dx, dw, closeY, 1, shop.blackCardShopDiscount)
                    .also { discountBlackField = it }
                addWidget(blackField); addRenderableWidget(blackField)
                // Starts the debounce from the texts just loaded, so building the fields does not
                // count as an edit.
                discountLastSubmitted = discountTexts()
                discountDirtyAt = 0L
            }
            Dialog.NONE -> Unit
        }
    }

    // Discount groups flank the close button: purple starts at dx+16, black ends at dx+dw-16. Each
    // group is [icon 12px][3px gap][label][3px gap][discount input]; the input fills the rest.
    private fun discountGroupW(dw: Int): Int {
        // Repeats the action-button width from buildDialog so the groups line up with the centred
        // close button.
        val actionW = (dw - 32 - 4 * 2) / 3
        // Each group takes half the space beside the close button, minus the 16 px margin and a 4
        // px gap. With dw 400, actionW is 120 and each group is 140 - 20 = 120 px wide, leaving 4
        // px on either side of the close button.
        return ((dw - actionW) / 2 - 16 - 4).coerceAtLeast(10)
    }
    /**
     * In that example, purple spans dx + 16 to dx + 136 and black spans dx + 264 to dx + 384.
     */
    private fun discountGroupX(dx: Int, dw: Int, index: Int): Int =
        if (index == 0) dx + 16 else dx + dw - 16 - discountGroupW(dw)
    private fun discountLabelW(): Int =
        font.width(Component.translatable("cobblemarket.shop_admin.detail.discount_label"))
    private fun discountFieldX(dx: Int, dw: Int, index: Int): Int =
        discountGroupX(dx, dw, index) + 12 + 3 + discountLabelW() + 3
    private fun discountFieldW(dw: Int): Int =
        (discountGroupW(dw) - 12 - 3 - discountLabelW() - 3).coerceAtLeast(28)

    private fun buildDiscountField(dx: Int, dw: Int, y: Int, index: Int, value: Double): EditBox {
        // A negative rate is shown as an empty field with a hint.
        return EditBox(font, discountFieldX(dx, dw, index), y, discountFieldW(dw), 16, Component.literal("")).apply {
            // Accepts up to four characters of digits and dots, such as 12.5 or 100.
            setFilter { it.length <= 4 && it.all { c -> c.isDigit() || c == '.' } }
            this.value = if (value < 0.0) "" else discountPercentTextOf(value)
            setHint(Component.translatable("cobblemarket.shop_admin.detail.discount_follow"))
            setTooltip(Tooltip.create(Component.translatable("cobblemarket.shop_admin.detail.discount_tip")))
        }
    }

    /** Percent text for a 0..1 rate. */
    private fun discountPercentTextOf(rate: Double): String = discountPercentText(rate)

    /**
     * Turns percent text into a 0..1 rate: "12.5" gives 0.125, and "150" is clamped to 1.0. An
     * empty field, or text that is not a number such as ".", gives -1.0, which buildDiscountField
     * shows as an empty field.
     */
    private fun parseDiscountField(field: EditBox?): Double {
        val raw = field?.value?.trim().orEmpty()
        if (raw.isEmpty()) return -1.0
        return (raw.toDoubleOrNull()?.div(100.0) ?: return -1.0).coerceIn(0.0, 1.0)
    }

    private fun discountTexts(): Pair<String, String> =
        (discountPurpleField?.value.orEmpty()) to (discountBlackField?.value.orEmpty())

    /** Push both discount fields to the server now, unless they equal the shop's current rates. */
    private fun commitDiscountsNow() {
        // Only does anything while the DETAIL dialog and its fields exist. Each path that leaves
        // the dialog calls this before changing dialog.
        if (dialog != Dialog.DETAIL) return
        val shop = CustomShopAdminCache.shop(detailShopId) ?: return
        val texts = discountTexts()
        // The texts count as submitted even when nothing is sent below. An edit that reproduces
        // the shop's current rates therefore stops the debounce without a payload.
        discountLastSubmitted = texts
        discountDirtyAt = 0L
        val purple = parseDiscountField(discountPurpleField)
        val black = parseDiscountField(discountBlackField)
        // Compares the parsed rates exactly with the cached ones; only a difference is sent.
        if (purple == shop.purpleCardShopDiscount && black == shop.blackCardShopDiscount) return
        CobbleMarket.LOGGER.info("[ShopDiscount] commit shop={} purple={} black={} text={}", detailShopId, purple, black, texts)
        // Sent without setting pending. A success therefore only refreshes the list, and a failure
        // while DETAIL is open shows its message as the dialog error.
        sendToServer(SetCustomShopDiscountPayload(detailShopId, purple, black))
    }

    /** Debounce driver: commits once the field texts have stayed changed for 300 ms. */
    private fun syncDiscountFields() {
        // Outside DETAIL there is nothing to watch, so any dirty stamp is dropped.
        if (dialog != Dialog.DETAIL) { discountDirtyAt = 0L; return }
        val texts = discountTexts()
        if (texts == discountLastSubmitted) {
            discountDirtyAt = 0L
            return
        }
        val now = System.currentTimeMillis()
        // The first tick that sees a difference only stamps the time.
        if (discountDirtyAt == 0L) { discountDirtyAt = now; return }
        // Later typing does not move the stamp, so the commit fires about 300 ms after the first
        // unsaved change, checked once per tick.
        if (now - discountDirtyAt < 300L) return
        commitDiscountsNow()
    }

    /**
     * Lays out POKEMON, ITEM and BOTH in three equal columns. With totalW 328 each button is (328
     * - 8) / 3 = 106 px.
     */
    private fun buildTypeButtons(x: Int, y: Int, totalW: Int, h: Int, selected: CustomShopType, onPick: (CustomShopType) -> Unit) {
        val gap = 4; val btnW = (totalW - gap * 2) / 3
        // Chooses the group by the dialog being built: CREATE fills createTypeButtons and DETAIL
        // fills detailTypeButtons.
        val list = if (dialog == Dialog.CREATE) createTypeButtons else detailTypeButtons
        listOf(CustomShopType.POKEMON, CustomShopType.ITEM, CustomShopType.BOTH).forEachIndexed { index, type ->
            val x2 = x + index * (btnW + gap)
            val label = Component.translatable(when (type) {
                CustomShopType.POKEMON -> "cobblemarket.shop_admin.type.pokemon"
                CustomShopType.ITEM -> "cobblemarket.shop_admin.type.item"
                CustomShopType.BOTH -> "cobblemarket.shop_admin.type.both"
            })
            val b = NineSliceButton(x2, y, btnW, h, label, { onPick(type) })
            b.setSelectedVisual(type == selected); list.add(type to b); dialogButtons.add(b); addRenderableWidget(b)
        }
    }

    /**
     * Same three-column layout for NORMAL, CLAIM and GACHA. It always fills createModeButtons, and
     * only the CREATE branch calls it.
     */
    private fun buildModeButtons(x: Int, y: Int, totalW: Int, h: Int, selected: CustomShopMode, onPick: (CustomShopMode) -> Unit) {
        val gap = 4; val btnW = (totalW - gap * 2) / 3
        listOf(CustomShopMode.NORMAL, CustomShopMode.CLAIM, CustomShopMode.GACHA).forEachIndexed { index, mode ->
            val x2 = x + index * (btnW + gap)
            val label = Component.translatable(when (mode) {
                CustomShopMode.NORMAL -> "cobblemarket.shop_admin.mode.normal"
                CustomShopMode.GACHA -> "cobblemarket.shop_admin.mode.gacha"
                CustomShopMode.CLAIM -> "cobblemarket.shop_admin.mode.claim"
            })
            val b = NineSliceButton(x2, y, btnW, h, label, { onPick(mode) })
            b.setSelectedVisual(mode == selected); createModeButtons.add(mode to b); dialogButtons.add(b); addRenderableWidget(b)
        }
    }

    /**
     * Shows only the create rows that apply to the chosen mode. Claim shows the period field in
     * place of currency; gacha shows the price field and hides type. The shop cooldown appears for
     * normal and gacha, and the item cooldown only for normal.
     */
    private fun updateCreateRowVisibility() {
        val isClaim = createMode == CustomShopMode.CLAIM
        val isGacha = createMode == CustomShopMode.GACHA
        createCurrencyButtons.forEach { (_, b) -> b.visible = !isClaim }
        createHoursField?.visible = isClaim
        createGachaPriceField?.visible = isGacha
        // Type buttons are hidden while creating a gacha shop.
        createTypeButtons.forEach { (_, b) -> b.visible = !isGacha }
        createCooldownField?.visible = !isClaim
        createItemCooldownField?.visible = createMode == CustomShopMode.NORMAL
        // The shop cooldown tooltip differs for gacha and is set again on every mode change.
        createCooldownField?.setTooltip(Tooltip.create(Component.translatable(
            if (isGacha) "cobblemarket.shop_admin.cooldown.gacha_shop_tip" else "cobblemarket.shop_admin.cooldown.shop_tip")))
        createItemCooldownField?.setTooltip(Tooltip.create(Component.translatable("cobblemarket.shop_admin.cooldown.item_tip")))
    }

    private fun buildCurrencyButtons(x: Int, y: Int, totalW: Int, h: Int, selected: MarketCurrency, onPick: (MarketCurrency) -> Unit) {
        // Two columns with one 4 px gap between them.
        val gap = 4; val btnW = (totalW - gap) / 2
        listOf(MarketCurrency.PRIMARY, MarketCurrency.POINTS).forEachIndexed { index, currency ->
            val btn = NineSliceButton(x + index * (btnW + gap), y, btnW, h, customShopCurrencyText(currency), { onPick(currency) })
            btn.setSelectedVisual(currency == selected); createCurrencyButtons.add(currency to btn)
            dialogButtons.add(btn); addRenderableWidget(btn)
        }
    }

    /**
     * Confirm and cancel buttons, 90 px each with a 4 px gap, centred as a pair. With dw 320 the
     * pair starts at dx + (320 - 184) / 2 = dx + 68.
     */
    private fun addDialogPairButtons(dx: Int, y: Int, dw: Int, confirm: Component, onConfirm: () -> Unit, cancel: Component, onCancel: () -> Unit) {
        val btnW = 90; val gap = 4
        val startX = dx + (dw - btnW * 2 - gap) / 2
        val okBtn = NineSliceButton(startX, y, btnW, 16, confirm, { onConfirm() })
        val cancelBtn = NineSliceButton(startX + btnW + gap, y, btnW, 16, cancel, { onCancel() })
        dialogButtons.add(okBtn); dialogButtons.add(cancelBtn); addRenderableWidget(okBtn); addRenderableWidget(cancelBtn)
    }

    /**
     * Validates every create input on the client before sending. The first failing check sets the
     * error, plays the fail sound and returns without a payload.
     */
    private fun sendCreate() {
        // Trimmed and lower-cased first, so " Shop1 " is checked and sent as "shop1".
        val id = createId.trim().lowercase()
        // The id must match CustomShopState.SHOP_ID_PATTERN, and the id "main" is refused as well.
        if (!CustomShopState.SHOP_ID_PATTERN.matches(id) || id == "main") {
            dialogError = Component.translatable("cobblemarket.shop.err.invalid_id"); playFailSound(); return
        }
        // Claim period: empty text falls back to 24. The 5-digit limit allows up to 99999, so any
        // value past 8760 fails here. Non-claim modes always send 24.
        val hours = if (createMode == CustomShopMode.CLAIM) {
            val typed = createHoursText.toIntOrNull() ?: 24
            if (typed !in 0..8760) {
                dialogError = Component.translatable("cobblemarket.shop.err.invalid_period", typed); playFailSound(); return
            }
            typed
        } else {
            24
        }
        // The cooldown applies to normal and gacha shops; claim shops send 0.
        val cooldown = if (createMode != CustomShopMode.CLAIM) {
            val typed = createCooldownText.trim().toIntOrNull() ?: 0
            if (typed !in 0..8760) {
                dialogError = Component.translatable("cobblemarket.shop.err.invalid_cooldown", typed); playFailSound(); return
            }
            typed
        } else 0
        // The item cooldown is read only for normal shops; other modes send 0.
        val itemCooldown = if (createMode == CustomShopMode.NORMAL) {
            val typed = createItemCooldownText.trim().toIntOrNull() ?: 0
            if (typed !in 0..8760) {
                dialogError = Component.translatable("cobblemarket.shop.err.invalid_cooldown", typed); playFailSound(); return
            }
            typed
        } else 0

        // The gacha price uses the same 0 to 1,000,000,000 range as the edit dialog; other modes
        // send 0.
        val gachaPrice = if (createMode == CustomShopMode.GACHA) {
            val typed = createGachaPriceText.trim().toLongOrNull() ?: 0L
            if (typed !in 0..1_000_000_000L) {
                dialogError = Component.translatable("cobblemarket.shop.err.invalid_price"); playFailSound(); return
            }
            typed
        } else 0L
        // Remembers the id so onResult can open the picker for the new shop.
        dialogError = null; pending = Pending.CREATE; pendingCreateId = id
        // Currency is sent as the enum name, while type and mode are sent as their ids.
        sendToServer(CreateCustomShopPayload(
            id, createName.trim(), createType.id, createCurrency.name, createMode.id,
            hours, cooldown, itemCooldown, gachaPrice
        ))
    }
    /**
     * Accepts a trimmed name of up to 32 characters, refused if it contains the section sign that
     * Minecraft uses for formatting codes. An empty name passes this check.
     */
    private fun sendRename() {
        val name = renameName.trim()
        if (name.length > 32 || name.contains('§')) {
            dialogError = Component.translatable("cobblemarket.shop.err.invalid_name"); playFailSound(); return
        }
        dialogError = null; pending = Pending.RENAME
        sendToServer(RenameCustomShopPayload(detailShopId, name))
    }
    /**
     * Sends the new type straight from the DETAIL type row. pending is TYPE, so a success closes
     * the dialog through onResult.
     */
    private fun sendType(type: CustomShopType) {
        dialogError = null; pending = Pending.TYPE
        sendToServer(SetCustomShopTypePayload(detailShopId, type.id))
        // Update the button highlight right away.
        detailTypeButtons.forEach { (t, b) -> b.setSelectedVisual(t == type) }
    }
    /**
     * pending is ENABLE, so a successful toggle closes the DETAIL dialog through onResult.
     */
    private fun sendEnabled(enabled: Boolean) {
        dialogError = null; pending = Pending.ENABLE
        sendToServer(SetCustomShopEnabledPayload(detailShopId, enabled))
    }
    /**
     * pending is DELETE, so a success closes the confirmation. onListData also closes a DELETE
     * dialog whose shop has left the cache.
     */
    private fun sendDelete() {
        dialogError = null; pending = Pending.DELETE
        sendToServer(DeleteCustomShopPayload(detailShopId))
    }
    /**
     * Asks the server to open the shop. No pending kind is set, so this screen reacts to the
     * result only by refreshing the list.
     */
    private fun sendOpen() {
        // Commit pending discount edits before opening the shop.
        commitDiscountsNow()
        sendToServer(RequestOpenCustomShopPayload(detailShopId))
    }

    /**
     * A picker click binds, unbinds or refuses. An NPC bound to another shop is refused with a red
     * chat message, one bound to this shop is unbound, and any other NPC is bound. No pending kind
     * is set, so results only refresh the list.
     */
    private fun bindNpc(shopId: String, npc: CustomShopNearbyInfo) {
        if (npc.boundShopId.isNotEmpty() && npc.boundShopId != shopId) {
            playFailSound()
            minecraft?.player?.displayClientMessage(
                Component.translatable("cobblemarket.shop_admin.picker.already_bound", npc.boundShopName).withStyle(ChatFormatting.RED), false)
            return
        }
        if (npc.boundShopId == shopId) {
            playButtonClickSound(); sendToServer(UnbindCustomShopNpcPayload(npc.uuid))
        } else {
            playButtonClickSound(); sendToServer(BindCustomShopNpcPayload(shopId, npc.uuid))
        }
    }

    /** Server result. Close the matching dialog on success; leave it open on failure to show the error. */
    fun onResult(payload: MarketResultPayload) {
        val ok = payload.success
        // Every result is echoed to chat, green for success and red for failure, whatever view is
        // open.
        minecraft?.player?.displayClientMessage(payload.message.copy().withStyle(if (ok) ChatFormatting.GREEN else ChatFormatting.RED), false)
        // Read before clearing so the branch below knows which request finished.
        val finishedPending = pending
        pending = null
        // On failure the dialog stays open. Only the listed dialogs show the message inline; the
        // reset confirmations and views without a dialog show it only in chat.
        if (!ok) {
            when (dialog) {
                Dialog.CREATE, Dialog.RENAME, Dialog.SET_COOLDOWN, Dialog.SET_GACHA_PRICE, Dialog.DELETE, Dialog.DETAIL -> dialogError = payload.message
                else -> Unit
            }
            return
        }
        // Keep re-requesting the list from tick() until it arrives.
        waitingForList = true
        // Stamps the current time so the next re-request waits the full 500 ms.
        lastListRequestAt = System.currentTimeMillis()
        // CREATE moves straight to binding NPCs for the new shop, and any other pending kind
        // closes its dialog. A null kind changes nothing; this covers sends made without pending
        // and results that arrive after a view change.
        when (finishedPending) {
            Pending.CREATE -> { val newId = pendingCreateId; pendingCreateId = ""; openPicker(newId) }
            null -> Unit
            else -> closeDialog()
        }
    }

    /**
     * Called when fresh list data has reached CustomShopAdminCache. It ends the re-request loop
     * and brings the open view in line with the new data.
     */
    fun onListData() {
        waitingForList = false
        // Refresh the DETAIL dialog's toggle labels without rebuilding it.
        if (dialog == Dialog.DETAIL) {
            // A DETAIL dialog whose shop is gone is closed.
            val shop = CustomShopAdminCache.shop(detailShopId) ?: run { closeDialog(); return }
            detailTenPullButton?.setMessage(Component.translatable(
                if (shop.allowTenPull) "cobblemarket.shop_admin.detail.ten_pull_on" else "cobblemarket.shop_admin.detail.ten_pull_off"))
            detailToggleButton?.setMessage(Component.translatable(
                if (shop.enabled) "cobblemarket.shop_admin.detail.disable" else "cobblemarket.shop_admin.detail.enable"))
        }
        // Leave views whose shop no longer exists.
        if (dialog == Dialog.DELETE && CustomShopAdminCache.shop(detailShopId) == null) { closeDialog(); return }
        // A picker whose target shop is gone returns to the list.
        if (mode == Mode.PICK && CustomShopAdminCache.shop(selectedShopId) == null) { backToList(); return }
        // Only the list view has row buttons to refresh.
        if (dialog == Dialog.NONE) rebuildRowButtons()
    }

    override fun tick() {
        super.tick()
        // Re-sends the list request every 500 ms while waiting. tick runs once per client tick.
        if (waitingForList && System.currentTimeMillis() - lastListRequestAt >= 500L) {
            sendToServer(RequestCustomShopAdminPayload())
            lastListRequestAt = System.currentTimeMillis()
        }
        // Drives the discount debounce, so its timing is limited to tick resolution.
        syncDiscountFields()
    }

    /**
     * Keeps the game running in single player while this screen is open.
     */
    override fun isPauseScreen() = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
        if (dialog != Dialog.NONE) {
            // With a dialog open, a dim mask and the dialog panel replace the row backgrounds, and
            // hover tracking stops.
            drawScreenDimMask(context, width, height); val (dx, dy, dw, dh) = dialogRect(dialog); drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dx, dy, dw, dh, 0, 40); return
        }
        // Shown rows are those after the offset, capped by maxVisible; only these get a background
        // and can be hovered.
        val left = leftX(); val count = currentCount(); val shown = min(maxVisible(), max(0, count - scrollOffset))
        hoveredRow = -1
        // The hover band is limited to the rows actually drawn, so the empty area below the last
        // row never highlights.
        if (dialog == Dialog.NONE && mouseX in left..(left + panelWidth) && mouseY in startY until (startY + shown * rowHeight)) {
            val row = (mouseY - startY) / rowHeight
            if (row in 0 until shown) hoveredRow = row
        }
        // Hovered rows use texture variant 1 and all others variant 0.
        repeat(shown) { row ->
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, left, startY + row * rowHeight, panelWidth, rowHeight, if (row == hoveredRow) 1 else 0, 120)
        }
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // IconRegistry.beginFrame receives the mouse position before anything else in the frame is
        // drawn.
        IconRegistry.beginFrame(mouseX, mouseY)
        // super.render draws the screen's widgets first, so the text and avatars drawn below
        // appear on top of them.
        super.render(context, mouseX, mouseY, delta)
        if (dialog != Dialog.NONE) {
            renderDialog(context, mouseX, mouseY, delta)
            return
        }
        val left = leftX()
        val title = if (mode == Mode.LIST) Component.translatable("cobblemarket.shop_admin.title")
            else TextUtil.truncateStyled(Component.translatable("cobblemarket.shop_admin.picker_title", selectedShopName()), panelWidth - 120)
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 14, 0xFFFFFF)
        drawPanelDivider(context, width / 2, 41)
        // Until the cache reports loaded, only a loading line is drawn.
        if (!CustomShopAdminCache.loaded) {
            context.drawCenteredString(font, Component.translatable("cobblemarket.gui.loading"), width / 2, startY + 20, 0xAAAAAA); return
        }
        val count = currentCount()
        val visibleRows = maxVisible()
        // Clamps the offset every frame, so a list that shrank never leaves a blank page. With 10
        // shops and 6 rows the offset stays within 0..4.
        scrollOffset = scrollOffset.coerceIn(0, max(0, count - visibleRows))
        if (count == 0) {
            context.drawCenteredString(font, Component.translatable(if (mode == Mode.LIST) "cobblemarket.shop_admin.empty" else "cobblemarket.shop_admin.picker.empty").withStyle(ChatFormatting.GRAY), width / 2, startY + 20, 0xFFFFFF); return
        }
        if (mode == Mode.LIST) {
            val visible = CustomShopAdminCache.shops.drop(scrollOffset).take(visibleRows)
            visible.forEachIndexed { index, s -> renderShopRow(context, s, left, startY + index * rowHeight) }
            // Avatars are drawn in a second pass, after all the row text.
            visible.forEachIndexed { index, s ->
                val np = displayNpc(s); NpcAvatarRenderer.draw(context, left + 4, startY + index * rowHeight + 2, 20, np?.typeId ?: "", np?.species ?: "", np?.aspects ?: "", delta) }
            // The tooltip placement steers clear of the hovered row's manage button.
            if (hoveredRow in visible.indices) {
                val s = visible[hoveredRow]
                val btnX = left + panelWidth - 5 - manageW
                val btnRect = TooltipPlacement.Rect(btnX, startY + hoveredRow * rowHeight + 4, manageW, 16)
                renderTooltip(context, shopTooltip(s), mouseX, mouseY, btnRect)
            }
        } else {
            val visible = CustomShopAdminCache.nearby.drop(scrollOffset).take(visibleRows)
            // Picker rows list nearby NPCs and draw no buttons; clicks on them are handled in
            // mouseClicked.
            visible.forEachIndexed { index, n -> renderNearbyRow(context, n, left, startY + index * rowHeight) }
            // NPC avatars at the left of each row.
            visible.forEachIndexed { index, n -> NpcAvatarRenderer.draw(context, left + 4, startY + index * rowHeight + 2, 20, n.typeId, n.species, n.aspects, delta) }
            if (hoveredRow in visible.indices) renderTooltip(context, nearbyTooltip(visible[hoveredRow]), mouseX, mouseY)
        }
        // The page indicator appears only when the list overflows; offset 2 with 6 rows of 10
        // shows "3-8 / 10".
        if (count > visibleRows) {
            context.drawCenteredString(font, "${scrollOffset + 1}-${min(scrollOffset + visibleRows, count)} / $count", width / 2, height - 49, 0x888888)
        }
    }

    /**
     * Prefers the first NPC with a type or custom name, then falls back to the first NPC at all. A
     * shop with no NPCs gives null.
     */
    private fun displayNpc(shop: CustomShopAdminInfo) = shop.npcs.firstOrNull { it.typeId.isNotBlank() || it.customName.isNotBlank() } ?: shop.npcs.firstOrNull()

    private fun renderShopRow(context: GuiGraphics, shop: CustomShopAdminInfo, left: Int, y: Int) {
        val textX = left + 28
        // Text space ends 6 px before the manage button. With manageW 44 that is 296 - 5 - 44 - 6
        // - 28 = 213 px.
        val maxW = (left + panelWidth - 5 - manageW - 6 - textX).coerceAtLeast(10)
        val line = Component.literal("").apply {
            append(Component.literal(shop.name).withStyle(if (shop.enabled) ChatFormatting.WHITE else ChatFormatting.GRAY))
            append(Component.literal("  ·  ").withStyle(ChatFormatting.DARK_GRAY))
            val np = displayNpc(shop)
            if (np == null) {
                append(Component.translatable("cobblemarket.shop_admin.row.unbound").withStyle(ChatFormatting.GRAY))
            } else {
                // A custom name comes first, followed by the type name in darker grey; without a
                // custom name the type name is shown alone.
                if (np.customName.isNotBlank()) { append(Component.literal(np.customName).withStyle(ChatFormatting.GRAY)); append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)); append(NpcAvatarRenderer.typeName(np.typeId, np.species, np.aspects).copy().withStyle(ChatFormatting.DARK_GRAY)) }
                else append(NpcAvatarRenderer.typeName(np.typeId, np.species, np.aspects).copy().withStyle(ChatFormatting.GRAY))
                // Other bound NPCs are summarised as "+N", counted from npcCount rather than from
                // the npcs list.
                if (shop.npcCount > 1) append(Component.literal(" +${shop.npcCount - 1}").withStyle(ChatFormatting.DARK_GRAY))
            }
            // Disabled shops get a red closed marker after their grey name.
            if (!shop.enabled) { append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)); append(Component.translatable("cobblemarket.shop.state.closed").withStyle(ChatFormatting.RED)) }
        }
        context.drawString(font, TextUtil.truncateStyled(line, maxW), textX, y + 8, 0xFFFFFF)
    }

    private fun renderNearbyRow(context: GuiGraphics, npc: CustomShopNearbyInfo, left: Int, y: Int) {
        val textX = left + 28
        // Picker rows have no button, so their text may run to within 5 px of the panel edge.
        val maxW = (left + panelWidth - 5 - textX).coerceAtLeast(10)
        val line = Component.literal("").apply {
            if (npc.customName.isNotBlank()) { append(Component.literal(npc.customName).withStyle(ChatFormatting.WHITE)); append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)); append(NpcAvatarRenderer.typeName(npc.typeId, npc.species, npc.aspects).copy().withStyle(ChatFormatting.GRAY)) }
            else append(NpcAvatarRenderer.typeName(npc.typeId, npc.species, npc.aspects))
            append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            append(Component.translatable("cobblemarket.shop_admin.picker.distance", npc.distance).withStyle(ChatFormatting.GRAY))
            // Adds a binding suffix: green when bound to the target shop, gold with the other
            // shop's name when bound elsewhere, and nothing when the NPC is free.
            when {
                npc.boundShopId == selectedShopId -> { append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)); append(Component.translatable("cobblemarket.shop_admin.picker.bound_this").withStyle(ChatFormatting.GREEN)) }
                npc.boundShopId.isNotEmpty() -> { append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY)); append(Component.translatable("cobblemarket.shop_admin.picker.bound_other", npc.boundShopName).withStyle(ChatFormatting.GOLD)) }
            }
        }
        context.drawString(font, TextUtil.truncateStyled(line, maxW), textX, y + 8, 0xFFFFFF)
    }

    /**
     * Builds the hover card for a list row. It shows name and state, id, type, currency, mode,
     * offer and NPC counts, the timing lines for the mode, and the bound NPCs.
     */
    private fun shopTooltip(shop: CustomShopAdminInfo): List<Component> {
        val lines = mutableListOf<Component>()
        val stateText = Component.translatable(if (shop.enabled) "cobblemarket.shop.state.open" else "cobblemarket.shop.state.closed")
            .withStyle(if (shop.enabled) ChatFormatting.GREEN else ChatFormatting.RED)
        lines.add(Component.literal("").append(Component.literal(shop.name).withStyle(ChatFormatting.GOLD)).append(Component.literal("  ")).append(stateText))
        lines.add(Component.translatable("cobblemarket.shop_admin.hover.id", shop.id).withStyle(ChatFormatting.GRAY))
        lines.add(Component.translatable("cobblemarket.shop_admin.hover.type", customShopTypeText(CustomShopType.fromId(shop.type))).withStyle(ChatFormatting.GRAY))
        lines.add(Component.translatable("cobblemarket.shop_admin.hover.currency", customShopCurrencyText(MarketCurrency.fromRequest(shop.currency) ?: MarketCurrency.PRIMARY)).withStyle(ChatFormatting.GRAY))
        val shopMode = CustomShopMode.fromId(shop.mode)
        val shopModeText = when (shopMode) {
            CustomShopMode.NORMAL -> "cobblemarket.shop_admin.mode.normal"
            CustomShopMode.GACHA -> "cobblemarket.shop_admin.mode.gacha"
            CustomShopMode.CLAIM -> "cobblemarket.shop_admin.mode.claim"
        }
        lines.add(Component.translatable("cobblemarket.shop_admin.hover.mode", Component.translatable(shopModeText)).withStyle(ChatFormatting.GRAY))
        lines.add(Component.translatable("cobblemarket.shop_admin.hover.offers", shop.pokemonCount, shop.itemCount).withStyle(ChatFormatting.GRAY))
        lines.add(Component.translatable("cobblemarket.shop_admin.hover.npcs", shop.npcCount).withStyle(ChatFormatting.GRAY))
        // Claim shops show their period, using the one-time text when claimHours is 0 or less.
        if (CustomShopMode.fromId(shop.mode) == CustomShopMode.CLAIM) {
            val periodKey = if (shop.claimHours <= 0) "cobblemarket.shop_admin.hover.period_once"
            else "cobblemarket.shop_admin.hover.period"
            lines.add(Component.translatable(periodKey, shop.claimHours).withStyle(ChatFormatting.GRAY))
        } else {
            // Other shops show a cooldown line. Gacha shops use the draw-cooldown texts and skip
            // the item cooldown line.
            val isGacha = CustomShopMode.fromId(shop.mode) == CustomShopMode.GACHA
            lines.add((if (isGacha && shop.cooldownHours > 0) Component.translatable("cobblemarket.shop_admin.hover.draw_cooldown", shop.cooldownHours)
                else if (isGacha) Component.translatable("cobblemarket.shop_admin.hover.draw_cooldown_off")
                else if (shop.cooldownHours > 0) Component.translatable("cobblemarket.shop_admin.hover.cooldown", shop.cooldownHours)
                else Component.translatable("cobblemarket.shop_admin.hover.cooldown_off")).withStyle(ChatFormatting.GRAY))
            if (!isGacha) {
                lines.add((if (shop.itemCooldownHours > 0) Component.translatable("cobblemarket.shop_admin.hover.item_cooldown", shop.itemCooldownHours)
                    else Component.translatable("cobblemarket.shop_admin.hover.item_cooldown_off")).withStyle(ChatFormatting.GRAY))
            }
        }
        if (shop.npcs.isEmpty()) {
            lines.add(Component.translatable("cobblemarket.shop_admin.row.unbound").withStyle(ChatFormatting.DARK_GRAY))
        } else {
            // At most six NPCs are listed; an npcCount above six adds a "+N" line, so 9 NPCs show
            // six names and "+3".
            shop.npcs.take(6).forEach { npc ->
                val line = Component.literal("")
                if (npc.customName.isNotBlank()) { line.append(Component.literal(npc.customName).withStyle(ChatFormatting.WHITE)); line.append(Component.literal(" (").withStyle(ChatFormatting.DARK_GRAY)); line.append(NpcAvatarRenderer.typeName(npc.typeId, npc.species, npc.aspects).copy().withStyle(ChatFormatting.GRAY)); line.append(Component.literal(")").withStyle(ChatFormatting.DARK_GRAY)) }
                else line.append(NpcAvatarRenderer.typeName(npc.typeId, npc.species, npc.aspects))
                lines.add(line)
            }
            if (shop.npcCount > 6) lines.add(Component.literal("+${shop.npcCount - 6}").withStyle(ChatFormatting.DARK_GRAY))
        }
        return lines
    }

    private fun nearbyTooltip(npc: CustomShopNearbyInfo): List<Component> {
        val lines = mutableListOf<Component>()
        if (npc.customName.isNotBlank()) { lines.add(Component.literal(npc.customName).withStyle(ChatFormatting.WHITE)); lines.add(Component.translatable("cobblemarket.shop_admin.hover.npc_type", NpcAvatarRenderer.typeName(npc.typeId, npc.species, npc.aspects)).withStyle(ChatFormatting.GRAY)) }
        else lines.add(NpcAvatarRenderer.typeName(npc.typeId, npc.species, npc.aspects))
        // The distance line always follows the name lines.
        lines.add(Component.translatable("cobblemarket.shop_admin.picker.distance", npc.distance).withStyle(ChatFormatting.GRAY))
        if (npc.boundShopId.isNotEmpty()) lines.add(Component.translatable("cobblemarket.shop_admin.picker.bound_other", npc.boundShopName).withStyle(ChatFormatting.GOLD))
        return lines
    }

    /**
     * Draws a tooltip on the row texture. Content width is the widest line, capped at screen width
     * - 20 (at least 60), and lines step 10 px.
     */
    private fun renderTooltip(context: GuiGraphics, lines: List<Component>, mouseX: Int, mouseY: Int, avoid: TooltipPlacement.Rect? = null) {
        val usableW = (width - 20).coerceAtLeast(60); var contentW = 0; val padding = 4
        lines.forEach { contentW = max(contentW, min(font.width(it), usableW)) }
        // TooltipPlacement picks the position, optionally steering clear of the avoid rectangle. A
        // null result means nothing is drawn.
        val pos = TooltipPlacement.place(mouseX, mouseY, contentW, lines.size * 10 + padding, padding, width, height, avoid) ?: return
        val (tx, ty) = pos
        // The 400 z offset lifts the tooltip in front of anything drawn earlier at a lower depth.
        context.pose().pushPose(); context.pose().translate(0.0, 0.0, 400.0)
        // The background pads 4 px on every side, while place is given the text height plus one
        // padding.
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, tx - padding, ty - padding, contentW + padding * 2, lines.size * 10 + padding * 2, 1, 120)
        // Each line is truncated again to usableW.
        lines.forEachIndexed { index, line -> context.drawString(font, TextUtil.truncateStyled(line, usableW), tx, ty + index * 10, 0xFFFFFF) }
        context.pose().popPose()
    }

    /**
     * Draws the non-widget parts of the open dialog. It uses the same dialogRect as buildDialog,
     * so labels line up with the fields placed there.
     */
    private fun renderDialog(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val (dx, dy, dw, dh) = dialogRect(dialog)
        val centerX = dx + dw / 2
        when (dialog) {
            Dialog.CREATE -> {
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.create.title").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.id"), dx + 16, dy + 34, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.name"), dx + 16, dy + 70, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.mode"), dx + 16, dy + 106, 0xFFFFFF)
                if (createMode == CustomShopMode.GACHA) {
                    // Gacha shops have no type choice; a dimmed hint replaces the type label.
                    context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.gacha_type_hint"), dx + 16, dy + 142, 0xAAAAAA)
                } else {
                    context.drawString(font, Component.translatable(
                        if (createMode == CustomShopMode.NORMAL) "cobblemarket.shop_admin.create.type"
                        else "cobblemarket.shop_admin.create.claim_type"), dx + 16, dy + 142, 0xFFFFFF)
                }
                // The row at y 178 labels either the claim period or the currency, whichever of
                // the two widgets updateCreateRowVisibility left visible.
                context.drawString(font, Component.translatable(
                    if (createMode == CustomShopMode.CLAIM) "cobblemarket.shop_admin.create.claim_hours"
                    else "cobblemarket.shop_admin.create.currency"), dx + 16, dy + 178, 0xFFFFFF)
                if (createMode == CustomShopMode.GACHA) context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.gacha_price"), dx + 16, dy + 214, 0xFFFFFF)
                if (createMode != CustomShopMode.CLAIM) {
                    context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.cooldown"), dx + 16, dy + 250, 0xFFFFFF)
                    if (createMode != CustomShopMode.GACHA) context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.item_cooldown"), dx + 16, dy + 286, 0xFFFFFF)
                }
                // The error sits below the last create row.
                drawDialogError(context, dx, dy + 318, dw)
            }
            Dialog.RENAME -> {
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.rename.title").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.name"), dx + 16, dy + 34, 0xFFFFFF)
                drawDialogError(context, dx, dy + 70, dw)
            }
            Dialog.SET_COOLDOWN -> {
                // Gacha shops have no item cooldown row, matching the missing field in
                // buildDialog.
                val isGachaCd = CustomShopMode.fromId(CustomShopAdminCache.shop(detailShopId)?.mode) == CustomShopMode.GACHA
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.cooldown.title").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.cooldown.shop_label"), dx + 16, dy + 30, 0xFFFFFF)
                if (!isGachaCd) context.drawString(font, Component.translatable("cobblemarket.shop_admin.cooldown.item_label"), dx + 16, dy + 66, 0xFFFFFF)
                drawDialogError(context, dx, dy + 102, dw)
            }
            Dialog.SET_GACHA_PRICE -> {
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.create.gacha_price").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.gacha_price_hint"), dx + 16, dy + 34, 0xFFFFFF)
                drawDialogError(context, dx, dy + 70, dw)
            }
            Dialog.CONFIRM_RESET_COOLDOWN -> {
                val shop = CustomShopAdminCache.shop(detailShopId)
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.cooldown.reset_title").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                // Falls back to the id when the shop is no longer cached.
                val line1 = Component.translatable("cobblemarket.shop_admin.cooldown.reset_line", shop?.name ?: detailShopId).withStyle(ChatFormatting.WHITE)
                context.drawCenteredString(font, TextUtil.truncateStyled(line1, dw - 24), centerX, dy + 44, 0xFFFFFF)
                drawDialogError(context, dx, dy + 70, dw)
            }
            Dialog.CONFIRM_RESET_CLAIM -> {
                val shop = CustomShopAdminCache.shop(detailShopId)
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.claim.reset_title").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                val line1 = Component.translatable("cobblemarket.shop_admin.claim.reset_line", shop?.name ?: detailShopId).withStyle(ChatFormatting.WHITE)
                context.drawCenteredString(font, TextUtil.truncateStyled(line1, dw - 24), centerX, dy + 44, 0xFFFFFF)
                drawDialogError(context, dx, dy + 70, dw)
            }
            Dialog.DELETE -> {
                val shop = CustomShopAdminCache.shop(detailShopId)
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.delete.title").withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                val line1 = Component.translatable("cobblemarket.shop_admin.delete.line1", shop?.name ?: detailShopId).withStyle(ChatFormatting.WHITE)
                context.drawCenteredString(font, TextUtil.truncateStyled(line1, dw - 24), centerX, dy + 36, 0xFFFFFF)
                // The offer total is Pokémon offers plus item offers; a missing shop shows zeros.
                val line2 = Component.translatable("cobblemarket.shop_admin.delete.line2", (shop?.pokemonCount ?: 0) + (shop?.itemCount ?: 0), shop?.npcCount ?: 0).withStyle(ChatFormatting.GRAY)
                context.drawCenteredString(font, TextUtil.truncateStyled(line2, dw - 24), centerX, dy + 50, 0xFFFFFF)
                context.drawCenteredString(font, Component.translatable("cobblemarket.shop_admin.delete.warn").withStyle(ChatFormatting.RED), centerX, dy + 66, 0xFFFFFF)
                drawDialogError(context, dx, dy + 82, dw)
            }
            Dialog.DETAIL -> {
                // Draws nothing for a shop that is missing from the cache.
                val shop = CustomShopAdminCache.shop(detailShopId) ?: run { return }
                context.drawCenteredString(font, Component.literal(shop.name).withStyle(ChatFormatting.GOLD), centerX, dy + 12, 0xFFFFFF)
                if (CustomShopMode.fromId(shop.mode) == CustomShopMode.GACHA) {
                    // Gacha shops have no type buttons; note it instead (see the CREATE branch).
                    context.drawString(font, Component.translatable("cobblemarket.shop_admin.create.gacha_type_hint"), dx + 16, dy + detailTypeLabelLocalY(), 0xAAAAAA)
                }
                val np = displayNpc(shop)
                // A large 44 px avatar sits at the left, and the info column starts at dx + 70.
                NpcAvatarRenderer.draw(context, dx + 16, dy + 28, 44, np?.typeId ?: "", np?.species ?: "", np?.aspects ?: "", delta)
                // Each info line advances 11 px, the same step detailTypeLabelLocalY uses to place
                // the type row below.
                val ix = dx + 70; var iy = dy + 30
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.hover.id", shop.id), ix, iy, 0xAAAAAA); iy += 11
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.detail.status",
                    Component.translatable(if (shop.enabled) "cobblemarket.shop.state.open" else "cobblemarket.shop.state.closed")
                        .withStyle(if (shop.enabled) ChatFormatting.GREEN else ChatFormatting.RED)), ix, iy, 0xFFFFFF); iy += 11
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.hover.currency", customShopCurrencyText(MarketCurrency.fromRequest(shop.currency) ?: MarketCurrency.PRIMARY)), ix, iy, 0xFFFFFF); iy += 11
                val isClaimShop = CustomShopMode.fromId(shop.mode) == CustomShopMode.CLAIM
                val modeKey = when (CustomShopMode.fromId(shop.mode)) {
                    CustomShopMode.NORMAL -> "cobblemarket.shop_admin.mode.normal"
                    CustomShopMode.GACHA -> "cobblemarket.shop_admin.mode.gacha"
                    CustomShopMode.CLAIM -> "cobblemarket.shop_admin.mode.claim"
                }
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.hover.mode", Component.translatable(modeKey)), ix, iy, 0xFFFFFF); iy += 11
                // Claim shops show the period line in place of the cooldown lines, which is why
                // their info block is one line shorter.
                if (isClaimShop) { context.drawString(font, Component.translatable("cobblemarket.shop_admin.hover.period", shop.claimHours), ix, iy, 0xFFFFFF); iy += 11 } else {
                    val isGacha = CustomShopMode.fromId(shop.mode) == CustomShopMode.GACHA
                    context.drawString(font, if (isGacha && shop.cooldownHours > 0) Component.translatable("cobblemarket.shop_admin.hover.draw_cooldown", shop.cooldownHours)
                        else if (isGacha) Component.translatable("cobblemarket.shop_admin.hover.draw_cooldown_off")
                        else if (shop.cooldownHours > 0) Component.translatable("cobblemarket.shop_admin.hover.cooldown", shop.cooldownHours)
                        else Component.translatable("cobblemarket.shop_admin.hover.cooldown_off"), ix, iy, 0xFFFFFF); iy += 11
                    if (!isGacha) { context.drawString(font, if (shop.itemCooldownHours > 0) Component.translatable("cobblemarket.shop_admin.hover.item_cooldown", shop.itemCooldownHours)
                            else Component.translatable("cobblemarket.shop_admin.hover.item_cooldown_off"), ix, iy, 0xFFFFFF); iy += 11 }
                }
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.hover.offers", shop.pokemonCount, shop.itemCount), ix, iy, 0xFFFFFF); iy += 11
                context.drawString(font, Component.translatable("cobblemarket.shop_admin.hover.npcs", shop.npcCount), ix, iy, 0xFFFFFF); iy += 11
                if (shop.npcs.isNotEmpty()) {
                    // Up to three NPC names on one line, truncated to the space right of the avatar.
                    val names = Component.literal("")
                    shop.npcs.take(3).forEach { npc ->
                        if (names.string.isNotEmpty()) names.append(Component.literal(", ").withStyle(ChatFormatting.DARK_GRAY))
                        names.append(NpcAvatarRenderer.displayName(npc.customName, npc.typeId, npc.species, npc.aspects).copy().withStyle(ChatFormatting.GRAY))
                    }
                    // NPCs beyond the first three are counted from npcCount.
                    if (shop.npcCount > 3) names.append(Component.literal(" +${shop.npcCount - 3}").withStyle(ChatFormatting.DARK_GRAY))
                    // The available width is right of the avatar: the dialog width minus the 70 px
                    // offset and a 16 px margin.
                    context.drawString(font, TextUtil.truncateStyled(names, dw - 70 - 16), ix, iy, 0xFFFFFF)
                } else context.drawString(font, Component.translatable("cobblemarket.shop_admin.row.unbound").withStyle(ChatFormatting.GRAY), ix, iy, 0xFFFFFF)
                // NOTE: detailTypeRowY is used for both the tile row position and the label
                if (CustomShopMode.fromId(shop.mode) != CustomShopMode.GACHA) context.drawString(font, Component.translatable("cobblemarket.shop_admin.detail.type"), dx + 16, detailTypeRowY(dy) - 12, 0xFFFFFF)
                // Errors appear just under the type buttons.
                drawDialogError(context, dx, detailTypeRowY(dy) + 22, dw)
                // Card icons and labels in front of the two discount inputs.
                val discountY = dy + dh - 10 - 16
                // The purple card group sits left of the close button and the black card group
                // right of it. Both are on the bottom button row, in line with the fields from
                // buildDiscountField.
                drawDiscountGroupLabel(context, dx, dw, discountY, 0)
                drawDiscountGroupLabel(context, dx, dw, discountY, 1)
            }
            Dialog.NONE -> Unit
        }
    }

    private fun drawDiscountGroupLabel(context: GuiGraphics, dx: Int, dw: Int, y: Int, index: Int) {
        val gx = discountGroupX(dx, dw, index)
        val cardId = if (index == 0) "meowth_purple_card" else "meowth_black_card"
        // The item registry returns air for an unregistered id, and the icon is skipped in that
        // case.
        val cardItem = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", cardId))
        if (cardItem != Items.AIR) {
            // Scale 0.75 turns a 16 px item icon into the 12 px slot that the layout reserves.
            renderScaledGuiItemIcon(ItemStack(cardItem), gx, y + 2, 0.75, matrixStack = context.pose())
        }
        // The label starts after the 12 px icon and a 3 px gap.
        context.drawString(font, Component.translatable("cobblemarket.shop_admin.detail.discount_label"), gx + 12 + 3, y + 4, 0xFFFFFF)
    }

    private fun drawDialogError(context: GuiGraphics, x: Int, y: Int, dw: Int) {
        // Drawn at a 16 px inset and truncated to the dialog's inner width.
        dialogError?.let { context.drawString(font, TextUtil.truncateStyled(it, dw - 32), x + 16, y, 0xFF6666) }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (dialog != Dialog.NONE) {
            // Dialogs swallow every click; focus is kept only when the click landed on a text field.
            val onInput = dialogTextFields().any { it.isMouseOver(mouseX, mouseY) }
            // Widgets get the click first, so dialog buttons and fields still work.
            super.mouseClicked(mouseX, mouseY, button)
            // A click away from every text field drops focus, so typed keys stop going to a field
            // the admin has left.
            if (focused != null && !onInput) setFocused(null)
            // Always consumed, so nothing behind the dialog reacts.
            return true
        }
        // Widgets get the click first; only an unconsumed left click falls through to the rows.
        val consumed = super.mouseClicked(mouseX, mouseY, button)
        if (!consumed && button == 0) {
            val row = rowAt(mouseX, mouseY)
            if (row >= 0) {
                if (mode == Mode.LIST) {
                    // Clicking a list row opens the detail dialog, the same as its manage button.
                    CustomShopAdminCache.shops.getOrNull(scrollOffset + row)?.let { playButtonClickSound(); openDetail(it.id) }
                } else {
                    // Clicking a picker row goes to bindNpc with the target shop.
                    CustomShopAdminCache.nearby.getOrNull(scrollOffset + row)?.let { bindNpc(selectedShopId, it) }
                }
                return true
            }
        }
        return consumed
    }

    /**
     * Maps a mouse position to a visible row index. It returns -1 outside the panel, with the
     * right edge excluded, or below the last shown row.
     */
    private fun rowAt(mouseX: Double, mouseY: Double): Int {
        val left = leftX()
        if (mouseX < left || mouseX >= left + panelWidth) return -1
        if (mouseY < startY) return -1
        // With startY 48, y 100 gives row 2.
        val row = ((mouseY - startY) / rowHeight).toInt()
        val shown = min(maxVisible(), max(0, currentCount() - scrollOffset))
        return if (row in 0 until shown) row else -1
    }

    /**
     * Lists the live text fields for the dialog click test. Fields of other dialogs are null after
     * init and are dropped.
     */
    private fun dialogTextFields(): List<EditBox> = listOfNotNull(createIdField, createNameField, createHoursField, createCooldownField, createItemCooldownField, createGachaPriceField, renameField, cooldownField, itemCooldownField, gachaPriceField, discountPurpleField, discountBlackField)

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Scrolling is ignored under a dialog but still reported as handled.
        if (dialog != Dialog.NONE) return true
        // Scrolling up gives a positive amount and moves toward the top. The result is clamped to
        // 0..count - maxVisible.
        scrollOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, max(0, currentCount() - maxVisible()))
        // Manage buttons are rebuilt for the new window of shops.
        rebuildRowButtons()
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Enter in a discount field commits it.
        if (dialog == Dialog.DETAIL && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
            && (focused === discountPurpleField || focused === discountBlackField)) {
            // Enter in a discount field commits at once instead of waiting for the debounce.
            commitDiscountsNow()
            setFocused(null)
            return true
        }
        // Escape steps back one level: a dialog returns to the view beneath it and the picker
        // returns to the list. Only the plain list falls through to the default handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            when {
                dialog != Dialog.NONE -> closeDialog()
                mode == Mode.PICK -> { backToList() }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun removed() {
        // Leaving the screen must not strand an unpushed discount edit.
        commitDiscountsNow()
        // super.removed runs only after the flush.
        super.removed()
    }
}

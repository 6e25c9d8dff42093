/*
 * Shows a client screen that lists teleport points grouped into tabs, three per page, and lets the
 * player use them or open dialogs to add, edit, apply for, and review points and manage tabs. Only
 * one view is active at a time. A set of boolean flags picks it, and `render`, `mouseClicked` and
 * `keyPressed` check those flags in the same order: edit dialog, tab add, tab edit, review,
 * applications list, then the main view. All data is read from `TeleportDataCache`, and every
 * change is sent to the server as a payload. The server's reply comes back through `onSaveResult`,
 * which clears the `saving` flag and closes the matching dialog on success. On each `init`, typed
 * text is copied into pending fields before the widgets are cleared and rebuilt. Textures built
 * here are released in `removed` and rebuilt on demand.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.PhotoTextureIds
import com.braronix.cobblemarket.client.PlayerSkinCache
import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.TeleportIconTextures
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.network.AddTeleportEntryPayload
import com.braronix.cobblemarket.network.AddTeleportTabPayload
import com.braronix.cobblemarket.network.ApplyTeleportPayload
import com.braronix.cobblemarket.network.EditTeleportTabPayload
import com.braronix.cobblemarket.network.RemoveTeleportEntryPayload
import com.braronix.cobblemarket.network.RequestTeleportIconsPayload
import com.braronix.cobblemarket.network.ReviewTeleportApplicationPayload
import com.braronix.cobblemarket.network.SaveTeleportEntryPayload
import com.braronix.cobblemarket.network.TeleportSaveResultPayload
import com.braronix.cobblemarket.network.TeleportToApplicationPayload
import com.braronix.cobblemarket.network.UseTeleportPayload
import com.braronix.cobblemarket.permission.RequestPermissionSnapshotPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.teleport.DEFAULT_ENTRY_IDS
import com.braronix.cobblemarket.teleport.DIMENSIONS_TAB_ID
import com.braronix.cobblemarket.teleport.TeleportEntry
import com.braronix.cobblemarket.teleport.TeleportModes
import com.braronix.cobblemarket.teleport.TeleportTab
import com.braronix.cobblemarket.util.TextUtil
import com.mojang.blaze3d.platform.NativeImage
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.lwjgl.glfw.GLFW


/**
 * Extends `Screen` with an empty title because every view draws its own heading.
 */
class TeleportScreen : Screen(Component.literal("")) {


    /**
     * Main view rectangle, computed by `layout()` from the screen size; the title buttons, tab
     * strip, entry row and footer are all placed relative to it.
     */
    private var dialogX = 0
    private var dialogY = 0
    private var dialogW = 0
    private var dialogH = 0

    /**
     * Side length of each square entry button. It starts at the design size and `layout()` shrinks
     * it when the dialog is too small; `btnGap` is derived from it.
     */
    private var btn = BUTTON_DESIGN
    private var btnGap = BUTTON_GAP_DESIGN
    /**
     * Top-left corner of the first entry button; `layout()` centres the row of three buttons
     * horizontally in the dialog.
     */
    private var buttonsX = 0
    private var buttonsY = 0

    /**
     * Vertical position of the tab strip, at `TAB_ROW_Y` below the dialog top.
     */
    private var tabRowY = 0

    /**
     * Baseline of the footer hint, 24 px above the dialog's bottom edge.
     */
    private var hintY = 0

    // ---- tabs ----
    private var selectedTabId: String? = null
    /**
     * Tab hit rectangles ([x, y, w, h] plus tab id) that `drawTabs` rebuilds every frame;
     * `mouseClicked` tests clicks against the rectangles from the last frame drawn.
     */
    private val tabRects = mutableListOf<Pair<IntArray, String>>()
    /**
     * Current page of the tab strip and its page count; `drawTabs` recomputes the count and clamps
     * the page every frame.
     */
    private var tabPage = 0
    private var tabPageCount = 1
    /**
     * The selected tab id that last caused an automatic jump of the strip page; it keeps
     * `drawTabs` from undoing arrow clicks by jumping back every frame.
     */
    private var lastAutoJumpTabId: String? = null
    /**
     * Strip pager arrow rectangles. They are zeroed at the start of each `drawTabs`, and a width
     * of 0 tells `mouseClicked` the arrow is hidden.
     */
    private var tabPagerPrevRect = IntArray(4)
    private var tabPagerNextRect = IntArray(4)

    /**
     * Index of the visible page of three entries; `pageEntries()` clamps it each time it is used.
     */
    private var page = 0
    /**
     * Entry id to bring into view after a successful add; `tick` clears it once the entry shows up
     * in the current tab.
     */
    private var pendingFocusEntryId: String? = null

    /**
     * Side pager rectangles beside the entry row; `drawSidePager` zeroes them when there is only
     * one page.
     */
    private var pagerPrevRect = IntArray(4)
    private var pagerNextRect = IntArray(4)

    /**
     * Id of the entry being edited by an admin or its owner. A non-null value keeps
     * `editDialogOpen()` true, and `onSaveResult` compares it with the reply's entry id.
     */
    private var editEntryId: String? = null
    /**
     * Set when a non-admin edits an entry they own. The save goes out as an application of kind
     * "edit", and the icon and cooldown fields are not created.
     */
    private var ownerEdit = false
    /**
     * Exactly one of the `open*Dialog` functions sets the mode: add and apply set their own flag
     * and clear the others, and both edit paths clear both flags.
     */
    private var adding = false        // add dialog
    private var applying = false      // apply dialog
    /**
     * Tab chosen in the add/apply dropdown. When null, the save falls back to the current tab and
     * then to the dimensions tab.
     */
    private var targetTabId: String? = null
    /**
     * While the dropdown is open, save and cancel are hidden, left clicks outside it only collapse
     * it, Enter does not save, and Esc only closes the list.
     */
    private var targetTabListOpen = false
    /**
     * Index of the first tab shown in the four-row dropdown, clamped in `rebuildTargetTabList`.
     */
    private var targetTabScroll = 0
    /**
     * The dropdown option widgets, kept separately so `rebuildTargetTabList` can remove just them
     * without clearing the other dialog widgets.
     */
    private val targetTabOptionButtons = mutableListOf<NineSliceButton>()

    /**
     * Mode, dimension, position and facing of the dialog being edited. These values are not held
     * in widgets, so they survive every widget rebuild.
     */
    private var editDraft: EditDraft? = null

    /**
     * Edit-dialog widgets. The icon and cooldown boxes stay null in apply and owner-edit modes, so
     * `saveEdit` falls back to the pending text whenever a box is missing.
     */
    private var nameField: EditBox? = null
    private var iconField: EditBox? = null
    private var commandField: EditBox? = null
    private var cooldownField: EditBox? = null
    /**
     * Mode toggle buttons. Clicking one changes `editDraft.mode` in place and refreshes visibility
     * through `applyEditModeUi` without rebuilding.
     */
    private var modeCoordsButton: NineSliceButton? = null
    private var modeCommandButton: NineSliceButton? = null
    /**
     * Save and cancel buttons shared by every dialog; each dialog's rebuild overwrites them, and
     * `tick` re-enables save after a timeout.
     */
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null
    /**
     * True once the draft holds a real position. Editing a coordinate entry starts true, so its
     * stored position can be kept; new dialogs start false, so `saveEdit` rejects coordinate mode
     * until a capture is made.
     */
    private var captureReady = false

    // the chosen icon image awaiting save
    private var chosenIconBytes: ByteArray? = null
    /**
     * Preview texture registered for `chosenIconBytes`. Its pixel size is kept so `drawIconRow`
     * can keep the aspect ratio when fitting it into the button.
     */
    private var chosenIconTexture: ResourceLocation? = null
    private var chosenIconTexW = 0
    private var chosenIconTexH = 0
    // masked previews for teleport-button icons; destroyed by destroyMaskedIcons()
    private class MaskedIcon(val id: ResourceLocation, val texture: DynamicTexture)
    /**
     * Masked icon textures keyed by source texture id and button size. A resize changes `btn`, so
     * `init` destroys them all and they are rebuilt lazily at the new size.
     */
    private val maskedIcons = HashMap<Pair<String, Int>, MaskedIcon>()
    /**
     * Cached 40×40 interior mask. `interiorMaskFailed` stops further loading attempts after one
     * failure for the life of this screen.
     */
    private var interiorMask: BooleanArray? = null
    private var interiorMaskFailed = false

    // ---- tab maintenance dialog: add ----
    private var tabAddOpen = false
    /**
     * Text box of the add-tab dialog; `init` copies its value into `pendingTabNameText` before a
     * rebuild.
     */
    private var tabNameField: EditBox? = null
    /**
     * Add-tab name kept across widget rebuilds; the field's responder updates it on every change.
     */
    private var pendingTabNameText = ""
    /**
     * Rectangle of the "+" tab button, zeroed each frame when it is not drawn, so a width of 0
     * means it cannot be clicked.
     */
    private var addTabRect = IntArray(4)

    // ---- tab maintenance dialog: edit ----
    private var tabEditOpen = false
    /**
     * Tab being edited in the tab-edit dialog; `onSaveResult` uses it to clear the selection when
     * that tab is deleted.
     */
    private var editingTabId: String? = null
    /**
     * Name text of the tab-edit dialog, kept up to date by the field responder so rebuilds keep
     * it.
     */
    private var tabEditNameText = ""
    private var tabEditNameField: EditBox? = null
    /**
     * Delete button of the tab-edit dialog; it is not created for the built-in dimensions tab.
     */
    private var tabDeleteButton: NineSliceButton? = null
    /**
     * Marks that the outstanding request is a delete rather than a rename, so a successful reply
     * can clear the selection if the deleted tab was selected.
     */
    private var pendingTabDelete = false
    // dimensions disabled for the tab being edited
    private val tabEditDisabledDims = mutableSetOf<String>()
    /**
     * Whether the dimension picker list is open, and the index of its first visible world id.
     */
    private var dimEditListOpen = false
    private var dimEditScroll = 0
    /**
     * Button that opens the dimension picker; its label shows how many dimensions are disabled and
     * is updated in place on each toggle.
     */
    private var dimEditButton: NineSliceButton? = null
    /**
     * The picker's row widgets, kept separately so `rebuildDimEditList` can swap only them.
     */
    private val dimEditListButtons = mutableListOf<NineSliceButton>()

    // ---- teleport applications ----
    private var appsOpen = false
    /**
     * Selected sub-tab of the applications list, "new" or "edit"; it is compared with each
     * application's `kind` to filter the rows.
     */
    private var appsTab = "new"
    /**
     * Sub-tab hit rectangles rebuilt by `renderApplicationsDialog` each frame and read by
     * `mouseClicked`.
     */
    private val appsTabRects = mutableListOf<Pair<String, IntArray>>()
    /**
     * Index of the first visible application row. Rendering clamps it to between 0 and the
     * filtered count minus the seven visible rows.
     */
    private var appsScroll = 0
    /**
     * Time of the last applications request; `tick` waits at least 2 s after it before asking
     * again while the list is not loaded.
     */
    private var lastAppsRequestAt = 0L
    /**
     * Filled while the rows are drawn, so clicks hit the "Review" buttons from the most recent
     * frame.
     */
    private val appRowButtons = mutableListOf<Pair<String, IntArray>>() // appId, rect
    // review dialog
    private var reviewOpen = false
    /**
     * Application shown in the review dialog. When it is no longer listed, `tick` closes the
     * dialog and `renderReviewDialog` draws nothing.
     */
    private var reviewAppId: String? = null

    // field values carried over when the widgets are rebuilt
    private var pendingNameText = ""
    /**
     * Same carry-over as the name: each field's responder writes here, and `saveEdit` reads these
     * when the matching widget does not exist.
     */
    private var pendingIconText = ""
    private var pendingCommandText = ""
    private var pendingCooldownText = ""

    // server sync
    private var saving = false
    /**
     * Time the pending save was sent; if no result arrives within 3000 ms, `tick` clears `saving`
     * and re-enables the buttons.
     */
    private var saveStartedAt = 0L
    /**
     * Makes the permission, data and icon-retry requests in `init` run only once per screen
     * instance, not on every resize.
     */
    private var requestedThisSession = false
    /**
     * When the first data request was sent. If the cache is still not loaded 5 s later,
     * `drawContent` shows the "server unsupported" message instead of "loading".
     */
    private var loadStartedAt = 0L
    /**
     * Time of the last data request; `tick` resends every 2 s until the cache reports it is
     * loaded.
     */
    private var lastDataRequestAt = 0L
    /**
     * Icon files already requested. Nothing is ever removed, so each file is requested at most
     * once per screen instance.
     */
    private val requestedIcons = mutableSetOf<String>()

    // default icon fallback caches
    private val defaultTexExists = mutableMapOf<String, Boolean>()
    /**
     * Per-entry item stacks for the last-resort icon, created once and reused every frame.
     */
    private val defaultStacks = mutableMapOf<String, ItemStack>()
    /**
     * Entry ids that have already logged the item-fallback warning, so each id logs once per
     * screen instance.
     */
    private val warnedIconFallback = mutableSetOf<String>()
    // endregion

    // region Edit 对话框
    private data class EditDraft(
        val entryId: String,
        val label: Component,
        var mode: Int,
        var dimension: String,
        var x: Double,
        var y: Double,
        var z: Double,
        var yaw: Float,
        var pitch: Float,
    )

    /**
     * Runs when the screen opens, when it returns from the icon picker or crop screen, and on
     * every resize, so it must rebuild whichever dialog is open with the new geometry.
     */
    override fun init() {
        super.init()
        // keep in-progress dialog values across re-init: flush the current field values,
        // then rebuild the widgets with the new layout.
        destroyMaskedIcons()
        // `removed()` releases the preview while the picker screens are shown; this rebuilds it
        // from `chosenIconBytes` when the screen comes back.
        ensureChosenIconPreview()
        // The widgets are about to be cleared, so their current text is copied into the pending
        // fields that the rebuild functions read back.
        if (editDialogOpen()) {
            nameField?.let { pendingNameText = it.value }
            iconField?.let { pendingIconText = it.value }
            commandField?.let { pendingCommandText = it.value }
            cooldownField?.let { pendingCooldownText = it.value }
        }
        if (tabAddOpen) tabNameField?.let { pendingTabNameText = it.value }
        if (tabEditOpen) tabEditNameField?.let { tabEditNameText = it.value }
        // Clearing also drops the dropdown and dimension-list buttons; the lists are rebuilt later
        // from their own state flags.
        clearWidgets()
        setFocused(null)
        // drop references to the removed widgets; the rebuild* calls below recreate them
        nameField = null; iconField = null; commandField = null; modeCoordsButton = null; modeCommandButton = null
        saveButton = null; cancelButton = null; cooldownField = null
        tabNameField = null; tabEditNameField = null; tabDeleteButton = null
        // Main-view geometry depends on `width` and `height`, which have just changed.
        layout()
        // Called for its side effect: when there is no valid selection it selects the first tab,
        // so the first frame already has a current tab.
        currentTab()
        // Each rebuild begins with `clearWidgets()`, so if more than one flag were set, only the
        // widgets of the last rebuild called would remain.
        if (editDialogOpen()) rebuildEditWidgets()
        if (tabAddOpen) rebuildTabAddWidgets()
        if (tabEditOpen) rebuildTabEditWidgets()
        if (reviewOpen) rebuildReviewWidgets()
        // One-time startup requests: permissions for `canEdit()`, fresh teleport data, and a new
        // attempt at icons that failed before.
        if (!requestedThisSession) {
            requestedThisSession = true
            loadStartedAt = System.currentTimeMillis()
            lastDataRequestAt = loadStartedAt
            sendToServer(RequestPermissionSnapshotPayload())
            // request fresh data once per screen session
            TeleportDataCache.requestRefresh()
            // retry icons that failed to build earlier
            TeleportIconTextures.retryFailed()
        }
    }

    /**
     * Runs every client tick and drives the time-based parts: the save timeout, the data and
     * application retries, closing a stale review, paging to a newly added entry, and icon
     * requests.
     */
    override fun tick() {
        super.tick()
        val now = System.currentTimeMillis()
        // For example, if a save is sent at t = 0 and no reply arrives, at the first tick after t
        // = 3000 ms the buttons become clickable again and a red timeout message is shown.
        if (saving && now - saveStartedAt > 3000L) {
            saving = false
            saveButton?.active = true
            tabDeleteButton?.active = true
            // Only the edit-dialog and tab-dialog buttons are re-enabled; the dialog itself stays
            // open with its input intact.
            red("cobblemarket.teleport.save_timeout")
        }
        // re-request the data every 2s until it has loaded
        if (!TeleportDataCache.loaded && now - lastDataRequestAt >= 2_000L) {
            lastDataRequestAt = now
            TeleportDataCache.requestRefresh()
        }
        // poll the applications while their view is open until they have loaded
        if (appsOpen && !TeleportDataCache.applicationsLoaded &&
            now - lastAppsRequestAt >= 2000L
        ) {
            lastAppsRequestAt = now
            TeleportDataCache.requestApplications()
        }
        // close the review dialog once its application is no longer listed
        if (reviewOpen && TeleportDataCache.applications.none { it.id == reviewAppId }) {
            closeReviewDialog()
        }
        // jump to the page that holds the entry waiting for focus
        pendingFocusEntryId?.let { id ->
            val index = allEntries().indexOfFirst { it.id == id }
            // Only the current tab is searched, so the id stays pending until it appears there.
            // For example, index 7 gives page 7 / 3 = 2, which shows entries 6–8.
            if (index >= 0) {
                page = index / PAGE_SIZE
                pendingFocusEntryId = null
            }
        }
        // Called every tick; each call sends at most one batch of eight file names, so a large
        // backlog is spread over several ticks.
        ensureIconsRequested()
    }

    /**
     * True for add, apply, admin edit and owner edit; all four share one dialog layout and the
     * same input handling.
     */
    private fun editDialogOpen(): Boolean = adding || applying || editEntryId != null

    /**
     * With nothing drawn here, the world stays visible behind the main view, and each dialog dims
     * the screen itself with `drawScreenDimMask`.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // no dim, no blur
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Returns an empty list when there are no tabs yet or when the tab is disabled in the player's
     * current dimension; paging, drawing and hit testing all go through this list.
     */
    private fun allEntries(): List<TeleportEntry> {
        val tab = currentTab() ?: return emptyList()
        // a tab that disables the current dimension shows no entries at all
        if (tabDisabledHere(tab)) return emptyList()
        return tab.entries
    }

    /**
     * Compares the player's current dimension id (such as "minecraft:the_nether") with the tab's
     * disabled list; with no player or level it reports the tab as enabled.
     */
    private fun tabDisabledHere(tab: TeleportTab): Boolean {
        if (tab.disabledDimensions.isEmpty()) return false
        val dim = minecraft?.player?.level()?.dimension()?.location()?.toString() ?: return false
        return tab.disabledDimensions.contains(dim)
    }

    // paged list of the current tab's entries (3 per page)
    private fun pageCount(): Int = ((allEntries().size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
    /**
     * The page is clamped first, so a tab switch or deleted entries never leave it past the end.
     * With 7 entries, `pageCount()` is (7 + 2) / 3 = 3, and page 2 shows only entry 6; with 0
     * entries the count is still 1, so the page becomes 0.
     */
    private fun pageEntries(): List<TeleportEntry> {
        page = page.coerceIn(0, pageCount() - 1)
        val all = allEntries()
        return all.drop(page * PAGE_SIZE).take(PAGE_SIZE)
    }

    /**
     * Fits the main dialog into the screen and sizes the entry buttons. For example, on a 400×300
     * screen: `dialogW` = 392, `availableW` = 364, `maxBtnW` = (364 − 32 − 52) / 3 = 93, `maxBtnH`
     * = 232 − 68 − 28 = 136, so `btn` = 93, `btnGap` = 11, and the 301 px row starts 45 px into
     * the dialog.
     */
    private fun layout() {
        dialogW = DIALOG_W.coerceAtMost(width - 8).coerceAtLeast(240)
        dialogH = DIALOG_H.coerceAtMost(height - 8).coerceAtLeast(160)
        dialogX = (width - dialogW) / 2
        dialogY = (height - dialogH) / 2

        // design size, shrunk when the dialog is too small for three buttons plus gaps and pagers
        val availableW = dialogW - PAD * 2
        // The width budget subtracts two design gaps and a 22 px arrow plus 4 px spacing on each
        // side, so the side pager still fits beside three buttons.
        val maxBtnW = (availableW - BUTTON_GAP_DESIGN * 2 - (PAGER_ARROW + PAGER_GAP) * 2) / 3
        val maxBtnH = dialogH - BUTTON_TOP - 28
        // Never below 32 px, even if that makes the row overflow a very small dialog.
        btn = minOf(BUTTON_DESIGN, maxBtnW, maxBtnH).coerceAtLeast(32)
        // The gap is one eighth of the button, kept between 4 and 16; at the 128 px design size it
        // is 16.
        btnGap = (btn / 8).coerceIn(4, 16)
        val totalW = btn * 3 + btnGap * 2
        buttonsX = dialogX + (dialogW - totalW) / 2
        buttonsY = dialogY + BUTTON_TOP

        tabRowY = dialogY + TAB_ROW_Y
        hintY = dialogY + dialogH - 24
    }

    /**
     * Every admin-only control (tab editing, the add and applications buttons, full entry editing)
     * checks this permission node through the client-side cache.
     */
    private fun canEdit(): Boolean = ClientPermissionCache.has("cobblemarket.admin.teleport")

    /**
     * Back button rectangle: 50×16, 14 px from the dialog's right edge and 8 px from its top. The
     * same function feeds both drawing and hit testing.
     */
    private fun backButtonRect(): IntArray = intArrayOf(dialogX + dialogW - 14 - 50, dialogY + 8, 50, 16)

    // 标题栏按钮：添加(OP) + 申请列表(OP) + 申请
    private fun titleTextButtonWidth(key: String): Int = max(46, font.width(Component.translatable(key)) + 12)

    /**
     * Builds the title-bar controls from left to right, starting 14 px into the dialog. Admins get
     * a 20 px add icon and the applications button; everyone gets the apply button. Text buttons
     * are at least 46 px wide. Drawing, tooltips and clicks all read this one list, so they always
     * agree.
     */
    private fun titleBarButtons(): List<Pair<String, IntArray>> {
        val buttons = mutableListOf<Pair<String, IntArray>>()
        var x = dialogX + 14
        val y = dialogY + 6
        if (canEdit()) {
            buttons.add("add" to intArrayOf(x, y, 20, 20))
            x += 20 + 4
            val listW = titleTextButtonWidth("cobblemarket.teleport.apply_list")
            buttons.add("applications" to intArrayOf(x, y, listW, 20))
            x += listW + 4
        }
        val applyW = titleTextButtonWidth("cobblemarket.teleport.apply")
        buttons.add("apply" to intArrayOf(x, y, applyW, 20))
        return buttons
    }

    /**
     * Any kind other than "add" or "applications" is labelled as the apply button, matching the
     * `else` branch in `mouseClicked`.
     */
    private fun titleBarLabel(kind: String): Component = when (kind) {
        "add" -> Component.translatable("cobblemarket.teleport.add")
        "applications" -> Component.translatable("cobblemarket.teleport.apply_list")
        else -> Component.translatable("cobblemarket.teleport.apply")
    }

    /**
     * Draws only the topmost view, checked in the same order as `mouseClicked`. Dialogs return
     * early, so the main view is not drawn beneath them.
     */
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        IconRegistry.beginFrame(mouseX, mouseY)
        if (editDialogOpen()) {
            renderEditDialog(context, mouseX, mouseY)
            return
        }
        if (tabAddOpen) {
            renderTabAddDialog(context, mouseX, mouseY)
            return
        }
        if (tabEditOpen) {
            renderTabEditDialog(context, mouseX, mouseY)
            return
        }
        if (reviewOpen) {
            // The list behind the review dialog gets a mouse position off the screen, so none of
            // its rows or buttons look hovered.
            renderApplicationsDialog(context, -100, -100) // 背景不悬停
            renderReviewDialog(context, mouseX, mouseY)
            return
        }
        if (appsOpen) {
            renderApplicationsDialog(context, mouseX, mouseY)
            return
        }

        // Main view draw order: background, title, divider, title buttons, tabs, entry row,
        // footer; tooltips come last and are raised to z = 400 by `drawTip`.
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)

        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.title").withStyle(ChatFormatting.GOLD),
            dialogX + dialogW / 2,
            dialogY + 8,
            0xFFFFFF
        )
        context.fill(dialogX + 14, dialogY + 32, dialogX + dialogW - 14, dialogY + 32 + 1, 0xFF888888.toInt())

        drawTitleButtons(context, mouseX, mouseY)
        drawTabs(context, mouseX, mouseY)
        drawContent(context, mouseX, mouseY)
        drawFooter(context, mouseX, mouseY)

        // 悬停提示
        for (b in titleBarButtons()) {
            // Only the icon-only add button gets a tooltip, because the text buttons already show
            // their labels.
            if (b.first == "add" && inRect(b.second, mouseX.toDouble(), mouseY.toDouble())) {
                drawTip(context, titleBarLabel(b.first), mouseX, mouseY)
            }
        }
        if (addTabRect[2] > 0 && inRect(addTabRect, mouseX.toDouble(), mouseY.toDouble())) {
            drawTip(context, Component.translatable("cobblemarket.teleport.add_tab"), mouseX, mouseY)
        }
        // The right-click hint is shown only to admins, and only once even if tab rectangles were
        // to overlap.
        if (canEdit()) {
            for ((r, _) in tabRects) {
                if (inRect(r, mouseX.toDouble(), mouseY.toDouble())) {
                    drawTip(context, Component.translatable("cobblemarket.teleport.right_click_edit_tab"), mouseX, mouseY)
                    break
                }
            }
        }
        if (inRect(backButtonRect(), mouseX.toDouble(), mouseY.toDouble())) {
            drawTip(context, Component.translatable("cobblemarket.gui.back"), mouseX, mouseY)
        }

        // 条目悬停提示
        val hovered = pageEntries().withIndex().firstOrNull { (i, _) -> entryButtonAt(i, mouseX.toDouble(), mouseY.toDouble()) }?.value
        // Uses the same hit area as clicks, including the 10 px lift region, so the tooltip
        // follows the raised button.
        if (hovered != null) drawEntryTooltip(context, hovered, mouseX, mouseY)
    }

    /**
     * The add button is drawn as a bare 20 px icon; the other kinds use the text-button frame and
     * are never shown as selected.
     */
    private fun drawTitleButtons(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        for ((kind, rect) in titleBarButtons()) {
            if (kind == "add") {
                drawTextureScaled(context, QUICK_ADD_ICON, 48, rect[0], rect[1], rect[2]) // 添加按钮
            } else {
                drawTextButton(context, rect, titleBarLabel(kind), inRect(rect, mouseX.toDouble(), mouseY.toDouble()), selected = false)
            }
        }
        drawBackButton(context, mouseX, mouseY)
    }

    /**
     * Draws a square `texSize` texture scaled to `size` pixels; for example, a 48 px icon drawn at
     * 20 px uses a scale of 20/48 ≈ 0.417. The pose push/pop keeps the scale from leaking into
     * later draws. A zero size draws nothing.
     */
    private fun drawTextureScaled(context: GuiGraphics, tex: ResourceLocation, texSize: Int, x: Int, y: Int, size: Int) {
        if (texSize <= 0 || size <= 0) return
        val s = size.toFloat() / texSize.toFloat()
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(s, s, 1f)
        context.blit(tex, 0, 0, 0f, 0f, texSize, texSize, texSize, texSize)
        context.pose().popPose()
    }

    /**
     * Frame state 2 = selected, 1 = hovered, 0 = normal, with selection taking precedence. The
     * label is centred vertically for 8 px glyphs, so a 20 px button puts the text 6 px down.
     */
    private fun drawTextButton(context: GuiGraphics, rect: IntArray, label: Component, hovered: Boolean, selected: Boolean) {
        val state = when {
            selected -> 2
            hovered -> 1
            else -> 0
        }
        val baseV = 120
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, baseV)
        context.drawCenteredString(font, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2, 0xFFFFFF)
    }

    /**
     * The main view uses the default rectangle; the applications dialog passes its own. The 48 px
     * back icon is scaled to 12 px and centred in the frame.
     */
    private fun drawBackButton(context: GuiGraphics, mouseX: Int, mouseY: Int, rect: IntArray = backButtonRect()) {
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        val state = if (hovered) 1 else 0
        val baseV = 120
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, baseV)

        val iconSize = 12
        val s = iconSize.toFloat() / 48f
        context.pose().pushPose()
        context.pose().translate((rect[0] + (rect[2] - iconSize) / 2).toDouble(), (rect[1] + (rect[3] - iconSize) / 2).toDouble(), 0.0)
        context.pose().scale(s, s, 1f)
        context.blit(BACK_ICON, 0, 0, 0f, 0f, 48, 48, 48, 48)
        context.pose().popPose()
    }

    /**
     * Falls back to the first tab and stores its id when the selection is missing or was deleted,
     * so later calls and saves agree. Returns null only while there are no tabs.
     */
    private fun currentTab(): TeleportTab? {
        val tabs = TeleportDataCache.tabs
        return tabs.firstOrNull { it.id == selectedTabId } ?: tabs.firstOrNull()?.also { selectedTabId = it.id }
    }

    /**
     * Custom tabs show their stored name; a blank name uses a translation key built from the tab
     * id.
     */
    private fun tabLabel(tab: TeleportTab): Component {
        return if (tab.name.isNotBlank()) Component.literal(tab.name) else Component.translatable("cobblemarket.teleport.tab.${tab.id}")
    }

    /**
     * Packs the tab widths [items] greedily, in order, into pages no wider than [available] (4 px between
     * neighbours); each page lists indices into [items], and a tab wider than a page gets a page of its own.
     */
    private fun drawTabsPack(items: List<Int>, available: Int): List<List<Int>> {
        // For example, with 200 px available and widths [60, 80, 70]: 60 starts page 0; 60 + 4 +
        // 80 = 144 fits; 144 + 4 + 70 = 218 does not, so the result is [[0, 1], [2]].
        val pages = mutableListOf<MutableList<Int>>()
        var used = 0
        for ((i, w) in items.withIndex()) {
            val page = pages.lastOrNull()
            if (page != null && used + 4 + w <= available) {
                page += i; used += 4 + w
            } else {
                pages += mutableListOf(i); used = w
            }
        }
        return pages
    }

    /**
     * Lays out and draws the tab strip, paging it when the tabs do not fit, and records rectangles
     * for `mouseClicked`. Every rectangle is reset at the start, so controls not drawn this frame
     * cannot be clicked.
     */
    private fun drawTabs(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        tabRects.clear()
        addTabRect = intArrayOf(0, 0, 0, 0)
        tabPagerPrevRect = intArrayOf(0, 0, 0, 0)
        tabPagerNextRect = intArrayOf(0, 0, 0, 0)
        val tabs = TeleportDataCache.tabs
        if (tabs.isEmpty()) return
        val current = currentTab()
        val selected = current?.id
        val labels = tabs.map { tabLabel(it) }
        // The "+" button appears only for admins with fewer than 8 tabs. It is added as a final 20
        // px item, so its index equals `tabs.size`.
        val showAddTab = canEdit() && tabs.size < 8
        val fullAvailable = dialogW - 28
        val pagerBtnW = 20
        val pagerReserve = 48 // 两端各预留箭头宽 + 间距

        // 单个页签的最大宽度
        val maxItemW = (fullAvailable - pagerReserve).coerceAtLeast(24)

        // 标签宽度自适应，过长则截断
        val items = labels.map { (font.width(it) + 16).coerceIn(60, maxItemW) } + (if (showAddTab) listOf(20) else emptyList())
        // Packs once at full width. If that takes more than one page, it packs again with 48 px
        // reserved for the arrows, which can change the split. For example, with `dialogW` = 480,
        // the first pass uses 452 px and the second 404 px. Label widths are text width + 16,
        // clamped to 60..404.
        var pages = drawTabsPack(items, fullAvailable)
        val paginated = pages.size > 1
        // 只有需要翻页时才预留两侧箭头空间
        val pack = if (paginated) (fullAvailable - pagerReserve).coerceAtLeast(20) else fullAvailable
        if (paginated) pages = drawTabsPack(items, pack)

        tabPageCount = pages.size
        // A shrinking tab list can leave the page past the end, so it is clamped before
        // `pages[tabPage]` is read.
        tabPage = tabPage.coerceIn(0, tabPageCount - 1)

        // 仅在“切换到新页签”时自动跳页，避免与翻页箭头冲突
        val index = tabs.indexOfFirst { it.id == selected }
        // Jumps only when the selection differs from the last one jumped to. After a new tab is
        // selected, the strip moves once to the page that holds it, and the arrows then work
        // freely.
        if (selected != null && index >= 0 && selected != lastAutoJumpTabId) {
            pages.indexOfFirst { index in it }.takeIf { it >= 0 }?.let { tabPage = it }
            lastAutoJumpTabId = selected
        }

        // 上一页/下一页箭头：固定两端
        if (paginated) {
            val pagerY = tabRowY
            val prevX = dialogX + 14
            val nextX = dialogX + dialogW - 14 - pagerBtnW
            tabPagerPrevRect = intArrayOf(prevX, pagerY, pagerBtnW, 20)
            tabPagerNextRect = intArrayOf(nextX, pagerY, pagerBtnW, 20)
            drawPagerArrow(context, tabPagerPrevRect, PREV_ICON, tabPage > 0, mouseX, mouseY)
            drawPagerArrow(context, tabPagerNextRect, NEXT_ICON, tabPage < tabPageCount - 1, mouseX, mouseY)
        }

        // `pages` is not empty here, because the tab list is not empty and `tabPage` was just
        // clamped.
        val pageItems = pages[tabPage]
        val totalW = pageItems.sumOf { items[it] } + 4 * (pageItems.size - 1).coerceAtLeast(0)
        // 左侧箭头宽(20) + 间距(4)
        val reserve = if (paginated) 24 else 0
        // Centres this page's tabs inside the packing width and shifts them right by 24 px for the
        // left arrow. For example, with `pack` = 404 and a page 200 px wide, the tabs start 102 px
        // in (plus 24 when paged).
        val startX = dialogX + 14 + reserve + ((pack - totalW) / 2).coerceAtLeast(0)

        var x = startX
        for (i in pageItems) {
            // An index of `tabs.size` or more can only be the "+" item appended to `items`.
            if (i < tabs.size) {
                val tab = tabs[i]
                val w = items[i]
                val rect = intArrayOf(x, tabRowY, w, 20)
                tabRects.add(rect to tab.id)
                val h = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
                val active = tab.id == selected
                val state = if (active) 2 else if (h) 1 else 0
                drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, 120)
                val txt = labels[i].string
                // Truncates the label to the tab width minus 12 px so the text stays inside the
                // frame's borders.
                val shown = TextUtil.truncateString(txt, w - 12)
                context.drawCenteredString(
                    font,
                    Component.literal(shown),
                    rect[0] + rect[2] / 2,
                    rect[1] + 6,
                    if (active) 0xFFD700 else 0xFFFFFF
                )
            } else {
                addTabRect = intArrayOf(x, tabRowY, 20, 20)
                drawTextureScaled(context, QUICK_ADD_ICON, 48, x, tabRowY, 20) // 页签加号按钮
            }
            // Every item, the "+" included, advances by its own width plus the same 4 px gap used
            // when packing.
            x += items[i] + 4
        }
    }


    /**
     * Slot positions within the current page. With `btn` = 128 and `btnGap` = 16, slots 0, 1 and 2
     * start at `buttonsX` + 0, 144 and 288.
     */
    private fun entryButtonOrigin(index: Int): Pair<Int, Int> {
        val x = buttonsX + index * (btn + btnGap)
        val y = buttonsY
        return x to y
    }

    /**
     * The hit area runs from 10 px above the button to its bottom edge, covering it both at rest
     * and when lifted, so the hover does not flicker as the button rises under the cursor.
     */
    private fun entryButtonAt(index: Int, mouseX: Double, mouseY: Double): Boolean {
        val (x, y) = entryButtonOrigin(index)
        return mouseX >= x && mouseX < x + btn && mouseY >= y - 10 && mouseY < y + btn
    }

    /**
     * When the page is empty, a status line is shown instead, chosen in this order: more than 5 s
     * without data means the server does not answer, then still loading, then tab disabled in this
     * dimension, and otherwise an empty tab.
     */
    private fun drawContent(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val entries = pageEntries()
        if (entries.isEmpty()) {
            val tab = currentTab()
            val message = when {
                !TeleportDataCache.loaded && System.currentTimeMillis() - loadStartedAt > 5000L ->
                    Component.translatable("cobblemarket.teleport.server_unsupported")
                !TeleportDataCache.loaded -> Component.translatable("cobblemarket.teleport.loading")
                tab != null && tabDisabledHere(tab) ->
                    Component.translatable("cobblemarket.teleport.tab_disabled_dimension")
                else -> Component.translatable("cobblemarket.teleport.empty")
            }
            context.drawCenteredString(
                font,
                message,
                dialogX + dialogW / 2,
                buttonsY + btn / 2 - 4,
                0xAAAAAA,
            )
            return
        }
        entries.forEachIndexed { index, entry ->
            drawEntryButton(context, entry, index, mouseX, mouseY)
        }
        // The side pager is drawn only when there are entries; `drawSidePager` also zeroes the
        // arrows when there is a single page.
        drawSidePager(context, mouseX, mouseY)
    }

    // ------------------------------------------------------------------
    // 单个传送点按钮：九宫格背景 + 图标；悬停时整体上移。
    // ------------------------------------------------------------------

    private fun drawEntryButton(
        context: GuiGraphics,
        entry: TeleportEntry,
        index: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        // Hovered buttons are drawn 10 px higher, matching the hit area in `entryButtonAt`.
        val (x, baseY) = entryButtonOrigin(index)
        val hovered = entryButtonAt(index, mouseX.toDouble(), mouseY.toDouble())
        val y = if (hovered) baseY - 10 else baseY
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, btn, btn, 0, 40)
        // The masked texture is preferred, because it clips the icon to the frame's inner shape.
        // When it is unavailable, the icon is drawn plainly, inset by 6 px on every side.
        val masked = maskedIconFor(entry, btn)
        if (masked != null) {
            // 已按内部遮罩处理透明区
            context.blit(masked, x, y, 0f, 0f, btn, btn, btn, btn)
        } else {
            val inset = 6
            drawEntryIcon(context, entry, x + inset, y + inset, btn - inset * 2)
        }
    }


    /**
     * A blank stored name falls back to a translation key built from the entry id, which is how
     * the built-in entries get localised names.
     */
    private fun entryName(entry: TeleportEntry): Component =
        if (entry.name.isNotBlank()) Component.literal(entry.name) else Component.translatable(
            "cobblemarket.teleport.entry.${entry.id}",
        )

    /** 图标：①iconFile 贴图；②各 id / 维度默认贴图；③通用 location 贴图；④物品图标兜底。 */
    private fun drawEntryIcon(
        context: GuiGraphics,
        entry: TeleportEntry,
        areaX: Int,
        areaY: Int,
        area: Int,
    ) {
        if (entry.iconFile.isNotBlank()) {
            // Returns null until the server has sent the image; the defaults are drawn meanwhile,
            // and `ensureIconsRequested` fetches it.
            TeleportIconTextures.get(entry.iconFile)?.let { tex ->
                drawTextureFit(context, tex.id, tex.width, tex.height, areaX, areaY, area)
                return
            }
        }
        // The id-based default (keys "overworld", "nether", "end") is tried first; coordinate
        // entries then try a picture chosen by their stored dimension id.
        val defaultTex = DEFAULT_ICON_TEX[entry.id]
            ?: if (entry.mode == TeleportModes.COORDS) DEFAULT_ICON_TEX_BY_DIMENSION[entry.dimension] else null
        // The built-in dimension pictures are drawn as 256×256 textures.
        if (defaultTex != null && defaultTextureExists(defaultTex)) {
            drawTextureFit(context, defaultTex, 256, 256, areaX, areaY, area)
            return
        }
        // 非内置默认 id 再试通用 location.png 贴图
        if (entry.id !in DEFAULT_ENTRY_IDS) {
            // Built-in entry ids skip the generic location icon and go straight to their item
            // icon.
            if (defaultTextureExists(GENERIC_ICON)) {
                drawTextureFit(context, GENERIC_ICON, 48, 48, areaX, areaY, area)
                return
            }
        }
        // `add` is true only the first time an id is seen, so each entry logs this warning once
        // per screen instance.
        if (warnedIconFallback.add(entry.id)) {
            CobbleMarket.LOGGER.warn(
                "Teleport icon fallback to item for entry id={} name={} mode={} dim={} iconFile={} (defaultTexExists dims={})",
                entry.id,
                entry.name,
                entry.mode,
                entry.dimension,
                entry.iconFile,
                DEFAULT_ICON_TEX_BY_DIMENSION.keys.joinToString { dim ->
                    "$dim=${defaultTextureExists(DEFAULT_ICON_TEX_BY_DIMENSION.getValue(dim))}"
                },
            )
        }
        // Built-in ids map to a block item; any other id shows a compass. The 16 px item is scaled
        // to the area, so an area of 116 px gives 7.25×.
        val stack = defaultStacks.getOrPut(entry.id) { ItemStack(DEFAULT_ICON_ITEM[entry.id] ?: Items.COMPASS) }
        val scale = area / 16.0f
        context.pose().pushPose()
        context.pose().translate(areaX.toDouble(), areaY.toDouble(), 0.0)
        context.pose().scale(scale, scale, 1.0f)
        context.renderItem(stack, 0, 0)
        context.pose().popPose()
    }

    /** 加载 40×40 内部遮罩；结果缓存，失败后降级为直接绘制。 */
    private fun loadInteriorMask(): BooleanArray? {
        // Returns the cached mask; after one failure it returns null at once, and callers fall
        // back to unmasked drawing.
        interiorMask?.let { return it }
        if (interiorMaskFailed) return null
        val mc = minecraft ?: return null
        // A missing resource makes `orElseThrow` throw, which `runCatching` turns into null.
        val img = runCatching {
            mc.resourceManager.getResource(DIALOG_BACKGROUND_INNER_MASK).orElseThrow().open().use {
                NativeImage.read(it)
            }
        }.getOrNull()
        if (img == null) {
            interiorMaskFailed = true
            return null
        }
        // Stores only coverage: a cell is true when the top 8 bits of the packed pixel, its alpha,
        // are above zero. Cells are indexed y × 40 + x.
        val arr = BooleanArray(40 * 40)
        try {
            for (y in 0 until 40) for (x in 0 until 40) {
                arr[y * 40 + x] = (img.getPixelRGBA(x, y) ushr 24 and 0xFF) > 0
            }
        } finally {
            // `NativeImage` holds native memory, so it is closed even if reading a pixel throws.
            img.close()
        }
        interiorMask = arr
        return arr
    }

    /** 按钮坐标 d∈[0,n) 映射到遮罩坐标 0..39：边框保持原样，内部中段拉伸。 */
    private fun maskCoord(d: Int, n: Int): Int {
        // Maps a button pixel to a mask pixel the way a nine-slice stretches: the 6 px border
        // keeps its size and the middle is scaled. For n = 128: d = 3 maps to 3, d = 125 to 37,
        // and d = 64 to 6 + 58 × 28 / 116 = 20.
        val b = 6 // 硬边框厚度
        return when {
            d < b -> d
            d >= n - b -> 40 - (n - d)
            else -> (b + (d - b) * (40 - 2 * b) / (n - 2 * b)).coerceIn(b, 40 - b - 1)
        }
    }

    /**
     * 把图标按 40×40 遮罩裁切后的 RGBA 贴图（与按钮同尺寸可直接叠放）。
     * 结果缓存；遮罩或图标缺失时返回 null，降级为直接缩放绘制。
     */
    private fun maskedIconFor(entry: TeleportEntry, n: Int): ResourceLocation? {
        // Picks the source in the same order as `drawEntryIcon`. `open` yields the image and
        // whether this code owns it: images held by `TeleportIconTextures` are not closed here,
        // but freshly read resource images are.
        var key: String?
        var open: (() -> Pair<NativeImage, Boolean>?)?
        run {
            if (entry.iconFile.isNotBlank()) {
                val tex = TeleportIconTextures.get(entry.iconFile)
                if (tex != null) {
                    key = tex.id.toString()
                    open = { tex.image to false }
                    return@run
                }
            }
            val defaultTex = DEFAULT_ICON_TEX[entry.id]
                ?: if (entry.mode == TeleportModes.COORDS) {
                    DEFAULT_ICON_TEX_BY_DIMENSION[entry.dimension]
                } else {
                    null
                }
            if (defaultTex != null && defaultTextureExists(defaultTex)) {
                key = defaultTex.toString()
                open = { loadIconResourceImage(defaultTex)?.let { it to true } }
                return@run
            }
            // 与 drawEntryIcon 一致：非内置默认可用 location.png 兜底
            if (entry.id !in DEFAULT_ENTRY_IDS && defaultTextureExists(GENERIC_ICON)) {
                key = GENERIC_ICON.toString()
                open = { loadIconResourceImage(GENERIC_ICON)?.let { it to true } }
                return@run
            }
            key = null
            open = null
        }
        // With no image source, null lets `drawEntryIcon` fall through to its item icon.
        val k = key ?: return null
        // The key includes the button size, so each size gets its own texture.
        val cacheKey = k to n
        maskedIcons[cacheKey]?.let { return it.id }
        val mask = loadInteriorMask() ?: return null
        val mc = minecraft ?: return null

        // Reading the resource can still fail here; a null result falls back to unmasked drawing,
        // and nothing is cached, so it is tried again next frame.
        val pair = open?.invoke() ?: return null
        val (src, owned) = pair
        val tw = src.width
        val th = src.height
        // A zero-sized source would divide by zero in the scale below, so it is rejected, and an
        // owned image is closed first.
        if (tw <= 0 || th <= 0) {
            if (owned) {
                src.close()
            }
            return null
        }
        // Allocated zero-filled (calloc), so every pixel the loop skips stays fully transparent.
        val img = NativeImage(n, n, true)
        try {
            // Fits and centres the source while keeping its aspect ratio. For example, 256×128
            // into n = 128 gives scale 0.5, a drawn size of 128×64 and `oy` = 32; pixel dy = 40
            // then samples source row (40 − 32) / 0.5 = 16.
            val scale = minOf(n / tw.toFloat(), n / th.toFloat())
            val dw = tw * scale
            val dh = th * scale
            val ox = (n - dw) / 2f
            val oy = (n - dh) / 2f
            for (dy in 0 until n) {
                val my = maskCoord(dy, n)
                for (dx in 0 until n) {
                    // Pixels outside the frame's interior are left transparent, so the frame's
                    // rounded edges show through.
                    if (!mask[my * 40 + maskCoord(dx, n)]) continue
                    val u = dx - ox
                    val v = dy - oy
                    if (u < 0 || v < 0 || u >= dw || v >= dh) continue
                    val sx = (u / scale).toInt().coerceIn(0, tw - 1)
                    val sy = (v / scale).toInt().coerceIn(0, th - 1)
                    val c = src.getPixelRGBA(sx, sy)
                    // Fully transparent source pixels are skipped, leaving the zero-filled
                    // destination as it is.
                    if ((c ushr 24) and 0xFF != 0) {
                        img.setPixelRGBA(dx, dy, c)
                    }
                }
            }
        } finally {
            if (owned) {
                src.close()
            }
        }
        // Each masked texture gets a fresh id, so cache entries never collide with other
        // registered textures.
        val id = PhotoTextureIds.next("teleport_icon_mask")
        val dyn = DynamicTexture(img)
        // If registration throws, the texture is closed here and null is returned, so this frame
        // falls back to unmasked drawing.
        return try {
            mc.textureManager.register(id, dyn)
            maskedIcons[cacheKey] = MaskedIcon(id, dyn)
            id
        } catch (e: Exception) {
            runCatching { dyn.close() }
            CobbleMarket.LOGGER.warn("Failed to register masked teleport icon: {}", e.message)
            null
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded; the caller becomes the owner
     * of any image it returns.
     */
    private fun loadIconResourceImage(tex: ResourceLocation): NativeImage? = runCatching {
        minecraft?.resourceManager?.getResource(tex)?.orElse(null)?.open()?.use { NativeImage.read(it) }
    }.getOrNull()

    /**
     * Releases every masked texture from the texture manager and empties the cache; called on each
     * `init` and from `removed()`.
     */
    private fun destroyMaskedIcons() {
        if (maskedIcons.isEmpty()) return
        val tm = minecraft?.textureManager
        for (entry in maskedIcons.values) {
            runCatching { tm?.release(entry.id) }
        }
        maskedIcons.clear()
    }

    // 只缓存存在的结果，缺失的贴图每次重新查询
    private fun defaultTextureExists(tex: ResourceLocation): Boolean {
        // A hit in the map is a cheap lookup; a miss repeats the resource lookup on every call, so
        // a pack added later is picked up.
        if (defaultTexExists[tex.toString()] == true) return true
        val exists =
            runCatching { minecraft?.resourceManager?.getResource(tex)?.isPresent ?: false }.getOrDefault(false)
        if (exists) {
            defaultTexExists[tex.toString()] = true
        }
        return exists
    }

    /**
     * Fits a `texW`×`texH` texture into a square area without distortion and centres it. For
     * example, 48×24 into 22 px gives scale 22/48 ≈ 0.458 and a 22×11 image offset 5.5 px down.
     */
    private fun drawTextureFit(
        context: GuiGraphics,
        tex: ResourceLocation,
        texW: Int,
        texH: Int,
        areaX: Int,
        areaY: Int,
        area: Int,
    ) {
        if (texW <= 0 || texH <= 0) return
        // 先提交已排队的绘制，再绘制图标
        context.flush()
        val scale = minOf(area / texW.toFloat(), area / texH.toFloat())
        val drawW = texW * scale
        val drawH = texH * scale
        val tx = areaX + (area - drawW) / 2f
        val ty = areaY + (area - drawH) / 2f
        context.pose().pushPose()
        context.pose().translate(tx.toDouble(), ty.toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        context.blit(tex, 0, 0, 0f, 0f, texW, texH, texW, texH)
        context.pose().popPose()
    }

    // ------------------------------------------------------------------
    // 底部提示
    // ------------------------------------------------------------------

    private fun drawFooter(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Admins see a hint key that also mentions their extra actions.
        val hint = Component.translatable(
            if (canEdit()) "cobblemarket.teleport.hint_admin" else "cobblemarket.teleport.hint",
        )
        context.drawCenteredString(font, hint, dialogX + dialogW / 2, hintY, 0xAAAAAA)
    }

    /** 翻页器箭头 22×22，居中于按钮两侧空隙；无翻页时置零隐藏。 */
    private fun drawSidePager(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // The zeroed rectangles keep stale arrows from catching clicks after the entry count drops
        // to one page.
        if (pageCount() <= 1) { pagerPrevRect = IntArray(4); pagerNextRect = IntArray(4); return }
        val s = 22
        // Each 22 px arrow sits in the middle of the free space on its side of the row. For
        // example, with the row 32 px in from the dialog edge, the left arrow starts at (32 − 22)
        // / 2 = 5 px.
        val cy = buttonsY + (btn - s) / 2
        val btnTotalW = btn * 3 + btnGap * 2
        val leftAvail = buttonsX - dialogX
        val rightAvail = (dialogX + dialogW) - (buttonsX + btnTotalW)
        pagerPrevRect = intArrayOf(dialogX + (leftAvail - s) / 2, cy, s, s)
        pagerNextRect = intArrayOf(buttonsX + btnTotalW + (rightAvail - s) / 2, cy, s, s)
        drawPagerArrow(context, pagerPrevRect, PREV_ICON, page > 0, mouseX, mouseY)
        drawPagerArrow(context, pagerNextRect, NEXT_ICON, page < pageCount() - 1, mouseX, mouseY)
    }

    /**
     * A disabled arrow never shows a hover state and is dimmed by a translucent black fill;
     * `mouseClicked` checks the page bounds separately before moving.
     */
    private fun drawPagerArrow(context: GuiGraphics, rect: IntArray, texture: ResourceLocation, enabled: Boolean, mouseX: Int, mouseY: Int) {
        val iconSize = 16
        val hovered = enabled && inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered) 1 else 0, 120)
        drawTextureScaled(
            context,
            texture,
            48,
            rect[0] + (rect[2] - iconSize) / 2,
            rect[1] + (rect[3] - iconSize) / 2,
            iconSize
        )
        if (!enabled) context.fill(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], 0x66000000)
    }

    /**
     * Scrolls whichever list is open under the cursor: applications 7 rows at a time, the
     * target-tab dropdown 4, and the dimension picker up to 4. A positive wheel amount scrolls up.
     * For example, 10 applications allow scroll positions 0 to 3.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (appsOpen && !reviewOpen && inRect(appsListRect(), mouseX, mouseY)) {
            val total = TeleportDataCache.applications.count { it.kind == appsTab }
            // When all rows fit, nothing is consumed, and the event goes on to the other checks
            // and finally to `super`.
            if (total > 7) { appsScroll = (appsScroll - verticalAmount.toInt()).coerceIn(0, total - 7); return true }
        }
        if ((applying || adding) && targetTabListOpen) {
            val tabs = TeleportDataCache.tabs
            if (tabs.size > 4 && inRect(targetTabListRect(), mouseX, mouseY)) {
                targetTabScroll = (targetTabScroll - verticalAmount.toInt()).coerceIn(0, tabs.size - 4)
                rebuildTargetTabList()
                return true
            }
        }
        // 维度下拉列表滚轮
        if (tabEditOpen && dimEditListOpen) {
            val visible = visibleDimRows()
            val total = TeleportDataCache.worldIds.size
            if (total > visible) {
                dimEditScroll = (dimEditScroll - verticalAmount.toInt()).coerceIn(0, total - visible)
                rebuildDimEditList()
                return true
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * Handles clicks for the topmost view only, in the same order as `render`. Each open dialog
     * consumes every click, so nothing reaches the main view beneath it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (editDialogOpen()) {
            // 目标传送门下拉展开时，左键点在下拉按钮和列表之外则收起下拉。
            if ((applying || adding) && targetTabListOpen && button == 0 &&
                        !(inRect(targetTabButtonRect(), mouseX, mouseY) || inRect(targetTabListRect(), mouseX, mouseY))
            ) {
                // This click only collapses the dropdown; it does not reach any widget underneath.
                targetTabListOpen = false
                targetTabScroll = 0
                rebuildTargetTabList()
                return true
            }
            // Every hit test is recorded before `super.mouseClicked`, because a widget callback
            // can change the state these tests depend on; for example, choosing an option closes
            // the dropdown.
            val nameInput = nameField?.isMouseOver(mouseX, mouseY) ?: false
            val iconInput = iconField?.isMouseOver(mouseX, mouseY) ?: false
            val commandInput = commandField?.isMouseOver(mouseX, mouseY) ?: false
            val cooldownInput = cooldownField?.isMouseOver(mouseX, mouseY) ?: false
            val clickedInput = nameInput || iconInput || commandInput || cooldownInput
            val editing = editDraft
            // 目标下拉展开时不处理捕获按钮的点击。
            val tabDropdownAtPress = (applying || adding) && targetTabListOpen
            // The capture button is not a widget, so it is tested by hand: only in coordinate
            // mode, and not while the dropdown may cover it.
            val clickedModeCaptureButton = editing?.mode == TeleportModes.COORDS && !tabDropdownAtPress && inRect(captureButtonRect(), mouseX, mouseY)
            val wasIconButton = inRect(iconButtonRect(), mouseX, mouseY)
            // 目标传送门下拉按钮（仅添加/应用模式）
            val clickedTabDropdownButton = (applying || adding) && button == 0 && inRect(targetTabButtonRect(), mouseX, mouseY)
            val clickedTabDropdownOption = (applying || adding) && targetTabListOpen && inRect(targetTabListRect(), mouseX, mouseY)
            // Passes the click to the widgets: text boxes, mode buttons, save, cancel, delete and
            // dropdown options.
            super.mouseClicked(mouseX, mouseY, button)
            // 点击命中在 super.mouseClicked 之前记录，下面按明确矩形处理。
            if (clickedTabDropdownOption) {
                // 列表内的点击已由 super.mouseClicked 交给列表控件处理
                return true
            }
            if (clickedTabDropdownButton) {
                playButtonClickSound()
                toggleTargetTabList()
                return true
            }
            if (wasIconButton && button == 0) {
                playButtonClickSound()
                openIconPicker()
                return true
            }
            // A right click on the icon button removes the picked image, but only when one has
            // been picked.
            if (wasIconButton && button == 1 && chosenIconBytes != null) {
                playButtonClickSound()
                clearChosenIcon()
                return true
            }
            if (button == 0 && clickedModeCaptureButton) {
                playButtonClickSound()
                captureCurrentPosition()
            }
            // A left click outside every text box removes focus, so typing no longer goes into a
            // field.
            if (button == 0 && !clickedInput) {
                nameField?.setFocused(false)
                iconField?.setFocused(false)
                commandField?.setFocused(false)
                cooldownField?.setFocused(false)
                setFocused(null)
            }
            return true
        }
        if (tabAddOpen) {
            val tabInput = tabNameField?.isMouseOver(mouseX, mouseY) ?: false
            super.mouseClicked(mouseX, mouseY, button)
            if (button == 0 && !tabInput) {
                tabNameField?.setFocused(false)
                setFocused(null)
            }
            return true
        }
        if (tabEditOpen) {
            // 维度下拉展开：点到列表外则收起下拉（不关闭对话框）
            if (dimEditListOpen) {
                // A left click outside the picker only collapses it; clicks inside go on to the
                // row buttons.
                if (button == 0 && !inRect(dimEditListRect(), mouseX, mouseY)) {
                    playButtonClickSound()
                    closeDimEditList()
                    return true
                }
                super.mouseClicked(mouseX, mouseY, button)
                return true
            }
            val tabEditInput = tabEditNameField?.isMouseOver(mouseX, mouseY) ?: false
            super.mouseClicked(mouseX, mouseY, button)
            if (button == 0 && !tabEditInput) {
                tabEditNameField?.setFocused(false)
                setFocused(null)
            }
            return true
        }
        // Inside the review dialog, the dialog buttons are the only widgets, so `super` handles
        // everything.
        if (reviewOpen) {
            // 审核对话框打开时，点击只交给控件处理，不穿透到下层界面。
            super.mouseClicked(mouseX, mouseY, button)
            return true
        }
        // Left clicks are tested in this order: back button, sub-tabs, the rows' review buttons,
        // then the scrollbar. Switching sub-tabs resets the scroll to the top.
        if (appsOpen) {
            if (button == 0) {
                if (inRect(appsBackButtonRect(), mouseX, mouseY)) { playButtonClickSound(); closeApplicationsDialog(); return true }
                for ((k, r) in appsTabRects) {
                    if (inRect(r, mouseX, mouseY)) {
                        if (appsTab != k) { appsTab = k; appsScroll = 0; playButtonClickSound() }
                        return true
                    }
                }
                for ((id, r) in appRowButtons) {
                    if (inRect(r, mouseX, mouseY)) { playButtonClickSound(); openReviewDialog(id); return true }
                }
                // 滚动条：命中则更新滚动位置。
                ScrollBar.shared.mouseClicked(mouseX, mouseY, appsScroll)?.let { appsScroll = it }
            }
            return true
        }
        // Right clicks: admins edit a tab or any entry; other players can edit only entries they
        // own. Every right click is consumed, so nothing else reacts to it.
        if (button == 1 && canEdit()) {
            for ((rect, id) in tabRects) {
                if (inRect(rect, mouseX, mouseY)) { playButtonClickSound(); openTabEditDialog(id); return true }
            }
        }
        if (button == 1) {
            val entries = pageEntries()
            for ((rowIndex, entry) in entries.withIndex()) {
                if (entryButtonAt(rowIndex, mouseX, mouseY)) {
                    if (canEdit()) { playButtonClickSound(); openEditDialog(entry) }
                    else if (isOwnEntry(entry)) { playButtonClickSound(); openOwnerEditDialog(entry) }
                    return true
                }
            }
            return true
        }
        // Every action below is for the left button only; other buttons are swallowed.
        if (button != 0) return true
        if (inRect(backButtonRect(), mouseX, mouseY)) {
            playButtonClickSound()
            returnToQuickShowcase()
            return true
        }
        for ((kind, rect) in titleBarButtons()) {
            if (inRect(rect, mouseX, mouseY)) {
                playButtonClickSound()
                when (kind) {
                    "add" -> openAddDialog()
                    "applications" -> openApplicationsDialog()
                    else -> openApplyDialog()
                }
                return true
            }
        }
        // A width of 0 means `drawTabs` did not draw this arrow in the last frame.
        if (tabPagerPrevRect[2] > 0 && inRect(tabPagerPrevRect, mouseX, mouseY)) {
            if (tabPage > 0) { playButtonClickSound(); tabPage-- }; return true
        }
        if (tabPagerNextRect[2] > 0 && inRect(tabPagerNextRect, mouseX, mouseY)) {
            if (tabPage < tabPageCount - 1) { playButtonClickSound(); tabPage++ }; return true
        }
        // Choosing a tab resets the entry page to 0, because the new tab may have fewer pages.
        for ((rect, id) in tabRects) {
            if (inRect(rect, mouseX, mouseY)) {
                playButtonClickSound()
                selectedTabId = id
                page = 0
                return true
            }
        }
        if (addTabRect[2] > 0 && inRect(addTabRect, mouseX, mouseY)) {
            playButtonClickSound()
            openTabAddDialog()
            return true
        }
        // The side arrows are tested only when they exist; a click on a disabled arrow is still
        // consumed.
        if (pageCount() > 1) {
            if (inRect(pagerPrevRect, mouseX, mouseY)) {
                if (page > 0) { playButtonClickSound(); page-- }
                return true
            }
            if (inRect(pagerNextRect, mouseX, mouseY)) {
                if (page < pageCount() - 1) { playButtonClickSound(); page++ }
                return true
            }
        }
        val entries = pageEntries()
        for ((rowIndex, entry) in entries.withIndex()) {
            if (entryButtonAt(rowIndex, mouseX, mouseY)) {
                onEntryPressed(entry)
                return true
            }
        }
        return true
    }

    /**
     * Uses an entry after client-side checks: a point with no target or a running cooldown only
     * plays the fail sound and shows a red message. Otherwise the local cooldown starts before the
     * request is sent, the screen closes, and the server handles the move.
     */
    private fun onEntryPressed(entry: TeleportEntry) {
        if (entry.mode == TeleportModes.UNSET) {
            playFailSound()
            red("cobblemarket.teleport.not_set")
            return
        }
        // A positive value means the entry is still cooling down; the number of seconds left is
        // shown in the red message.
        val remaining = TeleportDataCache.remainingSeconds(entry)
        if (remaining > 0) {
            playFailSound()
            red("cobblemarket.teleport.cooldown_wait", remaining)
            return
        }
        when (entry.mode) {
            // Mode 1 sends only the entry id, so the position is taken from the server's own copy
            // of the entry.
            1 -> {
                playButtonClickSound()
                TeleportDataCache.startCooldown(entry.id)
                sendToServer(UseTeleportPayload(entry.id))
                minecraft?.setScreen(null)
            }
            // Mode 2 runs the stored command through the player's own connection; a blank command
            // is refused as "not set".
            2 -> {
                val command = entry.command.trim()
                if (command.isEmpty()) {
                    playFailSound()
                    red("cobblemarket.teleport.not_set")
                    return
                }
                playButtonClickSound()
                // 启动冷却
                TeleportDataCache.startCooldown(entry.id)
                minecraft?.player?.connection?.sendCommand(command)
                minecraft?.setScreen(null)
            }
            else -> {
                playFailSound()
                red("cobblemarket.teleport.not_set")
            }
        }
    }

    /**
     * The edit dialog is 260–320 px wide. Add mode is 264 px tall (the other modes 242), but never
     * taller than the screen minus 8 and never shorter than 150. Every widget and hit rectangle of
     * the dialog is placed from this one rectangle.
     */
    private fun editDialogRect(): IntArray {
        val w = minOf(320, width - 8).coerceAtLeast(260)
        // 添加模式的对话框更高
        val baseH = if (adding) 264 else 242
        val h = minOf(baseH, height - 8).coerceAtLeast(150)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    /**
     * A blank owner id never matches, so entries without an owner can be edited only by admins.
     */
    private fun isOwnEntry(entry: TeleportEntry): Boolean {
        val uuid = minecraft?.player?.uuid?.toString() ?: return false
        val owner = entry.ownerUuid
        return owner.isNotEmpty() && owner == uuid
    }

    // -- 玩家编辑自己的传送门 --

    private fun openOwnerEditDialog(entry: TeleportEntry) {
        // Owner edit: the player may change the name, mode, position and command, and the change
        // goes to the server as an application of kind "edit".
        adding = false
        applying = false
        ownerEdit = true
        editEntryId = entry.id
        // A blank stored name is replaced by the translated default name, so the field is never
        // empty when it opens.
        pendingNameText = entry.name.ifBlank { entryName(entry).string }
        pendingIconText = entry.iconFile
        pendingCommandText = entry.command
        pendingCooldownText = entry.cooldownSeconds.toString()
        // Drops any image left over from a previous dialog, so it is not sent with this one.
        clearChosenIcon()
        targetTabListOpen = false
        targetTabScroll = 0
        // A coordinate entry already has a position, so saving can keep it without a new capture;
        // other modes must capture first.
        captureReady = entry.mode == TeleportModes.COORDS
        // 草稿带上条目的实际维度与坐标；未设置的模式按 1 处理。
        editDraft = EditDraft(entry.id, Component.translatable("cobblemarket.teleport.apply_edit_title"),
            if (entry.mode == TeleportModes.UNSET) TeleportModes.COORDS else entry.mode, entry.dimension, entry.x, entry.y, entry.z, entry.yaw, entry.pitch)
        rebuildEditWidgets()
        setFocused(null)
    }

    /**
     * Opens the admin edit dialog for any entry, with the delete button, icon and cooldown fields,
     * and a save sent as `SaveTeleportEntryPayload`.
     */
    private fun openEditDialog(entry: TeleportEntry) {
        adding = false
        applying = false
        ownerEdit = false
        editEntryId = entry.id
        val name = if (entry.name.isNotBlank()) entry.name else entryName(entry).string
        pendingNameText = name
        pendingIconText = entry.iconFile
        pendingCommandText = entry.command
        pendingCooldownText = entry.cooldownSeconds.toString()
        clearChosenIcon()
        targetTabListOpen = false
        targetTabScroll = 0
        captureReady = entry.mode == TeleportModes.COORDS
        // The draft carries the entry's stored position and facing, so the save keeps them unless
        // a new capture replaces them.
        editDraft = EditDraft(entry.id, entryName(entry), if (entry.mode == TeleportModes.UNSET) TeleportModes.COORDS else entry.mode,
            entry.dimension, entry.x, entry.y, entry.z, entry.yaw, entry.pitch)
        rebuildEditWidgets()
        setFocused(null)
    }

    /**
     * Opens the admin add dialog with empty fields, cooldown "0", and the current tab as the
     * target. `captureReady` is false, so coordinate mode needs a capture before saving.
     */
    private fun openAddDialog() {
        adding = true
        applying = false
        ownerEdit = false
        editEntryId = null
        pendingNameText = ""
        pendingIconText = ""
        pendingCommandText = ""
        pendingCooldownText = "0"
        clearChosenIcon()
        targetTabId = currentTab()?.id ?: DIMENSIONS_TAB_ID
        targetTabListOpen = false
        targetTabScroll = 0
        captureReady = false
        val blank = Component.translatable("cobblemarket.teleport.add_title")
        editDraft = EditDraft("", blank, 1, "", 0.0, 0.0, 0.0, 0f, 0f)
        rebuildEditWidgets()
        setFocused(null)
    }

    /**
     * Opens the apply dialog, open to every player: no icon text box and no cooldown field, but an
     * optional picked image and a target tab.
     */
    private fun openApplyDialog() {
        adding = false
        applying = true
        ownerEdit = false
        editEntryId = null
        pendingNameText = ""
        pendingIconText = ""
        pendingCommandText = ""
        clearChosenIcon()
        targetTabId = currentTab()?.id ?: DIMENSIONS_TAB_ID
        targetTabListOpen = false
        targetTabScroll = 0
        captureReady = false
        val blank = Component.translatable("cobblemarket.teleport.apply_title")
        editDraft = EditDraft("", blank, 1, "", 0.0, 0.0, 0.0, 0f, 0f)
        rebuildEditWidgets()
        setFocused(null)
    }

    /** 根据当前草稿构建编辑弹窗控件（按模式隐藏输入）。 */
    private fun rebuildEditWidgets() {
        // Builds the edit dialog's widgets from the draft and the pending text, and is safe to
        // call again at any time, for example on resize. Every widget reference is cleared first,
        // so none points at a removed widget.
        val draft = editDraft ?: return
        clearWidgets()
        nameField = null
        commandField = null
        iconField = null
        cooldownField = null
        modeCoordsButton = null
        modeCommandButton = null
        saveButton = null
        cancelButton = null
        val r = editDialogRect()
        val x0 = r[0]
        val y0 = r[1]
        val dialogW = r[2]
        val dialogH = r[3]
        // With the 320 px maximum dialog width, fields are 240 px wide, starting 70 px in after
        // the labels.
        val fieldW = (dialogW - 80).coerceAtLeast(80)
        // 右上删除按钮（仅编辑已有条目时显示）。
        if (!adding && !applying && !ownerEdit && draft.entryId.isNotBlank()) {
            // Only an admin editing an existing entry gets the delete button; it sends the removal
            // and closes the dialog without waiting for a reply.
            val del = Component.translatable("cobblemarket.teleport.delete")
            addRenderableWidget(NineSliceButton(x0 + dialogW - 10 - 44, y0 + 10, 44, 16, del,
                { removeEditEntry() }))
        }
        // Its responder keeps `pendingNameText` current. It is read-only only when an admin edits
        // a built-in entry.
        nameField = EditBox(font, x0 + 70, y0 + 30, fieldW, 16, Component.literal("")).apply {
            maxLength = 64
            value = pendingNameText // 重建后不丢输入
            setHint(Component.translatable("cobblemarket.teleport.name_hint"))
            setResponder { pendingNameText = it }
            // 默认点的名字不可改。
            setEditable(adding || applying || ownerEdit || draft.entryId !in DEFAULT_ENTRY_IDS)
        }.also(::addRenderableWidget)
        if (!applying && !ownerEdit) {
            // Only a bare file name is accepted, because slashes are filtered out. Typing a
            // non-blank name drops a picked image, so a name and a picked image are never both
            // pending. The box starts at x + 96 to leave room for the 22 px icon button.
            iconField = EditBox(font, x0 + 96, y0 + 52, (fieldW - 26).coerceAtLeast(80), 16, Component.literal("")).apply {
                maxLength = 60
                setFilter { !it.contains('/') && !it.contains('\\') }
                value = pendingIconText
                setHint(TextUtil.fieldHint(this, "cobblemarket.teleport.icon_hint",
                    "cobblemarket.teleport.icon_hint_short"))
                tooltip = Tooltip.create(Component.translatable("cobblemarket.teleport.icon_tip"))
                setResponder { v -> pendingIconText = v; if (v.isNotBlank() && chosenIconBytes != null) clearChosenIcon() }
            }.also(::addRenderableWidget)
        }
        // Both mode buttons change the draft in place and call `applyEditModeUi`, so switching
        // modes keeps every typed value without a rebuild.
        modeCoordsButton = NineSliceButton(x0 + 70, y0 + 74, 72, 20,
            Component.translatable("cobblemarket.teleport.mode_coords"), { draft.mode = TeleportModes.COORDS; applyEditModeUi() }).also { it.selectedVisual = draft.mode == TeleportModes.COORDS }
        modeCommandButton = NineSliceButton(x0 + 146, y0 + 74, 72, 20,
            Component.translatable("cobblemarket.teleport.mode_command"), { draft.mode = TeleportModes.COMMAND; applyEditModeUi() }).also { it.selectedVisual = draft.mode == TeleportModes.COMMAND }
        addRenderableWidget(modeCoordsButton!!)
        addRenderableWidget(modeCommandButton!!)
        // Always created, so the text survives mode switches; `applyEditModeUi` hides it in
        // coordinate mode.
        commandField = EditBox(font, x0 + 70, y0 + 102, fieldW, 16, Component.literal("")).apply {
            maxLength = 256
            value = pendingCommandText // 重建（如切换模式）后不丢输入
            setHint(Component.translatable("cobblemarket.teleport.command_hint"))
            setResponder { pendingCommandText = it }
        }.also(::addRenderableWidget)
        if (!applying && !ownerEdit) {
            // Digits only, at most 4 characters, so up to 9999 can be typed; `saveEdit` then
            // rejects anything above 3600.
            cooldownField = EditBox(font, x0 + 70, y0 + 150, fieldW, 16, Component.literal("")).apply {
                maxLength = 4
                setFilter { input -> input.all(Char::isDigit) }
                value = pendingCooldownText
                setHint(Component.translatable("cobblemarket.teleport.cooldown_hint"))
                setResponder { pendingCooldownText = it }
            }.also(::addRenderableWidget)
        }
        // 保存与取消按钮并排。
        val saveTip = if (applying) Component.translatable("cobblemarket.teleport.apply_hint") else if (ownerEdit) Component.translatable("cobblemarket.teleport.apply_edit_hint") else null
        // The save label and tooltip depend on the mode: submitting an application, submitting an
        // edit request, or saving directly.
        val saveText = Component.translatable(if (applying) "cobblemarket.teleport.apply_submit" else if (ownerEdit) "cobblemarket.teleport.apply_edit_submit" else "cobblemarket.teleport.save")
        val cancelText = Component.translatable("cobblemarket.teleport.cancel")
        // Both buttons share one width: the wider label + 12, at least 60. The pair and its 4 px
        // gap are centred, 30 px above the dialog's bottom.
        val buttonW = maxOf(60, maxOf(font.width(saveText), font.width(cancelText)) + 12)
        val total = buttonW * 2 + 4
        val bx = x0 + (dialogW - total) / 2
        saveButton = NineSliceButton(bx, y0 + dialogH - 30, buttonW, 20, saveText,
            { saveEdit() }, tooltip = saveTip)
        cancelButton = NineSliceButton(bx + buttonW + 4, y0 + dialogH - 30, buttonW, 20, cancelText,
            { closeEditDialog() })
        addRenderableWidget(saveButton!!)
        addRenderableWidget(cancelButton!!)
        // These two calls make the fresh widgets match the draft mode and the dropdown state,
        // including one left open across a resize.
        applyEditModeUi()
        rebuildTargetTabList()
    }

    /** 按当前模式刷新模式按钮选中态与指令输入框可见性。 */
    private fun applyEditModeUi() {
        // Updates only the toggle highlight and the command box's visibility; the draft's mode was
        // already set by the caller.
        val draft = editDraft ?: return
        modeCoordsButton?.selectedVisual = draft.mode == TeleportModes.COORDS
        modeCommandButton?.selectedVisual = draft.mode == TeleportModes.COMMAND
        commandField?.visible = draft.mode == TeleportModes.COMMAND
    }

    /**
     * The 22×22 capture button is centred, 174 px below the dialog top, or 198 px in the taller
     * add dialog.
     */
    private fun captureButtonRect(): IntArray {
        val r = editDialogRect()
        return intArrayOf(r[0] + (r[2] - 22) / 2, r[1] + (if (adding) 198 else 174), 22, 22)
    }

    /**
     * Dropdown button to the right of the target-tab label: 172 px down in add mode, 150
     * otherwise, and at most 160 px wide.
     */
    private fun targetTabButtonRect(): IntArray {
        val r = editDialogRect()
        val rowY = r[1] + (if (adding) 172 else 150)
        return intArrayOf(r[0] + 70, rowY, minOf(160, r[2] - 80), 20)
    }

    /** 类别下拉列表区域，最多显示 4 行。 */
    private fun targetTabListRect(): IntArray {
        // Rows step 16 px and each option is 14 px tall, so the height is rows × 16 − 2. For
        // example, 6 tabs give 4 rows and 62 px.
        val btn = targetTabButtonRect()
        val rows = minOf(4, maxOf(1, TeleportDataCache.tabs.size))
        return intArrayOf(btn[0], btn[1] + btn[3], btn[2], rows * 16 - 2)
    }

    /** 所选类别；找不到时退回维度标签，再退回第一个标签。 */
    private fun targetTab(): TeleportTab? {
        // Keeps a label to show when the stored id no longer exists, for example after the tab was
        // deleted.
        val tabs = TeleportDataCache.tabs
        val id = targetTabId ?: DIMENSIONS_TAB_ID
        return tabs.firstOrNull { it.id == id }
            ?: tabs.firstOrNull { it.id == DIMENSIONS_TAB_ID }
            ?: tabs.firstOrNull()
    }

    /**
     * Opening always starts at the top of the list.
     */
    private fun toggleTargetTabList() {
        targetTabListOpen = !targetTabListOpen
        if (targetTabListOpen) targetTabScroll = 0
        rebuildTargetTabList()
    }

    /**
     * Picking a tab closes the list, so the save and cancel buttons come back.
     */
    private fun selectTargetTab(tab: TeleportTab) {
        targetTabId = tab.id
        targetTabListOpen = false
        targetTabScroll = 0
        rebuildTargetTabList()
    }

    /** 重建类别下拉选项；展开时隐藏保存与取消按钮。 */
    private fun rebuildTargetTabList() {
        // Removes only the old option widgets; the other dialog widgets stay.
        targetTabOptionButtons.forEach { removeWidget(it) }
        targetTabOptionButtons.clear()
        val open = (applying || adding) && targetTabListOpen
        saveButton?.visible = !open
        cancelButton?.visible = !open
        if (!open) return
        val tabs = TeleportDataCache.tabs
        if (tabs.isEmpty()) return
        // For example, 6 tabs allow scroll positions 0 to 2, showing tabs 0–3 through 2–5.
        targetTabScroll = targetTabScroll.coerceIn(0, maxOf(0, tabs.size - 4))
        val btn = targetTabButtonRect()
        val y0 = btn[1] + btn[3]
        val selected = targetTabId ?: DIMENSIONS_TAB_ID
        // Each option is a widget 16 px below the previous one; the one matching the current
        // choice is drawn as selected.
        tabs.drop(targetTabScroll).take(4).forEachIndexed { i, tab ->
            val label = Component.literal(TextUtil.truncateString(tabLabel(tab).string, btn[2] - 8))
            val option = NineSliceButton(btn[0], y0 + i * 16, btn[2], 14, label,
                { selectTargetTab(tab) })
            option.selectedVisual = tab.id == selected
            targetTabOptionButtons.add(option)
            addRenderableWidget(option)
        }
    }

    /**
     * The dark fill behind the open list is drawn before `super.render`, which draws the option
     * widgets on top of it.
     */
    private fun drawTargetTabButton(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rect = targetTabButtonRect()
        val label: Component = targetTab()?.let { tabLabel(it) }
            ?: Component.translatable("cobblemarket.teleport.tab.dimensions")
        val text = Component.literal(TextUtil.truncateString(label.string, rect[2] - 8))
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawTextButton(context, rect, text, hovered, targetTabListOpen)
        if (targetTabListOpen) {
            val list = targetTabListRect()
            context.fill(list[0], list[1], list[0] + list[2], list[1] + list[3], 0xF0101010.toInt())
        }
    }

    /**
     * Sits at x + 70, left of the icon text box, with its top 3 px above the box.
     */
    private fun iconButtonRect(): IntArray {
        val r = editDialogRect()
        return intArrayOf(r[0] + 70, r[1] + 49, 22, 22)
    }

    /** 图标按钮：已选图片时显示该图片，否则显示相册图标。 */
    private fun drawIconRow(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // The picked image is fitted inside a 2 px inset. The tooltip changes once an image is
        // picked, because a right click can then remove it.
        val rect = iconButtonRect()
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered) 1 else 0, 120)
        val inner = rect[2] - 4
        val tex = chosenIconTexture
        if (tex != null) {
            drawTextureFit(context, tex, chosenIconTexW, chosenIconTexH, rect[0] + 2, rect[1] + 2, inner)
        } else {
            drawTextureScaled(context, GALLERY_ICON, 48, rect[0] + 2, rect[1] + 2, inner)
        }
        if (hovered) {
            val tip = Component.translatable(if (chosenIconBytes != null)
                "cobblemarket.teleport.icon_pick_tip_selected" else "cobblemarket.teleport.icon_choose")
            drawTip(context, tip, mouseX, mouseY)
        }
    }

    /**
     * Leaving for the picker calls `removed()`, which releases the textures; the fields stay in
     * this instance, which is passed as the parent screen.
     */
    private fun openIconPicker() {
        val minecraft = this.minecraft ?: return
        // The picked photo goes on to the crop, whose square becomes the chosen icon.
        minecraft.setScreen(PhotoGalleryScreen(true, this) { bytes -> openIconCrop(bytes) })
    }

    /**
     * The crop screen gets this screen too; its callback stores the cropped PNG, and `init`
     * rebuilds the preview on return.
     */
    private fun openIconCrop(bytes: ByteArray) {
        val screen = minecraft ?: return
        screen.setScreen(
            TeleportIconCropScreen(bytes, this) { png -> setChosenIcon(png) },
        )
    }

    /** 设置已选图标 = 清空 URL栏 + 切成新纹理。 */
    private fun setChosenIcon(bytes: ByteArray) {
        // Clears the file-name text, because a picked image and a file name are never both
        // pending. The old preview is released before the new one is built.
        chosenIconBytes = bytes
        iconField?.value = ""
        pendingIconText = ""
        destroyChosenIconTexture()
        ensureChosenIconPreview()
    }

    /** 懒加载已选图标预览纹理。 */
    private fun ensureChosenIconPreview() {
        // Safe to call again: it does nothing when a preview already exists or no image is picked.
        // Bytes that cannot be decoded stay picked but show no preview.
        if (chosenIconTexture != null) return
        val bytes = chosenIconBytes ?: return
        val mc = minecraft ?: return
        val image = runCatching { NativeImage.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return
        if (image.width <= 0 || image.height <= 0) {
            image.close()
            return
        }
        val id = PhotoTextureIds.next("teleport_apply_icon")
        val texture = DynamicTexture(image)
        // If registration fails, the texture is closed and no preview is set, so the gallery icon
        // keeps showing.
        val registered = runCatching { mc.textureManager.register(id, texture) }
        if (registered.isSuccess) {
            chosenIconTexture = id
            chosenIconTexW = image.width
            chosenIconTexH = image.height
        } else {
            runCatching { texture.close() }
        }
    }

    /**
     * Removes both the picked bytes and their preview texture.
     */
    private fun clearChosenIcon() {
        chosenIconBytes = null
        destroyChosenIconTexture()
    }

    /**
     * Resets the recorded size too, so a stale size is never used with a later texture.
     */
    private fun destroyChosenIconTexture() {
        val id = chosenIconTexture ?: return
        chosenIconTexture = null
        chosenIconTexW = 0
        chosenIconTexH = 0
        runCatching { minecraft?.textureManager?.release(id) }
    }

    /**
     * Sends the removal and closes the dialog at once, without setting `saving`.
     */
    private fun removeEditEntry() {
        val id = editEntryId ?: return
        sendToServer(RemoveTeleportEntryPayload(id))
        closeEditDialog()
    }

    /** 取玩家当前位置与朝向。 */
    private fun captureCurrentPosition() {
        // Records the player's dimension id, feet position, yaw (`yRot`) and pitch (`xRot`), and
        // marks the draft as ready for a coordinate save.
        val player = minecraft?.player ?: return
        val draft = editDraft ?: return
        draft.dimension = player.level().dimension().location().toString()
        draft.x = player.x
        draft.y = player.y
        draft.z = player.z
        draft.yaw = player.yRot
        draft.pitch = player.xRot
        captureReady = true
    }

    /** 保存编辑弹框。 */
    private fun saveEdit() {
        // Validates the dialog and sends one of four payloads. The `saving` flag blocks repeated
        // submits until `onSaveResult` or the 3 s timeout clears it. Admin edits also need
        // `editEntryId`, because their payload is keyed by it.
        if (saving) return
        val draft = editDraft ?: return
        val entryId = editEntryId
        if (!adding && !applying && entryId == null) return
        val commandText = commandField?.value ?: pendingCommandText
        val iconText = iconField?.value ?: pendingIconText
        val nameText = (nameField?.value ?: pendingNameText).trim()
        val cooldownText = (cooldownField?.value ?: pendingCooldownText).trim()
        // Blank or unparsable text counts as 0 seconds.
        val cooldownValue = if (cooldownText.isEmpty()) 0 else cooldownText.toIntOrNull() ?: 0

        // 默认点位在普通编辑时允许名称留空。
        val isDefaultEntry = draft.entryId in DEFAULT_ENTRY_IDS
        // Only an admin editing a built-in entry may leave the name blank; `entryName` then shows
        // its translated default.
        val canBlankLocalVanillaName = !adding && !applying && !ownerEdit && isDefaultEntry

        if (nameText.isEmpty() && !canBlankLocalVanillaName) {
            playFailSound()
            red("cobblemarket.teleport.need_name")
            return
        }
        // The range is checked only in the modes that have a cooldown field; applications and
        // owner edits never send one.
        if (!applying && !ownerEdit && cooldownValue !in 0..3600) {
            playFailSound()
            red("cobblemarket.teleport.cooldown_out_of_range")
            return
        }
        if (draft.mode == TeleportModes.COMMAND && commandText.trim().isEmpty()) {
            playFailSound()
            red("cobblemarket.teleport.need_command")
            return
        }
        if (draft.mode == TeleportModes.COORDS && !captureReady) {
            playFailSound()
            red("cobblemarket.teleport.need_coords")
            return
        }

        // 保存中再点击无效，防重复提交。
        saving = true
        // `tick` compares against this time to give up after 3000 ms without a reply.
        saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false

        // Applications and owner edits share `ApplyTeleportPayload`; an owner edit sends an empty
        // tab id, the kind "edit" and the entry id. Admins send add or save payloads with the icon
        // name and cooldown. A missing picked image is sent as an empty byte array.
        when {
            applying -> sendToServer(ApplyTeleportPayload(
                (targetTabId ?: currentTab()?.id ?: DIMENSIONS_TAB_ID),
                nameText,
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                chosenIconBytes ?: ByteArray(0),
            ))
            // 复用申请回路，以 edit 模式指向原点位。
            ownerEdit -> sendToServer(ApplyTeleportPayload(
                "",
                nameText,
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                chosenIconBytes ?: ByteArray(0),
                "edit",
                draft.entryId,
            ))
            adding -> sendToServer(AddTeleportEntryPayload(
                targetTabId ?: currentTab()?.id ?: DIMENSIONS_TAB_ID,
                nameText,
                iconText.trim(),
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                cooldownValue,
                chosenIconBytes ?: ByteArray(0),
            ))
            else -> sendToServer(SaveTeleportEntryPayload(
                entryId!!,
                iconText.trim(),
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                nameText,
                cooldownValue,
                chosenIconBytes ?: ByteArray(0),
            ))
        }
    }

    /**
     * Draws the frame and labels at fixed offsets that line up with the widgets placed by
     * `rebuildEditWidgets` (each label 4 px below the top of its field), then the widgets, then
     * the capture button on top.
     */
    private fun renderEditDialog(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val draft = editDraft ?: return
        val r = editDialogRect()
        val bx = r[0]
        val by = r[1]
        val bw = r[2]
        val bh = r[3]
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, bx, by, bw, bh, 0, 40)

        // Mirrors the delete-button condition, so the admin title is truncated to leave 116 px for
        // the button instead of 28.
        val hasDelete = !adding && !applying && !ownerEdit && draft.entryId.isNotBlank()
        val title = when {
            adding -> Component.translatable("cobblemarket.teleport.add_title").withStyle(ChatFormatting.GOLD)
            applying -> Component.translatable("cobblemarket.teleport.apply_title").withStyle(ChatFormatting.GOLD)
            ownerEdit -> Component.translatable("cobblemarket.teleport.apply_edit_title").withStyle(ChatFormatting.GOLD)
            else -> TextUtil.truncateStyled(
                Component.translatable("cobblemarket.teleport.edit_title").append("  ").append(draft.label),
                bw - if (hasDelete) 116 else 28,
            ).copy().withStyle(ChatFormatting.GOLD)
        }
        context.drawCenteredString(font, title, bx + bw / 2, by + 10, 0xFFFFFF)
        context.drawString(font, Component.translatable("cobblemarket.teleport.name_label"), bx + 10, by + 34, 0xFFFFFF)
        context.drawString(font, Component.translatable("cobblemarket.teleport.icon_label"), bx + 10, by + 56, 0xFFFFFF)
        context.drawString(font, Component.translatable("cobblemarket.teleport.mode_label"), bx + 10, by + 78, 0xFFFFFF)
        if (applying) {
            context.drawString(font, Component.translatable("cobblemarket.teleport.target_tab_label"), bx + 10, by + 154, 0xFFFFFF)
            drawTargetTabButton(context, mouseX, mouseY)
        } else if (ownerEdit) {
            context.drawString(
                font,
                Component.translatable("cobblemarket.teleport.apply_edit_hint"),
                bx + 10,
                by + 158,
                0x888888,
            )
        } else {
            context.drawString(font, Component.translatable("cobblemarket.teleport.cooldown_label"), bx + 10, by + 154, 0xFFFFFF)
            if (adding) {
                context.drawString(font, Component.translatable("cobblemarket.teleport.target_tab_label"), bx + 10, by + 176, 0xFFFFFF)
                drawTargetTabButton(context, mouseX, mouseY)
            }
        }
        drawIconRow(context, mouseX, mouseY)
        // Coordinate mode shows the captured dimension and position, and the facing only after a
        // capture; command mode shows a label and a warning line.
        if (draft.mode == TeleportModes.COORDS) {
            context.drawString(font, Component.translatable("cobblemarket.teleport.dimension_label"), bx + 10, by + 106, 0xAAAAAA)
            context.drawString(font, dimensionName(draft.dimension), bx + 70, by + 106, 0xFFFFFF)
            val coordText = if (captureReady) String.format(Locale.ROOT, "%.1f / %.1f / %.1f", draft.x, draft.y, draft.z) else null
            context.drawString(font, Component.translatable("cobblemarket.teleport.coords_label"), bx + 10, by + 120, 0xAAAAAA)
            val coordComp = if (coordText != null) Component.literal(coordText) else Component.translatable("cobblemarket.teleport.coords_none")
            context.drawString(font, coordComp, bx + 70, by + 120, if (coordText != null) 0xFFFFFF else 0x888888)
            if (captureReady) {
                context.drawString(font, Component.translatable("cobblemarket.teleport.facing_label"), bx + 10, by + 134, 0xAAAAAA)
                val facingText = String.format(Locale.ROOT, "%.1f / %.1f", draft.yaw, draft.pitch)
                context.drawString(font, Component.literal(facingText), bx + 70, by + 134, 0xFFFFFF)
            }
        } else {
            context.drawString(font, Component.translatable("cobblemarket.teleport.command_label"), bx + 10, by + 106, 0xAAAAAA)
            context.drawString(font, Component.translatable("cobblemarket.teleport.command_warn"), bx + 10, by + 128, 0x888888)
        }
        // Widgets are drawn after the labels; a delta of 0 is passed because nothing here
        // animates.
        super.render(context, mouseX, mouseY, 0f)
        // 取当前位置按钮（坐标点位）：在弹框子部件之后绘制，确保覆盖在弹框上。
        // 新增/申请时标签页下拉列表展开则隐藏。
        if (draft.mode == TeleportModes.COORDS && (!(applying || adding) || !targetTabListOpen)) {
            // Hand-drawn rather than a widget; its clicks are handled in `mouseClicked` from the
            // same rectangle.
            val cb = captureButtonRect()
            val hover = inRect(cb, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, BUTTON_TEXTURE, cb[0], cb[1], cb[2], cb[3], if (hover) 1 else 0, 120)
            drawTextureScaled(context, GENERIC_ICON, 48, cb[0] + 2, cb[1] + 2, cb[2] - 4)
            if (hover) {
                drawTip(context, Component.translatable("cobblemarket.teleport.grab_coords"), mouseX, mouseY)
            }
        }
    }

    /**
     * Resets every edit-dialog field, including `saving` and the picked image, so the next dialog
     * starts fresh. `clearWidgets()` also removes the dropdown options, whose list is cleared
     * here.
     */
    private fun closeEditDialog() {
        clearWidgets()
        setFocused(null)
        editEntryId = null
        adding = false
        applying = false
        ownerEdit = false
        editDraft = null
        nameField = null
        iconField = null
        commandField = null
        cooldownField = null
        modeCoordsButton = null
        modeCommandButton = null
        saveButton = null
        cancelButton = null
        saving = false
        captureReady = false
        pendingNameText = ""
        pendingIconText = ""
        pendingCommandText = ""
        pendingCooldownText = ""
        targetTabId = null
        targetTabListOpen = false
        targetTabScroll = 0
        targetTabOptionButtons.clear()
        clearChosenIcon()
    }

    /**
     * While the applications list is open, a drag that the scrollbar claims moves the list; other
     * drags go to the widgets.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (appsOpen && !reviewOpen) {
            ScrollBar.shared.mouseDragged(mouseY, appsScroll)?.let { appsScroll = it; return true }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Ends a scrollbar drag; the event is consumed only if the scrollbar claims it.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (appsOpen && ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Runs whenever another screen replaces this one, including the picker screens. Textures are
     * released here and rebuilt on demand after returning, and any scrollbar drag is cancelled.
     */
    override fun removed() {
        super.removed()
        destroyChosenIconTexture()
        destroyMaskedIcons()
        ScrollBar.shared.cancel()
    }

    /** 添加 Tab 弹窗版式：[x, y, w, h] */
    private fun tabAddDialogRect(): IntArray {
        // The add-tab dialog is 220–260 px wide and 110–120 px tall, centred, and shrinks with the
        // screen between those limits.
        val dw = minOf(260, width - 8).coerceAtLeast(220)
        val dh = minOf(120, height - 8).coerceAtLeast(110)
        return intArrayOf((width - dw) / 2, (height - dh) / 2, dw, dh)
    }

    /**
     * Always opens with an empty name field.
     */
    private fun openTabAddDialog() {
        tabAddOpen = true
        pendingTabNameText = ""
        rebuildTabAddWidgets()
        setFocused(null)
    }

    /**
     * The rectangle's four values are destructured directly from the `IntArray`. The name box and
     * a centred save/cancel pair are built the same way as in the edit dialog.
     */
    private fun rebuildTabAddWidgets() {
        val (x, y, dw, dh) = tabAddDialogRect()
        clearWidgets()
        tabNameField = null
        val nf = EditBox(font, x + 70, y + 36, (dw - 80).coerceAtLeast(80), 16, Component.literal(""))
        nf.setMaxLength(64); nf.value = pendingTabNameText
        nf.setHint(Component.translatable("cobblemarket.teleport.tab_name_hint"))
        nf.setResponder { pendingTabNameText = it }
        tabNameField = nf; addRenderableWidget(nf)
        val saveL = Component.translatable("cobblemarket.teleport.save")
        val cancelL = Component.translatable("cobblemarket.teleport.cancel")
        val bw = max(60, max(font.width(saveL), font.width(cancelL)) + 12)
        val bx = x + (dw - (bw * 2 + 4)) / 2
        saveButton = NineSliceButton(bx, y + dh - 30, bw, 20, saveL, { saveTabAdd() })
        cancelButton = NineSliceButton(bx + bw + 4, y + dh - 30, bw, 20, cancelL, { closeTabAddDialog() })
        addRenderableWidget(saveButton!!); addRenderableWidget(cancelButton!!)
    }

    private fun renderTabAddDialog(gui: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (x, y, dw, dh) = tabAddDialogRect()
        drawScreenDimMask(gui, width, height)
        drawNineSlice(gui, DIALOG_BACKGROUND_TEXTURE, x, y, dw, dh, 0, 40)
        gui.drawCenteredString(font, Component.translatable("cobblemarket.teleport.add_tab").withStyle(ChatFormatting.GOLD), x + dw / 2, y + 10, 0xFFFFFF)
        gui.drawString(font, Component.translatable("cobblemarket.teleport.name_label"), x + 10, y + 40, 0xFFFFFF)
        super.render(gui, mouseX, mouseY, 0f)
    }

    /**
     * Guarded by `saving` like the other saves; a blank name is refused before anything is sent.
     */
    private fun saveTabAdd() {
        if (saving) return
        val name = (tabNameField?.value ?: pendingTabNameText).trim()
        if (name.isEmpty()) { playFailSound(); red("cobblemarket.teleport.need_tab_name"); return }
        saving = true; saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false
        sendToServer(AddTeleportTabPayload(name))
    }

    /**
     * Also clears `saving`, so a reply arriving after cancel finds no open dialog.
     */
    private fun closeTabAddDialog() {
        clearWidgets(); setFocused(null)
        tabAddOpen = false; tabNameField = null
        saveButton = null; cancelButton = null
        saving = false; pendingTabNameText = ""
    }

    /** 编辑 Tab 弹窗版式：[x, y, w, h] */
    private fun tabEditDialogRect(): IntArray {
        // Same width limits as the add-tab dialog, but 130–150 px tall to make room for the
        // dimension row.
        val dw = minOf(260, width - 8).coerceAtLeast(220)
        val dh = minOf(150, height - 8).coerceAtLeast(130)
        return intArrayOf((width - dw) / 2, (height - dh) / 2, dw, dh)
    }

    /**
     * Does nothing without admin permission or if the tab no longer exists. The disabled
     * dimensions are copied into a working set, so toggles have no effect until saved.
     */
    private fun openTabEditDialog(tabId: String) {
        if (!canEdit()) return
        val tab = TeleportDataCache.tabs.find { it.id == tabId } ?: return
        tabEditOpen = true
        editingTabId = tab.id
        pendingTabDelete = false
        tabEditNameText = tab.name
        tabEditDisabledDims.clear()
        tabEditDisabledDims.addAll(tab.disabledDimensions)
        dimEditListOpen = false
        dimEditScroll = 0
        rebuildTabEditWidgets()
        setFocused(null)
    }

    /**
     * The built-in dimensions tab gets no delete button, and its name hint shows the translated
     * built-in name. Two or three buttons of equal width are centred; for example, three 60 px
     * buttons with 4 px gaps take 188 px, starting 36 px into a 260 px dialog.
     */
    private fun rebuildTabEditWidgets() {
        val (x, y, dw, dh) = tabEditDialogRect()
        clearWidgets()
        tabEditNameField = null
        tabDeleteButton = null
        val nf = EditBox(font, x + 70, y + 36, (dw - 80).coerceAtLeast(80), 16, Component.literal(""))
        nf.setMaxLength(64); nf.value = tabEditNameText
        nf.setHint(if (editingTabId == DIMENSIONS_TAB_ID) Component.translatable("cobblemarket.teleport.tab.dimensions")
            else Component.translatable("cobblemarket.teleport.tab_name_hint"))
        nf.setResponder { tabEditNameText = it }
        tabEditNameField = nf; addRenderableWidget(nf)
        // 维度限制按钮，显示「已限制维度」数量（0 则显示「无限制」），点击展开选择列表。
        val db = dimEditButtonRect()
        dimEditButton = NineSliceButton(db[0], db[1], db[2], db[3], dimLimitButtonLabel(), { openDimEditList() })
        addRenderableWidget(dimEditButton!!)
        val deleteL = Component.translatable("cobblemarket.teleport.delete")
        val saveL = Component.translatable("cobblemarket.teleport.save")
        val cancelL = Component.translatable("cobblemarket.teleport.cancel")
        val showDelete = editingTabId != DIMENSIONS_TAB_ID
        val bw = max(60, max(font.width(deleteL), max(font.width(saveL), font.width(cancelL))) + 12)
        val bcount = if (showDelete) 3 else 2
        val gap = 4
        val by = y + dh - 30
        var bx = x + (dw - (bw * bcount + gap * (bcount - 1))) / 2
        if (showDelete) {
            tabDeleteButton = NineSliceButton(bx, by, bw, 20, deleteL, { deleteTabEdit() })
            addRenderableWidget(tabDeleteButton!!); bx += bw + gap
        }
        saveButton = NineSliceButton(bx, by, bw, 20, saveL, { saveTabEdit() })
        addRenderableWidget(saveButton!!); bx += bw + gap
        cancelButton = NineSliceButton(bx, by, bw, 20, cancelL, { closeTabEditDialog() })
        addRenderableWidget(cancelButton!!)
        // Restores the picker if it was open, including hiding the save, cancel and delete
        // buttons.
        rebuildDimEditList()
    }

    private fun renderTabEditDialog(gui: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (x, y, dw, dh) = tabEditDialogRect()
        drawScreenDimMask(gui, width, height)
        drawNineSlice(gui, DIALOG_BACKGROUND_TEXTURE, x, y, dw, dh, 0, 40)
        gui.drawCenteredString(font, Component.translatable("cobblemarket.teleport.edit_tab").withStyle(ChatFormatting.GOLD), x + dw / 2, y + 10, 0xFFFFFF)
        gui.drawString(font, Component.translatable("cobblemarket.teleport.name_label"), x + 10, y + 40, 0xFFFFFF)
        gui.drawString(font, Component.translatable("cobblemarket.teleport.dim_limit_label"), x + 10, y + 62, 0xFFFFFF)
        super.render(gui, mouseX, mouseY, 0f)
    }

    // ===== 维度限制选择列表（标签页弹窗内）=====

    /** 「选择限制维度」按钮矩形（标签「选择限制维度:」之后、到弹窗右侧内边距）：[x, y, w, h] */
    private fun dimEditButtonRect(): IntArray {
        // Starts 6 px after the label text and reaches 10 px from the dialog's right edge, but is
        // never narrower than 80 px.
        val (x, y, dw, _) = tabEditDialogRect()
        val labelW = font.width(Component.translatable("cobblemarket.teleport.dim_limit_label"))
        val bx = x + 10 + labelW + 6
        val bw = (x + dw - 10 - bx).coerceAtLeast(80)
        return intArrayOf(bx, y + 58, bw, 16)
    }

    /** 可见行数：总维度数与上限 4 取较小（行高固定 16）。 */
    private fun visibleDimRows(): Int = minOf(TeleportDataCache.worldIds.size, 4)

    /** 维度选择列表区域（紧贴维度限制按钮下方）：[x, y, w, h] */
    private fun dimEditListRect(): IntArray {
        // Hangs 2 px below the button, with one 16 px row per visible dimension.
        val b = dimEditButtonRect()
        return intArrayOf(b[0], b[1] + b[3] + 2, b[2], visibleDimRows() * 16)
    }

    /** 维度的多语言显示名。 */
    private fun dimensionDisplayName(id: String): Component =
        Component.translatable("dimension.${id.substringBefore(':')}.${id.substringAfter(':')}")

    /** 标签页弹窗中「选择限制维度」按钮显示：无限制 / 已限制 N 个维度。 */
    private fun dimLimitButtonLabel(): Component =
        if (tabEditDisabledDims.isEmpty()) Component.translatable("cobblemarket.teleport.dim_limit_none")
        else Component.translatable("cobblemarket.teleport.dim_limit_count", tabEditDisabledDims.size)

    /** 展开维度选择列表（重置翻页到首页）。 */
    private fun openDimEditList() {
        // Opening always starts at the first dimension.
        playButtonClickSound()
        dimEditListOpen = true
        dimEditScroll = 0
        rebuildDimEditList()
    }

    /** 收起维度选择列表（清翻页）。 */
    private fun closeDimEditList() {
        // Closing brings the save, cancel and delete buttons back through `rebuildDimEditList`.
        dimEditListOpen = false
        dimEditScroll = 0
        rebuildDimEditList()
    }

    /** 切换某维度的限制勾选，并刷新列表。 */
    private fun toggleDimSelection(dim: String) {
        // `remove` returns false when the id was not in the set, so the same call toggles it on or
        // off; the button label is updated in place.
        if (!tabEditDisabledDims.remove(dim)) tabEditDisabledDims.add(dim)
        playButtonClickSound()
        dimEditButton?.setMessage(dimLimitButtonLabel())
        rebuildDimEditList()
    }

    /** 重建维度选择列表按钮（选中高亮、翻页；仅当前可见的 [visibleDimRows] 行）。展开时隐藏
     *  保存/取消/删除 按钮。 */
    private fun rebuildDimEditList() {
        // Removes only the old row widgets. The dialog buttons are hidden while the list is open,
        // because the list is drawn over them.
        dimEditListButtons.forEach { removeWidget(it) }
        dimEditListButtons.clear()
        val covered = dimEditListOpen
        saveButton?.visible = !covered
        cancelButton?.visible = !covered
        tabDeleteButton?.visible = !covered
        if (!dimEditListOpen) return
        val all = TeleportDataCache.worldIds
        if (all.isEmpty()) return
        val r = dimEditListRect()
        val visible = visibleDimRows()
        // For example, 6 worlds with 4 visible allow scroll positions 0 to 2.
        dimEditScroll = dimEditScroll.coerceIn(0, max(0, all.size - visible))
        all.drop(dimEditScroll).take(visible).forEachIndexed { i, dim ->
            // 悬浮提示：完整维度名。
            val b = NineSliceButton(r[0], r[1] + i * 16, r[2], 14,
                Component.literal(TextUtil.truncateString(dimensionDisplayName(dim).string, r[2] - 10)), { toggleDimSelection(dim) },
                tooltip = dimensionDisplayName(dim))
            // Disabled dimensions are drawn as selected, so the highlight shows which ones the tab
            // will hide from.
            b.setSelectedVisual(dim in tabEditDisabledDims)
            dimEditListButtons.add(b)
            addRenderableWidget(b)
        }
    }

    /**
     * Saves the name and the whole disabled-dimension list in one request. The dimensions tab may
     * keep a blank name. Save and delete stay disabled until the reply or the timeout.
     */
    private fun saveTabEdit() {
        if (saving) return // 上一笔保存还没返回时不接受第二次点击
        val tabId = editingTabId ?: return
        val name = (tabEditNameField?.value ?: tabEditNameText).trim()
        // Custom tabs need a name; the "dimensions" page is exempt.
        if (tabId != DIMENSIONS_TAB_ID && name.isEmpty()) {
            playFailSound()
            red("cobblemarket.teleport.need_tab_name")
            return
        }
        saving = true
        saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false
        tabDeleteButton?.active = false
        pendingTabDelete = false
        // The whole set is sent, so the server gets the full list, not just the changes.
        sendToServer(EditTeleportTabPayload(tabId, name, false, tabEditDisabledDims.toList()))
    }

    /**
     * Sends the same payload with a blank name and the delete flag, and remembers the delete so a
     * successful reply can clear the selection.
     */
    private fun deleteTabEdit() {
        if (saving) return
        val tabId = editingTabId ?: return
        if (tabId == DIMENSIONS_TAB_ID) return // built-in page can't be deleted
        saving = true
        saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false
        tabDeleteButton?.active = false
        pendingTabDelete = true
        sendToServer(EditTeleportTabPayload(tabId, "", true))
    }

    /**
     * Resets every field of the tab-edit dialog, including the picker state, so the next open
     * starts fresh.
     */
    private fun closeTabEditDialog() {
        clearWidgets()
        setFocused(null)
        tabEditOpen = false
        editingTabId = null
        tabEditNameField = null
        saveButton = null
        cancelButton = null
        tabDeleteButton = null
        saving = false
        tabEditNameText = ""
        pendingTabDelete = false
        tabEditDisabledDims.clear()
        dimEditListOpen = false
        dimEditScroll = 0
        dimEditButton = null
        dimEditListButtons.clear()
    }

    /**
     * The applications dialog is 260–420 px wide and 150–244 px tall, centred.
     */
    private fun appsDialogRect(): IntArray {
        val w = 420.coerceAtMost(width - 8).coerceAtLeast(260)
        val h = 244.coerceAtMost(height - 8).coerceAtLeast(150)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }
    private fun appsBackButtonRect(): IntArray {
        val r = appsDialogRect()
        val w = 50
        val h = 16
        return intArrayOf(r[0] + r[2] - 14 - w, r[1] + 8, w, h)
    }
    /**
     * The scrollable rows: 7 × 24 = 168 px tall, starting 46 px below the dialog top; the wheel is
     * active only over this area.
     */
    private fun appsListRect(): IntArray {
        val r = appsDialogRect()
        val x = r[0] + 14
        val y = r[1] + 46
        val w = r[2] - 28 - 8   // leave 8px column for the scrollbar
        val h = 7 * 24           // fits 7 rows, no cropping
        return intArrayOf(x, y, w, h)
    }

    /**
     * Requests the list at once and stamps the time, so `tick` waits 2 s before asking again.
     */
    private fun openApplicationsDialog() {
        appsOpen = true
        appsScroll = 0
        appsTab = "new"
        lastAppsRequestAt = System.currentTimeMillis()
        TeleportDataCache.requestApplications()
        setFocused(null)
    }
    /**
     * Also closes a review on top, cancels any scrollbar drag, and clears the hit rectangles.
     */
    private fun closeApplicationsDialog() {
        if (reviewOpen) closeReviewDialog()
        appsOpen = false
        appsScroll = 0
        appsTab = "new"
        appRowButtons.clear()
        appsTabRects.clear()
        ScrollBar.shared.cancel()
        setFocused(null)
    }

    /**
     * Draws the applications list: sub-tabs with a red dot for each kind that has entries, then up
     * to seven rows with avatar, name, time and a review button, then the scrollbar. Hit
     * rectangles are refreshed as they are drawn.
     */
    private fun renderApplicationsDialog(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = appsDialogRect()
        val x = layout[0]; val y = layout[1]; val w = layout[2]; val h = layout[3]
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, w, h, 0, 40)
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.applications_title").withStyle(ChatFormatting.GOLD),
            x + w / 2, y + 10, 0xFFFFFF
        )
        context.fill(x + 14, y + 42, x + w - 14, y + 42 + 1, 0xFF888888.toInt()) // 1px 分隔线

        // Back button (top-right)
        drawBackButton(context, mouseX, mouseY, appsBackButtonRect())
        if (inRect(appsBackButtonRect(), mouseX.toDouble(), mouseY.toDouble())) {
            drawTip(context, Component.translatable("cobblemarket.gui.back"), mouseX, mouseY)
        }

        // "New" / "Editing" page tabs, centered below the title.
        appsTabRects.clear()
        val tabs = listOf(
            "new" to Component.translatable("cobblemarket.teleport.applications_tab_new"),
            "edit" to Component.translatable("cobblemarket.teleport.applications_tab_edit")
        )
        val tabW = 80
        val gap = 4
        // Centres the two 80 px sub-tabs: 164 px in a 420 px dialog starts them 128 px in.
        var tx = x + (w - (tabW * tabs.size + gap * (tabs.size - 1))) / 2
        val ty = y + 22
        for ((id, label) in tabs) {
            val rect = intArrayOf(tx, ty, tabW, 16)
            appsTabRects.add(id to rect)
            val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3],
                if (id == appsTab) 2 else if (hovered) 1 else 0, 120)
            context.drawCenteredString(font, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2,
                if (id == appsTab) 0xFFD700 else 0xFFFFFF)
            // 每个页签独立的红点:该分类下有申请则显示,红点在页签按钮右上角。
            if (TeleportDataCache.applications.any { it.kind == id }) {
                // A 48 px dot scaled by 1/6 becomes 8 px, placed to stick out 2 px past the
                // sub-tab's top-right corner.
                val dot = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/red_dot.png")
                context.pose().pushPose()
                context.pose().translate((rect[0] + rect[2] - 6).toDouble(), (rect[1] - 2).toDouble(), 0.0)
                context.pose().scale(0.16666667f, 0.16666667f, 1f)
                context.blit(dot, 0, 0, 0f, 0f, 48, 48, 48, 48)
                context.pose().popPose()
            }
            tx += tabW + gap
        }

        val all = TeleportDataCache.applications.filter { it.kind == appsTab }
        val total = all.size
        val rowsVisible = 7
        // Clamped here as well, because the list can shrink between frames.
        appsScroll = appsScroll.coerceIn(0, (total - rowsVisible).coerceAtLeast(0))

        // Body: applicant rows (avatar, name, time and a "Review" button).
        appRowButtons.clear()
        val rx = x + 14
        val rw = w - 28 - 8   // leave 8px column for the scrollbar
        var ry = y + 46
        if (all.isEmpty()) {
            // Shows "loading" until the cache reports the applications loaded, then the empty
            // message for this sub-tab.
            val msg = if (TeleportDataCache.applicationsLoaded)
                Component.translatable(if (appsTab == "edit") "cobblemarket.teleport.applications_empty_edit" else "cobblemarket.teleport.applications_empty")
            else Component.translatable("cobblemarket.teleport.loading")
            context.drawCenteredString(font, msg, x + w / 2, ry + 24, 0xAAAAAA)
            return
        }
        for (app in all.drop(appsScroll).take(rowsVisible)) {
            val rowHovered = mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + 24
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, rx, ry, rw, 24,
                if (rowHovered) 1 else 0, 120)
            // An applicant id that is not a valid UUID draws the default skin instead.
            drawPlayerAvatar(context, runCatching { UUID.fromString(app.applicantUuid) }.getOrNull(), app.applicantName, rx + 4, ry + 4, 16)
            // Time right-aligned against the button's left edge; the name then truncates to
            // whatever room is left before it.
            val btnRect = intArrayOf(rx + rw - 4 - 48, ry + 4, 48, 16)
            // A missing timestamp gives an empty string, so the name can use the space.
            val ts = formatApplyTime(app.createdAt, APPLY_ROW_TIME_FORMAT)
            val tsW = font.width(Component.literal(ts))
            val tsX = btnRect[0] - 6 - tsW
            context.drawString(font, Component.literal(ts), tsX, ry + 8, 0xAAAAAA)
            val textX = rx + 24
            // The name gets whatever room is left before the time, with 6 px spacing, but never
            // less than 20 px.
            val nameMax = (tsX - 6 - textX).coerceAtLeast(20)
            context.drawString(font, Component.literal(TextUtil.truncateString(app.applicantName, nameMax)), textX, ry + 8, 0xFFFFFF)
            appRowButtons.add(app.id to btnRect)
            drawRowButton(context, btnRect, Component.translatable("cobblemarket.teleport.review"), mouseX, mouseY)
            ry += 24
        }

        // Vertical scrollbar on the right side of the list.
        ScrollBar.shared.draw(context, rx + rw + 4, y + 46, 7 * 24, total, rowsVisible, appsScroll)
    }

    // Compact button used by the list rows.
    private fun drawRowButton(context: GuiGraphics, rect: IntArray, label: Component, mouseX: Int, mouseY: Int) {
        // The same three-state frame as the other buttons, but without a selected state.
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3],
            if (hovered) 1 else 0, 120)
        context.drawCenteredString(font, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2, 0xFFFFFF)
    }

    /**
     * Copies the 8×8 face square at (8, 8) of a 64×64 skin and scales it by `outSize` / 8; a 16 px
     * avatar is a 2× blow-up.
     */
    private fun drawPlayerAvatar(context: GuiGraphics, uuid: UUID?, name: String, x: Int, y: Int, outSize: Int) {
        val skin = if (uuid != null) PlayerSkinCache.skinFor(uuid, name)
            else ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        val scale = outSize / 8f
        context.pose().scale(scale, scale, 1f)
        context.blit(skin, 0, 0, 8f, 8f, 8, 8, 64, 64)
        context.pose().popPose()
    }

    // Formats a creation timestamp in the system time zone; empty when unset.
    private fun formatApplyTime(ts: Long, format: DateTimeFormatter): String = if (ts <= 0) "" else format.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))

    /**
     * The review dialog is 280–340 px wide and 224–248 px tall, centred.
     */
    private fun reviewDialogRect(): IntArray {
        val w = 340.coerceAtMost(width - 8).coerceAtLeast(280)
        val h = 248.coerceAtMost(height - 8).coerceAtLeast(224)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    /**
     * Opening only rebuilds the widgets; `renderReviewDialog` reads the application from the cache
     * every frame.
     */
    private fun openReviewDialog(applicationId: String) {
        reviewOpen = true
        reviewAppId = applicationId
        rebuildReviewWidgets()
        setFocused(null)
    }

    /**
     * Builds the review buttons in one centred row. Coordinate applications get an extra teleport
     * button. For example, four 60 px buttons with 4 px gaps take 252 px, starting 44 px into a
     * 340 px dialog.
     */
    private fun rebuildReviewWidgets() {
        clearWidgets()
        val r = reviewDialogRect()
        val x = r[0]; val y = r[1]; val w = r[2]; val h = r[3]
        val btnW = 60
        val gap = 4
        val app = TeleportDataCache.applications.firstOrNull { it.id == reviewAppId }
        val teleportMode = app?.mode == TeleportModes.COORDS
        val btnCount = if (teleportMode) 4 else 3
        val totalBtnW = btnW * btnCount + gap * (btnCount - 1)
        var bx = x + (w - totalBtnW) / 2; val by = y + h - 30
        if (teleportMode) {
            addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.review_teleport"),
                { teleportToApplication() }, tooltip = Component.translatable("cobblemarket.teleport.review_teleport_tip")))
            bx += btnW + gap
        }
        addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.approve"),
            { reviewCurrentApplication(true) }))
        bx += btnW + gap
        addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.reject"),
            { reviewCurrentApplication(false) }))
        bx += btnW + gap
        addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.cancel"),
            { closeReviewDialog() }))
    }

    /**
     * Asks the server to move the reviewer to the applied position, then closes both dialogs and
     * the screen.
     */
    private fun teleportToApplication() {
        val appId = reviewAppId ?: return
        sendToServer(TeleportToApplicationPayload(appId))
        // Dismiss the open dialogs and the screen.
        closeApplicationsDialog()
        minecraft?.setScreen(null)
    }

    /**
     * Sends the decision and closes only the review; the list stays open, and `tick` keeps polling
     * only while it is not yet loaded.
     */
    private fun reviewCurrentApplication(approve: Boolean) {
        val id = reviewAppId ?: return
        // 同意时播放成功音效
        if (approve) {
            CobbleMarketClient.playResultSound(true)
        }
        sendToServer(ReviewTeleportApplicationPayload(id, approve))
        closeReviewDialog()
    }

    /**
     * `clearWidgets()` removes the review buttons; the applications list beneath has no widgets,
     * so none need rebuilding.
     */
    private fun closeReviewDialog() {
        clearWidgets()
        setFocused(null)
        reviewOpen = false
        reviewAppId = null
    }

    // 审核弹窗：暗幕在 z=100，弹窗底、内容与子组件在 z=200
    private fun renderReviewDialog(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // If the application has vanished, nothing is drawn, and `tick` closes the dialog.
        val app = TeleportDataCache.applications.firstOrNull { it.id == reviewAppId } ?: return
        val rect = reviewDialogRect()
        val x = rect[0]
        val y = rect[1]
        val w = rect[2]
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 100.0)
        drawScreenDimMask(context, width, height)
        context.pose().popPose()
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 200.0)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, w, rect[3], 0, 40)
        // 标题
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.review_title").withStyle(ChatFormatting.GOLD),
            x + w / 2, y + 10, 0xFFFFFF
        )
        // 标题栏底分隔线
        context.fill(x + 14, y + 32, x + w - 14, y + 32 + 1, 0xFF888888.toInt())

        // Label/value pairs from top to bottom: time, name, target tab and mode, plus dimension,
        // coordinates and facing in coordinate mode.
        val rows = ArrayList<Pair<Component, Component>>()
        // 申请时间、名称
        rows.add(
            Component.translatable("cobblemarket.teleport.apply_time_label")
                to Component.literal(formatApplyTime(app.createdAt, APPLY_FULL_TIME_FORMAT))
        )
        rows.add(
            Component.translatable("cobblemarket.teleport.name_label")
                to Component.literal(TextUtil.truncateString(app.name, 200))
        )
        // 目标栏目
        rows.add(
            Component.translatable("cobblemarket.teleport.target_tab_label")
                to applicationTabLabel(app.tabId)
        )
        rows.add(
            Component.translatable("cobblemarket.teleport.mode_label")
                to Component.translatable(
                    if (app.mode == TeleportModes.COORDS) "cobblemarket.teleport.mode_coords"
                    else "cobblemarket.teleport.mode_command"
                )
        )
        if (app.mode == TeleportModes.COORDS) {
            rows.add(
                Component.translatable("cobblemarket.teleport.dimension_label")
                    to dimensionName(app.dimension)
            )
            rows.add(
                Component.translatable("cobblemarket.teleport.coords_label")
                    to Component.literal(String.format(Locale.ROOT, "%.1f / %.1f / %.1f", app.x, app.y, app.z))
            )
            rows.add(
                Component.translatable("cobblemarket.teleport.facing_label")
                    to Component.literal(String.format(Locale.ROOT, "%.1f / %.1f", app.yaw, app.pitch))
            )
        }
        val iconLabel = Component.translatable("cobblemarket.teleport.icon_label")
        // 标签列取所有标签（含图标标签）的最大宽度，值列取最长值并限制在弹窗可用宽内，两列整体居中
        val labelW = (rows.map { it.first } + iconLabel).maxOf { font.width(it) }
        // For example, in a 340 px dialog with 60 px labels, values may use up to 340 − 28 − 60 −
        // 12 = 240 px.
        val maxValueW = (w - 28 - labelW - 12).coerceAtLeast(40)
        val valueW = rows.maxOf { font.width(it.second) }.coerceAtMost(maxValueW)
        // Centres the label column, a 12 px gap and the value column; labels are right-aligned 8
        // px before the values.
        val startX = x + (w - (labelW + 12 + valueW)) / 2
        val valueX = startX + labelW + 12
        // 申请人行（头像 + 文字，整体居中）；UUID 无法解析时传 null
        val applicantLine = Component.translatable(
            "cobblemarket.teleport.applicant_line",
            Component.literal(TextUtil.truncateString(app.applicantName, w - 120))
        )
        val headSize = 24
        val groupW = headSize + 8 + font.width(applicantLine)
        val headX = x + (w - groupW) / 2
        // An unparsable applicant id draws the default skin, as in the list.
        val uuid: UUID? = runCatching { UUID.fromString(app.applicantUuid) }.getOrNull()
        drawPlayerAvatar(context, uuid, app.applicantName, headX, y + 38, headSize)
        context.drawString(font, applicantLine, headX + headSize + 8, y + 44, 0xFFFFFF)
        // Rows start 72 px down in 14 px steps. Seven coordinate rows end at 170, just above the
        // icon row at 172; command mode's four rows leave room for up to three wrapped command
        // lines.
        var rowY = y + 72
        for ((label, value) in rows) {
            context.drawString(font, label, valueX - 8 - font.width(label), rowY, 0xAAAAAA)
            context.drawString(font, Component.literal(TextUtil.truncateString(value.string, valueW)), valueX, rowY, 0xFFFFFF)
            rowY += 14
        }
        if (app.mode == TeleportModes.COMMAND) {
            val commandLabel = Component.translatable("cobblemarket.teleport.command_label")
            context.drawString(font, commandLabel, valueX - 8 - font.width(commandLabel), rowY, 0xAAAAAA)
            // 按值列可用宽度折行，最多 3 行
            val cmdWrapW = (x + w - 14 - valueX).coerceAtLeast(40)
            // The command wraps to the value column's width, and only the first three lines are
            // drawn.
            val cmdLines = font.split(Component.literal(app.command), cmdWrapW)
            cmdLines.take(3).forEachIndexed { i, line -> context.drawString(font, line, valueX, rowY + i * 10, 0xFFFFFF) }
        }
        // 图标行（默认 / 自定义贴图 / 加载中或失败）
        val iconY = y + 172
        context.drawString(font, iconLabel, valueX - 8 - font.width(iconLabel), iconY, 0xAAAAAA)
        // A blank icon name shows "default"; otherwise the loaded image is fitted into 24 px, or a
        // placeholder is shown while it is still missing.
        if (app.iconFile.isBlank()) {
            context.drawString(font, Component.translatable("cobblemarket.teleport.icon_default"), valueX, iconY, 0x888888)
        } else {
            val icon = TeleportIconTextures.get(app.iconFile)
            if (icon != null) {
                drawTextureFit(context, icon.id, icon.width, icon.height, valueX, iconY - 6, 24)
            } else {
                // A failed load shows a dash instead of "loading", because failed files are not
                // requested again.
                val loadingFailed = TeleportIconTextures.isFailed(app.iconFile)
                context.drawString(
                    font,
                    if (loadingFailed) Component.literal("\u2014") else Component.translatable("cobblemarket.gui.loading"),
                    valueX, iconY, 0x888888
                )
            }
        }
        // 子组件（按钮等）画在弹窗之上
        super.render(context, mouseX, mouseY, 0f)
        // Popping only after `super.render` keeps the review buttons at the dialog's raised depth.
        context.pose().popPose()
    }

    /** 审核弹窗的目标栏目名（找不到栏目时：空或 dimensions → 维度栏目，否则原 id）。 */
    private fun applicationTabLabel(tabId: String): Component {
        // An unknown id shows as the dimensions tab when it is blank or the dimensions id, and as
        // the raw id otherwise.
        TeleportDataCache.tabs.firstOrNull { it.id == tabId }?.let { return tabLabel(it) }
        return if (tabId.isBlank() || tabId == DIMENSIONS_TAB_ID) {
            Component.translatable("cobblemarket.teleport.tab.dimensions")
        } else {
            Component.literal(tabId) // 未找到栏目 → 显示原 id
        }
    }

    /**
     * Only the three vanilla dimension ids are translated; a blank id shows "none" and any other
     * id is shown as it is.
     */
    private fun dimensionName(dim: String): Component {
        return when (dim) {
            "minecraft:overworld" -> Component.translatable("cobblemarket.teleport.dimension.overworld")
            "minecraft:the_nether" -> Component.translatable("cobblemarket.teleport.dimension.nether")
            "minecraft:the_end" -> Component.translatable("cobblemarket.teleport.dimension.end")
            else -> if (dim.isBlank()) Component.translatable("cobblemarket.teleport.coords_none")
            else Component.literal(dim)
        }
    }

    /** 服务端保存结果回调：按当前打开的弹窗收尾。 */
    fun onSaveResult(payload: TeleportSaveResultPayload) {
        // Handles the server's reply for whichever dialog is open, checked in a fixed order. Each
        // branch clears `saving`, shows the message and plays the result sound; on success it
        // closes the dialog, and on failure it leaves the dialog open for another try.
        if (adding) {
            saving = false
            saveButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            // 成功关弹窗前记下新传点 id，以便随后定位
            if (payload.success) {
                // Remembered so `tick` can page to the new entry once the refreshed data contains
                // it.
                pendingFocusEntryId = payload.entryId
                closeEditDialog()
            }
            return
        }
        if (applying || ownerEdit) {
            saving = false; saveButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            if (payload.success) closeEditDialog()
            return
        }
        if (tabAddOpen) {
            saving = false; saveButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            if (payload.success) {
                // 栏目添加成功 → 跳到新建栏目（entryId 即 tabId）
                if (payload.entryId.isNotBlank()) selectedTabId = payload.entryId
                page = 0
                closeTabAddDialog()
            }
            return
        }
        if (tabEditOpen) {
            saving = false; saveButton?.active = true; tabDeleteButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            if (payload.success) {
                // 删除的是当前选中栏目 → 清空选择
                if (pendingTabDelete && selectedTabId == editingTabId) selectedTabId = null
                pendingTabDelete = false
                page = 0; closeTabEditDialog()
            } else pendingTabDelete = false
            return
        }
        // 只处理与当前编辑传点 id 匹配的结果
        if (editEntryId != payload.entryId) return
        // Reached only for the admin edit dialog or with no dialog open. A reply for another entry
        // id, or one arriving after the dialog closed, changes nothing.
        saving = false
        saveButton?.active = true
        minecraft?.player?.displayClientMessage(payload.message, false)
        CobbleMarketClient.playResultSound(payload.success)
        if (payload.success) closeEditDialog()
    }

    // 键盘：弹窗优先处理 ESC / Enter，无弹窗时 ESC 返回快捷展柜
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Esc and Enter go to the topmost view first. Esc closes an open dropdown or picker before
        // it closes the dialog, and Enter saves only when no list is open. Other keys go to the
        // focused widget through `super`.
        if (editDialogOpen()) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> {
                    // 目标栏目列表开着时 ESC 只收起列表
                    if ((applying || adding) && targetTabListOpen) {
                        playButtonClickSound(); targetTabListOpen = false; targetTabScroll = 0; rebuildTargetTabList()
                    } else { playButtonClickSound(); closeEditDialog() }
                    return true
                }
                // Enter is consumed even when it does not save, so it never reaches a widget while
                // the dropdown is open.
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { if (!(applying || adding) || !targetTabListOpen) saveEdit(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        if (tabAddOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> { playButtonClickSound(); closeTabAddDialog(); return true }
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { saveTabAdd(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        if (tabEditOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> {
                    // 维度编辑列表开着时 ESC 只收起列表
                    if (dimEditListOpen) { playButtonClickSound(); closeDimEditList() }
                    else { playButtonClickSound(); closeTabEditDialog() }
                    return true
                }
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (dimEditListOpen) return true // 列表打开时 Enter 不保存
                    saveTabEdit(); return true
                }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        // 审核弹窗：ESC 关窗
        if (reviewOpen) {
            // Esc closes only the review, returning to the applications list.
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> { playButtonClickSound(); closeReviewDialog(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        // 申请列表弹窗：ESC 关窗
        if (appsOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> { playButtonClickSound(); closeApplicationsDialog(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        // 无弹窗：ESC 播关闭音并返回快捷展柜
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // With no dialog open, Esc returns to the quick showcase screen instead of just
            // closing.
            CloseAnimation.playCloseSound()
            returnToQuickShowcase()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /** 对话框打开时按住快捷展示键，吞掉该键字符，避免误输入。 */
    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        // While the quick-showcase key is held during a dialog, its character is swallowed so it
        // never lands in a text box; any other character is typed normally.
        if ((editDialogOpen() || tabAddOpen || tabEditOpen) && CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            val k = CobbleMarketClient.quickShowcaseKeyChar()
            if (k != null && chr.equals(k, ignoreCase = true)) return true
        }
        return super.charTyped(chr, modifiers)
    }

    /**
     * 从传送 UI 回到快捷展示。
     * 长按模式下补一次按键状态检查，确保松手时同时关闭两层 UI。
     */
    private fun returnToQuickShowcase() {
        // Replaces this screen with the quick showcase. In hold mode, if the key is already
        // released, the showcase is told to close at once, so both screens go away together.
        val mc = minecraft ?: return
        val qs = QuickShowcaseScreen(true)
        mc.setScreen(qs)
        if (!ClientConfig.quickShowcasePressOnce && !CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            qs.requestClose()
        }
    }

    /** 对本地缓存中尚未加载的条目图标发起一次请求（去重 + 分批）。 */
    private fun ensureIconsRequested() {
        // Collects icon files used by entries and applications that are not yet loaded, not failed
        // and not yet requested, in order and without duplicates. At most 8 are sent per call; for
        // example, 20 missing files go out as 8, 8 and 4 over three ticks.
        val need = LinkedHashSet<String>()
        for (tab in TeleportDataCache.tabs) for (e in tab.entries) {
            val file = e.iconFile
            if (file.isNotBlank() && TeleportIconTextures.get(file) == null
                && !TeleportIconTextures.isFailed(file) && !requestedIcons.contains(file)) need.add(file)
        }
        for (app in TeleportDataCache.applications) {
            val file = app.iconFile
            if (file.isNotBlank() && TeleportIconTextures.get(file) == null
                && !TeleportIconTextures.isFailed(file) && !requestedIcons.contains(file)) need.add(file)
        }
        if (need.isEmpty()) return
        val batch = need.take(8).also { requestedIcons.addAll(it) }
        sendToServer(RequestTeleportIconsPayload(batch))
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not, so
     * touching rectangles never both match.
     */
    private fun inRect(rect: IntArray, mx: Double, my: Double): Boolean =
        mx >= rect[0] && mx < rect[0] + rect[2] && my >= rect[1] && my < rect[1] + rect[3]

    /**
     * Shows a red chat message from a translation key; with no client or player it silently does
     * nothing.
     */
    private fun red(key: String, vararg args: Any) {
        ((minecraft ?: return).player ?: return).displayClientMessage(
            Component.translatable(key, *args).withStyle(ChatFormatting.RED), false)
    }

    // region Tooltip
    private fun drawEntryTooltip(context: GuiGraphics, entry: TeleportEntry, mouseX: Int, mouseY: Int) {
        // Tooltip lines: name, a usage or "not set" line, the cooldown when positive, and a
        // right-click hint for admins or for the entry's owner.
        val lines = mutableListOf<Component>()
        lines.add(entryName(entry))
        lines.add(
            Component.translatable(
                if (entry.mode == TeleportModes.UNSET) "cobblemarket.teleport.not_set"
                else "cobblemarket.teleport.hint"
            ).withStyle(ChatFormatting.GRAY)
        )
        if (entry.cooldownSeconds > 0)
            lines.add(Component.translatable("cobblemarket.teleport.cooldown_tip", entry.cooldownSeconds).withStyle(ChatFormatting.GRAY))
        // 有编辑权限时可编辑任意瞬移点；否则只提示自己设置的瞬移点可编辑。
        if (canEdit()) lines.add(Component.translatable("cobblemarket.teleport.right_click_edit").withStyle(ChatFormatting.GRAY))
        else if (isOwnEntry(entry)) lines.add(Component.translatable("cobblemarket.teleport.right_click_edit_own").withStyle(ChatFormatting.GRAY))

        val pad = 4; val lineH = font.lineHeight + 2
        var w = font.width(lines.first())
        for (l in lines.drop(1)) w = maxOf(w, font.width(l))
        w += pad * 2
        val h = lines.size * lineH + pad * 2 - 2
        var x = mouseX + 12; var y = mouseY + 12
        // Flips to the left of the cursor when it would cross the right edge, then clamps to a 4
        // px margin. For example, on a 400 px screen with the mouse at x 380 and a 100 px tooltip,
        // 392 + 100 > 396, so x = 380 − 12 − 100 = 268.
        if (x + w > this.width - 4) x = mouseX - 12 - w; if (x < 4) x = 4
        if (y + h > this.height - 4) y = mouseY - 12 - h; if (y < 4) y = 4
        // Raised to z = 400 so it covers the entry buttons and any dialog content.
        context.pose().pushPose(); context.pose().translate(0.0, 0.0, 400.0)
        context.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 120)
        for ((index, line) in lines.withIndex())
            context.drawString(this.font, line, x + pad, y + pad + index * lineH, if (index == 0) 0xFFFFFF else 0xAAAAAA)
        context.pose().popPose()
    }

    /**
     * Single-line tooltip with the same placement rules and depth as `drawEntryTooltip`.
     */
    private fun drawTip(context: GuiGraphics, text: Component, mouseX: Int, mouseY: Int) {
        val pad = 4
        val w = font.width(text) + pad * 2; val h = font.lineHeight + pad * 2
        var x = mouseX + 12; var y = mouseY + 12
        if (x + w > this.width - 4) x = mouseX - 12 - w; if (x < 4) x = 4
        if (y + h > this.height - 4) y = mouseY - 12 - h; if (y < 4) y = 4
        context.pose().pushPose(); context.pose().translate(0.0, 0.0, 400.0)
        context.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 120)
        context.drawString(this.font, text, x + pad, y + pad, 0xFFFFFF)
        context.pose().popPose()
    }

    /**
     * Layout constants, texture ids, and the tables of default icons.
     */
    private companion object {
        private const val DIALOG_W = 480
        private const val DIALOG_H = 232
        private const val PAD = 14
        private const val TITLE_DIVIDER_Y = 32
        private const val TAB_ROW_Y = 38
        private const val TAB_H = 20
        private const val TAB_PAGER = 20
        private const val TAB_PAGER_GAP = 4
        /**
         * The entry row starts 68 px below the dialog top, under the title divider and the tab
         * strip.
         */
        private const val BUTTON_TOP = 68
        /**
         * Largest entry button size; `layout()` only ever shrinks from here.
         */
        private const val BUTTON_DESIGN = 128
        private const val BUTTON_GAP_DESIGN = 16
        private const val LIFT = 10
        private const val BACK_BTN_W = 50
        private const val BACK_BTN_H = 16
        private const val BACK_ICON_SIZE = 12
        private const val BACK_TEX = 48
        private val BACK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png")
        private const val TITLE_ICON_BTN = 20
        private const val TITLE_GAP = 4
        private const val EDIT_DIALOG_W = 320
        private const val EDIT_DIALOG_H = 242
        private const val ADD_DIALOG_H = 264
        private const val DELETE_W = 44
        private const val DELETE_H = 16
        private const val LOCATION_BTN_SIZE = 22
        private const val APPLY_ICON_BTN = 22
        private const val APPLY_TAB_LIST_ROWS = 4
        private const val APPLY_TAB_ROW_H = 14
        private const val APPLY_TAB_ROW_STEP = 16
        private val GALLERY_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photos.png")
        private const val GALLERY_ICON_TEX = 48
        private val PREV_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png")
        private val NEXT_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png")
        private const val PAGER_ICON_TEX = 48
        private const val PAGER_ARROW = 22
        private const val PAGER_GAP = 4
        private const val PAGER_ICON_SIZE = 16
        private const val TAB_ADD_DIALOG_W = 260
        private const val TAB_ADD_DIALOG_H = 120
        private const val TAB_EDIT_DIALOG_H = 150
        private const val DIM_EDIT_ROW_H = 16
        private const val DIM_EDIT_LIST_ROWS = 4
        private const val APPS_TAB_Y = 22
        private const val APPS_DIVIDER_Y = 42
        private const val APPS_DIALOG_W = 420
        private const val APPS_DIALOG_H = 244
        private const val APPS_ROW_START = 46
        private const val APPS_ROWS = 7
        private const val APPS_ROW_H = 24
        private const val APP_BTN_W = 48
        private const val APP_BTN_H = 16
        private const val APP_SCROLL_GAP = 8
        private const val REVIEW_DIALOG_W = 340
        private const val REVIEW_DIALOG_H = 248
        private const val REVIEW_ROW_TOP = 72
        private const val REVIEW_ROW_STEP = 14
        private const val REVIEW_ROW_GAP = 12
        private const val REVIEW_ICON_ROW_TOP = 172
        /**
         * Short month-day time for list rows, and the full date and time for the review dialog,
         * both in the system time zone.
         */
        private val APPLY_ROW_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
        private val APPLY_FULL_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        /**
         * Entries per page; `pageCount`, `pageEntries` and the focus jump in `tick` all divide by
         * it.
         */
        private const val PAGE_SIZE = 3
        private const val SAVE_TIMEOUT_MS = 3000L
        private const val DATA_RETRY_MS = 2000L
        private const val SERVER_UNSUPPORTED_MS = 5000L
        private const val MAX_ICON_BATCH = 8
        private val QUICK_ADD_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/quick_command_add.png")
        private const val QUICK_ADD_TEX = 48
        private const val DEFAULT_ICON_TEX_SIZE = 256
        private const val GENERIC_ICON_SIZE = 48
        private val GENERIC_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/location.png")

        /**
         * Built-in default icons looked up by entry id; `drawEntryIcon` and `maskedIconFor` try
         * this before the dimension table.
         */
        private val DEFAULT_ICON_TEX: Map<String, ResourceLocation> = mapOf(
            "overworld" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_overworld.png"),
            "nether" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_nether.png"),
            "end" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_end.png"),
        )
        /**
         * Default icons for coordinate entries, looked up by the stored dimension id.
         */
        private val DEFAULT_ICON_TEX_BY_DIMENSION: Map<String, ResourceLocation> = mapOf(
            "minecraft:overworld" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_overworld.png"),
            "minecraft:the_nether" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_nether.png"),
            "minecraft:the_end" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_end.png"),
        )
        /**
         * Last-resort item icons for the built-in ids; any other id gets a compass.
         */
        private val DEFAULT_ICON_ITEM: Map<String, Item> = mapOf(
            "overworld" to Items.GRASS_BLOCK,
            "nether" to Items.NETHERRACK,
            "end" to Items.END_STONE,
        )
    }


}

package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.TeleportIconTextures
import com.braronix.cobblemarket.permission.RequestPermissionSnapshotPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.teleport.TeleportEntry
import com.braronix.cobblemarket.teleport.TeleportTab
import java.time.format.DateTimeFormatter
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * The teleport screen draws its own dialogs over the world. It has an empty title, no background
 * dimming and does not pause the game.
 */
class TeleportScreen : Screen(Component.literal("")) {

    private var dialogX = 0
    private var dialogY = 0
    private var dialogW = 0
    private var dialogH = 0

    private var btn = BUTTON_DESIGN
    private var btnGap = BUTTON_GAP_DESIGN
    private var buttonsX = 0
    private var buttonsY = 0

    private var tabRowY = 0

    private var hintY = 0

    // ---- tabs ----
    private var selectedTabId: String? = null
    private val tabRects = mutableListOf<Pair<IntArray, String?>>() // rect, tabId
    private var tabPage = 0
    private var tabPageCount = 1
    private var lastAutoJumpTabId: String? = null
    private var tabPagerPrevRect = IntArray(4)
    private var tabPagerNextRect = IntArray(4)

    private var page = 0
    private var pendingFocusEntryId: String? = null

    private var pagerPrevRect = IntArray(4)
    private var pagerNextRect = IntArray(4)

    private var editEntryId: String? = null
    private var ownerEdit = false
    private var adding = false        // add dialog
    private var applying = false      // apply dialog
    private var targetTabId: String? = null
    private var targetTabListOpen = false
    private var targetTabScroll = 0
    private val targetTabOptionButtons = mutableListOf<NineSliceButton>()

    private var editDraft: EditDraft? = null

    private var nameField: EditBox? = null
    private var iconField: EditBox? = null
    private var commandField: EditBox? = null
    private var cooldownField: EditBox? = null
    private var modeCoordsButton: NineSliceButton? = null
    private var modeCommandButton: NineSliceButton? = null
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null
    private var captureReady = false

    // the chosen icon image awaiting save
    private var chosenIconBytes: ByteArray? = null
    private var chosenIconTexture: ResourceLocation? = null
    private var chosenIconTexW = 0
    private var chosenIconTexH = 0
    // masked previews for teleport-button icons; destroyed by destroyMaskedIcons()
    private class MaskedIcon(val id: ResourceLocation, val texture: DynamicTexture)
    private val maskedIcons = HashMap<Pair<String, Int>, MaskedIcon>()
    private var interiorMask: BooleanArray? = null
    private var interiorMaskFailed = false

    // ---- tab maintenance dialog: add ----
    private var tabAddOpen = false
    private var tabNameField: EditBox? = null
    private var pendingTabNameText = ""
    private var addTabRect = IntArray(4)

    // ---- tab maintenance dialog: edit ----
    private var tabEditOpen = false
    private var editingTabId: String? = null
    private var tabEditNameText = ""
    private var tabEditNameField: EditBox? = null
    private var tabDeleteButton: NineSliceButton? = null
    private var pendingTabDelete = false
    // dimensions disabled for the tab being edited
    private val tabEditDisabledDims = mutableSetOf<String>()
    private var dimEditListOpen = false
    private var dimEditScroll = 0
    private var dimEditButton: NineSliceButton? = null
    private val dimEditListButtons = mutableListOf<NineSliceButton>()

    // ---- teleport applications ----
    private var appsOpen = false
    /**
     * The applications view opens on the "new" tab.
     */
    private var appsTab = "new"
    private val appsTabRects = mutableListOf<Pair<String, IntArray>>()
    private var appsScroll = 0
    private var lastAppsRequestAt = 0L
    private val appRowButtons = mutableListOf<Pair<String, IntArray>>() // appId, rect
    // review dialog
    private var reviewOpen = false
    private var reviewAppId: String? = null

    // field values carried over when the widgets are rebuilt
    private var pendingNameText = ""
    private var pendingIconText = ""
    private var pendingCommandText = ""
    private var pendingCooldownText = ""

    // server sync
    private var saving = false
    private var saveStartedAt = 0L
    private var requestedThisSession = false
    private var loadStartedAt = 0L
    private var lastDataRequestAt = 0L
    private val requestedIcons = mutableSetOf<String>()

    // default icon fallback caches
    private val defaultTexExists = mutableMapOf<String, Boolean>()
    private val defaultStacks = mutableMapOf<String, ItemStack>()
    private val warnedIconFallback = mutableSetOf<String>()

    override fun init() {
        super.init()
        // keep in-progress dialog values across re-init: flush the current field values,
        // then rebuild the widgets with the new layout.
        destroyMaskedIcons()
        ensureChosenIconPreview()
        // Field values are flushed only while a dialog that owns those widgets is open. Closed
        // dialogs keep their pending text untouched.
        if (editDialogOpen()) {
            nameField?.let { pendingNameText = it.value }
            iconField?.let { pendingIconText = it.value }
            commandField?.let { pendingCommandText = it.value }
            cooldownField?.let { pendingCooldownText = it.value }
        }
        if (tabAddOpen) tabNameField?.let { pendingTabNameText = it.value }
        if (tabEditOpen) tabEditNameField?.let { tabEditNameText = it.value }
        // clearWidgets drops every widget, so all fields and buttons must be rebuilt below for
        // whichever dialogs are still open.
        clearWidgets()
        // Clearing focus keeps it off a widget that has just been removed.
        setFocused(null)
        // drop references to the removed widgets; the rebuild* calls below recreate them
        nameField = null; iconField = null; commandField = null; modeCoordsButton = null; modeCommandButton = null
        saveButton = null; cancelButton = null; cooldownField = null
        tabNameField = null; tabEditNameField = null; tabDeleteButton = null
        layout()
        currentTab()
        if (editDialogOpen()) rebuildEditWidgets()
        if (tabAddOpen) rebuildTabAddWidgets()
        if (tabEditOpen) rebuildTabEditWidgets()
        if (reviewOpen) rebuildReviewWidgets()
        // init runs again on every resize, so the permission snapshot, refresh and icon retry fire
        // only on the first init of this screen instance.
        if (!requestedThisSession) {
            requestedThisSession = true
            loadStartedAt = System.currentTimeMillis()
            // Starting the retry clock at the first request makes tick wait a full 2 s before
            // asking again.
            lastDataRequestAt = loadStartedAt
            sendToServer(RequestPermissionSnapshotPayload())
            // request fresh data once per screen session
            TeleportDataCache.requestRefresh()
            // retry icons that failed to build earlier
            TeleportIconTextures.retryFailed()
        }
    }

    override fun tick() {
        super.tick()
        val now = System.currentTimeMillis()
        // If the server has not answered 3 s after a save, save and delete are re-enabled so the
        // dialog cannot stay locked.
        if (saving && now - saveStartedAt > 3000L) {
            saving = false
            saveButton?.active = true
            tabDeleteButton?.active = true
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
            // While the entry is not yet listed (index -1), the pending id is kept and checked
            // again on the next tick.
            if (index >= 0) {
                // Example: an entry at index 7 lands on page 2, which holds indices 6 to 8.
                page = index / PAGE_SIZE
                pendingFocusEntryId = null
            }
        }
        ensureIconsRequested()
    }

    /**
     * The entry dialog counts as open while adding, applying, or editing an existing entry.
     */
    private fun editDialogOpen(): Boolean = adding || applying || editEntryId != null

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // no dim, no blur
    }

    override fun isPauseScreen(): Boolean = false

    private fun allEntries(): List<TeleportEntry> {
        val tab = currentTab() ?: return emptyList()
        // a tab that disables the current dimension shows no entries at all
        if (tabDisabledHere(tab)) return emptyList()
        return tab.entries
    }

    private fun tabDisabledHere(tab: TeleportTab): Boolean {
        // A tab with no disabled dimensions skips the player lookup.
        if (tab.disabledDimensions.isEmpty()) return false
        // With no player or level, for example while disconnecting, the tab is treated as enabled.
        val dim = minecraft?.player?.level()?.dimension()?.location()?.toString() ?: return false
        return tab.disabledDimensions.contains(dim)
    }

    // paged list of the current tab's entries (3 per page)
    private fun pageCount(): Int = ((allEntries().size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
    private fun pageEntries(): List<TeleportEntry> {
        // Entries can shrink after a refresh or a tab change, so the stored page is clamped before
        // slicing. The clamp also writes back to page.
        page = page.coerceIn(0, pageCount() - 1)
        val all = allEntries()
        return all.drop(page * PAGE_SIZE).take(PAGE_SIZE)
    }

    private fun layout() {
        // The upper bound is applied before the lower one, so the 240 minimum wins on narrow
        // screens. Example: width 200 gives 192, then 240, and dialogX becomes -20.
        dialogW = DIALOG_W.coerceAtMost(width - 8).coerceAtLeast(240)
        dialogH = DIALOG_H.coerceAtMost(height - 8).coerceAtLeast(160)
        dialogX = (width - dialogW) / 2
        dialogY = (height - dialogH) / 2

        // design size, shrunk when the dialog is too small for three buttons plus gaps and pagers
        val availableW = dialogW - PAD * 2
        // Example with the design sizes: dialogW 480 gives availableW 452, and (452 - 32 - 52) / 3
        // = 122, so each button is at most 122 wide.
        val maxBtnW = (availableW - BUTTON_GAP_DESIGN * 2 - (PAGER_ARROW + PAGER_GAP) * 2) / 3
        val maxBtnH = dialogH - BUTTON_TOP - 28
        // maxBtnH with the design height is 232 - 68 - 28 = 136, so btn becomes min(128, 122, 136)
        // = 122. The floor of 32 wins even when that overflows a very small dialog.
        btn = minOf(BUTTON_DESIGN, maxBtnW, maxBtnH).coerceAtLeast(32)
        // Example: btn 122 gives a gap of 15, so totalW is 122 * 3 + 15 * 2 = 396 and the row
        // starts 42 px inside a 480-wide dialog.
        btnGap = (btn / 8).coerceIn(4, 16)
        val totalW = btn * 3 + btnGap * 2
        buttonsX = dialogX + (dialogW - totalW) / 2
        buttonsY = dialogY + BUTTON_TOP

        tabRowY = dialogY + TAB_ROW_Y
        hintY = dialogY + dialogH - 24
    }

    private companion object {
        private const val DIALOG_W = 480
        private const val DIALOG_H = 232
        private const val PAD = 14
        private const val TITLE_DIVIDER_Y = 32
        private const val TAB_ROW_Y = 38
        private const val TAB_H = 20
        private const val TAB_PAGER = 20
        private const val TAB_PAGER_GAP = 4
        private const val BUTTON_TOP = 68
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
         * The row format omits the year to fit a list row. The review dialog shows the full date.
         */
        private val APPLY_ROW_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
        private val APPLY_FULL_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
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

        private val DEFAULT_ICON_TEX: Map<String, ResourceLocation> = mapOf(
            "overworld" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_overworld.png"),
            "nether" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_nether.png"),
            "end" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_end.png"),
        )
        /**
         * The same three textures, keyed by full dimension id rather than by the short names used
         * in DEFAULT_ICON_TEX.
         */
        private val DEFAULT_ICON_TEX_BY_DIMENSION: Map<String, ResourceLocation> = mapOf(
            "minecraft:overworld" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_overworld.png"),
            "minecraft:the_nether" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_nether.png"),
            "minecraft:the_end" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/dim_end.png"),
        )
        /**
         * These item stacks are keyed by the same short names as DEFAULT_ICON_TEX.
         */
        private val DEFAULT_ICON_ITEM: Map<String, Item> = mapOf(
            "overworld" to Items.GRASS_BLOCK,
            "nether" to Items.NETHERRACK,
            "end" to Items.END_STONE,
        )
    }

}

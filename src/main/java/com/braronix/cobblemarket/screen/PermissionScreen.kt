/*
 * Runs a client screen for viewing and editing per-player market permission grants, driven by
 * payloads exchanged with the server. init lays out the tabs, the search row and the per-row
 * buttons, then requestCurrentTabData asks the server for the grant list or the audit log. When
 * the reply arrives, onPermissionList or onPermissionAudit stores it and rebuilds the cached rows
 * and buttons. Typing filters rows locally and, after a 250 ms pause checked from render, requests
 * name suggestions; their reply opens a dropdown only if it matches lastRequestPrefix. The edit
 * dialog sits on the same screen: it hides the main controls and adds its own widgets, and closing
 * it clears every widget and runs init again.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.LoadState
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.clampTooltipRows
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.network.PlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.RequestPlayerNameSuggestionsPayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.permission.PermissionAuditPayload
import com.braronix.cobblemarket.permission.PermissionListDataPayload
import com.braronix.cobblemarket.permission.RemovePlayerPermissionsPayload
import com.braronix.cobblemarket.permission.RequestPermissionAuditPayload
import com.braronix.cobblemarket.permission.RequestPermissionListPayload
import com.braronix.cobblemarket.permission.SavePlayerPermissionsPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Admin screen that lists players who have been granted market permissions, with two tabs:
 * "Granted" (edit/remove grants) and "Audit log" (grant/revoke records). Removing is one click;
 * editing opens a dialog with a toggle button ([NineSliceButton.setSelectedVisual]) per node.
 * The grants tab has a name search with server-side name suggestions; a name that is not in the
 * list opens the dialog for a new entry.
 */
class PermissionScreen : Screen(Component.translatable("cobblemarket.perm.title")) {
    /**
     * The panel is 300 px wide and centred; every x offset below is relative to panelLeft = width
     * / 2 - 150.
     */
    private val panelWidth = 300
    private val rowHeight = 22
    private val tabRowY = 44
    private val searchRowY = 62
    /**
     * Grant rows start at 86 so they sit under the search row (y 62, 16 high); the audit tab has
     * no search row, so its rows start higher, at 66.
     */
    private val grantsListStartY = 86
    private val auditListStartY = 66
    // Row layout (relative): search field at the left, then [+ Add] and [× Clear]; edit/remove
    // buttons at the right end of each list row.
    private val editBtnX = panelWidth - 50 - 4 - 44
    private val removeBtnX = panelWidth - 50
    private val addBtnX = editBtnX - 4 - 44
    private val searchFieldW = addBtnX - 4 - 2

    /**
     * 0 is the grants tab and 1 the audit tab; listStartY, currentLoadState, displayCount,
     * rebuildRowButtons and render all branch on this value.
     */
    private var currentTab = 0
    private var grantsTabButton: NineSliceButton? = null
    private var auditTabButton: NineSliceButton? = null

    // Grants tab
    private var entries: List<PermissionListDataPayload.Entry> = emptyList()
    /**
     * Each tab has its own LoadState, marked loaded when that tab's payload arrives, and render
     * asks the state of the tab being shown for the empty-message key.
     */
    private val grantsLoadState = LoadState()
    private val auditLoadState = LoadState()
    // Filtered by search string; hover and row widgets index into this list.
    private var filtered: List<PermissionListDataPayload.Entry> = emptyList()
    // Row display strings, cached in rebuildFiltered so `render` doesn't rebuild them every frame.
    private var rowNames: List<String> = emptyList()
    /**
     * Parallel to filtered: the entry at index idx has its name in rowNames[idx] and its
     * translated node list in rowNodes[idx].
     */
    private var rowNodes: List<String> = emptyList()
    /**
     * Index of the first shown row in the current tab's list; every clamp keeps it within
     * 0..max(0, displayCount() - maxVisible()).
     */
    private var scrollOffset = 0
    /**
     * Index among the visible rows, not the list index, of the row under the mouse; -1 means none,
     * and it is recomputed each frame in renderBackground.
     */
    private var hoveredRow = -1
    private var searchField: EditBox? = null
    private var backButton: NineSliceButton? = null
    private var addButton: NineSliceButton? = null
    private var clearButton: NineSliceButton? = null
    private val editButtons = mutableListOf<NineSliceButton>()
    private val removeButtons = mutableListOf<NineSliceButton>()

    // Edit/add dialog state
    private var editingEntry: PermissionListDataPayload.Entry? = null
    /**
     * Nodes ticked in the open dialog; toggleNode adds and removes, and confirmSave reorders them
     * to follow MarketPermissions.ALL.
     */
    private val selectedNodes = linkedSetOf<String>()
    /**
     * Maps each node to its toggle button so toggleNode can repaint only the clicked one.
     */
    private val nodeButtonByNode = linkedMapOf<String, NineSliceButton>()
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null

    // Player-name autocomplete dropdown
    private var suggestions: List<String> = emptyList()
    private var suggestionsOpen = false
    /**
     * suggestDirty and lastSuggestEdit form the debounce pair: the search responder sets both and
     * checkSuggestDebounce consumes them.
     */
    private var suggestDirty = false
    private var lastSuggestEdit = 0L
    private var suggestScroll = 0
    /**
     * One-shot flag, set just before a programmatic setValue and reset by the search responder on
     * its next call.
     */
    private var suppressSuggest = false
    /**
     * Prefix of the outstanding suggestion request; once null, no reply is accepted, because
     * onNameSuggestions compares it against the field's trimmed text, which is a non-null string.
     */
    private var lastRequestPrefix: String? = null
    private val suggestionButtons = mutableListOf<NineSliceButton>()

    private fun listStartY(): Int = if (currentTab == 0) grantsListStartY else auditListStartY

    private fun currentLoadState(): LoadState = if (currentTab == 0) grantsLoadState else auditLoadState

    /**
     * Rows that fit between the list start and a 48 px bottom margin; for height 240 that is (240
     * - 86 - 48) / 22 = 4 grant rows or (240 - 66 - 48) / 22 = 5 audit rows, and max keeps the
     * count at 0 or more on tiny windows.
     */
    private fun maxVisible(): Int = max(0, (height - listStartY() - 48) / rowHeight)

    private fun displayCount(): Int = if (currentTab == 0) filtered.size else auditLines.size

    override fun init() {
        super.init()
        // init runs again after the dialog closes and on resize, once the screen's widgets have
        // been cleared, so only these reference lists need resetting here.
        editButtons.clear()
        removeButtons.clear()
        suggestionButtons.clear()
        suggestionsOpen = false

        val panelLeft = width / 2 - panelWidth / 2

        // Returns to AdminScreen; the button is also hidden by hideMainControls while the dialog
        // is open.
        backButton = NineSliceButton(panelLeft + panelWidth - 10 - 42, 13, 50, 16, Component.literal(""), {
            minecraft?.setScreen(AdminScreen())
        }, iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back"))
        backButton?.let { addRenderableWidget(it) }
        rebuildTabButtons()

        // Keep the typed search across re-init (resize / dialog close).
        val savedSearchValue = searchField?.value ?: ""
        // The responder re-filters, resets scroll and hover, and rebuilds row buttons on each
        // change, so the list follows the text as it is typed.
        searchField = EditBox(font, panelLeft + 2, searchRowY, searchFieldW, 16, Component.literal(""))
            .apply {
                setHint(Component.translatable("cobblemarket.ban.player_name"))
                setResponder {
                    rebuildFiltered()
                    scrollOffset = 0
                    hoveredRow = -1
                    rebuildRowButtons()
                    // Programmatic setValue: suppressSuggest skips marking the search dirty,
                    // otherwise the clear button would reopen the dropdown
                    if (suppressSuggest) {
                        suppressSuggest = false
                    } else {
                        suggestDirty = true
                        lastSuggestEdit = System.currentTimeMillis()
                    }
                }
            }
        searchField?.let { addRenderableWidget(it) }
        // savedSearchValue was read from the previous EditBox before searchField was replaced,
        // which is how typed text survives a rebuild.
        searchField?.value = savedSearchValue
        // Restoring the saved text goes through the responder, which marks the search dirty;
        // clearing the flag here stops a rebuild from sending a suggestion request.
        suggestDirty = false

        // Add button — opens the edit dialog for the typed name
        addButton = NineSliceButton(
            panelLeft + addBtnX, searchRowY, 44, 16, Component.translatable("cobblemarket.perm.add"),
            { addBySearchName() }
        )
        addButton?.let { addRenderableWidget(it) }
        clearButton = NineSliceButton(
            panelLeft + addBtnX + 44 + 4, searchRowY, 44, 16, Component.translatable("cobblemarket.perm.clear"),
            { clearSearchName() }
        )
        clearButton?.let { addRenderableWidget(it) }
        // The search field and the add and clear buttons exist on both tabs but are visible only
        // on tab 0; switchTab toggles the same three.
        val showSearch = currentTab == 0
        searchField?.visible = showSearch
        addButton?.visible = showSearch
        clearButton?.visible = showSearch

        // Every init asks the server again, so closing the dialog or resizing also refreshes the
        // current tab's data.
        scrollOffset = 0
        rebuildFiltered()
        rebuildRowButtons()
        requestCurrentTabData()
    }

    private fun rebuildTabButtons() {
        val centerX = width / 2
        // The info button has an empty click action; its only job is the tooltip, which shows the
        // permissions folder path as a format argument.
        NineSliceButton(
            centerX - 148, 18, 16, 16, Component.literal(""), {},
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/info.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f
        ).apply {
            tooltip = Tooltip.create(
                Component.translatable("cobblemarket.perm.folder_path", "config/cobblemarket/permissions")
            )
            addRenderableWidget(this)
        }
        grantsTabButton = NineSliceButton(
            centerX - 82, tabRowY, 80, 14, Component.literal(""), { switchTab(0) }
        ).apply { addRenderableWidget(this) }
        auditTabButton = NineSliceButton(
            centerX + 2, tabRowY, 80, 14, Component.literal(""), { switchTab(1) }
        ).apply { addRenderableWidget(this) }
        updateTabButtons()
    }

    private fun updateTabButtons() {
        val grantsLabel = Component.translatable("cobblemarket.perm.tab_grants").string
        val auditLabel = Component.translatable("cobblemarket.perm.tab_audit").string
        // Labels are re-read from translations on each call, and setSelectedVisual marks the
        // active tab.
        grantsTabButton?.apply { message = Component.literal(grantsLabel); setSelectedVisual(currentTab == 0) }
        auditTabButton?.apply { message = Component.literal(auditLabel); setSelectedVisual(currentTab == 1) }
    }

    private fun switchTab(tab: Int) {
        // Clicking the already active tab returns early, so no duplicate request is sent.
        if (currentTab == tab) return
        currentTab = tab
        scrollOffset = 0
        hoveredRow = -1
        updateTabButtons()
        val grantsTab = tab == 0
        searchField?.visible = grantsTab
        addButton?.visible = grantsTab
        clearButton?.visible = grantsTab
        // Dropdown state is reset and lastRequestPrefix is nulled, so a suggestion reply still in
        // flight from the grants tab is discarded.
        suggestionsOpen = false
        suggestDirty = false
        lastRequestPrefix = null
        suggestionButtons.forEach { it.visible = false }
        // Leaving the grants tab removes the row buttons, because rebuildRowButtons returns early
        // on tab 1; coming back recreates them.
        rebuildRowButtons()
        requestCurrentTabData()
    }

    private fun requestCurrentTabData() {
        if (currentTab == 0) {
            sendToServer(RequestPermissionListPayload())
        } else {
            sendToServer(RequestPermissionAuditPayload())
        }
    }

    fun onPermissionList(payload: PermissionListDataPayload) {
        entries = payload.entries
        grantsLoadState.markLoaded()
        rebuildFiltered()
        // The clamp keeps the offset valid if the list shrank. For example, with offset 6 and 4
        // visible rows, a list going from 10 to 8 entries clamps the offset to 4.
        scrollOffset = scrollOffset.coerceIn(0, max(0, displayCount() - maxVisible()))
        rebuildRowButtons()
    }

    fun onPermissionAudit(payload: PermissionAuditPayload) {
        // Timestamps are handed to Date as epoch milliseconds and shown to the minute in the
        // default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val addedLbl = Component.translatable("cobblemarket.perm.audit_added").string
        val removedLbl = Component.translatable("cobblemarket.perm.audit_removed").string
        val remLbl = Component.translatable("cobblemarket.perm.audit_remaining").string
        // Each audit row is turned into display strings and a tooltip once per payload, so render
        // only slices and draws them.
        auditLines = payload.rows.map { row ->
            val tText = sdf.format(Date(row.timestamp))
            val whoText = "${row.operator} → ${row.targetName}"
            // Blank sections become empty strings; both render and the tooltip builder skip empty
            // ones.
            val addedText = if (row.added.isBlank()) "" else "$addedLbl: ${nodeLabels(row.added)}"
            val removedText = if (row.removed.isBlank()) "" else "$removedLbl: ${nodeLabels(row.removed)}"
            val remText = if (row.remaining.isBlank()) "" else "$remLbl: ${nodeLabels(row.remaining)}"
            // Tooltip: header line plus one line per non-empty section.
            val tip = buildList {
                add(
                    Component.literal("")
                        .append(Component.literal(tText).withStyle { it.withColor(0x888888) })
                        .append(Component.literal("  $whoText").withStyle { it.withColor(0xFFAA00) })
                )
                if (addedText.isNotEmpty()) add(Component.literal(addedText).withStyle { it.withColor(0x55FF55) })
                if (removedText.isNotEmpty()) add(Component.literal(removedText).withStyle { it.withColor(0xFF5555) })
                if (remText.isNotEmpty()) add(Component.literal(remText))
            }
            AuditLine(tText, whoText, addedText, removedText, remText, tip)
        }
        auditLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, max(0, displayCount() - maxVisible()))
        rebuildRowButtons()
    }

    private var auditLines: List<AuditLine> = emptyList()

    fun onNameSuggestions(payload: PlayerNameSuggestionsPayload) {
        // Edit dialog doesn't open dropdown (autocomplete is grants tab only)
        if (editingEntry != null) return
        // Discard replies for a prefix other than the last one requested
        val currentPrefix = searchField?.value?.trim().orEmpty()
        // lastRequestPrefix is null after a clear, a pick, a click-away, a tab switch or opening
        // the dialog, so any late reply fails this check and is dropped.
        if (currentPrefix != lastRequestPrefix) return
        suggestions = payload.names
        // Empty list or blank input doesn't open the dropdown
        suggestionsOpen = suggestions.isNotEmpty() && !searchField?.value.isNullOrBlank()
        // A new reply always starts the dropdown at its first name.
        suggestScroll = 0
        rebuildSuggestionList()
    }

    /**
     * Example: "cobblemarket.admin.ban" gives the short name "ban" and the key
     * "cobblemarket.perm.node.ban". An untranslated key resolves to itself, so the code falls back
     * to "ban".
     */
    private fun nodeLabel(node: String): String {
        val short = node.removePrefix("cobblemarket.admin.")
        val key = "cobblemarket.perm.node.$short"
        val resolved = Component.translatable(key).string
        return if (resolved == key) short else resolved
    }

    /**
     * Splits on runs of commas and whitespace, so "a, b c" yields the three labels for a, b and c,
     * joined with ", ".
     */
    private fun nodeLabels(raw: String): String =
        raw.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }.joinToString(", ") { nodeLabel(it) }

    private fun rebuildFiltered() {
        val query = searchField?.value?.trim()?.takeIf { it.isNotEmpty() }
        // Matching is a case-insensitive substring test on the player name; a blank query keeps
        // all entries.
        filtered = if (query == null) entries else entries.filter { it.playerName.contains(query, ignoreCase = true) }
        // Cache display strings for each filtered entry — avoid repeated render map+translatable
        rowNames = filtered.map { it.playerName }
        rowNodes = filtered.map { e -> e.nodes.joinToString(", ") { nodeLabel(it) } }
    }

    /**
     * Buttons are created only for the visible slice and each is bound to its entry, so they are
     * rebuilt after every scroll, filter or data change.
     */
    private fun rebuildRowButtons() {
        editButtons.forEach { removeWidget(it) }
        editButtons.clear()
        removeButtons.forEach { removeWidget(it) }
        removeButtons.clear()

        // The audit tab has no row buttons; the early return comes after the old ones are removed.
        if (currentTab != 0) return

        val panelLeft = width / 2 - panelWidth / 2
        // Example: offset 6 with 4 visible rows gives entries 6..9, with buttons at listStartY + i
        // * 22 + 3, which centres the 16 px button in the 22 px row.
        filtered.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, entry ->
            val rowY = listStartY() + i * rowHeight
            NineSliceButton(
                panelLeft + editBtnX, rowY + 3, 44, 16,
                Component.translatable("cobblemarket.price_limit.edit"), { openEditDialog(entry) }
            ).apply {
                // Buttons built while the dialog is open, as happens during resize, start hidden.
                visible = editingEntry == null
                editButtons.add(this)
                addRenderableWidget(this)
            }
            NineSliceButton(
                panelLeft + removeBtnX, rowY + 3, 44, 16,
                Component.translatable("cobblemarket.price_limit.remove"), {
                    // Removal is keyed by UUID alone.
                    sendToServer(RemovePlayerPermissionsPayload(entry.playerUuid))
                    // No local update: the table changes only with the next PermissionListDataPayload.
                }
            ).apply {
                visible = editingEntry == null
                removeButtons.add(this)
                addRenderableWidget(this)
            }
        }
    }

    /**
     * Add button logic: a name matching an existing row (ignoring case) opens the edit dialog with
     * its nodes prefilled; otherwise a new entry with an empty UUID is edited.
     */
    private fun addBySearchName() {
        // An empty or blank search does nothing.
        val q = searchField?.value?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Matching checks all entries, not just filtered, and needs the whole name to match
        // ignoring case. Typing "ab" while "Abc" exists therefore opens a new entry named "ab"
        // with EMPTY_UUID and no nodes.
        val existing = entries.firstOrNull { it.playerName.equals(q, ignoreCase = true) }
        val entry = existing ?: PermissionListDataPayload.Entry(EMPTY_UUID, q, emptyList())
        openEditDialog(entry)
    }

    /** Clear name input and dropdown/request state; avoid re-triggering suggestion pulls. */
    private fun clearSearchName() {
        suggestionsOpen = false
        lastRequestPrefix = null
        // suppressSuggest is set before setValue so the responder does not restart the debounce;
        // the dirty flag is cleared again afterwards.
        suppressSuggest = true
        searchField?.value = ""
        suggestDirty = false
        suggestionButtons.forEach { it.visible = false }
    }

    /**
     * prefill is passed only by resize, to keep unsaved ticks; otherwise the entry's own nodes are
     * used.
     */
    private fun openEditDialog(entry: PermissionListDataPayload.Entry, prefill: Set<String>? = null) {
        editingEntry = entry
        selectedNodes.clear()
        selectedNodes.addAll(prefill ?: entry.nodes)

        // Close search dropdown first to avoid pending request/response refilling the list behind the dialog
        suggestionsOpen = false
        suggestDirty = false
        lastRequestPrefix = null
        suggestionButtons.forEach { it.visible = false }

        // Main widgets stay registered but hidden, so clicks reach only the dialog widgets added
        // below.
        hideMainControls()

        val dialogLeft = width / 2 - DIALOG_W / 2
        val dialogTop = height / 2 - DIALOG_H / 2

        // Dimmed backdrop and dialog panel, drawn as a render-only layer
        addRenderableOnly(Renderable { guiGraphics, _, _, _ ->
            renderEditDialogBackground(guiGraphics)
        })

        // Cleared here because resize reopens the dialog and builds a fresh set of buttons.
        nodeButtonByNode.clear()
        // Toggle buttons using NineSliceButton's selected visual
        MarketPermissions.ALL.forEachIndexed { index, node ->
            val col = index % 2
            // Nodes fill a two-column grid. Index 5, for example, gives column 1 and row 2, at
            // dialogLeft + 12 + 102 and dialogTop + 40 + 40. The right column ends at 12 + 102 +
            // 94 = 208 of the 220 px dialog.
            val row = index / 2
            val shortNode = node.removePrefix("cobblemarket.admin.")
            // The label is truncated to 86 px to fit inside the 94 px button, and the points icon
            // is passed as a format argument to the translation.
            val btn = NineSliceButton(
                dialogLeft + DIALOG_MARGIN + col * (NODE_W + 8),
                dialogTop + NODE_GRID_Y + row * NODE_ROW_H,
                NODE_W,
                16,
                TextUtil.truncateStyled(
                    Component.translatable("cobblemarket.perm.node.$shortNode", CurrencyService.pointsIcon()),
                    86
                ),
                { toggleNode(node) },
                alpha = 120
            ).apply {
                tooltip = Tooltip.create(
                    Component.translatable("cobblemarket.perm.node.$shortNode.desc", CurrencyService.pointsIcon())
                )
                // The initial visual state reflects the prefilled selection.
                setSelectedVisual(node in selectedNodes)
            }
            nodeButtonByNode[node] = btn
            addRenderableWidget(btn)
        }

        // Save sits at x 25 and cancel at x 115, each 80 px wide, so they share the dialog's width
        // below the node grid.
        saveButton = NineSliceButton(
            dialogLeft + 25,
            dialogTop + DIALOG_BTN_Y,
            80,
            20,
            Component.translatable("cobblemarket.perm.save"),
            { confirmSave() }
        )
        saveButton?.let { addRenderableWidget(it) }
        cancelButton = NineSliceButton(
            dialogLeft + 115,
            dialogTop + DIALOG_BTN_Y,
            80,
            20,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeEditDialog() }
        )
        cancelButton?.let { addRenderableWidget(it) }
    }

    private fun renderEditDialogBackground(guiGraphics: GuiGraphics) {
        val centerX = width / 2
        val dialogLeft = centerX - DIALOG_W / 2
        val dialogTop = height / 2 - DIALOG_H / 2
        // The dim mask covers the whole screen. Because this layer was added as renderable-only
        // before the node buttons, it is drawn beneath them.
        drawScreenDimMask(guiGraphics, width, height)
        drawNineSlice(guiGraphics, DIALOG_BACKGROUND_TEXTURE, dialogLeft, dialogTop, DIALOG_W, DIALOG_H, 0, 40)
        guiGraphics.drawCenteredString(
            font,
            Component.translatable("cobblemarket.perm.dialog_title").withStyle(ChatFormatting.GOLD),
            centerX, dialogTop + 12, 0xFFFFFF
        )
        editingEntry?.let {
            guiGraphics.drawCenteredString(
                font,
                TextUtil.truncateText(Component.literal(it.playerName), 196),
                centerX, dialogTop + 26, 0xFFAA00
            )
        }
    }

    private fun toggleNode(node: String) {
        // set.add returns false when the node is already present, so a second click removes it;
        // the button's look then follows membership.
        if (!selectedNodes.add(node)) selectedNodes.remove(node)
        nodeButtonByNode[node]?.setSelectedVisual(node in selectedNodes)
    }

    private fun confirmSave() {
        // Does nothing when no dialog is open.
        val entry = editingEntry ?: return
        // Nodes are sent in MarketPermissions.ALL order, and only those in ALL; an empty selection
        // sends an empty list.
        sendToServer(
            SavePlayerPermissionsPayload(
                entry.playerUuid,
                entry.playerName,
                MarketPermissions.ALL.filter { it in selectedNodes }
            )
        )
        // The dialog closes without waiting for a reply; the init it triggers requests a fresh
        // list.
        closeEditDialog()
    }

    private fun closeEditDialog() {
        // editingEntry is nulled before init runs, so rebuildRowButtons creates visible buttons
        // and render draws the list again.
        editingEntry = null
        selectedNodes.clear()
        nodeButtonByNode.clear()
        saveButton = null
        cancelButton = null
        // Drop all dialog widgets and rebuild the main layout
        this.clearWidgets()
        // init reads the old searchField's text before creating a new field, so the search
        // survives closing the dialog.
        init()
    }

    private fun hideMainControls() {
        searchField?.visible = false
        backButton?.visible = false
        addButton?.visible = false
        clearButton?.visible = false
        grantsTabButton?.visible = false
        auditTabButton?.visible = false
        editButtons.forEach { it.visible = false }
        removeButtons.forEach { it.visible = false }
        suggestionButtons.forEach { it.visible = false }
    }

    /** Sends a name-suggestion request once typing has paused for 250 ms. */
    private fun checkSuggestDebounce() {
        // Called from render each frame while no dialog is open. After a keystroke at time t,
        // frames before t + 250 return here, and the first frame at or after t + 250 sends exactly
        // one request.
        if (!suggestDirty) return
        if (System.currentTimeMillis() - lastSuggestEdit < 250L) return
        suggestDirty = false
        val prefix = searchField?.value?.trim().orEmpty()
        // Recorded before sending so onNameSuggestions can match the reply to this prefix.
        lastRequestPrefix = prefix
        sendToServer(RequestPlayerNameSuggestionsPayload(prefix))
    }

    private fun rebuildSuggestionList() {
        // Closing hides the existing buttons instead of removing them; the next open removes and
        // recreates them.
        if (!suggestionsOpen) {
            suggestionButtons.forEach { it.visible = false }
            return
        }
        suggestionButtons.forEach { removeWidget(it) }
        suggestionButtons.clear()
        val panelLeft = width / 2 - panelWidth / 2
        // Shows up to 8 names from suggestScroll, 14 px each, starting 18 px below the search row.
        // Eight rows cover y 80..192, over the top of the list.
        suggestions.drop(suggestScroll).take(MAX_SUGGESTION_ROWS).forEachIndexed { i, name ->
            val rowY = searchRowY + 18 + i * SUGGEST_ROW_H
            NineSliceButton(
                panelLeft + 2, rowY, searchFieldW, SUGGEST_ROW_H, Component.literal(name), {
                    // Picking a name sets the field without restarting the debounce, closes the
                    // dropdown and refreshes the filtered list with its row buttons.
                    suppressSuggest = true
                    searchField?.value = name
                    suggestDirty = false
                    lastRequestPrefix = null
                    suggestionsOpen = false
                    rebuildSuggestionList()
                    rebuildFiltered()
                    scrollOffset = 0
                    hoveredRow = -1
                    rebuildRowButtons()
                }
            ).also {
                suggestionButtons.add(it)
                addRenderableWidget(it)
            }
        }
    }

    /**
     * hoveredRow is set here, and render reads it later in the same frame to choose the hover
     * tooltip.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        MarketPanelBackground.draw(guiGraphics, width, height)

        // Row backgrounds for both tabs
        val panelLeft = width / 2 - panelWidth / 2
        val visible = maxVisible()
        val startY = listStartY()
        val listEnd = startY + visible * rowHeight
        hoveredRow = -1
        // The y range includes listEnd, but rel must also be a row that exists. With 2 rows and 4
        // slots, a mouse over the third slot gives no hover.
        if (mouseX in panelLeft..(panelLeft + panelWidth) && mouseY in startY..listEnd) {
            val rel = (mouseY - startY) / rowHeight
            if (rel in 0 until min(visible, displayCount() - scrollOffset)) hoveredRow = rel
        }
        // Backgrounds are drawn only for rows with data; state 1 draws the hovered variant of the
        // texture.
        for (i in 0 until min(visible, max(0, displayCount() - scrollOffset))) {
            val rowY = startY + i * rowHeight
            val state = if (i == hoveredRow) 1 else 0
            drawNineSlice(guiGraphics, ROW_BACKGROUND_TEXTURE, panelLeft, rowY, panelWidth, rowHeight, state, 120)
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        // While the dialog is open only the widgets are drawn, and the list text, tooltip and
        // debounce check are skipped.
        if (editingEntry != null) return

        val centerX = width / 2
        val panelLeft = centerX - panelWidth / 2

        // Title
        guiGraphics.drawCenteredString(
            font,
            Component.translatable("cobblemarket.perm.title").withStyle(ChatFormatting.GOLD),
            centerX, 20, 0xFFFFFF
        )

        // The debounce runs before the dropdown check, so new requests still go out while the
        // dropdown is open.
        checkSuggestDebounce()
        // The open suggestion dropdown covers the list, so the list isn't drawn
        if (suggestionsOpen) return

        // Divider above the list
        val listStartY = listStartY()
        drawPanelDivider(guiGraphics, panelLeft + panelWidth / 2, listStartY - 4)

        val current = displayCount()
        // With nothing to show, one gray message replaces the list and the page indicator.
        if (current == 0) {
            val hasSearch = !searchField?.value?.trim().isNullOrEmpty()
            // The no-match text is used only on the grants tab when entries exist and a search is
            // typed; other cases take the key chosen by the tab's load state.
            val hasGrantsFiltered = currentTab == 0 && entries.isNotEmpty() && hasSearch
            val msg = when {
                hasGrantsFiltered -> Component.translatable("cobblemarket.perm.list_no_match")
                else -> Component.translatable(
                    currentLoadState().emptyKey(
                        if (currentTab == 0) "cobblemarket.perm.list_empty" else "cobblemarket.perm.audit_empty"
                    )
                )
            }
            guiGraphics.drawCenteredString(font, msg.withStyle(ChatFormatting.GRAY), centerX, listStartY + 30, 0xFFFFFF)
            return
        }

        if (currentTab == 0) {
            filtered.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, _ ->
                val rowY = listStartY + i * rowHeight
                // idx indexes the cached rowNames and rowNodes, which line up with filtered.
                val idx = scrollOffset + i
                var x = panelLeft + 6
                val name = rowNames[idx]
                guiGraphics.drawString(font, name, x, rowY + 7, 0xFFAA00)
                x += font.width(name)
                val nodeStr = rowNodes[idx]
                if (nodeStr.isNotEmpty()) {
                    val sep = "  ·  "
                    guiGraphics.drawString(font, sep, x, rowY + 7, 0x555555)
                    x += font.width(sep)
                    // Node text gets the space up to 6 px before the edit button and is skipped
                    // when none is left.
                    val avail = panelLeft + editBtnX - 6 - x
                    if (avail > 0) guiGraphics.drawString(font, TextUtil.truncateString(nodeStr, avail), x, rowY + 7, 0xFFFFFF)
                }
            }
        } else {
            val auditRight = panelLeft + panelWidth - 6
            auditLines.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, line ->
                val rowY = listStartY + i * rowHeight
                var x = panelLeft + 6
                guiGraphics.drawString(font, line.time, x, rowY + 7, AUDIT_TIME_COLOR)
                x += font.width(line.time) + 6
                // The who text is shrunk so at least 40 px remain for the sections; max stops a
                // negative width.
                val who = TextUtil.truncateString(line.who, max(auditRight - x - 40, 0))
                guiGraphics.drawString(font, who, x, rowY + 7, 0xFFAA00)
                x += font.width(who) + 6
                // Each section is drawn only while x is still left of the right edge, so a long
                // earlier section can crowd out the later ones.
                if (line.added.isNotEmpty() && x < auditRight) {
                    val part = TextUtil.truncateString(line.added, auditRight - x)
                    guiGraphics.drawString(font, part, x, rowY + 7, AUDIT_ADDED_COLOR)
                    x += font.width(part) + 6
                }
                if (line.removed.isNotEmpty() && x < auditRight) {
                    val part = TextUtil.truncateString(line.removed, auditRight - x)
                    guiGraphics.drawString(font, part, x, rowY + 7, AUDIT_REMOVED_COLOR)
                    x += font.width(part) + 6
                }
                if (line.remaining.isNotEmpty() && x < auditRight) {
                    guiGraphics.drawString(font, TextUtil.truncateString(line.remaining, auditRight - x), x, rowY + 7, 0xFFFFFF)
                }
            }
        }

        // Result count / page indicator
        if (current > maxVisible()) {
            // Example: offset 6, 4 visible and 10 rows gives "7-10 / 10".
            guiGraphics.drawCenteredString(
                font,
                "${scrollOffset + 1}-${min(scrollOffset + maxVisible(), current)} / $current",
                centerX,
                height - 49,
                0x888888
            )
        }

        // Hover tooltip — on the grants tab it keeps clear of the row's edit/remove buttons
        if (hoveredRow >= 0) {
            // idx is a list index; the range checks below guard against a list that changed since
            // hoveredRow was computed.
            val idx = scrollOffset + hoveredRow
            val avoid = rowButtonsRect(hoveredRow)
            if (currentTab == 0) {
                if (idx in filtered.indices) {
                    val entry = filtered[idx]
                    // A grant with no nodes shows "-" instead of an empty line.
                    val nodesText = if (entry.nodes.isEmpty()) "-" else entry.nodes.joinToString(", ") { nodeLabel(it) }
                    renderTooltip(
                        guiGraphics,
                        listOf(
                            Component.literal(entry.playerName).withStyle { it.withColor(0xFFAA00) },
                            Component.literal(nodesText)
                        ),
                        mouseX,
                        mouseY,
                        avoid
                    )
                }
            } else if (idx in auditLines.indices) {
                renderTooltip(guiGraphics, auditLines[idx].tooltip, mouseX, mouseY, avoid)
            }
        }
    }

    /** Area of a grants row's edit/remove buttons, which the tooltip keeps clear of. */
    private fun rowButtonsRect(row: Int): TooltipPlacement.Rect? {
        if (currentTab != 0) return null
        val panelLeft = width / 2 - panelWidth / 2
        val y = listStartY() + row * rowHeight
        // Example: x = panelLeft + 202 and width = 250 + 44 - 202 = 92, covering both 44 px
        // buttons and the gap between them.
        return TooltipPlacement.Rect(panelLeft + editBtnX, y + 3, removeBtnX + 44 - editBtnX, 16)
    }

    private fun renderTooltip(
        guiGraphics: GuiGraphics,
        lines: List<Component>,
        mouseX: Int,
        mouseY: Int,
        avoidRect: TooltipPlacement.Rect? = null
    ) {
        // Limit the rows to the screen height, with a "more" line for the cut-off rest
        val shown = clampTooltipRows(lines, height) { n ->
            Component.translatable("cobblemarket.gui.tooltip_more", n)
        }
        // Width fits the actual content; placement keeps the box on screen and off the avoid area
        var maxWidth = 0
        // The box is as wide as the widest shown line, at 10 px per line.
        shown.forEach { maxWidth = max(maxWidth, font.width(it)) }
        val padding = 4
        val totalHeight = shown.size * 10 + padding
        // When place returns null, no tooltip is drawn.
        val (x, y) = TooltipPlacement.place(
            mouseX,
            mouseY,
            maxWidth,
            totalHeight,
            padding,
            width,
            height,
            avoidRect
        ) ?: return
        guiGraphics.pose().pushPose()
        // The z offset of 400 draws the tooltip above the widgets rendered earlier in the frame.
        guiGraphics.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(guiGraphics, ROW_BACKGROUND_TEXTURE, x - padding, y - padding, maxWidth + 2 * padding, shown.size * 10 + 2 * padding, 1, 120)
        shown.forEachIndexed { i, line ->
            guiGraphics.drawString(font, line, x, y + i * 10, 0xFFFFFF)
        }
        guiGraphics.pose().popPose()
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // When suggestions list is visible, wheel scrolls the dropdown itself, not the background
        if (suggestionsOpen) {
            if (suggestions.size > MAX_SUGGESTION_ROWS) {
                // Example: 12 names with 8 rows clamps suggestScroll to 0..4; with 8 or fewer the
                // wheel is still consumed but nothing moves.
                suggestScroll = (suggestScroll - verticalAmount.toInt()).coerceIn(0, suggestions.size - MAX_SUGGESTION_ROWS)
                rebuildSuggestionList()
            }
            return true
        }
        // A positive verticalAmount (wheel up) lowers the offset; toInt drops fractions, so
        // amounts under 1 do not move the list.
        scrollOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, max(0, displayCount() - maxVisible()))
        rebuildRowButtons()
        return true
    }

    /** Whether the search field has focus; used to drop that focus when clicking elsewhere. */
    private fun isInputFieldFocused(): Boolean = focused != null && focused == searchField

    private fun isMouseOverAnyInput(mouseX: Double, mouseY: Double): Boolean =
        searchField?.isMouseOver(mouseX, mouseY) == true

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is read before super.mouseClicked, which may move focus to whatever was clicked.
        val wasInInput = isInputFieldFocused()
        val result = super.mouseClicked(mouseX, mouseY, button)
        // Clicking outside the focused search field drops its focus
        if (wasInInput && !isMouseOverAnyInput(mouseX, mouseY)) {
            focused = null
        }
        // A click outside the search field and dropdown closes the dropdown and clears the pending
        // request state so a late reply doesn't reopen it.
        if (suggestionsOpen && !isMouseOverSuggestionArea(mouseX, mouseY)) {
            // Clears the same request state as a tab switch, so onNameSuggestions rejects a late
            // reply.
            suggestionsOpen = false
            suggestDirty = false
            lastRequestPrefix = null
            rebuildSuggestionList()
        }
        return result
    }

    /** Click hit detection: search field or any visible suggestion row. */
    private fun isMouseOverSuggestionArea(mouseX: Double, mouseY: Double): Boolean {
        if (searchField?.isMouseOver(mouseX, mouseY) == true) return true
        return suggestionButtons.any { it.visible && it.isMouseOver(mouseX, mouseY) }
    }

    override fun resize(client: Minecraft, width: Int, height: Int) {
        val entry = editingEntry
        // The selection must be copied, because openEditDialog clears selectedNodes before adding
        // the prefill, and passing the live set would empty it.
        val selected = selectedNodes.toSet()
        // super.resize runs init while editingEntry is still set, so the row buttons come up
        // hidden until the dialog is reopened.
        super.resize(client, width, height)
        // super.resize rebuilds the widgets without the dialog; reopen it with the saved selection.
        if (entry != null) openEditDialog(entry, selected)
    }

    override fun isPauseScreen(): Boolean = false

    /**
     * One prebuilt audit row: the time, who and section strings drawn inline, plus the tooltip
     * lines shown on hover.
     */
    private data class AuditLine(
        val time: String,
        val who: String,
        val added: String,
        val removed: String,
        val remaining: String,
        val tooltip: List<Component>
    )

    private companion object {
        const val MAX_SUGGESTION_ROWS = 8
        const val SUGGEST_ROW_H = 14
        const val ADD_BTN_W = 44
        val EMPTY_UUID = UUID(0L, 0L)
        const val AUDIT_TIME_COLOR = 0x888888
        const val AUDIT_ADDED_COLOR = 0x55FF55
        const val AUDIT_REMOVED_COLOR = 0xFF5555
        const val DIALOG_W = 220
        const val DIALOG_MARGIN = 12
        const val NODE_W = 94
        const val NODE_ROW_H = 20
        const val NODE_GRID_Y = 40
        /**
         * Rounds up to cover the two-column grid: 7 nodes give 4 rows.
         */
        val NODE_ROWS = (MarketPermissions.ALL.size + 1) / 2
        /**
         * The grid top of 40, plus 20 per extra row, plus the 16 px button height and an 8 px gap;
         * with 4 rows that is 124, so DIALOG_H = 154.
         */
        val DIALOG_BTN_Y = 40 + (NODE_ROWS - 1) * 20 + 16 + 8
        val DIALOG_H = DIALOG_BTN_Y + 20 + 10
    }
}

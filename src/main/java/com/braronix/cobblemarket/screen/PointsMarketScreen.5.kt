package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.network.DeleteShopSnapshotPayload
import com.braronix.cobblemarket.network.PointMarketSlotInfo
import com.braronix.cobblemarket.network.RequestPointMarketPayload
import com.braronix.cobblemarket.network.SetShopEditingPayload
import com.braronix.cobblemarket.network.ShopSnapshotInfo
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.roundToInt

class PointsMarketScreen(
    private val shopId: String,
    /** 固定种类：null = 显示宝可梦/物品顶部标签；"pokemon" / "item" = 直接显示该种类、不显示标签。 */
    private val fixedKind: String?,
) : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var currentPage = 1
    private var currentTab = 0 // 0=宝可梦 1=物品
    private var pokemonTabButton: NineSliceButton? = null
    private var itemTabButton: NineSliceButton? = null

    private var hoveredCell = -1
    private var closeAnimStarted = false
    private var editSlot = -1
    private var buySlot = -1
    private var lastEditHeartbeat = 0L

    private var searchMode = false
    private var searchResults: List<PointMarketSlotInfo> = emptyList()
    private var searchPage = 0
    private var searchTotalPages = 0
    private var lastSearchSent = ""

    private var editSpeciesField: EditBox? = null
    private var editDmaxField: EditBox? = null
    private var editPriceField: EditBox? = null
    private var editStockField: EditBox? = null
    private var editCooldownField: EditBox? = null

    private var snapshotDialog = false
    private var snapshotNameField: EditBox? = null
    private var snapshotScroll = 0
    private var hoveredSnapshot = -1

    private var editSpecies: Species? = null
    private var editPreview: RenderablePokemon? = null
    private val editPreviewState = PreviewStateHolder()
    private var editItemSearchField: EditBox? = null

    private var optionListKind: String? = null
    private var optionListAll: List<OptionItem> = emptyList()
    private var variantAspectsSeen = -1
    private var optionListItems: List<OptionItem> = emptyList()
    private var optionListScroll = 0
    private var optionSearchField: EditBox? = null
    private var moveTableSeen = -1
    private var optionListMultiSelect = false
    private var editContentScroll = 0

    // 翻页请求节流时间戳（首次立即请求允许）。
    private var lastPageRequestAt: Long = 0L

    private class GridLayout(
        val startX: Int,
        val startY: Int,
        val cols: Int,
        val rows: Int,
        val cell: Int,
        val gap: Int,
    ) {
        /**
         * Index to column/row is row-major. With 8 columns, index 10 is column 2, row 1.
         */
        fun cellX(index: Int) = startX + (index % cols) * (cell + gap)
        fun cellY(index: Int) = startY + (index / cols) * (cell + gap)
    }

    /** 编辑窗（含快照窗、选项列表）打开时的鼠标点击处理。 */
    private fun handleEditDialogClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (snapshotDialog) {
            // Focus is read before super.mouseClicked, which may move it. A click that only takes
            // focus off the name field must not also apply or delete a snapshot.
            val focusWasInput = snapshotNameField != null && focused == snapshotNameField
            val result = super.mouseClicked(mouseX, mouseY, button)
            if (focusWasInput && snapshotNameField?.isMouseOver(mouseX, mouseY) != true) {
                focused = null
            }
            if (!result && !focusWasInput && button == 0 && hoveredSnapshot >= 0) {
                PointMarketCache.snapshots.getOrNull(hoveredSnapshot)?.let { snapshot ->
                    playButtonClickSound()
                    val rowLeft = editDialogX() + 10
                    val rowW = editDialogW() - 20
                    // 行右端是删除按钮，其余部分点击即套用快照
                    if (mouseX >= rowLeft + rowW - snapshotDeleteW()) {
                        sendToServer(DeleteShopSnapshotPayload(snapshot.name))
                    } else {
                        applySnapshot(snapshot)
                    }
                }
            }
            if (!result && button == 0 && PointMarketCache.snapshots.size > snapshotVisibleRows()) {
                ScrollBar.shared.mouseClicked(mouseX, mouseY, snapshotScroll)?.let {
                    snapshotScroll = it
                    return true
                }
            }
            // Every click is consumed while the snapshot dialog is open, so nothing reaches the
            // grid or edit widgets behind it.
            return true
        }
        // 极巨化等级留空且点到别处时补回 0
        editDmaxField?.let { f ->
            if (f.value.isEmpty() && !f.isMouseOver(mouseX, mouseY)) {
                f.value = "0"
            }
        }
        // Focus is captured before super.mouseClicked for the same reason as in the snapshot
        // branch.
        val focusWasInput = isEditInputFocused()
        val result = super.mouseClicked(mouseX, mouseY, button)
        if (optionListKind != null) {
            // Clicks on either search field return before the blur below, so typing focus is kept.
            if (optionSearchField?.isMouseOver(mouseX, mouseY) == true) return true
            if (editItemSearchField?.isMouseOver(mouseX, mouseY) == true) return true
            if (showMoveFilterRow() && moveFilterBand().contains(mouseX.toInt(), mouseY.toInt())) {
                if (!result && button == 0) {
                    clickMoveFilterChip(mouseX, mouseY)
                }
                return true
            }
            if (hoveredOptionRow(mouseX, mouseY) >= 0) {
                if (!result && button == 0) {
                    clickOptionRow(mouseX, mouseY)
                }
                // Choosing a row drops focus so later keys do not go into a search field.
                focused = null
                return true
            }
            // The scrollbar only responds when there are more items than visible rows.
            if (button == 0 && optionListItems.size > optionListRows()) {
                ScrollBar.shared.mouseClicked(mouseX, mouseY, optionListScroll)?.let {
                    optionListScroll = it
                    return true
                }
            }
        }
        if (focusWasInput && !isOverEditInput(mouseX, mouseY)) {
            focused = null
        }
        if (button == 0 && isPokemonSlot() && overEditPreview(mouseX, mouseY)) {
            editPreview?.let {
                IconCryClick.play(editPreviewState.stateFor(it), it)
            }
        }
        return result
    }

    /** 鼠标所在的选项列表可见行序，不在任何行上返回 -1。 */
    private fun hoveredOptionRow(mouseX: Double, mouseY: Double): Int {
        for (i in 0 until optionListRows()) {
            val r = optionRowRect(i)
            // Row bounds are half-open, so adjacent rows never both match.
            if (mouseX >= r.x && mouseX < r.x + r.w && mouseY >= r.y && mouseY < r.y + r.h) return i
        }
        return -1
    }

    private fun clickOptionRow(mouseX: Double, mouseY: Double): Boolean {
        val i = hoveredOptionRow(mouseX, mouseY)
        if (i < 0) return false
        optionListItems.getOrNull(optionListScroll + i)?.let { item ->
            if (item.isHeader) return true
            playButtonClickSound()
            if (optionListMultiSelect) {
                toggleMultiOption(item)
            } else {
                selectOption(item.value)
            }
        }
        return true
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (optionListKind != null) {
            // The option list's scrollbar drag is tried before the snapshot list's.
            ScrollBar.shared.mouseDragged(mouseY, optionListScroll)?.let {
                optionListScroll = it
                return true
            }
        }
        if (snapshotDialog) {
            ScrollBar.shared.mouseDragged(mouseY, snapshotScroll)?.let {
                snapshotScroll = it
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // 开场动画或自定义商店关闭动画期间吞掉滚轮
        if (openAnimActive() || (isCustomShop() && closeAnimStarted)) return true
        if (snapshotDialog) {
            val max = snapshotMaxScroll()
            if (max > 0) {
                // Wheel amounts are truncated to whole rows, and scrolling down (negative) raises
                // the offset. One notch moves one row, while amounts under 1 move nothing.
                snapshotScroll = (snapshotScroll - verticalAmount.toInt()).coerceIn(0, max)
            }
            return true
        }
        if (optionListKind != null) {
            val max = (optionListItems.size - optionListRows()).coerceAtLeast(0)
            if (max > 0) {
                optionListScroll = (optionListScroll - verticalAmount.toInt()).coerceIn(0, max)
            }
            return true
        }
        // applyEditScroll must follow every change to editContentScroll so the widgets move with
        // it.
        if (editSlot >= 0 && editMaxScroll() > 0) {
            editContentScroll = (editContentScroll - verticalAmount.toInt()).coerceIn(0, editMaxScroll())
            applyEditScroll()
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // ESC：先关最内层的对话框
        if (keyCode == 256) {
            if (editSlot >= 0) {
                if (snapshotDialog) {
                    closeSnapshotDialog()
                } else if (optionListKind != null) {
                    closeOptionList()
                } else {
                    closeEditDialog()
                }
                return true
            }
            if (buySlot >= 0) {
                closeBuyDialog()
                return true
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    private fun allEditFields(): List<EditBox?> =
        listOf(editSpeciesField, editItemSearchField, editPriceField, editStockField, editCooldownField) +
            scrollableFields().map { it.first }

    private fun isEditInputFocused(): Boolean = allEditFields().any { it != null && focused == it }

    private fun isOverEditInput(mouseX: Double, mouseY: Double): Boolean =
        allEditFields().any { it?.isMouseOver(mouseX, mouseY) == true }

    private fun overEditPreview(mouseX: Double, mouseY: Double): Boolean {
        if (editSlot < 0) return false
        val x = editPreviewSlotX()
        val y = editPreviewSlotY()
        val size = editPreviewSize()
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        super.mouseMoved(mouseX, mouseY)
        // Hover is cleared while freezeHover() holds, so no grid cell highlights under a dialog.
        hoveredCell = if (freezeHover()) -1 else cellAt(mouseX, mouseY, gridLayout(bgRect()))
    }

    override fun tick() {
        super.tick()
        // 关闭动画走完再真正关界面
        if (isCustomShop() && closeAnimStarted && closeAnimRaw() >= 1f) {
            finishCustomClose()
            return
        }
        // 编辑期间每 30s 给服务端发一次心跳。
        if (editSlot >= 0) {
            val nowMs = System.currentTimeMillis()
            // lastEditHeartbeat starts at 0, so the first tick with a slot under edit sends at
            // once. After that, one is sent every 30 s.
            if (nowMs - lastEditHeartbeat >= 30_000L) {
                lastEditHeartbeat = nowMs
                sendToServer(SetShopEditingPayload(shopId, true))
            }
        }
        // 购买窗口打开时检查槽位是否仍有效
        checkBuySlotStillValid()
        // 变体列表在服务端外观数据异步填充后实时刷新。
        val aspectsVersion = PointMarketCache.featureAspectsVersion
        // variantAspectsSeen starts at -1, so an open feature list rebuilds on the first tick.
        if (optionListKind == "feature" && variantAspectsSeen != aspectsVersion) {
            variantAspectsSeen = aspectsVersion
            rebuildOptionList()
        }
        // 招式表异步填充后，刷新已打开的招式选择列表，以及编辑窗内的招式。
        val movesVersion = PointMarketCache.speciesMovesVersion
        if (movesVersion != moveTableSeen) {
            moveTableSeen = movesVersion
            val openKind = optionListKind
            if (openKind != null && openKind.startsWith("skill")) {
                // The full item list is rebuilt first, so the current filter is reapplied to fresh
                // data.
                optionListAll = buildOptionItems(openKind)
                applyOptionFilter()
                rebuildOptionList()
            }
            if (editSlot >= 0 && isPokemonSlot() && moveTableReady(editSpecies)) {
                // 招式表就绪：规整招式后再刷一次标签
                normalizeMoves()
                refreshEditLabels()
            }
        }
        // While any dialog is open, no search or page request goes out.
        if (dialogOpen()) return  // 有对话框打开时不搜索、不加载分页
        maybeSendSearch()
        if (searchMode) return    // 搜索模式下网格显示搜索结果，不自动加载普通分页
        // 只加载当前页
        val wantPage = currentPage - 1
        // Nothing is sent while the cache already holds this shop, kind and page.
        if (PointMarketCache.loaded && PointMarketCache.page == wantPage && PointMarketCache.kind == currentKind()
            && PointMarketCache.shopId == shopId) return
        val now = System.currentTimeMillis()
        // Requests are spaced at least 500 ms apart. The initial 0 lets the first one through
        // immediately.
        if (now - lastPageRequestAt < 500L) return
        lastPageRequestAt = now
        sendToServer(RequestPointMarketPayload(page = wantPage, kind = currentKind(), shopId = shopId))
    }

    /**
     * fixedKind overrides the tab selection whenever it is set.
     */
    private fun currentKind(): String = fixedKind ?: if (currentTab == 0) "pokemon" else "item"

    private fun switchTab(tab: Int) {
        if (currentTab == tab) return
        currentTab = tab
        currentPage = 1
        updateTabButtons()
        // The cache is cleared so the old tab's items are not shown under the new tab.
        PointMarketCache.clear()
        searchMode = false
        searchResults = emptyList()
        lastSearchSent = ""
        sendToServer(RequestPointMarketPayload(page = 0, kind = currentKind(), shopId = shopId))
    }

    private fun updateTabButtons() {
        val pokemonLabel = Component.translatable("cobblemarket.points.market.tab_pokemon").string
        val itemLabel = Component.translatable("cobblemarket.points.market.tab_item").string
        pokemonTabButton?.message = Component.literal(pokemonLabel)
        pokemonTabButton?.setSelectedVisual(currentTab == 0)
        itemTabButton?.message = Component.literal(itemLabel)
        itemTabButton?.setSelectedVisual(currentTab == 1)
    }

    private fun prevPage() {
        if (searchMode) {
            // searchPage is 0-based and valid up to searchTotalPages - 1.
            if (searchPage > 0) sendSearch(searchPage - 1)
            return
        }
        if (currentPage > 1) {
            currentPage--
            // 分页回退也立刻请求，别等 500ms 节流（点一下就该刷新）
            lastPageRequestAt = 0L
        }
    }

    private fun nextPage() {
        if (searchMode) {
            if (searchPage < searchTotalPages - 1) sendSearch(searchPage + 1)
            return
        }
        if (currentPage < getTotalPages()) {
            currentPage++
            // 点了“下一页”就该立刻切，别等 500ms 节流把这次请求卡掉没反应
            lastPageRequestAt = 0L
        }
    }

    /** 图标矩形：格子绘制矩形 → 图标像素矩形（水平居中，底部给标签留位）。 */
    private fun iconRectOf(drawX: Int, drawY: Int, drawSize: Int): IconRect {
        // Example with drawSize 40: the top is drawY + 3 + 4 and the bottom is drawY + 26,
        // reserving 12 px for the label plus 2 px. That gives size min(19, 28) = 19 and iconX =
        // drawX + 10.
        val iconTop = drawY + (drawSize * 0.08f).roundToInt() + 4
        val iconBottom = drawY + drawSize - 12 - 2
        val iconSize = (iconBottom - iconTop).coerceAtMost(
            (drawSize * 0.7f).roundToInt()
        ).coerceAtLeast(8)
        val iconX = drawX + (drawSize - iconSize) / 2
        return IconRect(iconX, iconTop, iconSize)
    }

    /**
     * 计算商品网格布局：固定 8 列，格子大小由上下分隔线之间的可用区域算出，
     * 行数按可用高度能放下多少行决定，整个网格在可用区域内居中。
     */
    private fun gridLayout(bg: BgRect): GridLayout {
        val cols = 8
        val left = bg.x + texPx(78) - 2
        val right = bg.x + bg.w - texPx(78) + 2
        val top = dividerTopY(bg) + 6
        val bottom = dividerBottomY(bg) - 6

        val availW = right - left
        val availH = bottom - top
        // The divisors fit 8 cells plus 7 gaps of 0.3 cell across (8 + 2.1 = 10.1) and 4 rows plus
        // 3 gaps down (4.9). For example, availW 404 and availH 196 both give 40, so cell 40 and
        // gap 12.
        val cellW0 = availW / 10.1f
        val cellH0 = availH / 4.9f
        // The width-based size wins only when it is at least 1.1 times the height-based one, and a
        // cell is never smaller than 16 px.
        val cell = (if (cellW0 >= cellH0 * 1.1f) cellW0 else cellH0).toInt().coerceAtLeast(16)
        val gap = (cell * 0.3f).toInt()
        // Rows are however many fit in the height, but at least 1 even if that row overflows. With
        // the example above, (196 + 12) / 52 = 4 rows.
        val rows = ((availH + gap) / (cell + gap)).coerceAtLeast(1)

        val gridW = cols * cell + (cols - 1) * gap
        val gridH = rows * cell + (rows - 1) * gap
        // Any space left over is split evenly, centring the grid in the area between the dividers.
        return GridLayout(left + (availW - gridW) / 2, top + (availH - gridH) / 2, cols, rows, cell, gap)
    }

    /** 是否可编辑商店：服务器所有者一律放行；其余需 cobblemarket.admin.points.shop。 */
    private fun canEditShop(): Boolean =
        ClientPermissionCache.isServerOwner || ClientPermissionCache.has("cobblemarket.admin.points.shop")

    /** 鼠标所在的格序，不在任何格上返回 -1。 */
    private fun cellAt(mouseX: Double, mouseY: Double, layout: GridLayout): Int {
        val total = layout.cols * layout.rows
        for (i in 0 until total) {
            val x = layout.cellX(i)
            val y = layout.cellY(i)
            if (mouseX >= x && mouseX < x + layout.cell && mouseY >= y && mouseY < y + layout.cell) return i
        }
        return -1
    }

    /** 页内格序 → 全局槽位（普通列表，每页 32 格）。 */
    private fun globalSlot(pageCellIndex: Int): Int =
        (currentPage - 1) * 32 + pageCellIndex

    /** 格序 → 槽位：搜索结果模式取结果条目自带的 index，普通列表照常换算。 */
    private fun slotOfCell(cell: Int): Int =
        if (searchMode) searchResults.getOrNull(cell)?.index ?: -1 else globalSlot(cell)
}

package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.PointMarketSearchPayload
import com.braronix.cobblemarket.network.PointMarketSlotInfo
import com.braronix.cobblemarket.network.RequestSpeciesFeatureAspectsPayload
import com.braronix.cobblemarket.network.SearchPointMarketPayload
import com.braronix.cobblemarket.network.SetShopEditingPayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import kotlin.math.roundToInt

class PointsMarketScreen(
    private val shopId: String,
) : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var currentPage = 1

    private var editSlot = 0
    /**
     * −1 means no buy row. Any value of 0 or more adds an 18 px row to the dialog.
     */
    private var buySlot = -1
    private var lastEditHeartbeat = 0L

    // 店铺过滤搜索（仅作用于自定义普通店铺），在服务端进行。
    private var searchText = ""
    private var searchMode = false          // 是否正在显示服务端搜索结果
    private var searchResults: List<PointMarketSlotInfo> = emptyList()
    private var searchPage = 0
    private var searchTotalPages = 0
    private var searchTotal = 0
    private var lastSearchSent = ""
    private var lastSearchSentAt = 0L
    private var itemNameIndex: List<Pair<String, String>>? = null       // registry id to lowercase name
    private var speciesNameIndex: List<Pair<String, String>>? = null    // species id to lowercase name

    // ---- 编辑弹窗 ----
    private var editEditingSlot = false              // 当前是否在编辑已有槽位（非新增）
    private var editSpecBase: ShopEntry? = null      // 打开弹窗时该槽位的原条目
    private var fieldLayout: Map<String, Pair<Int, Int>> = emptyMap()
    private var fieldLayoutCols = -1
    private var fieldLayoutRows = 0
    private var editCooldownText = ""
    private var editCryAt = 0L                       // 预定播放叫声的时间
    private var editContentScroll = 0                // 属性字段区滚动偏移（像素）

    // 上次请求分页的时间
    private var lastPageRequestAt = 0L

    /**
     * In search mode, slot numbers are the server's result indexes rather than positions in the
     * list, so the entry is matched by index. A slot with no match yields null.
     */
    private fun entryAt(slot: Int): ShopEntry? =
        if (searchMode) searchResults.firstOrNull { it.index == slot }?.entry else PointMarketCache.slots[slot]

    // ---- 店铺过滤搜索（仅作用于自定义普通店铺）----
    /** 搜索框输入变化：空则退出搜索；非空则节流后向服务端请求搜索。 */
    private fun maybeSendSearch() {
        if (!isCustomNormalShop()) return
        val q = searchText.trim()
        if (q.isEmpty()) {
            exitSearch(); return
        }
        val key = currentKind() + "|" + q
        val now = System.currentTimeMillis()
        // Sends only when the kind-and-query key differs from the last one sent and at least 650
        // ms have passed. Text that changes inside that window is not sent by this call; it waits
        // for a later call. Because the kind is part of the key, switching kind resends the same
        // text.
        if (key != lastSearchSent && now - lastSearchSentAt >= 650) {
            lastSearchSent = key
            lastSearchSentAt = now
            sendSearch(0)
        }
    }

    private fun sendSearch(page: Int) {
        val q = searchText.trim()
        if (q.isEmpty()) return
        // Names are translated on the client, so matching runs here and only the matching ids are
        // sent with the raw query.
        sendToServer(SearchPointMarketPayload(shopId, currentKind(), q, matchingEntryIds(q), page))
    }

    private fun exitSearch() {
        if (!searchMode && lastSearchSent.isEmpty()) return
        searchMode = false
        searchResults = emptyList()
        searchPage = 0; searchTotalPages = 1; searchTotal = 0
        lastSearchSent = ""
        lastPageRequestAt = 0L
    }

    /** 服务端返回搜索结果。 */
    fun onShopSearchResults(payload: PointMarketSearchPayload) {
        // Drops results for another shop or kind, and results for a query the user has since
        // changed, so that a slow reply cannot overwrite a newer search.
        if (payload.shopId != shopId || payload.kind != currentKind()) return
        if (payload.query != searchText.trim()) return
        if (payload.query.isEmpty()) {
            exitSearch(); return
        }
        searchMode = true
        searchResults = payload.slots
        // The server's page number is zero-based; viewPageNumber adds 1 for display.
        searchPage = payload.page
        searchTotalPages = payload.totalPages
        searchTotal = payload.total
    }

    /** 名称匹配查询的条目 id：物品为注册表 id，精灵为物种 id；最多 512 个。 */
    private fun matchingEntryIds(query: String): List<String> {
        val q = query.lowercase()
        if (q.isEmpty()) return emptyList()
        if (currentKind() == "item") {
            // The index is built on the first search of this kind and kept for the life of the
            // screen. If translation fails, the registry id stands in as the name.
            val index = itemNameIndex ?: run {
                val list = ArrayList<Pair<String, String>>()
                for (item in BuiltInRegistries.ITEM) {
                    val id = BuiltInRegistries.ITEM.getKey(item).toString()
                    val name = runCatching { Component.translatable(item.descriptionId).string }
                        .getOrDefault(id)
                    list.add(id to name.lowercase())
                }
                itemNameIndex = list
                list
            }
            return index.asSequence()
                .filter { (id, name) -> q in id.lowercase() || q in name }
                .map { it.first }
                .take(512)
                .toList()
        } else {
            val index = speciesNameIndex ?: run {
                val list = ArrayList<Pair<String, String>>()
                for (species in PokemonSpecies.species) {
                    val id = species.resourceIdentifier.toString()
                    val name = runCatching { Component.translatable(species.translationKey).string }
                        .getOrDefault(id)
                    list.add(id to name.lowercase())
                }
                speciesNameIndex = list
                list
            }
            return index.asSequence()
                .filter { (id, name) -> q in id.lowercase() || q in name }
                .map { it.first }
                .take(512)
                .toList()
        }
    }

    /** 当前分页视图的总页数（搜索中用结果页数）。 */
    private fun viewPages(): Int = if (searchMode) searchTotalPages else getTotalPages()

    /** 当前分页视图的页码（从 1 起）。 */
    private fun viewPageNumber(): Int = if (searchMode) searchPage + 1 else currentPage

    // ---- 编辑弹窗布局（六列网格属性表单）----
    // 弹窗：宽约为底板的 96%（限定在 300–560），左右居中。
    private fun editDialogW() = minOf(560, (bgRect().w * 0.96f).roundToInt()).coerceAtLeast(300)
    private fun editDialogX() = (width - editDialogW()) / 2
    private fun editCols() = 6
    /**
     * For example, a 560 px dialog gives (560 − 20 − 5×9) / 6 = 82 px per column.
     */
    private fun editColW() = (editDialogW() - 20 - 9 * (editCols() - 1)) / editCols()

    // 字段顺序；每三个字段后插入 "\n" 换行标记。
    private fun editFieldOrder(): List<String> = listOf(
        "shiny", "shiny_chance", "form", "level", "gender", "feature",
        "ability", "nature", "ball", "size",
        "alpha", "gmax", "dmax", "tera",
        "tradeable", "friendship", "held", "held_visible",
        "marks", "min_ivs", "ot",
    ).withIndex().flatMap { (i, k) -> if (i % 3 == 2) listOf(k, "\n") else listOf(k) }

    private fun statIndexOf(key: String): Int? = when {
        key.startsWith("iv") -> key.removePrefix("iv").toIntOrNull()
        key.startsWith("ev") -> 6 + (key.removePrefix("ev").toIntOrNull() ?: return null)
        else -> null
    }

    /** 字段在网格中的 (行, 列)。 */
    private fun posOf(key: String): Pair<Int, Int> {
        // Skill buttons are positioned by skillButtonX, not by this column. Only the row is used
        // from here.
        if (key.startsWith("skill")) return skillRow() to 1 + (key.removePrefix("skill").toIntOrNull() ?: 0)
        // "iv0".."iv5" map to 0..5 and "ev0".."ev5" map to 6..11. IVs therefore sit on row
        // fieldRowCount(), EVs on the row after it, and both are in columns 0..5.
        statIndexOf(key)?.let { return (fieldRowCount() + it / 6) to (it % 6) }
        ensureFieldLayout()
        return fieldLayout[key] ?: (0 to 0)
    }

    /** 按字段顺序逐格填入网格："\n" 强制换行，填满一行后自动换行。 */
    private fun ensureFieldLayout() {
        val cols = editCols()
        // The layout is cached by column count, and editCols is constant, so it is built only
        // once.
        if (cols == fieldLayoutCols) return
        val map = mutableMapOf<String, Pair<Int, Int>>()
        var row = 0
        var col = 0
        for (key in editFieldOrder()) {
            if (key == "\n") {
                row++
                col = 0
                continue
            }
            map[key] = row to col
            if (++col >= cols) {
                col = 0
                row++
            }
        }
        fieldLayout = map
        fieldLayoutCols = cols
        // The 21 fields with a break after every third give 7 rows of 3, so fieldRowCount is 7,
        // skillRow is 9 and editRowCount is 10. A partly filled last row still counts as a row.
        fieldLayoutRows = row + if (col > 0) 1 else 0
    }

    private fun editRowOf(key: String): Int = posOf(key).first
    private fun editColOf(key: String): Int = posOf(key).second

    /** 网格字段行数。 */
    private fun fieldRowCount(): Int {
        ensureFieldLayout()
        return fieldLayoutRows
    }
    private fun skillRow() = fieldRowCount() + 2
    private fun editRowCount() = fieldRowCount() + 3
    /** 弹窗高度：固定高度（buySlot 有效时多一行），不超过屏幕高度减 8。 */
    private fun editDialogHeight() = minOf(281 + if (buySlot >= 0) 18 else 0, height - 8)
    /**
     * Keeps the dialog at least 4 px below the top edge when the screen is short.
     */
    private fun editDialogY() = ((height - editDialogHeight()) / 2).coerceAtLeast(4)

    private fun editColX(col: Int) = editDialogX() + 10 + col * (editColW() + 9)
    private fun editRowRightX() = editColX(editCols() - 1) + editColW()
    /**
     * Four skill buttons share the full row width with three 9 px gaps.
     */
    private fun skillButtonW() = (editRowRightX() - editColX(0) - 9 * 3) / 4
    private fun skillButtonX(slot: Int) = editColX(0) + slot * (skillButtonW() + 9)

    private fun fieldButtonX(key: String) =
        if (key.startsWith("skill")) skillButtonX(key.removePrefix("skill").toIntOrNull() ?: 0)
        else editColX(editColOf(key))
    private fun fieldButtonW(key: String) = if (key.startsWith("skill")) skillButtonW() else editColW()

    // 移除按钮顶部留出与右侧相同的边距
    private fun editRemoveY() = editDialogY() + (editDialogX() + editDialogW() - editRowRightX())
    private fun editSpeciesRightX() = editColX(2) + editColW()
    private fun editSpeciesFieldRightX() = editColX(1) + editColW()
    private fun editSpeciesFieldW() = editSpeciesFieldRightX() - (editDialogX() + 10)
    private fun editPreviewX() = editColX(3)
    private fun editPreviewY() = editRowY(0)
    private fun editPreviewW() = editColW() * 3 + 9 * 2
    /**
     * The preview spans columns 3..5 next to the three-wide field rows. With 7 rows it is 19×7 − 3
     * = 130 px tall, since the last row has no trailing gap.
     */
    private fun editPreviewH() = 19 * fieldRowCount() - 3
    private fun editPreviewSize() = minOf(editPreviewW(), editPreviewH())
    private fun editPreviewSlotX() = editPreviewX() + (editPreviewW() - editPreviewSize()) / 2
    private fun editPreviewSlotY() = editPreviewY() + (editPreviewH() - editPreviewSize()) / 2

    /** 预览区裁剪矩形（x1, y1, x2, y2）。 */
    private fun editPreviewClip(slotY: Int, slotSize: Int): IntArray {
        return intArrayOf(
            editSpeciesRightX(),
            editDialogY() + 6 + 2,
            editDialogX() + editDialogW() - 6 - 2,
            slotY + slotSize + 4,
        )
    }

    private fun editClearX() = editSpeciesFieldRightX() + 4
    private fun editArrowX() = editClearX() + 18 + 2
    private fun editArrow2X() = editArrowX() + 18 + 2

    /** 属性字段区的可见视口高度；底栏固定在底部、不滚动。 */
    private fun editScrollViewHeight() =
        (editDialogHeight() - 44 - editBottomBlock()).coerceAtLeast(19)
    /**
     * 44 px for the price and button rows, plus 18 px for the extra buy row.
     */
    private fun editBottomBlock() = 44 + if (buySlot >= 0) 18 else 0

    /** 字段区可滚动的最大距离（非精灵槽不滚动）。 */
    private fun editMaxScroll(): Int = if (!isPokemonSlot()) 0 else
        maxOf(editRowCount() * 19 - editScrollViewHeight(), 0)

    /**
     * Rows have a 19 px pitch, start 44 px below the dialog top, and shift up by the scroll
     * offset.
     */
    private fun editRowY(row: Int) = editDialogY() + 44 + row * 19 - editContentScroll

    private fun editPriceRowY() = editDialogY() + editDialogHeight() - editBottomBlock()
    private fun editPriceColW() = editColW() * 3 / 2
    /** 冷却列仅在自定义普通店铺显示。 */
    private fun slotCooldownShown() = isCustomNormalShop()

    private fun editPriceGroupCols() = if (slotCooldownShown()) 3 else 2
    private fun editPriceGroupW() = editPriceColW() * editPriceGroupCols() + 9 * (editPriceGroupCols() - 1)
    private fun slotCooldownLabel(): Component {
        val full = Component.translatable("cobblemarket.points.store.field.cooldown")
        // Falls back to the short label when fewer than 24 px would be left for the input.
        return if (editPriceColW() - font.width(full) >= 24) full
        else Component.translatable("cobblemarket.points.store.field.cooldown_short")
    }
    private fun slotCooldownLabelW() = font.width(slotCooldownLabel())
    private fun slotCooldownFieldX() = editPriceGroupX() + (editPriceColW() + 9) * 2 + slotCooldownLabelW()
    private fun slotCooldownFieldW() = (editPriceColW() - slotCooldownLabelW()).coerceAtLeast(16)
    private fun editPriceGroupX() = editDialogX() + 10 + (editDialogW() - 20 - editPriceGroupW()) / 2

    /** 底栏按钮行：buySlot 有效时在价格行下方第二行，否则第一行。 */
    private fun editButtonRowY() = editPriceRowY() + if (buySlot >= 0) 36 else 18

    private fun editRowVisible(row: Int): Boolean {
        val dy = editRowY(row)
        val top = editDialogY() + 44
        // A 16 px row counts as visible only if it fits fully inside the viewport, with 1 px of
        // slack at each end.
        return dy >= top - 1 && dy + 16 <= top + editScrollViewHeight() + 1
    }

    private fun isPokemonSlot() = currentKind() == "pokemon"

    private fun openEditDialog(slot: Int) {
        if (!canEditShop()) return
        playButtonClickSound()
        editSlot = slot
        // 通知服务端本店铺正在编辑
        sendToServer(SetShopEditingPayload(shopId, true))
        lastEditHeartbeat = System.currentTimeMillis()
        startDialogAnim(slot)
        if (isPokemonSlot()) sendToServer(RequestSpeciesFeatureAspectsPayload())

        val entry = entryAt(slot)
        editEditingSlot = entry != null
        editSpecBase = entry
        // The draft is cleared before filling, so a new slot never keeps values from a previous
        // one. A cooldown of 0 shows as blank.
        resetDraft()
        if (entry != null) {
            fillDraft(entry)
            editCooldownText = entry.cooldownHours.takeIf { it > 0 }?.toString() ?: ""
        }
        hideMainControls()
        buildEditDialog()
        // The cry is delayed by 400 ms.
        editCryAt = System.currentTimeMillis() + 400
    }

}

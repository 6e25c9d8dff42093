package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.CustomShopCooldownCache
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.CustomShopType
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.PointMarketSlotInfo
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import kotlin.math.roundToInt

/**
 * 点券市场 / 自建商店浏览界面。
 */
class PointsMarketScreen(
    /** 自定义商店 id；"main" 为点券市场原界面。 */
    val shopId: String = "main",
    private val customShopName: String = "",
    /** 自建商店内容类型（CustomShopType id）。 */
    shopType: String = CustomShopType.BOTH.id,
    private val returnToAdmin: Boolean = false,
    /** 自建商店选定的货币。 */
    private val shopCurrency: MarketCurrency = MarketCurrency.POINTS,
    /** 商店模式（NORMAL / CLAIM）。 */
    private val shopMode: CustomShopMode = CustomShopMode.NORMAL,
    /** 认领模式的时长（小时）。 */
    private val claimHours: Int = 24,
    /** 商店级购买冷却（小时）。 */
    private val shopCooldownHours: Int = 0,
    /** 商品级购买冷却（小时），与商店级、条目级取较长。 */
    private val itemCooldownHours: Int = 0,
) : Screen(
    if (shopId == "main") Component.translatable("cobblemarket.points.market.title", CurrencyService.pointsTitleIcon())
    else Component.literal(customShopName.ifEmpty { shopId })
), CustomCloseAnimationScreen {
    private var pendingCodeText: String = ""
    /** 是否自建商店（id 不为 "main"）。 */
    private fun isCustomShop(): Boolean = shopId != "main"
    /**
     * 自建商店限定的条目类型：pokemon / item；BOTH 或主市场为 null。
     */
    private val fixedKind: String? = if (!isCustomShop()) null else
        when (CustomShopType.fromId(shopType)) {
            CustomShopType.POKEMON -> "pokemon"
            CustomShopType.ITEM -> "item"
            CustomShopType.BOTH -> null
        }

    // Runs after fixedKind is initialised, and clears the shared cache, so totalPages starts from
    // an empty cache for this shop.
    init {
        // 自建商店：打开时清空点券市场缓存。
        if (isCustomShop()) PointMarketCache.clear()
    }

    /** 认领模式的自建商店。 */
    private fun isClaimShop(): Boolean = isCustomShop() && shopMode == CustomShopMode.CLAIM

    /** 普通（可购买）的自建商店。 */
    private fun isCustomNormalShop(): Boolean = isCustomShop() && !isClaimShop()

    /** 条目实际冷却（小时）：商店级、商品级与条目级取最大值；非普通自建商店为 0。 */
    private fun effectiveCooldownHours(entry: ShopEntry): Int =
        if (!isCustomNormalShop()) 0
        else maxOf(shopCooldownHours, itemCooldownHours, entry.cooldownHours)

    private fun isCooldownEntry(entry: ShopEntry): Boolean = effectiveCooldownHours(entry) > 0

    private fun cooldownRemaining(entry: ShopEntry): Long =
        if (!isCustomNormalShop()) 0L
        else CustomShopCooldownCache.remainingOf(shopId, entry.entryId)

    /** 总页数；可编辑时多出一页。 */
    private val totalPages: Int
        get() = PointMarketCache.totalPages + (if (canEditShop()) 1 else 0)

    private var currentPage: Int = 1

    // -1 means no cell is hovered.
    private var hoveredCell = -1
    /** 弹窗动画起始时刻（0=无动画）。 */
    private var dialogAnimStart: Long = 0L
    /** 是否已启动过弹窗动画。 */
    private var dialogAnimWasActive: Boolean = false
    /** 弹窗动画起止矩形（x, y, w, h）。 */
    private var dialogAnimFrom: IntArray = intArrayOf(0, 0, 0, 0)
    private var dialogAnimTo: IntArray = intArrayOf(0, 0, 0, 0)
    private var dialogAnimClosing: Boolean = false   // true=收起动画
    private var dialogAnimOnEnd: (() -> Unit)? = null  // 收起动画结束后的回调
    /** 弹窗出入场时长（毫秒）；内容渐入占后 30%，渐出占前 30%。 */
    private val dialogAnimMs: Long = 200L
    // ─── 开窗 / 关窗动画 ─────────────
    /** 开窗动画起始时刻。 */
    private var openAnimStart: Long = 0L
    /** 是否已触发开窗动画。 */
    private var openAnimStarted: Boolean = false
    private val openAnimMs: Long = 220L
    /** 开窗动画起始缩放比例。 */
    private val openAnimStartScale: Float = 0.06f
    /** 关窗动画起始时刻与结束后切换到的目标界面。 */
    private var closeAnimStart: Long = 0L
    private var closeAnimStarted: Boolean = false
    private var closeAnimTarget: Screen? = null
    /** 关窗动画时长（毫秒）。 */
    private val closeAnimMs: Long = 100L

    /** 弹窗动画线性进度 0..1（未启动时为 1）。 */
    private fun dialogAnimRaw(): Float =
        if (dialogAnimStart == 0L) 1.0f
        else ((System.currentTimeMillis() - dialogAnimStart).toFloat() / dialogAnimMs).coerceIn(0.0f, 1.0f)

    /** 弹窗动画缓动进度（smoothstep）。 */
    private fun dialogAnimProgress(): Float {
        val raw = dialogAnimRaw()
        // Smoothstep 3r² − 2r³ keeps the ends at 0 and 1 and eases both of them. r = 0.25 gives
        // 0.15625, and r = 0.5 gives 0.5.
        return raw * raw * (3.0f - 2.0f * raw)
    }

    // A start time of 0 means no animation was started. Once raw reaches 1 this stays false until
    // a new start.
    private fun dialogAnimActive(): Boolean = dialogAnimStart != 0L && dialogAnimRaw() < 1.0f

    private fun openAnimRaw(): Float =
        ((System.currentTimeMillis() - openAnimStart).toFloat() / openAnimMs).coerceIn(0.0f, 1.0f)

    // Open animation applies only to custom shops. openAnimStarted guards the case where
    // openAnimStart is still 0, because the elapsed time would then clamp straight to 1.
    private fun openAnimActive(): Boolean = isCustomShop() && openAnimStarted && openAnimRaw() < 1.0f

    private fun closeAnimRaw(): Float =
        ((System.currentTimeMillis() - closeAnimStart).toFloat() / closeAnimMs).coerceIn(0.0f, 1.0f)

    /** 是否正在播放关窗动画。 */
    override val isCustomCloseActive: Boolean get() = closeAnimStarted

    /** 启动关窗动画（仅自建商店）；target 为动画结束后切换到的界面。 */
    override fun startCustomClose(target: Screen?): Boolean {
        // Only custom shops animate the close. Returning false while one is already running stops
        // a second call from restarting the timer or replacing the target.
        if (!isCustomShop() || closeAnimStarted) return false
        closeAnimStarted = true
        closeAnimStart = System.currentTimeMillis()
        closeAnimTarget = target
        return true
    }

    /** 关窗动画播完后切换到目标界面。 */
    private fun finishCustomClose() {
        closeAnimStarted = false
        // Reads the target and clears the field before switching, so this screen no longer holds
        // it. Clearing closeAnimStarted first lets a later startCustomClose run again.
        val target = closeAnimTarget
        closeAnimTarget = null
        minecraft?.setScreen(target)
    }

    /** 弹窗内容透明度：收起时在前 30% 渐出，展开时在后 30% 渐入。 */
    private fun dialogAnimContentAlpha(): Float {
        val p = dialogAnimProgress()
        // Closing fades the content out over the first 30% of eased progress: p = 0.15 gives alpha
        // 0.5, and from p = 0.3 on it is 0. Opening stays at 0 until p = 0.7, then reaches 0.5 at
        // p = 0.85.
        return if (dialogAnimClosing) (1.0f - p / 0.3f).coerceIn(0.0f, 1.0f)
        else ((p - 0.7f) / 0.3f).coerceIn(0.0f, 1.0f)
    }

    /** 当前弹窗矩形（x, y, w, h）；动画中按进度在起止矩形间插值。 */
    private fun dialogAnimRect(): IntArray {
        val full = intArrayOf(editDialogX(), editDialogY(), editDialogW(), editDialogHeight())
        // Outside an animation the rect follows the current dialog layout, not the stored end
        // rect, so it tracks size changes.
        if (!dialogAnimActive()) return full
        val t = dialogAnimProgress()
        val a = dialogAnimFrom
        val b = dialogAnimTo
        return intArrayOf(
            (a[0] + (b[0] - a[0]) * t).roundToInt(),
            (a[1] + (b[1] - a[1]) * t).roundToInt(),
            (a[2] + (b[2] - a[2]) * t).roundToInt(),
            (a[3] + (b[3] - a[3]) * t).roundToInt(),
        )
    }

    /** 启动收起动画：从弹窗缩回槽位所在格子，结束后调用 onEnd。 */
    private fun startCloseAnimation(slot: Int, onEnd: () -> Unit) {
        val layout = gridLayout(bgRect())
        // pageCellOf can return -1 for a slot missing from search results, or a value past the
        // grid. Clamping keeps the target a real cell, so -1 becomes cell 0.
        val pageCell = pageCellOf(slot).coerceIn(0, layout.cols * layout.rows - 1)
        dialogAnimFrom = intArrayOf(editDialogX(), editDialogY(), editDialogW(), editDialogHeight())
        dialogAnimTo = intArrayOf(layout.cellX(pageCell), layout.cellY(pageCell), layout.cell, layout.cell)
        dialogAnimClosing = true
        dialogAnimStart = System.currentTimeMillis()
        dialogAnimWasActive = true
        dialogAnimOnEnd = onEnd
    }

    /** 槽位在当前页中的格子序号；搜索模式下为结果中的位置（无则 -1）。每页 32 格。 */
    private fun pageCellOf(slot: Int): Int {
        if (searchMode) {
            return searchResults.indexOfFirst { it.index == slot }
        }
        // Pages are 1-based with 32 cells each, so slot 40 on page 2 is cell 8. A slot on another
        // page gives a value outside 0..31, and callers clamp it.
        return slot - (currentPage - 1) * 32
    }

    /** 启动展开动画：从略放大的槽位格子长到弹窗。 */
    private fun startDialogAnim(slot: Int) {
        val layout = gridLayout(bgRect())
        val pageCell = pageCellOf(slot).coerceIn(0, layout.cols * layout.rows - 1)
        val size = layout.cell
        // Grows the start rect by about 15% of a cell, half on each side, with integer division. A
        // 32 px cell gives 36.8 − 32 = 4.8, which rounds to 5; 5 / 2 = 2, so the rect starts 2 px
        // up and left and is 36×36.
        val grow = (size * 1.15f - size).roundToInt() / 2
        dialogAnimFrom = intArrayOf(
            layout.cellX(pageCell) - grow,
            layout.cellY(pageCell) - grow,
            size + grow * 2,
            size + grow * 2,
        )
        dialogAnimTo = intArrayOf(editDialogX(), editDialogY(), editDialogW(), editDialogHeight())
        dialogAnimClosing = false
        // Clears any callback left by an earlier collapse, so finishing an expand never runs a
        // stale onEnd.
        dialogAnimOnEnd = null
        dialogAnimStart = System.currentTimeMillis()
        dialogAnimWasActive = true
    }

    // -1 means no slot is being edited.
    private var editSlot = -1
    /** 购买确认的目标槽位（-1=无）。 */
    private var buySlot = -1

    // ─── 搜索模式 ─────────────
    private var searchText: String = ""
    private var searchMode: Boolean = false
    private var searchResults: List<PointMarketSlotInfo> = emptyList()
    private var searchTotalPages: Int = 1
    private var lastSearchSent: String = ""
    /** 购买目标条目 id。 */
    private var buySlotEntryId: String = ""

    // 购买数量。
    private var buyCount: Int = 1
    /** 购买弹窗的预览状态。 */
    private val buyPreviewState = PreviewStateHolder()

    // 编辑框的冷却输入。
    private var editCooldownText: String = ""

    // 快照名输入与快照按钮。
    private var snapshotDraftName: String = ""
    private val snapshotButtons: MutableList<NineSliceButton> = mutableListOf()
    private var hoveredSnapshot: Int = -1

    // 编辑框字段。
    private var editSpeciesCandidates: List<Species> = emptyList()
    private val editPreviewState = PreviewStateHolder()
    private var editAspects: List<String> = emptyList()
    private var editShinyText: String = ""                    // 异色（空=不指定）
    private var editNature: String = ""
    private var editAbility: String = ""
    private var editBall: String = ""
    /** 太晶属性（空=不指定）。 */
    private var editTera: String = ""
    /** 是否可交易。 */
    private var editTradeable: Boolean = true
    /** 携带物品名（空=无）。 */
    private var editHeldItemName: String = ""
    /** 个体值输入（HP/攻/防/特攻/特防/速；空=不指定）。 */
    private var editIvText: MutableList<String> = MutableList(6) { "" }
    private val editIvFields: MutableList<EditBox> = mutableListOf()
    /** 努力值输入（HP/攻/防/特攻/特防/速；空=不指定）。 */
    private var editEvText: MutableList<String> = MutableList(6) { "" }
    private val editEvFields: MutableList<EditBox> = mutableListOf()
    /** 亲密度输入（空=不指定）。 */
    private var editFriendshipText: String = ""
    /** 是否显示携带物品。 */
    private var editHeldVisible: Boolean = true
    /** 标记列表。 */
    private var editMarks: List<String> = emptyList()
    /** 原训练者。 */
    private var editOriginalTrainerText: String = ""
    // 编辑框选中的物品。
    private var editItemId: String = ""
    private var editItemName: String = ""
    /** 物品信息缓存行（文本 + 颜色）。 */
    private var itemInfoCacheLines: List<Pair<Component, Int>> = emptyList()
    // 物品搜索输入。
    private var editItemSearchText: String = ""
    /** 招式（空=不指定）。 */
    private var editMoves: String = ""
    /** 选项列表全部候选。 */
    private var optionListAll: List<OptionItem> = emptyList()
    /** 形态候选填入标记（-1=未填）。 */
    private var variantAspectsSeen: Int = -1
    private var optionListItems: List<OptionItem> = emptyList()
    /** 选项搜索输入。 */
    private var optionSearchText: String = ""
    /** 招式表填入标记（-1=未填）。 */
    private var moveTableSeen: Int = -1
    /** 选项列表行按钮。 */
    private val optionListButtons: MutableList<NineSliceButton> = mutableListOf()

    /** 编辑框控件基址（-1=未测量）。 */
    private var editWidgetBase: Int = -1
    private val editButtons: MutableMap<String, NineSliceButton> = mutableMapOf()

    // ─── 编辑框文本输入 ─────────────
    private var editSpeciesText: String = ""   // 物种
    private var editLevelText: String = ""     // 等级
    private var editDmaxText: String = ""      // 极巨化等级
    private var editPriceText: String = ""
    private var editStockText: String = ""

    // 结果文字颜色。
    private var resultColor = 0x55FF55

    private var fieldLayout: Map<String, Pair<Int, Int>> = emptyMap()
    private var fieldLayoutCols: Int = -1
    private val modelAspectCache: MutableMap<String, Set<String>> = mutableMapOf()
    private val cellIcons: MutableMap<Int, CellIcon> = mutableMapOf()

    private companion object {
        // These three lists run in parallel by index, in the same HP…Spe order as the six entries
        // of editIvText and editEvText.
        private val STAT_LABELS = listOf("HP", "ATK", "DEF", "SPA", "SPD", "SPE")
        private val STAT_ABBR = listOf("HP", "Atk", "Def", "SpA", "SpD", "Spe")
        private val STAT_ROW_COLORS = listOf(0x66FF66, 0xFF6666, 0xFFCC66, 0x6699FF, 0x66FF99, 0xFF99FF)

        private val GENDER_ICON_MALE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pc/gender_icon_male.png")
        private val GENDER_ICON_FEMALE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pc/gender_icon_female.png")
        private val ALPHA_BADGE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/icon_size_alpha.png")
        /** 自由挑选锁定 / 解锁图标。 */
        private val FREE_PICK_LOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/pokemon/lock.png")
        private val FREE_PICK_UNLOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/pokemon/unlock.png")
        private val ILLEGAL_BADGE_ICON = EntryBadgeRenderer.ILLEGAL_BADGE_TEX

        // Index 0 is the empty string, meaning no gender is specified, which matches the "empty =
        // unspecified" rule of the other edit fields.
        private val GENDER_VALUES = listOf("", "MALE", "FEMALE", "GENDERLESS")

        /** 异色预置值（空=不指定）。 */
        private val SHINY_PRESETS = listOf("", "1", "5", "10", "25", "50", "100")
    }
}

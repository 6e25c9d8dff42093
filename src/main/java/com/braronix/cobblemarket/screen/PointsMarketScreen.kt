package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.ItemCelebrationAnimation
import com.braronix.cobblemarket.client.PokemonCelebrationAnimation
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.PointMarketSlotInfo
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

/**
 * Points shop screen.
 */
class PointsMarketScreen(
    private val shopId: String,
    private val customShopName: String,
    private val returnToAdmin: Boolean,
    private val shopCurrency: MarketCurrency,
    private val shopMode: CustomShopMode,
    private val claimHours: Int,
    private val shopCooldownHours: Int,
    private val itemCooldownHours: Int,
    private val fixedKind: String?
) : Screen(Component.empty()), CustomCloseAnimationScreen {
    private var cardDiscountRequested: Boolean = false
    private var codeField: EditBox? = null
    private var pendingCodeText: String = ""

    // Tabs
    private var currentTab = 0
    private var pokemonTabButton: NineSliceButton? = null
    private var itemTabButton: NineSliceButton? = null

    private var prevButton: NineSliceButton? = null
    private var nextButton: NineSliceButton? = null
    private var claimButton: NineSliceButton? = null
    private var currentPage = 0

    private var hoveredCell = 0

    // Dialog open/close animation
    private var dialogAnimStart = 0L
    private var dialogAnimWasActive = false
    /**
     * Four slots, all zero until assigned. dialogAnimTo has the same size.
     */
    private var dialogAnimFrom: IntArray = IntArray(4)
    private var dialogAnimTo: IntArray = IntArray(4)
    private var dialogAnimClosing = false
    private var dialogAnimOnEnd: (() -> Unit)? = null
    private val dialogAnimMs = 0L

    // Open animation
    private var openAnimStarted = false
    private var openAnimStart = 0L
    private var openAnimOriginX = 0f
    private var openAnimOriginY = 0f
    private var openAnimOriginCaptured = false
    private val openAnimMs = 0L
    private val openAnimStartScale = 0f

    // Close animation, played before switching to the target screen
    private var closeAnimStarted = false
    private var closeAnimStart = 0L
    private var closeAnimTarget: Screen? = null
    private val closeAnimMs = 0L

    // Admin edit / buy dialogs
    private var editSlot = 0
    private var buySlot = 0
    private var shopEditLocked = false
    private var lastEditHeartbeat = 0L

    // Search
    private var shopSearchField: EditBox? = null
    private var searchText: String = ""
    private var searchMode: Boolean = false
    private var searchResults: List<PointMarketSlotInfo> = emptyList()
    private var searchPage = 0
    private var searchTotalPages = 0
    private var searchTotal = 0
    private var lastSearchSent: String = ""
    private var lastSearchSentAt: Long = 0L
    /**
     * Null and an empty list are separate states here: null means the index has not been built.
     */
    private var itemNameIndex: List<Pair<String, String>>? = null
    /**
     * Same null-versus-empty distinction as itemNameIndex.
     */
    private var speciesNameIndex: List<Pair<String, String>>? = null

    // Buy dialog
    private var buySlotEntryId: String = ""
    private var buyCount = 0
    private var buyCountField: EditBox? = null
    private var buyConfirmButton: NineSliceButton? = null
    private var buyCancelButton: NineSliceButton? = null
    private var buyHintMsg: Component? = null
    private var buyHintUntil = 0L
    private var buyWidgetBase = 0
    private var buyCryAt = 0L
    /**
     * A val, so the same holder object lasts for the whole life of the screen; only its contents
     * can change.
     */
    private val buyPreviewState: PreviewStateHolder = PreviewStateHolder()
    private var buyIconOrigin: PokemonCelebrationAnimation.Origin? = null
    private var buyItemIconOrigin: ItemCelebrationAnimation.Origin? = null
    private var buyIllegalBadgeRect: IntArray? = null

    // Edit dialog
    private var editHintMsg: Component? = null
    private var editHintUntil = 0L
    private var editSpecBase: ShopEntry? = null
    private var editEditingSlot = false

    private var editSpeciesField: EditBox? = null
    private var editLevelField: EditBox? = null
    private var editDmaxField: EditBox? = null
    private var editPriceField: EditBox? = null
    private var editStockField: EditBox? = null
    private var editCooldownField: EditBox? = null
    private var editCooldownText: String = ""
    private var editSpeciesPrev: NineSliceButton? = null
    private var editSpeciesNext: NineSliceButton? = null
    private var editSpeciesClear: NineSliceButton? = null
    private var editSnapshotButton: NineSliceButton? = null
    private var editGatedInfoButton: NineSliceButton? = null
    private var editIllegalButton: NineSliceButton? = null
    private var editFreePickButton: NineSliceButton? = null

    // Snapshot dialog
    private var snapshotDialog = false
    private var snapshotDraftName: String = ""
    private var snapshotNameField: EditBox? = null
    /**
     * The list object is fixed, so refreshing the snapshot buttons means clearing and refilling it
     * rather than reassigning.
     */
    private val snapshotButtons: MutableList<NineSliceButton> = mutableListOf()
    private var snapshotScroll = 0
    private var hoveredSnapshot = 0

    private var editConfirmButton: NineSliceButton? = null
    private var editCancelButton: NineSliceButton? = null
    private var editRemoveButton: NineSliceButton? = null
    private var editCryAt = 0L
    private var editSpecies: Species? = null
    private var editSpeciesCandidates: List<Species> = emptyList()
    private var editSpeciesIndex = 0
    private var editPreview: RenderablePokemon? = null
    /**
     * Same lifetime rule as buyPreviewState: the holder is never replaced.
     */
    private val editPreviewState: PreviewStateHolder = PreviewStateHolder()
    private var editAspects: List<String> = emptyList()
    private var editShinyText: String = ""
    private var editShinyField: EditBox? = null
    private var editGender = 0
    private var editNature: String = ""
    private var editAbility: String = ""
    private var editBall: String = ""
    private var editSize = 0
    private var editAlpha = false
    private var editTera: String = ""
    private var editGmax = false
    private var editTradeable = false
    private var editIllegal = false
    private var editFreePick = false
    private var editHeldItem: String? = null
    private var editHeldItemName: String = ""
    private var editMinIvs = 0
    /**
     * Sized by STAT_COUNT, so there is one entry per stat. The list is read-only, so changing one
     * stat means replacing the whole list; editIvFields holds the input boxes for these entries.
     */
    private var editIvText: List<String> = List(STAT_COUNT) { "" }
    /**
     * Same fixed-list rule as snapshotButtons. Its entries line up with editIvText.
     */
    private val editIvFields: MutableList<EditBox> = mutableListOf()
    /**
     * Same shape and replacement rule as editIvText, with editEvFields holding its input boxes.
     */
    private var editEvText: List<String> = List(STAT_COUNT) { "" }
    private val editEvFields: MutableList<EditBox> = mutableListOf()
    private var editFriendshipText: String = ""
    private var editFriendshipField: EditBox? = null
    private var editHeldVisible = false
    private var editMarks: List<String> = emptyList()
    private var editOriginalTrainerText: String = ""
    private var editOriginalTrainerField: EditBox? = null
    private var editItemId: String = ""
    private var editItemName: String = ""
    private var editItemComponents: CompoundTag? = null
    private var editItemPreviewStack: ItemStack? = null

    /** Item info lines cached per preview stack and tooltip flag. */
    private var itemInfoCacheStack: ItemStack? = null
    private var itemInfoCacheType: TooltipFlag? = null
    private var itemInfoCacheLines: List<Pair<Component, Int>> = emptyList()
    private var editItemSearchField: EditBox? = null
    private var editItemSearchText: String = ""
    private var editItemHeldButton: NineSliceButton? = null
    private var editItemSearchSyncing = false
    private var editMoves: String = ""

    // Option list dialog
    private var optionListKind: String? = null
    private var optionListAll: List<OptionItem> = emptyList()
    private var variantAspectsSeen: Int = 0
    private var optionListItems: List<OptionItem> = emptyList()
    private var optionListScroll = 0
    private var optionSearchField: EditBox? = null
    private var optionSearchText: String = ""
    private var moveSourceFilter: String? = null
    private var moveTableSeen: Int = 0
    private var optionListMultiSelect: Boolean = false
    /**
     * Same fixed-list rule as snapshotButtons, applied to the option list rows.
     */
    private val optionListButtons: MutableList<NineSliceButton> = mutableListOf()
    private var optionClearButton: NineSliceButton? = null

    private var editWidgetBase = 0
    private val editButtons: MutableMap<String, NineSliceButton> = mutableMapOf()
    private var editContentScroll = 0
    private var editSpeciesText: String = ""
    private var editSpeciesSyncing = false
    private var editLevelText: String = ""
    private var editDmaxText: String = ""
    private var editPriceText: String = ""
    private var editStockText: String = ""
    private var shopInfoRequested = false
    private var lastPageRequestAt = 0L
    private var buyEntryButton: NineSliceButton? = null
    private var resultMsg: Component? = null
    /**
     * The literal is above Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps the low 32
     * bits, which gives a negative Int whose bits still hold 0xFF in the top byte followed by the
     * colour.
     */
    private var resultColor = 0xFF7FFF7F.toInt()
    private var resultUntil = 0L
    private var recordButton: NineSliceButton? = null
    private var backButton: NineSliceButton? = null
    private var redeemButton: NineSliceButton? = null
    private var shopHistoryButton: NineSliceButton? = null

    /** Field key to (column, row) in the edit dialog grid. */
    private var fieldLayout: Map<String, Pair<Int, Int>> = emptyMap()
    /**
     * Starts at EDIT_COLS, but as a var it can hold a different column count than the constant.
     */
    private var fieldLayoutCols = EDIT_COLS
    private var fieldLayoutRows = 0
    private val modelAspectCache: MutableMap<String, Set<String>> = mutableMapOf()
    private val cellIcons: MutableMap<Int, CellIcon> = mutableMapOf()

    /**
     * Private, so these constants are visible only inside PointsMarketScreen.
     */
    private companion object {
        // Built once, when the companion object initializes. fromNamespaceAndPath throws if the
        // namespace or path holds characters outside the allowed set, so a bad path here would
        // fail that initialization.
        private val BACKGROUND: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket",
            "textures/gui/background/points_market_background.png"
        )
        // 1280 by 720 is a 16:9 ratio.
        const val TEX_W = 1280
        const val TEX_H = 720
        const val MARGIN_RATIO = 0.04f
        const val TEX_BORDER = 90
        const val MAX_CODE_INPUT = 48
        const val TITLE_TOP = 28
        const val SEARCH_DEBOUNCE_MS = 650L
        const val SEARCH_ID_LIMIT = 512
        const val BACK_BOTTOM = 75
        const val BACK_W = 50
        const val BACK_H = 16
        const val REDEEM_FIELD_W = 120
        const val MIN_REDEEM_FIELD_W = 24
        const val ROW_GAP = 4
        const val REDEEM_BUTTON_W = 48
        const val GRID_COLS = 8
        const val GRID_ROWS = 4
        const val GRID_W_ROWS_TRADE_RATIO = 1.1f
        const val GRID_GAP_RATIO = 0.3f
        const val HOVER_SCALE = 1.15f
        const val PRICE_BOTTOM_GAP = 12
        const val ICON_SIZE_RATIO = 0.7f
        const val ICON_TOP_RATIO = 0.08f
        const val ICON_TOP_NUDGE = 4
        const val MIN_ICON_SIZE = 8
        const val STOCK_BADGE_INSET = 4
        const val CELL_BADGE_INSET_X = 4
        const val CELL_BADGE_INSET_Y = 5
        const val GRID_PADDING = 6
        const val TAB_W = 56
        const val TAB_H = 16
        const val TAB_GAP = 4
        const val PAGE_BTN_W = 80
        const val PAGE_BTN_H = 20
        const val PAGE_REQUEST_INTERVAL_MS = 500L
        const val BUY_ENTRY_W = 44
        const val RECORD_ENTRY_W = 52
        const val DIVIDER_BORDER_X = 78
        const val DIVIDER_EXTEND = 2
        const val ROW_H = 16
        const val DIVIDER_GAP = 6
        const val ROW_TOP_OFFSET = 3
        const val EDIT_DIALOG_H = 281
        const val BUY_DISCOUNT_EXTRA_H = 18
        const val EDIT_DIALOG_MAX_W = 560
        const val EDIT_DIALOG_MIN_W = 300
        const val EDIT_PAD = 10
        const val EDIT_MIN_COL_W = 66
        const val EDIT_COL_GAP = 9
        const val EDIT_ROW_H = 16
        // EDIT_ROW_H is 16, so stepping by 19 leaves 3 units between one row's bottom and the next
        // row's top.
        const val EDIT_ROW_STEP = 19
        const val FIELD_BREAK = "\n"
        // Six columns at EDIT_MIN_COL_W (66) plus five EDIT_COL_GAP (9) gaps sum to 441. Adding
        // EDIT_PAD (10) on both sides gives 461, which lies between EDIT_DIALOG_MIN_W (300) and
        // EDIT_DIALOG_MAX_W (560).
        const val EDIT_COLS = 6
        const val EDIT_ROW_STAT = 2
        const val MAX_CARRY_CANDIDATES = 200
        const val EDIT_SPECIES_Y = 24
        const val EDIT_ARROW_W = 18
        const val SPECIES_CLEAR_W = 18
        const val SPECIES_COUNT_W = 26
        const val EDIT_ROWS_TOP = 44
        const val STAT_COUNT = 6
        const val EDIT_BOTTOM_BLOCK = 44
        const val BUY_BTN_W = 60
        const val BUTTON_GAP = 4
        const val BUY_COUNT_W = 40
        const val BUY_HINT_MS = 2500L
        const val STALE_MSG_MS = 4000L
        const val MIN_FRIENDSHIP_INPUT_W = 20
        const val MIN_OT_INPUT_W = 24
        const val MARK_CELL = 12
        const val MARK_TIP_PAD = 5
        const val EDIT_SNAPSHOT_W = 62
        const val EDIT_GATED_INFO_W = 16
        const val EDIT_INFO_GAP = 4
        // Unlike resultColor, this literal has no top byte, so its alpha bits are zero as written.
        const val GATED_WARN_COLOR = 0xFF5555
        const val EDIT_ILLEGAL_W = 18
        const val EDIT_FREE_SIZE = 16
        const val SNAPSHOT_SAVE_BTN_W = 80
        const val SNAPSHOT_ROW_H = 16
        const val SNAPSHOT_MORE_RESERVE = 12
        // This is the same 24-bit value as GATED_WARN_COLOR, and its top byte is also zero.
        const val EV_ROW_COLOR = 0xFF5555
        const val EDIT_BUTTON_W = 80
        const val EDIT_BUTTON_H = 18
        const val EDIT_REMOVE_W = 44
        const val EDIT_LABEL_W = 32
        const val BUY_COUNT_LABEL_GAP = 8
        const val PREVIEW_CLIP_MARGIN = 2
        const val OPTION_SEARCH_Y = 28
        const val OPTION_FILTER_Y = 46
        const val OPTION_FILTER_H = 14
        const val OPTION_FILTER_PAD = 5
        const val OPTION_FILTER_GAP = 4
        const val OPTION_FILTER_LEAD = 6
        const val EDIT_HINT_MS = 5000L
        const val OPTION_SEARCH_H = 16
        const val OPTION_LIST_TOP = 48
        // OPTION_ROW_H is 18, so stepping by 20 leaves 2 units between rows.
        const val OPTION_ROW_STEP = 20
        const val OPTION_ROW_H = 18
        const val OPTION_ROW_ICON_W = 16
        const val OPTION_LIST_BOTTOM = 36
        const val DEFAULT_BALL_ID = "cobblemon:poke_ball"
        const val EV_TOTAL_MAX = 508
        const val DEFAULT_LEVEL = 1
        const val DEFAULT_FRIENDSHIP = 50
        // Several KEY_ and OPT_ constants share a string, for example "form", "nature", "marks"
        // and "skill", so such a key and option kind compare equal. KEY_HELD ("held") and
        // OPT_CARRY ("carry") do not.
        const val KEY_SHINY = "shiny"
        const val KEY_FORM = "form"
        const val KEY_GENDER = "gender"
        const val KEY_NATURE = "nature"
        const val KEY_ABILITY = "ability"
        const val KEY_BALL = "ball"
        const val KEY_SIZE = "size"
        const val KEY_ALPHA = "alpha"
        const val KEY_TERA = "tera"
        const val KEY_GMAX = "gmax"
        const val KEY_TRADEABLE = "tradeable"
        const val KEY_HELD = "held"
        const val KEY_MIN_IVS = "min_ivs"
        const val KEY_HELD_VISIBLE = "held_visible"
        const val KEY_MARKS = "marks"
        const val KEY_FEATURE = "feature"
        const val KEY_SKILL = "skill"
        const val ALPHA_MARK_ID = "cobblemon:mark_alpha"
        const val OPT_FORM = "form"
        const val OPT_NATURE = "nature"
        const val OPT_ABILITY = "ability"
        const val OPT_BALL = "ball"
        const val OPT_TERA = "tera"
        const val OPT_CARRY = "carry"
        const val OPT_MARKS = "marks"
        const val OPT_FEATURE = "feature"
        const val OPT_ITEM = "item"
        const val OPTION_HELD_BTN_W = 16
        const val EDIT_ITEM_INFO_GAP = 6
        const val EDIT_ITEM_INFO_LINE_H = 10
        const val MAX_ITEM_CANDIDATES = 200
        const val OPT_SKILL = "skill"
        // At ALPHA_BADGE_SCALE (0.5), this 37 by 16 texture covers 18.5 by 8 units.
        const val ALPHA_BADGE_TEX_W = 37
        const val ALPHA_BADGE_TEX_H = 16
        const val ALPHA_BADGE_SCALE = 0.5f
        const val SHINY_STAR = "\u2605"
        const val KEY_SHINY_CHANCE = "shiny_chance"
        const val KEY_IV = "iv"
        const val KEY_EV = "ev"
        const val KEY_LEVEL = "level"
        const val KEY_DMAX = "dmax"
        const val LEVEL_LABEL_KEY = "cobblemarket.gui.lv"
        const val KEY_FRIENDSHIP = "friendship"
        const val KEY_OT = "ot"
    }
}

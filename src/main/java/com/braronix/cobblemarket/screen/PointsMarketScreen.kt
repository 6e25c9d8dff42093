/*
 * Shows a paged 8-column grid of Pokémon or item entries for the points market or a custom shop,
 * and lets players buy or claim them while permitted editors add, edit or remove entries. Server
 * replies land in PointMarketCache and the search fields; tick() then requests the current page
 * (throttled to one request per 500 ms) or a search, and render draws each cell through cellIcon.
 * Clicking a cell opens either the buy dialog or the edit dialog. Each dialog adds its widgets
 * after a recorded index in children() and is torn down by clearWidgets() followed by init(),
 * which rebuilds everything from saved fields. The edit dialog keeps its values in edit* draft
 * fields that survive those rebuilds, and its overlays (option list, snapshot list) hide the form
 * until they close. Opening and closing animations swallow input and hold back widget visibility
 * until they finish.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.CustomShopClaimCache
import com.braronix.cobblemarket.client.CustomShopCooldownCache
import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.ItemCandidate
import com.braronix.cobblemarket.client.ItemCandidateResolver
import com.braronix.cobblemarket.client.ItemCelebrationAnimation
import com.braronix.cobblemarket.client.ItemClaimFlyAnimation
import com.braronix.cobblemarket.client.ItemComponentsDisplay
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.PointsShopCache
import com.braronix.cobblemarket.client.PokemonCelebrationAnimation
import com.braronix.cobblemarket.client.ShopCardDiscountCache
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.drawShopCardIcon
import com.braronix.cobblemarket.client.formatPriceShortLong
import com.braronix.cobblemarket.client.heldIconStack
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.CustomShopType
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.network.BuyPointMarketEntryPayload
import com.braronix.cobblemarket.network.ClaimCustomShopPayload
import com.braronix.cobblemarket.network.DeleteShopSnapshotPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PointMarketSearchPayload
import com.braronix.cobblemarket.network.PointMarketSlotInfo
import com.braronix.cobblemarket.network.RedeemPointCodePayload
import com.braronix.cobblemarket.network.RemovePointMarketEntryPayload
import com.braronix.cobblemarket.network.RequestPointMarketPayload
import com.braronix.cobblemarket.network.RequestPointsShopPayload
import com.braronix.cobblemarket.network.RequestShopCardDiscountPayload
import com.braronix.cobblemarket.network.RequestShopSnapshotsPayload
import com.braronix.cobblemarket.network.RequestSpeciesFeatureAspectsPayload
import com.braronix.cobblemarket.network.RequestSpeciesMovesPayload
import com.braronix.cobblemarket.network.SavePointMarketEntryPayload
import com.braronix.cobblemarket.network.SaveShopSnapshotPayload
import com.braronix.cobblemarket.network.SearchPointMarketPayload
import com.braronix.cobblemarket.network.SetShopEditingPayload
import com.braronix.cobblemarket.network.ShopSnapshotInfo
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.FeatureCandidates
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TextUtil
import com.braronix.cobblemarket.util.TypeTextColors
import com.braronix.cobblemarket.util.discountPercentTextWithSymbol
import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.api.mark.Marks
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokeball.PokeBalls
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.types.tera.TeraTypes
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.cobblemon.mod.common.client.settings.ServerSettings
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import java.util.Locale
import java.util.function.UnaryOperator
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.TagParser
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

/**
 * 积分商店主界面：
 * - 普通宝可梦 / 持有物 分页标签
 * - 代码兑换与充值入口集中在标题栏下方一行（输入框 + 兑换/充值）
 * - 自定义商店的搜索框与领取按钮
 *
 * [fixedKind] 不为 null 时隐藏 Tab。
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
    /** 是否自建商店（id 不为 "main"）。 */
    private fun isCustomShop(): Boolean = shopId != "main"
    /**
     * 自建商店限定的条目类型：pokemon / item；BOTH 或主市场为 null。
     */
    private val fixedKind: String? = if (!isCustomShop()) null else
        when (CustomShopType.fromId(shopType)) {
            // POKEMON and ITEM pin currentKind() to that kind. BOTH yields null, which makes
            // init() build the two tab buttons so that currentTab picks the kind. The main market
            // also gets null because it is not a custom shop.
            CustomShopType.POKEMON -> "pokemon"
            CustomShopType.ITEM -> "item"
            CustomShopType.BOTH -> null
        }

    // Runs once at construction, before the first init(). A custom shop empties the shared
    // PointMarketCache here, so slots left over from a previously viewed shop are not drawn while
    // this shop's first page is requested.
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

    // True when the effective cooldown is above zero. Such entries are always bought one at a
    // time: buildBuyDialog hides the count field and confirmBuy forces qty 1. Example: shop 0,
    // item 0, entry 6 gives 6 hours, so true; every entry in a claim shop gives 0.
    private fun isCooldownEntry(entry: ShopEntry): Boolean = effectiveCooldownHours(entry) > 0

    // Time left on this player's cooldown for the entry, read from CustomShopCooldownCache by shop
    // and entry id. Outside normal custom shops it is always 0. confirmBuy refuses while it is
    // above 0, and renderBuyDialog dims the confirm button and prints the wait.
    private fun cooldownRemaining(entry: ShopEntry): Long =
        if (!isCustomNormalShop()) 0L
        else CustomShopCooldownCache.remainingOf(shopId, entry.entryId)

    /** 总页数；可编辑时多出一页。 */
    private val totalPages: Int
        get() = PointMarketCache.totalPages + (if (canEditShop()) 1 else 0)

    // Guards the one-time RequestShopCardDiscountPayload in init(), because init() runs again
    // after every resize and after each dialog is torn down.
    private var cardDiscountRequested: Boolean = false
    // Redeem-code box. It is only built for the main market, so it stays null in custom shops, and
    // every use of it goes through a null-checked call.
    private var codeField: EditBox? = null
    // Holds the typed code outside the widget so it survives the clearWidgets()/init() rebuilds.
    // init() writes it back into the new field, and onMarketResult clears it after a successful
    // result.
    private var pendingCodeText: String = ""

    // Tabs
    private var currentTab = 0
    // The tab buttons exist only when fixedKind is null. In currentTab, 0 means pokemon and 1
    // means item; updateTabButtons keeps the buttons' selected look in step with it.
    private var pokemonTabButton: NineSliceButton? = null
    private var itemTabButton: NineSliceButton? = null

    private var prevButton: NineSliceButton? = null
    private var nextButton: NineSliceButton? = null
    // Claim-all button, built only in claim shops. render dims it whenever claimHasAnything() is
    // false.
    private var claimButton: NineSliceButton? = null
    // One-based page of the normal listing. globalSlot and pageCellOf map each page to 32 global
    // slots, so page 2 covers slots 32 to 63.
    private var currentPage: Int = 1

    // Grid cell under the mouse, or -1. mouseMoved freezes it at -1 while a dialog is open, and
    // the open/close animation renderers reset it, so no cell is drawn enlarged behind an overlay.
    private var hoveredCell = -1

    // Dialog open/close animation
    private var dialogAnimStart = 0L
    /** 是否已启动过弹窗动画。 */
    private var dialogAnimWasActive = false
    // Start and end rectangles (x, y, w, h) that dialogAnimRect interpolates between.
    // startDialogAnim fills them cell-to-dialog and startCloseAnimation fills them dialog-to-cell.
    private var dialogAnimFrom: IntArray = IntArray(4)
    private var dialogAnimTo: IntArray = IntArray(4)
    private var dialogAnimClosing: Boolean = false   // true=收起动画
    // Consumed once by updateDialogAnimControls after the closing animation ends. It is set to
    // null before it is invoked, so it cannot run twice, and it is the step that actually tears
    // the dialog down.
    private var dialogAnimOnEnd: (() -> Unit)? = null  // 收起动画结束后的回调
    /** 弹窗出入场时长（毫秒）；内容渐入占后 30%，渐出占前 30%。 */
    private val dialogAnimMs: Long = 200L

    // Open animation
    private var openAnimStarted = false
    /** 开窗动画起始时刻。 */
    private var openAnimStart = 0L
    // Point the custom shop grows from and shrinks back toward. render captures it from the mouse
    // position on the first animated frame, and the same point is reused by the close animation.
    private var openAnimOriginX = 0f
    private var openAnimOriginY = 0f
    private var openAnimOriginCaptured = false
    // Length of the opening animation. openAnimActive() blocks clicks and scrolling until this
    // many milliseconds have passed since the first init().
    private val openAnimMs: Long = 220L
    /** 开窗动画起始缩放比例。 */
    private val openAnimStartScale: Float = 0.06f

    // Close animation, played before switching to the target screen
    private var closeAnimStarted = false
    /** 关窗动画起始时刻与结束后切换到的目标界面。 */
    private var closeAnimStart = 0L
    // Screen that finishCustomClose shows once the close animation ends; null means the screen
    // simply closes.
    private var closeAnimTarget: Screen? = null
    /** 关窗动画时长（毫秒）。 */
    private val closeAnimMs: Long = 100L

    // Admin edit / buy dialogs
    // -1 means no slot is being edited.
    private var editSlot = -1
    /** 购买确认的目标槽位（-1=无）。 */
    private var buySlot = -1
    // Set by onShopEditLock when the server reports that this shop is being edited. Besides the
    // dimming, confirmBuy refuses with a hint while it is set, and buildBuyDialog applies it to a
    // freshly built confirm button.
    private var shopEditLocked = false   // 为真时确认按钮置灰
    // Time of the last SetShopEditingPayload(true). tick resends that payload every 30 seconds
    // while editSlot is set.
    private var lastEditHeartbeat = 0L

    // Search
    // 店铺过滤搜索（仅作用于自定义普通店铺），在服务端进行。
    private var shopSearchField: EditBox? = null
    // Live text of the shop search field. maybeSendSearch reads it every tick, and
    // onShopSearchResults drops any reply whose query no longer equals its trimmed value.
    private var searchText: String = ""
    private var searchMode = false          // 是否正在显示服务端搜索结果
    private var searchResults: List<PointMarketSlotInfo> = emptyList()
    // Zero-based result page from the server, unlike currentPage; viewPageNumber adds 1 for
    // display.
    private var searchPage = 0
    private var searchTotalPages: Int = 1
    private var searchTotal = 0
    // Key of the last search sent, built as kind + "|" + query. tick only sends again when the key
    // changes, so clearing it forces a resend.
    private var lastSearchSent: String = ""
    // Together with lastSearchSent, this makes maybeSendSearch wait at least 650 ms between
    // searches, so typing sends one request per pause rather than one per key.
    private var lastSearchSentAt: Long = 0L
    // Lists of (registry id, lowercased display name) that are built on the first item or species
    // search and then reused for the life of the screen.
    private var itemNameIndex: List<Pair<String, String>>? = null
    private var speciesNameIndex: List<Pair<String, String>>? = null

    // Buy dialog
    private var buySlotEntryId: String = ""
    // 购买数量。
    private var buyCount: Int = 1
    // Count box. It is only added for item entries in non-claim shops that have no cooldown;
    // otherwise buyCount stays at 1.
    private var buyCountField: EditBox? = null
    private var buyConfirmButton: NineSliceButton? = null
    private var buyCancelButton: NineSliceButton? = null
    // Red hint drawn above the price row until buyHintUntil. confirmBuy and onShopEditLock set it
    // for 2.5 seconds.
    private var buyHintMsg: Component? = null
    private var buyHintUntil = 0L
    /** Index in children() where the buy dialog widgets start. */
    private var buyWidgetBase = 0
    private var buyCryAt = 0L   // 到点后播放一次预览叫声（0 表示不播）
    // Keeps the floating-animation state of the buy-preview model. The state is looked up per
    // renderable, so the model keeps its pose from frame to frame.
    private val buyPreviewState: PreviewStateHolder = PreviewStateHolder()
    // 庆祝动画原点：预览框位置
    private var buyIconOrigin: PokemonCelebrationAnimation.Origin? = null
    // Start point for the item celebration animation. renderBuyItemFields records the preview box
    // every frame, and confirmBuy hands it over before sending the purchase.
    private var buyItemIconOrigin: ItemCelebrationAnimation.Origin? = null
    private var buyIllegalBadgeRect: IntArray? = null   // 购买浮层非法徽标的悬停命中矩形

    // Edit dialog
    private var editHintMsg: Component? = null
    private var editHintUntil = 0L
    private var editSpecBase: ShopEntry? = null      // 打开弹窗时该槽位的原条目
    private var editEditingSlot = false              // 当前是否在编辑已有槽位（非新增）

    private var editSpeciesField: EditBox? = null
    private var editLevelField: EditBox? = null     // Pokémon level
    private var editDmaxField: EditBox? = null      // Pokémon Dmax level (blank = 0)
    private var editPriceField: EditBox? = null
    private var editStockField: EditBox? = null     // blank = unlimited (-1), or 0 in the claim shop
    private var editCooldownField: EditBox? = null  // per-player cooldown, hours (0–8760)
    // 编辑框的冷却输入。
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
    // Typed snapshot name, kept outside the field so rebuildSnapshotDialog can restore it after a
    // resize. openSnapshotDialog seeds it with defaultSnapshotName().
    private var snapshotDraftName: String = ""
    private var snapshotNameField: EditBox? = null
    // The snapshot overlay's save and close buttons. clearSnapshotWidgets removes them from the
    // screen before each rebuild.
    private val snapshotButtons: MutableList<NineSliceButton> = mutableListOf()
    // Index of the first visible snapshot row. The wheel and the scrollbar keep it within
    // 0..snapshotMaxScroll(), and closing the overlay resets it.
    private var snapshotScroll = 0
    // Snapshot row under the mouse, recomputed while rendering. A click reads it to decide between
    // applying and deleting that snapshot.
    private var hoveredSnapshot: Int = -1

    private var editConfirmButton: NineSliceButton? = null
    private var editCancelButton: NineSliceButton? = null
    private var editRemoveButton: NineSliceButton? = null
    private var editCryAt = 0L                       // 预定播放叫声的时间
    private var editSpecies: Species? = null
    // Species that match the typed name or id. The arrow buttons cycle editSpeciesIndex through
    // them, and the preview shows index/size when there is more than one.
    private var editSpeciesCandidates: List<Species> = emptyList()
    private var editSpeciesIndex = 0
    // Model drawn in the edit preview. refreshEditPreview rebuilds it from species, aspects,
    // gender, shiny, alpha and the visible held item, and sets it to null when no species is
    // chosen.
    private var editPreview: RenderablePokemon? = null
    // Animation state for the edit preview, kept separate from the buy preview's state.
    private val editPreviewState: PreviewStateHolder = PreviewStateHolder()
    private var editAspects: List<String> = emptyList()          // 所选外观 key 列表（形态/特征）
    private var editShinyText: String = ""   // shiny chance %, 0–100
    // Shiny chance box. Its text is mirrored in editShinyText, and a value of 100 or more means
    // the shiny aspect is pinned.
    private var editShinyField: EditBox? = null
    /** 性别索引。 */
    private var editGender = 0
    private var editNature: String = ""      // empty = unset
    private var editAbility: String = ""    // empty = unset
    private var editBall: String = ""       // empty = Poké Ball
    private var editSize: Int = 0           // size tier (0 = normal, 1.. = the PokemonSizeCategory tiers)
    private var editAlpha: Boolean = false                       // 头目/首领（alpha）开关
    /** 太晶属性（空=不指定）。 */
    private var editTera: String = ""
    private var editGmax = false
    /** 是否可交易。 */
    private var editTradeable: Boolean = true
    private var editIllegal = false
    private var editFreePick = false
    // 持有物品：null=无；非 null=物品 SNBT 串
    private var editHeldItem: String? = null
    /** 携带物品名（空=无）。 */
    private var editHeldItemName: String = ""
    private var editMinIvs = 0 // 0 = 不限, 1..6 = 保底词条数
    // Six IV texts in stat order HP, Atk, Def, SpA, SpD, Spe; blank means unset. The texts survive
    // rebuilds while the EditBox widgets in editIvFields are recreated.
    private var editIvText: List<String> = List(STAT_COUNT) { "" }
    // Rebuilt by buildPokemonFields. applyIvInputLock deactivates these boxes when a minimum
    // perfect-IV count is set.
    private val editIvFields: MutableList<EditBox> = mutableListOf()
    private var editEvText: List<String> = List(STAT_COUNT) { "" }
    private val editEvFields: MutableList<EditBox> = mutableListOf()
    /** 亲密度输入（空=不指定）。 */
    private var editFriendshipText: String = ""
    private var editFriendshipField: EditBox? = null
    /** 是否显示携带物品。 */
    private var editHeldVisible: Boolean = true
    private var editMarks: List<String> = emptyList()            // 印记列表
    /** 原训练者。 */
    private var editOriginalTrainerText: String = ""
    private var editOriginalTrainerField: EditBox? = null
    // 编辑框选中的物品。
    private var editItemId: String = ""
    // Display name shown in the item search box whenever its query is empty.
    private var editItemName: String = ""
    // Item components saved with the entry; null saves the bare item.
    private var editItemComponents: CompoundTag? = null
    // Stack rebuilt from id and components by setEditItem and drawn in the item preview. It is
    // null when no item is chosen or when the stack cannot be parsed.
    private var editItemPreviewStack: ItemStack? = null

    /** Item info lines cached per preview stack and tooltip flag. */
    private var itemInfoCacheStack: ItemStack? = null
    private var itemInfoCacheType: TooltipFlag? = null
    // Tooltip lines for the preview stack, each paired with its draw color. itemInfoLines rebuilds
    // them only when the stack instance or the tooltip flag changes, even though they are asked
    // for every frame.
    private var itemInfoCacheLines: List<Pair<Component, Int>> = emptyList()
    /** 物品搜索框；值由 [setItemSearchText] 同步。 */
    private var editItemSearchField: EditBox? = null
    // 物品搜索输入。
    private var editItemSearchText: String = ""
    // Button that copies the main-hand item into the draft.
    private var editItemHeldButton: NineSliceButton? = null
    // Set while the search field is filled programmatically, so its responder ignores the change.
    private var editItemSearchSyncing = false
    /** 招式（空=不指定）。 */
    private var editMoves: String = ""

    // Option list dialog
    private var optionListKind: String? = null // 当前打开的选项列表 kind；null = 列表关闭
    /** 选项列表全部候选。 */
    private var optionListAll: List<OptionItem> = emptyList()
    /** 形态候选填入标记（-1=未填）。 */
    private var variantAspectsSeen: Int = -1
    // Filtered view of optionListAll that is drawn and clicked. Visible row i is
    // optionListItems[optionListScroll + i].
    private var optionListItems: List<OptionItem> = emptyList()
    // Index of the first visible option row. applyOptionFilter resets it to 0 on every new filter.
    private var optionListScroll = 0
    // Search box above the option list. It is not built for the item list, whose search box is the
    // one in the form.
    private var optionSearchField: EditBox? = null
    /** 选项搜索输入。 */
    private var optionSearchText: String = ""
    // Move-source chip filter for skill lists. null shows everything; otherwise only moves whose
    // source set contains this value are shown, plus entries without sources such as the None row.
    private var moveSourceFilter: String? = null
    /** 招式表填入标记（-1=未填）。 */
    private var moveTableSeen: Int = -1
    // True for the marks and feature lists. In those lists clicks toggle entries and the list
    // stays open, while single-select lists close after a pick.
    private var optionListMultiSelect = false // 多选
    private val optionListButtons: MutableList<NineSliceButton> = mutableListOf()
    // Clear button of a multi-select list. It is enabled only when something it can clear is
    // picked.
    private var optionClearButton: NineSliceButton? = null

    private var editWidgetBase: Int = 0  // 编辑控件在 children() 的起始索引
    // Field buttons keyed by field key, including skill0..skill3. applyEditScroll moves each one
    // with its row, and updateEditControlsVisibility hides those whose row is outside the
    // viewport.
    private val editButtons: MutableMap<String, NineSliceButton> = mutableMapOf()
    private var editContentScroll = 0                // 属性字段区滚动偏移（像素）
    private var editSpeciesText: String = ""   // 物种
    // Set while buildPokemonFields restores the species text, so the responder does not rerun
    // species matching.
    private var editSpeciesSyncing = false
    private var editLevelText: String = ""     // 等级
    private var editDmaxText: String = ""      // 极巨化等级
    // Price text mirrored from the field. When it is empty, buildEditDialog falls back to the base
    // entry's price.
    private var editPriceText: String = ""
    private var editStockText: String = ""
    // Guards the one-time RequestPointsShopPayload sent for the main market.
    private var shopInfoRequested = false
    // 翻页请求节流时间戳（首次立即请求允许）。
    private var lastPageRequestAt: Long = 0L
    // Recharge entry button. It is visible only when PointsShopCache has tiers, and onShopInfo
    // toggles it again when tiers arrive.
    private var buyEntryButton: NineSliceButton? = null
    // Result text drawn in the bottom strip of the background until resultUntil. While it shows,
    // it replaces the editor hint.
    private var resultMsg: Component? = null
    // 结果文字颜色。
    private var resultColor = 0x55FF55
    private var resultUntil = 0L
    private var recordButton: NineSliceButton? = null
    private var backButton: NineSliceButton? = null
    private var redeemButton: NineSliceButton? = null
    private var shopHistoryButton: NineSliceButton? = null

    /** Field key to (column, row) in the edit dialog grid. */
    private var fieldLayout: Map<String, Pair<Int, Int>> = emptyMap()
    // Column count that the cached fieldLayout was built for; -1 forces the first build.
    private var fieldLayoutCols: Int = -1
    private var fieldLayoutRows = 0
    // Model aspect sets per species. null results are stored too, for species whose lookup failed
    // or gave nothing, so the model repository is asked at most once per species.
    private val modelAspectCache: MutableMap<String, Set<String>?> = HashMap()
    // Icons cached per slot; rebuilt when the entry at that slot changes
    private val cellIcons: MutableMap<Int, CellIcon> = mutableMapOf()

    /** 弹窗动画线性进度 0..1（未启动时为 1）。 */
    private fun dialogAnimRaw(): Float =
        if (dialogAnimStart == 0L) 1.0f
        else ((System.currentTimeMillis() - dialogAnimStart).toFloat() / dialogAnimMs).coerceIn(0.0f, 1.0f)

    /** 弹窗动画缓动进度（smoothstep）。 */
    private fun dialogAnimProgress(): Float {
        // Smoothstep 3r² − 2r³, which starts and ends slowly. Example: raw 0.25 gives 0.15625, and
        // raw 0.5 gives 0.5.
        val raw = dialogAnimRaw()
        return raw * raw * (3.0f - 2.0f * raw)
    }

    // A start time of 0 means no animation has been started yet.
    private fun dialogAnimActive(): Boolean = dialogAnimStart != 0L && dialogAnimRaw() < 1.0f

    // Linear progress of the shop opening since openAnimStart, clamped to 0..1.
    private fun openAnimRaw(): Float =
        ((System.currentTimeMillis() - openAnimStart).toFloat() / openAnimMs).coerceIn(0.0f, 1.0f)

    // Only custom shops animate their opening, so the main market never blocks input here.
    private fun openAnimActive(): Boolean = isCustomShop() && openAnimStarted && openAnimRaw() < 1.0f

    // Linear progress of the close animation, clamped to 0..1. tick finishes the close when it
    // reaches 1.
    private fun closeAnimRaw(): Float =
        ((System.currentTimeMillis() - closeAnimStart).toFloat() / closeAnimMs).coerceIn(0.0f, 1.0f)

    /** 是否正在播放关窗动画。 */
    override fun isCustomCloseActive(): Boolean = closeAnimStarted

    /** 启动关窗动画（仅自建商店）；target 为动画结束后切换到的界面。 */
    override fun startCustomClose(target: Screen?): Boolean {
        // Returns false for the main market or when a close is already running, so the caller
        // falls back to switching screens directly.
        if (!isCustomShop() || closeAnimStarted) return false
        closeAnimStarted = true
        closeAnimStart = System.currentTimeMillis()
        closeAnimTarget = target
        return true
    }

    /** 关窗动画播完后切换到目标界面。 */
    private fun finishCustomClose() {
        // The flag and target are cleared before switching, so removed(), which runs as the screen
        // is replaced, finds no pending close.
        closeAnimStarted = false
        val target = closeAnimTarget
        closeAnimTarget = null
        // A null target closes the screen outright.
        minecraft?.setScreen(target)
    }

    /** 弹窗内容透明度：收起时在前 30% 渐出，展开时在后 30% 渐入。 */
    private fun dialogAnimContentAlpha(): Float {
        // Example: while closing, progress 0.15 gives alpha 0.5 and progress 0.3 or more gives 0.
        // While opening, progress 0.85 gives 0.5 and anything below 0.7 gives 0.
        val p = dialogAnimProgress()
        return if (dialogAnimClosing) (1.0f - p / 0.3f).coerceIn(0.0f, 1.0f)
        else ((p - 0.7f) / 0.3f).coerceIn(0.0f, 1.0f)
    }

    /** 当前弹窗矩形（x, y, w, h）；动画中按进度在起止矩形间插值。 */
    private fun dialogAnimRect(): IntArray {
        // Outside an animation the dialog uses its full rectangle.
        val full = intArrayOf(editDialogX(), editDialogY(), editDialogW(), editDialogHeight())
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
        // The target is the slot's cell on the current page, clamped into the grid, so an off-page
        // or missing slot still animates toward a real cell.
        val layout = gridLayout(bgRect())
        val pageCell = pageCellOf(slot).coerceIn(0, layout.cols * layout.rows - 1)
        dialogAnimFrom = intArrayOf(editDialogX(), editDialogY(), editDialogW(), editDialogHeight())
        dialogAnimTo = intArrayOf(layout.cellX(pageCell), layout.cellY(pageCell), layout.cell, layout.cell)
        dialogAnimClosing = true
        dialogAnimStart = System.currentTimeMillis()
        dialogAnimWasActive = true
        // onEnd runs from updateDialogAnimControls on the first frame after the animation ends.
        dialogAnimOnEnd = onEnd
    }

    /** 槽位在当前页中的格子序号；搜索模式下为结果中的位置（无则 -1）。每页 32 格。 */
    private fun pageCellOf(slot: Int): Int {
        // In search mode the slots are scattered, so the cell is the position of the matching
        // result. It is -1 when the slot is not listed, and the callers then clamp it to 0.
        if (searchMode) {
            return searchResults.indexOfFirst { it.index == slot }
        }
        // Example: slot 40 on page 2 is cell 40 − 32 = 8.
        return slot - (currentPage - 1) * 32
    }

    /** 启动展开动画：从略放大的槽位格子长到弹窗。 */
    private fun startDialogAnim(slot: Int) {
        val layout = gridLayout(bgRect())
        // Clamped the same way as the close path, so cell 0 is used when the slot is not found.
        val pageCell = pageCellOf(slot).coerceIn(0, layout.cols * layout.rows - 1)
        val size = layout.cell
        // Matches the hover enlargement in drawShopCell, so the dialog grows from the cell as it
        // is drawn under the mouse. Example: a 40 px cell gives (46 − 40) / 2 = 3 px extra on each
        // side.
        val grow = (size * 1.15f - size).roundToInt() / 2
        dialogAnimFrom = intArrayOf(
            layout.cellX(pageCell) - grow,
            layout.cellY(pageCell) - grow,
            size + grow * 2,
            size + grow * 2,
        )
        dialogAnimTo = intArrayOf(editDialogX(), editDialogY(), editDialogW(), editDialogHeight())
        dialogAnimClosing = false
        // Drops any pending close callback, so an interrupted close does not fire on the reopened
        // dialog.
        dialogAnimOnEnd = null
        dialogAnimStart = System.currentTimeMillis()
        dialogAnimWasActive = true
    }

    /** Dialog animation controls for both the edit and the buy dialog. */
    private fun updateDialogAnimControls() {
        // Called from render only while a dialog is open.
        val active = dialogAnimActive()
        if (active) {
            // The buy dialog's widgets start at buyWidgetBase and the edit dialog's at
            // editWidgetBase. Every widget from that index on stays hidden while the rectangle is
            // still moving.
            val base = if (buySlot >= 0) buyWidgetBase else editWidgetBase
            if (base in 0 until children().size) {
                children().drop(base).filterIsInstance<AbstractWidget>().forEach { it.visible = false }
            }
        } else if (dialogAnimWasActive) {
            // Runs on the first frame after an animation ends. A close runs its callback; an
            // opening edit dialog gets its normal visibility rules; an opening buy dialog shows
            // all its widgets.
            val end = dialogAnimOnEnd
            if (end != null) {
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
        // Remembering the previous state makes the end branch above run only once per animation.
        dialogAnimWasActive = active
    }

    // Snapshot overlay layout: the name field and save button sit 24 px below the dialog top, and
    // the list starts 26 px lower with 16 px rows.
    private fun snapshotSaveRowY(): Int = editDialogY() + 24

    /** Shares the bottom button row of the edit dialog. */
    private fun snapshotCloseRowY(): Int = editButtonRowY()

    // The name field leaves room for the 10 px padding on both sides, the 80 px save button and a
    // 6 px gap.
    private fun snapshotNameFieldW(): Int = editDialogW() - 20 - 80 - 6

    // Rows are placed relative to snapshotScroll, so the first visible row sits right below the
    // save row.
    private fun snapshotRowY(i: Int): Int = snapshotSaveRowY() + 16 + 10 + (i - snapshotScroll) * 16

    // Rows that fit between the list top and the bottom button row after 12 px is reserved for the
    // "more" line, with a minimum of 1. Example: a close row 200 px below the list top gives (200
    // − 12) / 16 = 11 rows.
    private fun snapshotVisibleRows(): Int = (((snapshotCloseRowY() - (snapshotSaveRowY() + 16 + 10)) - 12) / 16).coerceAtLeast(1)

    // Example: 15 snapshots with 11 visible rows allow scrolling by 4.
    private fun snapshotMaxScroll(): Int = (PointMarketCache.snapshots.size - snapshotVisibleRows()).coerceAtLeast(0)

    private fun snapshotDeleteW(): Int = 14

    /** Name auto-filled from the current draft; saving always uses the field's name. */
    private fun defaultSnapshotName(): String {
        // For a Pokémon draft the name is the localized species name, " Lv." and the level (1 if
        // the level text is not a number), plus a star when the shiny chance is above 0. It is
        // empty without a species. Example: level "25" with chance "5" gives name + " Lv.25 ★".
        if (isPokemonSlot()) {
            val sp = editSpecies ?: return ""
            val lv = editLevelText.trim().toIntOrNull() ?: 1
            val shiny = (editShinyText.trim().toFloatOrNull() ?: 0f) > 0f
            return SpeciesText.translated(sp).string + " Lv." + lv +
                (if (shiny) " ★" else "")
        }
        // For an item draft the name is the item's display name, or empty when no item is chosen.
        return if (editItemId.isEmpty()) "" else itemDisplayName(editItemId)
    }

    private fun openSnapshotDialog() {
        snapshotDialog = true
        snapshotScroll = 0
        hoveredSnapshot = -1
        // Seeds the name field from the current draft before the widgets are built.
        snapshotDraftName = defaultSnapshotName()
        // The list fills in asynchronously; renderSnapshotDialog shows a loading line until
        // PointMarketCache reports snapshotsLoaded.
        sendToServer(RequestShopSnapshotsPayload())
        // Hides the form widgets before the overlay's own widgets are added, so the widgets built
        // by rebuildSnapshotDialog stay visible.
        updateEditControlsVisibility()
        rebuildSnapshotDialog()
    }

    /** Set while the gated form opens: the edit stays open and locked for the form's back button to return to. */
    private var toGatedForm = false

    /** Opens the gated form in its own screen. */
    private fun openGatedFormScreen() {
        // The flag stays set across setScreen because Minecraft calls removed() on the old screen
        // during setScreen. While it is set, removed() leaves editSlot alone and does not tell the
        // server that the edit ended.
        toGatedForm = true
        minecraft?.setScreen(GatedFormScreen(this))
        // GatedFormScreen receives this screen so it can return to it with the edit still open.
        toGatedForm = false
    }

    private fun closeSnapshotDialog() {
        snapshotDialog = false
        snapshotScroll = 0
        // Cancels any scrollbar drag that belonged to the snapshot list.
        ScrollBar.shared.cancel()
        hoveredSnapshot = -1
        editHintMsg = null
        // The overlay widgets are removed before the form's own visibility is restored.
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
        // Old overlay widgets are removed first, so a rebuild after a resize does not stack
        // duplicates.
        clearSnapshotWidgets()
        val sy = snapshotSaveRowY()

        snapshotNameField = EditBox(font, editDialogX() + 10, sy, snapshotNameFieldW(), 16, Component.literal("")).apply {
            setMaxLength(32)
            value = snapshotDraftName
            // Keeps snapshotDraftName in step with the field, so the name survives the next
            // rebuild.
            setResponder { it -> snapshotDraftName = it }
            addWidget(this)
            addRenderableWidget(this)
        }
        // The save button sits right of the name field with a 6 px gap, matching
        // snapshotNameFieldW().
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
        // The same checks as submitEdit run first, so a snapshot never stores an entry that could
        // not be saved to a slot.
        val name = snapshotDraftName.trim()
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
        // The name is cut to 32 characters, the field's own limit. The reply arrives
        // asynchronously and refreshes PointMarketCache.snapshots.
        sendToServer(SaveShopSnapshotPayload(name.take(32), entry))
    }

    /** Loads a snapshot into the draft, closes the snapshot dialog and rebuilds the screen. */
    private fun applySnapshot(snap: ShopSnapshotInfo) {
        // The snapshot becomes the base entry, so any field left empty falls back to the
        // snapshot's value when buildEditDialog runs.
        editSpecBase = snap.entry
        // Price and stock texts are cleared, so the rebuilt fields show the snapshot's price and
        // stock instead of whatever had been typed.
        editPriceText = ""
        editStockText = ""
        editCooldownText = snap.entry.cooldownHours.takeIf { it > 0 }?.toString().orEmpty()
        fillDraft(snap.entry)
        closeSnapshotDialog()
        // The snapshot may switch species or item, so every widget is rebuilt from the updated
        // draft by init(), which calls buildEditDialog while editSlot is set.
        clearWidgets()
        init()
    }

    private fun renderSnapshotDialog(g: GuiGraphics, mouseX: Int, mouseY: Int) {
        val cx = editDialogX() + editDialogW() / 2
        val listTop = snapshotSaveRowY() + 16 + 10
        val list = PointMarketCache.snapshots
        // Three states: still loading, loaded but empty, or the scrollable list.
        when {
            !PointMarketCache.snapshotsLoaded ->
                g.drawCenteredString(font, Component.translatable("cobblemarket.points.store.snapshot_loading"), cx, listTop + 6, 0x888888)
            list.isEmpty() ->
                g.drawCenteredString(font, Component.translatable("cobblemarket.points.store.snapshot_empty"), cx, listTop + 6, 0x888888)
            else -> {
                // Hover is recomputed from scratch before any row is drawn, so the click handler
                // sees this frame's hovered row.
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
                    // The hovered row gets a light highlight and a × at its right end; clicking
                    // the ×  area deletes that snapshot.
                    if (hot) g.fill(rowLeft, y, rowLeft + rowW, y + 16, 0x40FFFFFF)
                    g.drawString(font, TextUtil.truncateStyled(Component.literal(snap.name), rowW - snapshotDeleteW() - 4), rowLeft + 2, y + 4, 0xFFFFFF)
                    if (hot) g.drawCenteredString(font, Component.literal("×"), rowLeft + rowW - snapshotDeleteW() / 2, y + 4, 0xFF8888)
                }
                // Scrollbar to the right of the list, sized by visible rows against the total.
                ScrollBar.shared.draw(g, rowLeft + rowW + 3, listTop, visible * 16, list.size, visible, snapshotScroll)
                val snapMax = snapshotMaxScroll()
                if (snapMax > 0)
                    // Count of rows below the visible window. Example: 15 snapshots, scroll 2 and
                    // 11 visible rows give 2.
                    g.drawCenteredString(font, Component.translatable("cobblemarket.points.store.snapshot_more", (list.size - snapshotScroll - visible).coerceAtLeast(0)), cx, (snapshotCloseRowY() - 12), 0x888888)
            }
        }
    }

    /**
     * Right-aligns the record button inside the background border; it moves further
     * left when shop tiers are shown.
     */
    fun layoutRecordButton() {
        // Offsets are measured from the inner right edge: the 52 px record width, plus the 44 px
        // recharge width and a 4 px gap when tiers exist. Example: an edge at x 1000 gives x 900
        // with tiers and 948 without.
        val btn = recordButton ?: return
        val showBuy = PointsShopCache.tiers.isNotEmpty()
        val rightEdgeX = bgRect().x + bgRect().w - borderInset()
        btn.x = if (showBuy) rightEdgeX - 44 - 4 - 52
            else rightEdgeX - 52
    }

    // The largest scale at which the 1280×720 texture fits into 92% of the screen on both axes.
    // Example: 1920×1080 gives min(1.38, 1.38) = 1.38.
    private fun bgScale(): Float {
        val scaleW = width * 0.92f / 1280
        val scaleH = height * 0.92f / 720
        return min(scaleW, scaleH)
    }

    // The scaled background, centered on the screen. Example: at scale 1.38 on a 1920×1080 screen
    // it is 1766×994 at (77, 43).
    private fun bgRect(): BgRect {
        val scale = bgScale()
        val w = (1280 * scale).roundToInt()
        val h = (720 * scale).roundToInt()
        return BgRect((width - w) / 2, (height - h) / 2, w, h)
    }

    /** Border inset of the background, scaled to draw pixels. */
    private fun borderInset(): Int = (90 * bgScale()).roundToInt()

    // Converts a coordinate measured on the 1280×720 texture into screen pixels.
    private fun texPx(value: Int): Int = (value * bgScale()).roundToInt()

    // Runs on the first open, on every resize and after each dialog is torn down with
    // clearWidgets(). The main widgets are rebuilt every time, and any open dialog is rebuilt on
    // top of them from its saved state.
    override fun init() {
        super.init()
        // Lets network handlers know which shop this screen is showing.
        PointMarketCache.viewingShopId = shopId
        // 首次进入时请求一次该店的卡片折扣。
        if (!cardDiscountRequested) {
            cardDiscountRequested = true
            sendToServer(RequestShopCardDiscountPayload(shopId))
        }
        // Drops cached slots that belong to another shop before the first tick requests this
        // shop's page.
        if (PointMarketCache.shopId != shopId) PointMarketCache.clear()
        // 自定义商店的开屏动画只在首次 init 时起算。
        if (isCustomShop() && !openAnimStarted) {
            openAnimStarted = true
            openAnimStart = System.currentTimeMillis()
        }
        val bg = bgRect()
        val s = borderInset()
        val cx = bg.x + bg.w / 2

        // 返回按钮（自定义商店在顶部右侧，其余在底部居中）
        backButton = NineSliceButton(
            if (isCustomShop()) bg.x + bg.w - s - 50 else cx - 25,
            if (isCustomShop()) redeemRowY(bg) else backButtonY(bg),
            50, 16, Component.literal(""),
            onPress = {
                if (!isCustomShop()) {
                    // 公共商店返回市场入口界面。
                    minecraft?.setScreen(MarketEntryScreen(true))
                } else {
                    // 自定义商店：返回管理面板或关闭；开启动画时先播放关闭动画。
                    val target: Screen? = if (returnToAdmin) CustomShopAdminScreen() else null
                    // With animations on, the close sound plays and tick switches screens when the
                    // animation ends. Otherwise the switch happens at once, which is also what
                    // happens when startCustomClose returns false.
                    if (ClientConfig.marketAnimation && startCustomClose(target)) CloseAnimation.playCloseSound()
                    else minecraft?.setScreen(target)
                }
            },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back")
        )
        addRenderableWidget(backButton!!)
        // 领取按钮：居中于翻页行，点击后提交领取请求。
        if (isClaimShop()) {
            claimButton = NineSliceButton(
                cx - 40, pageRowY(bg), 80, 20, Component.literal(""),
                onPress = {
                    // 记录各物品图标当前坐标，供领取后的飞入背包动画使用。
                    ItemClaimFlyAnimation.setPending(shopId, claimIconOrigins())
                    sendToServer(ClaimCustomShopPayload(shopId))
                },
                iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/claim.png"),
                iconTexW = 48, iconTexH = 48, iconScale = 0.33333334f,
                tooltip = Component.translatable("cobblemarket.points.store.claim")
            )
            addRenderableWidget(claimButton!!)
        }

        // 非自定义商店首次进入时请求一次商店信息。
        if (!isCustomShop() && !shopInfoRequested) {
            // Shop tiers arrive later; onShopInfo then shows the recharge button and moves the
            // record button.
            sendToServer(RequestPointsShopPayload(dummy = true))
            shopInfoRequested = true
        }

        // 顶部一行：兑换码输入框、兑换按钮、标签页、记录与充值按钮。
        val y = redeemRowY(bg)
        // x0 is the left edge inside the border, and chargeX is the recharge button's slot against
        // the right border.
        val x0 = bg.x + s
        val chargeX = bg.x + bg.w - s - 44
        // 自定义商店无输入框/兑换/充值/记录，标签组直接居中。
        var tabStartX = 0
        if (isCustomShop()) {
            // The tab group is two 56 px tabs plus a 4 px gap, 116 px in all, centered on the
            // screen.
            tabStartX = cx - (56 * 2 + 4) / 2
        } else {
            // The fixed widths on this row add up to 52 + 116 + 4 + 52 + 4 + 44 + 8 = 280 px. The
            // code field gets what remains, at most 120 and at least 24. Example: an inner width
            // of 380 gives 100.
            val rowNeed = 52 + (56 * 2 + 4) + 4 + 52 + 4 + 44 + 8
            val fieldW = minOf(120, bg.w - 2 * s - rowNeed).coerceAtLeast(24)
            codeField = EditBox(font, x0, y, fieldW, 16, Component.literal("")).apply {
                setMaxLength(48)
                // 窄输入框放不下完整提示时降级短句，保持整洁单行。
                setHint(
                    listOf("cobblemarket.points.market.code_hint", "cobblemarket.points.market.code_hint_short")
                        .asSequence()
                        .map { Component.translatable(it) }
                        .firstOrNull { font.width(it) <= fieldW - 8 }
                )
                setResponder { pendingCodeText = it }
                // Restores text typed before the rebuild.
                value = pendingCodeText
            }
            addWidget(codeField!!)
            addRenderableWidget(codeField!!)
            redeemButton = NineSliceButton(
                x0 + fieldW + 4, y, 48, 16,
                Component.translatable("cobblemarket.points.market.redeem_button"),
                onPress = { doRedeem() }
            )
            addRenderableWidget(redeemButton!!)
            // 积分充值入口：仅在有充值档位时显示。
            buyEntryButton = NineSliceButton(
                chargeX, y, 44, 16,
                Component.translatable("cobblemarket.points.recharge.entry", CurrencyService.pointsIcon()),
                onPress = { minecraft?.setScreen(PointsRechargeScreen()) }
            ).also { it.visible = PointsShopCache.tiers.isNotEmpty(); addRenderableWidget(it) }
            // 记录按钮位于充值按钮左侧。
            recordButton = NineSliceButton(
                chargeX - 4 - 52, y, 52, 16,
                Component.translatable("cobblemarket.points.market.record_entry"),
                onPress = { minecraft?.setScreen(PointsRecordScreen()) }
            ).also { addRenderableWidget(it) }
            // Places the record button according to the current tier state.
            layoutRecordButton()
            // 标签组尽量居中，夹在兑换按钮与记录按钮之间。
            val groupX = cx - (56 * 2 + 4) / 2
            // inStart is just right of the redeem button, and inEnd is the last x at which the tab
            // group still clears the record button. The centered position is clamped into that
            // range; when the range is empty, the tabs start at inStart.
            val inStart = x0 + fieldW + 4 + 48 + 4
            val inEnd = chargeX - 4 - 52 - 4 - (56 * 2 + 4)
            tabStartX = if (inStart <= inEnd) groupX.coerceIn(inStart, inEnd) else inStart
        }

        // Tab（固定类型商店不显示）——与兑换/充值/记录同一行。
        if (fixedKind == null) {
            pokemonTabButton = NineSliceButton(
                tabStartX, y, 56, 16, Component.literal(""),
                onPress = { switchTab(0) }
            )
            itemTabButton = NineSliceButton(
                tabStartX + 56 + 4, y, 56, 16, Component.literal(""),
                onPress = { switchTab(1) }
            )
            addRenderableWidget(pokemonTabButton!!)
            addRenderableWidget(itemTabButton!!)
            // Sets the tab labels and the selected look for the current tab.
            updateTabButtons()
        }

        // 自定义普通商店的搜索框：位于标签组左侧，并为商店记录按钮留出位置。
        val showTabs = isCustomNormalShop()
        // Only editors get the history button. Claim shops label it as claim history, other shops
        // as sale history.
        val shopHistoryLabel = if (canEditShop()) {
            Component.translatable(if (isClaimShop()) "cobblemarket.shop_history.claim_button" else "cobblemarket.shop_history.sale_button")
        } else null
        // Width is the label width plus 12 px padding, at least 76 px; it is 0 when the button is
        // not shown.
        val shopHistoryW = shopHistoryLabel?.let { (font.width(it) + 12).coerceAtLeast(76) } ?: 0
        val sabx = if (showTabs) {
            // The search field takes the space between the inner left edge and the tab group,
            // minus 12 px and minus the history button with its 6 px gap, kept within 56..120.
            val avail = tabStartX - (bg.x + s) - 12 - (if (shopHistoryW > 0) shopHistoryW + 6 else 0)
            avail.coerceIn(56, 120)
        } else 0
        if (showTabs) {
            shopSearchField = EditBox(font, bg.x + s, y, sabx, 16, Component.literal("")).apply {
                setMaxLength(32)
                setResponder { searchText = it }
                value = searchText
                // 窄搜索框放不下完整提示时降级短句。
                setHint(TextUtil.fieldHint(this, "cobblemarket.points.market.search_hint", "cobblemarket.points.market.search_hint_short"))
            }
            addWidget(shopSearchField!!)
            addRenderableWidget(shopSearchField!!)
        } else shopSearchField = null

        // 可编辑商店时显示商店记录按钮，紧贴搜索框右侧。
        if (shopHistoryLabel != null) {
            // Title passed to the history screen so it can show which shop it lists.
            val title = if (isCustomShop()) Component.literal(customShopName.ifEmpty { shopId })
            else Component.translatable("cobblemarket.points.market.title", CurrencyService.pointsTitleIcon())
            shopHistoryButton = NineSliceButton(
                bg.x + s + (if (sabx > 0) sabx + 6 else 0),
                if (isCustomShop()) y else backButtonY(bg), shopHistoryW, 16, shopHistoryLabel,
                onPress = {
                    minecraft?.setScreen(
                        HistoryScreen(
                            viewingShopShop = true, viewingShopId = shopId,
                            claimMode = isClaimShop(),
                            viewingShopTitle = title, underlying = this
                        )
                    )
                }
            ).also { addRenderableWidget(it) }
        } else shopHistoryButton = null

        // 翻页（高度与领取按钮一致，形成一整排）
        val pageY = pageRowY(bg)
        // Prev and next are centered in the left and right thirds of the background.
        val pageThird = bg.w / 3
        prevButton = NineSliceButton(
            bg.x + pageThird / 2 - 40, pageY, 80, 20, Component.literal(""),
            onPress = { prevPage() },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.prev")
        )
        nextButton = NineSliceButton(
            bg.x + bg.w - pageThird / 2 - 40, pageY, 80, 20, Component.literal(""),
            onPress = { nextPage() },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.next")
        )
        addRenderableWidget(prevButton!!)
        addRenderableWidget(nextButton!!)

        // resize / 重新打开 init：若编辑中则重建各控件实例并恢复可见性。
        if (editSlot >= 0) {
            // editWidgetBase is set here and again at the start of buildEditDialog, so the
            // dialog's widgets are counted from after the main widgets.
            hideMainControls()
            editWidgetBase = children().size
            buildEditDialog()
        }
        if (buySlot >= 0) {
            // The buy dialog is rebuilt from buySlot; buildBuyDialog resets the count field's text
            // to 1 and sets buyCount to 1 for entries without it.
            hideMainControls()
            buildBuyDialog()
        }
        // Overlay widgets are added after the form, so updateEditControlsVisibility can hide the
        // form and leave the overlay visible.
        if (editSlot >= 0 && snapshotDialog) {
            rebuildSnapshotDialog()
            updateEditControlsVisibility()
        }
        // An open option list gets its search box and buttons rebuilt, while its filtered items
        // are kept.
        if (editSlot >= 0 && optionListKind != null) {
            buildOptionSearchField()
            rebuildOptionList()
        }
    }

    // Top row, 3 px below the inner border.
    private fun redeemRowY(bg: BgRect): Int = bg.y + borderInset() + 3
    // Back button, 16 px tall, ending 75 texture pixels above the bottom of the background.
    private fun backButtonY(bg: BgRect): Int = bg.y + bg.h - texPx(75) - 16
    // Page and claim buttons are 20 px tall, so moving them up 2 px centers them on the 16 px back
    // row.
    private fun pageRowY(bg: BgRect): Int = backButtonY(bg) - 2
    // 分割线：上方位于顶部按钮行之下，下方位于底部按钮行之上。
    private fun dividerTopY(bg: BgRect): Int = bg.y + borderInset() + 16 + 6
    private fun dividerBottomY(bg: BgRect): Int = backButtonY(bg) - 6

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // 打开/关闭动画播放期间吞掉点击，避免误触标签/翻页等控件。
        if (openAnimActive() || (isCustomShop() && closeAnimStarted)) return true
        // 编辑/购买弹窗打开时由弹窗处理点击。
        if (editSlot >= 0) return handleEditDialogClick(mouseX, mouseY, button)
        if (buySlot >= 0) return handleBuyDialogClick(mouseX, mouseY, button)
        // 输入框聚焦时点击其外部则取消焦点。
        val hadEditFocus = focused != null && (focused === codeField || focused === shopSearchField)
        // The base class dispatches the click to widgets first; a grid cell only reacts when no
        // widget took it.
        val handled = super.mouseClicked(mouseX, mouseY, button)
        if (hadEditFocus && codeField?.isMouseOver(mouseX, mouseY) != true &&
            shopSearchField?.isMouseOver(mouseX, mouseY) != true
        ) {
            setFocused(null)
        }
        // 格子点击：左键有商品则购买（领取店仅管理员可编辑），空格由管理员编辑；右键由管理员编辑普通商店的商品。
        if (!handled && (button == 0 || button == 1)) {
            // Left click on a filled cell buys it, except in claim shops, where only editors can
            // open the editor. Left click on an empty cell opens the editor for editors. Right
            // click edits a filled cell in a non-claim shop.
            val layout = gridLayout(bgRect())
            val cell = cellAt(mouseX, mouseY, layout)
            if (cell >= 0) {
                val slot = slotOfCell(cell)
                // In search mode, a cell past the end of the results has no slot, and the click is
                // swallowed.
                if (slot < 0) return true
                val hasPrice = entryAt(slot) != null
                val admin = canEditShop()
                if (button == 0) {
                    when {
                        hasPrice && isClaimShop() -> { if (admin) openEditDialog(slot); return true }
                        hasPrice -> { openBuyDialog(slot); return true }
                        admin -> { openEditDialog(slot); return true }
                    }
                } else if (admin) {
                    if (hasPrice && !isClaimShop()) { openEditDialog(slot); return true }
                }
            }
        }
        // Otherwise returns whatever the widgets reported, so unused clicks pass through.
        return handled
    }

    /** 编辑窗（含快照窗、选项列表）打开时的鼠标点击处理。 */
    private fun handleEditDialogClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // While the snapshot overlay is open it takes every click, and the form underneath
        // receives none.
        if (snapshotDialog) {
            val focusWasInput = snapshotNameField != null && focused == snapshotNameField
            val result = super.mouseClicked(mouseX, mouseY, button)
            if (focusWasInput && snapshotNameField?.isMouseOver(mouseX, mouseY) != true) {
                focused = null
            }
            // A row only acts when no widget took the click and the name field was not focused
            // beforehand, so the first click outside the field just unfocuses it.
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
            // The scrollbar only responds when there are more snapshots than visible rows.
            if (!result && button == 0 && PointMarketCache.snapshots.size > snapshotVisibleRows()) {
                ScrollBar.shared.mouseClicked(mouseX, mouseY, snapshotScroll)?.let {
                    snapshotScroll = it
                    return true
                }
            }
            // Returns true so nothing behind the dialog reacts.
            return true
        }
        // 极巨化等级留空且点到别处时补回 0
        editDmaxField?.let { f ->
            if (f.value.isEmpty() && !f.isMouseOver(mouseX, mouseY)) {
                // A blank Dmax box is put back to 0 as soon as the user clicks elsewhere.
                f.value = "0"
            }
        }
        // Focus is read before super.mouseClicked, because the click may move it.
        val focusWasInput = isEditInputFocused()
        val result = super.mouseClicked(mouseX, mouseY, button)
        // With an option list open, clicks on its search boxes, filter chips and rows are fully
        // handled here; the form behind it is hidden anyway.
        if (optionListKind != null) {
            if (optionSearchField?.isMouseOver(mouseX, mouseY) == true) return true
            if (editItemSearchField?.isMouseOver(mouseX, mouseY) == true) return true
            // A click anywhere in the chip band is consumed, even in the space between chips.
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
                // Clearing focus after a row click keeps keystrokes from going to a text box.
                focused = null
                return true
            }
            if (button == 0 && optionListItems.size > optionListRows()) {
                ScrollBar.shared.mouseClicked(mouseX, mouseY, optionListScroll)?.let {
                    optionListScroll = it
                    return true
                }
            }
        }
        // Clicking outside every edit field drops text focus.
        if (focusWasInput && !isOverEditInput(mouseX, mouseY)) {
            focused = null
        }
        // A left click on the preview replays the species cry.
        if (button == 0 && isPokemonSlot() && overEditPreview(mouseX, mouseY)) {
            editPreview?.let {
                IconCryClick.play(editPreviewState.stateFor(it), it)
            }
        }
        return result
    }

    /** 鼠标所在的选项列表可见行序，不在任何行上返回 -1。 */
    private fun hoveredOptionRow(mouseX: Double, mouseY: Double): Int {
        // Scans only the visible rows. Rows are 18 px tall on a 20 px step, so the 2 px gaps count
        // as no row.
        for (i in 0 until optionListRows()) {
            val r = optionRowRect(i)
            if (mouseX >= r.x && mouseX < r.x + r.w && mouseY >= r.y && mouseY < r.y + r.h) return i
        }
        return -1
    }

    private fun clickOptionRow(mouseX: Double, mouseY: Double): Boolean {
        val i = hoveredOptionRow(mouseX, mouseY)
        if (i < 0) return false
        // Turns the visible row into a list index through optionListScroll. Header rows swallow
        // the click without selecting anything.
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

    // Drags go to the shared scrollbar of whichever list is open. The scrollbar returns the new
    // scroll index, or null when no drag is active.
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (optionListKind != null) {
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
        // Ends a scrollbar drag; the release is only consumed if a drag was active.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // 开场动画或自定义商店关闭动画期间吞掉滚轮
        if (openAnimActive() || (isCustomShop() && closeAnimStarted)) return true
        // The wheel follows the overlay stack: snapshot list first, then option list, then the
        // edit form.
        if (snapshotDialog) {
            val max = snapshotMaxScroll()
            if (max > 0) {
                // One wheel notch moves one row; a positive verticalAmount scrolls up.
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
        if (editSlot >= 0 && editMaxScroll() > 0) {
            // The edit form scrolls by 19 px, one row, per notch. Example: from scroll 0, one
            // notch down gives min(19, editMaxScroll()).
            editContentScroll = (editContentScroll - (verticalAmount * EDIT_ROW_STEP).toInt()).coerceIn(0, editMaxScroll())
            applyEditScroll()
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /** 字段区滚动后：输入框与字段按钮移到所在行的新位置，行出视口时隐藏。 */
    private fun applyEditScroll() {
        // EditBoxes and buttons are only positioned at build time, so scrolling has to move each
        // one to its row's new y.
        for ((field, key) in scrollableFields()) field?.y = editRowY(editRowOf(key))
        for ((key, btn) in editButtons) btn.y = editRowY(editRowOf(key))
        updateEditControlsVisibility()
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // ESC：先关最内层的对话框
        if (keyCode == 256) {
            // Escape (GLFW key 256) closes only the innermost layer: the snapshot overlay, then
            // the option list, then the edit dialog. An open buy dialog closes the same way.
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
        // Other keys, and Escape with no dialog open, fall through to Screen's default handling.
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /** 随属性字段区滚动的输入框与其字段 key（异色、等级、极巨、亲密度、训练家、个体值、努力值）。 */
    private fun scrollableFields(): List<Pair<EditBox?, String>> =
        listOf(
            editShinyField to "shiny_chance", editLevelField to "level", editDmaxField to "dmax",
            editFriendshipField to "friendship", editOriginalTrainerField to "ot",
        ) + editIvFields.mapIndexed { i, f -> f to "iv$i" } + editEvFields.mapIndexed { i, f -> f to "ev$i" }

    // Every text box of the edit form, including boxes not built for the current kind; callers
    // skip the null entries.
    private fun allEditFields(): List<EditBox?> =
        listOf(editSpeciesField, editItemSearchField, editPriceField, editStockField, editCooldownField) +
            scrollableFields().map { it.first }

    private fun isEditInputFocused(): Boolean = allEditFields().any { it != null && focused == it }

    private fun isOverEditInput(mouseX: Double, mouseY: Double): Boolean =
        allEditFields().any { it?.isMouseOver(mouseX, mouseY) == true }

    // Uses the same square as the drawn preview slot.
    private fun overEditPreview(mouseX: Double, mouseY: Double): Boolean {
        if (editSlot < 0) return false
        val x = editPreviewSlotX()
        val y = editPreviewSlotY()
        val size = editPreviewSize()
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        super.mouseMoved(mouseX, mouseY)
        // Hover is frozen at -1 while a dialog is open, so the grid does not react behind it.
        hoveredCell = if (freezeHover()) -1 else cellAt(mouseX, mouseY, gridLayout(bgRect()))
    }

    override fun tick() {
        super.tick()
        // 关闭动画走完再真正关界面
        if (isCustomShop() && closeAnimStarted && closeAnimRaw() >= 1f) {
            // The screen has been switched, so nothing else runs in this tick.
            finishCustomClose()
            return
        }
        // 编辑期间每 30s 给服务端发一次心跳。
        if (editSlot >= 0) {
            val nowMs = System.currentTimeMillis()
            // Heartbeat every 30 s while editing. openEditDialog sets lastEditHeartbeat, so the
            // first repeat comes 30 s after the dialog opens.
            if (nowMs - lastEditHeartbeat >= 30_000L) {
                lastEditHeartbeat = nowMs
                sendToServer(SetShopEditingPayload(shopId, true))
            }
        }
        // 购买窗口打开时检查槽位是否仍有效
        checkBuySlotStillValid()
        // 变体列表在服务端外观数据异步填充后实时刷新。
        val aspectsVersion = PointMarketCache.featureAspectsVersion
        // Comparing against the version counter rebuilds an open feature list once for each new
        // batch of aspect data.
        if (optionListKind == "feature" && variantAspectsSeen != aspectsVersion) {
            variantAspectsSeen = aspectsVersion
            rebuildOptionList()
        }
        // 招式表异步填充后，刷新已打开的招式选择列表，以及编辑窗内的招式。
        val movesVersion = PointMarketCache.speciesMovesVersion
        // The move-table version is checked even when no list is open, because the edit form's
        // move labels and validation also depend on it.
        if (movesVersion != moveTableSeen) {
            moveTableSeen = movesVersion
            val openKind = optionListKind
            if (openKind != null && openKind.startsWith("skill")) {
                optionListAll = buildOptionItems(openKind)
                applyOptionFilter()
                rebuildOptionList()
            }
            // Only runs once the table for the edited species has arrived: moves outside the legal
            // pool are blanked, then the labels are redrawn.
            if (editSlot >= 0 && isPokemonSlot() && moveTableReady(editSpecies)) {
                // 招式表就绪：规整招式后再刷一次标签
                normalizeMoves()
                refreshEditLabels()
            }
        }
        if (dialogOpen()) return  // 有对话框打开时不搜索、不加载分页
        // Runs every tick. It leaves search mode when the box is empty and otherwise sends a
        // throttled search.
        maybeSendSearch()
        if (searchMode) return    // 搜索模式下网格显示搜索结果，不自动加载普通分页
        // 只加载当前页
        val wantPage = currentPage - 1
        // Nothing to request when the cache already holds this page, kind and shop.
        if (PointMarketCache.loaded && PointMarketCache.page == wantPage && PointMarketCache.kind == currentKind()
            && PointMarketCache.shopId == shopId) return
        val now = System.currentTimeMillis()
        // At most one page request every 500 ms. prevPage, nextPage and exitSearch reset the
        // timestamp to skip the wait.
        if (now - lastPageRequestAt < 500L) return
        lastPageRequestAt = now
        // Pages are zero-based on the wire, so currentPage 1 asks for page 0.
        sendToServer(RequestPointMarketPayload(page = wantPage, kind = currentKind(), shopId = shopId))
    }

    // Fixed shops always use their own kind; otherwise tab 0 is pokemon and tab 1 is item.
    private fun currentKind(): String = fixedKind ?: if (currentTab == 0) "pokemon" else "item"

    private fun switchTab(tab: Int) {
        if (currentTab == tab) return
        currentTab = tab
        currentPage = 1
        updateTabButtons()
        // The cached slots belong to the old kind, so the cache is cleared, search mode is dropped
        // and page 0 of the new kind is requested at once.
        PointMarketCache.clear()
        searchMode = false
        searchResults = emptyList()
        // Clearing lastSearchSent makes a non-empty search box resend for the new kind on the next
        // tick.
        lastSearchSent = ""
        sendToServer(RequestPointMarketPayload(page = 0, kind = currentKind(), shopId = shopId))
    }

    private fun updateTabButtons() {
        // Labels are resolved to plain strings before they are set.
        val pokemonLabel = Component.translatable("cobblemarket.points.market.tab_pokemon").string
        val itemLabel = Component.translatable("cobblemarket.points.market.tab_item").string
        pokemonTabButton?.message = Component.literal(pokemonLabel)
        pokemonTabButton?.setSelectedVisual(currentTab == 0)
        itemTabButton?.message = Component.literal(itemLabel)
        itemTabButton?.setSelectedVisual(currentTab == 1)
    }

    private fun prevPage() {
        // In search mode, paging asks the server for the neighbouring result page instead of
        // changing currentPage.
        if (searchMode) {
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
        // totalPages has one extra page when the player can edit, so editors can page past the
        // last filled page to reach empty slots.
        if (currentPage < totalPages) {
            currentPage++
            // 点了“下一页”就该立刻切，别等 500ms 节流把这次请求卡掉没反应
            lastPageRequestAt = 0L
        }
    }

    /** 图标矩形：格子绘制矩形 → 图标像素矩形（水平居中，底部给标签留位）。 */
    private fun iconRectOf(drawX: Int, drawY: Int, drawSize: Int): IconRect {
        // The icon's top sits 8% of the cell plus 4 px below the cell top, and its bottom leaves
        // 14 px for the price label. The size is the smaller of that span and 70% of the cell, at
        // least 8. Example: a 50 px cell gives top +8, bottom +36, size 28 and an x offset of 11.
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
        // The grid spans the inner area between the dividers: 78 texture pixels in from each side,
        // widened by 2 px, and 6 px inside each divider.
        val left = bg.x + texPx(78) - 2
        val right = bg.x + bg.w - texPx(78) + 2
        val top = dividerTopY(bg) + 6
        val bottom = dividerBottomY(bg) - 6

        val availW = right - left
        val availH = bottom - top
        val cellW0 = availW / 10.1f
        val cellH0 = availH / 4.9f
        // Width-based size assumes 8 cells and 7 gaps of 0.3 (10.1 units); height-based size
        // assumes 4 rows and 3 gaps (4.9 units). The width size is used only if it is at least 1.1
        // times the height size. Example: 1554×710 px gives 153.9 against 144.9, which falls short
        // of 159.4, so the cell is 144 px with a 43 px gap.
        val cell = (if (cellW0 >= cellH0 * 1.1f) cellW0 else cellH0).toInt().coerceAtLeast(16)
        val gap = (cell * 0.3f).toInt()
        // Rows are however many cell+gap steps fit, at least 1; in the example, (710 + 43) / 187 =
        // 4 rows, the 32 cells that globalSlot assumes per page. The grid is then centered in the
        // available area.
        val rows = ((availH + gap) / (cell + gap)).coerceAtLeast(1)

        val gridW = cols * cell + (cols - 1) * gap
        val gridH = rows * cell + (rows - 1) * gap
        return GridLayout(left + (availW - gridW) / 2, top + (availH - gridH) / 2, cols, rows, cell, gap)
    }

    /** 是否可编辑商店：服务器所有者一律放行；其余需 cobblemarket.admin.points.shop。 */
    private fun canEditShop(): Boolean =
        ClientPermissionCache.isServerOwner || ClientPermissionCache.has("cobblemarket.admin.points.shop")

    /** 鼠标所在的格序，不在任何格上返回 -1。 */
    private fun cellAt(mouseX: Double, mouseY: Double, layout: GridLayout): Int {
        // Linear scan over every cell. Cells are half-open squares, so the gaps between them
        // return -1.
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

    // Search results are looked up by their slot index; otherwise the cached page map is read by
    // global slot, and a missing key gives null.
    private fun entryAt(slot: Int): ShopEntry? =
        if (searchMode) searchResults.firstOrNull { it.index == slot }?.entry else PointMarketCache.slots[slot]

    // ---- 店铺过滤搜索（仅作用于自定义普通店铺）----
    /** 搜索框输入变化：空则退出搜索；非空则节流后向服务端请求搜索。 */
    private fun maybeSendSearch() {
        // Only normal custom shops have a search box, so search mode is never entered anywhere
        // else.
        if (!isCustomNormalShop()) return
        val q = searchText.trim()
        if (q.isEmpty()) {
            exitSearch(); return
        }
        val key = currentKind() + "|" + q
        val now = System.currentTimeMillis()
        // Sends only when the kind|query key differs from the last one sent and at least 650 ms
        // have passed since the previous search.
        if (key != lastSearchSent && now - lastSearchSentAt >= 650) {
            lastSearchSent = key
            lastSearchSentAt = now
            sendSearch(0)
        }
    }

    private fun sendSearch(page: Int) {
        val q = searchText.trim()
        if (q.isEmpty()) return
        // The query is sent together with up to 512 ids of items or species whose id or localized
        // name contains it.
        sendToServer(SearchPointMarketPayload(shopId, currentKind(), q, matchingEntryIds(q), page))
    }

    private fun exitSearch() {
        // There is nothing to reset when no search is active or pending, so calling this every
        // tick with an empty box does no work.
        if (!searchMode && lastSearchSent.isEmpty()) return
        searchMode = false
        searchResults = emptyList()
        searchPage = 0; searchTotalPages = 1; searchTotal = 0
        lastSearchSent = ""
        // Lets tick request the normal page at once.
        lastPageRequestAt = 0L
    }

    /** 服务端返回搜索结果。 */
    fun onShopSearchResults(payload: PointMarketSearchPayload) {
        // Results for another shop or kind, or for a query the player has since changed, are
        // ignored.
        if (payload.shopId != shopId || payload.kind != currentKind()) return
        if (payload.query != searchText.trim()) return
        if (payload.query.isEmpty()) {
            exitSearch(); return
        }
        searchMode = true
        searchResults = payload.slots
        searchPage = payload.page
        searchTotalPages = payload.totalPages
        searchTotal = payload.total
    }

    /** 名称匹配查询的条目 id：物品为注册表 id，精灵为物种 id；最多 512 个。 */
    private fun matchingEntryIds(query: String): List<String> {
        // Matching is a case-insensitive substring test on both the registry id and the localized
        // name; a failed translation falls back to the id.
        val q = query.lowercase()
        if (q.isEmpty()) return emptyList()
        if (currentKind() == "item") {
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
    private fun viewPages(): Int = if (searchMode) searchTotalPages else totalPages

    /** 当前分页视图的页码（从 1 起）。 */
    private fun viewPageNumber(): Int = if (searchMode) searchPage + 1 else currentPage

    // ---- 编辑弹窗布局（六列网格属性表单）----
    // 弹窗：宽约为底板的 96%（限定在 300–560），左右居中。
    private fun editDialogW() = minOf(560, (bgRect().w * 0.96f).roundToInt()).coerceAtLeast(300)
    private fun editDialogX() = (width - editDialogW()) / 2
    private fun editCols() = 6
    // Six equal columns inside the 10 px padding, with 9 px gaps. Example: a width of 560 gives
    // (560 − 20 − 45) / 6 = 82.
    private fun editColW() = (editDialogW() - 20 - 9 * (editCols() - 1)) / editCols()

    // 字段顺序；每三个字段后插入 "\n" 换行标记。
    private fun editFieldOrder(): List<String> = listOf(
        "shiny", "shiny_chance", "form", "level", "gender", "feature",
        "ability", "nature", "ball", "size",
        "alpha", "gmax", "dmax", "tera",
        "tradeable", "friendship", "held", "held_visible",
        "marks", "min_ivs", "ot",
    ).withIndex().flatMap { (i, k) -> if (i % 3 == 2) listOf(k, "\n") else listOf(k) }

    // iv0..iv5 map to 0..5 and ev0..ev5 map to 6..11, so posOf can put the IVs on one row and the
    // EVs on the next.
    private fun statIndexOf(key: String): Int? = when {
        key.startsWith("iv") -> key.removePrefix("iv").toIntOrNull()
        key.startsWith("ev") -> key.removePrefix("ev").toIntOrNull()?.let { 6 + it }
        else -> null
    }

    /** 字段在网格中的 (行, 列)。 */
    private fun posOf(key: String): Pair<Int, Int> {
        // Skill keys sit on skillRow() at column slot + 1, which is how the buy view places its
        // four move cells; the edit buttons use skillButtonX instead.
        if (key.startsWith("skill")) return skillRow() to 1 + (key.removePrefix("skill").toIntOrNull() ?: 0)
        // IV indices 0..5 go on the first row below the field rows and EV indices 6..11 on the
        // next, with column = index % 6.
        statIndexOf(key)?.let { return (fieldRowCount() + it / 6) to (it % 6) }
        ensureFieldLayout()
        // Unknown keys land at row 0, column 0.
        return fieldLayout[key] ?: (0 to 0)
    }

    /** 按字段顺序逐格填入网格："\n" 强制换行，填满一行后自动换行。 */
    private fun ensureFieldLayout() {
        val cols = editCols()
        // The layout depends only on the column count, so it is built once.
        if (cols == fieldLayoutCols) return
        val map = mutableMapOf<String, Pair<Int, Int>>()
        var row = 0
        var col = 0
        // With six columns and a break after every third key, the 21 keys fill seven rows of three
        // fields in columns 0..2; columns 3..5 hold the preview beside them.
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
        // A trailing partial row counts as one more row. Here the last key is followed by a break,
        // so the count is 7.
        fieldLayoutRows = row + if (col > 0) 1 else 0
    }

    private fun editRowOf(key: String): Int = posOf(key).first
    private fun editColOf(key: String): Int = posOf(key).second

    /** 网格字段行数。 */
    private fun fieldRowCount(): Int {
        ensureFieldLayout()
        return fieldLayoutRows
    }
    // Below the field rows come the IV row, the EV row and then the move row; editRowCount adds
    // those three rows.
    private fun skillRow() = fieldRowCount() + 2
    private fun editRowCount() = fieldRowCount() + 3
    /** 弹窗高度：固定高度（buySlot 有效时多一行），不超过屏幕高度减 8。 */
    private fun editDialogHeight() = minOf(281 + if (buySlot >= 0) 18 else 0, height - 8)
    // Centered vertically, never closer than 4 px to the top.
    private fun editDialogY() = ((height - editDialogHeight()) / 2).coerceAtLeast(4)

    private fun editColX(col: Int) = editDialogX() + 10 + col * (editColW() + 9)
    private fun editRowRightX() = editColX(editCols() - 1) + editColW()
    // The four move buttons share the width of all six columns, with three 9 px gaps.
    private fun skillButtonW() = (editRowRightX() - editColX(0) - 9 * 3) / 4
    private fun skillButtonX(slot: Int) = editColX(0) + slot * (skillButtonW() + 9)

    private fun fieldButtonX(key: String) =
        if (key.startsWith("skill")) skillButtonX(key.removePrefix("skill").toIntOrNull() ?: 0)
        else editColX(editColOf(key))
    private fun fieldButtonW(key: String) = if (key.startsWith("skill")) skillButtonW() else editColW()

    // 移除按钮顶部留出与右侧相同的边距
    private fun editRemoveY() = editDialogY() + (editDialogX() + editDialogW() - editRowRightX())
    // Right edge of the species row, including the clear and arrow buttons; it is also the left
    // edge of the preview clip.
    private fun editSpeciesRightX() = editColX(2) + editColW()
    private fun editSpeciesFieldRightX() = editColX(1) + editColW()
    private fun editSpeciesFieldW() = editSpeciesFieldRightX() - (editDialogX() + 10)
    private fun editPreviewX() = editColX(3)
    private fun editPreviewY() = editRowY(0)
    private fun editPreviewW() = editColW() * 3 + 9 * 2
    // The preview height is the field rows at 19 px each, minus the last 3 px gap; with 7 rows
    // that is 130 px.
    private fun editPreviewH() = 19 * fieldRowCount() - 3
    // The preview is the largest square in that area, centered in it.
    private fun editPreviewSize() = minOf(editPreviewW(), editPreviewH())
    private fun editPreviewSlotX() = editPreviewX() + (editPreviewW() - editPreviewSize()) / 2
    private fun editPreviewSlotY() = editPreviewY() + (editPreviewH() - editPreviewSize()) / 2

    /** 预览区裁剪矩形（x1, y1, x2, y2）。 */
    private fun editPreviewClip(slotY: Int, slotSize: Int): IntArray {
        // The clip runs from the species row's right edge to the dialog's inner right edge, and
        // from just inside the dialog top to 4 px below the slot, so a large model can overflow
        // upward without drawing outside the dialog.
        return intArrayOf(
            editSpeciesRightX(),
            editDialogY() + 6 + 2,
            editDialogX() + editDialogW() - 6 - 2,
            slotY + slotSize + 4,
        )
    }

    // The clear button and then the two 18 px arrows follow the species field, each 2 px apart.
    private fun editClearX() = editSpeciesFieldRightX() + 4
    private fun editArrowX() = editClearX() + 18 + 2
    private fun editArrow2X() = editArrowX() + 18 + 2

    /** 属性字段区的可见视口高度；底栏固定在底部、不滚动。 */
    private fun editScrollViewHeight() =
        (editDialogHeight() - 44 - editBottomBlock()).coerceAtLeast(19)
    // The fixed bottom block is 44 px, or 62 px with the buy layout's extra row.
    private fun editBottomBlock() = 44 + if (buySlot >= 0) 18 else 0

    /** 字段区可滚动的最大距离（非精灵槽不滚动）。 */
    private fun editMaxScroll(): Int = if (!isPokemonSlot()) 0 else
        maxOf(editRowCount() * 19 - editScrollViewHeight(), 0)

    // Row y in screen space: 44 px below the dialog top plus 19 px per row, shifted up by the
    // scroll offset.
    private fun editRowY(row: Int) = editDialogY() + 44 + row * 19 - editContentScroll

    // The price row starts where the bottom block begins.
    private fun editPriceRowY() = editDialogY() + editDialogHeight() - editBottomBlock()
    // Each price-row column is one and a half field columns wide.
    private fun editPriceColW() = editColW() * 3 / 2
    /** 冷却列仅在自定义普通店铺显示。 */
    private fun slotCooldownShown() = isCustomNormalShop()

    private fun editPriceGroupCols() = if (slotCooldownShown()) 3 else 2
    // The price, stock and, when shown, cooldown columns are centered as one group by
    // editPriceGroupX.
    private fun editPriceGroupW() = editPriceColW() * editPriceGroupCols() + 9 * (editPriceGroupCols() - 1)
    private fun slotCooldownLabel(): Component {
        val full = Component.translatable("cobblemarket.points.store.field.cooldown")
        // The long cooldown caption is only used if at least 24 px of input would remain next to
        // it; otherwise the short key is used.
        return if (editPriceColW() - font.width(full) >= 24) full
        else Component.translatable("cobblemarket.points.store.field.cooldown_short")
    }
    private fun slotCooldownLabelW() = font.width(slotCooldownLabel())
    // The cooldown input sits in the third column, right of its caption.
    private fun slotCooldownFieldX() = editPriceGroupX() + (editPriceColW() + 9) * 2 + slotCooldownLabelW()
    private fun slotCooldownFieldW() = (editPriceColW() - slotCooldownLabelW()).coerceAtLeast(16)
    private fun editPriceGroupX() = editDialogX() + 10 + (editDialogW() - 20 - editPriceGroupW()) / 2

    /** 底栏按钮行：buySlot 有效时在价格行下方第二行，否则第一行。 */
    private fun editButtonRowY() = editPriceRowY() + if (buySlot >= 0) 36 else 18

    // A row counts as visible only when its whole 16 px height lies in the viewport, with 1 px
    // tolerance on each side. Rows partly scrolled out are hidden rather than clipped.
    private fun editRowVisible(row: Int): Boolean {
        val dy = editRowY(row)
        val top = editDialogY() + 44
        return dy >= top - 1 && dy + 16 <= top + editScrollViewHeight() + 1
    }

    private fun isPokemonSlot() = currentKind() == "pokemon"

    private fun openEditDialog(slot: Int) {
        // Does nothing for players without edit permission.
        if (!canEditShop()) return
        playButtonClickSound()
        editSlot = slot
        // 通知服务端本店铺正在编辑
        sendToServer(SetShopEditingPayload(shopId, true))
        lastEditHeartbeat = System.currentTimeMillis()
        startDialogAnim(slot)
        // Feature-aspect data is requested on every Pokémon edit; tick rebuilds an open feature
        // list when the data arrives.
        if (isPokemonSlot()) sendToServer(RequestSpeciesFeatureAspectsPayload())

        val entry = entryAt(slot)
        // Editing an existing entry enables the remove button and the edit titles.
        editEditingSlot = entry != null
        editSpecBase = entry
        // The draft is reset first and then filled from the entry, so no value from a previous
        // dialog leaks into this one.
        resetDraft()
        if (entry != null) {
            fillDraft(entry)
            // The cooldown box shows the entry's own hours, and stays blank when they are 0.
            editCooldownText = entry.cooldownHours.takeIf { it > 0 }?.toString() ?: ""
        }
        hideMainControls()
        buildEditDialog()
        // The cry plays 400 ms later from the preview renderer, after the opening animation has
        // had time to run.
        editCryAt = System.currentTimeMillis() + 400
    }

    /**
     * 编辑对话框控件：背景、字段区（宝可梦 / 物品）、价格行（价格 / 库存 / 冷却；认领商店只有配额）与底栏按钮。
     * 控件从 editWidgetBase 起依次加入，输入框的初值取草稿文本，草稿为空时取原条目。
     */
    private fun buildEditDialog() {
        // Every widget added from here on belongs to the dialog; updateDialogAnimControls and
        // updateEditControlsVisibility treat children() from this index as the dialog.
        editWidgetBase = children().size
        // Renderable-only entry that draws the dialog background beneath the dialog's widgets.
        addRenderableOnly(EditDialogRenderable(this))
        val x = editDialogX()
        val y = editDialogY()
        if (isPokemonSlot()) buildPokemonFields(x, y) else buildItemFields(y)

        val rowY = editPriceRowY()
        // Each input sits right of its label, which renderEditDialogBackground draws at the column start.
        fun priceRowField(colX: Int, labelKey: String, maxLen: Int, text: String, onChange: (String) -> Unit): EditBox {
            // The label width is measured so the input starts right after the caption, keeping at
            // least 16 px of input.
            val labelW = font.width(Component.translatable(labelKey))
            return EditBox(font, colX + labelW, rowY, (editPriceColW() - labelW).coerceAtLeast(16), 16, Component.literal("")).apply {
                // Digits only, up to maxLen characters, so negative or fractional values cannot be
                // typed.
                setFilter { s -> s.length <= maxLen && s.all(Char::isDigit) }
                value = text
                setResponder(onChange)
                addWidget(this)
                addRenderableWidget(this)
            }
        }
        // Negative stock means unlimited and shows as an empty box.
        val baseStock = editSpecBase?.stock?.takeIf { it >= 0 }?.toString() ?: ""
        // Claim shops have no price: the first column is the claim quota, stored as stock.
        if (isClaimShop()) {
            editPriceField = null
            editStockField = priceRowField(editPriceGroupX(), "cobblemarket.points.store.field.claim_quota", 6,
                editStockText.ifEmpty { baseStock }) { editStockText = it }
        } else {
            editPriceField = priceRowField(editPriceGroupX(), "cobblemarket.points.store.field.price", 12,
                editPriceText.ifEmpty { editSpecBase?.price?.toString() ?: "" }) { editPriceText = it }
            editStockField = priceRowField(editPriceGroupX() + editPriceColW() + 9, "cobblemarket.points.store.field.stock", 6,
                editStockText.ifEmpty { baseStock }) { editStockText = it }
        }
        // Hours box of up to 4 digits; the 0..8760 range is checked on save by editCooldownHours.
        editCooldownField = if (slotCooldownShown()) {
            EditBox(font, slotCooldownFieldX(), rowY, slotCooldownFieldW(), 16, Component.literal("")).apply {
                setFilter { s -> s.length <= 4 && s.all(Char::isDigit) }
                value = editCooldownText
                setResponder { editCooldownText = it }
                addWidget(this)
                addRenderableWidget(this)
            }
        } else null

        // 底栏：右侧确认 / 取消，左侧快照，宝可梦槽位再接受限形态说明、非法与自由选技开关。
        val btnY = editButtonRowY()
        val right = x + editDialogW() - 10
        // Confirm and cancel are right-aligned, with cancel last.
        editConfirmButton = NineSliceButton(right - EDIT_BUTTON_W * 2 - BUTTON_GAP, btnY, EDIT_BUTTON_W, EDIT_BUTTON_H,
            Component.translatable("cobblemarket.gui.confirm"), { submitEdit() }).also { addRenderableWidget(it) }
        editCancelButton = NineSliceButton(right - EDIT_BUTTON_W, btnY, EDIT_BUTTON_W, EDIT_BUTTON_H,
            Component.translatable("cobblemarket.gui.cancel"), { closeEditDialog() }).also { addRenderableWidget(it) }
        // Only a saved entry can be removed; the button sits in the top-right corner.
        editRemoveButton = if (editEditingSlot) {
            NineSliceButton(editRowRightX() - EDIT_REMOVE_W, editRemoveY(), EDIT_REMOVE_W, 16,
                Component.translatable("cobblemarket.points.store.remove"), { removeFromEditDialog() }).also { addRenderableWidget(it) }
        } else null
        // Left side of the bottom row: the snapshot button, then for Pokémon the gated-form info,
        // the illegal toggle and the free-pick toggle, each 4 px apart.
        var leftX = x + 10
        editSnapshotButton = NineSliceButton(leftX, btnY, EDIT_SNAPSHOT_W, EDIT_BUTTON_H,
            Component.translatable("cobblemarket.points.store.snapshot_button"), { openSnapshotDialog() }).also { addRenderableWidget(it) }
        if (isPokemonSlot()) {
            leftX += EDIT_SNAPSHOT_W + EDIT_INFO_GAP
            editGatedInfoButton = NineSliceButton(leftX, btnY, EDIT_GATED_INFO_W, EDIT_BUTTON_H, Component.literal("?"),
                { openGatedFormScreen() }, tooltip = Component.translatable("cobblemarket.gated_form.title"),
            ).also { addRenderableWidget(it) }
            leftX += EDIT_GATED_INFO_W + EDIT_INFO_GAP
            editIllegalButton = NineSliceButton(leftX, btnY, EDIT_ILLEGAL_W, EDIT_BUTTON_H, Component.literal(""),
                { toggleIllegal() }, iconLeft = ILLEGAL_BADGE_ICON, tooltip = Component.translatable("cobblemarket.points.store.illegal"),
            ).also { addRenderableWidget(it) }
            leftX += EDIT_ILLEGAL_W + EDIT_INFO_GAP
            // The free-pick toggle is a 16 px square centered vertically on the 18 px row.
            editFreePickButton = NineSliceButton(leftX, btnY + (EDIT_BUTTON_H - EDIT_FREE_SIZE) / 2, EDIT_FREE_SIZE, EDIT_FREE_SIZE,
                Component.literal(""), { toggleFreePick() }, tooltip = Component.translatable("cobblemarket.points.store.free_pick"),
            ).also { addRenderableWidget(it) }
        } else {
            editGatedInfoButton = null
            editIllegalButton = null
            editFreePickButton = null
        }
        // Labels and visibility are set once, after every widget exists.
        refreshEditLabels()
        updateEditControlsVisibility()
    }

    private fun closeEditDialog(animate: Boolean = true) {
        // An animated close shrinks back to the slot first; the real teardown runs from the
        // animation's end callback.
        if (animate && editSlot >= 0) {
            startCloseAnimation(editSlot) {
                reallyCloseEditDialog()
            }
            return
        }
        reallyCloseEditDialog()
    }

    private fun reallyCloseEditDialog() {
        // Releases the edit state announced to the server when the dialog opened.
        if (editSlot >= 0) sendToServer(SetShopEditingPayload(shopId, false))
        if (searchMode) {
            // Clearing the last search key makes tick resend the search, so the results reflect
            // the saved change.
            lastSearchSent = ""
        }
        editSlot = -1
        editSpecBase = null
        editEditingSlot = false
        editHintMsg = null
        editSpeciesField = null
        editLevelField = null
        editDmaxField = null
        editShinyField = null
        editPriceField = null
        editStockField = null
        editCooldownField = null
        editSpeciesPrev = null
        editSpeciesNext = null
        editSpeciesClear = null
        editItemSearchField = null
        editItemHeldButton = null
        editItemSearchSyncing = false
        editSpeciesSyncing = false
        editConfirmButton = null
        editRemoveButton = null
        editButtons.clear()
        optionListKind = null
        optionListButtons.clear()
        optionListScroll = 0
        resetDraft()
        // Rebuilding through init() with editSlot at -1 restores the main controls without any
        // dialog.
        clearWidgets()
        init()
    }

    // The widgets stay in children() and are only hidden; they return when init() rebuilds the
    // screen.
    private fun hideMainControls() {
        codeField?.visible = false
        redeemButton?.visible = false
        recordButton?.visible = false
        backButton?.visible = false
        buyEntryButton?.visible = false
        shopHistoryButton?.visible = false
        shopSearchField?.visible = false
        pokemonTabButton?.visible = false
        itemTabButton?.visible = false
        prevButton?.visible = false
        nextButton?.visible = false
    }

    // Called every tick. If the entry in the buy slot has disappeared or been replaced by an entry
    // with a different id, the dialog closes and an error shows for 4 s. It is skipped during the
    // closing animation so the close is not started again.
    private fun checkBuySlotStillValid() {
        if (buySlot < 0 || dialogAnimClosing) return
        val entry = entryAt(buySlot)
        if (entry == null || entry.entryId != buySlotEntryId) {
            closeBuyDialog()
            resultMsg = Component.translatable(
                if (entry == null) "cobblemarket.points.store.err.slot_removed"
                else "cobblemarket.points.store.err.stale_entry",
            )
            resultColor = 0xFF6666
            resultUntil = System.currentTimeMillis() + 4000
        }
    }

    /** 商品编辑锁定/解锁（仅本商店）：锁定时置灰确认按钮并给提示，不关闭对话框。 */
    fun onShopEditLock(lockShopId: String, locked: Boolean) {
        if (lockShopId != shopId) return
        shopEditLocked = locked
        // Only an open buy dialog reacts now; a dialog opened later reads shopEditLocked when it
        // is built.
        if (buySlot < 0) return
        buyConfirmButton?.setDimmed(locked)
        if (locked) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.shop_being_edited")
            buyHintUntil = System.currentTimeMillis() + 2500
        } else {
            buyHintMsg = null
        }
    }

    private fun openBuyDialog(slot: Int) {
        // Empty slots never open a buy dialog.
        entryAt(slot) ?: return
        playButtonClickSound()
        buySlot = slot
        startDialogAnim(slot)
        buyCount = 1
        // The entry id is kept to detect replacement while the dialog is open and to tell the
        // server which entry was meant.
        buySlotEntryId = entryAt(slot)?.entryId ?: ""
        buyHintMsg = null
        // The buy dialog uses the edit layout functions, which read editContentScroll, so the
        // scroll is reset to keep it unscrolled.
        editContentScroll = 0
        hideMainControls()
        buildBuyDialog()
        buyCryAt = System.currentTimeMillis() + 400
    }

    private fun closeBuyDialog(animate: Boolean = true) {
        if (animate && buySlot >= 0) {
            startCloseAnimation(buySlot) { reallyCloseBuyDialog() }
            return
        }
        reallyCloseBuyDialog()
    }

    private fun reallyCloseBuyDialog() {
        buySlot = -1
        buySlotEntryId = ""
        buyCount = 1
        buyHintMsg = null
        buyCountField = null
        buyConfirmButton = null
        buyCancelButton = null
        // Resetting the base to zero means a later buildBuyDialog starts from a clean index.
        buyWidgetBase = 0
        clearWidgets()
        init()
    }

    /** 购买对话框控件：标记基线后只增界面不改状态。 */
    private fun buildBuyDialog() {
        val entry = entryAt(buySlot) ?: return
        // Any widgets at or after an earlier base are removed before the new base is recorded.
        if (buyWidgetBase in 0 until children().size) {
            children().drop(buyWidgetBase).toList().forEach { removeWidget(it) }
        }
        buyWidgetBase = children().size

        addRenderableOnly(BuyDialogRenderable(this))

        // The count box is only offered for item entries in non-claim shops without a cooldown;
        // Pokémon and cooldown entries always buy one.
        if (entry.kind != "pokemon" && !isClaimShop() && !isCooldownEntry(entry)) {
            val field = EditBox(font, buyCountX(), editPriceRowY(), COUNT_FIELD_W, 16, Component.literal(""))
            field.setFilter { it.length <= BUY_COUNT_MAX_LEN && it.all(Char::isDigit) }
            field.value = "1"
            // Empty or unparseable text sets buyCount to 0, which confirmBuy rejects as a bad
            // count.
            field.setResponder { buyCount = it.trim().toIntOrNull() ?: 0 }
            buyCountField = field
            addWidget(field)
            addRenderableWidget(field)
        } else {
            buyCount = 1
        }

        val row = editButtonRowY()
        // Claim shops show only the cancel button, since claiming happens through the grid's claim
        // button.
        if (!isClaimShop()) {
            val confirm = NineSliceButton(
                editDialogX() + editDialogW() - 10 - BUY_BTN_W * 2 - 4, row, BUY_BTN_W, BUY_BTN_H,
                Component.translatable("cobblemarket.points.store.buy_confirm"), { confirmBuy() },
            )
            addRenderableWidget(confirm)
            buyConfirmButton = confirm
            // Applies a lock that was reported before the dialog opened.
            buyConfirmButton?.setDimmed(shopEditLocked)
        }
        val cancel = NineSliceButton(
            editDialogX() + editDialogW() - 10 - BUY_BTN_W, row, BUY_BTN_W, BUY_BTN_H,
            Component.translatable("cobblemarket.points.store.buy_cancel"),
            { closeBuyDialog() },
        )
        addRenderableWidget(cancel)
        buyCancelButton = cancel
    }

    /** 清除当前槽位。 */
    private fun removeFromEditDialog() {
        // Sends the removal for this slot and kind, then closes the dialog without animation.
        if (editSlot < 0) return
        sendToServer(RemovePointMarketEntryPayload(editSlot, currentKind(), shopId))
        closeEditDialog(false)
    }

    private fun handleBuyDialogClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is read first, since the base click handling may change it.
        val countInputFocused = buyCountField?.let { getFocused() == it } == true
        super.mouseClicked(mouseX, mouseY, button)
        if (countInputFocused && buyCountField?.isMouseOver(mouseX, mouseY) != true) setFocused(null)
        if (button == 0 && buySlot >= 0) {
            val entry = entryAt(buySlot)
            if (entry != null && entry.kind == "pokemon" && overBuyPreview(mouseX, mouseY)) {
                cellIcon(buySlot, entry).renderable?.let { IconCryClick.play(buyPreviewState.stateFor(it), it) }
            }
        }
        // Returns true so clicks never reach the grid behind the dialog.
        return true
    }

    private fun overBuyPreview(mouseX: Double, mouseY: Double): Boolean {
        val px = editPreviewSlotX()
        val py = editPreviewSlotY()
        val s = editPreviewSize()
        return mouseX >= px && mouseX < px + s && mouseY >= py && mouseY < py + s
    }

    private fun confirmBuy() {
        // The checks run in this order: edit lock, missing entry, sold out, cooldown, count,
        // stock. Every failure except a missing entry keeps the dialog open with a hint or the
        // fail sound.
        if (shopEditLocked) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.shop_being_edited")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        val entry = entryAt(buySlot) ?: run { closeBuyDialog(); return }
        if (entry.isSoldOut) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.sold_out")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        if (cooldownRemaining(entry) > 0L) {
            playFailSound()
            return
        }
        // Pokémon and cooldown entries are bought one at a time, whatever the count box says.
        val qty = if (entry.kind == "pokemon" || isCooldownEntry(entry)) 1 else buyCount
        if (qty < 1) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.bad_count")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        // Stock of 0 or less skips this check (-1 is unlimited); sold-out entries were already
        // rejected above.
        if (entry.stock > 0 && qty > entry.stock) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.stock_not_enough")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        // The preview positions are handed to the celebration animations before sending, so the
        // effect can start where the entry was shown.
        buyIconOrigin?.let { PokemonCelebrationAnimation.setPendingOrigin(it) }
        buyItemIconOrigin?.let { ItemCelebrationAnimation.setPendingOrigin(it) }
        sendToServer(
            BuyPointMarketEntryPayload(buySlot, qty, currentKind(), buySlotEntryId, shopId),
        )
        // Closes with the shrink animation; the outcome arrives later as a market result.
        closeBuyDialog()
    }

    /** 购买确认浮层：标题、预览与字段、价格、折扣与冷却提示 */
    internal fun renderBuyDialog(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Nothing is drawn if the entry has vanished; the next tick closes the dialog.
        val entry = entryAt(buySlot) ?: return
        val dx = editDialogX(); val dy = editDialogY()
        drawScreenDimMask(graphics, width, height)   // 全屏压暗突出弹窗
        // 背景按动画矩形绘制，内容随 alpha 淡入淡出
        val r = dialogAnimRect()
        // The background follows the animated rectangle, so it grows out of the cell.
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], 0, 40)
        val alpha = dialogAnimContentAlpha()
        if (alpha <= 0f) return   // 内容完全透明时不画
        // Tinting with alpha fades every later draw call; the finally block restores full color
        // for the rest of the frame.
        graphics.setColor(alpha, alpha, alpha, alpha)
        try {
            graphics.drawCenteredString(
                font, Component.translatable(
                    if (entry.kind == "pokemon") "cobblemarket.points.store.buy_title"
                    else "cobblemarket.points.store.buy_item_title"
                ).withStyle(ChatFormatting.GOLD),
                dx + editDialogW() / 2, dy + 10, 0xFFFFFF
            )

            if (entry.kind == "pokemon") {
                entry.pokemon?.let { renderBuyNameLines(graphics, it) }
                renderBuyPreview(graphics, entry, partialTick)
                entry.pokemon?.let { renderBuyPokemonFields(graphics, it, mouseX, mouseY) }
            } else {
                renderBuyItemFields(graphics, entry)
            }

            // 价格行
            renderBuyPriceRow(graphics, entry)

            // 商店卡折扣（领取商店不显示）：图标 + 文字居中于确认按钮上方
            val discountRate = ShopCardDiscountCache.rateOf(shopId)
            // The card discount is centered over the 124 px span of the confirm and cancel
            // buttons, 12 px above the button row.
            if (discountRate > 0.0 && !isClaimShop()) {
                val text = Component.translatable("cobblemarket.points.store.card_discount", shopDiscountPercentText(discountRate))
                val iconSize = 16
                val gap = 3
                val contentW = iconSize + gap + font.width(text)
                // Confirm button x as placed by buildBuyDialog: 10 px padding, two 60 px buttons
                // and a 4 px gap, measured from the right edge.
                val confirmX = dx + editDialogW() - 10 - 120 - 4
                val startX = confirmX + (124 - contentW) / 2
                val shopY = editButtonRowY() - 12
                drawShopCardIcon(graphics, ShopCardDiscountCache.cardOf(shopId), startX, shopY - 5, iconSize)
                graphics.drawString(font, text, startX + iconSize + gap, shopY, 0xFFCC33)
            }

            val remain = cooldownRemaining(entry)
            // The confirm button is re-dimmed every frame while the shop is locked or on cooldown,
            // so it lights up again when the cooldown runs out.
            buyConfirmButton?.setDimmed(shopEditLocked || remain > 0L)
            if (remain > 0L && !isClaimShop()) {
                val text = Component.translatable("cobblemarket.points.store.buy_cooldown", RemainingTime.text(CustomShopCooldownCache.untilOf(shopId, entry.entryId), "cobblemarket.points.store.cooldown_ready", localizedUnits = false))
                // 冷却剩余时间右对齐到确认按钮左侧
                val confirmX = dx + editDialogW() - 10 - 120 - 4
                // Right-aligned 8 px left of the confirm button, but never left of the dialog's
                // inner edge.
                val leftX = confirmX - 8 - font.width(text)
                graphics.drawString(font, text, leftX.coerceAtLeast(dx + 10), editButtonRowY() + 4, 0xAAAAAA)
            }
            val hint = buyHintMsg
            if (hint != null && System.currentTimeMillis() < buyHintUntil)
                // The hint sits just above the price row.
                graphics.drawString(font, hint, dx + 10, editPriceRowY() - 11, 0xFF6666)
        } finally { graphics.setColor(1f, 1f, 1f, 1f) }
    }

    private fun shopDiscountPercentText(rate: Double): String {
        return discountPercentTextWithSymbol(rate)
    }

    /** 购买浮层的宝可梦预览 */
    private fun renderBuyPreview(graphics: GuiGraphics, entry: ShopEntry, partialTick: Float) {
        val size = editPreviewSize()
        val x = editPreviewSlotX()
        val y = editPreviewSlotY()
        drawPokemonSlotBig(graphics, x, y, size)
        // 有可渲染宝可梦时记录庆祝动画原点
        val renderable = cellIcon(buySlot, entry).renderable
        // The celebration origin is only recorded when a model can be drawn; otherwise it is
        // cleared.
        buyIconOrigin = if (renderable != null) {
            PokemonCelebrationAnimation.Origin.ofIcon(x, y, size, centerAnchorY = false)
        } else null
        if (renderable == null) return
        // The model floats only when the icon animation mode is FLOAT.
        val athletic = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
        try {
            PokemonIconRenderer.draw(graphics, renderable, buyPreviewState.stateFor(renderable), x, y, size,
                partialTick, animate = athletic, clip = editPreviewClip(y, size))
            if (buyCryAt != 0L && System.currentTimeMillis() >= buyCryAt) {   // 到点后只播一次
                buyCryAt = 0L
                IconCryClick.play(buyPreviewState.stateFor(renderable), renderable)
            }
        } catch (e: Exception) { /* 预览绘制失败时忽略 */ }
        // The badge rectangle is kept for the hover tooltip in renderBuyPokemonFields; it is null
        // when the entry is not marked illegal.
        buyIllegalBadgeRect = if (entry.pokemon?.illegal == true) {
            EntryBadgeRenderer.drawIllegalBadge(graphics, x, y, size)
        } else null
    }

    private fun renderBuyPokemonFields(graphics: GuiGraphics, spec: ShopPokemonSpec, mouseX: Int, mouseY: Int) {
        // Tooltips for marks and features are remembered during the field loop and drawn last, so
        // they cover the fields drawn after them.
        var marksTooltipAt: Pair<Int, Int>? = null

        var featureTooltipAt: Pair<Int, Int>? = null
        for (key in editFieldOrder()) {
            if (key == "\n") continue
            // Uses the same grid as the edit form, so the buy view matches the editor field for
            // field.
            val (row, col) = posOf(key)
            // Rows scrolled out of view are skipped.
            if (!editRowVisible(row)) continue
            // 悬停印记/特征字段时记下浮窗位置，字段画完后再画浮窗
            if (key == "marks" && spec.marks.isNotEmpty() && overBuyField(mouseX, mouseY, row, col)) marksTooltipAt = mouseX to mouseY
            if (key == "feature" && spec.aspects.isNotEmpty() && overBuyField(mouseX, mouseY, row, col)) featureTooltipAt = mouseX to mouseY
            drawBuyField(
                graphics, editColX(col), editRowY(row), editColW(), buyFieldLine(key, spec),
                badge = if (key == "alpha") "alpha" else null,
                valueIcon = fieldValueIcon(key, spec),
                stack = when (key) {
                    "held" -> if (spec.heldItemVisible) stackOfSpec(spec.heldItemSpec) else ItemStack.EMPTY
                    "ball" -> spec.ball?.let { itemStackOf(it) }
                    else -> null
                },
            )
        }
        // 个体值、努力值各一行，技能一行
        val ivRow = fieldRowCount()
        // Six columns: the IV row is colored per stat, the EV row is red.
        repeat(6) { c ->
            if (editRowVisible(ivRow)) drawBuyField(graphics, editColX(c), editRowY(ivRow), editColW(), ivLine(spec, c), STAT_ROW_COLORS[c])
            if (editRowVisible(ivRow + 1)) drawBuyField(graphics, editColX(c), editRowY(ivRow + 1), editColW(), evLine(spec, c), 0xFF5555)
        }
        if (editRowVisible(skillRow())) {
            // The moves fill columns 1..4 of the move row.
            val moves = MoveText.slotIds(spec.moves)
            for (slot in 0 until 4) drawBuyField(graphics, editColX(1 + slot), editRowY(skillRow()), editColW(), skillLine(moves, slot))
        }
        marksTooltipAt?.let { (tx, ty) -> renderMarksTooltip(graphics, spec, tx, ty) }
        featureTooltipAt?.let { (tx, ty) -> renderFeatureTooltip(graphics, spec, tx, ty) }
        // 非法徽标悬停说明
        buyIllegalBadgeRect?.let { r ->
            if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3])
                renderIllegalBadgeTooltip(graphics, mouseX, mouseY)
        }
    }

    /** 特征悬停浮窗：每个特征一行 */
    private fun renderFeatureTooltip(graphics: GuiGraphics, spec: ShopPokemonSpec, mouseX: Int, mouseY: Int) {
        // One line for each feature aspect, with its value label.
        val lines = featureAspectsOf(spec).map(::featureValueLabel)
        if (lines.isEmpty()) return
        val pad = 5
        val lineH = 11
        val w = lines.maxOf { font.width(it) } + pad * 2
        val h = lines.size * lineH + pad * 2
        // Placed 12 px right of the cursor, kept 12 px inside the right edge and at least 4 px
        // from the left.
        val x = (mouseX + 12).coerceAtMost(width - w - 12).coerceAtLeast(4)
        // 优先显示在光标上方，放不下时改到下方
        val aboveY = mouseY - h - 4
        val y = if (aboveY > 0) aboveY else (mouseY + 12).coerceAtMost(height - h)
        graphics.pose().pushPose()
        // Raised to z 400 so it draws over items and models.
        graphics.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, x, y, w, h, 0, 40)
        lines.forEachIndexed { i, line -> graphics.drawString(font, line, x + pad, y + pad + i * lineH, 0xFFFFFF) }
        graphics.pose().popPose()
    }

    /** 鼠标是否在购买浮层的某个字段格内 */
    private fun overBuyField(mouseX: Int, mouseY: Int, row: Int, col: Int): Boolean =
        mouseX in editColX(col) until editColX(col) + editColW() &&
            mouseY in editRowY(row) until editRowY(row) + 16

    /** 印记悬停浮窗：每行最多 10 个印记图标 */
    private fun renderMarksTooltip(graphics: GuiGraphics, spec: ShopPokemonSpec, mouseX: Int, mouseY: Int) {
        // 按阿尔法状态取实际显示的印记
        val ids = effectiveMarksOf(spec.marks, spec.alpha)
        val cellPx = 12
        val perRow = 10
        // Unknown or unparseable mark ids are dropped; if none remain, no tooltip is drawn.
        val textures = ids.mapNotNull { id ->
            val loc = ResourceLocation.tryParse(id) ?: return@mapNotNull null
            Marks.getByIdentifier(loc)?.texture
        }
        if (textures.isEmpty()) return
        // Ceiling division gives the row count. Example: 13 marks give 2 rows, and the width is 10
        // cells.
        val rows = (textures.size + perRow - 1) / perRow
        val pad = 5
        val contentW = minOf(textures.size, perRow) * cellPx
        val contentH = rows * cellPx
        val w = contentW + pad * 2
        val h = contentH + pad * 2
        val tx = (mouseX + 12).coerceAtMost(width - w - 12).coerceAtLeast(4)
        // 优先显示在光标上方，放不下时改到下方
        val aboveY = mouseY - h - 4
        val ty = if (aboveY > 0) aboveY else (mouseY + 12).coerceAtMost(height - h)
        graphics.pose().pushPose()
        graphics.pose().translate(0.0, 0.0, 400.0)   // 抬高 z 使浮窗盖在字段之上
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, tx, ty, w, h, 0, 40)
        textures.forEachIndexed { idx, tex ->
            val cx = tx + pad + (idx % perRow) * cellPx
            val cy = ty + pad + (idx / perRow) * cellPx
            // Each 12 px cell holds an 8 px icon.
            blitk(graphics.pose(), tex, cx, cy, cellPx - 4, cellPx - 4)
        }
        graphics.pose().popPose()
    }

    private fun renderBuyNameLines(context: GuiGraphics, spec: ShopPokemonSpec) {
        // An unparseable or unknown species id draws no title line.
        val id = ResourceLocation.tryParse(spec.species) ?: return
        val species = PokemonSpecies.getByIdentifier(id) ?: return
        // 標題列：名稱（等級）＋屬性徽章。
        val pt = "cobblemon.type." + species.primaryType.name.lowercase(Locale.ROOT)
        val st = species.secondaryType?.let { "cobblemon.type." + it.name.lowercase(Locale.ROOT) } ?: ""
        val lineY = editDialogY() + 24 + 4
        val nameComp = Component.literal(SpeciesText.translated(species).string)
        // A missing level shows as 1.
        val nameLine = EntryBadgeRenderer.nameWithLevelLine(nameComp, pt, spec.level ?: 1)
        context.drawString(
            font,
            nameLine,
            editDialogX() + 10,
            lineY,
            0xFFFFFF,
        )
        val nameW = font.width(nameLine)
        context.drawString(
            font,
            EntryBadgeRenderer.typeLine(pt, st),
            editDialogX() + 10 + nameW + 8,
            lineY,
            0xFFFFFF,
        )
    }

    // 違法徽章的懸停提示，優先顯示於游標上方，空間不足時改於下方。
    private fun renderIllegalBadgeTooltip(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val text = Component.translatable("cobblemarket.points.store.illegal")
        val pad = 5
        val tw = font.width(text) + pad * 2
        // 8 px of text height plus padding above and below.
        val th = 8 + pad * 2
        val tx = (mouseX + 12).coerceAtMost(width - tw - 12).coerceAtLeast(4)
        val above = mouseY - th - 4
        val ty = if (above > 0) above else (mouseY + 12).coerceAtMost(height - th)
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 400.0)
        val dialogBackgroundTexture = DIALOG_BACKGROUND_TEXTURE
        drawNineSlice(context, dialogBackgroundTexture, tx, ty, tw, th, 0, 40)
        context.drawString(font, text, tx + pad, ty + pad, 0xFF5555)
        context.pose().popPose()
    }

    private fun renderBuyItemFields(context: GuiGraphics, entry: ShopEntry) {
        // Draws nothing when the entry has no item spec or its stack could not be rebuilt.
        val spec = entry.item ?: return
        val icon = cellIcon(buySlot, entry).stack ?: return
        val slotLeft = editPreviewSlotX()
        val slotTop = editPreviewSlotY()
        val slotSize = editPreviewSize()
        // Tooltip lines go left of the preview, and the item itself is scaled into the slot.
        renderItemInfoLines(context, icon, slotLeft, slotTop, slotSize)
        buyItemIconOrigin = ItemCelebrationAnimation.Origin.ofIcon(slotLeft, slotTop, slotSize)
        // Items render at 16 px, so the scale maps 16 px onto the slot. Example: a 130 px slot
        // gives 8.125.
        val scale = slotSize / 16f
        context.pose().pushPose()
        context.pose().translate(
            (slotLeft + slotSize / 2f).toDouble(),
            (slotTop + slotSize / 2f).toDouble(),
            0.0,
        )
        context.pose().scale(scale, scale, 1f)
        // After translating to the slot center, drawing at -8,-8 centers the 16 px item.
        drawItemWithBar(context, icon, -8, -8)
        context.pose().popPose()
    }

    private fun renderBuyPriceRow(context: GuiGraphics, entry: ShopEntry) {
        // The text sits 4 px below the row top to line up with the 16 px widgets.
        val rowY = editPriceRowY() + 4
        if (!isClaimShop()) context.drawString(
            font,
            Component.translatable("cobblemarket.points.store.buy_price", CurrencyService.amountText(entry.price, shopCurrency)),
            buyRowLeft(),
            rowY,
            0xFFFFFF,
        )
        context.drawString(
            font,
            Component.translatable(
                "cobblemarket.points.store.buy_stock",
                if (entry.stock == -1) Component.translatable("cobblemarket.points.store.value.unlimited") else Component.literal(entry.stock.toString()),
            ),
            buyStockLabelX(),
            rowY,
            0xFFFFFF,
        )
        // Count and total only apply to items bought in non-claim shops.
        if (entry.kind != "pokemon" && !isClaimShop()) {
            context.drawString(
                font,
                Component.translatable("cobblemarket.points.store.buy_count"),
                buyCountLabelX(),
                rowY,
                0xFFFFFF,
            )
            // Cooldown entries have no count box, so a fixed 1 is drawn in its place.
            if (isCooldownEntry(entry)) {
                context.drawString(font, Component.literal("1"), buyCountX(), rowY, 0xFFFFFF)
            }
            // Uses a count of at least 1, so an empty count box does not show a total of 0.
            // Example: price 250 with count 4 gives 1000.
            val total = entry.price * buyCount.coerceAtLeast(1)
            val totalText = Component.translatable(
                "cobblemarket.points.store.buy_total",
                CurrencyService.amountText(total, shopCurrency),
            )
            // 總價置中於購買按鈕上方，但不與數量欄重疊。
            val purchaseLeft = editDialogX() + editDialogW() - 10 - 120 - 4
            val purchaseCenter = purchaseLeft + 62
            // Centered over the two buttons (62 px into their 124 px span), but kept right of the
            // 40 px count box and a 4 px gap.
            val totalX = (purchaseCenter - font.width(totalText) / 2).coerceAtLeast(buyCountX() + 40 + 4)
            context.drawString(font, totalText, totalX, rowY, 0xFFFFFF)
        }
    }

    // The buy price row splits the inner width into four columns: price, stock, then the count
    // starting 8 px into the third.
    private fun buyColW(): Int = (editDialogW() - 20) / 4

    private fun buyRowLeft(): Int = editDialogX() + 10

    private fun buyStockLabelX(): Int = buyRowLeft() + buyColW()

    private fun buyCountLabelX(): Int = buyRowLeft() + buyColW() * 2 + 8

    private fun buyCountX(): Int = buyCountLabelX() + font.width(Component.translatable("cobblemarket.points.store.buy_count")) + 4

    private fun drawBuyField(
        context: GuiGraphics,
        x: Int,
        y: Int,
        maxWidth: Int,
        line: Component,
        color: Int = 0xFFFFFF,
        badge: String? = null,
        valueIcon: FieldValueIcon? = null,
        stack: ItemStack? = null,
    ) {
        // Badge, text, optional value icon and item stack are laid out left to right; the badge
        // reduces the room left for text.
        var textX = x
        var textWidth = maxWidth
        if (badge != null) {
            val width = EntryBadgeRenderer.drawSizeBadgeIcon(context, badge, textX, y + 4)
            textX += width + 2
            textWidth -= width + 2
        }
        // The text is truncated to the remaining width, and icons are placed after the truncated
        // text.
        val rendered = TextUtil.truncateStyled(line, textWidth)
        context.drawString(font, rendered, textX, y + 4, color)
        valueIcon?.let {
            val iconY = y + 4
            val iconX = textX + font.width(rendered) + 2
            when (it) {
                is FieldValueIcon.Gender -> blitk(
                    context.pose(),
                    if (it.male) GENDER_ICON_MALE else GENDER_ICON_FEMALE,
                    iconX,
                    iconY,
                    8,
                    6,
                )
                is FieldValueIcon.Size -> EntryBadgeRenderer.drawSizeBadgeIcon(context, it.badge, iconX, iconY)
            }
        }
        if (stack != null && !stack.isEmpty) {
            // Stacks are drawn at the row's top, since item icons are 16 px tall.
            drawItemWithBar(context, stack, textX + font.width(rendered) + 2, y + 0)
        }
    }

    private fun fieldValueIcon(key: String, spec: ShopPokemonSpec): FieldValueIcon? {
        // Gender and size are shown as icons instead of text when their value is known; no other
        // key has an icon.
        return when (key) {
            "gender" -> when (spec.gender?.uppercase(Locale.ROOT)) {
                "MALE" -> FieldValueIcon.Gender(true)
                "FEMALE" -> FieldValueIcon.Gender(false)
                else -> null
            }
            // 尺寸索引從 1 起算，0 表示未設定。
            "size" -> sizeIndexOf(spec.scale)
                .takeIf { it > 0 }
                ?.let { PokemonSizeCategory.entries.getOrNull(it - 1) }
                ?.let { FieldValueIcon.Size(it.name) }
            else -> null
        }
    }

    private fun buyFieldLine(key: String, spec: ShopPokemonSpec): Component {
        val default = Component.translatable("cobblemarket.points.store.value.default")
        val random = Component.translatable("cobblemarket.points.store.value.random")
        val none = Component.translatable("cobblemarket.points.store.value.none")
        // Each key produces one caption from its translation key; fields shown as an icon or stack
        // pass an empty value.
        return when (key) {
            "size" -> Component.translatable("cobblemarket.points.store.field.size",
                if (fieldValueIcon("size", spec) != null) ""
                else PokemonSizeCategory.entries.getOrNull(sizeIndexOf(spec.scale) - 1)?.name ?: random.string)
            "dmax" -> Component.translatable(
                "cobblemarket.points.store.field.dmax", spec.dmaxLevel.toString()
            )
            "gmax" -> Component.translatable(
                "cobblemarket.points.store.field.gmax", yesNoText(spec.gmaxFactor)
            )
            "friendship" -> {
                val v = spec.friendship?.toString() ?: default
                Component.translatable("cobblemarket.points.store.field.friendship", v)
            }
            "held_visible" -> Component.translatable(
                "cobblemarket.points.store.field.held_visible", yesNoText(spec.heldItemVisible)
            )
            "alpha" -> Component.translatable(
                "cobblemarket.points.store.field.alpha", yesNoText(spec.alpha)
            )
            "shiny" -> {
                // The shiny aspect means always shiny; otherwise a positive chance is shown as a
                // percentage. Example: chance 0.05 shows 5%.
                val always = "shiny" in spec.aspects
                val chance = spec.shinyChance.takeIf { it > 0f }?.let { formatChance(it * 100f) }
                shinyStarText(always, chance)
            }
            "tradeable" -> Component.translatable("cobblemarket.points.store.field.tradeable",
                yesNoText(spec.tradeable))
            "marks" -> {
                val m = effectiveMarksOf(spec.marks, spec.alpha)
                Component.translatable("cobblemarket.points.store.field.marks",
                    if (m.isEmpty()) none else Component.literal(m.size.toString()))
            }
            "min_ivs" -> Component.translatable(
                "cobblemarket.points.store.field.min_ivs",
                if (spec.ivsMin != null || spec.ivs != null || spec.minPerfectIvs <= 0)
                    Component.translatable("cobblemarket.points.store.value.any")
                else Component.literal("${spec.minPerfectIvs}V")
            )
            "level" -> Component.translatable("cobblemarket.points.store.field.level", (spec.level ?: 1).toString())
            "nature" -> fieldOf("nature", spec.nature, "nature", random)
            "feature" -> Component.translatable("cobblemarket.points.store.field.feature",
                featureAspectsOf(spec).takeIf { it.isNotEmpty() }
                    ?.joinToString("/") { featureValueLabel(it) }
                    ?: default.string)
            "form" -> Component.translatable("cobblemarket.points.store.field.form",
                formAspectsOf(spec).takeIf { it.isNotEmpty() }
                    ?.joinToString("/") { SpeciesText.aspectLabel(it) }
                    ?: default.string)
            "gender" -> Component.translatable("cobblemarket.points.store.field.gender",
                if (fieldValueIcon("gender", spec) != null) ""
                else when (spec.gender?.uppercase()) {
                    "GENDERLESS" -> Component.translatable("cobblemarket.points.store.value.genderless")
                    "MALE" -> Component.translatable("cobblemarket.aspect.male")
                    "FEMALE" -> Component.translatable("cobblemarket.aspect.female")
                    else -> random
                })
            "ability" -> abilityText(spec.ability)
            "ot" -> spec.originalTrainer?.let { Component.translatable("cobblemarket.points.store.field.ot", it) }
                ?: Component.empty()
            // 球种/持有物的值不以文本给出，只留标签
            "ball" -> Component.translatable("cobblemarket.points.store.field.ball", "")
            "held" -> Component.translatable("cobblemarket.points.store.field.held", "")
            "tera" -> Component.translatable("cobblemarket.points.store.field.tera",
                spec.teraType?.let { teraTextOf(it) } ?: random)
            "shiny_chance" -> Component.empty()
            else -> Component.empty()
        }
    }

    // —— 商品 spec 中属于该物种可选形态的 aspect ——
    private fun formAspectsOf(spec: ShopPokemonSpec): List<String> {
        val species = ResourceLocation.tryParse(spec.species)?.let(PokemonSpecies::getByIdentifier)
        return formAspectsAmong(species, spec.aspects)
    }

    private fun pickedFormAspects(): List<String> = formAspectsAmong(editSpecies, editAspects)

    /** 正在编辑的宝可梦槽位是否选用了受限 aspect。 */
    private fun hasGatedPickedForm(): Boolean =
        editSlot >= 0 && isPokemonSlot() && SpeciesText.hasGatedAspect(editAspects)

    // —— 特征：spec 中既非 shiny、也不属于该物种任何可选形态的 aspect ——
    private fun featureAspectsOf(spec: ShopPokemonSpec): List<String> {
        val species = ResourceLocation.tryParse(spec.species)?.let(PokemonSpecies::getByIdentifier)
        val knownForms = SpeciesText.selectableForms(species).flatMap { it.aspects }.toSet()
        // Feature aspects are what remains after removing shiny and every aspect of a selectable
        // form. Example: aspects [shiny, a, b] where a belongs to a form give [b].
        return spec.aspects.filter { it != "shiny" && it !in knownForms }
    }

    /** 形态候选：非 shiny、且在该物种某个可选形态的 aspect 集内。 */
    private fun formAspectsAmong(species: Species?, aspects: List<String>): List<String> {
        val known = SpeciesText.selectableForms(species)
            .map { it.aspects.toSet() }
        // Keeps the aspects other than shiny that belong to at least one selectable form. An
        // unknown species has no forms, so the result is empty.
        return aspects.filter { it != "shiny" && known.any { f -> it in f } }
    }

    /** 按所编 aspect 解析出的 FormData。 */
    private fun pickedForm(): FormData? = editSpecies?.getForm(editAspects.toSet())

    /** 选中形态的可学招式分桶：优先取服务端下发的招式表（按形态键，缺省用 base），无表时退回客户端 learnset 分桶。 */
    private fun pickedMoveBuckets(): Map<String, List<String>> {
        val species = editSpecies ?: return emptyMap()
        // Server tables are keyed by species id. Inside one, forms are looked up by the picked
        // form's aspects joined with commas, falling back to the base table when that form has no
        // entry.
        PointMarketCache.speciesMoves[species.resourceIdentifier.toString()]?.let { m ->
            return m.forms[pickedForm()?.aspects?.joinToString(",") ?: ""] ?: m.base
        }
        // Without a server table, the client learnset of the picked form is bucketed instead.
        return pickedForm()?.let { f -> SpeciesText.learnsetBuckets(f.moves) } ?: emptyMap()
    }

    /** 所编形态可学招式 id 集。 */
    private fun legalMoveIds(): Set<String> = pickedMoveBuckets().values.flatten().toSet()

    /** 未缓存该物种招式表时向服务端请求一次。 */
    private fun requestSpeciesMoves(species: Species?) {
        val sid = species?.resourceIdentifier?.toString() ?: return
        // Species already cached are not asked for again; the reply bumps the move-table version
        // that tick watches.
        if (sid in PointMarketCache.speciesMoves) return
        sendToServer(RequestSpeciesMovesPayload(sid))
    }

    /** 该物种的招式表是否已缓存；无物种时恒 true。 */
    private fun moveTableReady(species: Species?): Boolean {
        // With no species there is nothing to wait for.
        species ?: return true
        return species.resourceIdentifier.toString() in PointMarketCache.speciesMoves
    }

    /** 所编形态的可选特性。 */
    private fun legalAbilities(): List<PotentialAbility> = pickedForm()?.abilities?.toList() ?: emptyList()

    /** 特性名展示：空 → 随机；已知模板 → 显示名；未知 id → 原文。 */
    private fun abilityText(id: String?): Component {
        if (id.isNullOrEmpty()) return Component.translatable("cobblemarket.points.store.field.ability",
            Component.translatable("cobblemarket.points.store.value.random"))
        // Unknown ability ids are shown as they are.
        val name = Abilities.get(id)?.let { Component.translatable(it.displayName) } ?: Component.literal(id)
        return Component.translatable("cobblemarket.points.store.field.ability", name)
    }

    /**
     * 字段标题：value 为空时以 fallback 作为参数，否则以该选项的显示名作为参数。
     */
    private fun fieldOf(key: String, value: String?, kind: String, fallback: Component): Component {
        // An empty value uses the given fallback text, which callers pass as random.
        if (value.isNullOrEmpty()) return Component.translatable("cobblemarket.points.store.field.$key", fallback)
        return Component.translatable(
            "cobblemarket.points.store.field.$key",
            Component.literal(optionLabelOf(kind, value)),
        )
    }

    private fun yesNoText(value: Boolean): Component =
        Component.translatable(if (value) "cobblemarket.points.store.value.yes" else "cobblemarket.points.store.value.no")

    // 个体值摘要行：有下限时显示 "≥下限"，否则显示固定值；负数表示未指定
    private fun ivLine(spec: ShopPokemonSpec, index: Int): Component {
        // A min-IV spec shows ≥ and its value; a negative entry means that stat is unconstrained
        // and shows "-". Example: ivsMin[0] = 20 gives "HP: ≥20".
        val min = spec.ivsMin?.getOrNull(index)
        if (min != null) {
            return Component.literal("${STAT_ABBR[index]}: ${if (min < 0) "-" else "\u2265$min"}")
        }
        val value = spec.ivs?.getOrNull(index) ?: -1
        return Component.literal("${STAT_ABBR[index]}: ${if (value < 0) "-" else value.toString()}")
    }

    private fun evLine(spec: ShopPokemonSpec, index: Int): Component {
        // A missing EV list counts as 0.
        val value = spec.evs?.getOrNull(index) ?: 0
        return Component.translatable("cobblemarket.points.store.value.ev", value.toString())
    }

    private fun skillLine(slots: List<String>, index: Int): Component {
        // Missing slots show as empty.
        val id = slots.getOrNull(index) ?: ""
        return Component.translatable(
            "cobblemarket.points.store.field.skill",
            (index + 1).toString(),
            if (id.isEmpty()) Component.translatable("cobblemarket.points.store.value.empty") else MoveText.name(id),
        )
    }

    private fun itemDisplayName(itemId: String): String = ResourceLocation.tryParse(itemId)?.let { rl ->
        BuiltInRegistries.ITEM.getOptional(rl).map { it.description.string }.orElse(itemId)
    } ?: itemId

    private fun teraTextOf(teraId: String): Component {
        // Unknown tera ids keep their raw id; the color comes from the part of the id after the
        // colon.
        val type = TeraTypes.toList().firstOrNull { it.id.toString() == teraId }
        val name = type?.displayName?.string ?: teraId
        return Component.literal(name)
            .withStyle(UnaryOperator { style -> style.withColor(TypeTextColors.color(teraId.substringAfter(':'))) })
    }

    // Defaults for a new draft: Poké Ball, friendship 50, level 1, Dmax 0, tradeable, held item
    // visible, and everything else unset.
    private fun resetDraft() {
        editAspects = emptyList()
        editShinyText = ""
        editGender = 0
        editNature = ""
        editAbility = ""
        editBall = "cobblemon:poke_ball"
        editSize = 0
        editAlpha = false
        editTera = ""
        editGmax = false
        editTradeable = true
        editIllegal = false
        editFreePick = false
        editHeldItem = null
        editHeldItemName = ""
        editMinIvs = 0
        editMoves = ""
        // Also clears the item preview stack.
        setEditItem("", "", null)
        editItemSearchText = ""
        editIvText = List(6) { "" }
        editEvText = List(6) { "" }
        editFriendshipText = "50"
        editOriginalTrainerText = ""
        editHeldVisible = true
        editMarks = emptyList()
        editSpeciesText = ""
        editLevelText = "1"
        editDmaxText = "0"
        editPriceText = ""
        editStockText = ""
        editCooldownText = ""
        editSpecies = null
        editSpeciesCandidates = emptyList()
        editSpeciesIndex = 0
        editPreview = null
    }

    private fun fillDraft(entry: ShopEntry) {
        // An item entry fills only the item fields and stops here; the display name falls back to
        // the raw id for items not in the registry.
        entry.item?.let { item ->
            setEditItem(
                item.itemId,
                BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(item.itemId))
                    .map { it.description.string }
                    .orElse(item.itemId),
                item.componentsSpec,
            )
            return
        }
        val spec = entry.pokemon ?: return
        // Shiny is split from the other aspects: the shiny aspect becomes 100, otherwise the
        // stored fraction is shown as a percent. Example: chance 0.25 shows 25.
        editAspects = spec.aspects.filter { it != "shiny" }
        editShinyText = if (spec.aspects.contains("shiny")) "100"
        else if (spec.shinyChance > 0f) formatChance(spec.shinyChance * 100f) else ""
        // Unknown or missing genders map to index 0, which is unset.
        editGender = GENDER_VALUES.indexOf(spec.gender ?: "").coerceAtLeast(0)
        editNature = spec.nature ?: ""
        editAbility = spec.ability ?: ""
        editBall = spec.ball?.takeIf { it.isNotEmpty() } ?: "cobblemon:poke_ball"
        editSize = sizeIndexOf(spec.scale)
        editAlpha = spec.alpha
        editTera = spec.teraType ?: ""
        editGmax = spec.gmaxFactor
        editTradeable = spec.tradeable
        editIllegal = spec.illegal
        editHeldItem = spec.heldItemSpec
        editHeldItemName = spec.heldItemSpec?.let { heldItemLabel(it) } ?: ""
        // The minimum perfect-IV count is only kept when neither IV list is set, because the
        // editor treats the two as exclusive.
        editMinIvs = if (spec.ivsMin == null && spec.ivs == null) spec.minPerfectIvs else 0
        editMoves = spec.moves
        // Min IVs take precedence over exact IVs for the text boxes, and negative values show as
        // blank.
        editIvText = (spec.ivsMin ?: spec.ivs)?.map { if (it < 0) "" else it.toString() } ?: List(6) { "" }
        // EVs of 0 or less show as blank.
        editEvText = spec.evs?.map { if (it <= 0) "" else it.toString() } ?: List(6) { "" }
        editFriendshipText = spec.friendship?.toString() ?: ""
        editOriginalTrainerText = spec.originalTrainer ?: ""
        editLevelText = spec.level?.toString() ?: ""
        editDmaxText = spec.dmaxLevel.toString()
        editHeldVisible = spec.heldItemVisible
        editMarks = spec.marks
        val species = ResourceLocation.tryParse(spec.species)?.let { PokemonSpecies.getByIdentifier(it) }
        editSpecies = species
        // The stored species is the only candidate, so the arrows stay hidden.
        editSpeciesCandidates = listOfNotNull(species)
        editSpeciesIndex = 0
        requestSpeciesMoves(species)
        // 特性或任一招式不在该物种的合法池内时，视为自由选择
        run {
            // An ability or any move outside the legal pool turns free pick on, so the normalizers
            // below do not wipe them. Moves are only checked once the species' move table is
            // cached.
            val poolAbilities = legalAbilities().map { it.template.name }
            val poolMoves = if (moveTableReady(species)) legalMoveIds() else null
            editFreePick = if (!spec.ability.isNullOrEmpty() && spec.ability !in poolAbilities) true
            else poolMoves != null && MoveText.slotIds(spec.moves).any { it.isNotEmpty() && it !in poolMoves }
        }
        // The normalizers run after free pick is known; they bring gender, gmax, aspects, ability
        // and moves into line with what the species allows.
        normalizeGender()
        normalizeGmax()
        normalizeAspects()
        normalizeAbility()
        normalizeMoves()
        // Writes the species into an existing field; during a fresh build the field is created
        // later from editSpecies.
        editSpeciesField?.value = species?.resourceIdentifier?.toString() ?: spec.species
        refreshEditPreview()
    }

    private fun failSubmit(key: String) {
        playFailSound()
        val msg = Component.translatable("cobblemarket.points.store.hint.$key")
        editHintMsg = msg
        // The hint shows under the dialog for 5 s and is also printed to chat in red.
        editHintUntil = System.currentTimeMillis() + 5000L
        minecraft?.player?.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), false)
    }

    // cooldown (hours) ← the edit field; blank = 0, and null (cooldown offered but not a valid
    // 0–8760 hour count) blocks the save like a bad price does.
    private fun editCooldownHours(): Int? {
        // Returns 0 when there is no cooldown column and 0 for a blank box. Example: "12" gives
        // 12, while "9000" gives null.
        if (!slotCooldownShown()) return 0
        val trimmed = editCooldownField?.value?.trim().orEmpty()
        if (trimmed.isEmpty()) return 0
        val hours = trimmed.toIntOrNull() ?: return null
        return hours.takeIf { it in 0..8760 }
    }

    // Assembles the entry from the edit fields, or null when it can't be built (Pokémon with no
    // species / item with no item id).
    private fun buildShopEntry(): ShopEntry? {
        // In the claim shop the price comes from editPriceText (blank = 0).
        val price = if (isClaimShop()) editPriceText.trim().toLongOrNull() ?: 0L
            else editPriceField?.value?.trim()?.toLongOrNull() ?: return null
        // Negative prices are rejected.
        if (price < 0) return null
        // Blank stock is "unlimited" (-1) by default — except the claim shop, where it's 0.
        val stockText = editStockField?.value?.trim().orEmpty()
        // Example: blank stock gives -1 in a normal shop and 0 in a claim shop; "5" gives 5;
        // unparseable text makes the whole entry null.
        val stock = when {
            stockText.isEmpty() -> if (isClaimShop()) 0 else -1
            else -> stockText.toIntOrNull() ?: return null
        }
        // An invalid cooldown also makes the entry null.
        val cooldown = editCooldownHours() ?: return null
        return if (isPokemonSlot()) {
            val spec = buildPokemonSpec() ?: return null
            ShopEntry(kind = "pokemon", price = price, stock = stock, pokemon = spec, cooldownHours = cooldown)
        } else {
            // Items need an id, but their components may be null.
            if (editItemId.isEmpty()) return null
            ShopEntry(kind = "item", price = price, stock = stock,
                item = ShopItemSpec(itemId = editItemId, componentsSpec = editItemComponents),
                cooldownHours = cooldown)
        }
    }

    // Save & close: build the entry and send it to the server.
    private fun submitEdit() {
        // A missing or negative price only blocks the regular shop (free listings are allowed in the
        // claim shop).
        if (!isClaimShop()) {
            val price = editPriceField?.value?.trim()?.toLongOrNull()
            if (price == null || price < 0L) {
                failSubmit("price_required"); return
            }
        }
        // A shown per-player cooldown must be left blank (= 0) or a whole number of hours.
        if (slotCooldownShown() && editCooldownHours() == null) {
            failSubmit("cooldown_invalid"); return
        }
        val entry = buildShopEntry() ?: run {
            failSubmit(if (isPokemonSlot()) "species_required" else "item_required"); return
        }
        // Saves to the slot being edited; the server's reply refreshes the cache.
        SavePointMarketEntryPayload(editSlot, entry, shopId).sendToServer()
        // Closes with the shrink animation.
        closeEditDialog()
    }

    // Assembles the Pokémon variant from the edit fields (null if no species is chosen and there is
    // no base spec).
    private fun buildPokemonSpec(): ShopPokemonSpec? {
        // Starting from the base entry's spec keeps any fields the editor does not expose.
        val base = editSpecBase?.pokemon
        // The species falls back to the base spec's raw id when the typed name matched nothing.
        val speciesId = editSpecies?.resourceIdentifier?.toString() ?: base?.species ?: return null
        // Shiny chance % → the 0..1 fraction. At 100% the shiny aspect is pinned and the chance
        // becomes 0; below that the chance is kept.
        val shinyChance = editShinyText.trim().toFloatOrNull()?.coerceIn(0f, 100f)?.let { it / 100f } ?: 0f
        // Keep the non-shiny edit aspects.
        val specAspects = editAspects.filter { it != "shiny" }.toMutableList()
        // Example: "100" adds shiny and saves chance 0; "5" saves chance 0.05 with no shiny
        // aspect; text above 100 is clamped to 100.
        if (shinyChance >= 1f) specAspects.add("shiny")
        val spec = base ?: ShopPokemonSpec(species = speciesId)
        // Flatten the exact-IV fields; any value ≥ 0 builds the exact-IV set,
        // all blank/-1 leaves ivs null.
        val ivList = editIvText.map { it.trim().toIntOrNull()?.coerceIn(0, 31) ?: -1 }
        // Example: ["31", "", "", "", "", ""] gives [31, -1, -1, -1, -1, -1], and all blank gives
        // null.
        val ivs = if (ivList.any { it >= 0 }) ivList else null
        // Flatten the EV fields; all 0 leaves evs null.
        val evList = editEvText.map { it.trim().toIntOrNull()?.coerceIn(0, 252) ?: 0 }
        // EV values are clamped to 0..252; if every value is 0, the result is null.
        val evs = if (evList.any { it > 0 }) evList else null
        return spec.copy(
            species = speciesId,
            aspects = specAspects,
            nature = editNature.ifEmpty { null },
            shinyChance = if (shinyChance >= 1f) 0f else shinyChance,
            level = editLevelField?.value?.trim()?.toIntOrNull(),
            gender = GENDER_VALUES.getOrNull(editGender)?.takeIf { it.isNotEmpty() },
            heldItemSpec = editHeldItem,
            minPerfectIvs = if (ivs != null) 0 else editMinIvs, ivs = ivs, evs = evs,
            ability = editAbility.ifEmpty { null }, alpha = editAlpha, gmaxFactor = editGmax,
            teraType = editTera.ifEmpty { null }, dmaxLevel = editDmaxField?.value?.trim()?.toIntOrNull() ?: 0,
            ball = editBall.ifEmpty { "cobblemon:poke_ball" },
            heldItemVisible = editHeldVisible,
            tradeable = editTradeable,
            scale = sizeScale(),
            friendship = editFriendshipText.trim().toIntOrNull()?.coerceIn(0, 255),
            marks = effectiveMarks(), moves = editMoves, illegal = editIllegal,
            originalTrainer = editOriginalTrainerText.trim().ifEmpty { null },
        )
    }

    // The edit's rendered size scale for the chosen tier — the midpoint of that
    // PokemonSizeCategory's band (so the Pokémon actually scales to the tier). null = normal size.
    private fun sizeScale(): Float? {
        val tier = PokemonSizeCategory.entries.getOrNull(editSize - 1) ?: return null // 0=normal, 1..=tiers
        val min = ServerSettings.pokemonIntrinsicSizeMin
        val max = ServerSettings.pokemonIntrinsicSizeMax
        // Each size tier covers an equal band between the server's intrinsic size limits, and the
        // middle of the band is saved. Example: with limits 0.5 and 1.5 and five tiers, ordinal 0
        // gives 0.6.
        val bandWidth = (max - min) / PokemonSizeCategory.entries.size
        return min + bandWidth * (tier.ordinal + 0.5f)
    }

    // Picker tier for a Pokémon's saved scale (0 = normal / no scale). The inverse of sizeScale().
    private fun sizeIndexOf(scale: Float?): Int =
        scale?.let { PokemonSizeCategory.fromScale(it).ordinal + 1 } ?: 0

    // Human-readable label for a held-item snbt: the item's display name, or its id when the item
    // is unknown. Empty string when the snbt can't be parsed.
    private fun heldItemLabel(snbt: String): String {
        // Any parse failure, including malformed SNBT, gives an empty label.
        return try {
            val tag = TagParser.parseTag(snbt)
            val id = tag.getString("id")
            val item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id)).orElse(null)
            // Unknown items fall back to their id.
            item?.descriptionId?.let { Component.translatable(it).string } ?: id
        } catch (t: Throwable) {
            ""
        }
    }

    private fun buildPokemonFields(x: Int, y: Int) {
        val specW = editSpeciesFieldW()

        editSpeciesField = EditBox(font, x + 10, y + 24, specW, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.points.store.species_hint"))
            setResponder { text ->
                if (editSpeciesSyncing) return@setResponder
                editSpeciesText = text
                updateEditSpecies(text)
            }
            // Keep the responder quiet while the stored text is restored
            editSpeciesSyncing = true
            // Restores the typed text, or else the chosen species, or else the base spec's species
            // id.
            val fallbackSpecies = editSpecies?.resourceIdentifier?.toString()
                ?: editSpecBase?.pokemon?.species ?: ""
            value = editSpeciesText.ifEmpty { fallbackSpecies }
            editSpeciesSyncing = false
        }
        addWidget(editSpeciesField!!)
        addRenderableWidget(editSpeciesField!!)

        val clearX = editClearX()
        editSpeciesClear = NineSliceButton(
            x = clearX, y = y + 24, width = 18, height = 16,
            message = Component.translatable("cobblemarket.points.store.species_clear"),
            onPress = { clearEditSpecies() },
            tooltip = Component.translatable("cobblemarket.gui.species_clear"),
        )
        addRenderableWidget(editSpeciesClear!!)

        val prevX = editArrowX()
        editSpeciesPrev = NineSliceButton(
            x = prevX, y = y + 24, width = 18, height = 16,
            message = Component.literal(""),
            onPress = { cycleEditSpecies(-1) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.species_prev"),
        )
        val nextX = editArrow2X()
        editSpeciesNext = NineSliceButton(
            x = nextX, y = y + 24, width = 18, height = 16,
            message = Component.literal(""),
            onPress = { cycleEditSpecies(1) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.species_next"),
        )
        addRenderableWidget(editSpeciesPrev!!)
        addRenderableWidget(editSpeciesNext!!)

        // The lists are rebuilt every time the dialog is built; the texts themselves live in
        // editIvText and editEvText.
        editIvFields.clear()
        editEvFields.clear()
        // Builds widgets for every field key plus the six IV, six EV and four move keys. Text
        // fields, the three special buttons and the generic field buttons each get their own
        // branch.
        val numberStrategy = editFieldOrder() +
                (0 until 6).map { "iv$it" } + (0 until 6).map { "ev$it" } +
                (0 until 4).map { "skill$it" }
        for (key in numberStrategy) {
            when {

                key == "shiny_chance" -> {
                    editShinyField = newEditField(key)
                    editShinyField?.apply {
                        // Digits and dots, up to 6 characters; the value is read with
                        // toFloatOrNull when saved.
                        setFilter { s -> s.length <= 6 && s.all { it.isDigit() || it == '.' } }
                        setHint(Component.literal("%"))
                        setResponder { v -> editShinyText = v; refreshEditPreview(); refreshEditLabels() }
                        value = editShinyText
                    }
                }
                key == "level" -> {
                    editLevelField = newEditField(key).apply {
                        // Empty text is allowed while typing; otherwise the value must be 1..100.
                        setFilter(intInputIn(1..100))
                        setHint(Component.translatable("cobblemarket.points.store.field.level_hint"))
                        setResponder { v -> editLevelText = v }
                        value = editLevelText.ifEmpty { editSpecBase?.pokemon?.level?.toString() ?: "" }
                    }
                }
                key == "dmax" -> {
                    editDmaxField = newEditField(key).apply {
                        setFilter(intInputIn(0..10))
                        setHint(Component.translatable("cobblemarket.points.store.field.dmax_hint"))
                        setResponder { v -> editDmaxText = v }
                        value = editDmaxText.ifEmpty { editSpecBase?.pokemon?.dmaxLevel?.toString() ?: "" }
                    }
                }
                key == "friendship" -> {
                    editFriendshipField = newEditField(key).apply {
                        setFilter(intInputIn(0..255))
                        setHint(Component.translatable("cobblemarket.points.store.field.friendship_hint"))
                        setResponder { v -> editFriendshipText = v }
                        value = editFriendshipText
                    }
                }
                key == "ot" -> {
                    val otPlaceholder = Component.translatable("cobblemarket.points.store.field.ot_hint")
                    editOriginalTrainerField = newEditField(key).apply {
                        setFilter { s -> s.length <= 16 && '§' !in s }
                        setHint(if (font.width(otPlaceholder) <= editFieldW(key)) otPlaceholder
                                else Component.translatable("cobblemarket.points.store.field.ot_hint_short"))
                        setResponder { v -> editOriginalTrainerText = v }
                        value = editOriginalTrainerText
                    }
                }
                key.startsWith("iv") -> {
                    val i = key.removePrefix("iv").toInt()
                    val f = newEditField(key).apply {
                        setFilter(intInputIn(0..31))
                        setHint(Component.translatable("cobblemarket.points.store.iv_hint", STAT_LABELS[i]))
                        setResponder { v ->
                            editIvText = editIvText.toMutableList().also { it[i] = v }
                            // Typing an IV dims the min-IV button, since the two are exclusive.
                            editButtons["min_ivs"]?.setDimmed(hasIvInput())
                        }
                        value = editIvText.getOrElse(i) { "" }
                    }
                    editIvFields += f
                }
                key.startsWith("ev") -> {
                    val i = key.removePrefix("ev").toInt()
                    val f = newEditField(key).apply {
                        // The EV total across all stats stays within 510
                        setFilter(intInputIn(0..252) { v ->
                            editEvText.withIndex().sumOf { (j, t) -> if (j == i) 0 else t.trim().toIntOrNull() ?: 0 } + v <= 510
                        })
                        // The full hint is used only when it fits the input width.
                        val evFull = Component.translatable("cobblemarket.points.store.ev_hint", STAT_LABELS[i])
                        setHint(if (font.width(evFull) <= editFieldW(key)) evFull
                                else Component.translatable("cobblemarket.points.store.ev_hint_short", STAT_LABELS[i]))
                        setResponder { v -> editEvText = editEvText.toMutableList().also { it[i] = v } }
                        value = editEvText.getOrElse(i) { "" }
                    }
                    editEvFields += f
                }
                // The held-item and ball buttons show an item icon, set by refreshEditLabels.
                key == "held" || key == "ball" -> {
                    val col = editColOf(key); val row = editRowOf(key)
                    val cx = editColX(col); val ry = editRowY(row); val fieldW = editColW()
                    val button = NineSliceButton(
                        x = cx, y = ry, width = fieldW, height = 16,
                        message = Component.literal(""),
                        onPress = { onFieldClick(key) },
                    )
                    editButtons[key] = button
                    addRenderableWidget(button)
                }
                // Alpha shows its badge icon at half scale from a 37×16 texture.
                key == "alpha" -> {
                    val col = editColOf(key); val row = editRowOf(key)
                    val cx = editColX(col); val ry = editRowY(row); val fieldW = editColW()
                    val button = NineSliceButton(
                        x = cx, y = ry, width = fieldW, height = 16,
                        message = Component.literal(""),
                        onPress = { onFieldClick(key) },
                        iconTexW = 37, iconTexH = 16, iconScale = 0.5f
                    )
                    editButtons[key] = button
                    addRenderableWidget(button)
                }
                // Gender shows 6×8 icons at 1.5 scale.
                key == "gender" -> {
                    val col = editColOf(key); val row = editRowOf(key)
                    val cx = editColX(col); val ry = editRowY(row); val fieldW = editColW()
                    val button = NineSliceButton(
                        x = cx, y = ry, width = fieldW, height = 16,
                        message = Component.literal(""),
                        onPress = { onFieldClick(key) },
                        iconTexW = 6, iconTexH = 8, iconScale = 1.5f
                    )
                    editButtons[key] = button
                    addRenderableWidget(button)
                }
                else -> { editFieldButton(key) { onFieldClick(key) } }
            }
        }
    }

    private fun setEditItem(
        id: String,
        name: String,
        components: CompoundTag?,
    ) {
        editItemId = id
        editItemName = name
        editItemComponents = components
        // The preview stack needs a world's registries; with no level loaded it stays null.
        editItemPreviewStack = if (id.isEmpty()) null else rebuildItemStack(ShopItemSpec(id, components))
    }

    // Leaves 16 px plus 4 px on the left for the pick-held button.
    private fun editItemSearchX(): Int = editDialogX() + 10 + 16 + 4

    private fun editItemSearchW(): Int = editSpeciesFieldRightX() - editItemSearchX()

    private fun buildItemFields(y: Int) {
        val searchY = y + 24
        val field = EditBox(font, editItemSearchX(), searchY, editItemSearchW(), 16, Component.literal(""))
        field.setHint(Component.translatable("cobblemarket.gui.search"))
        field.setMaxLength(48)
        field.setResponder { text ->
            if (editItemSearchSyncing) return@setResponder
            editItemSearchText = text
            updateItemSearch(text)
        }
        // The syncing flag stops the responder from opening an item list while the old text is
        // restored.
        editItemSearchSyncing = true
        // An empty search shows the current item's name instead.
        field.value = editItemSearchText.ifEmpty { editItemName }
        editItemSearchSyncing = false
        editItemSearchField = field
        addWidget(field)
        addRenderableWidget(field)
        val held =
            NineSliceButton(
                editDialogX() + 10,
                searchY,
                16,
                16,
                Component.literal(""),
                { pickHeldItemAsShopEntry() },
                iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/cursor/hand.png"),
                iconTexW = 48,
                iconTexH = 48,
                iconScale = 0.25f,
                tooltip = Component.translatable("cobblemarket.points.store.pick_held"),
            )
        editItemHeldButton = held
        addRenderableWidget(held)
    }

    private fun updateItemSearch(text: String) {
        // An empty query closes the item list; any other query opens or refilters it, without
        // rebuilding its search box.
        val q = text.trim()
        if (q.isEmpty()) {
            if (optionListKind == "item") closeOptionList()
            return
        }
        val wasOpen = optionListKind == "item"
        optionListKind = "item"
        // Item lists are single-select: picking one sets the item and closes the list.
        optionListMultiSelect = false
        optionSearchText = q
        applyOptionFilter()
        if (!wasOpen) buildOptionSearchField()
        rebuildOptionList()
    }

    private fun editFieldButton(
        key: String,
        onClick: () -> Unit,
    ) {
        val btn =
            NineSliceButton(
                fieldButtonX(key),
                editRowY(editRowOf(key)),
                fieldButtonW(key),
                16,
                Component.literal(""),
                { onClick() },
            )
        editButtons[key] = btn
        addRenderableWidget(btn)
    }

    private fun levelLabelW(): Int = font.width(Component.translatable("cobblemarket.gui.lv"))

    // Labels are dropped (width 0) when they would leave the field too narrow.
    private fun friendshipLabelW(): Int {
        // Example: an 82 px column with a 40 px caption leaves 42 ≥ 20, so the caption shows; a 70
        // px caption would leave 12 and is dropped.
        val w = font.width(Component.translatable("cobblemarket.points.store.field.friendship_label"))
        return if (editColW() - w >= 20) w else 0
    }

    private fun showFriendshipLabel(): Boolean = friendshipLabelW() > 0

    private fun otLabelW(): Int {
        val w = font.width(Component.translatable("cobblemarket.points.store.field.ot_label"))
        return if (editColW() - w >= 24) w else 0
    }

    private fun dmaxLabelW(): Int {
        val w = font.width(Component.translatable("cobblemarket.points.store.field.dmax_label"))
        return if (editColW() - w >= 20) w else 0
    }

    // The label width becomes the input's left inset; keys without labels start at the column
    // edge.
    private fun editFieldInsetX(key: String): Int =
        when (key) {
            "friendship" -> friendshipLabelW()
            "ot" -> otLabelW()
            "dmax" -> dmaxLabelW()
            "level" -> levelLabelW()
            else -> 0
        }

    private fun editFieldW(key: String): Int = editColW() - editFieldInsetX(key)

    // Empty text is accepted so the user can clear a box; any other text must parse, fall in the
    // range and pass the extra check.
    private fun intInputIn(
        range: IntRange,
        extraOk: (Int) -> Boolean = { true },
    ): (String) -> Boolean =
        { s -> s.isEmpty() || s.toIntOrNull()?.let { it in range && extraOk(it) } == true }

    private fun evSumExcept(except: Int): Int =
        editEvText
            .filterIndexed { idx, _ -> idx != except }
            .sumOf { it.trim().toIntOrNull() ?: 0 }

    // Placed at the field's grid position with its label inset; callers attach the filter, hint
    // and responder.
    private fun newEditField(key: String): EditBox {
        val f =
            EditBox(
                font,
                editColX(editColOf(key)) + editFieldInsetX(key),
                editRowY(editRowOf(key)),
                editFieldW(key),
                16,
                Component.literal(""),
            )
        addWidget(f)
        addRenderableWidget(f)
        return f
    }

    // Toggles change the draft and refresh the labels directly; list-backed fields open an option
    // list; skill keys open the move list for their slot.
    private fun onFieldClick(key: String) {
        when (key) {
            "held_visible" -> {
                editHeldVisible = !editHeldVisible
                refreshEditPreview()
                refreshEditLabels()
            }
            "gender" -> cycleGender()
            "ability" -> openOptionList("ability")
            "nature" -> openOptionList("nature")
            "feature" -> openOptionList("feature")
            "ball" -> openOptionList("ball")
            "form" -> openOptionList("form")
            "gmax" -> cycleGmax()
            "held" -> openOptionList("carry")
            "size" -> cycleSize()
            "tera" -> openOptionList("tera")
            "alpha" -> {
                editAlpha = !editAlpha
                refreshEditLabels()
            }
            "marks" -> openOptionList("marks")
            "shiny" -> cycleShiny()
            "tradeable" -> {
                editTradeable = !editTradeable
                refreshEditLabels()
            }
            "min_ivs" -> cycleMinIvs()
            else -> key.removePrefix("skill").toIntOrNull()?.let { openOptionList("skill$it") }
        }
    }

    private fun updateEditSpecies(text: String) {
        // Every typed change re-matches and selects the first candidate, which resets gender,
        // gmax, aspects, ability and moves to what that species allows.
        editSpeciesCandidates = SpeciesText.candidatesByNameOrId(text)
        editSpeciesIndex = 0
        applyEditSpecies(editSpeciesCandidates.firstOrNull())
        updateEditSpeciesArrows()
    }

    private fun clearEditSpecies() {
        editSpeciesField?.value = ""
    }

    private fun cycleEditSpecies(delta: Int) {
        if (editSpeciesCandidates.size <= 1) return
        // Wraps in both directions. Example: with 3 candidates, index 0 and a delta of -1 give 2.
        editSpeciesIndex = (editSpeciesIndex + delta + editSpeciesCandidates.size) % editSpeciesCandidates.size
        applyEditSpecies(editSpeciesCandidates[editSpeciesIndex])
        updateEditSpeciesArrows()
        // The new species' cry plays 400 ms later.
        editCryAt = System.currentTimeMillis() + 400L
    }

    private fun updateEditSpeciesArrows() {
        // The arrows show only when there are several candidates and no overlay is open.
        val multi = editSpeciesCandidates.size > 1 && optionListKind == null && !snapshotDialog
        editSpeciesPrev?.visible = multi
        editSpeciesNext?.visible = multi
    }

    private fun applyEditSpecies(species: Species?) {
        editSpecies = species
        // The move table is requested first, so moves can be validated once it arrives; the
        // normalizers then clear values the new species cannot have.
        requestSpeciesMoves(species)
        normalizeGender()
        normalizeGmax()
        normalizeAspects()
        normalizeAbility()
        normalizeMoves()
        refreshEditPreview()
        refreshEditLabels()
    }

    private fun refreshEditPreview() {
        val species =
            editSpecies ?: run {
                editPreview = null
                return
            }
        // The preview aspects are the picked aspects plus shiny at 100%, alpha, and the chosen
        // gender; a random gender adds neither gender aspect.
        val aspects = editAspects.toMutableSet()
        if (isShinyAlways()) aspects.add("shiny")
        if (editAlpha) aspects.add("alpha")
        when (GENDER_VALUES.getOrNull(editGender) ?: "") {
            "MALE" -> {
                aspects.remove("female")
                aspects.add("male")
            }
            "FEMALE" -> {
                aspects.remove("male")
                aspects.add("female")
            }
        }
        // A hidden held item is not drawn on the model.
        val stack = if (editHeldVisible) stackOfSpec(editHeldItem) else ItemStack.EMPTY
        editPreview = RenderablePokemon(species, aspects, stack)
    }

    private fun stackOfSpec(snbt: String?): ItemStack {
        val raw = snbt?.takeIf { it.isNotEmpty() } ?: return ItemStack.EMPTY
        // The id is read from the SNBT, and unparseable text gives an empty id.
        val id = runCatching { TagParser.parseTag(raw).getString("id") }.getOrDefault("")
        return heldIconStack(id, raw) ?: ItemStack.EMPTY
    }

    private fun cycleShiny() {
        val cur = editShinyText.trim()
        // Example: "5" moves to "10" and "100" wraps to ""; text not in the list has index -1 and
        // moves to "".
        val idx = SHINY_PRESETS.indexOfFirst { it == cur }
        val next = SHINY_PRESETS[(idx + 1).mod(SHINY_PRESETS.size)]
        editShinyText = next
        editShinyField?.value = next
        refreshEditPreview()
        refreshEditLabels()
    }

    private fun isShinyAlways(): Boolean = (editShinyText.trim().toFloatOrNull() ?: 0f) >= 100f

    // Whole numbers print without decimals. Example: 5.0 gives "5" and 2.5 gives "2.5".
    private fun formatChance(percent: Float): String =
        if (percent == percent.toInt().toFloat()) percent.toInt().toString() else percent.toString()

    // An empty gender value (unset) is only offered when the species has more than one gender.
    private fun availableGenderIndices(): List<Int> {
        // Without a species every value is offered, and unset is only offered when the species has
        // more than one possible gender. Example: a male-only species offers just MALE.
        val possible = editSpecies?.possibleGenders ?: return GENDER_VALUES.indices.toList()
        return GENDER_VALUES.indices.filter { idx ->
            val name = GENDER_VALUES[idx]
            if (name.isEmpty()) possible.size > 1 else possible.any { it.name == name }
        }
    }

    // An unknown species counts as able to gmax.
    private fun speciesCanGmax(): Boolean = editSpecies?.canGmax() ?: true

    private fun normalizeGmax() {
        if (!speciesCanGmax()) editGmax = false
    }

    private fun cycleGmax() {
        if (!speciesCanGmax()) return
        editGmax = !editGmax
        refreshEditLabels()
    }

    private fun normalizeGender() {
        val options = availableGenderIndices()
        // An empty option list leaves the gender as it is.
        if (options.isNotEmpty() && editGender !in options) {
            editGender = options.first()
        }
    }

    private fun normalizeAspects() {
        // Without feature data, the split below would treat feature aspects as form aspects and
        // could drop them, so it waits.
        if (editAspects.isEmpty()) return
        if (!PointMarketCache.featureAspectsLoaded) return // 特征数据未到齐时别擦掉形态
        val variant = featureGroupsOf(editSpecies).flatMap { it.aspects }.toSet()
        val variantPick = editAspects.filter { it in variant }
        // Aspects outside every feature group are taken as the form and kept only if they exactly
        // match one selectable form's aspect set. Example: {a} with selectable forms {a} and {b,
        // c} is kept, while {a, b} is dropped.
        val formChosen = editAspects.filterNot { it in variant }
        val formOk = formChosen.isEmpty() || SpeciesText.selectableForms(editSpecies).any {
            it.aspects.isNotEmpty() && it.aspects.toSet() == formChosen.toSet()
        }
        editAspects = (if (formOk) formChosen else emptyList()) + variantPick
    }

    private fun normalizeAbility() {
        // Free pick allows any ability, and an empty ability means random, so neither case is
        // checked.
        if (editFreePick) return
        if (editAbility.isEmpty()) return
        val allowed = legalAbilities().map { it.template.name }
        if (editAbility !in allowed) editAbility = ""
    }

    private fun normalizeMoves() {
        if (editFreePick) return // 自由选技时不校验
        if (!moveTableReady(editSpecies)) return // 技能表未到齐时不校验
        val slots = MoveText.slotIds(editMoves)
        if (slots.all { it.isEmpty() }) return
        val allowed = legalMoveIds()
        // Illegal moves are blanked in place, and the other slots keep their positions.
        val fixed = slots.map { if (it.isNotEmpty() && it !in allowed) "" else it }
        if (fixed != slots) editMoves = MoveText.encode(fixed)
    }

    /** 自由选技开关：关时重校能力/技能，别把旧选择留一个当前合法池里没有的值。 */
    private fun toggleFreePick() {
        editFreePick = !editFreePick
        if (editFreePick) {
            editIllegal = true // 未确认合法→自动按非法挂牌
        } else {
            editIllegal = false // 回合法→自动取消非法标记
            normalizeAbility()
            normalizeMoves()
        }
        refreshEditLabels()
    }

    /** 非法开关：开→关时若处于自由选技，回退到仅合法（等价于取消自由选技）。 */
    private fun toggleIllegal() {
        // Turning illegal off while free pick is on goes through toggleFreePick, which clears both
        // and revalidates.
        if (editIllegal && editFreePick) {
            toggleFreePick()
            return
        }
        editIllegal = !editIllegal
        refreshEditLabels()
    }

    /** 性别循环；只有一种可选时不变。 */
    private fun cycleGender() {
        val avail = availableGenderIndices()
        if (avail.size <= 1) return
        val cur = avail.indexOf(editGender)
        // Example: with options [0, 1, 2] and current 2 the result is 0; a current value not among
        // the options starts at the first one.
        editGender = avail[(if (cur < 0) 0 else cur + 1) % avail.size]
        refreshEditPreview()
        refreshEditLabels()
    }

    /** 体型循环；0 = 随机，其余对应各档。 */
    private fun cycleSize() {
        // Index 0 is unset and 1..n are the size tiers, so there are n + 1 states.
        val n = PokemonSizeCategory.entries.size + 1
        editSize = (editSize + 1) % n
        refreshEditLabels()
    }

    // IV 输入与「保底词条」互斥：填了指定 IV 不抽档；设了保底词条数则锁住 IV 框
    private fun hasIvInput(): Boolean = editIvText.any { it.isNotBlank() }
    private fun ivInputsLocked(): Boolean = editMinIvs > 0
    private fun applyIvInputLock() {
        val locked = ivInputsLocked()
        editIvFields.forEach { f ->
            f.active = !locked
            // A focused IV box loses focus when it becomes locked.
            if (locked && focused == f) setFocused(null)
        }
    }

    private fun cycleMinIvs() {
        if (hasIvInput()) return // 已填指定 IV，不允许起保底词条
        // Cycles from 0 to 6 perfect IVs, then back to any.
        editMinIvs = (editMinIvs + 1) % 7
        refreshEditLabels()
    }
    private fun openOptionList(kind: String) {
        // Move lists reset the source filter and request the species' move table.
        if (kind.startsWith("skill")) {
            moveSourceFilter = null
            requestSpeciesMoves(editSpecies) // 请求该物种的技能表
        }
        val items = buildOptionItems(kind)
        // Nature, ability and tera lists start with a random entry that carries the empty value.
        val withRandom = if (kind == "nature" || kind == "ability" || kind == "tera") {
            listOf(OptionItem("", Component.translatable("cobblemarket.points.store.value.random").string)) + items
        } else {
            items
        }
        optionListAll = withRandom
        // Carry and item lists start empty and fill from the search, so they open even with no
        // items.
        if (optionListAll.isEmpty() && kind != "carry" && kind != "item") {
            playFailSound(); return // 无可选项；carry/item 按搜索动态生成
        }
        optionListKind = kind
        // Marks and features are multi-select; every other list closes after a pick.
        optionListMultiSelect = kind == "marks" || kind == "feature"
        optionSearchText = ""
        applyOptionFilter()
        buildOptionSearchField()
        rebuildOptionList()
    }

    private fun closeOptionList() {
        // Removes every overlay widget and restores the form's widgets and labels.
        optionSearchField?.let { removeWidget(it) }
        optionSearchField = null
        optionSearchText = ""
        optionListAll = emptyList()
        optionListItems = emptyList()
        optionListKind = null
        optionListButtons.forEach { removeWidget(it) }
        optionListButtons.clear()
        optionListScroll = 0
        ScrollBar.shared.cancel()
        updateEditControlsVisibility()
        refreshEditLabels()
    }

    // —— 列表弹层：搜索过滤（由 searchField 回调驱动） ——

    private fun applyOptionFilter() {
        // Carry and item lists are rebuilt from the search text through the item candidate
        // resolver, instead of filtering a fixed list.
        if (optionListKind == "carry" || optionListKind == "item") {
            optionListAll = if (optionListKind == "item") buildItemCandidates(optionSearchText) else buildCarryItems(optionSearchText) // 按搜索动态生成
            optionListItems = optionListAll
            optionListScroll = 0; return
        }
        val q = optionSearchText.trim()
        // The move-source filter applies first, then the text search on labels; header rows are
        // dropped while searching.
        val srcFiltered = if (showMoveFilterRow() && moveSourceFilter != null) optionListAll.filter { it.sources.isEmpty() || moveSourceFilter in it.sources }
        else optionListAll
        optionListItems = if (q.isEmpty()) srcFiltered
        else srcFiltered.filter { !it.isHeader && it.label.contains(q, ignoreCase = true) }
        optionListScroll = 0
    }

    /** 仅技能槽位弹层显示来源筛选；"自由选技"开时整排隐藏。 */
    private fun showMoveFilterRow(): Boolean = optionListKind?.startsWith("skill") == true && !editFreePick

    private fun moveSourceLabel(src: String?): String {
        val k = "cobblemarket.points.store.movesrc.${src ?: "all"}"
        val s = Component.translatable(k).string
        // A missing translation returns its key, and in that case the raw source name is used
        // (empty for the all-sources chip).
        return if (s == k) (src ?: "") else s
    }

    /** 流式布局筛选胶囊：按 dX 排列，折断后续行；`null` = 全部来源（未受限）。 */
    private fun moveFilterChips(): List<Pair<String?, TooltipPlacement.Rect>> {
        val out = mutableListOf<Pair<String?, TooltipPlacement.Rect>>()
        val dX = editDialogX() + 10
        val maxX = dX + optionListW() // 列表面板内侧右边界
        var x = dX
        var y = editDialogY() + 46
        val h = 14
        for (src in listOf<String?>(null) + SpeciesText.MoveSources.ORDER) {
            val w = font.width(moveSourceLabel(src)) + 10
            if (x > dX && x + w > maxX) { // 不是首个、且塞不下 → 折到下一行
                x = dX; y += 18
            }
            out.add(src to TooltipPlacement.Rect(x, y, w, h))
            x += w + 4
        }
        return out
    }

    /** 筛选条占用高度（不显示时为 0）。 */
    private fun moveFilterRowHeight(): Int {
        if (!showMoveFilterRow()) return 0
        val chips = moveFilterChips()
        val bottom = chips.maxOf { it.second.y + it.second.h }
        // Height runs from the filter top to the bottom of the last chip line, plus 6 px. Example:
        // two lines give 18 + 14 + 6 = 38.
        return bottom - (editDialogY() + 46) + 6
    }

    private fun moveFilterBand(): TooltipPlacement.Rect =
        TooltipPlacement.Rect(editDialogX() + 10, editDialogY() + 46, optionListW(), moveFilterRowHeight())

    private fun clickMoveFilterChip(mouseX: Double, mouseY: Double): Boolean {
        if (!showMoveFilterRow()) return false
        // Picking any chip, including the all-sources chip, refilters and rebuilds the list.
        val (src, _) = moveFilterChips().firstOrNull { it.second.contains(mouseX.toInt(), mouseY.toInt()) } ?: return false
        playButtonClickSound()
        moveSourceFilter = src
        applyOptionFilter()
        rebuildOptionList()
        return true
    }

    private fun buildOptionSearchField() {
        if (optionListKind == "item") return // item 列表不建搜索框
        val dX = editDialogX() + 10
        val w = optionListW()
        val f = EditBox(font, dX, editDialogY() + 28, w, 16, Component.literal(""))
        f.setHint(Component.translatable("cobblemarket.gui.search"))
        f.setMaxLength(48)
        // Every keystroke refilters the list and rebuilds the visible rows.
        f.setResponder { optionSearchText = it; applyOptionFilter(); rebuildOptionList() }
        f.value = optionSearchText
        optionSearchField = f
        addWidget(f)
        addRenderableWidget(f)
    }

    /**
     * 找物品「拾取」：从主手物品取 id、名称和完整组件写入编辑槽。
     * 空手时播放失败音效。
     */
    private fun pickHeldItemAsShopEntry() {
        val mc = minecraft ?: return
        val player = mc.player ?: return
        val stack = player.mainHandItem
        if (stack.isEmpty) {
            playFailSound(); return
        }
        // The full component spec needs the world's registries, so nothing happens without a
        // level.
        val access = mc.level?.registryAccess() ?: return
        setEditItem(
            BuiltInRegistries.ITEM.getKey(stack.item).toString(),
            stack.hoverName.string,
            ItemRuleComponents.extractFullSpec(stack, access),
        )
        // Shows the picked item's name in the search box without starting a new search.
        setItemSearchText(editItemName)
        closeOptionList()
    }

    private fun setItemSearchText(text: String) {
        editItemSearchText = text
        val f = editItemSearchField ?: return
        // No change is needed when the text already matches, which also avoids a responder call.
        if (f.value == text) return
        editItemSearchSyncing = true
        f.value = text
        editItemSearchSyncing = false
    }

    private fun editDialogCovered(): Boolean = optionListKind != null || snapshotDialog
    private fun updateEditControlsVisibility() {
        // 覆盖层（列表/快照）打开时，编辑区提供的 EditBox/按钮整体隐藏
        val covered = editDialogCovered()
        editSpeciesField?.visible = !covered
        editPriceField?.visible = !covered
        editStockField?.visible = !covered
        editCooldownField?.visible = !covered
        for ((field, key) in scrollableFields()) {
            field?.visible = !covered && editRowVisible(editRowOf(key))
        }
        editConfirmButton?.visible = !covered
        editCancelButton?.visible = !covered
        editRemoveButton?.visible = !covered
        editSnapshotButton?.visible = !covered
        editGatedInfoButton?.visible = !covered
        editIllegalButton?.visible = !covered
        editFreePickButton?.visible = !covered
        editSpeciesClear?.visible = !covered
        for ((key, btn) in editButtons) btn.visible = !covered && editRowVisible(editRowOf(key))
        optionSearchField?.visible = optionListKind != null
        // These two stay visible while an option list covers the form, but not under the snapshot
        // dialog, and are also listed in `own` so the sweep below leaves them alone.
        editItemSearchField?.visible = !snapshotDialog; editItemHeldButton?.visible = !snapshotDialog
        updateEditSpeciesArrows()
        // Catch-all sweep: hides every dialog widget added after editWidgetBase that is not part
        // of the overlay, such as the species arrows.
        if (covered) {
            // 隐藏编辑控件中除覆盖层自身控件以外的全部控件
            val own = buildSet {
                optionSearchField?.let { add(it) }; editItemSearchField?.let { add(it) }
                editItemHeldButton?.let { add(it) }
                addAll(optionListButtons); snapshotNameField?.let { add(it) }
                addAll(snapshotButtons)
            }
            for (w in children().drop(editWidgetBase)
                .filterIsInstance<AbstractWidget>()
                .filter { it !in own }) w.visible = false
        }
    }

    // 选项列表子对话框底部按钮：多选时为清空/返回，否则仅返回
    private fun rebuildOptionList() {
        optionListButtons.forEach { removeWidget(it) }
        optionListButtons.clear(); optionClearButton = null
        val listOpen = optionListKind != null
        updateEditControlsVisibility()
        if (!listOpen) return
        // The bottom buttons sit 10 px above the dialog's bottom edge.
        val cy = editDialogY() + editDialogHeight() - 18 - 10
        val w = 80
        if (optionListMultiSelect) {
            // Clear and back are 80 px each with an 8 px gap, centered as a 168 px group.
            val total = 168; val l = editDialogX() + (editDialogW() - total) / 2
            val clear = NineSliceButton(l, cy, w, 18,
                Component.translatable("cobblemarket.points.store.clear"),
                { clearOptionSelection() }).also { optionClearButton = it }
            refreshOptionClearButton()
            optionListButtons += clear; addRenderableWidget(clear)
            val back = NineSliceButton(l + w + 8, cy, w, 18,
                Component.translatable("cobblemarket.gui.back"), { closeOptionList() })
            optionListButtons += back; addRenderableWidget(back)
        } else {
            val l = editDialogX() + (editDialogW() - w) / 2
            val back = NineSliceButton(l, cy, w, 18,
                Component.translatable("cobblemarket.gui.back"), { closeOptionList() })
            optionListButtons += back; addRenderableWidget(back)
        }
    }

    private fun clearOptionSelection() {
        // For features, clears the aspects of every feature group; for marks, clears the stored
        // marks. The alpha mark follows the alpha toggle and is not affected.
        if (optionListKind == "feature") {
            val formAspects = featureGroupsOf(editSpecies).flatMap { g -> g.aspects }.toSet()
            editAspects = editAspects.filterNot { it in formAspects }
            refreshEditPreview()
            refreshEditLabels()
        } else {
            editMarks = emptyList()
            refreshEditLabels()
        }
        refreshOptionClearButton()
    }

    // 列表区域几何（弹出层内）：宽度 = editPreviewX − editDialogX − 两侧边距，限制在 [0, 对话框内宽]
    private fun optionListTop() = 48 + moveFilterRowHeight()
    // Rows on a 20 px step between the list top and a point 36 px above the bottom, at least 1.
    private fun optionListRows() = ((editDialogHeight() - optionListTop() - 36) / 20).coerceAtLeast(1)
    private fun optionListW(): Int {
        // 上限 = 避开右侧预览列（editPreviewX）
        val full = editDialogW() - 20
        // The list stops at the preview column and is clamped to the dialog's inner width.
        return (editPreviewX() - editDialogX() - 20).coerceIn(0, full)
    }
    private fun optionRowRect(i: Int) =
        TooltipPlacement.Rect(editDialogX() + 10, editDialogY() + optionListTop() + i * 20, optionListW(), 18)

    private fun isOptionSelected(item: OptionItem): Boolean = when (optionListKind) {
        "feature" -> if (item.value.isEmpty()) {
            // A feature group's default row counts as selected when none of that group's aspects
            // is picked.
            val keys = featureGroupsOf(editSpecies).firstOrNull { it.key == item.groupKey }?.aspects ?: emptyList()
            keys.isEmpty() || keys.none { it in editAspects }   // 默认项 = 该组外观均未选中
        } else item.value in editAspects
        else -> if (optionListMultiSelect) {
            // The alpha mark row shows as selected from the alpha flag rather than from the marks
            // list.
            if (item.value == "cobblemon:mark_alpha") editAlpha else item.value in editMarks
        } else item.value == currentOptionValue()
    }

    private fun featureGroupsOf(species: com.cobblemon.mod.common.pokemon.Species?): List<FeatureCandidates> =
        PointMarketCache.featureAspects[species?.resourceIdentifier?.toString()] ?: emptyList()

    private fun modelAspectsOf(species: com.cobblemon.mod.common.pokemon.Species?): Set<String>? {
        val id = species?.resourceIdentifier ?: return null
        val key = id.toString()
        // A cached null is returned too; the key check tells it apart from a species never looked
        // up.
        if (key in modelAspectCache) return modelAspectCache[key]
        // Any failure while reading the model repository leaves null, which buildOptionItems
        // treats as allowing every aspect.
        val aspects = runCatching {
            val resolver = VaryingModelRepository.variations[id]
            resolver?.variations?.flatMap { it.aspects }?.toSet()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        modelAspectCache[key] = aspects
        return aspects
    }

    private fun featureButtonLabel(): String {
        // The feature button text joins the picked non-form aspects, using each one's first name
        // from the feature data or the raw aspect; it reads default when none is picked.
        val formKeys = SpeciesText.selectableForms(editSpecies).flatMap { it.aspects }.toSet()
        val groupKeys = featureGroupsOf(editSpecies).flatMap { g -> g.aspects.filter { it in editAspects && it !in formKeys } }
        return groupKeys.joinToString("/") { k ->
            val names = PointMarketCache.featureAspects.values.flatMap { it }
                .firstOrNull { k in it.aspects }?.names
            names?.values?.firstOrNull() ?: k
        }.ifEmpty { Component.translatable("cobblemarket.points.store.value.default").string }
    }

    private fun toggleFeatureAspect(item: OptionItem) {
        val group = featureGroupsOf(editSpecies).firstOrNull { it.key == item.groupKey } ?: return
        // A pick in a group replaces that group's earlier pick, and the group's unset row clears
        // it. Example: group {x, y} with x picked; clicking y leaves [y].
        editAspects = editAspects.filterNot { it in group.aspects } +
            if (item.value.isEmpty()) emptyList() else listOf(item.value)
        refreshEditPreview(); refreshEditLabels(); refreshOptionClearButton()
    }

    private fun toggleMultiOption(item: OptionItem) {
        if (optionListKind == "feature") { toggleFeatureAspect(item); return }
        // Alpha is set through its own toggle, so its mark is read-only here.
        if (item.value == "cobblemon:mark_alpha") return  // Alpha 标记不可切换
        editMarks = if (item.value in editMarks) editMarks - item.value else editMarks + item.value
        refreshEditLabels()
    }

    // The value that marks a row as selected in single-select lists; multi-select lists return
    // null and use their own rules in isOptionSelected.
    private fun currentOptionValue(): String? = when (optionListKind) {
        "nature" -> editNature
        "ball" -> editBall
        "ability" -> editAbility
        "tera" -> editTera
        "carry" -> editHeldItem ?: ""
        "form" -> pickedFormAspects().joinToString(",")
        "feature" -> null
        "marks" -> null
        else -> optionListKind?.removePrefix("skill")?.toIntOrNull()?.let { slot ->
            MoveText.slotIds(editMoves).getOrElse(slot) { "" }
        }
    }

    private fun selectOption(value: String) {
        // A single-select pick stores the value in the matching draft field, then closes the list.
        when (optionListKind) {
            "nature" -> editNature = value
            "ball" -> editBall = value
            "ability" -> editAbility = value
            "tera" -> editTera = value
            "form" -> {
                // A form pick replaces only the previous form aspects. The new form may change the
                // legal abilities and moves, so both are revalidated.
                editAspects = value.split(",").filter { it.isNotEmpty() } +
                    (editAspects - pickedFormAspects())
                normalizeAbility()
                normalizeMoves()
                refreshEditPreview()
            }
            "carry" -> {
                editHeldItem = value.ifEmpty { null }
                // The label is taken from the visible row that has this value.
                editHeldItemName = optionListItems.firstOrNull { it.value == value }?.label ?: ""
                refreshEditPreview()
            }
            "item" -> optionListItems.firstOrNull { it.value == value }?.let { option ->
                option.stack?.let { stack ->
                    minecraft?.level?.registryAccess()?.let { registries ->
                        setEditItem(
                            BuiltInRegistries.ITEM.getKey(stack.item).toString(),
                            option.label,
                            ItemRuleComponents.extractFullSpec(stack, registries)
                        )
                        setItemSearchText(editItemName) // 挑中候选：回填名进输入框
                    }
                }
            }
            else -> {
                optionListKind?.removePrefix("skill")?.toIntOrNull()?.let { slot ->
                    val ids = MoveText.slotIds(editMoves).toMutableList()
                    while (ids.size < 4) ids.add("")   // 补足 4 个槽位
                    ids[slot] = value
                    editMoves = MoveText.encode(ids)
                }
            }
        }
        closeOptionList()
    }

    /** 形态维度的分组标题：无翻译时退回键名 */
    private fun featureGroupLabel(key: String): String {
        // A missing translation returns its key, so the raw group key is shown.
        val k = "cobblemarket.feature.$key"
        val t = Component.translatable(k).string
        return if (t == k) key else t
    }

    /** 值标签 */
    private fun featureValueLabel(aspect: String): String = SpeciesText.featureValueLabel(aspect)

    /** 未钉死的标签：默认值为 random 时显示「随机」，否则显示「默认」 */
    private fun featureUnsetLabel(group: FeatureCandidates): String =
        if (group.default == "random") Component.translatable("cobblemarket.points.store.value.random").string
        else Component.translatable("cobblemarket.points.store.value.default").string

    private fun buildOptionItems(kind: String): List<OptionItem> {
        val s = editSpecies
        when (kind) {
            "ability" -> {
                // With free pick, every ability is listed, sorted by name; otherwise only the
                // picked form's abilities are listed, in their own order.
                return if (editFreePick) Abilities.all().map { a -> OptionItem(a.name, net.minecraft.network.chat.Component.translatable(a.displayName).string, null, null, null) }.sortedBy { it.label }
                else legalAbilities().map { a -> OptionItem(a.template.name, net.minecraft.network.chat.Component.translatable(a.template.displayName).string, null, null, null) }

            }
            "nature" -> {
                // Nature labels fall back to the nature's own display name when the key has no
                // translation.
                return Natures.all().map { n -> OptionItem(label = run { val key = "cobblemon.nature.${n.name.path}"; net.minecraft.network.chat.Component.translatable(key).string.let { if (it == key) n.displayName else it } }, value = n.name.toString()) }
            }
            "feature" -> {
                val groups = featureGroupsOf(s)
                // When model aspect data exists, only aspects a model can show are offered. Form
                // aspects are excluded, since the form list sets them.
                val modeled = modelAspectsOf(s)
                val fixedAspects = SpeciesText.selectableForms(s).flatMap { it.aspects }.toSet()
                val items = mutableListOf<OptionItem>()
                for (g in groups) {
                    val selectable = g.aspects.filter { (modeled == null || modeled.contains(it)) && it !in fixedAspects }
                    if (selectable.isEmpty()) continue
                    // Each group adds a header row, an unset row and its aspects; groups with
                    // nothing selectable are skipped.
                    items.add(OptionItem("", featureGroupLabel(g.key), null, null, null, g.key, true))
                    items.add(OptionItem("", featureUnsetLabel(g), null, null, null, g.key))
                    for (a in selectable) {
                        items.add(OptionItem(a, featureValueLabel(a), null, null, null, g.key))
                    }
                }
                return items
            }
            "ball" -> {
                return PokeBalls.all().map { b -> OptionItem(
                    b.name.toString(),
                    net.minecraft.network.chat.Component.translatable("item.${b.name.namespace}.${b.name.path}").string,
                    itemStackOf(b.name.toString()),
                    ItemNameText.rarityColoredNameById(b.name.toString()) ?: net.minecraft.network.chat.Component.translatable("item.${b.name.namespace}.${b.name.path}")
                ) }
            }
            "form" -> {
                val forms = SpeciesText.selectableFormAspects(s)
                val items = mutableListOf(OptionItem("", net.minecraft.network.chat.Component.translatable("cobblemarket.points.store.value.default").string))
                forms.forEach { (aspect, label) -> items.add(OptionItem(aspect, label)) }
                return items
            }
            "item" -> return emptyList()
            "tera" -> {
                return TeraTypes.toList().map { t ->
                    val label = t.displayName.string
                    OptionItem(
                        t.id.toString(),
                        label,
                        null,
                        net.minecraft.network.chat.Component.literal(label).withStyle { it.withColor(TypeTextColors.color(t.id.path)) }
                    )
                }
            }
            "carry" -> return emptyList()
            "marks" -> return Marks.all().map { m -> OptionItem(m.identifier.toString(), m.name.string, null, null, m.texture) }.sortedBy { it.label }
        }
        // Every other kind is a move-slot list: a None row followed by moves.
        val items = mutableListOf(OptionItem(
            "",
            net.minecraft.network.chat.Component.translatable("cobblemarket.points.store.value.none").string
        ))
        val cur = kind.removePrefix("skill").toIntOrNull()
        // Moves already in other slots are left out, so the same move cannot be picked twice.
        val taken = MoveText.slotIds(editMoves).filterIndexed { i, mv -> i != cur && mv.isNotEmpty() }.toSet()
        // Free pick offers every move, without source tags. Otherwise the moves come from the
        // picked form's buckets, each tagged with the buckets it appears in, and the source chips
        // filter on those tags.
        val pool: Map<String, Set<String>> = if (editFreePick) Moves.all().associate { m -> m.name to emptySet<String>() } else {
            val merged = LinkedHashMap<String, MutableSet<String>>()
            pickedMoveBuckets().forEach { (bucket, names) -> names.forEach { merged.getOrPut(it) { LinkedHashSet() }.add(bucket) } }
            merged
        }
        // Names unknown to the move registry are skipped, and the list is sorted by display label.
        val sorted = pool.entries.asSequence().filter { it.key !in taken }.mapNotNull { (name, buckets) -> Moves.getByName(name)?.let { OptionItem(name, it.displayName.string, null, MoveText.name(name), null, null, false, buckets) } }
            .sortedBy { it.label }
        items.addAll(sorted)
        return items
    }

    private fun buildCarryItems(query: String): List<OptionItem> {
        val q = query.trim()
        val none = OptionItem("", Component.translatable("cobblemarket.points.store.value.none").string)
        // With no query, only the None row is offered.
        if (q.isEmpty()) return listOf(none)
        val opts = mutableListOf(none)
        // At most 200 candidates are turned into stacks. Those that cannot be built or encoded are
        // skipped, and duplicates with the same SNBT are dropped.
        for (c in ItemCandidateResolver.resolve(q).take(200)) {
            val stack = carryStackOf(c) ?: continue
            val s = encodeStackSnbt(stack) ?: continue
            // 带上物品预览（图标+名称）
            opts.add(OptionItem(s, c.displayName, stack.copyWithCount(1), candidateLabelText(c, stack)))
        }
        return opts.distinctBy { it.value }
    }

    private fun buildItemCandidates(query: String): List<OptionItem> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return ItemCandidateResolver.resolve(q).take(200).mapNotNull { c ->
            val stack = carryStackOf(c) ?: return@mapNotNull null
            val s = encodeStackSnbt(stack) ?: return@mapNotNull null
            OptionItem(s, c.displayName, stack.copyWithCount(1), candidateLabelText(c, stack))
        }.distinctBy { it.value }
    }

    /** 候选行标签：与 stack 的稀有度着色名一致时直接用它，否则用 displayName 按稀有度上色。 */
    private fun candidateLabelText(c: ItemCandidate, stack: ItemStack): Component {
        val stackName = ItemNameText.rarityColoredName(stack)
        if (stackName != null && stackName.string == c.displayName) return stackName
        return Component.literal(c.displayName).withStyle { it.withColor(ItemNameText.rarityColor(stack)) }
    }

    private fun carryStackOf(c: ItemCandidate): ItemStack? = runCatching {
        // Candidates with components are parsed from a full id/count/components tag, which needs
        // the world's registries; plain ids go through the item registry.
        if (c.componentsSpec != null) {
            val access = minecraft?.level?.registryAccess() ?: return null
            // 用 id/count/components 组装标签后解析
            val tag = CompoundTag().apply {
                putString("id", c.itemId)
                putInt("count", 1)
                put("components", c.componentsSpec)
            }
            ItemStack.parseOptional(access, tag)
        } else {
            val location = ResourceLocation.tryParse(c.itemId)
            val item = location?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }
            item?.let { ItemStack(it) }
        }
    }.getOrNull()

    private fun itemStackOf(itemId: String): ItemStack? = runCatching {
        val location = ResourceLocation.tryParse(itemId)
        val item = location?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }
        item?.let { ItemStack(it) }
    }.getOrNull()

    /** 把物品栈编码成完整标签 SNBT（保留 components），需要当前世界的 RegistryAccess。 */
    private fun encodeStackSnbt(stack: ItemStack): String? = runCatching {
        // The full saved tag keeps the components, so the option value reproduces the exact stack.
        val access = minecraft?.level?.registryAccess() ?: return null
        stack.save(access).toString()
    }.getOrNull()

    /** 编辑对话框：遮罩、九宫格背景、标题、提示与表单标签。 */
    internal fun renderEditDialogBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Draws beneath the dialog's widgets. Every content call between setting the alpha and the
        // finally reset fades with the animation.
        val x = editDialogX()
        val y = editDialogY()
        drawScreenDimMask(context, width, height)

        val animRect = dialogAnimRect()
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, animRect[0], animRect[1], animRect[2], animRect[3], 0, 40)
        val contentAlpha = dialogAnimContentAlpha()
        if (contentAlpha <= 0f) return
        context.setColor(contentAlpha, contentAlpha, contentAlpha, contentAlpha)
        try {

        // Title: snapshot, "pick …" for an open list, or add or edit depending on whether the slot
        // already held an entry.
        val listKind = optionListKind
        // 标题：查阅快照 / 选项列表 / 添加编辑
        context.drawCenteredString(
            font,
            (if (snapshotDialog) Component.translatable("cobblemarket.points.store.snapshot_button")
            else if (listKind != null) Component.translatable("cobblemarket.points.store.pick", Component.translatable(optionListShortKey(listKind)).string)
            else {
                val pokemon = isPokemonSlot()
                Component.translatable(
                    when {
                        editEditingSlot && pokemon -> "cobblemarket.points.store.edit_title"
                        editEditingSlot -> "cobblemarket.points.store.edit_item_title"
                        pokemon -> "cobblemarket.points.store.add_title"
                        else -> "cobblemarket.points.store.add_item_title"
                    },
                )
            }).copy().withStyle(ChatFormatting.GOLD),
            x + editDialogW() / 2,
            y + 10,
            0xFFFFFF,
        )

        // 提示信息：红字，落在对话框下沿外
        editHintMsg?.let { msg ->
            if (System.currentTimeMillis() < editHintUntil) {
                val hy = (editDialogY() + editDialogHeight() + 4).coerceAtMost(height - 12)
                context.drawCenteredString(font, msg, editDialogX() + editDialogW() / 2, hy, 0xFF6666)
            }
        }

        // The snapshot overlay draws only its list.
        if (snapshotDialog) { renderSnapshotDialog(context, mouseX, mouseY); return }

        // 二级选项列表：只画列表与预览槽，不画表单标签
        if (listKind != null) {
            // An open list draws its chips, rows and scrollbar, and keeps the preview visible
            // beside it.
            renderMoveFilterRow(context, mouseX, mouseY)
            renderOptionRows(context, mouseX, mouseY)
            renderOptionListDecor(context, x, y)
            if (isPokemonSlot()) renderEditPreviewSlot(context, x, y, delta) else renderEditItemPreviewSlot(context)
            return
        }

        if (isPokemonSlot()) renderEditPreviewSlot(context, x, y, delta) else renderEditItemPreviewSlot(context)

        // 宝可梦字段标签：仅在该字段有内缩且所在行可见时绘制
        if (isPokemonSlot()) {
            for ((k, lab) in listOf(
                "level" to "cobblemarket.gui.lv",
                "friendship" to "cobblemarket.points.store.field.friendship_label",
                "dmax" to "cobblemarket.points.store.field.dmax_label",
                "ot" to "cobblemarket.points.store.field.ot_label",
            )) {
                // Captions are drawn only where editFieldInsetX left room for them.
                if (editFieldInsetX(k) > 0) {
                    val r = editRowOf(k)
                    if (editRowVisible(r)) context.drawString(font, Component.translatable(lab), editColX(editColOf(k)), editRowY(r) + 4, 0xFFFFFF)
                }
            }
        }

        // 价格 / 库存 / 冷却 标签（认领商店只有配额）
        val labelY = editPriceRowY() + 4
        if (!isClaimShop()) {
            context.drawString(font, Component.translatable("cobblemarket.points.store.field.price"), editPriceGroupX(), labelY, 0xFFFFFF)
            context.drawString(font, Component.translatable("cobblemarket.points.store.field.stock"), editPriceGroupX() + editPriceColW() + 9, labelY, 0xFFFFFF)
            // 冷却标签：仅在 slotCooldownShown() 时显示
            if (slotCooldownShown()) {
                context.drawString(font, slotCooldownLabel(), editPriceGroupX() + (editPriceColW() + 9) * 2, labelY, 0xFFFFFF)
            }
        } else {
            context.drawString(font, Component.translatable("cobblemarket.points.store.field.claim_quota"), editPriceGroupX(), labelY, 0xFFFFFF)
        }
        } finally {
            context.setColor(1f, 1f, 1f, 1f)
        }

        // Field-button tooltips are drawn after the alpha is reset, so they never fade.
        renderEditButtonTooltip(context, mouseX, mouseY)
    }

    private fun renderEditButtonTooltip(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Only one tooltip is drawn: the feature tooltip first, otherwise the marks tooltip.
        editButtons["feature"]?.let { btn ->
            if (!btn.isHovered()) return@let
            val groups = featureGroupsOf(editSpecies)
            // Without feature data, no tooltip is drawn at all.
            if (groups.isEmpty()) return
            // 按组展示：自己设置时为设置内容，否则为默认内容。
            val formAspects = SpeciesText.selectableForms(editSpecies).flatMap { it.aspects }.toSet()
            val lines = groups.map { g ->
                val picked = g.aspects.filter { it in editAspects && it !in formAspects }
                // Each group shows its picked values, or its unset label.
                val value = if (picked.isEmpty()) featureUnsetLabel(g)
                else picked.joinToString("/") { featureValueLabel(it) }
                Component.translatable("cobblemarket.points.store.feature_tip", featureGroupLabel(g.key), value)
            }
            val pad = 5
            val lineH = 11
            val w = lines.maxOf { font.width(it) } + pad * 2
            val h = lines.size * lineH + pad * 2
            withTooltipLayer(context, mouseX, mouseY, w, h) { tx, ty ->
                lines.forEachIndexed { i, line -> context.drawString(font, line, tx + pad, ty + pad + i * lineH, 0xFFFFFF) }
            }
            return
        }
        editButtons["marks"]?.let { btn ->
            if (!btn.isHovered()) return@let
            val textures = effectiveMarksOf(editMarks, editAlpha)
                .mapNotNull { net.minecraft.resources.ResourceLocation.tryParse(it)?.let { id -> Marks.getByIdentifier(id)?.texture } }
            if (textures.isEmpty()) return
            val perRow = 10
            val s = 8
            val slotPx = 12
            val rows = (textures.size + perRow - 1) / perRow
            val pad = 5
            val w = minOf(textures.size, perRow) * slotPx + pad * 2
            val h = rows * slotPx + pad * 2
            withTooltipLayer(context, mouseX, mouseY, w, h) { tx, ty ->
                textures.forEachIndexed { idx, t ->
                    val cx = tx + pad + (idx % perRow) * slotPx
                    val cy = ty + pad + (idx / perRow) * slotPx
                    blitk(context.pose(), t, cx, cy, s, s)
                }
            }
        }
    }

    /** 在 z=400 的独立渲染层绘制编辑按钮悬浮框，不遮挡物品模型/NBT 列表。 */
    private inline fun withTooltipLayer(context: GuiGraphics, mouseX: Int, mouseY: Int, w: Int, h: Int, draw: (Int, Int) -> Unit) {
        // Kept 12 px from the right edge and 4 px from the left; placed above the cursor when
        // there is room, otherwise below it within the screen.
        val tx = minOf(mouseX + 12, width - w - 12).coerceAtLeast(4)
        val tyAbove = mouseY - h - 4
        val ty = if (tyAbove <= 0) minOf(mouseY + 12, height - h) else tyAbove
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, tx, ty, w, h, 0, 40)
        draw(tx, ty)
        context.pose().popPose()
    }

    private fun renderEditPreviewSlot(context: GuiGraphics, x: Int, y: Int, partialTick: Float) {
        val slotSize = editPreviewSize()
        val slotX = editPreviewSlotX()
        val slotY = editPreviewSlotY()
        drawPokemonSlotBig(context, slotX, slotY, slotSize)
        val renderable = editPreview
        if (renderable != null) {
            val doFloat = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            try {
                val state = editPreviewState.stateFor(renderable)
                PokemonIconRenderer.draw(
                    context, renderable, state, slotX, slotY, slotSize,
                    partialTick, doFloat, clip = editPreviewClip(slotY, slotSize)
                )
                // 鸣叫延迟到点再播放。
                if (editCryAt != 0L && System.currentTimeMillis() >= editCryAt) {
                    editCryAt = 0L
                    IconCryClick.play(editPreviewState.stateFor(renderable), renderable)
                }
            } catch (_: Exception) {
            }
        }
        // Shows which species candidate is active, for example 2/5, left of the species row's
        // right edge.
        if (editSpeciesCandidates.size > 1 && !editDialogCovered()) {
            context.drawCenteredString(
                font,
                Component.literal("${editSpeciesIndex + 1}/${editSpeciesCandidates.size}").withStyle(ChatFormatting.GRAY),
                editSpeciesRightX() - 13,
                y + 24 + 3,
                0xFFFFFF
            )
        }
    }

    private fun renderEditItemPreviewSlot(context: GuiGraphics) {
        val slotSize = editPreviewSize()
        val slotX = editPreviewSlotX()
        val slotY = editPreviewSlotY()
        val stack = editItemPreviewStack ?: return
        if (stack.isEmpty) return
        renderItemInfoLines(context, stack, slotX, slotY, slotSize)
        val scale = slotSize / 16f
        val pose = context.pose()
        pose.pushPose()
        pose.translate(slotX + slotSize / 2f, slotY + slotSize / 2f, 0f)
        pose.scale(scale, scale, 1f)
        drawItemWithBar(context, stack, -8, -8)
        pose.popPose()
    }

    /** 物品信息仅占对话框左侧到预览框左沿之间的空白，与预览框垂直居中；
    行数超出时末行显示剩余数量，超出可用宽度自动截断。 */
    private fun renderItemInfoLines(context: GuiGraphics, stack: ItemStack, slotX: Int, slotY: Int, slotSize: Int) {
        val lines = itemInfoLines(stack)
        if (lines.isEmpty()) return
        val left = editDialogX() + 10
        // The info lines use the gap between the dialog's left padding and a point 6 px before the
        // preview slot.
        val maxWidth = slotX - 6 - left
        if (maxWidth <= 0) return
        // One 10 px row per line. Example: a 130 px slot fits 13 rows, so 20 lines show 12 of them
        // plus a line saying 8 more.
        val maxRows = (slotSize / 10).coerceAtLeast(1)
        val shown = if (lines.size > maxRows) {
            lines.take(maxRows - 1) + (Component.translatable("cobblemarket.gui.tooltip_more", lines.size - maxRows + 1) to 0xAAAAAA)
        } else lines
        val texts = shown.map { (line, color) ->
            (if (font.width(line) > maxWidth) TextUtil.truncateStyled(line, maxWidth) else line) to color
        }
        val width = texts.maxOf { font.width(it.first) }
        val colX = left + (maxWidth - width) / 2
        // The block is centered vertically on the slot.
        var y = slotY + (slotSize - shown.size * 10) / 2
        for ((text, color) in texts) {
            context.drawString(font, text, colX, y, color)
            y += 10
        }
    }

    private fun itemInfoLines(stack: ItemStack): List<Pair<Component, Int>> {
        // The advanced tooltip flag is only used while the hover-expansion key is active.
        val flag = if (ItemComponentsDisplay.hoverExpanded()) ItemComponentsDisplay.tooltipTypeForHover() else TooltipFlag.NORMAL
        // Identity check: the same stack instance with the same flag reuses the cached lines.
        if (stack === itemInfoCacheStack && flag == itemInfoCacheType) return itemInfoCacheLines
        itemInfoCacheStack = stack
        itemInfoCacheType = flag
        val player = minecraft?.player
        itemInfoCacheLines = ItemComponentsDisplay.itemTooltip(stack, player, flag!!).map { it to 0xFFFFFF }
        return itemInfoCacheLines
    }

    // This section of PointsMarketScreen holds the option list and row drawing,
    // the edit-form labels and button states, and the text helpers that produce them.

    private fun renderMoveFilterRow(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!showMoveFilterRow()) return
        moveFilterChips().forEach { (source, r) ->
            // 0 = normal, 1 = hovered, 2 = selected
            val state = if (source == moveSourceFilter) 2 else if (r.contains(mouseX, mouseY)) 1 else 0
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r.x, r.y, r.w, r.h, state, 120)
            context.drawCenteredString(
                font,
                Component.literal(moveSourceLabel(source)),
                r.x + r.w / 2,
                r.y + (r.h - 8) / 2,
                0xFFFFFF,
            )
        }
    }

    private fun renderOptionRows(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rows = optionListRows()
        if (optionListItems.isEmpty()) {
            val r = optionRowRect(0)
            // An empty move list means no match; an empty item or carry list means nothing has
            // been searched yet.
            val key = if (optionListKind?.startsWith("skill") == true) {
                "cobblemarket.points.store.no_move_match"
            } else {
                "cobblemarket.points.store.search_item_hint"
            }
            context.drawCenteredString(
                font,
                Component.translatable(key).withStyle(ChatFormatting.GRAY),
                r.x + r.w / 2,
                r.y + 5,
                0xFFFFFF,
            )
            return
        }
        val hovered = hoveredOptionRow(mouseX.toDouble(), mouseY.toDouble())
        // Only the visible window is drawn, starting at the scroll index.
        optionListItems.drop(optionListScroll).take(rows).forEachIndexed { i, opt ->
            val r = optionRowRect(i)
            if (opt.isHeader) {
                context.drawString(
                    font,
                    Component.literal(opt.label).withStyle(ChatFormatting.YELLOW),
                    r.x + 4,
                    r.y + 5,
                    0xFFFFFF,
                )
                return@forEachIndexed
            }
            // Row look: selected takes precedence over hovered.
            val state = if (isOptionSelected(opt)) 2 else if (i == hovered) 1 else 0
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r.x, r.y, r.w, r.h, state, 120)
            val iconY = r.y + 1
            val stack = opt.stack
            if (stack != null) {
                drawItemWithBar(context, stack, r.x + 1, iconY)
            } else {
                opt.iconTexture?.let { tex ->
                    // 32x32 texture drawn at half scale
                    context.pose().pushPose()
                    context.pose().translate((r.x + 1).toDouble(), iconY.toDouble(), 0.0)
                    val s = 0.5f
                    context.pose().scale(s, s, 1.0f)
                    context.blit(tex, 0, 0, 0.0f, 0.0f, 32, 32, 32, 32)
                    context.pose().popPose()
                }
            }
            // Selected rows get a leading dot.
            var text: Component = if (state == 2) {
                Component.literal("\u25cf ").append(opt.labelText)
            } else {
                opt.labelText
            }
            val maxW = r.w - 8
            if (font.width(text) > maxW) {
                text = TextUtil.truncateStyled(text, maxW)
            }
            val drawX = r.x + (r.w - font.width(text)) / 2
            context.drawString(font, text, drawX, r.y + 5, 0xFFFFFF)
        }
    }

    private fun renderOptionListDecor(context: GuiGraphics, x: Int, y: Int) {
        val rows = optionListRows()
        // The scrollbar runs beside the list across all visible rows.
        ScrollBar.shared.draw(
            context,
            editDialogX() + 10 + optionListW() + 3,
            y + optionListTop(),
            rows * 20,
            optionListItems.size,
            rows,
            optionListScroll,
        )
    }

    private fun optionListShortKey(kind: String): String {
        return if (kind.startsWith("skill")) {
            "cobblemarket.points.store.short.skill"
        } else {
            "cobblemarket.points.store.short.$kind"
        }
    }

    private fun valueText(key: String): String {
        return Component.translatable("cobblemarket.points.store.value.$key").string
    }

    private fun optionLabelOf(kind: String, value: String): String {
        // Empty values read as random.
        if (value.isEmpty()) return valueText("random")
        // Rebuilds the option items to look up the label; unknown values show as themselves.
        val item = buildOptionItems(kind).firstOrNull { it.value == value }
        return item?.label ?: value
    }

    // Rewrites every field button's caption, icon and dim state from the draft; called after any
    // draft change.
    private fun refreshEditLabels() {
        refreshShinyButton()
        longValueButton("form", pickedFormAspects().isNotEmpty(), formLabel())
        refreshGenderButton()
        editButtons["nature"]?.message = label("nature", natureLabel())
        longValueButton("ability", editAbility.isNotEmpty(), abilityLabel())
        editButtons["ball"]?.message = label("ball", ballLabel())
        editButtons["size"]?.message = label("size", sizeLabel())
        refreshAlphaButton()
        editButtons["tera"]?.let { btn ->
            // Leave room for the field caption, then fit the type name into what remains
            val head = Component.translatable("cobblemarket.points.store.field.tera", "").string
            val room = (editColW() - 8 - font.width(head)).coerceAtLeast(12)
            btn.message = Component.translatable(
                "cobblemarket.points.store.field.tera",
                TextUtil.truncateStyled(teraText(), room),
            )
        }
        editButtons["gmax"]?.message = label("gmax", yesNoLabel(editGmax))
        // Gmax is dimmed for species that cannot gmax, and cycleGmax then ignores clicks.
        editButtons["gmax"]?.dimmed = !speciesCanGmax()
        shortField("tradeable", yesNoLabel(editTradeable))
        editIllegalButton?.selectedVisual = editIllegal
        // Free pick shows an unlocked icon when on and a lock when off.
        editFreePickButton?.iconLeft = if (editFreePick) FREE_PICK_UNLOCK_ICON else FREE_PICK_LOCK_ICON
        shortField("held", "")
        editButtons["held"]?.let { button ->
            val stack = stackOfSpec(editHeldItem)
            button.iconStack = stack.takeIf { !it.isEmpty }
        }
        // The ball caption gets an empty value because the ball is shown as its item icon.
        editButtons["ball"]?.message = label("ball", "")
        editButtons["ball"]?.iconStack = itemStackOf(editBall)
        editButtons["min_ivs"]?.message = label("min_ivs", minIvsLabel())
        // The min-IV dimming and the IV box lock both reflect the exclusive pairing of exact IVs
        // and a perfect-IV count.
        editButtons["min_ivs"]?.dimmed = hasIvInput()
        applyIvInputLock()
        shortField("held_visible", yesNoLabel(editHeldVisible))
        editButtons["marks"]?.message = label("marks", marksLabel())
        editButtons["feature"]?.message = label("feature", featureButtonLabel())
        // Features are dimmed when the species offers none.
        editButtons["feature"]?.dimmed = buildOptionItems("feature").isEmpty()
        val skillIds = MoveText.slotIds(editMoves)
        for (slot in 0 until 4) {
            val id = skillIds.getOrNull(slot) ?: ""
            editButtons["skill$slot"]?.message = Component.translatable(
                "cobblemarket.points.store.field.skill",
                (slot + 1).toString(),
                if (id.isEmpty()) Component.literal(valueText("empty")) else MoveText.name(id),
            )
        }
        refreshOptionClearButton()
    }

    private fun refreshOptionClearButton() {
        // Clear is only live when something it can clear is picked: any feature aspect, or any
        // mark other than alpha.
        optionClearButton?.active = if (optionListKind == "feature") {
            featureGroupsOf(editSpecies).any { g -> g.aspects.any { editAspects.contains(it) } }
        } else {
            editMarks.any { it != "cobblemon:mark_alpha" }
        }
    }

    private fun yesNoLabel(value: Boolean): String {
        return valueText(if (value) "yes" else "no")
    }

    private fun refreshAlphaButton() {
        val btn = editButtons["alpha"] ?: return
        btn.message = Component.translatable("cobblemarket.points.store.field.alpha", yesNoText(editAlpha))
        btn.iconLeft = ALPHA_BADGE_ICON
        btn.selectedVisual = false
    }

    private fun shinyStarText(always: Boolean, chancePercent: String?): Component {
        // The star is gold when any shiny chance exists and gray otherwise; a chance below 100%
        // adds the percentage suffix.
        val hasShiny = always || chancePercent != null
        val star = Component.literal("\u2605")
            .withStyle(if (hasShiny) ChatFormatting.GOLD else ChatFormatting.DARK_GRAY)
        if (hasShiny && !always) {
            return Component.literal("").append(star)
                .append(Component.translatable("cobblemarket.points.store.shiny_chance_suffix", "$chancePercent%"))
        }
        return star
    }

    private fun refreshShinyButton() {
        val btn = editButtons["shiny"] ?: return
        val raw = editShinyText.trim()
        val percent = raw.toFloatOrNull()
        val always = percent != null && percent >= 100.0f
        val hasShiny = percent != null && percent > 0.0f
        // The raw typed text is shown, so "2.50" stays as typed.
        btn.message = shinyStarText(always, if (hasShiny && !always) raw else null)
    }

    private fun formLabel(): String {
        val picked = pickedFormAspects()
        return if (picked.isEmpty()) {
            valueText("default")
        } else {
            picked.joinToString("/") { SpeciesText.aspectLabel(it) }
        }
    }

    private fun refreshGenderButton() {
        val btn = editButtons["gender"] ?: return
        // Dimmed when there is no choice to cycle through.
        btn.dimmed = availableGenderIndices().size <= 1
        when (GENDER_VALUES.getOrNull(editGender) ?: "") {
            "GENDERLESS" -> {
                btn.iconLeft = null
                btn.iconLeft2 = null
                btn.message = Component.translatable("cobblemarket.points.store.value.genderless")
                return
            }
            "MALE" -> {
                btn.iconLeft = GENDER_ICON_MALE
                btn.iconLeft2 = null
                btn.message = Component.literal("")
                return
            }
            "FEMALE" -> {
                btn.iconLeft = GENDER_ICON_FEMALE
                btn.iconLeft2 = null
                btn.message = Component.literal("")
                return
            }
        }
        // Random gender: show both icons
        btn.iconLeft = GENDER_ICON_MALE
        btn.iconLeft2 = GENDER_ICON_FEMALE
        btn.message = Component.literal("")
    }

    private fun natureLabel(): String = optionLabelOf("nature", editNature)

    private fun abilityLabel(): String = optionLabelOf("ability", editAbility)

    private fun ballLabel(): String = optionLabelOf("ball", editBall)

    private fun teraText(): Component {
        if (editTera.isEmpty()) {
            return Component.translatable("cobblemarket.points.store.value.random")
        }
        val type = TeraTypes.toList().firstOrNull { it.id.toString() == editTera }
        val name = type?.displayName?.string ?: editTera
        return Component.literal(name)
            .withStyle { s -> s.withColor(TypeTextColors.color(editTera.substringAfter(':'))) }
    }

    private fun teraLabel() = optionLabelOf("tera", editTera)
    // Index 0 means unset and shows random; 1.. map to size tier ordinals 0...
    private fun sizeLabel(): String =
        PokemonSizeCategory.entries.getOrNull(editSize - 1)?.name ?: valueText("random")

    private fun minIvsLabel(): String =
        if (editMinIvs <= 0) valueText("any") else "${editMinIvs}V"

    private fun heldLabel(): String =
        if (editHeldItem == null) valueText("none") else editHeldItemName

    // The alpha mark is driven by the alpha flag rather than the stored mark list.
    private fun effectiveMarksOf(marks: List<String>, alpha: Boolean): List<String> =
        marks.filterNot { it == "cobblemon:mark_alpha" } +
            if (alpha) listOf("cobblemon:mark_alpha") else emptyList()

    // Example: marks [x, alpha mark] with alpha off give [x], and [x] with alpha on gives [x,
    // alpha mark].
    private fun effectiveMarks() = effectiveMarksOf(editMarks, editAlpha)

    private fun marksLabel(): String =
        effectiveMarks().size.let { if (it == 0) valueText("none") else it.toString() }

    private fun doRedeem() {
        // An empty code only plays the fail sound.
        val code = codeField?.value?.trim() ?: ""
        if (code.isEmpty()) { playFailSound(); return }
        sendToServer(RedeemPointCodePayload(code))
    }

    // Called when the shop tiers arrive.
    fun onShopInfo() {
        buyEntryButton?.visible = PointsShopCache.tiers.isNotEmpty()
        layoutRecordButton()
    }

    fun onMarketResult(payload: MarketResultPayload) {
        // A successful result clears the typed code, including the copy kept across rebuilds.
        if (payload.success) {
            codeField?.value = ""
            pendingCodeText = ""
        }
        resultMsg = payload.message
        resultColor = if (payload.success) 0x55FF55 else 0xFF6666
        // Shown for 5 s in the bottom strip and echoed to chat.
        resultUntil = System.currentTimeMillis() + 5000
        minecraft?.player?.displayClientMessage(
            payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED), false
        )
    }

    override fun removed() {
        super.removed()
        // Leaving the screen ends the edit on the server unless the switch is only to the
        // gated-form screen; the send is skipped when there is no connection.
        if (editSlot >= 0 && !toGatedForm) {
            editSlot = -1
            if (minecraft?.connection != null) sendToServer(SetShopEditingPayload(shopId, false))
        }
        closeAnimStarted = false
        closeAnimTarget = null
        // Only clears the viewing id if no other screen has set it since.
        if (PointMarketCache.viewingShopId == shopId) PointMarketCache.viewingShopId = null
    }

    // Scales the full 1280×720 texture into the given rectangle.
    private fun drawBackgroundScaled(context: GuiGraphics, x: Int, y: Int, w: Int, h: Int) {
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(w / 1280f, h / 720f, 1.0f)
        context.blit(BACKGROUND, 0, 0, 0f, 0f, 1280, 720, 1280, 720)
        context.pose().popPose()
    }
    private fun renderOpenAnimation(context: GuiGraphics, delta: Float) {
        val bg = bgRect()
        val t = openAnimRaw()
        // Ease-out quad. Example: t 0.5 gives 0.75, so the scale is 0.06 + 0.94 × 0.75 = 0.765.
        val eased = 1f - (1f - t) * (1f - t)
        val scale = openAnimStartScale + (1f - openAnimStartScale) * eased
        val centerX = openAnimOriginX + (bg.x + bg.w / 2f - openAnimOriginX) * eased
        val centerY = openAnimOriginY + (bg.y + bg.h / 2f - openAnimOriginY) * eased
        val w = (bg.w * scale).roundToInt().coerceAtLeast(1)
        val h = (bg.h * scale).roundToInt().coerceAtLeast(1)
        drawBackgroundScaled(context, (centerX - w / 2f).roundToInt(), (centerY - h / 2f).roundToInt(), w, h)
        // Grid content fades in over the last 20% of the animation.
        val alpha = ((t - 0.8f) / 0.2f).coerceIn(0f, 1f)
        if (alpha <= 0f) return
        hoveredCell = -1
        context.setColor(alpha, alpha, alpha, alpha)
        try {
            drawMarketDecor(context, delta)
        } finally {
            context.setColor(1f, 1f, 1f, 1f)
        }
    }

    private fun renderCloseAnimation(context: GuiGraphics, delta: Float) {
        val bg = bgRect()
        val t = closeAnimRaw()
        // Ease-in quad for the shrink, which heads toward the same origin the opening grew from.
        val eased = t * t
        val scale = 1f + (openAnimStartScale - 1f) * eased
        val bgCx = bg.x + bg.w / 2f
        val bgCy = bg.y + bg.h / 2f
        val centerX = bgCx + (openAnimOriginX - bgCx) * eased
        val centerY = bgCy + (openAnimOriginY - bgCy) * eased
        val w = (bg.w * scale).roundToInt().coerceAtLeast(1)
        val h = (bg.h * scale).roundToInt().coerceAtLeast(1)
        // The panel fades over the last 40%, and the grid content fades out in the first 20%.
        // Example: t 0.8 gives panel alpha 0.5 and no content.
        val panelAlpha = ((1f - t) / 0.4f).coerceIn(0f, 1f)
        context.setColor(panelAlpha, panelAlpha, panelAlpha, panelAlpha)
        try {
            drawBackgroundScaled(context, (centerX - w / 2f).roundToInt(), (centerY - h / 2f).roundToInt(), w, h)
        } finally {
            context.setColor(1f, 1f, 1f, 1f)
        }
        val alpha = (1f - t / 0.2f).coerceIn(0f, 1f) * panelAlpha
        if (alpha <= 0f) return
        hoveredCell = -1
        context.setColor(alpha, alpha, alpha, alpha)
        try {
            drawMarketDecor(context, delta)
        } finally {
            context.setColor(1f, 1f, 1f, 1f)
        }
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val bg = bgRect()
        drawBackgroundScaled(context, bg.x, bg.y, bg.w, bg.h)
        // The bottom strip shows a recent result, or else an editing hint for editors while
        // nothing is open.
        val showingResult = resultMsg != null && System.currentTimeMillis() < resultUntil
        if (showingResult) {
            val msg = resultMsg
            if (msg != null) {
                val slotCenterY = bg.y + bg.h - texPx(75) / 2
                context.drawCenteredString(font, msg, bg.x + bg.w / 2, slotCenterY - 4, resultColor)
            }
        } else if (canEditShop() && editSlot < 0 && buySlot < 0 && !snapshotDialog) {
            val slotCenterY = bg.y + bg.h - texPx(75) / 2
            context.drawCenteredString(
                font,
                Component.translatable(
                    if (isClaimShop()) "cobblemarket.points.store.manage_hint_edit_only"
                    else "cobblemarket.points.store.manage_hint"
                ),
                bg.x + bg.w / 2,
                slotCenterY - 4,
                0xFFFFFF
            )
        }
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Starts an icon frame with the mouse position, before any cell icon is drawn.
        IconRegistry.beginFrame(mouseX, mouseY)
        // During the close animation only the shrinking panel is drawn, and widgets are skipped.
        if (isCustomShop() && closeAnimStarted) {
            if (!openAnimOriginCaptured) {
                openAnimOriginX = mouseX.toFloat(); openAnimOriginY = mouseY.toFloat(); openAnimOriginCaptured = true
            }
            renderCloseAnimation(context, delta)
            return
        }
        // The same applies during the opening animation; clicks are swallowed in both cases.
        if (openAnimActive()) {
            if (!openAnimOriginCaptured) {
                openAnimOriginX = mouseX.toFloat(); openAnimOriginY = mouseY.toFloat(); openAnimOriginCaptured = true
            }
            renderOpenAnimation(context, delta)
            return
        }
        val pagesInView = viewPages()
        val pageNo = viewPageNumber()
        // Prev and next are enabled according to the view in use, search results or normal pages.
        prevButton?.active = pageNo > 1
        nextButton?.active = pageNo < pagesInView
        claimButton?.setDimmed(isClaimShop() && !claimHasAnything())
        // Page buttons only show where they lead somewhere; with a dialog open they stay hidden.
        if (!dialogOpen()) {
            prevButton?.visible = pageNo > 1
            nextButton?.visible = pageNo < pagesInView
        }
        // The dialog animation's widget visibility is applied before the widgets draw.
        if (dialogOpen()) updateDialogAnimControls()
        // The gated-form info button turns red when a gated form aspect is picked.
        editGatedInfoButton?.setTextColor(if (hasGatedPickedForm()) 0xFF5555 else 0xFFFFFF)
        super.render(context, mouseX, mouseY, delta)
        // With a dialog open, the grid, the claim hint and the cell tooltip are skipped.
        if (dialogOpen()) return
        drawMarketDecor(context, delta)
        drawClaimRefreshHint(context)
        drawCellTooltip(context, mouseX, mouseY)
    }

    private fun claimIconOrigins(): Map<String, ItemClaimFlyAnimation.Icon> {
        // Only claim shops collect icon positions; the keys are the entry ids of item entries
        // visible in the current view.
        if (!isClaimShop()) return emptyMap()
        val layout = gridLayout(bgRect())
        val out = LinkedHashMap<String, ItemClaimFlyAnimation.Icon>()
        for (cell in 0 until layout.cols * layout.rows) {
            val slot = slotOfCell(cell)
            if (slot < 0) continue
            val entry = entryAt(slot) ?: continue
            if (entry.kind != "item" || entry.entryId.isEmpty()) continue
            val stack = cellIcon(slot, entry).stack ?: continue
            val rect = iconRectOf(layout.cellX(cell), layout.cellY(cell), layout.cell)
            out[entry.entryId] = ItemClaimFlyAnimation.Icon(
                stack,
                ItemClaimFlyAnimation.Origin.ofIcon(rect.x, rect.y, rect.size)
            )
        }
        return out
    }

    private fun claimRemaining(entry: ShopEntry): Int {
        val cached = CustomShopClaimCache.remainingOf(shopId, entry.entryId, entry.stock)
        // A negative cached value means unknown, and no count is shown.
        if (cached < 0) return -1
        val next = CustomShopClaimCache.nextResetAtOf(shopId)
        // In one-time claim shops, the entry counts as used (0) once a reset time is known, and as
        // full stock before that.
        if (CustomShopClaimCache.claimOnceOf(shopId)) return if (next > 0L) 0 else entry.stock
        // Once the reset time has passed, the full stock counts as available before the server
        // refreshes.
        if (next > 0L && System.currentTimeMillis() >= next) return entry.stock
        return cached
    }

    private fun claimHasAnything(): Boolean {
        if (!isClaimShop()) return false
        val next = CustomShopClaimCache.nextResetAtOf(shopId)
        // A one-time shop has something to claim only while no reset time is set. Otherwise,
        // during a cooldown the cache decides, and with no pending reset everything is claimable.
        if (CustomShopClaimCache.claimOnceOf(shopId))
            return next <= 0L
        if (next > 0L && System.currentTimeMillis() < next)
            return CustomShopClaimCache.hasClaimable(shopId)
        return true
    }

    private fun drawCellTooltip(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val cell = cellAt(mouseX.toDouble(), mouseY.toDouble(), gridLayout(bgRect()))
        if (cell < 0) return
        val slot = slotOfCell(cell)
        if (slot < 0) return
        val entry = entryAt(slot) ?: return
        val lines = cellTooltipLines(slot, entry)
        if (lines.isEmpty()) return
        val pad = 5
        val lineH = 10
        // Lines are capped to the screen height; when cut, the last line is kept at the end.
        // Example: 30 lines with room for 20 show the first 19 and then the last.
        val maxLines = ((height - pad * 2) / lineH).coerceAtLeast(2)
        val shown = if (lines.size <= maxLines) lines
        else lines.take(maxLines - 1) + lines.last()
        val textWidth = shown.maxOf { font.width(it) }
        val w = textWidth + pad * 2
        val h = shown.size * lineH + pad * 2
        val tx = minOf(mouseX + 12, width - w - 12).coerceAtLeast(4)
        val tyAbove = mouseY - h - 4
        val ty = if (tyAbove <= 0) minOf(mouseY + 12, height - h) else tyAbove
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(
            context,
            DIALOG_BACKGROUND_TEXTURE,
            tx,
            ty,
            w,
            h,
            0,
            40
        )
        shown.forEachIndexed { index, line ->
            context.drawString(font, line, tx + pad, ty + pad + index * lineH, 0xFFFFFF)
        }
        context.pose().popPose()
    }

    private fun cellTooltipLines(slot: Int, entry: ShopEntry): List<Component> {
        val lines = mutableListOf<Component>()
        val pokemon = entry.pokemon
        // Pokémon tooltips list the spec; items use the full item tooltip, or just the name when
        // the stack could not be built.
        if (pokemon != null) {
            lines += claimPokemonSpecLines(pokemon)
        } else {
            val itemSpec = entry.item
            val stack = cellIcon(slot, entry).stack
            when {
                itemSpec != null && stack != null && !stack.isEmpty -> {
                    lines += ItemComponentsDisplay.itemTooltip(
                        stack, minecraft?.player, ItemComponentsDisplay.tooltipTypeForHover()
                    )
                }
                itemSpec != null -> {
                    lines += Component.literal(itemDisplayName(itemSpec.itemId))
                }
            }
        }
        // Claim shops append how many can still be claimed; other shops append the price and,
        // unless unlimited, the stock.
        if (isClaimShop()) {
            val remaining = claimRemaining(entry)
            if (remaining >= 0) {
                lines += Component.translatable("cobblemarket.points.store.claim_remaining", remaining)
                    .withStyle(if (remaining > 0) ChatFormatting.GREEN else ChatFormatting.DARK_GRAY)
            }
        } else {
            lines += Component.literal("")
                .append(Component.translatable(
                    "cobblemarket.points.store.buy_price", CurrencyService.amountText(entry.price, shopCurrency)
                ))
                .let { base ->
                    if (entry.stock != -1) {
                        base.append(Component.literal("    "))
                            .append(Component.translatable("cobblemarket.points.store.buy_stock", entry.stock))
                    } else base
                }
        }
        // Empty lines are dropped.
        return lines.filter { it.string.isNotEmpty() }
    }

    /**
     * 领取详情：种族无法解析时按原样字面量显示。
     */
    private fun claimPokemonSpecLines(spec: ShopPokemonSpec): List<Component> {
        val result = mutableListOf<Component>()
        // 种族名 + 等级｜属性
        val species = ResourceLocation.tryParse(spec.species)?.let { id ->
            PokemonSpecies.getByIdentifier(id)
        }
        // Species name with level and type badges, or the raw id when the species is unknown.
        if (species != null) {
            val primaryKey = "cobblemon.type." + species.primaryType.name.lowercase(Locale.ROOT)
            val secondaryKey = species.secondaryType?.let { "cobblemon.type." + it.name.lowercase(Locale.ROOT) } ?: ""
            result += Component.literal("")
                .append(EntryBadgeRenderer.nameWithLevelLine(
                    Component.literal(SpeciesText.translated(species).string), primaryKey, spec.level ?: 1
                ))
                .append(Component.literal("  "))
                .append(EntryBadgeRenderer.typeLine(primaryKey, secondaryKey))
        } else {
            result += Component.literal(spec.species)
        }
        // The shiny line is always present; the lines after it appear only when set.
        result += Component.translatable(
            "cobblemarket.points.store.field.shiny", buyFieldLine("shiny", spec)
        )
        val formAspects = formAspectsOf(spec)
        if (formAspects.isNotEmpty()) {
            result += Component.translatable(
                "cobblemarket.points.store.field.form",
                formAspects.joinToString("/") { SpeciesText.aspectLabel(it) }
            )
        }
        val featureAspects = featureAspectsOf(spec)
        if (featureAspects.isNotEmpty()) {
            result += Component.translatable(
                "cobblemarket.points.store.field.feature",
                featureAspects.joinToString("/") { featureValueLabel(it) }
            )
        }
        result += buyFieldLine("ability", spec)
        result += buyFieldLine("nature", spec)
        result += Component.translatable(
            "cobblemarket.points.store.field.gender",
            when (spec.gender?.uppercase(Locale.ROOT)) {
                "MALE" -> Component.translatable("cobblemarket.aspect.male")
                "FEMALE" -> Component.translatable("cobblemarket.aspect.female")
                "GENDERLESS" -> Component.translatable("cobblemarket.points.store.value.genderless")
                else -> Component.translatable("cobblemarket.points.store.value.random")
            }
        )
        val sizeOrdinal = sizeIndexOf(spec.scale)
        val sizeText = PokemonSizeCategory.entries.getOrNull(sizeOrdinal - 1)?.name
            ?: Component.translatable("cobblemarket.points.store.value.random").string
        result += Component.translatable("cobblemarket.points.store.field.size", sizeText)
        if (!spec.ball.isNullOrBlank()) {
            result += Component.translatable(
                "cobblemarket.points.store.field.ball", itemDisplayName(spec.ball)
            )
        }
        if (spec.heldItemVisible) {
            val held = stackOfSpec(spec.heldItemSpec)
            if (!held.isEmpty) {
                val heldName = ItemNameText.rarityColoredName(held) ?: Component.translatable(held.item.descriptionId)
                result += Component.translatable(
                    "cobblemarket.points.store.field.held", heldName
                )
            }
        }
        result += claimIvLine(spec)
        // 只在未指定具体个体值时显示最少满项数
        if (spec.ivsMin == null && spec.ivs == null && spec.minPerfectIvs > 0) {
            result += Component.translatable(
                "cobblemarket.points.store.field.min_ivs", "${spec.minPerfectIvs}V"
            )
        }
        claimEvLine(spec)?.let { result += it }
        result += claimMovesLine(spec)
        if (spec.teraType != null) result += buyFieldLine("tera", spec)
        if (spec.gmaxFactor) result += buyFieldLine("gmax", spec)
        if (spec.dmaxLevel > 0) result += buyFieldLine("dmax", spec)
        if (spec.alpha) result += Component.translatable(
            "cobblemarket.points.store.field.alpha_label", yesNoText(true)
        )
        if (effectiveMarksOf(spec.marks, spec.alpha).isNotEmpty()) result += buyFieldLine("marks", spec)
        if (!spec.originalTrainer.isNullOrBlank()) result += buyFieldLine("ot", spec)
        if (!spec.tradeable) result += buyFieldLine("tradeable", spec)
        return result
    }

    private fun claimIvLine(spec: ShopPokemonSpec): Component {
        // Uses min IVs when present, otherwise exact IVs; without either, the line says random.
        val ivs = spec.ivsMin ?: spec.ivs
            ?: return Component.translatable(
                "cobblemarket.points.store.field.ivs",
                Component.translatable("cobblemarket.points.store.value.random")
            )
        // Min IVs show with ≥. Example: ivsMin [31, -1, -1, -1, -1, -1] gives "HP ≥31 / random".
        val mode = if (spec.ivsMin != null) "≥" else ""
        val text = Component.literal("")
        var first = true
        ivs.forEachIndexed { index, value ->
            if (value >= 0) {
                if (!first) text.append(Component.literal(" / "))
                text.append(Component.literal("${STAT_ABBR[index]} $mode$value"))
                first = false
            }
        }
        if (ivs.any { it < 0 }) {
            if (!first) text.append(Component.literal(" / "))
            text.append(Component.translatable("cobblemarket.points.store.value.random"))
        }
        return Component.translatable("cobblemarket.points.store.field.ivs", text)
    }

    private fun claimEvLine(spec: ShopPokemonSpec): Component? {
        val evs = spec.evs ?: return null
        val text = Component.literal("")
        var first = true
        evs.forEachIndexed { index, value ->
            if (value > 0) {
                if (!first) text.append(Component.literal(" / "))
                text.append(Component.literal("${STAT_ABBR[index]} $value"))
                first = false
            }
        }
        // No line when every EV is 0.
        return if (first) null else Component.translatable("cobblemarket.points.store.field.evs", text)
    }

    private fun claimMovesLine(spec: ShopPokemonSpec): Component {
        // Up to four comma-separated moves; missing or blank slots show random.
        val moves = spec.moves.split(",")
        val text = Component.literal("")
        for (index in 0 until 4) {
            if (index > 0) text.append(Component.literal(" / "))
            val moveId = moves.getOrNull(index)?.trim().orEmpty()
            text.append(
                if (moveId.isEmpty()) Component.translatable("cobblemarket.points.store.value.random")
                else MoveText.name(moveId)
            )
        }
        return Component.translatable("cobblemarket.points.store.field.moves", text)
    }

    /**
     * 领取商店：在翻页行右侧显示刷新提示，放不下时改为在下方居中显示。
     */
    private fun drawClaimRefreshHint(context: GuiGraphics) {
        if (!isClaimShop()) return
        val nextResetAt = CustomShopClaimCache.nextResetAtOf(shopId)
        // There is nothing to show until a reset time is known.
        if (nextResetAt <= 0L) return
        val bg = bgRect()
        val hint = if (CustomShopClaimCache.claimOnceOf(shopId)) {
            Component.translatable("cobblemarket.points.store.claim_once_done")
        } else {
            val remainText = RemainingTime.text(
                nextResetAt, "cobblemarket.points.store.claim_ready", localizedUnits = true, secondPrecision = true
            )
            Component.translatable("cobblemarket.points.store.claim_refresh_in", remainText)
        }
        val centerY = pageRowY(bg)
        // The hint starts 48 px right of the center (past the claim button's right edge at +40,
        // plus 8 px) and must end 4 px before the next button; if it does not fit, it is centered
        // below the page row.
        val gridRight = bg.x + bg.w / 2 + 40
        val sloganStart = gridRight + 8
        val sloganEnd = (nextButton?.x ?: (bg.x + bg.w)) - 4
        if (sloganStart + font.width(hint) <= sloganEnd) {
            context.drawString(font, hint, sloganStart, centerY + 6, 0xAAAAAA)
        } else {
            context.drawCenteredString(font, hint, bg.x + bg.w / 2, centerY + 20 + 6, 0xAAAAAA)
        }
    }

    private fun drawMarketDecor(context: GuiGraphics, delta: Float) {
        val bg = bgRect()
        val titleText = if (isCustomShop()) {
            Component.literal(customShopName.ifEmpty { shopId }).withStyle(ChatFormatting.GOLD)
        } else {
            Component.translatable("cobblemarket.points.market.title", CurrencyService.pointsTitleIcon())
                .withStyle(ChatFormatting.GOLD)
        }
        // The title sits 28 texture pixels below the top, and the dividers span the grid width.
        context.drawCenteredString(font, titleText, bg.x + bg.w / 2, bg.y + texPx(28), 0xFFFFFF)
        val lineLeft = bg.x + texPx(78) - 2
        val lineRight = bg.x + bg.w - texPx(78) + 2
        val lineTop = dividerTopY(bg)
        val lineBottom = dividerBottomY(bg)
        val divider = GuiColors.DIVIDER
        context.fill(lineLeft, lineTop, lineRight, lineTop + 1, divider)
        context.fill(lineLeft, lineBottom, lineRight, lineBottom + 1, divider)
        val layout = gridLayout(bg)
        val cellCount = layout.cols * layout.rows
        // The hovered cell is drawn last so its enlarged frame sits on top
        for (i in 0 until cellCount) {
            if (i != hoveredCell) drawShopCell(context, layout, i, delta, false)
        }
        if (hoveredCell in 0 until cellCount) {
            drawShopCell(context, layout, hoveredCell, delta, true)
        }
        // An empty search shows a gray notice just under the top divider.
        if (searchMode && searchResults.isEmpty()) {
            context.drawCenteredString(
                font,
                Component.translatable("cobblemarket.points.market.search_empty").withStyle(ChatFormatting.GRAY),
                bg.x + bg.w / 2, dividerTopY(bg) + 6, 0xFFFFFF
            )
        }
    }

    private fun freezeHover(): Boolean = dialogOpen()

    private fun dialogOpen(): Boolean = editSlot >= 0 || buySlot >= 0

    private fun drawShopCell(context: GuiGraphics, layout: GridLayout, cell: Int, delta: Float, hover: Boolean) {
        val x = layout.cellX(cell)
        val y = layout.cellY(cell)
        val size = layout.cell
        // Hover enlarges the frame by 15%, split over both sides.
        val grow = if (hover) (size * 1.15f - size).roundToInt() / 2 else 0
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x - grow, y - grow, size + grow * 2, size + grow * 2, 0, 40)
        val slot = slotOfCell(cell)
        if (slot < 0) return
        val entry = entryAt(slot) ?: return
        val icon = cellIcon(slot, entry)
        val drawSize = size + grow * 2
        val drawX = x - grow
        val drawY = y - grow
        val iconRect = iconRectOf(drawX, drawY, drawSize)
        val iconX = iconRect.x
        val iconY = iconRect.y
        val iconSize = iconRect.size
        val renderable = icon.renderable
        val state = icon.state
        // Pokémon cells draw a slot frame and the model; other cells draw the item scaled into the
        // icon box.
        if (renderable != null && state != null) {
            drawPokemonSlot(context, iconX, iconY, iconSize)
            val useFloat = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            try {
                PokemonIconRenderer.draw(context, renderable, state, iconX, iconY, iconSize, delta, useFloat)
            } catch (e: Exception) {
                // A failed model render leaves the cell without its icon
            }
        } else {
            icon.stack?.let { stack ->
                val scale = iconSize / 16.0f
                context.pose().pushPose()
                context.pose().translate((iconX + iconSize / 2.0f).toDouble(), (iconY + iconSize / 2.0f).toDouble(), 0.0)
                context.pose().scale(scale, scale, 1.0f)
                drawItemWithBar(context, stack, -8, -8)
                context.pose().popPose()
            }
        }
        val bottom = y + size + grow
        if (isClaimShop()) {
            // Claim shops show the remaining claims, green while above 0; the short label falls
            // back to the bare number when it is wider than the cell.
            val remaining = claimRemaining(entry)
            if (remaining >= 0) {
                val label = Component.translatable("cobblemarket.points.store.claim_remaining_short", remaining)
                val text = if (font.width(label) <= size - 2) label else Component.literal(remaining.toString())
                context.drawCenteredString(font, text, x + size / 2, bottom - 12 - 1,
                    if (remaining > 0) 0x55FF55 else 0x777777)
            }
        } else {
            // Other shops show the shortened price in the shop's currency.
            context.drawCenteredString(
                font,
                CurrencyService.amountText(formatPriceShortLong(entry.price), shopCurrency),
                x + size / 2, bottom - 12 - 1, 0xFFFFFF
            )
        }
        val badgeSize = EntryBadgeRenderer.badgeSizeFor(iconSize)
        val badgeX = x - grow + 4
        val badgeY = y - grow + 5
        // The illegal badge comes first and the Pokédex badge goes to its right; species not
        // registered in the client Pokédex get no badge.
        val illegalRect = if (entry.pokemon?.illegal == true) {
            EntryBadgeRenderer.drawIllegalBadgeLeft(context, badgeX, badgeY, size, badgeSize)
        } else null
        val dexProgress = entry.pokemon?.species?.let { rawSpecies ->
            ResourceLocation.tryParse(rawSpecies)?.let { CobblemonClient.clientPokedexData.getKnowledgeForSpecies(it) }
        }
        if (dexProgress != null && dexProgress != PokedexEntryProgress.UNREGISTERED) {
            val dexX = if (illegalRect != null) illegalRect[0] + illegalRect[2] + 1 else badgeX
            EntryBadgeRenderer.drawPokedexBadge(context, dexProgress, dexX, badgeY, size, badgeSize)
        }
        // Limited stock shows ×n in the top right, red when sold out.
        if (entry.stock != -1) {
            val badge = "×" + entry.stock
            context.drawString(font, Component.literal(badge), x + size + grow - 4 - font.width(badge),
                y - grow + 4, if (entry.isSoldOut) 0xFF5555 else 0xFFFFFF)
        }
    }

    private fun cellIcon(index: Int, entry: ShopEntry): CellIcon {
        val cached = cellIcons[index]
        // Reference equality: a cached icon is reused until the slot holds a different entry
        // object, for example after a page refresh.
        if (cached != null && cached.entry === entry) return cached
        val built = buildCellIcon(entry)
        cellIcons[index] = built
        return built
    }

    private fun buildCellIcon(entry: ShopEntry): CellIcon = when (entry.kind) {
        "pokemon" -> {
            val spec = entry.pokemon
            val species = spec?.species
                ?.let { ResourceLocation.tryParse(it) }
                ?.let { PokemonSpecies.getByIdentifier(it) }
            if (spec != null && species != null) {
                val stack = if (spec.heldItemVisible) stackOfSpec(spec.heldItemSpec) else ItemStack.EMPTY
                // Pokémon icons need a parsable, known species; otherwise the cell draws no icon.
                CellIcon(entry, RenderablePokemon(species, spec.aspects.toMutableSet(), stack!!), FloatingState())
            } else {
                CellIcon(entry)
            }
        }
        "item" -> CellIcon(entry, stack = entry.item?.let { rebuildItemStack(it) }?.takeIf { !it.isEmpty })
        else -> CellIcon(entry)
    }

    private fun rebuildItemStack(spec: ShopItemSpec): ItemStack? = runCatching {
        // Needs a world's registries: no level gives null, and parse failures are swallowed.
        val lookup = minecraft?.level?.registryAccess() ?: return null
        val tag = CompoundTag().apply {
            putString("id", spec.itemId)
            putInt("count", 1)
            spec.componentsSpec?.let { put("components", it) }
        }
        ItemStack.parseOptional(lookup, tag)
    }.getOrNull()

    override fun isPauseScreen(): Boolean = false

    private fun label(key: String, value: String, width: Int = editColW()): Component {
        // The caption rendered with an empty value shows how much room is left for the value, at
        // least 12 px. Example: an 82 px column with a 40 px caption gives 34 px.
        val head = Component.translatable("cobblemarket.points.store.field.$key", "").string
        val room = (width - 8 - font.width(head)).coerceAtLeast(12)
        return Component.translatable("cobblemarket.points.store.field.$key", TextUtil.truncateString(value, room))
    }

    private fun shortField(key: String, value: String) {
        val btn = editButtons[key] ?: return
        // Short captions use the key's _short translation and carry the full caption as a tooltip.
        val head = Component.translatable("cobblemarket.points.store.field.${key}_short", "").string
        val room = (editColW() - 8 - font.width(head)).coerceAtLeast(12)
        btn.message = Component.translatable("cobblemarket.points.store.field.${key}_short",
            TextUtil.truncateString(value, room))
        btn.setTooltip(Tooltip.create(Component.translatable("cobblemarket.points.store.field.$key", value)))
    }

    private fun longValueButton(key: String, selected: Boolean, value: String) {
        val btn = editButtons[key] ?: return
        // Unselected, the button shows the normal caption. Selected, it shows just the value, with
        // the full caption in a tooltip sized to three columns.
        if (!selected) {
            btn.message = label(key, value)
            btn.setTooltip(null)
            return
        }
        btn.message = Component.literal(TextUtil.truncateString(value, editColW() - 8))
        btn.setTooltip(Tooltip.create(label(key, value, editColW() * 3)))
    }

    private data class BgRect(val x: Int, val y: Int, val w: Int, val h: Int)

    // Row of an option list: the value stored on pick, the plain label used for search and
    // display, an optional item stack or texture icon, the feature group key, the header flag and
    // the move source tags.
    internal class OptionItem(
        val value: String,
        val label: String,
        val stack: ItemStack? = null,
        labelText: Component? = null,
        val iconTexture: ResourceLocation? = null,
        val groupKey: String? = null,
        val isHeader: Boolean = false,
        val sources: Set<String> = emptySet()
    ) {
        /**
         * Styled label used for drawing, defaulting to the plain label.
         */
        val labelText: Component = labelText ?: Component.literal(label)
    }

    // Cached per slot; cellIcon compares the entry by reference to detect changes.
    private class CellIcon(
        val entry: ShopEntry,
        val renderable: RenderablePokemon? = null,
        val state: FloatingState? = null,
        val stack: ItemStack? = null,
    )

    // Cell positions are row-major by index. Example: 8 columns, a 144 px cell and a 43 px gap put
    // index 9 at column 1, row 1, that is start + 187 on both axes.
    private class GridLayout(
        val startX: Int,
        val startY: Int,
        val cols: Int,
        val rows: Int,
        val cell: Int,
        val gap: Int,
    ) {
        fun cellX(index: Int): Int = startX + (index % cols) * (cell + gap)
        fun cellY(index: Int): Int = startY + (index / cols) * (cell + gap)
    }

    // Icon drawn after a value in the buy view: a gender symbol or a size badge.
    private sealed interface FieldValueIcon {
        data class Gender(val male: Boolean) : FieldValueIcon
        data class Size(val badge: String) : FieldValueIcon
    }

    private data class IconRect(val x: Int, val y: Int, val size: Int)

    private companion object {
        private val BACKGROUND: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket",
            "textures/gui/background/points_market_background.png"
        )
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
        const val EDIT_ROW_STEP = 19
        const val FIELD_BREAK = "\n"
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
        const val GATED_WARN_COLOR = 0xFF5555
        const val EDIT_ILLEGAL_W = 18
        const val EDIT_FREE_SIZE = 16
        const val SNAPSHOT_SAVE_BTN_W = 80
        const val SNAPSHOT_ROW_H = 16
        const val SNAPSHOT_MORE_RESERVE = 12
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
        const val OPTION_ROW_STEP = 20
        const val OPTION_ROW_H = 18
        const val OPTION_ROW_ICON_W = 16
        const val OPTION_LIST_BOTTOM = 36
        const val DEFAULT_BALL_ID = "cobblemon:poke_ball"
        const val EV_TOTAL_MAX = 508
        const val DEFAULT_LEVEL = 1
        const val DEFAULT_FRIENDSHIP = 50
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

        /**
         * Stat order used by the IV and EV rows and by statIndexOf: HP, Attack, Defense, Sp. Atk,
         * Sp. Def, Speed.
         */
        private val STAT_LABELS = listOf("HP", "ATK", "DEF", "SPA", "SPD", "SPE")
        private val STAT_ABBR = listOf("HP", "Atk", "Def", "SpA", "SpD", "Spe")
        /**
         * Per-stat colors of the IV row, in the same order.
         */
        private val STAT_ROW_COLORS = listOf(0x66FF66, 0xFF6666, 0xFFCC66, 0x6699FF, 0x66FF99, 0xFF99FF)

        private val GENDER_ICON_MALE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pc/gender_icon_male.png")
        private val GENDER_ICON_FEMALE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pc/gender_icon_female.png")
        private val ALPHA_BADGE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/icon_size_alpha.png")
        /** 自由挑选锁定 / 解锁图标。 */
        private val FREE_PICK_LOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/pokemon/lock.png")
        private val FREE_PICK_UNLOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/pokemon/unlock.png")
        private val ILLEGAL_BADGE_ICON = EntryBadgeRenderer.ILLEGAL_BADGE_TEX

        /**
         * Index 0 is unset (random). editGender indexes this list, and the saved gender is the
         * string itself.
         */
        private val GENDER_VALUES = listOf("", "MALE", "FEMALE", "GENDERLESS")

        /** 异色预置值（空=不指定）。 */
        private val SHINY_PRESETS = listOf("", "1", "5", "10", "25", "50", "100")
        const val BUY_BTN_H = 16
        const val COUNT_FIELD_W = 40
        const val BUY_COUNT_MAX_LEN = 4
    }
}

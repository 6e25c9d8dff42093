package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.client.GachaTierCache
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaSource
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 单个商店的卡池管理屏。标题为商店名，商店名为空时用商店 id。
 */
class GachaTierAdminScreen(
    private val shopId: String,
    private val shopName: String,
    private val returnScreen: Screen? = null,
) : Screen(Component.literal(shopName.ifEmpty { shopId })) {

    /** 当前打开的对话框：无 / 卡池 / 模板。 */
    private enum class Dialog { NONE, TIER, TEMPLATE }

    /** 当前打开的选择列表：无 / 形态 / 精灵球。 */
    private enum class Picker { NONE, ASPECT, BALL }

    /** 列表行内宝可梦图标的渲染数据与其浮动状态。 */
    private class RowIcon(val renderable: RenderablePokemon, val state: FloatingState)

    private var backButton: NineSliceButton? = null

    private var dialog = Dialog.NONE
    private var editTierId: String? = null
    private var draftName = ""
    private var draftWeight = "1"
    private var draftShiny = ""
    private var draftAnnounce = false
    private var draftTierColor = 0
    private var draftAlphaPct = ""
    private var tierColorPickerOpen = false
    private var tierColorButton: NineSliceButton? = null
    /** 拾色弹窗当前颜色的 HSV 分量。 */
    private var tierPickerHue = 0f
    private var tierPickerSat = 0f
    private var tierPickerVal = 0f
    private var tierPickerDragMode = 0
    private var tierSvTextureId: ResourceLocation? = null
    private var tierSvTexture: DynamicTexture? = null
    private var tierSvImage: NativeImage? = null
    // 拾色弹窗各区域矩形 [x, y, w, h]
    private var tierPickerRect = IntArray(4)
    private var tierPickerSvRect = IntArray(4)
    private var tierPickerHueRect = IntArray(4)
    private var tierPickerPreviewRect = IntArray(4)
    private var tierPickerResetRect = IntArray(4)

    private var editorTab: GachaTierKind = GachaTierKind.POKEMON

    private val draftSpecies = mutableListOf<GachaSpeciesPick>()
    private val draftItems = mutableListOf<GachaItemPick>()
    private val draftSources = mutableListOf<GachaSource>()

    private var selectedSourceId: String? = null

    private var sourceScroll = 0

    private var labelExpanded = false

    private var labelScroll = 0
    // These are label-keyed caches, so each label's species set and list are computed once and
    // reused while the screen is open.
    private val labelSpeciesIdsCache = HashMap<String, Set<String>>()
    private val labelSpeciesListCache = HashMap<String, List<Species>>()

    private val sourceScrollBar = ScrollBar()

    /** 来源列表每行命中框 (source, [x,y,w,h])。 */
    private val sourceRowHits = mutableListOf<Pair<GachaSource, IntArray>>()

    /** 来源行删除按钮命中框 (source, [x,y,w,h])。 */
    private val sourceDeleteHits = mutableListOf<Pair<GachaSource, IntArray>>()

    private val labelHits = mutableListOf<Pair<String, IntArray>>()

    /** 当前选中的物品分组，-1 = 未选。 */
    private var selectedItemGroup = -1

    private val itemGroupHits = mutableListOf<Pair<Int, IntArray>>()
    private val itemGroupClearHits = mutableListOf<Pair<Int, IntArray>>()
    private var tplLevel = ""
    private var tplMinIvs = ""
    private var tplBall = ""
    private var tplSize = 0
    private var tplTradeable = true
    private var tplDmax = "0"
    private var tplBackup: ShopPokemonSpec? = null
    private var tplShinyField: EditBox? = null
    private var tplShinyButton: NineSliceButton? = null
    private var tplLevelField: EditBox? = null
    private var tplBallButton: NineSliceButton? = null
    private var tplSizeButton: NineSliceButton? = null
    private var tplDmaxField: EditBox? = null
    private var tplTradeableButton: NineSliceButton? = null
    private var tplMinIvsButton: NineSliceButton? = null
    private var tplAlphaButton: NineSliceButton? = null
    private var tplAlphaField: EditBox? = null
    private var tplShinyBackup = ""

    private var tplAlphaBackup = ""

    private var tplItemMin = ""
    private var tplItemMax = ""
    private var tplItemMinBackup = ""
    private var tplItemMaxBackup = ""
    private var tplItemMinField: EditBox? = null
    private var tplItemMaxField: EditBox? = null
    private var tplSaveButton: NineSliceButton? = null
    private var tplCancelButton: NineSliceButton? = null
    private var tplCloseButton: NineSliceButton? = null

    private var nameField: EditBox? = null
    private var weightField: EditBox? = null
    private val dialogButtons = mutableListOf<NineSliceButton>()
    /** 当前打开的选择列表。 */
    private var picker = Picker.NONE
    private var pickerAspectIndex = -1
    private val pickerRows = mutableListOf<PickerRow>()
    private var pickerScroll = 0
    // 选择列表布局坐标
    private var pickerStartX = 0
    private var pickerStartY = 0
    private var pickerRowW = 0
    private var pickerTotalRows = 0
    private var pickerSelField: EditBox? = null
    private var pickerSelectAllButton: NineSliceButton? = null
    private var lastSelectAllCapped = false
    private var pickerSelQuery = ""
    private var pickerSelScroll = 0
    // 搜索结果缓存，按上次的查询串判断是否需要重算
    private var filteredSpecies: List<Species> = emptyList()
    private var lastSpeciesQuery: String? = null
    private var allItemsCache: List<Pair<String, Component>>? = null
    private var allItemsLang: String? = null
    private var filteredItems: List<Pair<String, Component>> = emptyList()
    private var lastItemQuery: String? = null
    private val pickerSelRows = mutableListOf<Pair<String, IntArray>>()
    private var lastTooManyAt = 0L
    private val rowIcons = HashMap<String, RowIcon>()
    private val tierRows = mutableListOf<Pair<String, IntArray>>()
    private var lastCacheVersion = -1

    // The list is sorted once, on first use, by national dex number and then by name, so entries
    // sharing a number keep a stable order.
    private val allSpeciesSorted: List<Species> by lazy {
        PokemonSpecies.species
            .sortedWith(compareBy({ it.nationalPokedexNumber }, { it.name }))
    }
    private val pickerOccludedWidgets = mutableListOf<AbstractWidget>()

    /** 背景贴图按屏幕 92% 等比缩放的比例。 */
    private fun bgScale(): Float =
        minOf(width * 0.92f / TEX_W, height * 0.92f / TEX_H)

    /** 背景在屏幕中居中的矩形。 */
    private fun bgRect(): BgRect {
        // The smaller of the two ratios wins, so the texture keeps its 16:9 shape and fits inside
        // 92% of both sides. On 854x480 this gives s ≈ 0.6133, a 785x442 rectangle at (34, 19).
        val s = bgScale()
        val w = (TEX_W * s).roundToInt()
        val h = (TEX_H * s).roundToInt()
        return BgRect((width - w) / 2, (height - h) / 2, w, h)
    }

    /** 贴图边框宽度按 bgScale 换算后的尺寸。 */
    private fun borderInset(): Int = (TEX_BORDER * bgScale()).roundToInt()

    /** 贴图像素按 bgScale 换算为屏幕像素。 */
    private fun texPx(v: Int): Int = (v * bgScale()).roundToInt()

    /**
     * 把整张背景贴图缩放绘制到 (x,y,w,h) 区域内。
     */
    private fun drawBackgroundScaled(context: GuiGraphics, x: Int, y: Int, w: Int, h: Int) {
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        // The texture is drawn at its full 1280x720 size and scaled into w by h. The push/pop pair
        // keeps this scale from reaching later draws.
        context.pose().scale(w.toFloat() / TEX_W, h.toFloat() / TEX_H, 1f)
        context.blit(BACKGROUND, 0, 0, 0f, 0f, TEX_W, TEX_H, TEX_W, TEX_H)
        context.pose().popPose()
    }

    /** 主内容区 [x, y, w, h]，高度至少 80。 */
    private fun tierContentRect(): IntArray {
        val b = bgRect(); val by = borderInset()
        val px = texPx(POOL_EDGE)
        // The bottom edge keeps clear the scaled BACK_BOTTOM band plus 20 for the back button row
        // and a 6-pixel gap.
        val top = b.y + by + 6;  val bot = b.y + b.h - texPx(BACK_BOTTOM) - 20 - 6
        // The 80-pixel floor keeps a positive height when the screen is very short and bot would
        // sit above top.
        return intArrayOf(b.x + px, top, b.w - px * 2, maxOf(80, bot - top))
    }

    /** 左栏宽度：内容宽的 45%，限制在 280..340，并至少给右栏留 140。 */
    private fun tierLeftW(): Int = ((tierContentRect()[2] * 0.45f).roundToInt()).coerceIn(280, 340).coerceAtMost(tierContentRect()[2] - 140)
    // The left column is capped at content width minus 140, so on a narrow screen it can fall
    // below 280. For example, content 400 wide gives 180, which is raised to 280 and then cut back
    // to 260. The right column then starts 16 pixels after the left column.
    private fun tierRightX(): Int = tierContentRect()[0] + tierLeftW() + 16
    // The right column's width is whatever remains up to the content area's right edge. With the
    // 400-wide example that is 400 - 260 - 16 = 124.
    private fun tierRightW(): Int = tierContentRect()[0] + tierContentRect()[2] - tierRightX()

    // The rows that fit are the content height minus a 22-pixel header and 10 pixels of padding,
    // divided by ROW_H. At least one row is always returned. For example, height 200 gives (200 -
    // 32) / 24 = 7.
    private fun tierVisibleRows(): Int {
        val rc = tierContentRect()
        return (((rc[3] - 22 - 10) / ROW_H)).coerceAtLeast(1)
    }

    // Screen.init runs on first open and again on every resize. Any open colour popup is closed
    // before the cache is requested and the layout is rebuilt.
    override fun init() {
        super.init()
        closeTierColorPicker()
        GachaTierCache.request(shopId)
        rebuildMain()
    }

    private companion object {
        val BACKGROUND: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/background/points_market_background.png"
        )
        const val TEX_W = 1280
        const val TEX_H = 720
        const val MARGIN_RATIO = 0.04f
        const val TEX_BORDER = 90
        const val BACK_W = 50
        const val BACK_H = 16
        const val TITLE_TOP = 28
        const val POOL_EDGE = 78
        const val DIVIDER_EXTEND = 2
        const val DIVIDER_GAP = 6
        const val BACK_BOTTOM = 75
        const val ROW_H = 24
        const val TIER_MINI_CELL = 20
        const val LIST_ROW_H = 20
        const val ROW_ICON = 16
        const val PICKER_MAX = 64
        const val SEL_ROW_H = 24
        const val SEL_ICON = 20
        const val SEL_SCROLLBAR_W = 8
        const val SOURCE_ROW_H = 24
        const val SOURCE_BTN_W = 38
        const val SOURCE_BTN_H = 16
        const val TIER_LEFT_MIN = 280
        const val TIER_LEFT_MAX = 340
        const val FORM_INDENT = 20
        const val TIER_PICKER_PAD = 10
        const val TIER_PICKER_SV_W = 110
        const val TIER_PICKER_SV_H = 84
        const val TIER_PICKER_HUE_W = 12
        const val TIER_PICKER_GAP = 10
        const val TIER_PICKER_PREVIEW_H = 12
        const val TIER_PICKER_RESET_GAP = 6
        const val TIER_PICKER_RESET_H = 14
        /**
         * 152 equals PAD + SV_W + GAP + HUE_W + PAD, that is 10 + 110 + 10 + 12 + 10.
         */
        const val TIER_PICKER_W = 152
        /**
         * 146 equals PAD + SV_H + GAP + PREVIEW_H + RESET_GAP + RESET_H + PAD, that is 10 + 84 +
         * 10 + 12 + 6 + 14 + 10.
         */
        const val TIER_PICKER_H = 146
        const val TIER_DEFAULT_CELL_COLOR = 0x2F2F2F
        val CHANCE_PRESETS = listOf("", "1", "5", "10", "25", "50", "100")
        const val SHINY_STAR = "\u2605"
        val ALPHA_BADGE_ICON = ResourceLocation.fromNamespaceAndPath(
            "cobblemon", "textures/gui/summary/icon_size_alpha.png"
        )
        const val ALPHA_BADGE_TEX_W = 37
        const val ALPHA_BADGE_TEX_H = 16
        const val ALPHA_BADGE_SCALE = 0.5f
        const val LEVEL_LABEL_KEY = "cobblemarket.gui.lv"
        /**
         * Three columns with two 9-pixel gaps and 10 pixels of padding on each side leave (284 -
         * 20 - 18) / 3 = 82 pixels per column.
         */
        const val TEMPLATE_DIALOG_W = 284
        /**
         * 177 equals ROWS_TOP 34 plus seven rows of ROW_STEP 19 plus PAD 10.
         */
        const val TEMPLATE_DIALOG_H = 177
        const val TEMPLATE_PAD = 10
        const val TEMPLATE_COL_GAP = 9
        const val TEMPLATE_COLS = 3
        const val TEMPLATE_ROWS_TOP = 34
        const val TEMPLATE_ROW_STEP = 19
        const val TEMPLATE_ROW_H = 16
        const val MIN_INPUT_AFTER_LABEL = 20
        const val GACHA_HELD_BTN_W = 16
        /**
         * This value is negative and distinct from -1, so it never collides with "no group
         * selected".
         */
        const val ITEM_GROUP_CUSTOM = -2
        const val ITEM_CUSTOM_ROW_PREFIX = "custom#"
        val HAND_ICON: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/cursor/hand.png"
        )
        val BROADCAST_ICON: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/icon/broadcast.png"
        )
        const val PICKER_ROW_H = 18
        const val PICKER_ROW_STEP = 20
        const val PICKER_PAD = 5
    }

}

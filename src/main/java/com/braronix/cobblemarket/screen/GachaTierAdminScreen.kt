/*
 * Lets an admin list and edit one shop's gacha tiers on the client. Tiers come from
 * GachaTierCache, and any edit is sent back as a full tier list through GachaTierCache.save.
 * Opening a tier copies it into draft fields: name, weight, chances, colour, species and item
 * picks, and sources. Every sub-view edits only those drafts: the template dialog, the HSV colour
 * panel, and the aspect and ball pickers. saveTier turns the drafts back into a GachaTier. Each
 * mode change rebuilds the widget set with clearWidgets. The render passes record row hit
 * rectangles every frame, and mouseClicked reads them, so what a click hits depends on the last
 * frame drawn.
 */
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
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.currency.effectiveKind
import net.minecraft.ChatFormatting
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.PhotoImageCodec
import com.braronix.cobblemarket.client.PhotoTextureIds
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import com.braronix.cobblemarket.client.ItemSearchIndex
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import com.braronix.cobblemarket.network.MarketResultPayload
import net.minecraft.network.chat.Style
import com.braronix.cobblemarket.currency.GachaItemTemplate
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.cobblemon.mod.common.client.settings.ServerSettings
import net.minecraft.client.gui.components.Tooltip
import kotlin.ranges.IntRange
import com.braronix.cobblemarket.currency.GachaTier
import java.util.Locale
import java.util.UUID
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.cobblemon.mod.common.api.pokeball.PokeBalls
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.util.SpeciesText
import java.util.HashMap
import kotlin.Pair
import org.lwjgl.glfw.GLFW

/**
 * 单个商店的卡池管理屏。标题为商店名，商店名为空时用商店 id。
 *
 * Admin screen for gacha tiers: a main tier list plus a TIER or TEMPLATE dialog. Mouse input is
 * routed by layer, in this order: the open picker, then the tier colour picker, then the dialog
 * body. Each layer consumes clicks it does not use instead of passing them through.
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

    // Set by rebuildMain. It returns to returnScreen when one was given; otherwise it starts the
    // close animation, the same choice Escape makes on the main list.
    private var backButton: NineSliceButton? = null

    // Selects which widget set init rebuilds after a resize, and which branch every render and
    // input handler takes.
    private var dialog = Dialog.NONE
    // Null while adding a new tier. saveTier then generates a UUID, and buildTierDialog hides the
    // delete button. A non-null id is kept even when the cached tier with that id has vanished.
    private var editTierId: String? = null
    private var draftName = ""
    // Kept as text while editing. The weight responder already strips non-digits, and saveTier
    // parses the text, falling back to 1 and clamping.
    private var draftWeight = "1"
    /** Shiny chance in percent, shown on the shiny button. */
    private var draftShiny = ""
    // 是否在这一档位被抽中时面向全服广播。
    private var draftAnnounce = false
    // TIER 弹窗中正在编辑的颜色
    private var draftTierColor = 0
    /** Alpha chance in percent, shown on the alpha button. */
    private var draftAlphaPct = ""
    // 在 TIER 弹窗里弹出的 HSV 调色面板
    private var tierColorPickerOpen = false
    // 档位颜色按钮（dialog 内）：点击打开颜色选择子面板。
    private var tierColorButton: NineSliceButton? = null
    /** 拾色弹窗当前颜色的 HSV 分量。 */
    private var tierPickerHue = 0f
    // Saturation and value each lie in 0..1, like the hue, and together they place the marker ring
    // on the SV plane.
    private var tierPickerSat = 0f
    private var tierPickerVal = 0f
    // 拖拽状态：0 = 无；1 = 拖 SV 平面；2 = 拖 hue 滑条
    private var tierPickerDragMode = 0
    // The SV plane texture is made by ensureTierSvTexture and freed by destroyTierSvTexture. These
    // three fields are all set or all null, and they are null whenever the colour panel is closed.
    private var tierSvTextureId: ResourceLocation? = null
    private var tierSvTexture: DynamicTexture? = null
    private var tierSvImage: NativeImage? = null
    // 拾色弹窗各区域矩形 [x, y, w, h]
    // 选择器外框（[x, y, w, h]）
    private var tierPickerRect = IntArray(4)
    // SV 平面（[x, y, w, h]）
    private var tierPickerSvRect = IntArray(4)
    // hue 滑条（[x, y, w, h]）
    private var tierPickerHueRect = IntArray(4)
    // 底部预览条（[x, y, w, h]）
    private var tierPickerPreviewRect = IntArray(4)
    // 恢复按钮（[x, y, w, h]）
    private var tierPickerResetRect = IntArray(4)

    // 源 tab：决定左侧源行与右侧选择池的类型（物种 / 物品）。
    private var editorTab: GachaTierKind = GachaTierKind.POKEMON

    /** 编辑会话的可抽目标草稿。 */
    private val draftSpecies = mutableListOf<GachaSpeciesPick>()
    // The item picks are copied from the tier when its dialog opens and are saved as a list. Picks
    // with componentsSpec form the virtual "custom" group, while plain picks are toggled by item
    // id.
    private val draftItems = mutableListOf<GachaItemPick>()
    // Each source is a species scope: an empty label means all species, and otherwise only the
    // species carrying that label. openTierDialog makes sure at least one source exists.
    private val draftSources = mutableListOf<GachaSource>()

    /** 文字/物品 读条 下当前正在编辑的来源配置行（id）；null = 未选中。 */
    private var selectedSourceId: String? = null

    /** 来源区（读条正文 或 物品 分组入口）的纵向滚动行数。 */
    private var sourceScroll = 0

    /** 读条 tab：「＋ 添加来源」是否展开成标签列表态。 */
    private var labelExpanded = false

    // A row offset into GachaTierCache.labels. drawSourceAreaBackgrounds clamps it to the label
    // count on each draw.
    private var labelScroll = 0
    // Filled lazily per label by labelSpeciesIds and labelSpeciesSorted, and kept for the whole
    // life of the screen. The species set is read at first use.
    private val labelSpeciesIdsCache = HashMap<String, Set<String>>()
    private val labelSpeciesListCache = HashMap<String, List<Species>>()

    /** 来源区滚动条。 */
    private val sourceScrollBar = ScrollBar()

    /** 来源列表每行命中框 (source, [x,y,w,h])。 */
    private val sourceRowHits = mutableListOf<Pair<GachaSource, IntArray>>()

    /** 来源行删除按钮命中框 (source, [x,y,w,h])。 */
    private val sourceDeleteHits = mutableListOf<Pair<GachaSource, IntArray>>()

    /** 「＋ 添加来源」标签列表的候选命中：label -> rect。 */
    private val labelHits = mutableListOf<Pair<String, IntArray>>()

    /** 当前选中的物品分组，-1 = 未选。 */
    private var selectedItemGroup = -1

    // Maps each item-group row index to its rectangle: 0 is all picked items, 1 is the custom
    // picks, and n ≥ 2 is ItemSearchIndex group n−2.
    private val itemGroupHits = mutableListOf<Pair<Int, IntArray>>()
    /** 「清空该组」按钮命中。 */
    private val itemGroupClearHits = mutableListOf<Pair<Int, IntArray>>()
    // Template values are held as text mirroring their edit boxes; an empty string means "not
    // set", and buildTemplateDraft parses them.
    private var tplLevel = ""
    private var tplMinIvs = ""
    /** 模板的精灵球。 */
    private var tplBall = ""
    // Zero means random size, and n ≥ 1 means PokemonSizeCategory entry n−1. cycleTemplateSize
    // wraps it through all the entries and back to 0.
    private var tplSize = 0
    private var tplTradeable = true
    // Kept as text. buildTemplateDraft reads a non-number as 0, and a click elsewhere refills an
    // emptied field with "0".
    private var tplDmax = "0"
    // A snapshot taken by openTemplateDialog. backToTierDialog(false) restores it through
    // loadTemplateDraft, and a null snapshot restores the defaults.
    private var tplBackup: ShopPokemonSpec? = null
    // Mini-dialog widgets (column-aligned rows):
    // [shiny] | [shiny % field] | [level field], then [alpha] | [alpha % field] | [ball],
    // then [size] | [dmax field] | [tradeable], then [min IVs].
    // "%" is a fixed hint and "Lv." a fixed prefix; only the value after them is editable.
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
    // These backups hold the shiny and alpha percentages that the template dialog also edits, so
    // that cancel can undo them.
    private var tplShinyBackup = ""

    private var tplAlphaBackup = ""

    // Default item count range, editable in this inner pop-up.
    private var tplItemMin = ""
    private var tplItemMax = ""
    // Snapshots of the item-count texts, restored when the template dialog is cancelled.
    private var tplItemMinBackup = ""
    private var tplItemMaxBackup = ""
    private var tplItemMinField: EditBox? = null
    private var tplItemMaxField: EditBox? = null
    private var tplSaveButton: NineSliceButton? = null
    private var tplCancelButton: NineSliceButton? = null
    private var tplCloseButton: NineSliceButton? = null

    // The name and weight boxes of the tier dialog. clearWidgets does not reset them, so
    // syncTierFields reads them before each rebuild.
    private var nameField: EditBox? = null
    private var weightField: EditBox? = null
    // Holds the buttons created by the current dialog build; the list is cleared at each rebuild
    // so it matches the widgets on screen.
    private val dialogButtons = mutableListOf<NineSliceButton>()
    /** 当前打开的选择列表。 */
    private var picker = Picker.NONE
    // An index into draftSpecies, naming the species whose aspects the ASPECT picker edits. An
    // out-of-range index makes that picker list nothing.
    private var pickerAspectIndex = -1
    /** 选择器内容区的可点击行（命中时调用 applyPicker）。 */
    private val pickerRows = mutableListOf<PickerRow>()
    /** 选择器的纵向滚动偏移，单位行。 */
    private var pickerScroll = 0
    // 选择列表布局坐标
    private var pickerStartX = 0
    // These are written by the picker background pass and read by its foreground pass in the same
    // frame, for the empty text and the scroll hint.
    private var pickerStartY = 0
    private var pickerRowW = 0
    private var pickerTotalRows = 0
    /** 选择器搜索框。 */
    private var pickerSelField: EditBox? = null
    // Its selected look is synced every frame with isAllVisiblePicked, inside
    // drawTierRowBackgrounds.
    private var pickerSelectAllButton: NineSliceButton? = null
    /** 全选模式: true 表示上次"全选"因 4096 上限未选完, 再点一次 = 全不选. */
    private var lastSelectAllCapped = false
    /** 选池搜索词。物种 Tab 搜物种、物品 Tab 搜物品。 */
    private var pickerSelQuery = ""
    /** 箱子选择器已选框的纵向滚动偏移，单位行。 */
    private var pickerSelScroll = 0
    // 搜索结果缓存，按上次的查询串判断是否需要重算
    private var filteredSpecies: List<Species> = emptyList()
    // Null forces refreshSpeciesFilter to recompute on the next frame; any source or tab change
    // sets it to null.
    private var lastSpeciesQuery: String? = null
    // The full item list with display names, rebuilt when the client language code changes.
    private var allItemsCache: List<Pair<String, Component>>? = null
    private var allItemsLang: String? = null
    /** 缓存: (query) → 过滤后的物品 id 列表 (+ 显示名). */
    private var filteredItems: List<Pair<String, Component>> = emptyList()
    // Null forces refreshItemFilter to recompute. Item edits that change the custom group set it
    // to null, because that group's rows come from the drafts.
    private var lastItemQuery: String? = null
    /** 箱子选择器已选框里每个 id 行的命中 rect（整行命中）。 */
    private val pickerSelRows = mutableListOf<Pair<String, IntArray>>()
    // The time of the last "too many" message; failThrottled shows at most one such message every
    // two seconds.
    private var lastTooManyAt = 0L
    // Holds one icon per species and aspect set, so that each floating animation state lasts
    // between frames. closeDialog clears it.
    private val rowIcons = HashMap<String, RowIcon>()
    // 每行 tier 的 id 与行区域（[x, y, w, h]）
    private val tierRows = mutableListOf<Pair<String, IntArray>>()
    // Starts at −1, so the first tick always rebuilds the main list against the cache version.
    private var lastCacheVersion = -1

    // Sorted by national dex number, then by name. Species that share a number, or that have no
    // number, keep a stable order.
    private val allSpeciesSorted: List<Species> by lazy {
        PokemonSpecies.species
            .sortedWith(compareBy({ it.nationalPokedexNumber }, { it.name }))
    }
    // 被调色面板遮挡而暂时隐藏的控件
    private val pickerOccludedWidgets = mutableListOf<AbstractWidget>()

    /** 背景贴图按屏幕 92% 等比缩放的比例。 */
    private fun bgScale(): Float =
        minOf(width * 0.92f / TEX_W, height * 0.92f / TEX_H)

    /** 背景在屏幕中居中的矩形。 */
    private fun bgRect(): BgRect {
        // Example: on a 1000×600 screen the scale is min(920/1280, 552/720) = 0.71875. That gives
        // 920×518 (517.5 rounds up), drawn at (40, 41).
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
        // The translate and scale let a single blit of the full 1280×720 texture fill the target
        // rectangle. popPose restores the matrix so that later draws are not scaled.
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(w.toFloat() / TEX_W, h.toFloat() / TEX_H, 1f)
        context.blit(BACKGROUND, 0, 0, 0f, 0f, TEX_W, TEX_H, TEX_W, TEX_H)
        context.pose().popPose()
    }

    /** 主内容区 [x, y, w, h]，高度至少 80。 */
    private fun tierContentRect(): IntArray {
        // The top sits 6px below the scaled border. The bottom leaves room for the scaled bottom
        // margin, a 20px footer button row and a 6px gap, so the list never reaches the footer
        // buttons.
        val b = bgRect(); val by = borderInset()
        val px = texPx(POOL_EDGE)
        val top = b.y + by + 6;  val bot = b.y + b.h - texPx(BACK_BOTTOM) - 20 - 6
        return intArrayOf(b.x + px, top, b.w - px * 2, maxOf(80, bot - top))
    }

    /** 左栏宽度：内容宽的 45%，限制在 280..340，并至少给右栏留 140。 */
    private fun tierLeftW(): Int = ((tierContentRect()[2] * 0.45f).roundToInt()).coerceIn(280, 340).coerceAtMost(tierContentRect()[2] - 140)
    // A 16px gutter separates the columns, and the right column runs to the right edge of the
    // content.
    private fun tierRightX(): Int = tierContentRect()[0] + tierLeftW() + 16
    private fun tierRightW(): Int = tierContentRect()[0] + tierContentRect()[2] - tierRightX()

    // Subtracts the 22px search row and a 10px margin; for example, a content height of 300 gives
    // (300−32)/24 = 11 rows, and never fewer than 1.
    private fun tierVisibleRows(): Int {
        val rc = tierContentRect()
        return (((rc[3] - 22 - 10) / ROW_H)).coerceAtLeast(1)
    }

    // Runs on first open and on every resize. The colour panel is closed because its texture and
    // rectangles depend on the screen size. The widget set is then rebuilt for whichever dialog is
    // open, from drafts that survive the resize.
    override fun init() {
        super.init()
        closeTierColorPicker()
        GachaTierCache.request(shopId)
        when (dialog) {
            Dialog.NONE -> rebuildMain()
            Dialog.TIER -> rebuildTierDialogKeepDraft()
            Dialog.TEMPLATE -> { buildTemplateDialog(); updateTemplateFieldVisibility() }
        }
    }

    // Drops all widgets and tier hit rectangles, then adds only the back button and the centred
    // "add tier" button of the list view.
    private fun rebuildMain() {
        clearWidgets()
        tierRows.clear()
        dialogButtons.clear()
        backButton = null

        val bg = bgRect()
        val inset = borderInset()

        backButton = NineSliceButton(
            bg.x + bg.w - inset - 50, bg.y + inset + 3, 50, 16, Component.literal(""),
            { if (returnScreen != null) minecraft?.setScreen(returnScreen) else CloseAnimation.start(null) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back")
        ).also { addRenderableWidget(it) }

        // Uses the same bottom offset as the tier dialog footer, so the buttons sit in the same
        // place in both views.
        val footerY = bg.y + bg.h - texPx(75) - 20
        val addW = 100
        val startX = bg.x + bg.w / 2 - (addW / 2)

        addRenderableWidget(
            NineSliceButton(
                startX, footerY, addW, 20,
                Component.translatable("cobblemarket.gacha.admin.add_tier"),
                {
                    // New tiers are refused once the cache already holds eight.
                    if (GachaTierCache.tiers.size >= 8) {
                        fail("cobblemarket.gacha.admin.too_many_tiers")
                    } else {
                        openTierDialog(null)
                    }
                }
            )
        )
    }

    // Draws the background layer: the backdrop texture, plus row frames for the active view.
    // super.render draws widgets after this, and render adds text on top, so the frames never
    // cover labels.
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val bg = bgRect()
        drawBackgroundScaled(context, bg.x, bg.y, bg.w, bg.h)
        when (dialog) {
            Dialog.NONE -> drawMainRowBackgrounds(context, mouseX, mouseY)
            // The picker background goes last, so its panel covers the row frames drawn before it.
            Dialog.TIER -> {
                // 调色器打开期间不高亮底下的 tier/source 行
                val hoverX = if (tierColorPickerOpen) -1 else mouseX
                val hoverY = if (tierColorPickerOpen) -1 else mouseY
                drawTierRowBackgrounds(context, hoverX, hoverY)
                drawSourceAreaBackgrounds(context, hoverX, hoverY)
                if (picker != Picker.NONE) drawPickerBackground(context, mouseX, mouseY)
            }
            Dialog.TEMPLATE -> {
                // The template dialog dims everything behind it, then draws its own frame centred
                // by dialogRect.
                drawScreenDimMask(context, width, height)
                val (dx, dy, dw, dh) = dialogRect()
                drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dx, dy, dw, dh, 0, 40)
                if (picker != Picker.NONE) drawPickerBackground(context, mouseX, mouseY)
            }
        }
    }

    // beginFrame comes first for the icon registry. Occlusion is updated before super.render, so
    // widgets hidden under the colour panel are already invisible when the widgets draw.
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        IconRegistry.beginFrame(mouseX, mouseY)
        updateColorPickerOccludedWidgets()
        super.render(context, mouseX, mouseY, delta)
        val bg = bgRect()
        when (dialog) {
            Dialog.NONE -> {
                val lineTop = bg.y + borderInset() + 16 + 6
                context.drawCenteredString(
                    font,
                    Component.translatable(
                        "cobblemarket.gacha.admin.title",
                        Component.literal(shopName.ifEmpty { shopId })
                    ).withStyle(ChatFormatting.GOLD),
                    bg.x + bg.w / 2, bg.y + texPx(28), 0xFFFFFF
                )

                drawTierListForeground(context, lineTop + 4)
            }
            else -> {
                renderDialogForeground(context, mouseX, mouseY, delta)
                if (dialog == Dialog.TIER && tierColorPickerOpen) {
                    drawTierColorPicker(context, mouseX, mouseY)
                }
            }
        }
    }

    // Must use the same left edge, top and 24px step as drawTierListForeground, so each hover
    // frame lines up with the hit rectangle recorded there.
    private fun drawMainRowBackgrounds(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val bg = bgRect()
        val lineLeft = bg.x + texPx(78) - 2
        val lineRight = bg.x + bg.w - texPx(78) + 2
        val lineTop = bg.y + borderInset() + 16 + 6
        val lineBottom = bg.y + bg.h - texPx(75) - 20 - 6
        context.fill(lineLeft, lineTop, lineRight, lineTop + 1, GuiColors.DIVIDER)
        context.fill(lineLeft, lineBottom, lineRight, lineBottom + 1, GuiColors.DIVIDER)

        val tiers = GachaTierCache.tiers
        // With no tiers only the two dividers are drawn, and the foreground shows the empty
        // message.
        if (tiers.isEmpty()) return
        val listLeft = bg.x + texPx(78) + 4
        val listW = bg.w - texPx(78) * 2 - 8
        var y = lineTop + 4
        for (t in tiers) {
            // The horizontal test includes the right edge, while tierRows hits are half-open, so
            // one pixel column highlights without being clickable.
            val hovered = mouseX in listLeft..(listLeft + listW) && mouseY in y until (y + 24)
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, listLeft, y, listW, 24, if (hovered) 1 else 0, 120)
            y += 24
        }
    }

    // tierRows is rebuilt on every frame here. mouseClicked in the list view reads it, so a click
    // matches the rows as last drawn.
    private fun drawTierListForeground(context: GuiGraphics, startY: Int) {
        tierRows.clear()
        val bg = bgRect()
        val tiers = GachaTierCache.tiers
        val listLeft = bg.x + texPx(78) + 4
        val listW = bg.w - texPx(78) * 2 - 8
        if (tiers.isEmpty()) {
            context.drawCenteredString(
                font, Component.translatable("cobblemarket.gacha.admin.empty"), bg.x + bg.w / 2, startY + 20, 0xAAAAAA
            )
            return
        }

        // The total is raised to at least 1, so a list whose weights are all zero shows 0.0%
        // instead of dividing by zero. With weights 3 and 1 the rows read 75.0% and 25.0%.
        val totalWeight = tiers.sumOf { it.weight }.coerceAtLeast(1)
        var y = startY

        for (t in tiers) {
            tierRows.add(t.id to intArrayOf(listLeft, y, listW, 24))

            val prob = if (t.weight > 0) t.weight * 100.0 / totalWeight else 0.0
            val kind = effectiveKind(t)
            // The row is split into seven equal steps; the name column starts after the 20px
            // colour cell.
            val colStep = listW / 7
            var x = listLeft + 6

            // tier 色方块
            val miniCell = 20
            val miniY = y + (24 - miniCell) / 2
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, miniY, miniCell, miniCell, 0, 40)
            drawDialogInnerTint(context, x, miniY, miniCell, miniCell, t.color)
            x += miniCell + 6
            context.drawString(font, Component.literal(t.name), x, y + 8, 0xFFFFFF)
            x += colStep

            // 类型：宝可梦 / 物品 / 混合
            val typeKey = when (kind) {
                GachaTierKind.POKEMON -> "cobblemarket.shop_admin.type.pokemon"
                GachaTierKind.ITEM -> "cobblemarket.shop_admin.type.item"
                GachaTierKind.BOTH -> "cobblemarket.shop_admin.type.both"
            }
            context.drawString(font, Component.translatable(typeKey), x, y + 8, 0xAAAAAA)
            x += colStep

            // 概率 N%
            context.drawString(font, Component.literal("${"%.1f".format(prob)}%"), x, y + 8, 0xFFD700)
            x += colStep

            // 闪率/Alpha 列按概念分两边：pokemon 才有 shiny/alpha；item-only 行显示 —（无闪率/alpha 概念）；BOTH 行照常显示
            val hasPokemonSide = kind != GachaTierKind.ITEM
            val hasItemSide = kind != GachaTierKind.POKEMON

            // 闪率 N.N%（仅 pokemon 侧，否则 —）
            if (hasPokemonSide) {
                context.drawString(font, Component.translatable("cobblemarket.gacha.admin.shiny_pct", "%.1f".format(t.shinyChance * 100.0)), x, y + 8, 0x55FF55)
            } else
                context.drawString(font, Component.literal("—"), x, y + 8, 0x666666)
            x += colStep

            // Alpha N.N%（仅 pokemon 侧，否则 —）
            if (hasPokemonSide) {
                context.drawString(font, Component.translatable("cobblemarket.gacha.admin.alpha_pct", "%.1f".format(t.alphaChance * 100.0)), x, y + 8, 0xFF9F43)
            } else context.drawString(font, Component.literal("—"), x, y + 8, 0x666666)
            x += colStep

            // 物品 xN~M（仅 item 侧，否则 —）
            if (hasItemSide) {
                // A tier without an item template shows "1~1", the same defaults that
                // buildItemTemplateDraft stands for by returning null.
                val mn = t.itemTemplate?.minCount ?: 1
                val mx = t.itemTemplate?.maxCount ?: 1
                context.drawString(font, Component.translatable("cobblemarket.gacha.admin.item_qty", mn, mx), x, y + 8, 0xFFFFFF)
            } else {
                context.drawString(font, Component.literal("—"), x, y + 8, 0x666666)
            }
            x += colStep

            // 内容物
            context.drawString(
                font,
                Component.translatable("cobblemarket.gacha.admin.content_count", t.speciesPicks.size + t.items.size),
                x, y + 8, 0xAAAAAA
            )

            y += 24
        }
    }

    // Width and height are capped to the screen minus 24, then raised to 240×110. On a screen 250
    // wide the dialog is therefore 240 wide, wider than the capped value.
    private fun dialogRect(): IntArray {
        val w = minOf(284, width - 24).coerceAtLeast(240)
        val h = minOf(177, height - 24).coerceAtLeast(110)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    // 调色面板居中于 tier 内容区并限制在屏幕内，再依次排出 SV 平面、hue 滑条、预览条与恢复按钮
    private fun layoutTierColorPicker() {
        // Example: a content rectangle at x 50, width 600 puts the panel at 50+(600−152)/2 = 274.
        // The panel is then kept at least 4px inside the screen on each side.
        val rect = tierContentRect()
        val x = (rect[0] + (rect[2] - 152) / 2).coerceIn(4, (width - 152 - 4).coerceAtLeast(4))
        val y = (rect[1] + (rect[3] - 146) / 2).coerceAtLeast(4).coerceAtMost((height - 146 - 4).coerceAtLeast(4))
        tierPickerRect = intArrayOf(x, y, 152, 146)
        tierPickerSvRect = intArrayOf(x + 10, y + 10, 110, 84)
        tierPickerHueRect = intArrayOf(x + 10 + 110 + 10, y + 10, 12, 84)
        tierPickerPreviewRect = intArrayOf(x + 10, y + 10 + 84 + 10, 132, 12)
        tierPickerResetRect = intArrayOf(x + 10, y + 10 + 84 + 10 + 12 + 6, 132, 14)
    }

    // 隐藏与调色面板重叠的控件，面板关闭后恢复可见
    private fun updateColorPickerOccludedWidgets() {
        // All widgets hidden last frame are restored first, then the overlap is worked out again.
        // A widget is hidden only while its box strictly overlaps the panel, and it comes back as
        // soon as the panel moves away or closes.
        for (w in pickerOccludedWidgets) w.visible = true
        pickerOccludedWidgets.clear()
        if (!tierColorPickerOpen) return
        val r = tierPickerRect
        if (r[2] > 0 && r[3] > 0) {
            children().filterIsInstance<AbstractWidget>().forEach { w ->
                val intersects = w.x < r[0] + r[2] && w.x + w.width > r[0] && w.y < r[1] + r[3] &&
                    w.y + w.height > r[1]
                if (intersects) {
                    w.visible = false
                    pickerOccludedWidgets.add(w)
                }
            }
        }
    }

    // Only one overlay is open at a time: an open list picker is closed first. HSV is seeded from
    // the draft colour, or from the fixed fallback while the draft is zero. The SV texture is
    // built before the first draw. Clearing focus keeps key presses out of the edit boxes
    // underneath.
    private fun openTierColorPicker() {
        if (tierColorPickerOpen) return
        if (picker != Picker.NONE) setPicker(Picker.NONE)
        val hsv = rgbToHsv(if (draftTierColor != 0) draftTierColor else 0x2F2F2F)
        tierPickerHue = hsv[0]
        tierPickerSat = hsv[1]
        tierPickerVal = hsv[2]
        ensureTierSvTexture()
        updateTierSvTexture()
        tierPickerDragMode = 0
        tierColorPickerOpen = true
        layoutTierColorPicker()
        setFocused(null)
    }

    // Called from init, removed, openTierDialog and closeDialog as well as the UI. Any path that
    // leaves the panel therefore frees its texture and makes its hidden widgets visible again.
    private fun closeTierColorPicker() {
        tierColorPickerOpen = false
        tierPickerDragMode = 0
        destroyTierSvTexture()
        // picker 关闭后让被隐藏的按钮重新可见&可点
        for (w in pickerOccludedWidgets) w.visible = true
        pickerOccludedWidgets.clear()
    }

    // ===== tier color picker =====
    private fun ensureTierSvTexture() {
        // Returns at once if the texture already exists. The 110×84 image matches the SV
        // rectangle, so the blit is one-to-one. If registration throws, the texture is closed and
        // the fields stay null, and the panel then draws without its plane image.
        if (tierSvTexture != null) return
        val mc = minecraft ?: return
        val id = PhotoTextureIds.next("gacha_tier_color_sv")
        val image = NativeImage(110, 84, false)
        val texture = DynamicTexture(image)
        try {
            mc.textureManager.register(id, texture)
        } catch (e: Exception) {
            runCatching { texture.close() }
            CobbleMarketClient.LOGGER.warn("Failed to register gacha tier color picker texture", e)
            return
        }
        tierSvTextureId = id
        tierSvTexture = texture
        tierSvImage = image
    }

    // Repaints the whole image for the current hue and uploads it; hue changes are the only other
    // caller, so saturation and value drags cost no upload.
    private fun updateTierSvTexture() {
        val image = tierSvImage ?: return
        fillTierSvImage(image, tierPickerHue)
        tierSvTexture?.upload()
    }

    private fun destroyTierSvTexture() {
        // Errors during release are caught, so closing still clears the fields when the texture
        // manager refuses.
        tierSvTextureId?.let { id -> runCatching { minecraft?.textureManager?.release(id) } }
        tierSvTextureId = null
        tierSvTexture = null
        tierSvImage = null
    }

    // Saturation grows left to right and value falls top to bottom. Dividing by w−1 and h−1 makes
    // the last column reach saturation exactly 1 and the bottom row reach value exactly 0, and the
    // coerceAtLeast(1) guards a 1-pixel image.
    private fun fillTierSvImage(image: NativeImage, hue: Float) {
        val w = image.width
        val h = image.height
        for (y in 0 until h) {
            val val01 = 1f - y.toFloat() / (h - 1).coerceAtLeast(1)
            for (x in 0 until w) {
                val sat01 = x.toFloat() / (w - 1).coerceAtLeast(1)
                image.setPixelRGBA(x, y, PhotoImageCodec.packOpaqueAbgr(hsvToRgb(hue, sat01, val01)))
            }
        }
    }

    // The inverse of the fill mapping. With the plane at x = 100 and width 110, mouseX 154.5 gives
    // 54.5/109 = 0.5 saturation. Results are clamped, so a drag past an edge pins the marker
    // there, and drag mode 0 changes nothing.
    private fun updateTierPickerFromMouse(mouseX: Double, mouseY: Double) {
        when (tierPickerDragMode) {
            1 -> {
                val sat = ((mouseX - tierPickerSvRect[0]) / (tierPickerSvRect[2] - 1).coerceAtLeast(1).toDouble()).toFloat()
                val value = (1.0 - (mouseY - tierPickerSvRect[1]) / (tierPickerSvRect[3] - 1).coerceAtLeast(1).toDouble()).toFloat()
                tierPickerSat = sat.coerceIn(0f, 1f)
                tierPickerVal = value.coerceIn(0f, 1f)
            }
            2 -> {
                val hue = ((mouseY - tierPickerHueRect[1]) / (tierPickerHueRect[3] - 1).coerceAtLeast(1).toDouble()).toFloat()
                tierPickerHue = hue.coerceIn(0f, 1f)
                updateTierSvTexture()
            }
            else -> return
        }
        // The draft is rewritten on each drag step, so the tier swatch and the preview strip
        // follow the mouse live.
        draftTierColor = hsvToRgb(tierPickerHue, tierPickerSat, tierPickerVal)
    }

    private fun drawTierColorPicker(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val r = tierPickerRect
        drawNineSlice(
            context,
            DIALOG_BACKGROUND_TEXTURE,
            r[0],
            r[1],
            r[2],
            r[3],
            0,
            40,
        )

        // The plane blit is skipped when texture registration failed, and only the outline is
        // left.
        tierSvTextureId?.let { id ->
            context.blit(
                id,
                tierPickerSvRect[0],
                tierPickerSvRect[1],
                0f,
                0f,
                tierPickerSvRect[2],
                tierPickerSvRect[3],
                tierPickerSvRect[2],
                tierPickerSvRect[3],
            )
        }
        context.renderOutline(
            tierPickerSvRect[0] - 1,
            tierPickerSvRect[1] - 1,
            tierPickerSvRect[2] + 2,
            tierPickerSvRect[3] + 2,
            0xFF808080.toInt(),
        )

        val hue = tierPickerHueRect
        // The hue strip is painted one pixel row at a time with full saturation and value. The
        // alpha byte is ORed in because hsvToRgb returns bare RGB.
        for (i1 in 0 until hue[3]) {
            val h = i1.toFloat() / (hue[3] - 1).coerceAtLeast(1)
            context.fill(
                hue[0],
                hue[1] + i1,
                hue[0] + hue[2],
                hue[1] + i1 + 1,
                0xFF000000.toInt() or hsvToRgb(h, 1f, 1f),
            )
        }
        context.renderOutline(hue[0] - 1, hue[1] - 1, hue[2] + 2, hue[3] + 2, 0xFF808080.toInt())

        val p = tierPickerPreviewRect
        context.fill(p[0], p[1], p[0] + p[2], p[1] + p[3], 0xFF2F2F2F.toInt())
        // The base fill is always drawn; the tinted gradient goes over it only when a colour is
        // set, so the look of "no colour" matches the tier swatch.
        if (draftTierColor != 0) {
            val (top, bottom) = dialogInnerTintPreviewColors(draftTierColor)
            context.fillGradient(p[0], p[1], p[0] + p[2], p[1] + p[3], top, bottom)
        }
        context.renderOutline(p[0] - 1, p[1] - 1, p[2] + 2, p[3] + 2, 0xFF808080.toInt())

        // These are the same mappings as updateTierPickerFromMouse, run in reverse, so the ring
        // sits exactly where the last drag put it.
        val sx = tierPickerSvRect[0] + (tierPickerSat * (tierPickerSvRect[2] - 1)).roundToInt()
        val sy = tierPickerSvRect[1] + ((1f - tierPickerVal) * (tierPickerSvRect[3] - 1)).roundToInt()
        // A translucent dark ring offset by one pixel, drawn first, acts as a shadow so the white
        // ring shows on light and dark areas alike.
        drawRing(context, sx + 1f, sy + 1f, 3.5f, 1f, 0xB0000000.toInt())
        drawRing(context, sx.toFloat(), sy.toFloat(), 3.5f, 1f, 0xFFFFFFFF.toInt())

        val hy = hue[1] + (tierPickerHue * (hue[3] - 1)).roundToInt()
        // The outer black triangle and the inner white one, one pixel smaller, form an outlined
        // arrow pointing at the current hue row.
        fillRightTriangle(context, hue[0] - 10, hue[0], hy, 5, 0xFF000000.toInt())
        fillRightTriangle(context, hue[0] - 9, hue[0] - 1, hy, 4, 0xFFFFFFFF.toInt())

        val rr = tierPickerResetRect
        val over = mouseX >= rr[0] && mouseX < rr[0] + rr[2] && mouseY >= rr[1] && mouseY < rr[1] + rr[3]
        context.fill(rr[0], rr[1], rr[0] + rr[2], rr[1] + rr[3], if (over) 0xFF3A3A3A.toInt() else 0xFF242424.toInt())
        context.renderOutline(rr[0], rr[1], rr[2], rr[3], 0xFF808080.toInt())
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.gacha.admin.color_reset"),
            rr[0] + rr[2] / 2,
            rr[1] + (rr[3] - 8) / 2,
            if (over) 0xFFFFFF else 0xCCCCCC,
        )
    }

    // Each row from −halfHeight to +halfHeight is filled up to a width that shrinks linearly
    // toward the tips. With halfHeight 5 and a 10px span, the middle row is 10 wide, the row at ±4
    // is 2 wide, and the rows at ±5 are skipped.
    private fun fillRightTriangle(context: GuiGraphics, baseX: Int, apexX: Int, centerY: Int, halfHeight: Int, color: Int) {
        if (halfHeight <= 0 || apexX <= baseX) return
        for (i in -halfHeight..halfHeight) {
            val t = 1f - abs(i).toFloat() / halfHeight.toFloat()
            val right = baseX + ((apexX - baseX) * t).roundToInt()
            if (right <= baseX) continue
            context.fill(baseX, centerY + i, right, centerY + i + 1, color)
        }
    }

    // The hit area reaches 12px left of the strip to take in the arrow, and 5px above and below,
    // so both ends of the hue range are easy to grab.
    private fun inTierPickerHueHit(mouseX: Double, mouseY: Double): Boolean {
        val hue = tierPickerHueRect
        return mouseX >= hue[0] - 12 && mouseX < hue[0] + hue[2] && mouseY >= hue[1] - 5 && mouseY < hue[1] + hue[3] + 5
    }

    // Draws a circle as small squares at evenly spaced angles. Radius 3.5 gives max(12, 21) = 21
    // steps, and each square is at least one pixel across.
    private fun drawRing(context: GuiGraphics, cx: Float, cy: Float, radius: Float, thickness: Float, color: Int) {
        if (radius <= 0f || thickness <= 0f) return
        val steps = max(12, (radius * 6).toInt())
        val half = (thickness / 2f).coerceAtLeast(0.5f)
        for (i in 0 until steps) {
            val angle = (Math.PI * 2.0 * i) / steps
            val x = cx + cos(angle).toFloat() * radius
            val y = cy + sin(angle).toFloat() * radius
            context.fill(
                floor(x - half).toInt(),
                floor(y - half).toInt(),
                ceil(x + half).toInt(),
                ceil(y + half).toInt(),
                color,
            )
        }
    }

    // Returns hue, saturation and value, each in 0..1. Red as the largest channel can give a
    // negative hue, which (h+1)%1 wraps: 0xFF00FF gives −1/6 and then 5/6. Ties go to the first
    // branch that matches, and black gets saturation 0.
    private fun rgbToHsv(rgb: Int): FloatArray {
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val maxC = max(r, max(g, b))
        val minC = min(r, min(g, b))
        val d = maxC - minC
        val h = if (d <= 0f) 0f else when (maxC) {
            r -> ((g - b) / d / 6f)
            g -> (2f + (b - r) / d) / 6f
            else -> (4f + (r - g) / d) / 6f
        }
        return floatArrayOf((h + 1f) % 1f, if (maxC <= 0f) 0f else d / maxC, maxC)
    }

    /** Converts HSV (each in 0..1, hue wrapped) to a packed 0xRRGGBB color. */
    private fun hsvToRgb(h: Float, s: Float, v: Float): Int {
        val hh = ((h % 1f + 1f) % 1f) * 6f
        val i = floor(hh).toInt()
        val f = hh - i
        val p = v * (1f - s)
        val q = v * (1f - s * f)
        val t = v * (1f - s * (1f - f))
        val (r, g, b) = when (i % 6) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        // The channels are rounded and clamped, so float drift can never push a byte past 255 into
        // the next channel.
        val rr = (r * 255f).roundToInt().coerceIn(0, 255)
        val gg = (g * 255f).roundToInt().coerceIn(0, 255)
        val bb = (b * 255f).roundToInt().coerceIn(0, 255)
        return (rr shl 16) or (gg shl 8) or bb
    }

    // Picks the title for the dialog. In the template dialog the title is hidden while a picker is
    // open, because the picker panel is drawn over the dialog frame.
    private fun renderDialogForeground(
        context: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
    ) {
        val titleKey = when (dialog) {
            Dialog.TIER -> if (editTierId == null) "cobblemarket.gacha.admin.add_tier" else "cobblemarket.gacha.admin.edit_tier"
            Dialog.TEMPLATE -> "cobblemarket.gacha.admin.template_title"
            Dialog.NONE -> "cobblemarket.gacha.admin.title"
        }
        val title = Component.translatable(titleKey).withStyle(ChatFormatting.GOLD)
        if (dialog == Dialog.TEMPLATE) {
            if (picker == Picker.NONE) {
                val rect = dialogRect()
                context.drawCenteredString(font, title, rect[0] + rect[2] / 2, rect[1] + 8, 0xFFFFFF)
            }
        } else {
            val bg = bgRect()
            context.drawCenteredString(font, title, bg.x + bg.w / 2, bg.y + texPx(28), 0xFFFFFF)
        }
        when (dialog) {
            Dialog.TIER -> {
                // While the colour panel is open the list picker is always closed, because
                // openTierColorPicker closes it. Only the tier and source text then need drawing,
                // clipped around the panel.
                if (tierColorPickerOpen) {
                    drawTierForegroundAroundColorPicker(context, mouseX, mouseY, delta)
                } else {
                    renderTierForeground(context, mouseX, mouseY, delta)
                    if (picker != Picker.NONE) drawPickerForeground(context, mouseX, mouseY, delta)
                    renderSourceAreaForeground(context, mouseX, mouseY)
                }
            }
            Dialog.TEMPLATE -> {
                if (picker == Picker.NONE) renderTemplateDialog(context) else drawPickerForeground(context, mouseX, mouseY, delta)
            }
            Dialog.NONE -> {}
        }
    }

    // Draws the normal foreground four times, scissored to the strips above, below, left and right
    // of the colour panel, so no text or icon lands inside the panel. Passing −1 as the mouse
    // turns off hover effects underneath.
    private fun drawTierForegroundAroundColorPicker(
        context: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
    ) {
        val r = tierPickerRect
        val regions = arrayOf(
            intArrayOf(0, 0, width, r[1]),
            intArrayOf(0, r[1] + r[3], width, height - r[1] - r[3]),
            intArrayOf(0, r[1], r[0], r[3]),
            intArrayOf(r[0] + r[2], r[1], width - r[0] - r[2], r[3]),
        )
        for (region in regions) {
            // Strips of zero size are skipped when the panel touches a screen edge; enableScissor
            // would otherwise get an empty or inverted rectangle.
            if (region[2] <= 0 || region[3] <= 0) continue
            context.enableScissor(region[0], region[1], region[0] + region[2], region[1] + region[3])
            renderTierForeground(context, -1, -1, delta)
            renderSourceAreaForeground(context, -1, -1)
            context.disableScissor()
        }
    }

    private fun drawLabel(context: GuiGraphics, key: String, x: Int, y: Int) {
        context.drawString(font, Component.translatable(key), x, y, 0xFFFFFF)
    }

    // The top sits below the tab row (at 52, 16 high), a 6px gap, the 16px source button row,
    // another 6px and a 4px margin, matching srcRowY in buildTierDialog.
    private fun sourceAreaRect(): IntArray {
        val rect = tierContentRect()
        // Offset below the tier header rows above the source area
        val top = rect[1] + 52 + 16 + 6 + 16 + 6 + 4
        return intArrayOf(rect[0], top, rect[2], rect[3] - (top - rect[1]))
    }

    // Only the left column width counts, so wheel events over the right list scroll that list
    // instead.
    private fun inSourceArea(mouseX: Double, mouseY: Double): Boolean {
        val rect = sourceAreaRect()
        return mouseX >= rect[0] && mouseX < rect[0] + tierLeftW() &&
            mouseY >= rect[1] && mouseY < rect[1] + rect[3]
    }

    // Clears all four source hit lists, then fills the ones for the current mode. The foreground
    // pass and mouseClicked read them afterwards. Scroll values are clamped here, because
    // mouseScrolled only keeps them from going below zero.
    private fun drawSourceAreaBackgrounds(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        sourceRowHits.clear(); sourceDeleteHits.clear(); labelHits.clear(); itemGroupHits.clear()
        if (editorTab == GachaTierKind.ITEM) { drawItemGroupBackgrounds(context, mouseX, mouseY); return }
        val rect = sourceAreaRect(); val leftX = rect[0]; val rowW = (tierRightX() - 1 - leftX) - 8
        val visible = (rect[3] / 24).coerceAtLeast(1); var y = rect[1]
        if (labelExpanded) {
            val labels = GachaTierCache.labels
            labelScroll = labelScroll.coerceIn(0, maxOf(0, labels.size - visible))
            for (label in labels.drop(labelScroll).take(visible)) {
                val r = intArrayOf(leftX, y, rowW, 24); labelHits += label to r
                val hover = inRect(r, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], if (hover) 1 else 0, 120)
                y += 24
            }
            // The bar is placed in the 8px left free past rowW, just left of the column divider.
            sourceScrollBar.draw(context, leftX + rowW + 8 - 2, rect[1], visible * 24, labels.size, visible, labelScroll)
        } else {
            sourceScroll = sourceScroll.coerceIn(0, maxOf(0, draftSources.size - visible))
            for (src in draftSources.drop(sourceScroll).take(visible)) {
                val r = intArrayOf(leftX, y, rowW, 24); sourceRowHits += src to r
                val selected = src.id == selectedSourceId
                val hover = inRect(r, mouseX.toDouble(), mouseY.toDouble())
                // State 2 marks the selected source, which takes priority over hover (1) and idle
                // (0).
                drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], if (selected) 2 else if (hover) 1 else 0, 120)
                // This 38×16 box inset 8px from the right is the same geometry the foreground uses
                // to cut the name short and to centre the ✕.
                val btnX = r[0] + r[2] - 38 - 8; val btnY = y + 4; val btnRect = intArrayOf(btnX, btnY, 38, 16)
                sourceDeleteHits += src to btnRect
                val b = inRect(btnRect, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, BUTTON_TEXTURE, btnX, btnY, 38, 16, if (b) 1 else 0, 120)
                y += 24
            }
            sourceScrollBar.draw(context, leftX + rowW + 8 - 2, rect[1], visible * 24, draftSources.size, visible, sourceScroll)
        }
    }
    // Draws text over the frames recorded in the background pass of this frame, so text lines up
    // with the rectangles that clicks will test.
    private fun renderSourceAreaForeground(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (editorTab == GachaTierKind.ITEM) { renderItemGroupForeground(context); return }
        val rect = sourceAreaRect()
        if (labelExpanded) {
            if (GachaTierCache.labels.isEmpty()) {
                context.drawCenteredString(font, Component.translatable("cobblemarket.gacha.admin.no_labels"), rect[0] + (tierLeftW() - 8) / 2, rect[1] + 20, 0xAAAAAA); return
            }
            for ((label, r) in labelHits) {
                var text: Component = Component.literal(label)
                val maxW = r[2] - 12
                if (font.width(text) > maxW) text = TextUtil.truncateStyled(text, maxW)
                context.drawString(font, text, r[0] + 6, r[1] + 7, 0xFFFFFF)
            }
            drawSourceScrollHint(context, GachaTierCache.labels.size, labelScroll, rect)
        } else {
            for ((src, r) in sourceRowHits) {
                // An empty label marks the all-species source, shown by the translated "add
                // manual" name. Its count is the size of the whole species draft.
                val name = if (src.label.isEmpty()) Component.translatable("cobblemarket.gacha.admin.add_manual") else Component.literal(src.label)
                val countText = Component.literal(sourceCount(src).toString())
                // The name is cut so that name, 6px gap and count all end before the delete
                // button; the count follows right after the shown name.
                val countW = font.width(countText); val limitX = r[0] + r[2] - 38 - 8
                val nameX = r[0] + 6; val maxNameW = (limitX - countW - 6) - nameX
                val shownName = if (font.width(name) > maxNameW) TextUtil.truncateStyled(name, maxNameW) else name
                val ty = r[1] + 7
                context.drawString(font, shownName, nameX, ty, 0xFFFFFF)
                context.drawString(font, countText, nameX + font.width(shownName) + 6, ty, 0xFFFFFF)
            }
            for ((_, r) in sourceDeleteHits) context.drawCenteredString(font, Component.literal("✕").withStyle(ChatFormatting.RED), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, 0xFF5555)
            drawSourceScrollHint(context, draftSources.size, sourceScroll, rect)
        }
    }
    // Row 0 stands for all picked items, row 1 for items with custom components, the rest for item groups.
    private fun drawItemGroupBackgrounds(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // There are two fixed rows plus one per ItemSearchIndex group. A clear button is recorded
        // and drawn only for rows that hold at least one pick.
        itemGroupHits.clear(); itemGroupClearHits.clear()
        val rect = sourceAreaRect(); val leftX = rect[0]; val rowW = (tierRightX() - 1 - leftX) - 8
        val visible = (rect[3] / 24).coerceAtLeast(1); val total = 2 + ItemSearchIndex.itemGroups().size
        sourceScroll = sourceScroll.coerceIn(0, maxOf(0, total - visible))
        var y = rect[1]
        for (idx in sourceScroll until minOf(total, sourceScroll + visible)) {
            val r = intArrayOf(leftX, y, rowW, 24); itemGroupHits += idx to r
            // Row 0 is selected when selectedItemGroup is −1, row 1 when it is ITEM_GROUP_CUSTOM
            // (−2), and row n when it is n−2.
            val selected = when (idx) { 0 -> selectedItemGroup == -1; 1 -> selectedItemGroup == ITEM_GROUP_CUSTOM; else -> idx - 2 == selectedItemGroup }
            val hover = inRect(r, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], if (selected) 2 else if (hover) 1 else 0, 120)
            if (itemGroupPickedCount(idx) > 0) {
                val btnX = r[0] + r[2] - 38 - 8; val btnY = r[1] + 4; val btnRect = intArrayOf(btnX, btnY, 38, 16)
                itemGroupClearHits += idx to btnRect
                val b = inRect(btnRect, mouseX.toDouble(), mouseY.toDouble())
                drawNineSlice(context, BUTTON_TEXTURE, btnX, btnY, 38, 16, if (b) 1 else 0, 120)
            }
            y += 24
        }
        sourceScrollBar.draw(context, leftX + rowW + 8 - 2, rect[1], visible * 24, total, visible, sourceScroll)
    }
    // Keeps draftItems order. Position in this list is the number after "custom#" in the right
    // column's row ids, so any reorder would shift which pick a row removes.
    private fun customDraftItems(): List<GachaItemPick> = draftItems.filter { it.item.componentsSpec != null }
    // Builds a stack carrying the pick's components by parsing a tag with id, count 1 and a copy
    // of componentsSpec. It falls back to a plain stack when there is no level, when parsing
    // throws, or when the result is empty. It returns null only for an id that cannot be parsed or
    // that resolves to air.
    private fun specStack(spec: ShopItemSpec): ItemStack? {
        val id = ResourceLocation.tryParse(spec.itemId) ?: return null
        val item = BuiltInRegistries.ITEM.get(id)
        if (item == Items.AIR) return null
        val comps = spec.componentsSpec ?: return ItemStack(item)
        val lookup = minecraft?.level?.registryAccess() ?: return ItemStack(item)
        val tag = CompoundTag().apply { putString("id", spec.itemId); putInt("count", 1); put("components", comps.copy()) }
        return try { ItemStack.parseOptional(lookup, tag) } catch (e: Throwable) { null }?.takeIf { !it.isEmpty } ?: ItemStack(item)
    }
    // Row 0 counts all item picks, row 1 the component picks, and a group row the picks whose id
    // is in that group. An index with no group counts 0.
    private fun itemGroupPickedCount(idx: Int): Int = when (idx) { 0 -> draftItems.size; 1 -> customDraftItems().size; else -> ItemSearchIndex.itemGroups().getOrNull(idx - 2)?.let { g -> draftItems.count { it.item.itemId in g.itemIdSet } } ?: 0 }
    // Row 0 clears every item, row 1 only the custom picks, and a group row only picks inside that
    // group. An unknown group returns before any sound or rebuild. The click sounds only when
    // something was removed.
    private fun clearItemGroup(idx: Int) {
        val before = draftItems.size
        when (idx) { 0 -> draftItems.clear(); 1 -> draftItems.removeAll { it.item.componentsSpec != null }
            else -> ItemSearchIndex.itemGroups().getOrNull(idx - 2)?.let { g -> draftItems.removeAll { it.item.itemId in g.itemIdSet } } ?: return }
        if (draftItems.size != before) playButtonClickSound()
        // Resetting lastItemQuery makes the right column re-filter. The custom group's rows are
        // built from draftItems and would otherwise show removed picks.
        lastItemQuery = null; rebuildTierDialogKeepDraft()
    }

    /**
     * 物品池左列分组行的前景：图标、名称与已选数量；名称过长时截断。
     */
    private fun renderItemGroupForeground(g: GuiGraphics) {
        // Reads itemGroupHits from this frame's background pass and draws names, counts and icons
        // over those frames.
        val groups = ItemSearchIndex.itemGroups()
        val rect = sourceAreaRect()
        val textY = 7
        itemGroupHits.forEach { (idx, r) ->
            val ty = r[1] + textY
            val name: Component
            val count: Int
            when (idx) {
                0 -> {
                    name = Component.translatable("cobblemarket.gacha.admin.item_all")
                    count = draftItems.size
                }
                1 -> {
                    name = Component.translatable("cobblemarket.gacha.admin.item_custom")
                    count = customDraftItems().size
                    // 自定义手拿小图（48px 缩到 12px）
                    g.pose().pushPose()
                    g.pose().translate((r[0] + 2).toDouble(), (r[1] + 6).toDouble(), 0.0)
                    g.pose().scale(0.25f, 0.25f, 1f)
                    g.blit(HAND_ICON, 0, 0, 0f, 0f, 48, 48, 48, 48)
                    g.pose().popPose()
                }
                else -> {
                    // A group index that is no longer in ItemSearchIndex leaves its row blank
                    // rather than failing.
                    val group = groups.getOrNull(idx - 2) ?: return@forEach
                    name = group.name
                    count = draftItems.count { group.itemIdSet.contains(it.item.itemId) }
                    g.renderItem(group.icon, r[0] + 2, r[1] + 4)
                }
            }
            val countText = Component.literal("$count")
            val countW = font.width(countText)
            // 右侧给滚动条留出空间
            val right = r[0] + r[2] - 38 - 8
            // 「全部」没有图标，名字靠左；其余行给图标留位
            val nameStart = if (idx == 0) r[0] + 6 else r[0] + 22
            val maxNameW = right - countW - 6 - nameStart
            val shown = if (font.width(name) > maxNameW) TextUtil.truncateStyled(name, maxNameW) else name
            g.drawString(font, shown, nameStart, ty, 0xFFFFFF)
            g.drawString(font, countText, nameStart + font.width(shown) + 6, ty, 0xFFFFFF)
        }
        itemGroupClearHits.forEach { (_, r) ->
            g.drawCenteredString(font, Component.translatable("cobblemarket.gacha.admin.clear_group")
                .withStyle(ChatFormatting.RED), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, 0xFF5555)
        }
        drawSourceScrollHint(g, 2 + groups.size, sourceScroll, rect)
    }

    // Example: 10 entries with 4 visible at scroll 6 gives "7-10/10". Nothing is drawn when
    // everything fits.
    private fun drawSourceScrollHint(g: GuiGraphics, total: Int, scroll: Int, rect: IntArray) {
        val visible = (rect[3] / 24).coerceAtLeast(1)
        if (total <= visible) return
        val text = Component.literal("${scroll + 1}-${scroll + visible.coerceAtMost(total - scroll)}/$total")
        val rowRight = tierRightX() - 1 - 8
        val x = rowRight - 6 - font.width(text)
        g.drawString(font, text, x, rect[1] + rect[3] - 9, 0x888888)
    }

    /**
     * 右栏选择列表的背景：分隔线、行框与滚动条；同时记录本帧可点击的行。
     */
    private fun drawTierRowBackgrounds(g: GuiGraphics, mouseX: Int, mouseY: Int) {
        // pickerSelRows is cleared first. In the species tab with no source selected, the method
        // returns before adding rows, so right-column clicks hit nothing until a source is chosen.
        // The filter refresh here is cheap when the query has not changed.
        pickerSelRows.clear()
        val rect = tierContentRect()
        val cx = rect[0]
        val rightX = tierRightX()
        val top = rect[1]
        val contentH = rect[3]

        // 顶部说明区分隔线
        val dividerY = top + 52 + 16 + 6 + 16 + 6
        g.fill(cx, dividerY, rightX, dividerY + 1, 0xFF888888.toInt())

        // 右栏左缘竖分隔线
        g.fill(rightX - 1, top, rightX, top + contentH, 0xFF888888.toInt())
        // 右栏行从竖分隔线起，右侧留 8px 给滚动条
        val rowX = rightX
        val rowW = tierRightW() - 8
        val listY = top + 22

        val visibleRows = tierVisibleRows()
        val isSpeciesTab = editorTab != GachaTierKind.ITEM
        if (isSpeciesTab && selectedSource() == null) return  // 先选上方数据源
        if (isSpeciesTab) refreshSpeciesFilter() else refreshItemFilter()
        pickerSelectAllButton?.setSelectedVisual(isAllVisiblePicked())
        val rowIds: List<String>
        if (isSpeciesTab) {
            rowIds = filteredSpecies.map { it.resourceIdentifier.toString() }
        } else {
            rowIds = filteredItems.map { it.first }
        }
        // Scroll is clamped to the row count here, because the wheel and search responders set it
        // without an upper bound.
        pickerSelScroll = pickerSelScroll.coerceIn(0, max(0, rowIds.size - visibleRows))
        rowIds.drop(pickerSelScroll).take(visibleRows).forEachIndexed { i, id ->
            val ry = listY + i * 24
            val row = intArrayOf(rowX, ry, rowW, 24)
            pickerSelRows.add(id to row)
            // Custom item rows exist only as picks, so they always show as selected. A plain item
            // row is selected only by a pick of that id without components.
            val selected = if (isSpeciesTab) draftSpecies.any { it.species == id }
                else if (id.startsWith(ITEM_CUSTOM_ROW_PREFIX)) true else draftItems.any { it.item.itemId == id && it.item.componentsSpec == null }
            val hovered = inRect(row, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(g, ROW_BACKGROUND_TEXTURE, row[0], row[1], row[2], row[3], if (selected) 2 else if (hovered) 1 else 0, 120)
            // 宝可梦行：左侧头像槽
            if (isSpeciesTab) drawPokemonSlot(g, row[0] + 2, ry + 2, 20)
        }
        // 滚动条覆盖可见行区域（总高 visibleRows*24）
        ScrollBar.shared.draw(
            g, rightX + rowW + 8 - 2, listY, visibleRows * 24,
            rowIds.size, visibleRows, pickerSelScroll,
        )
        // 列表下端分隔线
        val bottomLineY = listY + visibleRows * 24 + 3
        g.fill(rightX - 1, bottomLineY, rightX + tierRightW(), bottomLineY + 1, 0xFF888888.toInt())
    }

    /** 右栏内容区前景：标签、颜色预览、行图标与文字、空态及滚动提示，画在行框之上。 */
    private fun renderTierForeground(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val rect = tierContentRect()
        val cx = rect[0]
        val top = rect[1]
        val rightX = tierRightX()
        val rightW = tierRightW()
        val contentH = rect[3]
        val labelX = cx + 20
        drawLabel(g, "cobblemarket.gacha.admin.name_label", labelX, top + 4)
        drawLabel(g, "cobblemarket.gacha.admin.weight_label", labelX, top + 30)
        drawLabel(g, "cobblemarket.gacha.admin.tier_type", labelX, top + 56)
        // The swatch is painted over the colour button's face: a fixed base fill, then the tint
        // gradient only when a colour is set, then an outline.
        tierColorButton?.let { b ->
            g.fill(b.x + 4, b.y + 4, b.x + b.width - 4, b.y + b.height - 4, 0xFF2F2F2F.toInt())
            if (draftTierColor != 0) {
                val (ct, cb) = dialogInnerTintPreviewColors(draftTierColor)
                g.fillGradient(b.x + 4, b.y + 4, b.x + b.width - 4, b.y + b.height - 4, ct, cb)
            }
            g.renderOutline(b.x + 3, b.y + 3, b.width - 6, b.height - 6, 0xFF808080.toInt())
        }
        val speciesMode = editorTab != GachaTierKind.ITEM
        val hasSource = editorTab == GachaTierKind.ITEM || selectedSource() != null

        // Row icons and text stop here while a picker is open; the picker panel draws its own
        // foreground over the right column.
        if (picker != Picker.NONE) return  // modal 自己画
        // 底部提示
        g.drawCenteredString(font, Component.translatable(
            when {
                !hasSource -> "cobblemarket.gacha.admin.no_source_hint"
                editorTab != GachaTierKind.ITEM -> "cobblemarket.gacha.admin.pick_hint"
                else -> "cobblemarket.gacha.admin.pick_item_hint"
            }),
            rightX + rightW / 2, top + contentH - 9, 0xAAAAAA)

        // 行图标与文本；背景框已在背景层画好
        pickerSelRows.forEach { (id, row) ->
            val ry = row[1]
            val hovered = inRect(row, mouseX.toDouble(), mouseY.toDouble())
            if (editorTab != GachaTierKind.ITEM) {
                // Unknown species ids are skipped, so that row keeps its frame but shows no text
                // or icon.
                val species = ResourceLocation.tryParse(id)
                    ?.let { PokemonSpecies.getByIdentifier(it) } ?: return@forEach
                val pick = draftSpecies.firstOrNull { it.species == id }
                val detailAspects = pick?.aspects ?: emptyList()
                // 颜色选择器打开时不画头像
                if (!tierColorPickerOpen) drawRowIcon(g, id, detailAspects, null, row[0] + 2, ry + 2, partialTick, 20, hovered || pick != null)
                // For example, dex 25 prints as "#025 ". Species without a positive dex number get
                // no prefix.
                val dex = if (species.nationalPokedexNumber > 0) "#%03d ".format(species.nationalPokedexNumber) else ""
                val line = Component.literal("").append(Component.literal(dex))
                    .append(Component.literal(species.translatedName.string)
                        .setStyle(Style.EMPTY.withColor(EntryBadgeRenderer.speciesTypeColor(id, detailAspects))))
                // 后缀：已选 aspect 的名字
                if (detailAspects.isNotEmpty()) {
                    line.append(Component.literal(" @" + detailAspects.joinToString("/") { it }))
                }
                // 行左侧留出 20px 头像位
                val textX = row[0] + 20 + 6
                val textMaxW = row[0] + row[2] - 8 - textX
                val shown = if (font.width(line) > textMaxW) TextUtil.truncateStyled(line, textMaxW) else line
                g.drawString(font, shown, textX, ry + 7, 0xFFFFFF)
            } else {
                // 物品池：自定义项 id 形如 custom#<idx>，其余为普通物品 id
                val customIdx = if (id.startsWith(ITEM_CUSTOM_ROW_PREFIX)) id.removePrefix(ITEM_CUSTOM_ROW_PREFIX).toIntOrNull() else null
                val customSpec = customIdx?.let { customDraftItems().getOrNull(it)?.item }
                val customStack = customSpec?.let { specStack(it) }
                val detailAspects = emptyList<String>()
                val rowIcon = customStack ?: itemIconStack(id)
                drawRowIcon(g, null, detailAspects, rowIcon, row[0] + 2, ry + 4, partialTick)
                val line: Component = customStack?.hoverName
                    ?: (customSpec?.let { Component.literal(it.itemId) } ?: itemLine(id))
                // 行左侧留出 16px 图标位
                val textX = row[0] + 16 + 6
                val textMaxW = row[0] + row[2] - 8 - textX
                val shown = if (font.width(line) > textMaxW) TextUtil.truncateStyled(line, textMaxW) else line
                g.drawString(font, shown, textX, ry + 7, 0xFFFFFF)
            }
        }
        val visibleRows = tierVisibleRows()
        val totalRows = if (editorTab != GachaTierKind.ITEM) filteredSpecies.size else filteredItems.size
        // The empty message and the "a-b/total" hint appear in the item tab, or in the species tab
        // once a source is selected. Example: 40 rows, 11 visible, scroll 30 gives "31-40/40".
        if (!speciesMode || hasSource) {
            if (totalRows == 0) g.drawCenteredString(font, Component.translatable(
                if (editorTab != GachaTierKind.ITEM) "cobblemarket.gacha.admin.pick_empty"
                else "cobblemarket.gacha.admin.pick_item_empty"
            ), rightX + rightW / 2, top + 22 + 20, 0xAAAAAA)
            else if (totalRows > visibleRows) {
                val hint = Component.literal("${pickerSelScroll + 1}-${pickerSelScroll + visibleRows.coerceAtMost(totalRows - pickerSelScroll)}/$totalRows")
                g.drawString(font, hint, rightX + rightW - 8 - font.width(hint), top + contentH - 9, 0x888888)
            }
        }
    }

    // ------------------------------------------------------------------

    fun onResult(payload: MarketResultPayload) {
        val color = if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED
        minecraft?.player?.displayClientMessage(payload.message.copy().withStyle(color), false)
    }

    // Clears every bit of transient picker, scroll, filter and source state before loading. Then
    // it copies the cached tier with that id into the drafts, or loads defaults when there is
    // none. The template drafts are loaded from the same tier, and the dialog widgets are built
    // last.
    private fun openTierDialog(tierId: String?) {
        editTierId = tierId; setPicker(Picker.NONE); closeTierColorPicker()
        ScrollBar.shared.cancel(); sourceScrollBar.cancel()
        draftSpecies.clear(); draftSources.clear(); draftItems.clear(); pickerSelQuery = ""; pickerSelScroll = 0
        lastSpeciesQuery = null; lastItemQuery = null; sourceScroll = 0; labelExpanded = false; labelScroll = 0; selectedItemGroup = -1
        val t = tierId?.let { id -> GachaTierCache.tiers.firstOrNull { it.id == id } }
        if (t != null) {
            draftName = t.name; draftWeight = t.weight.toString()
            // Chances are stored as 0..1 and edited as percent; a zero chance loads as an empty
            // field rather than "0".
            draftShiny = if (t.shinyChance > 0f) formatChance(t.shinyChance * 100f) else ""
            draftAlphaPct = if (t.alphaChance > 0f) formatChance(t.alphaChance * 100f) else ""
            draftAnnounce = t.announce
            draftTierColor = t.color and 0xFFFFFF
            // Tiers of kind BOTH open on the Pokémon tab; only an item-only tier opens on the item
            // tab.
            editorTab = if (t.effectiveKind() == GachaTierKind.ITEM) GachaTierKind.ITEM else GachaTierKind.POKEMON
            draftSpecies.addAll(t.speciesPicks)
            draftSources.addAll(t.sources)
            draftItems.addAll(t.items)
            val tpl = t.itemTemplate
            // A template whose counts are both 1 loads as empty fields, the same state
            // buildItemTemplateDraft maps back to null. Min 1 and max 3 loads as "1" and "3".
            val explicitItemCount = tpl != null && (tpl.minCount > 1 || tpl.maxCount > 1)
            tplItemMin = if (explicitItemCount) tpl!!.minCount.toString() else ""
            tplItemMax = if (explicitItemCount) tpl!!.maxCount.toString() else ""
        } else {
            draftName = ""; draftWeight = "1"; draftShiny = ""; draftAlphaPct = ""; draftAnnounce = false; draftTierColor = 0; editorTab = GachaTierKind.POKEMON; tplItemMin = ""; tplItemMax = ""
        }
        // A tier with no sources gets the all_species entry, so the species column always has
        // something to select.
        if (draftSources.isEmpty()) draftSources.add(GachaSource("all_species"))
        selectedSourceId = draftSources.firstOrNull()?.id
        loadTemplateDraft(t?.template)
        dialog = Dialog.TIER
        buildTierDialog()
    }

    // A null spec gives the defaults that buildTemplateDraft reads as "no template". A minimum of
    // 0 perfect IVs loads as empty text.
    private fun loadTemplateDraft(t: ShopPokemonSpec?) {
        tplLevel = t?.level?.toString() ?: ""; tplMinIvs = t?.let { if (it.minPerfectIvs > 0) it.minPerfectIvs.toString() else "" } ?: ""; tplBall = t?.ball ?: ""
        tplSize = sizeIndexOf(t?.scale); tplTradeable = t?.tradeable ?: true; tplDmax = (t?.dmaxLevel ?: 0).toString()
    }

    // Blank or non-numeric fields count as missing. Min "5" with max empty gives 5..5, and "10"
    // with "3" is reordered to 3..10. Values are clamped to 1..64, and a result of 1..1 returns
    // null so no template is stored.
    private fun buildItemTemplateDraft(): GachaItemTemplate? {
        val minRaw = tplItemMin.trim().toIntOrNull()
        val maxRaw = tplItemMax.trim().toIntOrNull()
        if (minRaw == null && maxRaw == null) return null
        val min = (minRaw ?: 1).coerceIn(1, 64)
        val max = (maxRaw ?: min).coerceIn(1, 64)
        return GachaItemTemplate(min.coerceAtMost(max), min.coerceAtLeast(max)).takeIf { it.minCount > 1 || it.maxCount > 1 }
    }

    // 所有字段都是默认值时返回 null（不使用模板）
    private fun buildTemplateDraft(): ShopPokemonSpec? {
        // Every field at its default means no template at all, so saveTier stores null instead of
        // an empty spec.
        if (tplLevel.isBlank() && tplMinIvs.isBlank() && tplBall.isBlank() && tplSize <= 0 && tplTradeable && (tplDmax.toIntOrNull() ?: 0) <= 0) return null
        // Values are clamped on save: level to 1..100, Dynamax level to 0..10, and perfect IVs to
        // 0..6. A blank ball becomes null.
        return ShopPokemonSpec("__gacha_template__", level = tplLevel.toIntOrNull()?.coerceIn(1, 100), ball = tplBall.takeIf { it.isNotBlank() },
            scale = sizeScale(), tradeable = tplTradeable, dmaxLevel = tplDmax.toIntOrNull()?.coerceIn(0, 10) ?: 0, minPerfectIvs = tplMinIvs.toIntOrNull()?.coerceIn(0, 6) ?: 0)
    }

    // Name and weight are synced first, because buildTemplateDialog clears the tier widgets. The
    // backups hold the template and the percentages, which the template dialog edits in place.
    private fun openTemplateDialog() {
        syncTierFields(); tplBackup = buildTemplateDraft(); tplShinyBackup = draftShiny; tplAlphaBackup = draftAlphaPct
        tplItemMinBackup = tplItemMin; tplItemMaxBackup = tplItemMax
        dialog = Dialog.TEMPLATE; setPicker(Picker.NONE); buildTemplateDialog()
    }

    // On cancel every template draft reverts to its backup. Either way the template widget fields
    // are nulled, so the refresh functions do nothing until the next template build.
    private fun backToTierDialog(save: Boolean) {
        if (!save) { loadTemplateDraft(tplBackup); draftShiny = tplShinyBackup; draftAlphaPct = tplAlphaBackup
            tplItemMin = tplItemMinBackup; tplItemMax = tplItemMaxBackup }
        tplBackup = null; dialog = Dialog.TIER; setPicker(Picker.NONE)
        tplShinyField = null; tplShinyButton = null; tplLevelField = null; tplDmaxField = null
        tplBallButton = null; tplSizeButton = null; tplTradeableButton = null; tplMinIvsButton = null; tplAlphaField = null; tplAlphaButton = null; tplItemMinField = null; tplItemMaxField = null; tplSaveButton = null; tplCancelButton = null; tplCloseButton = null
        buildTierDialog()
    }

    // Pulls the shiny, alpha, level and Dynamax text from the fields before leaving. The
    // item-count boxes already write their drafts through their responders.
    private fun saveTemplateDialog() {
        draftShiny = tplShinyField?.value ?: draftShiny
        draftAlphaPct = tplAlphaField?.value ?: draftAlphaPct
        tplLevel = tplLevelField?.value ?: tplLevel
        tplDmax = tplDmaxField?.value ?: tplDmax
        backToTierDialog(true)
    }

    // Three columns share the dialog width, less 10px padding each side and two 9px gaps. At width
    // 284 each column is 82 wide, at x offsets 10, 101 and 192.
    private fun tplColW(): Int = (dialogRect()[2] - 20 - 18) / 3
    private fun tplColX(c: Int): Int = dialogRect()[0] + 10 + c * (tplColW() + 9)
    private fun tplRowY(r: Int): Int = dialogRect()[1] + 34 + r * 19
    // The item row sits 30px below row 3, which leaves room for the divider that
    // renderTemplateDialog draws 23px below row 3.
    private fun tplItemRowY(): Int = tplRowY(3) + 30
    // 返回 [行起点 x, 标签宽, 最小值输入框 x, 最大值输入框 x, 输入框宽]
    private fun tplItemRowGeom(): IntArray { val d = dialogRect(); val label = font.width(Component.translatable("cobblemarket.gacha.admin.tpl_item_count")); val spacing = 6; val fw = ((d[2] - 20 - label - spacing * 2) / 2).coerceIn(40, 82); val total = label + spacing * 2 + fw * 2; val s = d[0] + (d[2] - total) / 2; return intArrayOf(s, label, s + label + spacing, s + label + spacing * 2 + fw, fw) }

    // clearWidgets drops every tier-dialog widget. The template dialog is then the only widget
    // set, and clicks go to it alone. Each button's refresh call runs right after it is created,
    // so its label matches the drafts.
    private fun buildTemplateDialog() {
        clearWidgets() // 只保留该 inner modal 自己的 widget
        dialogButtons.clear()
        val (dx, dy, dw, dh) = dialogRect()
        val cw = tplColW(); val rh = 16

        // Row 1 — 闪光: [闪光档位按钮] | [% field](hint "%")；按钮拨档 ↔ 输入自由值。
        val shinyY = tplRowY(0)
        NineSliceButton(tplColX(0), shinyY, cw, rh, Component.literal(""), { cycleTemplateShiny() }).also { dialogButtons.add(it); addRenderableWidget(it); tplShinyButton = it }
        val sh = EditBox(font, tplColX(1), shinyY, cw, rh, Component.literal("")).apply {
            // Accepts up to six digits or dots. Text that still fails to parse, such as "1.2.3",
            // counts as 0% when the tier is saved.
            setFilter { s -> s.length <= 6 && s.all { it.isDigit() || it == '.' } }
            setHint(Component.literal("%")); setValue(draftShiny)
            setResponder { t -> draftShiny = t; refreshTemplateShinyButton() }
        }
        addWidget(sh); addRenderableWidget(sh); tplShinyField = sh
        refreshTemplateShinyButton()

        // Row 1 col 3 — 等级 (1..100)，左侧留出 "Lv." 标签宽度。
        val lvW = font.width(Component.translatable("cobblemarket.gui.lv"))
        // The box is shifted right by the width of the "Lv." label, which renderTemplateDialog
        // draws at the column's left edge.
        val lv = EditBox(font, tplColX(2) + lvW, shinyY, cw - lvW, rh, Component.literal("")).apply {
            setFilter(intInputIn(1..100)); setHint(Component.translatable("cobblemarket.points.store.field.level_hint")); setValue(tplLevel)
            setResponder { t -> tplLevel = t }
        }
        addWidget(lv); addRenderableWidget(lv); tplLevelField = lv

        // Row 2 — Alpha: [% 档位按钮] | [% field]，与闪光行同构。
        val alphaY = tplRowY(1)
        NineSliceButton(tplColX(0), alphaY, cw, rh, Component.literal(""), { cycleTemplateAlphaPct() }, iconLeft = ALPHA_BADGE_ICON, iconTexW = 37, iconTexH = 16, iconScale = 0.5f)
            .also { dialogButtons.add(it); addRenderableWidget(it); tplAlphaButton = it }
        val alphaF = EditBox(font, tplColX(1), alphaY, cw, rh, Component.literal("")).apply {
            setFilter { s -> s.length <= 6 && s.all { it.isDigit() || it == '.' } }
            setHint(Component.literal("%")); setValue(draftAlphaPct)
            setResponder { t -> draftAlphaPct = t; refreshTemplateAlphaButton() }
        }
        addWidget(alphaF); addRenderableWidget(alphaF); tplAlphaField = alphaF
        refreshTemplateAlphaButton()
        // 宝可梦球：打开选球 picker。
        NineSliceButton(tplColX(2), alphaY, cw, rh, Component.literal(""), { setPicker(Picker.BALL) }).also { dialogButtons.add(it); addRenderableWidget(it); tplBallButton = it }
        refreshTemplateBallButton()

        // Row 3 — [体型档位] | [dmax field]  /  [可交易 toggle] col3。
        val sizeY = tplRowY(2)
        NineSliceButton(tplColX(0), sizeY, cw, rh, Component.literal(""), { cycleTemplateSize() }).also { dialogButtons.add(it); addRenderableWidget(it); tplSizeButton = it }
        refreshTemplateSizeButton()

        val dmLabelW = dmaxLabelW()
        // dmaxLabelW returns 0 when the label would leave under 20px of box, so the box then fills
        // the whole column and no label is drawn.
        val dm = EditBox(font, tplColX(1) + dmLabelW, tplRowY(2), cw - dmLabelW, rh, Component.literal("")).apply {
            setFilter(intInputIn(0..10)); setHint(Component.translatable("cobblemarket.points.store.field.dmax_hint"))
            setValue(tplDmax)
            setResponder { t -> tplDmax = t }
        }
        addWidget(dm); addRenderableWidget(dm); tplDmaxField = dm

        // Row 3 col 3 — 可交易 toggle。
        NineSliceButton(tplColX(2), tplRowY(2), cw, rh, Component.literal(""), { toggleTemplateTradeable() }).also { dialogButtons.add(it); addRenderableWidget(it); tplTradeableButton = it }
        refreshTemplateTradeableButton()

        // Row 4 — 最小IV 档位按钮（无 field）。
        NineSliceButton(tplColX(0), tplRowY(3), cw, rh, Component.literal(""), { cycleTemplateMinIvs() }).also { dialogButtons.add(it); addRenderableWidget(it); tplMinIvsButton = it }
        refreshTemplateMinIvsButton()

        // Default item count [min | max], both integers in 1..64, side by side on the item row.
        val ig = tplItemRowGeom(); val itmY = tplItemRowY()
        val itMn = EditBox(font, ig[2], itmY, ig[4], rh, Component.literal("")).apply {
            setFilter(intInputIn(1..64)); setHint(Component.translatable("cobblemarket.gacha.admin.tpl_item_min"))
            setValue(tplItemMin); setResponder { tplItemMin = it }
        }
        addWidget(itMn); addRenderableWidget(itMn); tplItemMinField = itMn
        val itMx = EditBox(font, ig[3], itmY, ig[4], rh, Component.literal("")).apply {
            setFilter(intInputIn(1..64)); setHint(Component.translatable("cobblemarket.gacha.admin.tpl_item_max"))
            setValue(tplItemMax); setResponder { tplItemMax = it }
        }
        addWidget(itMx); addRenderableWidget(itMx); tplItemMaxField = itMx

        // The close button cancels, like the cancel button and Escape, so leaving without saving
        // reverts every template draft.
        NineSliceButton(dx + 8, dy + 6, 20, 16, Component.literal("×"), { backToTierDialog(false) }).also { tplCloseButton = it; dialogButtons.add(it); addRenderableWidget(it) }

        val gap = 8; val bw = 80
        // Save and Cancel are centred as a pair 28px above the dialog's bottom edge.
        val bx = dx + (dw - (bw * 2 + gap)) / 2; val by = dy + dh - 28
        NineSliceButton(bx, by, bw, 18, Component.translatable("cobblemarket.teleport.save"), { saveTemplateDialog() }).also { tplSaveButton = it; dialogButtons.add(it); addRenderableWidget(it) }
        NineSliceButton(bx + bw + gap, by, bw, 18, Component.translatable("cobblemarket.teleport.cancel"), { backToTierDialog(false) }).also { tplCancelButton = it; dialogButtons.add(it); addRenderableWidget(it) }
    }

    /** Cycle the shiny % to the next preset; a value that is not a preset starts from the first one. */
    private fun cycleTemplateShiny() {
        // Example: "" becomes "1", and "25" becomes "50". "100" wraps back to "". A value like "7"
        // is not found (−1), so it moves to index 0, which is "".
        val cur = draftShiny.trim()
        val idx = CHANCE_PRESETS.indexOfFirst { it == cur }
        val next = CHANCE_PRESETS[(idx + 1) % CHANCE_PRESETS.size]
        draftShiny = next
        tplShinyField?.value = next
        refreshTemplateShinyButton()
    }

    /** Alpha % 档位滚轮(复用 CHANCE_PRESETS)，与闪光同构。 */
    private fun cycleTemplateAlphaPct() {
        val cur = draftAlphaPct.trim()
        val idx = CHANCE_PRESETS.indexOfFirst { it == cur }
        val next = CHANCE_PRESETS[(idx + 1) % CHANCE_PRESETS.size]
        draftAlphaPct = next; tplAlphaField?.value = next; refreshTemplateAlphaButton()
    }

    // A blank ball shows the "random" value with no icon. Any other ball shows its item icon with
    // an empty value.
    private fun refreshTemplateBallButton() {
        val b = tplBallButton ?: return
        if (tplBall.isBlank()) {
            b.setMessage(Component.translatable("cobblemarket.points.store.field.ball", Component.translatable("cobblemarket.points.store.value.random"))); b.iconStack = null
        } else {
            b.setMessage(Component.translatable("cobblemarket.points.store.field.ball", "")); b.iconStack = itemIconStack(tplBall)
        }
    }

    /** 顺滚体型 ordinal：0 随机 → 各档 → 回到 0。 */
    private fun cycleTemplateSize() { tplSize = (tplSize + 1) % (PokemonSizeCategory.entries.size + 1); refreshTemplateSizeButton() }
    // Shows the raw enum name of the category, or the translated "random" while tplSize is 0 or
    // out of range.
    private fun sizeLabel(): String = PokemonSizeCategory.entries.getOrNull(tplSize - 1)?.name ?: Component.translatable("cobblemarket.points.store.value.random").string

    // The value is shortened to the column width, less 8px padding, less the label drawn with an
    // empty value, and never under 12px.
    private fun refreshTemplateSizeButton() {
        val btn = tplSizeButton ?: return
        val fieldLabel = Component.translatable("cobblemarket.points.store.field.size", "").string
        val w = (tplColW() - 8 - font.width(fieldLabel)).coerceAtLeast(12)
        btn.message = Component.translatable(
            "cobblemarket.points.store.field.size",
            TextUtil.truncateString(sizeLabel(), w)
        )
    }

    /** Cycles the minimum IV count: any → 1V → … → 6V → any. */
    private fun cycleTemplateMinIvs() {
        // Non-numeric text counts as 0, so the next step is "1". From "6", (6+1)%7 = 0 wraps back
        // to empty.
        val cur = tplMinIvs.toIntOrNull() ?: 0
        tplMinIvs = when ((cur + 1) % 7) {
            0 -> ""
            else -> ((cur + 1) % 7).toString()
        }
        refreshTemplateMinIvsButton()
    }

    private fun refreshTemplateMinIvsButton() {
        val btn = tplMinIvsButton ?: return
        val iv = tplMinIvs.toIntOrNull() ?: 0
        val value = if (iv <= 0) Component.translatable("cobblemarket.points.store.value.any").string
            else "${iv}V"
        val fieldLabel = Component.translatable("cobblemarket.points.store.field.min_ivs", "").string
        val w = (tplColW() - 8 - font.width(fieldLabel)).coerceAtLeast(12)
        btn.message = Component.translatable(
            "cobblemarket.points.store.field.min_ivs",
            TextUtil.truncateString(value, w)
        )
    }

    private fun toggleTemplateTradeable() {
        tplTradeable = !tplTradeable
        refreshTemplateTradeableButton()
    }

    private fun refreshTemplateTradeableButton() {
        val btn = tplTradeableButton ?: return
        val value = Component.translatable(
            if (tplTradeable) "cobblemarket.points.store.value.yes" else "cobblemarket.points.store.value.no"
        ).string
        val fieldLabel = Component.translatable("cobblemarket.points.store.field.tradeable_short", "").string
        val w = (tplColW() - 8 - font.width(fieldLabel)).coerceAtLeast(12)
        btn.message = Component.translatable(
            "cobblemarket.points.store.field.tradeable_short",
            TextUtil.truncateString(value, w)
        )
        // The button shows the short label, and the tooltip gives the full wording with the same
        // yes/no value.
        btn.tooltip = Tooltip.create(Component.translatable("cobblemarket.points.store.field.tradeable", value))
    }

    /** Target scale at the middle of the selected size category, or null when none is selected. */
    private fun sizeScale(): Float? {
        // Returns the middle of the chosen band of the server's intrinsic size range. With a range
        // of 0.5..1.5 and five categories, the step is 0.2, and ordinal 2 gives 0.5 + 0.2 × 2.5 =
        // 1.0.
        val size = PokemonSizeCategory.entries.getOrNull(tplSize - 1) ?: return null
        val min = ServerSettings.pokemonIntrinsicSizeMin
        val max = ServerSettings.pokemonIntrinsicSizeMax
        val step = (max - min) / PokemonSizeCategory.entries.size
        return min + step * (size.ordinal + 0.5f)
    }

    /** Size index for a target scale: null → 0 (none); otherwise the 1-based category of the scale. */
    private fun sizeIndexOf(targetScale: Float?): Int =
        targetScale?.let { PokemonSizeCategory.fromScale(it).ordinal + 1 } ?: 0

    /** Shows the alpha chance on the alpha button (hidden at 100% or more) and dims it while the chance is not above 0. */
    private fun refreshTemplateAlphaButton() {
        val btn = tplAlphaButton ?: return
        val raw = draftAlphaPct.trim()
        val value = raw.toFloatOrNull()
        // The chance is hidden at 100% or more, while the badge stays undimmed. Any value of 0 or
        // below, or text that cannot be parsed, dims the button and clears its label.
        val hide = value != null && value >= 100f
        val isMega = value != null && value > 0f
        btn.dimmed = !isMega
        btn.message = if (isMega && !hide)
            Component.translatable("cobblemarket.points.store.shiny_chance_suffix", "$raw%")
        else
            Component.literal("")
    }

    /** ★ on the shiny button: gold once the shiny chance is above 0, else dark gray; the chance
     *  is appended unless it is 100% or more. */
    private fun refreshTemplateShinyButton() {
        val btn = tplShinyButton ?: return
        val raw = draftShiny.trim()
        val value = raw.toFloatOrNull()
        // The same thresholds as the alpha button apply. Unparseable text shows a grey star with
        // no chance.
        val hideChance = value != null && value >= 100f
        val isShiny = value != null && value > 0f
        val star = Component.literal("★")
            .withStyle(if (isShiny) ChatFormatting.GOLD else ChatFormatting.DARK_GRAY)
        btn.message = if (isShiny && !hideChance)
            Component.literal("").append(star).append(
                Component.translatable("cobblemarket.points.store.shiny_chance_suffix", "$raw%"))
        else
            star
    }

    /** Whole numbers show without a trailing ".0"; fractions print as-is. */
    private fun formatChance(pct: Float): String =
        if (pct == pct.toInt().toFloat()) pct.toInt().toString() else pct.toString()

    /** Integer-only filter for an EditBox, accepting values in [range]. */
    private fun intInputIn(range: IntRange): (String) -> Boolean = { s ->
        s.isEmpty() || (s.toIntOrNull()?.let { it in range } ?: false)
    }

    // Draws only the static labels; each is drawn only while its field exists, so nothing shows
    // while the template widgets are nulled.
    private fun renderTemplateDialog(guiGraphics: GuiGraphics) {
        val lblY = tplRowY(0) + 4
        if (tplLevelField != null)
            guiGraphics.drawString(font, Component.translatable("cobblemarket.gui.lv"), tplColX(2), lblY, 0xFFFFFF)
        // Divider above the item-count row.
        val divY = tplRowY(3) + 16 + 7
        val r0 = dialogRect()
        guiGraphics.fill(r0[0] + 10, divY, r0[0] + r0[2] - 10, divY + 1, 0xFF888888.toInt())
        if (tplItemMinField != null) {
            val g = tplItemRowGeom()
            guiGraphics.drawString(font, Component.translatable("cobblemarket.gacha.admin.tpl_item_count"),
                g[0], tplItemRowY() + 4, 0xFFFFFF)
        }
        val dmaxW = dmaxLabelW()
        if (tplDmaxField != null && dmaxW > 0)
            guiGraphics.drawString(font, Component.translatable("cobblemarket.points.store.field.dmax_label"),
                tplColX(1), tplRowY(2) + 4, 0xFFFFFF)
    }

    // The label is used only if at least 20px of input box would be left in the column; otherwise
    // the width is 0 and no label is shown.
    private fun dmaxLabelW(): Int {
        val labelW = font.width(Component.translatable("cobblemarket.points.store.field.dmax_label"))
        return if (tplColW() - labelW >= 20) labelW else 0
    }

    // Rebuilds the tier dialog from the drafts. The left column holds name, weight, the broadcast
    // and colour buttons, the kind tabs and the species source buttons. The right column holds the
    // held-item button, the search box and select-all. Save, cancel, template and delete are
    // centred in the footer. Hit lists are cleared so no stale rectangles are read before the next
    // frame.
    private fun buildTierDialog() {
        clearWidgets()
        dialogButtons.clear()
        pickerRows.clear()
        pickerSelRows.clear()

        // 左列=名称/权重/tab/源；右列=选池搜索框（物品 Tab 左缘留出手持按钮位）+ 全选按钮；底部为操作按钮。
        val (cx, cy) = tierContentRect()
        val leftX = cx
        val top = cy
        val leftW = tierLeftW()
        val rightX = tierRightX()
        val rightW = tierRightW()
        val bg = bgRect()

        // ===== 左列：名称 + 权重 + 广播开关 =====
        val nameW = (leftW - 20 - 40).coerceAtMost(160)
        val nm = EditBox(font, leftX + 20 + 36, top, nameW, 16, Component.literal("")).apply {
            // The name is limited to 16 characters; saveTier trims it and refuses an empty one.
            setMaxLength(16); value = draftName; setResponder { draftName = it }
            setHint(Component.translatable("cobblemarket.gacha.admin.name_hint"))
        }
        addWidget(nm); addRenderableWidget(nm); nameField = nm
        val wt = EditBox(font, leftX + 20 + 36, top + 26, 60, 16, Component.literal("")).apply {
            // Up to six characters are typed, but the draft keeps only the digits, and saveTier
            // filters the same way.
            setMaxLength(6); value = draftWeight; setResponder { draftWeight = it.filter(Char::isDigit) }
        }
        addWidget(wt); addRenderableWidget(wt); weightField = wt

        // lateinit lets the click handler refer to its own button to refresh the selected look
        // after toggling.
        lateinit var announceBtn: NineSliceButton
        announceBtn = NineSliceButton(
            leftX + 20 + 36 + 60 + 8, top + 24, 20, 20,
            Component.literal(""),
            { draftAnnounce = !draftAnnounce; announceBtn.setSelectedVisual(draftAnnounce) },
            iconLeft = BROADCAST_ICON,
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.33333334f,
            tooltip = Component.translatable("cobblemarket.gacha.admin.announce_tip"),
        )
        announceBtn.setSelectedVisual(draftAnnounce)
        dialogButtons += announceBtn; addRenderableWidget(announceBtn)

        // 档位颜色按钮（紧挨广播按钮右侧）：点击打开颜色选择子面板。
        val colorBtn = NineSliceButton(
            leftX + 20 + 36 + 60 + 8 + 24, top + 24, 20, 20,
            Component.literal(""),
            { openTierColorPicker() },
            tooltip = Component.translatable("cobblemarket.gacha.admin.tier_color_tip"),
        )
        tierColorButton = colorBtn
        dialogButtons += colorBtn; addRenderableWidget(colorBtn)

        // ===== 源 tab 条（左列，名称行下）：物种源 / 物品源 =====
        val tabY = top + 52
        val tabW = (leftW - 70 - 8) / 2
        val tabDefs = listOf(
            GachaTierKind.POKEMON to "cobblemarket.shop_admin.type.pokemon",
            GachaTierKind.ITEM to "cobblemarket.shop_admin.type.item",
        )
        tabDefs.forEachIndexed { idx, (kind, key) ->
            val b = NineSliceButton(leftX + 70 + idx * (tabW + 4), tabY, tabW, 16,
                Component.translatable(key),
                {
                    // Changing tabs resets the query, scroll and both cached queries. Clicking the
                    // active tab skips the reset but still rebuilds.
                    if (editorTab != kind) {
                        // 切换源 tab 时清空搜索词、滚动位置与两个 tab 的历史搜索词。
                        editorTab = kind
                        pickerSelQuery = ""; pickerSelScroll = 0
                        lastSpeciesQuery = null; lastItemQuery = null
                    }
                    rebuildTierDialogKeepDraft()
                },
            ).apply { setSelectedVisual(editorTab == kind) }
            dialogButtons += b; addRenderableWidget(b)
        }

        // ===== 左列：源按钮行（仅物种源）：新增单个 + 按称谓新增 左右并排。
        if (editorTab != GachaTierKind.ITEM) {
            val srcRowY = tabY + 16 + 6
            val half = (leftW - 8) / 2
            val allBtn = NineSliceButton(leftX, srcRowY, half, 16, Component.translatable("cobblemarket.gacha.admin.add_manual"), { ensureAllSpeciesSource() })
            dialogButtons += allBtn; addRenderableWidget(allBtn)
            val labelBtn = NineSliceButton(leftX + half + 8, srcRowY, half, 16, Component.translatable("cobblemarket.gacha.admin.add_by_label"), { toggleLabelExpanded() })
            labelBtn.setSelectedVisual(labelExpanded)
            dialogButtons += labelBtn; addRenderableWidget(labelBtn)
        }

        // ===== 右列选池 =====
        // 物品 Tab 在搜索框左侧放手持物品按钮；搜索框右侧为全选按钮。
        val speciesMode = editorTab != GachaTierKind.ITEM
        val selectAllLabel = Component.translatable("cobblemarket.gacha.admin.select_all")
        val selPad = 12
        val selectAllW = (font.width(selectAllLabel) + selPad).coerceAtLeast(48)
        // On the item tab, 20px is reserved left of the search box for the 16px held-item button.
        val heldW = if (speciesMode) 0 else 20
        val searchX = rightX + heldW
        // The search box gets what is left after the select-all button and a 4px gap, but never
        // less than 60px.
        val searchW = (rightW - heldW - selectAllW - 4).coerceAtLeast(60)

        if (!speciesMode) {
            val held = NineSliceButton(
                rightX, top, 16, 16,
                Component.literal(""),
                { pickHeldItemForPool() },
                iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/cursor/hand.png"),
                iconTexW = 48,
                iconTexH = 48,
                iconScale = 0.25f,
                tooltip = Component.translatable("cobblemarket.points.store.pick_held"),
            )
            dialogButtons += held; addRenderableWidget(held)
        }

        val search = EditBox(font, searchX, top, searchW, 16, Component.literal("")).apply {
            setMaxLength(64); value = pickerSelQuery
            // A new query resets scroll and the select-all cap flag. The filter itself is
            // recomputed on the next frame, when the query no longer matches the cached one.
            setResponder { pickerSelQuery = it; pickerSelScroll = 0; lastSelectAllCapped = false }
            setHint(Component.translatable(if (speciesMode) "cobblemarket.gacha.admin.pick_search_hint" else "cobblemarket.gacha.admin.item_search_hint"))
        }
        addWidget(search); addRenderableWidget(search); pickerSelField = search

        val selectAllBtn = NineSliceButton(searchX + searchW + 4, top, selectAllW, 16, selectAllLabel, { toggleVisibleSelection() })
        pickerSelectAllButton = selectAllBtn
        dialogButtons += selectAllBtn; addRenderableWidget(selectAllBtn)

        val btnW = 76; val btnGap = 6
        val showDelete = editTierId != null
        // There are three or four buttons: template, save and cancel, plus delete only when
        // editing. With four buttons 76 wide and 6px gaps the row is 322 wide, centred on the
        // background.
        val count = 2 + (if (showDelete) 1 else 0) + 1
        var px = bg.x + (bg.w - (btnW * count + btnGap * (count - 1))) / 2
        val footY = bg.y + bg.h - texPx(75) - 20
        // 底部居中：模板 + 删除（编辑态）+ 保存 + 取消
        run {
            val btn = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.gacha.admin.template"), { openTemplateDialog() })
            dialogButtons += btn; addRenderableWidget(btn)
            px += btnW + btnGap
        }
        if (showDelete) {
            val d = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.teleport.delete"), { deleteTier() })
            dialogButtons += d; addRenderableWidget(d)
            px += btnW + btnGap
        }
        val ok = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.teleport.save"), { saveTier() })
        dialogButtons += ok; addRenderableWidget(ok)
        px += btnW + btnGap
        val cancel = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.teleport.cancel"), { closeDialog() })
        dialogButtons += cancel; addRenderableWidget(cancel)
    }

    // Copies the live name and weight text into the drafts; if the fields are gone, the drafts
    // stay as they are.
    private fun syncTierFields() {
        draftName = nameField?.value ?: draftName
        draftWeight = weightField?.value ?: draftWeight
    }

    // Syncs the fields first, because buildTierDialog re-seeds new boxes from the drafts. Closing
    // the picker and cancelling both scroll-bar drags keeps stale overlay or drag state out of the
    // new layout.
    private fun rebuildTierDialogKeepDraft() {
        syncTierFields()
        lastSelectAllCapped = false
        setPicker(Picker.NONE)
        ScrollBar.shared.cancel(); sourceScrollBar.cancel()
        buildTierDialog()
    }

    // ===================== 弹窗: 池子编辑 =====================

    /**
     * 保存池子. 必名. 池型由奖池内容自动判定 (见函数内说明).
     */

    private fun saveTier() {
        // The name is taken from the field when present and trimmed; a blank name stops the save
        // with a message.
        val name = (nameField?.value ?: draftName).trim()
        if (name.isEmpty()) { fail("cobblemarket.gacha.admin.need_name"); return }
        // Non-digit characters are dropped; an empty result falls back to 1, then is clamped to 0..100000.
        val weight = (weightField?.value ?: draftWeight).filter(Char::isDigit).toIntOrNull() ?: 1
        // 闪光百分比草稿转 Float (0~100), 下面 clamp 后 /100 转 0~1 概率.
        val shinyPct = draftShiny.trim().toFloatOrNull() ?: 0f
        // alpha 百分比草稿同理, 空或非法 = 0.
        val alphaPctRaw = draftAlphaPct.trim().toFloatOrNull() ?: 0f
        // New tiers get a random UUID; an edit keeps its id, so the list below replaces the
        // matching entry.
        val id = editTierId ?: UUID.randomUUID().toString()
        // 池型由奖池内容自动判定, 无需手动切换:
        //   - 宝可梦+物品 = BOTH (混合)
        //   - 只有物品 = ITEM (纯物品池)
        //   - 其余 = POKEMON (纯宝可梦池)
        val derivedKind = when {
            draftSpecies.isNotEmpty() && draftItems.isNotEmpty() -> GachaTierKind.BOTH
            draftItems.isNotEmpty() -> GachaTierKind.ITEM
            else -> GachaTierKind.POKEMON
        }
        // Chances are clamped to 0..100 percent, then divided by 100. The draft lists are copied,
        // so later edits to the drafts do not change the saved tier.
        val tier = GachaTier(
            id, name, derivedKind,
            weight.coerceIn(0, 100_000),
            (shinyPct.coerceIn(0f, 100f) / 100f),
            draftSpecies.toList(), emptyList(), draftItems.toList(),
            buildTemplateDraft(),
            draftSources.toList(),
            alphaPctRaw.coerceIn(0f, 100f) / 100f,
            buildItemTemplateDraft(),
            draftAnnounce,
            // 只保留 RGB 低 24 位, 清掉 alpha 位.
            draftTierColor and 0xFFFFFF,
        )
        // Replaces the tier with the same id, or appends it. The whole list goes to the server
        // along with the cached bans.
        val newList = GachaTierCache.tiers.map { if (it.id == tier.id) tier else it }
        val final = if (newList.any { it.id == tier.id }) newList else newList + tier
        GachaTierCache.save(shopId, final, GachaTierCache.bans)
        // The dialog closes at once. The list view is rebuilt from the cache when tick sees the
        // cache version change.
        closeDialog()
    }

    // Only possible while editing. It sends the cached list without this id, keeping the bans, and
    // closes the dialog.
    private fun deleteTier() {
        val id = editTierId ?: return
        val final = GachaTierCache.tiers.filterNot { it.id == id }
        GachaTierCache.save(shopId, final, GachaTierCache.bans)
        closeDialog()
    }

    // ===== 卡池草稿小工具 =====
    private fun selectedSource(): GachaSource? = selectedSourceId?.let { sid -> draftSources.firstOrNull { it.id == sid } }

    /** 某标签下全部种族 ID (按标签缓存). */
    private fun labelSpeciesIds(label: String): Set<String> =
        labelSpeciesIdsCache.getOrPut(label) { allSpeciesSorted.filter { label in it.labels }.map { it.resourceIdentifier.toString() }.toSet() }

    /** 某标签下的种族, 保持 getAllSpeciesSorted 的顺序 (按标签缓存). */
    private fun labelSpeciesSorted(label: String): List<Species> =
        labelSpeciesListCache.getOrPut(label) { allSpeciesSorted.filter { label in it.labels } }

    /** 某条目在卡池中的种族数 (标签条目 = 草稿里属于该标签的种族数; "全部种族" 条目 = 草稿种族总数). */
    private fun sourceCount(src: GachaSource): Int {
        if (src.label.isEmpty()) return draftSpecies.size
        val ids = labelSpeciesIds(src.label)
        return draftSpecies.count { it.species in ids }
    }

    /** 确保有一条 "全部种族" 条目 (label 空) 并选中它; 已有则沿用. 物品池直接返回. */
    private fun ensureAllSpeciesSource() {
        if (editorTab == GachaTierKind.ITEM) return
        // Reuses the existing entry with an empty label when there is one; otherwise it adds
        // all_species. The label list is collapsed so the source rows show again.
        val all = draftSources.firstOrNull { it.label.isEmpty() } ?: GachaSource("all_species").also { draftSources.add(it) }
        selectSource(all.id)
        labelExpanded = false
        rebuildTierDialogKeepDraft()
    }

    /** 开/收标签展开层; 展开时请求标签并重置滚动. 物品池不响应. */
    private fun toggleLabelExpanded() {
        // Labels are requested from the server each time the list opens, and the label scroll
        // restarts at the top.
        if (editorTab == GachaTierKind.ITEM) return
        labelExpanded = !labelExpanded
        if (labelExpanded) { GachaTierCache.requestLabels(); labelScroll = 0 }
        rebuildTierDialogKeepDraft()
    }

    /** 切换选中条目并清空筛选. id 已选中则不动. */
    private fun selectSource(id: String) {
        // Does not rebuild; callers rebuild afterwards. The filter caches are reset so the right
        // column re-filters for the new scope.
        if (selectedSourceId == id) return
        com.braronix.cobblemarket.client.playButtonClickSound()
        selectedSourceId = id
        pickerSelQuery = ""; pickerSelScroll = 0
        lastSpeciesQuery = null; lastItemQuery = null
        pickerSelField?.value = ""
    }

    /** 展开层点某标签: 加为条目 (已有则沿用) + 选中 + 清筛选. 物品池早退; 条目上限 32. */
    private fun addLabelSource(label: String) {
        if (editorTab == GachaTierKind.ITEM) return
        // The id is built from the label, so choosing a label twice reuses its entry. The limit of
        // 32 entries applies only when a new one would be added.
        val id = "label_$label"
        var src = draftSources.firstOrNull { it.id == id }
        if (src == null) {
            if (draftSources.size >= 32) { failThrottled(); return }
            src = GachaSource(id, label).also { draftSources.add(it) }
        }
        com.braronix.cobblemarket.client.playButtonClickSound()
        selectedSourceId = src.id
        labelExpanded = false
        pickerSelQuery = ""; pickerSelScroll = 0
        lastSpeciesQuery = null; lastItemQuery = null
        pickerSelField?.value = ""
        rebuildTierDialogKeepDraft()
    }

    /** 删除条目: "全部种族" (label 空) 清空草稿种族; 标签条目只删该标签下的种族. 删的是当前条目时改选第一条. */
    private fun deleteSource(src: GachaSource) {
        // Deleting the selected entry selects the first remaining one. Deleting the last entry
        // leaves none selected, and the right column then shows the no-source hint.
        com.braronix.cobblemarket.client.playButtonClickSound()
        if (src.label.isEmpty()) {
            draftSpecies.clear()
        } else {
            val ids = labelSpeciesIds(src.label)
            draftSpecies.removeAll { it.species in ids }
        }
        draftSources.removeAll { it.id == src.id }
        if (selectedSourceId == src.id) { selectedSourceId = draftSources.firstOrNull()?.id; lastSpeciesQuery = null; lastItemQuery = null }
        rebuildTierDialogKeepDraft()
    }

    /** 宝可梦池种族筛选: 宝可梦名 / ndex (可带 `#`, 前缀匹配); 作用域 = 当前条目的种族集. */
    private fun refreshSpeciesFilter() {
        // Runs only when the trimmed query changes. The scope is the selected source's species,
        // and an empty query returns the whole scope. Example: "#25" matches dex numbers starting
        // with 25, such as 25 and 250–259, as well as any name containing "#25".
        val raw = pickerSelQuery.trim()
        if (raw == lastSpeciesQuery) return
        lastSpeciesQuery = raw
        val src = selectedSource()
        val scope: List<Species> = when {
            src == null -> emptyList()
            src.label.isEmpty() -> allSpeciesSorted // "全部种族" 条目 = 全部种族
            else -> labelSpeciesSorted(src.label)
        }
        if (raw.isEmpty()) { filteredSpecies = scope; return }
        // 名字 / 资源路径 / 译名子串匹配, 或图鉴号前缀匹配.
        val q = raw.lowercase(Locale.ROOT)
        val ndexQ = raw.removePrefix("#").trim()
        filteredSpecies = scope.filter { sp ->
            sp.name.lowercase(Locale.ROOT).contains(q) ||
            sp.resourceIdentifier.path.contains(q) ||
            sp.translatedName.string.lowercase(Locale.ROOT).contains(q) ||
            (sp.nationalPokedexNumber > 0 && ndexQ.isNotEmpty() && sp.nationalPokedexNumber.toString().startsWith(ndexQ))
        }
    }

    /** 物品池: 全物品列表 (每个物品一条). 按 languageCode 缓存, 换语言自动重建. */
    private fun allItemsList(): List<Pair<String, Component>> {
        // Rebuilt only when the language changes, because each entry holds a display name in the
        // current language.
        val lang = net.minecraft.client.Minecraft.getInstance().options.languageCode
        allItemsCache?.let { if (allItemsLang == lang) return it }
        allItemsLang = lang
        val list = ItemSearchIndex.allItemIds().map { id -> id to itemLine(id) }
        allItemsCache = list
        return list
    }

    // Runs only when the trimmed query changes. The custom group skips the strict index, because
    // itemGroupBase already filtered it by display name; every other group keeps only ids the
    // index returns for the query.
    private fun refreshItemFilter() {
        val q = pickerSelQuery.trim()
        if (q == lastItemQuery) return
        lastItemQuery = q
        val base = itemGroupBase()
        filteredItems = if (q.isEmpty() || selectedItemGroup == ITEM_GROUP_CUSTOM) base else {
            val keep = ItemSearchIndex.itemIdsMatchingStrict(q).toHashSet()
            base.filter { (id, _) -> id in keep }
        }
    }

    /** 当前物品分组的基础列表 (-2 = 自定义虚拟组, 其它负数 = 全部物品); 按 id 的搜索过滤交给 [refreshItemFilter]. */
    private fun itemGroupBase(): List<Pair<String, Component>> {
        // The custom group's ids are numbered by position among the custom picks, so a row's id
        // always points at the pick it shows.
        if (selectedItemGroup == ITEM_GROUP_CUSTOM) {
            // 自定义虚拟组: draft list, id = "custom#idx", 按显示名筛选.
            val q = pickerSelQuery.trim()
            return customDraftItems().mapIndexedNotNull { i, pick ->
                val name = specStack(pick.item)?.hoverName ?: Component.literal(pick.item.itemId)
                if (q.isNotEmpty() && !name.string.contains(q, ignoreCase = true)) null
                else "$ITEM_CUSTOM_ROW_PREFIX$i" to name
            }
        }
        // −1, and any group index that no longer exists, fall back to the full item list.
        if (selectedItemGroup < 0) return allItemsList()
        val g = ItemSearchIndex.itemGroups().getOrNull(selectedItemGroup) ?: return allItemsList()
        // id → 展示行的映射; 过滤不在这里（交给 refreshItemFilter 查索引）.
        return g.itemIds.map { it to itemLine(it) }
    }

    // Clicking a picked species removes it; otherwise it is added. Adding stops at 4096 picks with
    // a throttled message.
    private fun toggleSpeciesPick(id: String) {
        if (draftSpecies.any { it.species == id }) {
            draftSpecies.removeAll { it.species == id }
            playButtonClickSound(); return
        }
        if (draftSpecies.size >= 4096) {
            failThrottled(); return
        }
        draftSpecies += GachaSpeciesPick(id)
        playButtonClickSound()
    }

    // Only the plain pick of this id is toggled; a custom pick with the same item id is left
    // alone.
    private fun toggleItemPick(id: String) {
        val idx = draftItems.indexOfFirst { it.item.itemId == id && it.item.componentsSpec == null }
        if (idx >= 0) {
            draftItems.removeAt(idx)
            playButtonClickSound(); return
        }
        if (draftItems.size >= 4096) {
            failThrottled(); return
        }
        draftItems += GachaItemPick(ShopItemSpec(id))
        playButtonClickSound()
    }

    /** 物品 tab: 把主手物品的完整 [ShopItemSpec] 加入抽取池. 与现有列表重复不加. */
    private fun pickHeldItemForPool() {
        // Needs a player and a level. An empty hand, or a pick with the same id and components
        // already in the draft, plays the fail sound instead of adding.
        val player = minecraft?.player ?: return
        val stack = player.mainHandItem
        if (stack.isEmpty) { playFailSound(); return }
        val reg = minecraft?.level?.registryAccess() ?: return
        val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
        val spec = ShopItemSpec(id, ItemRuleComponents.extractFullSpec(stack, reg))
        if (draftItems.any { it.item.itemId == spec.itemId && it.item.componentsSpec == spec.componentsSpec }) {
            playFailSound(); return
        }
        if (draftItems.size >= 4096) { failThrottled(); return }
        draftItems += GachaItemPick(spec)
        // The custom group list comes from draftItems, so its filter cache must be reset for the
        // new pick to show.
        lastItemQuery = null  // 失效过滤缓存 (draft-backed 虚拟组)
        playButtonClickSound()
    }

    /** 物品/精灵 tab 共用: 全选/取消; 上次全选触顶时再点为取消. */
    private fun toggleVisibleSelection() {
        // Removes when every visible row is already picked, or when the last select-all stopped at
        // the cap. Example: with 4090 picks and 10 unpicked rows visible, 6 are added and the flag
        // is set, so the next click removes the visible rows.
        val allChecked = isAllVisiblePicked()
        val removeMode = allChecked || lastSelectAllCapped
        if (editorTab == GachaTierKind.ITEM) {
            if (removeMode) {
                lastSelectAllCapped = false
                // 自定义虚拟组整组取消.
                if (selectedItemGroup == ITEM_GROUP_CUSTOM) {
                    draftItems.removeAll { it.item.componentsSpec != null }
                    lastItemQuery = null
                    return
                }
                val keep = filteredItems.mapTo(HashSet<String>()) { it.first }
                draftItems.removeAll { it.item.itemId in keep && it.item.componentsSpec == null }
                return
            }
            var capped = false
            for ((id, _) in filteredItems) {
                // Custom rows are skipped, because select-all adds only plain picks by id.
                if (id.startsWith(ITEM_CUSTOM_ROW_PREFIX)) continue // 自定义虚拟组不全选
                if (draftItems.any { it.item.itemId == id && it.item.componentsSpec == null }) continue
                if (draftItems.size >= 4096) { capped = true; failThrottled(); break }
                draftItems += GachaItemPick(ShopItemSpec(id))
            }
            lastSelectAllCapped = capped
        } else {
            if (removeMode) {
                lastSelectAllCapped = false
                val keep = filteredSpecies.mapTo(HashSet<String>()) { it.resourceIdentifier.toString() }
                draftSpecies.removeAll { it.species in keep }
                return
            }
            var capped = false
            for (s in filteredSpecies) {
                val id = s.resourceIdentifier.toString()
                if (draftSpecies.any { it.species == id }) continue
                if (draftSpecies.size >= 4096) { capped = true; failThrottled(); break }
                draftSpecies += GachaSpeciesPick(id)
            }
            lastSelectAllCapped = capped
        }
    }

    /** 当前可见项是否已全部选中 (自定义虚拟组的项视为已选). */
    private fun isAllVisiblePicked(): Boolean {
        // An empty list returns false, so select-all never looks active with nothing to select.
        // Custom rows count as picked.
        if (editorTab == GachaTierKind.ITEM) {
            if (filteredItems.isEmpty()) return false
            val picked = draftItems.filter { it.item.componentsSpec == null }.mapTo(HashSet<String>()) { it.item.itemId }
            return filteredItems.all { it.first.startsWith(ITEM_CUSTOM_ROW_PREFIX) || it.first in picked }
        } else {
            val cand = filteredSpecies
            if (cand.isEmpty()) return false
            val picked = draftSpecies.mapTo(HashSet<String>()) { it.species }
            return cand.all { it.resourceIdentifier.toString() in picked }
        }
    }

    // ===== Aspect picker =====

    private fun openAspectPickerFor(id: String) {
        // Only species already in the draft get an aspect picker; the index stays fixed while the
        // picker is open.
        val idx = draftSpecies.indexOfFirst { it.species == id }
        if (idx < 0) return
        playButtonClickSound()
        pickerAspectIndex = idx
        setPicker(Picker.ASPECT)
    }

    // ===== Helpers =====

    private fun failThrottled() {
        // Repeated failures within two seconds stay silent, so a burst of select-all or click
        // failures shows one message.
        val now = System.currentTimeMillis()
        if (now - lastTooManyAt > 2_000L) {
            lastTooManyAt = now
            fail("cobblemarket.gacha.admin.too_many")
        }
    }

    // ===== Template picker =====

    /** 模板选择弹窗的可见行数 (至少 3 行). */
    private fun templatePickerRows(): Int {
        // Example: with dialog height 177, (177−20)/20 = 7 rows, and never fewer than 3.
        return ((dialogRect()[3] - 10 - 10) / 20).coerceAtLeast(3)
    }

    // The panel is two template columns wide and just tall enough for the rows shown, with 5px
    // padding, centred in the template dialog.
    private fun tplPickerGeom(): IntArray {
        val visRows = templatePickerRows()
        val n = minOf(pickerCandidates().size, visRows).coerceAtLeast(1)
        val w = tplColW() * 2 + 9
        val h = n * 20 + 10
        val d = dialogRect(); val px = d[0] + (d[2] - w) / 2; val py = d[1] + (d[3] - h) / 2
        return intArrayOf(px, py, w, h)
    }

    // pickerCandidates builds new rows on each call. Their rectangles are set here and the rows
    // stored in pickerRows, so clicks test exactly the rows drawn this frame. Rows are 18 tall on
    // a 20px step.
    private fun drawTemplatePicker(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rows = pickerCandidates()
        val rowH = 18
        val step = 20
        val visible = templatePickerRows()
        pickerScroll = pickerScroll.coerceIn(0, maxOf(0, rows.size - visible))
        val shown = rows.drop(pickerScroll).take(visible)
        val (panelX, panelY, panelW, panelH) = tplPickerGeom()
        val rowW = panelW - 10
        pickerStartX = panelX + 5
        pickerStartY = panelY + 5
        pickerRowW = rowW
        pickerTotalRows = rows.size
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, panelX, panelY, panelW, panelH, 0, 40)
        var y = pickerStartY
        for (row in shown) {
            row.rect[0] = pickerStartX
            row.rect[1] = y
            row.rect[2] = rowW
            row.rect[3] = rowH
            pickerRows += row
            val hovered = inRect(row.rect, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, row.rect[0], row.rect[1], row.rect[2], row.rect[3],
                if (row.checked) 2 else if (hovered) 1 else 0, 120)
            y += step
        }
        ScrollBar.shared.draw(context, panelX + panelW - 5, pickerStartY, shown.size * step,
            rows.size, visible, pickerScroll)
    }

    private fun drawPickerBackground(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Clicks always test the rows recorded in the last frame, because pickerRows is refilled
        // on every draw.
        pickerRows.clear()
        // 模板弹窗：选择器走专用几何。
        if (dialog == Dialog.TEMPLATE) {
            drawTemplatePicker(context, mouseX, mouseY)
            return
        }
        val rowH = 20
        val rows = pickerCandidates()
        val visible = listVisibleRows()
        pickerScroll = pickerScroll.coerceIn(0, maxOf(0, rows.size - visible))
        val shown = rows.drop(pickerScroll).take(visible)
        // The panel keeps at least one row of height, plus 18px for the range hint below the rows.
        val listH = shown.size.coerceAtLeast(1) * rowH + 18
        val rect = tierContentRect()
        val startY = rect[1] + 22
        val rightX = tierRightX(); val rightW = tierRightW()
        // 面板按选择器类型定宽：形态选择器为居中的窄面板，其余铺满右栏。
        val aspectPicker = picker == Picker.ASPECT
        // The aspect picker is a centred panel half the column wide, at least 140; the ball picker
        // in the tier dialog spans the whole right column.
        val panelW = if (aspectPicker) (rightW / 2).coerceAtLeast(140) else rightW + 4
        val panelX = if (aspectPicker) rightX + (rightW - panelW) / 2 else rightX - 4
        pickerStartX = panelX + 8
        pickerStartY = startY
        pickerRowW = panelW - 16
        pickerTotalRows = rows.size
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, panelX, startY - 6, panelW, listH, 0, 40)
        var y = pickerStartY
        for (row in shown) {
            row.rect[0] = panelX + 4
            row.rect[1] = y
            row.rect[2] = panelW - 8
            row.rect[3] = rowH
            pickerRows += row
            val hovered = inRect(row.rect, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, row.rect[0], row.rect[1], row.rect[2], row.rect[3],
                if (row.checked) 2 else if (hovered) 1 else 0, 120)
            y += rowH
        }
        ScrollBar.shared.draw(context, panelX + panelW - 6, pickerStartY, visible * 20,
            rows.size, visible, pickerScroll)
    }

    private fun drawPickerForeground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // With no rows recorded only the "no candidates" text is drawn at the list origin.
        if (pickerRows.isEmpty()) {
            context.drawString(font, Component.translatable("cobblemarket.gacha.admin.no_candidates"),
                pickerStartX, pickerStartY + 4, 0xAAAAAA)
            return
        }
        for (row in pickerRows) {
            val y = row.rect[1]
            val rowH = row.rect[3]
            val stack = row.stack
            // 有物品图标的行在左侧画 16px 图标
            if (stack != null) drawItemWithBar(context, stack, row.rect[0] + 1, y + (rowH - 16) / 2)
            // Checked rows get a leading dot; the text is shortened to the row width less 8 and
            // centred.
            var text: Component = if (row.checked) Component.literal("\u25CF ").append(row.label) else row.label
            val maxW = row.rect[2] - 8
            if (font.width(text) > maxW) text = TextUtil.truncateStyled(text, maxW)
            val drawX = row.rect[0] + (row.rect[2] - font.width(text)) / 2
            context.drawString(font, text, drawX, y + (rowH - 8) / 2, 0xFFFFFF)
        }
        // The range hint appears only in the tier dialog, and only when rows remain below the
        // visible ones.
        if (dialog != Dialog.TEMPLATE && pickerTotalRows > pickerRows.size + pickerScroll) {
            val hintY = pickerStartY + pickerRows.size * 20 + 2
            context.drawString(font, Component.literal("${pickerScroll + 1}-${pickerScroll + pickerRows.size}/$pickerTotalRows"),
                pickerStartX + pickerRowW - 54, hintY, 0x888888)
        }
    }

    /**
     * 选择器槽：[speciesId] 非空 → 精灵走 [PokemonIconRenderer]（用该槽选中形态的 aspects 渲染）；
     * 否则物品 [stack]。
     */
    private fun drawRowIcon(context: GuiGraphics, speciesId: String?, aspects: List<String>,
                            stack: ItemStack?, x: Int, y: Int, delta: Float, size: Int = 16, preview: Boolean = false) {
        // Species are drawn from a cached RowIcon; any exception from the icon renderer is
        // swallowed, so a species with data not yet loaded just shows no icon.
        if (speciesId != null) {
            val icon = rowIcon(speciesId, aspects) ?: return
            val anim = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            try {
                PokemonIconRenderer.draw(context, icon.renderable, icon.state, x, y, size, delta,
                    anim, preview)
            } catch (_: Exception) { /* 数据未就绪则跳过 */ }
        } else if (stack != null) drawItemWithBar(context, stack, x, y)
    }

    /** species+aspects 键缓存的轻量图标态。形态随 aspects 改变 → 重解析一次（换态才发生，不每帧）。 */
    private fun rowIcon(speciesId: String, aspects: List<String>): RowIcon? {
        // The key joins the species id and the aspects in order, for example "ns:name|a,b". Each
        // key keeps its own floating state, so the animation carries on between frames.
        val key = speciesId + "|" + aspects.joinToString(",")
        rowIcons[key]?.let { return it }
        val id = ResourceLocation.tryParse(speciesId) ?: return null
        val species = PokemonSpecies.getByIdentifier(id) ?: return null
        return RowIcon(RenderablePokemon(species, aspects.toMutableSet(), ItemStack.EMPTY), FloatingState())
            .also { rowIcons[key] = it }
    }

    /** 球物品图标（id→Item）；未知回 null。 */
    private fun itemIconStack(itemId: String): ItemStack? {
        // Returns null for ids that cannot be parsed or that resolve to air, so callers show no
        // icon for them.
        val id = ResourceLocation.tryParse(itemId) ?: return null
        val item = BuiltInRegistries.ITEM.get(id)
        return if (item == Items.AIR) null else ItemStack(item)
    }

    private fun listVisibleRows(): Int {
        // The tier dialog picker shows as many rows as the right-column selection list.
        return tierVisibleRows()
    }


    private fun pickerCandidates(): List<PickerRow> {
        return when (picker) {
            // 第一项 = 默认形态（无 aspects）；其余为该物种可选形态，滤掉受限 aspect。
            Picker.ASPECT -> {
                // Needs a valid aspect target; otherwise the list is empty.
                val sid = pickerSpeciesId() ?: return emptyList()
                val species = ResourceLocation.tryParse(sid)?.let { PokemonSpecies.getByIdentifier(it) }
                val cur = pickerCurrentAspects()
                (listOf(PickerRow("", Component.translatable("cobblemarket.gacha.admin.aspect_default"),
                    checked = cur.isEmpty())) +
                    SpeciesText.selectableFormAspects(species)
                        .filterNot { SpeciesText.hasGatedAspect(it.first.split(",")) }
                        .map { (k, name) -> PickerRow(k, Component.literal(name),
                            checked = k.split(",").all { it in cur }) }
                    ).take(64)
            }
            Picker.BALL -> {
                // 第一项 = 随机（空 id）；其余取自 [PokeBalls.all]。
                val rows = mutableListOf<PickerRow>()
                // The empty id stands for a random ball. Each row shows the ball's item
                // translation and icon and is checked when it matches tplBall.
                rows += PickerRow("", Component.translatable("cobblemarket.points.store.value.random"),
                    checked = tplBall.isBlank())
                for (ball in PokeBalls.all()) {
                    val id = ball.name.toString()
                    rows += PickerRow(id, Component.translatable("item.${ball.name.namespace}.${ball.name.path}"),
                        checked = tplBall == id, stack = itemIconStack(id))
                }
                rows.take(64)
            }
            Picker.NONE -> emptyList()
        }
    }

    private fun pickerSpeciesId(): String? = draftSpecies.getOrNull(pickerAspectIndex)?.species
    private fun pickerCurrentAspects(): List<String> = draftSpecies.getOrNull(pickerAspectIndex)?.aspects ?: emptyList()

    // Aspect rows toggle a group: an empty value clears all aspects, a group fully present is
    // removed, and otherwise missing parts are added. With [a] set, picking "a,b" gives [a,b], and
    // picking it again gives []. The picker stays open for more choices.
    private fun applyPicker(value: String) {
        when (picker) {
            Picker.ASPECT -> {
                val pick = draftSpecies.getOrNull(pickerAspectIndex) ?: return
                val parts = value.split(",").filter { it.isNotEmpty() }
                val cur = pick.aspects.toMutableList()
                if (parts.isEmpty()) cur.clear()
                else if (parts.all { it in cur }) cur.removeAll(parts.toSet())
                else for (p in parts) if (p !in cur) cur.add(p)
                draftSpecies[pickerAspectIndex] = pick.copy(aspects = cur)
                // 形态可多选：保持选择器打开
                return
            }
            Picker.BALL -> {
                // Choosing a ball stores it, updates the button and closes the picker.
                tplBall = value
                refreshTemplateBallButton()
            }
            Picker.NONE -> {}
        }
        setPicker(Picker.NONE)
    }

    // Layers are tested from the top down: the main list, an open picker, the colour panel, the
    // tier dialog body, then the template dialog. Each layer returns true for clicks it does not
    // use, so nothing leaks to widgets underneath.
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (dialog == Dialog.NONE) {
            // Non-left clicks on the main list are swallowed; a left click on a tier row opens
            // that tier's dialog.
            if (button != 0) return true
            for ((id, rect) in tierRows) {
                if (inRect(rect, mouseX, mouseY)) {
                    playButtonClickSound()
                    openTierDialog(id)
                    return true
                }
            }
            return super.mouseClicked(mouseX, mouseY, button)
        }

        if (picker != Picker.NONE) {
            if (button == 1) {
                playButtonClickSound()
                setPicker(Picker.NONE)
                return true
            }
            if (button == 0) {
                for (row in pickerRows) {
                    if (inRect(row.rect, mouseX, mouseY)) {
                        playButtonClickSound()
                        applyPicker(row.value)
                        return true
                    }
                }
                // 滚动条优先于点外关闭（否则点条会把选择器关掉）
                ScrollBar.shared.mouseClicked(mouseX, mouseY, pickerScroll)?.let {
                    pickerScroll = it
                    return true
                }
                setPicker(Picker.NONE)
                return true
            }
            return true
        }

        if (tierColorPickerOpen) {
            if (button == 1) {
                playButtonClickSound()
                closeTierColorPicker()
                return true
            }
            if (button == 0) {
                when {
                    inRect(tierPickerSvRect, mouseX, mouseY) -> {
                        tierPickerDragMode = 1
                        updateTierPickerFromMouse(mouseX, mouseY)
                        return true
                    }
                    inTierPickerHueHit(mouseX, mouseY) -> {
                        tierPickerDragMode = 2
                        updateTierPickerFromMouse(mouseX, mouseY)
                        return true
                    }
                    inRect(tierPickerResetRect, mouseX, mouseY) -> {
                        playButtonClickSound()
                        draftTierColor = 0
                        return true
                    }
                    // Clicks inside the panel but off its parts are swallowed. Clicks outside
                    // close the panel and are swallowed too, so they do not also press a widget.
                    inRect(tierPickerRect, mouseX, mouseY) -> return true
                    else -> closeTierColorPicker()
                }
            }
            return true
        }

        // 可抽目标 页：优先尝试部件命中，否则落到默认文本框聚焦
        if (dialog == Dialog.TIER) {
            val speciesMode = editorTab != GachaTierKind.ITEM
            // 右键：对已选中 箱子 切到 形态选择器（仅宝可梦）
            if (button == 1) {
                if (speciesMode) {
                    for ((id, rect) in pickerSelRows) {
                        if (inRect(rect, mouseX, mouseY)) {
                            if (draftSpecies.any { it.species == id }) {
                                openAspectPickerFor(id)
                                return true
                            }
                        }
                    }
                }
                return true
            }
            if (button != 0) return true

            // Whether the mouse is over an edit box is noted before super.mouseClicked, which may
            // move focus.
            val boxs = listOf(nameField, weightField, pickerSelField).filterNotNull()
            val overField = boxs.any { it.isMouseOver(mouseX, mouseY) }
            // Widgets get the click first. A button may save, cancel or open the template dialog;
            // if the dialog changed, the hit lists below are stale, so handling stops.
            super.mouseClicked(mouseX, mouseY, button)
            if (dialog != Dialog.TIER) return true

            if (editorTab == GachaTierKind.ITEM) {
                // 左路由点击处理
                //   - 清空组按钮：清掉选中组内全部条目
                for ((idx, r) in itemGroupClearHits) {
                    if (inRect(r, mouseX, mouseY)) {
                        clearItemGroup(idx)
                        return true
                    }
                }
                //   - 路由段：切到 建议(-1)/已选(-2)/variant(>=0)
                for ((idx, r) in itemGroupHits) {
                    if (inRect(r, mouseX, mouseY)) {
                        // Maps the row back to selectedItemGroup: row 0 to −1, row 1 to −2, and
                        // row n to group n−2. Clicking the selected row does nothing.
                        val ng = when (idx) { 0 -> -1; 1 -> -2; else -> idx - 2 }
                        if (ng != selectedItemGroup) {
                            selectedItemGroup = ng
                            lastItemQuery = null
                            pickerSelScroll = 0
                            playButtonClickSound()
                            rebuildTierDialogKeepDraft()
                        }
                        return true
                    }
                }
                // —— 左栏滚动条 ——
                sourceScrollBar.mouseClicked(
                    mouseX, mouseY, sourceScroll,
                )?.let { sourceScroll = it; return true }
            } else if (editorTab != GachaTierKind.ITEM) {
                // 文字：仅标签来源 读条。× 删除 / 标签添加。
                if (labelExpanded) {
                    for ((label, r) in labelHits) if (inRect(r, mouseX, mouseY)) {
                        addLabelSource(label); return true
                    }
                } else {
                    for ((src, r) in sourceDeleteHits) if (inRect(r, mouseX, mouseY)) {
                        deleteSource(src); return true
                    }
                    for ((src, r) in sourceRowHits) if (inRect(r, mouseX, mouseY)) {
                        if (src.id != selectedSourceId) {
                            selectSource(src.id)
                            rebuildTierDialogKeepDraft()
                        }
                        return true
                    }
                }
                // —— 左栏滚动条 ——
                sourceScrollBar.mouseClicked(
                    mouseX, mouseY, if (labelExpanded) labelScroll else sourceScroll,
                )?.let { if (labelExpanded) labelScroll = it else sourceScroll = it; return true }
            }

            // 右栏 box 行/item 行：点击整行 = 选中 / 取消（宝可梦=toggleSpecies；物品=单击即选/反选）
            for ((id, rect) in pickerSelRows) {
                if (inRect(rect, mouseX, mouseY)) {
                    when {
                        speciesMode -> toggleSpeciesPick(id)
                        id.startsWith(ITEM_CUSTOM_ROW_PREFIX) -> {
                            // 删除自定义条目：直接从草稿移除。
                            val cp = id.removePrefix(ITEM_CUSTOM_ROW_PREFIX).toIntOrNull()
                                ?.let { customDraftItems().getOrNull(it) }
                            if (cp != null) {
                                // Removes by equality, so any other pick equal to this custom pick
                                // goes with it.
                                draftItems.removeAll { it == cp }
                                lastItemQuery = null
                                playButtonClickSound()
                            }
                        }
                        else -> toggleItemPick(id)
                    }
                    return true
                }
            }
            ScrollBar.shared.mouseClicked(
                mouseX, mouseY, pickerSelScroll,
            )?.let { pickerSelScroll = it; return true }
            // 点在文本框外：清除焦点
            if (!overField) {
                for (b in boxs) b.isFocused = false
                setFocused(null)
            }
            return true
        }

        // 模板：维持默认文本框聚焦逻辑
        if (button == 1) return true
        // 失焦补零：Dmax 字段被清空且未点中时回填 0
        tplDmaxField?.let { if (it.value.isEmpty() && !it.isMouseOver(mouseX, mouseY)) it.value = "0" }
        val boxs = listOf(tplShinyField, tplAlphaField, tplLevelField, tplDmaxField, tplItemMinField, tplItemMaxField).filterNotNull()
        val overField = boxs.any { it.isMouseOver(mouseX, mouseY) }
        super.mouseClicked(mouseX, mouseY, button)
        if (button == 0 && !overField) {
            for (b in boxs) b.isFocused = false
            setFocused(null)
        }
        return true
    }

    // The colour panel swallows the wheel. Scroll values are only kept from going below zero here;
    // the next draw clamps the upper end. Wheel amounts under one notch truncate to no movement.
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (tierColorPickerOpen) return true
        if (dialog == Dialog.TIER) {
            if (picker != Picker.NONE) {
                pickerScroll = maxOf(pickerScroll - verticalAmount.toInt(), 0)
                return true
            }
            // 左栏（来源区）滚轮 → 滚左栏；右栏（box 选择器）滚轮 → 滚右栏。
            if (inSourceArea(mouseX, mouseY)) {
                if (editorTab == GachaTierKind.ITEM) {
                    sourceScroll = maxOf(sourceScroll - verticalAmount.toInt(), 0)
                } else if (labelExpanded) {
                    labelScroll = maxOf(labelScroll - verticalAmount.toInt(), 0)
                } else {
                    sourceScroll = maxOf(sourceScroll - verticalAmount.toInt(), 0)
                }
                return true
            }
            pickerSelScroll = maxOf(pickerSelScroll - verticalAmount.toInt(), 0)
            return true
        }
        if (dialog == Dialog.TEMPLATE && picker != Picker.NONE) {
            pickerScroll = maxOf(pickerScroll - verticalAmount.toInt(), 0)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    // --- 部件拖动（取色盘 + 滚动条）---

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // 取色盘拖动按住的部分（saturation/value 或 hue）优先吞事件
        if (tierColorPickerOpen) {
            if (tierPickerDragMode != 0) updateTierPickerFromMouse(mouseX, mouseY)
            return true
        }
        // TIER 页：滚动条拖动
        if (dialog == Dialog.TIER) {
            if (picker != Picker.NONE) {
                // An open picker's bar is tried first, then the source bar, then the selection
                // list bar. The first that claims the drag updates its scroll.
                ScrollBar.shared.mouseDragged(mouseY, pickerScroll)?.let {
                    pickerScroll = it
                    return true
                }
            }
            sourceScrollBar.mouseDragged(
                mouseY, if (labelExpanded) labelScroll else sourceScroll,
            )?.let { if (labelExpanded) labelScroll = it else sourceScroll = it; return true }
            ScrollBar.shared.mouseDragged(mouseY, pickerSelScroll)?.let {
                pickerSelScroll = it
                return true
            }
        } else if (dialog == Dialog.TEMPLATE && picker != Picker.NONE) {
            ScrollBar.shared.mouseDragged(mouseY, pickerScroll)?.let {
                pickerScroll = it
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    // Ending a colour drag takes priority, then releasing either scroll bar. A release with none
    // of these active goes to the base class.
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (tierColorPickerOpen && tierPickerDragMode != 0) {
            tierPickerDragMode = 0
            return true
        }
        if (sourceScrollBar.mouseReleased()) return true
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    // Frees the colour texture when the screen is replaced or closed, before the base cleanup.
    override fun removed() {
        closeTierColorPicker()
        super.removed()
    }

    // Returns to the list view. Every dialog widget reference, hit list, picker state, filter
    // cache and icon cache is reset, so the next dialog starts clean.
    private fun closeDialog() {
        clearWidgets()
        setFocused(null)
        dialog = Dialog.NONE
        setPicker(Picker.NONE)
        closeTierColorPicker()
        ScrollBar.shared.cancel()
        sourceScrollBar.cancel()
        sourceScroll = 0
        labelExpanded = false
        labelScroll = 0
        sourceRowHits.clear()
        sourceDeleteHits.clear()
        labelHits.clear()
        rowIcons.clear()
        tplBackup = null
        tplShinyField = null
        tplShinyButton = null
        tplLevelField = null
        tplBallButton = null
        tplSizeButton = null
        tplDmaxField = null
        tplTradeableButton = null
        tplMinIvsButton = null
        tplItemMinField = null
        tplItemMaxField = null
        tplAlphaButton = null
        tplAlphaField = null
        tplSaveButton = null
        tplCancelButton = null
        tplCloseButton = null
        nameField = null
        weightField = null
        pickerSelField = null
        tierColorButton = null
        dialogButtons.clear()
        pickerRows.clear()
        pickerSelRows.clear()
        pickerSelQuery = ""
        pickerSelScroll = 0
        lastSpeciesQuery = null
        lastItemQuery = null
        rebuildMain()
    }

    // The list is rebuilt only in the list view when the cache version changes; open dialogs keep
    // editing their drafts while new data arrives.
    override fun tick() {
        super.tick()
        if (dialog == Dialog.NONE && lastCacheVersion != GachaTierCache.version) {
            lastCacheVersion = GachaTierCache.version
            rebuildMain()
        }
    }

    // Enter and Escape close the topmost layer: colour panel, then picker, then template dialog,
    // then tier dialog. Enter saves the dialog it reaches, and Escape cancels it.
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val isEnter = keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
        if (isEnter) {
            if (tierColorPickerOpen) { closeTierColorPicker(); return true }
            if (picker != Picker.NONE) { setPicker(Picker.NONE); return true }
            if (dialog == Dialog.TEMPLATE) { saveTemplateDialog(); return true }
            if (dialog == Dialog.TIER) { saveTier(); return true }
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (tierColorPickerOpen) { closeTierColorPicker(); return true }
            if (picker != Picker.NONE) { setPicker(Picker.NONE); return true }
            if (dialog == Dialog.TEMPLATE) { backToTierDialog(false); return true }
            if (dialog != Dialog.NONE) { closeDialog(); return true }
            if (returnScreen != null) // 有返回界面时 Esc 直接退回，不播关闭动画
                { minecraft?.setScreen(returnScreen) }
            else CloseAnimation.start(null)
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    // The game keeps running while this screen is open.
    override fun isPauseScreen() = false

    private fun setPicker(p: Picker) {
        // Scroll resets only when the picker type changes, so reopening the same picker keeps its
        // position.
        if (picker != p) pickerScroll = 0
        picker = p
        if (p != Picker.NONE) setFocused(null)   // 打开选择器前清除焦点，避免输入跑到底层字段
        // The template widgets are shown or hidden to match, so they cannot take input behind an
        // open picker.
        if (dialog == Dialog.TEMPLATE) updateTemplateFieldVisibility()
    }

    // 形态/球种选择器打开时模板对话框的输入框/按钮不响应，避免文字/点击穿透到底层
    private fun updateTemplateFieldVisibility() {
        // Every template widget is visible only while no picker is open; missing references are
        // skipped.
        val v = picker == Picker.NONE
        listOf(tplShinyButton, tplShinyField, tplLevelField,
               tplAlphaButton, tplAlphaField, tplBallButton, tplSizeButton, tplDmaxField, tplTradeableButton, tplMinIvsButton,
               tplItemMinField, tplItemMaxField, tplSaveButton, tplCancelButton, tplCloseButton)
            .filterNotNull().forEach { it.visible = v }
    }

    // The left and top edges are inside and the right and bottom edges outside, so rows placed
    // edge to edge never both match.
    private fun inRect(r: IntArray, mx: Double, my: Double) = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]

    // Shows the item's display name in yellow; an id that cannot be parsed or resolves to air
    // falls back to the raw id text.
    private fun itemLine(itemId: String): Component {
        val display = ResourceLocation.tryParse(itemId)?.let { rl ->
            BuiltInRegistries.ITEM.get(rl)?.let { item ->
                if (item != Items.AIR) ItemStack(item).hoverName.string else itemId
            }
        } ?: itemId
        return Component.literal(display).withStyle(ChatFormatting.YELLOW)
    }

    // Plays the fail sound and shows the translated key in red in chat.
    private fun fail(key: String) {
        playFailSound()
        minecraft?.player?.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), false)
    }

    private data class BgRect(val x: Int, val y: Int, val w: Int, val h: Int)

    // The rectangle is filled in by the picker draw pass. An empty value means the default aspect
    // or a random ball.
    private class PickerRow(
        val value: String,
        val label: Component,
        val rect: IntArray = IntArray(4),
        val checked: Boolean = false,
        val stack: ItemStack? = null,
    )

    // Sizes are in background-texture pixels; texPx and bgScale turn them into screen pixels for
    // the 1280×720 texture.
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
        const val TIER_PICKER_W = 152
        const val TIER_PICKER_H = 146
        const val TIER_DEFAULT_CELL_COLOR = 0x2F2F2F
        /**
         * The order the shiny and alpha buttons cycle through; the leading empty string means no
         * chance set.
         */
        val CHANCE_PRESETS = listOf("", "1", "5", "10", "25", "50", "100")
        const val SHINY_STAR = "\u2605"
        val ALPHA_BADGE_ICON = ResourceLocation.fromNamespaceAndPath(
            "cobblemon", "textures/gui/summary/icon_size_alpha.png"
        )
        const val ALPHA_BADGE_TEX_W = 37
        const val ALPHA_BADGE_TEX_H = 16
        const val ALPHA_BADGE_SCALE = 0.5f
        const val LEVEL_LABEL_KEY = "cobblemarket.gui.lv"
        const val TEMPLATE_DIALOG_W = 284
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
         * The value of selectedItemGroup for the custom-picks row; −1 means all items, and 0 or
         * more is an ItemSearchIndex group.
         */
        const val ITEM_GROUP_CUSTOM = -2
        /**
         * Prefix for the right-column ids of custom picks. The number after it is the pick's
         * position in customDraftItems.
         */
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

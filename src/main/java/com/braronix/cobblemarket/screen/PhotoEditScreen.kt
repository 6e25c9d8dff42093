/*
 * Runs a full-screen photo editor: it copies the captured image into a working texture wrapped by
 * a PhotoCanvas, lets the user paint, erase, draw Shift/Ctrl/Alt shapes and stamp file or item
 * stickers with undo and redo, then opens PhotoConfirmScreen with the result. init builds the
 * canvas once and recomputes every hit rectangle through layout; the mouse, scroll and key
 * handlers test those rectangles, while the flags busy, stickerWindowOpen, colorPickerOpen and
 * favoriteMenuOpen decide which overlay takes the input. Canvas edits only set dirty, and
 * maybeUpload pushes the pixels to the GPU at most once per UPLOAD_INTERVAL_MS unless forced. Done
 * encodes the edited pixels on a daemon thread and finishes on the client thread through
 * mc.execute, while Cancel, Escape and onClose reopen the confirm screen with originalBytes.
 * removed frees the canvas, textures, sticker images and the hidden cursor and sets disposed so
 * late callbacks do nothing.
 */
package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.math.Axis
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.LoadedSticker
import com.braronix.cobblemarket.client.PhotoCanvas
import com.braronix.cobblemarket.client.PhotoCompressor
import com.braronix.cobblemarket.client.PhotoFavorites
import com.braronix.cobblemarket.client.PhotoHeadStickers
import com.braronix.cobblemarket.client.PhotoImageCodec
import com.braronix.cobblemarket.client.PhotoStickerItems
import com.braronix.cobblemarket.client.PhotoStickers
import com.braronix.cobblemarket.client.PhotoTextureIds
import com.braronix.cobblemarket.client.PhotoTips
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.client.playSecretClickSound
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import java.util.UUID

/**
 * The screen takes ownership of sourceImage, because removed closes it. captureLocation,
 * capturedAt, initialName, initialShareLocation, albumEntryId and the signature fields are not
 * used for editing; they are passed unchanged to PhotoConfirmScreen by openConfirm.
 */
class PhotoEditScreen(
    private val sourceImage: NativeImage,
    private val originalBytes: ByteArray,
    private val captureLocation: Triple<Int, Int, Int>?,
    private val capturedAt: Long,
    private val initialName: String,
    private val initialShareLocation: Boolean,
    private val albumEntryId: UUID? = null,
    private val signatureUuid: String = "",
    private val signatureName: String = "",
    private val initialSignatureOn: Boolean = true
) : Screen(Component.literal("")) {
    /**
     * The declaration order matches toolIndex, so index 0, 1 and 2 also select the entries of
     * toolRects, TOOL_ICONS and TOOL_KEYS.
     */
    private enum class Tool { BRUSH, ERASER, STICKER }

    /**
     * Stays null if ensureCanvas fails and becomes null again in removed, so every handler reads
     * it through a null check before painting.
     */
    private var canvas: PhotoCanvas? = null
    /**
     * The texture wraps the working copy that the canvas edits, so texture.upload() is what makes
     * edits visible; textureId is the registered name, released in removed.
     */
    private var texture: DynamicTexture? = null
    private var textureId: net.minecraft.resources.ResourceLocation? = null
    /**
     * StickerChoice.File and FavoriteEntry.File hold indexes into this list, so its order has to
     * stay fixed while a choice exists; removed closes every image and empties it.
     */
    private var stickers = listOf<LoadedSticker>()
    /**
     * Set once in removed; the encoding callback and returnToConfirm check it so that nothing
     * opens a new screen from a screen that has already been torn down.
     */
    private var disposed = false
    /**
     * True while Done is encoding on the worker thread; clicks, keys, undo, redo, the cursor
     * preview and onClose are all ignored until the callback clears it.
     */
    private var busy = false
    /**
     * Marks canvas pixels that have not yet been uploaded; maybeUpload does nothing while it is
     * false.
     */
    private var dirty = false
    /**
     * Epoch milliseconds of the last upload, used by maybeUpload to throttle uploads during drags.
     */
    private var lastUploadAt = 0L
    /**
     * True from a press that began a brush or eraser stroke until the left button is released; a
     * sticker stamp never sets it.
     */
    private var drawing = false
    /**
     * Previous drag point in canvas pixels, not screen pixels; each drag paints a segment from
     * here to the new point so that fast mouse moves leave no gaps.
     */
    private var lastSrcX = 0f
    private var lastSrcY = 0f
    /**
     * Copied from canvas.canUndo after each edit, undo and redo; undoing everything clears it, and
     * finishEditing then skips encoding and returns the original bytes.
     */
    private var modified = false

    /** 当前是否由画笔 / 橡皮接管光标，用于渲染自定义笔刷光标。 */
    private var brushPointerActive = false

    /** 形状模式：0 自由笔迹，1 直线（Shift），2 圆（Ctrl），3 椭圆（Alt）。 */
    private var shapeMode = 0
    /**
     * Shape start and current end points in canvas pixels; the start is fixed on press, the end
     * follows the drag and commitShape reads both on release.
     */
    private var shapeStartX = 0f
    private var shapeStartY = 0f
    private var shapeCurX = 0f
    private var shapeCurY = 0f
    /**
     * Current tool; change it only through setTool so the diameter field is enabled or disabled to
     * match.
     */
    private var tool = Tool.BRUSH
    /**
     * Index into PALETTE; it only takes effect while customColor is null, see activeColor.
     */
    private var colorIndex = DEFAULT_COLOR_INDEX
    /**
     * RGB chosen in the color picker; while set it overrides the palette swatch, and clicking a
     * swatch clears it.
     */
    private var customColor: Int? = null
    /**
     * Sticker size as a fraction of the canvas height; stickerSizePx turns it into pixels, and
     * scroll keeps it in MIN_STICKER_RATIO..MAX_STICKER_RATIO.
     */
    private var stickerRatio = DEFAULT_STICKER_RATIO
    /** 贴纸旋转角（度），滚轮 + Shift 累加。 */
    private var stickerAngle = 0f
    /** 滚轮调整后短暂显示的角度 / 尺寸读数。 */
    private var stickerReadout: String? = null
    /**
     * Epoch milliseconds until which the readout is shown beside the sticker cursor.
     */
    private var stickerReadoutUntil = 0L

    /** 贴纸选择浮层是否打开；右键或点浮层外取消，默认打开文件贴纸标签。 */
    private var stickerWindowOpen = false

    /**
     * The picked sticker; null means sticker mode has nothing to stamp, and a canvas click then
     * opens the picker instead.
     */
    private var stickerChoice: StickerChoice? = null
    /**
     * Rendered icon for an item sticker; this screen owns it and closes the old image whenever it
     * is replaced or cleared.
     */
    private var itemIconImage: NativeImage? = null
    /** 待渲染的物品图标，由 [renderPendingItemIcon] 在渲染时处理；头颅图标可能晚几帧才可用。 */
    private var pendingItemIcon: ItemStack? = null

    /**
     * Item tabs built once by ensureStickerTabs; tab index N at 2 or above maps to entry N - 2.
     */
    private var stickerTabs = emptyList<PhotoStickerItems.Tab>()
    /**
     * Set before the build runs, so a failed or empty build is not retried while this screen
     * lives.
     */
    private var stickerTabsReady = false
    /** 当前贴纸标签：0 = 收藏，1 = 文件贴纸，2+ = 物品标签（解锁后末尾为头颅标签）。 */
    private var stickerTab = TAB_STICKERS
    /**
     * Index of the leftmost visible tab; layoutStickerTabs clamps it to 0..maxTabScroll().
     */
    private var tabScroll = 0
    /** 物品标签的构建结果缓存：按 tab.id 存，避免每帧重建栈。 */
    private val itemStacksCache = HashMap<net.minecraft.resources.ResourceLocation, List<ItemStack>>()
    /**
     * Index of the first visible content row; clamped to 0..maxStickerScrollRow() on every cell
     * layout.
     */
    private var itemScrollRow = 0
    /**
     * Counts clicks on the disabled next arrow; reset when the window opens or closes and after
     * the unlock.
     */
    private var secretArrowClicks = 0

    /** 标签点击区：rect 与其对应的标签索引并列（贴纸标签条带滚动）。 */
    private val tabRects = java.util.ArrayList<IntArray>()
    /**
     * Parallel to tabRects: the entry at the same position gives the tab index that the rectangle
     * shows.
     */
    private val tabRectIndexes = java.util.ArrayList<Int>()
    /**
     * Rectangles throughout this class are [x, y, width, height] arrays and are tested by inRect
     * with half-open bounds.
     */
    private var tabPrevRect = IntArray(4)
    private var tabNextRect = IntArray(4)
    /**
     * The tab row's y and the strip's x and width, set by layoutStickerWindow and read by
     * layoutStickerTabs.
     */
    private var tabRowY = 0
    private var tabStripX = 0
    private var tabStripW = 0
    /** 浮层内容区左上角（标签栏下、内容格起点），供布局与分割线共用。 */
    private var stickerContentX = 0
    /**
     * Shared with layoutStickerCells and the divider and scrollbar in drawStickerWindow.
     */
    private var stickerContentY = 0

    /** 收藏按钮浮层：文件目标保存 id，物品目标保存 ItemStack。 */
    private var favoriteMenuOpen = false
    /**
     * The file id or item stack the favorite button acts on; compared by sameFavoriteTarget, not
     * by position, so it survives re-layout.
     */
    private var favoriteMenuTarget: FavoriteTarget? = null
    /**
     * Set by placeFavoriteButtonOn, centred on the target's cell.
     */
    private var favoriteMenuRect = IntArray(4)

    /** 颜色选取器：与贴纸浮层互斥，HSV 取色。 */
    private var colorPickerOpen = false
    /**
     * Hue, saturation and value, each in 0..1; seeded from the active color when the picker opens.
     */
    private var pickerHue = 0f
    private var pickerSat = 1f
    private var pickerVal = 1f
    /** 0 闲置，1 拖拽 SV 面板，2 拖拽色相条。 */
    private var pickerDragMode = 0
    /** 当前色相下的饱和度×明度平面贴图，色相变化才重绘。 */
    private var svTextureId: net.minecraft.resources.ResourceLocation? = null
    /**
     * The SV texture and the image it wraps; all three SV fields are set together by
     * ensureSvTexture and cleared together by destroySvTexture.
     */
    private var svTexture: DynamicTexture? = null
    private var svImage: NativeImage? = null
    /** 浮层根 + SV 面板 / 色相滑块 / 预览条四个命中区。 */
    private var colorPickerRect = IntArray(4)
    /**
     * Picker sub-rectangles set by layoutColorPicker; the hue hit area used by clicks is wider
     * than pickerHueRect, see inPickerHueHit.
     */
    private var pickerSvRect = IntArray(4)
    private var pickerHueRect = IntArray(4)
    private var pickerPreviewRect = IntArray(4)
    /**
     * The button that opens the color picker, placed right after the swatches.
     */
    private var moreColorsRect = IntArray(4)
    /**
     * Checked once in ensureCanvas; when false, drawToolbar draws a four-square fallback in place
     * of the palette icon.
     */
    private var hasPaletteIcon = false

    /**
     * Status message shown in the toolbar's second row until errorUntil passes; the busy text
     * takes priority over it.
     */
    private var errorText: Component? = null
    private var errorUntil = 0L

    /** 底部提示语：随机选出，仍放得下时重建界面也不换。 */
    private var photoTip: String? = null

    /** 当前是否由编辑器隐藏了系统指针。 */
    private var cursorHiddenByUs = false
    /** 笔刷直径（整数像素），输入框与预设按钮 / 滚轮都改它；半径 = 直径/2。 */
    private var customDiameter = DEFAULT_BRUSH_DIAMETER
    /**
     * Kept across init calls so createSizeField can carry the typed text into the field built for
     * the new layout.
     */
    private var sizeField: EditBox? = null

    /**
     * Dialog box in GUI pixels, recomputed by layout on each init.
     */
    private var dialogX = 0
    private var dialogY = 0
    private var dialogW = 0
    private var dialogH = 0
    private var toolbarContentW = 0
    /**
     * Photo area kept as doubles because its size follows the image aspect ratio; sourceX, sourceY
     * and insidePhoto use these exact values.
     */
    private var photoLeft = 0.0
    private var photoTop = 0.0
    private var photoW = 0.0
    private var photoH = 0.0
    /**
     * Top of the toolbar's first row (tools, swatches, sizes, undo and redo) and of its second row
     * (status or tip, Done and Cancel).
     */
    private var row1Y = 0
    private var row2Y = 0
    /** 「笔刷大小」文字的位置与宽度，用于悬停提示检测。 */
    private var sizeLabelX = 0
    /**
     * Width of the size label, measured in layout; hoveringSizeInput uses it for the tip hit test.
     */
    private var sizeLabelW = 0
    /**
     * Also used as the EditBox bounds in createSizeField, so layout has to run before the field is
     * built.
     */
    private var sizeFieldRect = IntArray(4)
    /**
     * Array lengths follow the tool count, PALETTE and PRESET_DIAMETERS, so hit tests and drawing
     * use the same indices.
     */
    private val toolRects = Array(3) { IntArray(4) }
    private val swatchRects = Array(PALETTE.size) { IntArray(4) }
    private val sizeRects = Array(PRESET_DIAMETERS.size) { IntArray(4) }
    /**
     * Undo, redo, Done and Cancel buttons, all set by layoutToolbarRows.
     */
    private var undoRect = IntArray(4)
    private var redoRect = IntArray(4)
    private var doneRect = IntArray(4)
    private var cancelRect = IntArray(4)
    /** 自定义贴纸浮层根 + 内容格命中区（围绕当前标签重新布置）；格子下标对齐 [currentItemStacks] / 文件贴纸。 */
    private var stickerWindowRect = IntArray(4)

    /**
     * Parallel lists: stickerCells[k] is drawn for content index stickerCellIndexes[k]; only the
     * rows that are scrolled into view get an entry.
     */
    private val stickerCells = java.util.ArrayList<IntArray>()
    private val stickerCellIndexes = java.util.ArrayList<Int>()

    /**
     * Also runs again on each window resize, so ensureCanvas returns early once a canvas exists.
     * The order matters: the canvas size feeds layout, and layout fills doneRect and
     * sizeFieldRect, which pickPhotoTip and createSizeField read.
     */
    override fun init() {
        super.init()
        ensureCanvas()
        // A resize during a drag drops the stroke in progress, so a later drag event cannot paint
        // from stale screen geometry.
        drawing = false
        minecraft?.let { PhotoTips.load(it.resourceManager, it.options.languageCode) }
        layout()
        pickPhotoTip()
        createSizeField()
    }

    /**
     * 选一条提示语显示：已有且仍能放下就保留；否则从能放下的句里随机一条，
     * 全放不下才取最短一条。
     */
    private fun pickPhotoTip() {
        // Space for the tip runs from the dialog's left padding to 8 px before Done; for example,
        // Done at x 300, dialogX 100 and a prefix 30 px wide leave 300 - 120 - 8 - 30 = 142 px for
        // the tip text.
        val prefix = Component.translatable("cobblemarket.photo.tip_prefix")
        val avail = (doneRect[0] - (dialogX + DIALOG_PAD_X) - 8).coerceAtLeast(0)
        val maxW = (avail - font.width(prefix)).coerceAtLeast(0)
        // A tip that still fits is kept, so resizing does not swap the sentence.
        photoTip?.let { if (font.width(it) <= maxW) return }
        val all = PhotoTips.all()
        if (all.isEmpty()) { photoTip = null; return }
        // The first choice is random among the tips that fit; if none fit it falls back to the
        // shortest one, which drawToolbar may then still skip when the full line is too wide.
        photoTip = all.filter { font.width(it) <= maxW }.randomOrNull() ?: all.minByOrNull { font.width(it) }
    }

    /**
     * Returns early without a Minecraft instance, leaving canvas null; on any failure it shows an
     * error and the editor stays open but cannot paint.
     */
    private fun ensureCanvas() {
        if (canvas != null) return
        val mc = minecraft ?: return
        // Builds a working image the same size as sourceImage and copies the pixels into it; the
        // texture shows this copy, and the canvas receives both images.
        val working = runCatching {
            NativeImage(sourceImage.width, sourceImage.height, false).also { it.copyFrom(sourceImage) }
        }.getOrElse {
            showError("cobblemarket.photo.apply_failed")
            return
        }
        // A new texture id is drawn from PhotoTextureIds for each editor; if registration throws,
        // the DynamicTexture is closed here because no manager holds it yet.
        val id = PhotoTextureIds.next("photo_edit")
        val registered = DynamicTexture(working)
        try {
            mc.textureManager.register(id, registered)
        } catch (e: Exception) {
            runCatching { registered.close() }
            CobbleMarketClient.LOGGER.warn("Failed to register photo editor texture", e)
            showError("cobblemarket.photo.apply_failed")
            return
        }
        textureId = id
        texture = registered
        // Stickers, favorites and the palette icon check load only after the texture succeeds, so
        // a failed start leaves them empty.
        canvas = PhotoCanvas(sourceImage, working)
        stickers = PhotoStickers.load(mc)
        PhotoFavorites.load(mc)
        hasPaletteIcon = runCatching { mc.resourceManager.getResource(MORE_COLORS_ICON).isPresent }.getOrDefault(false)
    }

    /**
     * Sizes the dialog from the photo's aspect ratio and the toolbar's width. Example: a 320x180
     * canvas on a 480x270 screen with a 40 px size label gives availH 246, toolbarH 44, photoAreaH
     * 246 - 20 - 20 - 8 - 44 = 154, widthFromHeight 273.8 and a toolbar 563 px wide, so dialogW =
     * min(456, 603) = 456 and the photo is 273.8x154, centred.
     */
    private fun layout() {
        val cw = canvas?.width ?: sourceImage.width
        val ch = canvas?.height ?: sourceImage.height
        val aspect = cw.toDouble() / ch.coerceAtLeast(1)
        val labelW = font.width(Component.translatable("cobblemarket.photo.size_label"))
        sizeLabelW = labelW
        // The undo and redo pair is budgeted as three fifths of an action button, 48 px.
        val historyW = ACTION_W * 3 / 5
        // Twelve 16 px swatches with 2 px gaps, one extra gap and the 22 px more-colors button:
        // 192 + 22 + 2 + 22 = 238 px.
        val swatchW = PALETTE.size * SWATCH + (PALETTE.size - 1) * SWATCH_GAP + SWATCH_GAP + TOOL_BTN
        val sizeW = PRESET_DIAMETERS.size * SIZE_BTN_W + (PRESET_DIAMETERS.size - 1) * SIZE_GAP
        val toolW = 3 * TOOL_BTN + 2 * TOOL_GAP
        val sizeControlsW = sizeLabelW + SIZE_LABEL_GAP + SIZE_FIELD_W
        toolbarContentW = toolW + TOOLBAR_GAP + swatchW + TOOLBAR_GAP + sizeW +
            TOOLBAR_GAP + sizeControlsW + TOOLBAR_GAP + historyW
        val toolbarH = TOOLBAR_TOP_PAD + ROW1_H + ROW_GAP + ROW2_H + TOOLBAR_BOTTOM_PAD

        val availW = (width - DIALOG_SCREEN_MARGIN * 2).coerceAtLeast(1).toDouble()
        val availH = (height - DIALOG_SCREEN_MARGIN * 2).coerceAtLeast(1).toDouble()
        // Height left for the photo after padding, the title, an 8 px gap and the toolbar; clamped
        // to at least 1 so the ratios below never divide by zero.
        val photoAreaH = ((availH - DIALOG_PAD_TOP - DIALOG_PAD_BOTTOM) - TITLE_BLOCK_H - 8 - toolbarH)
            .coerceAtLeast(1.0)
        val widthFromHeight = photoAreaH * aspect
        // The dialog is as wide as the photo needs or the toolbar needs, whichever is larger, but
        // never wider than the screen minus its margins.
        dialogW = minOf(availW, maxOf(widthFromHeight + DIALOG_PAD_X * 2, (toolbarContentW + DIALOG_PAD_X * 2).toDouble()))
            .toInt().coerceAtLeast(1)
        val contentMaxW = (dialogW - DIALOG_PAD_X * 2).coerceAtLeast(1).toDouble()
        // The photo width is also capped by the dialog's inner width and MAX_PHOTO_W; its height
        // is then derived from it, so the aspect ratio holds.
        photoW = minOf(contentMaxW, widthFromHeight, MAX_PHOTO_W.toDouble()).coerceAtLeast(1.0)
        photoH = (photoW / aspect).coerceAtLeast(1.0)
        // The dialog height is rebuilt from the final photo height, so a width-limited photo also
        // shrinks the dialog vertically.
        dialogH = (DIALOG_PAD_TOP + TITLE_BLOCK_H + photoH + 8 + toolbarH + DIALOG_PAD_BOTTOM).toInt()
        dialogX = (width - dialogW) / 2
        dialogY = (height - dialogH) / 2
        photoLeft = dialogX + (dialogW - photoW) / 2.0
        photoTop = dialogY.toDouble() + DIALOG_PAD_TOP + TITLE_BLOCK_H
        row1Y = (photoTop + photoH + 8 + TOOLBAR_TOP_PAD).toInt()
        row2Y = row1Y + ROW1_H + ROW_GAP
        // Tool rows, the sticker window and the color picker all position from the photo and
        // dialog fields set above, so they run last.
        layoutToolbarRows(labelW)
        layoutStickerWindow()
        layoutColorPicker()
    }

    /**
     * Walks a cursor x from the left edge of the centred toolbar, placing each group and adding
     * its gaps; the buttons sit 2 px above row1Y because they are taller than the 18 px row.
     */
    private fun layoutToolbarRows(labelW: Int) {
        var x = dialogX + (dialogW - toolbarContentW) / 2
        for (i in toolRects.indices) {
            toolRects[i] = intArrayOf(x, row1Y - 2, TOOL_BTN, TOOL_BTN)
            x += TOOL_BTN + TOOL_GAP
        }
        // The loop left one TOOL_GAP after the last tool, so this swaps it for the wider
        // TOOLBAR_GAP between groups; the same swap follows the swatch and size groups.
        x += TOOLBAR_GAP - TOOL_GAP
        for (i in swatchRects.indices) {
            swatchRects[i] = intArrayOf(x, row1Y + 1, SWATCH, SWATCH)
            x += SWATCH + SWATCH_GAP
        }
        moreColorsRect = intArrayOf(x, row1Y - 2, TOOL_BTN, TOOL_BTN)
        x += TOOL_BTN + SWATCH_GAP
        x += TOOLBAR_GAP - SWATCH_GAP
        for (i in sizeRects.indices) {
            sizeRects[i] = intArrayOf(x, row1Y, SIZE_BTN_W, ROW1_H)
            x += SIZE_BTN_W + SIZE_GAP
        }
        x += TOOLBAR_GAP - SIZE_GAP
        sizeLabelX = x
        x += labelW + SIZE_LABEL_GAP
        sizeFieldRect = intArrayOf(x, row1Y + 1, SIZE_FIELD_W, SIZE_FIELD_H)
        x += SIZE_FIELD_W + TOOLBAR_GAP
        undoRect = intArrayOf(x, row1Y - 2, TOOL_BTN, TOOL_BTN)
        x += TOOL_BTN + TOOL_GAP
        redoRect = intArrayOf(x, row1Y - 2, TOOL_BTN, TOOL_BTN)
        // Done and Cancel are centred as a pair on the dialog's midline in the second row,
        // independent of the first row's cursor.
        val startX = dialogX + dialogW / 2 - (ACTION_W * 2 + TOOL_GAP) / 2
        doneRect = intArrayOf(startX, row2Y, ACTION_W, ACTION_H)
        cancelRect = intArrayOf(startX + ACTION_W + TOOL_GAP, row2Y, ACTION_W, ACTION_H)
    }

    /**
     * Centres the picker window over the photo, then clamps it so it stays 4 px inside the screen
     * and no higher than 4 px below the photo's top.
     */
    private fun layoutStickerWindow() {
        val x = ((photoLeft + (photoW - STICKER_WIN_W) / 2).toInt()).coerceIn(4, (width - STICKER_WIN_W - 4).coerceAtLeast(4))
        val y = ((photoTop + (photoH - STICKER_WIN_H) / 2).toInt()).coerceAtLeast((photoTop + 4).toInt())
            .coerceAtMost((height - STICKER_WIN_H - 4).coerceAtLeast(4))
        stickerWindowRect = intArrayOf(x, y, STICKER_WIN_W, STICKER_WIN_H)
        tabRowY = y + STICKER_PAD
        tabStripX = x + STICKER_PAD + STICKER_ARROW + STICKER_ARROW_GAP
        tabStripW = STICKER_STRIP_W
        val arrowY = tabRowY + (STICKER_TAB - STICKER_ARROW) / 2
        tabPrevRect = intArrayOf(x + STICKER_PAD, arrowY, STICKER_ARROW, STICKER_ARROW)
        tabNextRect = intArrayOf(x + STICKER_WIN_W - STICKER_PAD - STICKER_ARROW, arrowY, STICKER_ARROW, STICKER_ARROW)
        stickerContentX = x + STICKER_PAD
        stickerContentY = y + STICKER_CONTENT_TOP
        layoutStickerTabs()
        layoutStickerCells()
    }

    /**
     * Lays out at most seven tab slots starting at tabScroll. The strip is 194 px and seven 24 px
     * tabs with 2 px gaps take 180 px, so the first tab sits 7 px into the strip.
     */
    private fun layoutStickerTabs() {
        tabRects.clear()
        tabRectIndexes.clear()
        val total = totalStickerTabs()
        tabScroll = tabScroll.coerceIn(0, maxTabScroll())
        val slotW = STICKER_TAB + STICKER_TAB_GAP
        val fullW = STICKER_TABS_VISIBLE * slotW - STICKER_TAB_GAP
        val startX = tabStripX + (tabStripW - fullW) / 2
        for (slot in 0 until STICKER_TABS_VISIBLE) {
            val index = tabScroll + slot
            // Stops early when fewer than seven tabs remain, so tabRects can be shorter than
            // STICKER_TABS_VISIBLE.
            if (index >= total) break
            tabRects.add(intArrayOf(startX + slot * slotW, tabRowY, STICKER_TAB, STICKER_TAB))
            tabRectIndexes.add(index)
        }
    }

    /**
     * Builds cells only for the visible window of rows. Example: 50 items give 6 rows and a
     * maximum scroll of 1; at row 1, indexes 9..49 get cells, placed at row i / 9 - 1.
     */
    private fun layoutStickerCells() {
        stickerCells.clear()
        stickerCellIndexes.clear()
        val count = stickerContentCount()
        itemScrollRow = itemScrollRow.coerceIn(0, maxStickerScrollRow())
        val start = itemScrollRow * STICKER_COLS
        val end = (start + STICKER_COLS * STICKER_ROWS).coerceAtMost(count)
        for (i in start until end) {
            val cx = stickerContentX
            val cy = stickerContentY + (i / STICKER_COLS - itemScrollRow) * (STICKER_CELL + STICKER_GAP)
            stickerCells.add(intArrayOf(cx + (i % STICKER_COLS) * (STICKER_CELL + STICKER_GAP), cy, STICKER_CELL, STICKER_CELL))
            stickerCellIndexes.add(i)
        }
        // Cells move on every layout, so the favorite button is re-anchored or dropped afterwards.
        reanchorFavoriteMenu()
    }

    /**
     * Places the picker centred over the photo with the same clamping as the sticker window; the
     * SV panel is top-left, the hue bar to its right and the preview strip under both.
     */
    private fun layoutColorPicker() {
        val cx = ((photoLeft + (photoW - PICKER_W) / 2).toInt()).coerceIn(4, (width - PICKER_W - 4).coerceAtLeast(4))
        val cy = ((photoTop + (photoH - PICKER_H) / 2).toInt()).coerceAtLeast((photoTop + 4).toInt())
            .coerceAtMost((height - PICKER_H - 4).coerceAtLeast(4))
        colorPickerRect = intArrayOf(cx, cy, PICKER_W, PICKER_H)
        pickerSvRect = intArrayOf(cx + PICKER_PAD, cy + PICKER_PAD, PICKER_SV_W, PICKER_SV_H)
        pickerHueRect = intArrayOf(cx + PICKER_PAD + PICKER_SV_W + PICKER_GAP, cy + PICKER_PAD, PICKER_HUE_W, PICKER_SV_H)
        pickerPreviewRect = intArrayOf(cx + PICKER_PAD, cy + PICKER_PAD + PICKER_SV_H + PICKER_GAP, PICKER_W - PICKER_PAD * 2, PICKER_PREVIEW_H)
    }

    /**
     * Refuses to open over the sticker window. It seeds HSV from the active color, but customColor
     * changes only when the user drags, so opening and closing leaves the color as it was.
     */
    private fun openColorPicker() {
        if (colorPickerOpen || stickerWindowOpen) return
        val hsv = rgbToHsv(activeColor())
        pickerHue = hsv[0]
        pickerSat = hsv[1]
        pickerVal = hsv[2]
        ensureSvTexture()
        updateSvTexture()
        pickerDragMode = 0
        colorPickerOpen = true
        layoutColorPicker()
    }

    /**
     * Releases the SV texture on close, so each opening builds and fills it again.
     */
    private fun closeColorPicker() {
        colorPickerOpen = false
        pickerDragMode = 0
        destroySvTexture()
    }

    /**
     * Registers an SV-sized image as a dynamic texture once per picker opening; on failure the
     * fields stay null and the panel is simply not drawn.
     */
    private fun ensureSvTexture() {
        if (svTexture != null) return
        val mc = minecraft ?: return
        val id = PhotoTextureIds.next("photo_color_sv")
        val image = NativeImage(PICKER_SV_W, PICKER_SV_H, false)
        val tex = DynamicTexture(image)
        try {
            mc.textureManager.register(id, tex)
        } catch (e: Exception) {
            runCatching { tex.close() }
            CobbleMarketClient.LOGGER.warn("Failed to register color picker texture", e)
            return
        }
        svTextureId = id
        svTexture = tex
        svImage = image
    }

    /** 按当前色相重绘 SV 平面（x=饱和度向右递增，y=明度向下递减），并上传贴图。 */
    private fun updateSvTexture() {
        // A no-op while the texture is missing; called on open and whenever the hue changes.
        val image = svImage ?: return
        fillSvImage(image, pickerHue)
        svTexture?.upload()
    }

    /**
     * Releases the registered texture and forgets all three references; also reached from removed
     * through closeColorPicker.
     */
    private fun destroySvTexture() {
        svTextureId?.let { runCatching { minecraft?.textureManager?.release(it) } }
        svTextureId = null
        svTexture = null
        svImage = null
    }

    /**
     * Value falls from 1 at the top row to 0 at the bottom, and saturation rises from 0 at the
     * left column to 1 at the right; with the 110x84 panel, row 83 gives v 0 and column 109 gives
     * s 1.
     */
    private fun fillSvImage(image: NativeImage, hue: Float) {
        val w = image.width
        val h = image.height
        for (y in 0 until h) {
            val v = 1f - y.toFloat() / (h - 1).coerceAtLeast(1)
            for (x in 0 until w) {
                val s = x.toFloat() / (w - 1).coerceAtLeast(1)
                image.setPixelRGBA(x, y, PhotoImageCodec.packOpaqueAbgr(hsvToRgb(hue, s, v)))
            }
        }
    }

    /**
     * Mode 1 maps the mouse to saturation and value inside the SV panel, mode 2 maps it to hue
     * along the bar, both clamped to 0..1; for example, the mouse at pickerSvRect x + 109 gives
     * saturation 1.
     */
    private fun updatePickerFromMouse(mouseX: Double, mouseY: Double) {
        when (pickerDragMode) {
            1 -> {
                val s = ((mouseX - pickerSvRect[0]) / (pickerSvRect[2] - 1).coerceAtLeast(1)).toFloat()
                val v = (1.0 - (mouseY - pickerSvRect[1]) / (pickerSvRect[3] - 1).coerceAtLeast(1)).toFloat()
                pickerSat = s.coerceIn(0f, 1f)
                pickerVal = v.coerceIn(0f, 1f)
            }
            2 -> {
                val h = ((mouseY - pickerHueRect[1]) / (pickerHueRect[3] - 1).coerceAtLeast(1)).toFloat()
                pickerHue = h.coerceIn(0f, 1f)
                updateSvTexture()
            }
            else -> return
        }
        // 拖拽取色即记为自定义颜色。
        customColor = hsvToRgb(pickerHue, pickerSat, pickerVal)
    }

    /**
     * Draws the panel, the hue bar, the preview, a ring at the current saturation and value, and a
     * triangle at the current hue; the ring and triangle are drawn twice, dark then light, with a
     * 1 px offset.
     */
    private fun drawColorPicker(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val r = colorPickerRect
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], 0, 40)
        svTextureId?.let {
            context.blit(it, pickerSvRect[0], pickerSvRect[1], 0f, 0f, pickerSvRect[2], pickerSvRect[3], pickerSvRect[2], pickerSvRect[3])
        }
        context.renderOutline(pickerSvRect[0] - 1, pickerSvRect[1] - 1, pickerSvRect[2] + 2, pickerSvRect[3] + 2, 0xFF808080.toInt())

        // 色相滑块：纵向彩虹，旁侧三角指示当前色相。
        val hr = pickerHueRect
        // The hue bar is painted one 1 px row at a time at full saturation and value, top hue 0 to
        // bottom hue 1, so the triangle position maps back through the same formula.
        for (y in 0 until hr[3]) {
            val h = y.toFloat() / (hr[3] - 1).coerceAtLeast(1)
            context.fill(hr[0], hr[1] + y, hr[0] + hr[2], hr[1] + y + 1, 0xFF000000.toInt() or hsvToRgb(h, 1f, 1f))
        }
        context.renderOutline(hr[0] - 1, hr[1] - 1, hr[2] + 2, hr[3] + 2, 0xFF808080.toInt())

        // 预览条：当前最终色。
        val p = pickerPreviewRect
        context.fill(p[0], p[1], p[0] + p[2], p[1] + p[3], 0xFF000000.toInt() or activeColor())
        context.renderOutline(p[0] - 1, p[1] - 1, p[2] + 2, p[3] + 2, 0xFF808080.toInt())

        // SV 面板圆环指示（阴影 + 亮色，深浅底都看得见）。
        val sx = pickerSvRect[0] + Math.round(pickerSat * (pickerSvRect[2] - 1))
        val sy = pickerSvRect[1] + Math.round((1f - pickerVal) * (pickerSvRect[3] - 1))
        drawRing(context, sx + 1f, sy + 1f, 3.5f, 1f, 0xB0000000.toInt())
        drawRing(context, sx.toFloat(), sy.toFloat(), 3.5f, 1f, 0xFFFFFFFF.toInt())

        // The black triangle is one pixel larger on every side than the white one drawn over it,
        // leaving a dark outline.
        val triY = hr[1] + Math.round(pickerHue * (hr[3] - 1))
        fillRightTriangle(context, hr[0] - 10, hr[0], triY, 5, 0xFF000000.toInt())
        fillRightTriangle(context, hr[0] - 9, hr[0] - 1, triY, 4, 0xFFFFFFFF.toInt())
    }

    /** 横向三角：底边竖在 baseX，尖角朝右指向 apexX。 */
    private fun fillRightTriangle(context: GuiGraphics, baseX: Int, apexX: Int, centerY: Int, halfHeight: Int, color: Int) {
        // Fills one row per pixel from baseX, with a width that shrinks linearly toward the top
        // and bottom edges; with halfHeight 5 the middle row is full width and rows plus or minus
        // 5 have zero width and are skipped.
        if (halfHeight <= 0 || apexX <= baseX) return
        for (i in -halfHeight..halfHeight) {
            val t = 1f - kotlin.math.abs(i).toFloat() / halfHeight
            val right = baseX + Math.round((apexX - baseX) * t)
            if (right > baseX) context.fill(baseX, centerY + i, right, centerY + i + 1, color)
        }
    }

    /**
     * The hit area reaches 12 px left of the bar to include the indicator triangle, and 5 px above
     * and below so the ends are easy to grab.
     */
    private fun inPickerHueHit(mouseX: Double, mouseY: Double): Boolean {
        val hr = pickerHueRect
        return mouseX >= hr[0] - 12 && mouseX < hr[0] + hr[2] &&
            mouseY >= hr[1] - 5 && mouseY < hr[1] + hr[3] + 5
    }

    /**
     * Converts packed RGB into hue, saturation and value in 0..1. Example: 0x00FFFF has max 1 from
     * green, so hue = (2 + (1 - 0) / 1) / 6 = 0.5, saturation 1 and value 1. Greys have d = 0 and
     * get hue 0.
     */
    private fun rgbToHsv(rgb: Int): FloatArray {
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val max = maxOf(r, maxOf(g, b))
        val min = minOf(r, minOf(g, b))
        val d = max - min
        var h = when {
            d <= 0f -> 0f
            max == r -> ((g - b) / d) / 6f
            max == g -> (2f + (b - r) / d) / 6f
            else -> (4f + (r - g) / d) / 6f
        }
        // The red branch can give a negative hue when blue exceeds green; adding 1 and taking the
        // remainder wraps it into 0..1.
        h = (h + 1f) % 1f
        return floatArrayOf(h, if (max <= 0f) 0f else d / max, max)
    }

    /**
     * The standard six-sector HSV to RGB conversion. Example: h 0.5, s 1, v 1 gives hh 3, sector
     * 3, f 0, p 0 and q 1, so (p, q, v) = (0, 1, 1) and the result is 0x00FFFF.
     */
    private fun hsvToRgb(h: Float, s: Float, v: Float): Int {
        // Normalizes any hue, including negative values or values at or above 1, into 0..1 before
        // scaling to the six sectors.
        val hh = ((h % 1f) + 1f) % 1f * 6f
        val i = kotlin.math.floor(hh.toDouble()).toInt()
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
        return (Math.round(r * 255).coerceIn(0, 255) shl 16) or
            (Math.round(g * 255).coerceIn(0, 255) shl 8) or
            Math.round(b * 255).coerceIn(0, 255)
    }

    /** 总标签数 = 收藏 + 文件贴纸 + 自定义物品标签 + 可选隐藏头颅标签。 */
    private fun totalStickerTabs() = 2 + stickerTabs.size + if (ClientConfig.photoSecretTabUnlocked) 1 else 0

    /**
     * The head tab occupies the slot after the last item tab; this index is valid only while the
     * unlock flag is set.
     */
    private fun secretTabIndex() = 2 + stickerTabs.size

    /**
     * Example: 6 item tabs plus the unlocked head tab make 9 tabs, so the strip can scroll by at
     * most 2.
     */
    private fun maxTabScroll() = (totalStickerTabs() - STICKER_TABS_VISIBLE).coerceAtLeast(0)

    /**
     * Decides how many content cells the active tab has; the scroll range and the cell layout
     * derive from it.
     */
    private fun stickerContentCount(): Int {
        return when (stickerTab) {
            TAB_FAVORITES -> currentFavorites().size
            TAB_STICKERS -> stickers.size
            else -> currentItemStacks().size
        }
    }

    /**
     * Favorite files are matched back to their index in stickers, and ids with no loaded sticker
     * are dropped. Files come first and item favorites follow, so content indexes on the favorites
     * tab depend on this order.
     */
    private fun currentFavorites(): List<FavoriteEntry> {
        val files = PhotoFavorites.fileIds().mapNotNull { id ->
            stickers.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let(FavoriteEntry::File)
        }
        return files + PhotoFavorites.itemStacks().map(FavoriteEntry::Item)
    }

    /**
     * Without labels, the item's own hover name is the tip; drawTip splits the returned text at
     * the line breaks.
     */
    private fun itemHoverTip(stack: ItemStack): Component {
        val labels = PhotoHeadStickers.labelsFor(stack)
        if (labels.isEmpty()) return stack.hoverName
        // 物品名为首行，每个标签另起一行。
        val tip = Component.empty().append(stack.hoverName)
        labels.forEach { tip.append("\n").append(Component.translatable(it)) }
        return tip
    }

    /**
     * Skips the re-render when the same item and components are chosen again and an icon already
     * exists; otherwise it queues the stack for renderPendingItemIcon on the next frame.
     */
    private fun selectItemSticker(stack: ItemStack) {
        val previous = (stickerChoice as? StickerChoice.Item)?.stack
        stickerChoice = StickerChoice.Item(stack)
        if (itemIconImage == null || previous == null || !ItemStack.isSameItemSameComponents(previous, stack)) {
            pendingItemIcon = stack
        }
    }

    /**
     * Rounds up to whole rows: 10 items in 9 columns give 2 rows, and 0 items give 0.
     */
    private fun stickerContentRows() = (stickerContentCount() + STICKER_COLS - 1) / STICKER_COLS

    private fun maxStickerScrollRow() = (stickerContentRows() - STICKER_ROWS).coerceAtLeast(0)

    /** 当前物品标签的物品清单；头颅标签直接取 PhotoHeadStickers，其它按 tab.id 缓存。 */
    private fun currentItemStacks(): List<ItemStack> {
        // The head tab is never cached here; its list comes from PhotoHeadStickers on each call.
        if (ClientConfig.photoSecretTabUnlocked && stickerTab == secretTabIndex()) {
            val mc = minecraft ?: return emptyList()
            return PhotoHeadStickers.stacks(mc)
        }
        // The favorites and file tabs have no item stacks.
        if (stickerTab < 2) return emptyList()
        val tab = stickerTabs.getOrNull(stickerTab - 2) ?: return emptyList()
        // Other item tabs build their stacks once per tab id and reuse them until removed clears
        // the cache.
        return itemStacksCache.getOrPut(tab.id) {
            PhotoStickerItems.stacks(tab.id)
        }
    }

    /**
     * A build failure is logged and treated as no item tabs.
     */
    private fun ensureStickerTabs() {
        if (stickerTabsReady) return
        stickerTabsReady = true
        val mc = minecraft ?: return
        stickerTabs = runCatching { PhotoStickerItems.tabs(mc) }
            .onFailure { CobbleMarketClient.LOGGER.warn("Failed to build photo sticker item tabs", it) }
            .getOrDefault(emptyList())
    }

    /**
     * Resets an out-of-range tab to the file tab, then scrolls just enough to show it; for
     * example, tab 8 with tabScroll 0 gives 8 - 7 + 1 = 2, then clamped to maxTabScroll().
     */
    private fun ensureStickerTabVisible() {
        if (stickerTab < 0 || stickerTab >= totalStickerTabs()) stickerTab = TAB_STICKERS
        if (stickerTab < tabScroll) tabScroll = stickerTab
        else if (stickerTab >= tabScroll + STICKER_TABS_VISIBLE) tabScroll = stickerTab - STICKER_TABS_VISIBLE + 1
        tabScroll = tabScroll.coerceIn(0, maxTabScroll())
    }

    /**
     * Returns false, leaving the window closed, when there are neither file stickers nor item
     * tabs; callers use that to show an error or stay in the current tool.
     */
    private fun openStickerWindow(): Boolean {
        ensureStickerTabs()
        if (stickers.isEmpty() && stickerTabs.isEmpty()) return false
        // 默认停在文件贴纸标签（位于收藏右侧）。
        stickerTab = TAB_STICKERS
        tabScroll = 0
        ensureStickerTabVisible()
        itemScrollRow = 0
        secretArrowClicks = 0
        layoutStickerWindow()
        stickerWindowOpen = true
        return true
    }

    /**
     * Cancels any scrollbar drag so a release after closing is not taken for the old window.
     */
    private fun closeStickerWindow() {
        stickerWindowOpen = false
        favoriteMenuOpen = false
        favoriteMenuTarget = null
        secretArrowClicks = 0
        ScrollBar.shared.cancel()
    }

    /**
     * Each click plays a sound based on the running count; at SECRET_CLICKS_TO_UNLOCK the flag is
     * saved in ClientConfig and the view jumps to the new head tab.
     */
    private fun onSecretArrowClicked() {
        secretArrowClicks++
        // 提前加载头颅清单。
        minecraft?.let { PhotoHeadStickers.stacks(it) }
        playSecretClickSound(secretArrowClicks)
        if (secretArrowClicks < SECRET_CLICKS_TO_UNLOCK) return
        secretArrowClicks = 0
        ClientConfig.photoSecretTabUnlocked = true
        stickerTab = secretTabIndex()
        ensureStickerTabVisible()
        itemScrollRow = 0
        layoutStickerWindow()
    }

    /**
     * Leaving the picker with nothing selected would leave sticker mode unable to stamp, so in
     * that case the tool falls back to the brush.
     */
    private fun cancelStickerWindow() {
        closeStickerWindow()
        if (currentStickerImage() == null && tool == Tool.STICKER) setTool(Tool.BRUSH)
    }

    /**
     * Resolves the right-clicked cell to a favorite target; a second right click on the same
     * target closes the button. Returns false when no cell with content is under the mouse.
     */
    private fun openFavoriteMenuAt(mouseX: Double, mouseY: Double): Boolean {
        val visible = stickerCells.indexOfFirst { inRect(it, mouseX, mouseY) }.takeIf { it >= 0 } ?: return false
        val content = stickerCellIndexes.getOrNull(visible) ?: return false
        val target = favoriteTargetAt(content) ?: return false
        if (favoriteMenuOpen && sameFavoriteTarget(target, favoriteMenuTarget)) {
            favoriteMenuOpen = false
            favoriteMenuTarget = null
            return true
        }
        favoriteMenuTarget = target
        favoriteMenuOpen = true
        placeFavoriteButtonOn(stickerCells[visible])
        return true
    }

    /**
     * Centres the 14 px button on the cell; on a 24 px cell it sits 5 px in from the left and top.
     */
    private fun placeFavoriteButtonOn(cell: IntArray) {
        val size = FAVORITE_MENU_SIZE
        favoriteMenuRect = intArrayOf(cell[0] + (cell[2] - size) / 2, cell[1] + (cell[3] - size) / 2, size, size)
    }

    /** 内容重排后跟随收藏项把按钮换到新格，或取消已不存在的目标。 */
    private fun reanchorFavoriteMenu() {
        // Looks for the target among the currently visible cells after a re-layout; if it has
        // scrolled away or left the favorites tab, the button closes.
        if (!favoriteMenuOpen) return
        val visible = stickerCells.indices.firstOrNull { visible ->
            sameFavoriteTarget(favoriteTargetAt(stickerCellIndexes[visible]), favoriteMenuTarget)
        }
        if (visible == null) {
            favoriteMenuOpen = false
            favoriteMenuTarget = null
        } else placeFavoriteButtonOn(stickerCells[visible])
    }

    /**
     * Turns a content index of the active tab into a favorite target, or null when the index has
     * no entry.
     */
    private fun favoriteTargetAt(index: Int): FavoriteTarget? = when (stickerTab) {
        TAB_FAVORITES -> when (val e = currentFavorites().getOrNull(index)) {
            is FavoriteEntry.File -> stickers.getOrNull(e.stickerIndex)?.let { FavoriteTarget.File(it.id) }
            is FavoriteEntry.Item -> FavoriteTarget.Item(e.stack)
            null -> null
        }
        TAB_STICKERS -> stickers.getOrNull(index)?.let { FavoriteTarget.File(it.id) }
        else -> currentItemStacks().getOrNull(index)?.let(FavoriteTarget::Item)
    }

    /**
     * Re-layout after the toggle matters on the favorites tab, where the entry appears or
     * disappears and the button must follow it or close.
     */
    private fun toggleFavoriteTarget() {
        val mc = minecraft ?: return
        when (val target = favoriteMenuTarget) {
            is FavoriteTarget.File -> PhotoFavorites.toggleFile(mc, target.id)
            is FavoriteTarget.Item -> PhotoFavorites.toggleItem(mc, target.stack)
            null -> return
        }
        playButtonClickSound()
        layoutStickerWindow()
    }

    private fun isFavoriteTargetActive(): Boolean = when (val target = favoriteMenuTarget) {
        is FavoriteTarget.File -> PhotoFavorites.isFileFavorite(target.id)
        is FavoriteTarget.Item -> PhotoFavorites.isItemFavorite(target.stack)
        null -> false
    }

    /**
     * Files match by id and items by item and components; a null on either side never matches.
     */
    private fun sameFavoriteTarget(a: FavoriteTarget?, b: FavoriteTarget?) = when {
        a is FavoriteTarget.File && b is FavoriteTarget.File -> a.id == b.id
        a is FavoriteTarget.Item && b is FavoriteTarget.Item -> ItemStack.isSameItemSameComponents(a.stack, b.stack)
        else -> false
    }

    /**
     * Clicking the active tab does nothing; a new tab starts at the top row.
     */
    private fun selectStickerTab(tab: Int) {
        if (tab == stickerTab) return
        stickerTab = tab
        itemScrollRow = 0
        ensureStickerTabVisible()
        layoutStickerWindow()
    }

    /**
     * Chooses the clicked sticker and resets size, rotation and readout, then switches to sticker
     * mode and closes the window; the return statements skip all of that when the index has no
     * entry.
     */
    private fun applyStickerClick(index: Int) {
        when {
            stickerTab == TAB_STICKERS -> stickers.getOrNull(index)?.let { stickerChoice = StickerChoice.File(index) } ?: return
            stickerTab == TAB_FAVORITES -> when (val entry = currentFavorites().getOrNull(index)) {
                is FavoriteEntry.File -> stickers.getOrNull(entry.stickerIndex)?.let { stickerChoice = StickerChoice.File(entry.stickerIndex) } ?: return
                is FavoriteEntry.Item -> selectItemSticker(entry.stack)
                null -> return
            }
            stickerTab < 2 -> return
            else -> {
                val stack = currentItemStacks().getOrNull(index) ?: return
                selectItemSticker(stack)
            }
        }
        stickerRatio = DEFAULT_STICKER_RATIO
        stickerAngle = 0f
        stickerReadout = null
        stickerReadoutUntil = 0L
        setTool(Tool.STICKER)
        closeStickerWindow()
        playButtonClickSound()
    }

    /**
     * For an item choice the image may still be null while its icon is pending or has failed.
     */
    private fun currentStickerImage(): NativeImage? = when (val choice = stickerChoice) {
        is StickerChoice.File -> stickers.getOrNull(choice.index)?.image
        is StickerChoice.Item -> itemIconImage
        null -> null
    }

    /** 创建（或在 init 重建时沿用已输入内容）直径输入框。 */
    private fun createSizeField() {
        // Prefers the text of the field being replaced, so a resize keeps what was typed; text
        // that does not parse falls back to customDiameter.
        val carry = sizeField?.value ?: customDiameter.toString()
        val initial = carry.toIntOrNull()?.coerceIn(MIN_BRUSH_DIAMETER, MAX_BRUSH_DIAMETER) ?: customDiameter
        customDiameter = initial
        val field = EditBox(font, sizeFieldRect[0], sizeFieldRect[1], sizeFieldRect[2], sizeFieldRect[3], Component.literal(""))
        field.setMaxLength(2)
        // Accepts at most two digits and nothing else, so values such as 0 or 99 can be typed; the
        // responder and normalizeSizeField clamp them to 1..64.
        field.setFilter { text -> text.length <= 2 && text.all { it.isDigit() } }
        field.setHint(Component.literal("px"))
        field.value = initial.toString()
        // Updates the diameter live while typing; an empty field leaves the last value in place.
        field.setResponder { text ->
            val v = text.toIntOrNull()
            if (v != null) {
                customDiameter = v.coerceIn(MIN_BRUSH_DIAMETER, MAX_BRUSH_DIAMETER)
            }
        }
        val editable = tool != Tool.STICKER
        field.active = editable
        field.setEditable(editable)
        sizeField = field
        addRenderableWidget(field)
        // The new field must not take keyboard focus by default.
        setFocused(null)
    }

    /** 把输入内容钳到合法值并回写。 */
    private fun normalizeSizeField() {
        // Writes the clamped value back, so typing 99 and leaving the field shows 64.
        val field = sizeField ?: return
        val parsed = field.value.toIntOrNull()?.coerceIn(MIN_BRUSH_DIAMETER, MAX_BRUSH_DIAMETER) ?: customDiameter
        customDiameter = parsed
        if (field.value != parsed.toString()) field.value = parsed.toString()
    }

    /** 点别处（工具栏 / 画布 / 关闭）：钳位、失焦并清掉键盘焦点，输入框留存。 */
    private fun blurSizeField() {
        normalizeSizeField()
        sizeField?.isFocused = false
        setFocused(null)
    }

    /**
     * Left empty so the game's default screen background is not drawn behind the dialog.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
    }

    /**
     * Processes any pending item icon and a throttled upload before drawing, then draws the
     * dialog, photo, shape preview and toolbar; overlays and the cursor preview come after
     * super.render so they sit above the widgets.
     */
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        minecraft?.let { PhotoHeadStickers.tick(it) }
        renderPendingItemIcon()
        maybeUpload(false)
        // 画笔 / 橡皮悬停画布时隐藏系统指针，改画自绘笔刷预览。
        val wantHide = (tool == Tool.BRUSH || tool == Tool.ERASER) &&
            !busy && !stickerWindowOpen && !colorPickerOpen && insidePhoto(mouseX, mouseY)
        brushPointerActive = wantHide
        updateBrushCursor(wantHide)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.photo.editor_title").withStyle(ChatFormatting.GOLD),
            dialogX + dialogW / 2,
            dialogY + DIALOG_PAD_TOP,
            0xFFFFFF
        )
        drawPhoto(context)
        drawShapePreview(context)
        drawToolbar(context, mouseX, mouseY)
        // super.render draws the added widgets, here the diameter field.
        super.render(context, mouseX, mouseY, partialTick)
        // 贴纸模式下禁用直径输入：在它上方罩一层半透明遮罩。
        if (tool == Tool.STICKER) context.fill(
            sizeFieldRect[0], sizeFieldRect[1],
            sizeFieldRect[0] + sizeFieldRect[2], sizeFieldRect[1] + sizeFieldRect[3],
            0x66000000
        )
        if (tool != Tool.STICKER && !stickerWindowOpen && hoveringSizeInput(mouseX, mouseY)) {
            drawTip(context, Component.translatable("cobblemarket.photo.size_tip"), mouseX, mouseY)
        }
        if (stickerWindowOpen) drawStickerWindow(context, mouseX, mouseY)
        if (colorPickerOpen) drawColorPicker(context, mouseX, mouseY)
        // 浮层打开时不画画布上的光标预览。
        if (!stickerWindowOpen && !colorPickerOpen) drawCursorPreview(context, mouseX, mouseY)
    }

    /**
     * Scales the pose so the canvas's full pixel size lands on the fractional photo rectangle; a
     * 1280-pixel-wide canvas in a 273.8 px area uses a scale of about 0.214.
     */
    private fun drawPhoto(context: GuiGraphics) {
        val id = textureId ?: return
        val c = canvas ?: return
        context.renderOutline(photoLeft.toInt() - 1, photoTop.toInt() - 1, photoW.toInt() + 2, photoH.toInt() + 2, 0xFF606060.toInt())
        // 画布像素按缩放后的逻辑区域绘制。
        val pose = context.pose()
        pose.pushPose()
        pose.translate(photoLeft, photoTop, 0.0)
        pose.scale((photoW / c.width).toFloat(), (photoH / c.height).toFloat(), 1f)
        context.blit(id, 0, 0, 0f, 0f, c.width, c.height, c.width, c.height)
        pose.popPose()
    }

    /**
     * Hover highlights are suppressed while busy, so nothing looks clickable during encoding.
     */
    private fun drawToolbar(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val interactive = !busy
        for (i in toolRects.indices) {
            val hovered = interactive && inRect(toolRects[i], mouseX, mouseY)
            drawToolButton(context, toolRects[i], TOOL_ICONS[i], TOOL_KEYS[i], toolIndex() == i, hovered, mouseX, mouseY)
        }
        for (i in PALETTE.indices) {
            val r = swatchRects[i]
            context.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], 0xFF000000.toInt() or PALETTE[i])
            // A swatch shows as selected only while no custom color is in use.
            val active = customColor == null && i == colorIndex
            val hovered = interactive && inRect(r, mouseX, mouseY)
            if (active) context.renderOutline(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2, 0xFFFFFFFF.toInt())
            else if (hovered) context.renderOutline(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2, 0xFFAAAAAA.toInt())
        }
        val mr = moreColorsRect
        val coloredHover = interactive && inRect(mr, mouseX, mouseY)
        val coloredActive = colorPickerOpen
        // The more-colors button stays in its pressed state while the picker is open.
        drawNineSlice(context, BUTTON_TEXTURE, mr[0], mr[1], mr[2], mr[3], if (coloredActive) 2 else if (coloredHover) 1 else 0, 120)
        val iconSize = TOOL_BTN - 4
        val iconX = mr[0] + (mr[2] - iconSize) / 2
        val iconY = mr[1] + (mr[3] - iconSize) / 2
        if (hasPaletteIcon) {
            drawTextureIcon(context, MORE_COLORS_ICON, mr, iconSize)
        } else {
            // 调色板图标缺失时的四色块回退。
            val cell = iconSize / 2
            context.fill(iconX, iconY, iconX + cell, iconY + cell, 0xFFFF4040.toInt())
            context.fill(iconX + cell, iconY, iconX + iconSize, iconY + cell, 0xFFFFE040.toInt())
            context.fill(iconX, iconY + cell, iconX + cell, iconY + iconSize, 0xFF40C040.toInt())
            context.fill(iconX + cell, iconY + cell, iconX + iconSize, iconY + iconSize, 0xFF4080FF.toInt())
        }
        val sizeEnabled = tool != Tool.STICKER
        for (i in sizeRects.indices) {
            val r = sizeRects[i]
            val hovered = interactive && sizeEnabled && inRect(r, mouseX, mouseY)
            // A preset shows as selected only when the diameter equals it exactly, so a value set
            // by scroll or typing may highlight none.
            val active = sizeEnabled && customDiameter == PRESET_DIAMETERS[i]
            drawNineSlice(context, BUTTON_TEXTURE, r[0], r[1], r[2], r[3], if (active) 2 else if (hovered) 1 else 0, 120)
            val lineHeight = SIZE_LINE_HEIGHTS[i]
            val lineY = r[1] + r[3] / 2
            val lineX = r[0] + r[2] / 2
            val lineColor = if (active) 0xFFFFFFFF.toInt() else 0xFF404040.toInt()
            context.fill(lineX - SIZE_LINE_W / 2, lineY - lineHeight / 2, lineX - SIZE_LINE_W / 2 + SIZE_LINE_W, lineY - lineHeight / 2 + lineHeight, lineColor)
            if (!sizeEnabled) context.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], 0x66000000)
            if (hovered) drawTip(context, Component.translatable(SIZE_KEYS[i]), mouseX, mouseY)
        }
        context.drawString(font, Component.translatable("cobblemarket.photo.size_label"), sizeLabelX, row1Y + (ROW1_H - font.lineHeight) / 2, if (sizeEnabled) 0xFFFFFF else 0xA0A0A0)
        // Undo and redo are greyed out while there is nothing to undo or redo, or while busy.
        val undoEnabled = canvas?.canUndo == true && !busy
        val redoEnabled = canvas?.canRedo == true && !busy
        drawHistoryButton(context, undoRect, HISTORY_ICONS[0], "cobblemarket.photo.undo", undoEnabled, interactive && undoEnabled && inRect(undoRect, mouseX, mouseY), mouseX, mouseY)
        drawHistoryButton(context, redoRect, HISTORY_ICONS[1], "cobblemarket.photo.redo", redoEnabled, interactive && redoEnabled && inRect(redoRect, mouseX, mouseY), mouseX, mouseY)
        // The busy message wins over an error, and the error is shown only until errorUntil; when
        // neither applies, the tip fills the slot.
        val status = when {
            busy -> Component.translatable("cobblemarket.photo.processing").withStyle(ChatFormatting.GOLD)
            errorText != null && System.currentTimeMillis() < errorUntil -> errorText!!.copy().withStyle(ChatFormatting.RED)
            else -> null
        }
        if (status != null) {
            context.drawString(font, status, dialogX + DIALOG_PAD_X, row2Y + (ROW2_H - font.lineHeight) / 2, 0xFFFFFF)
        } else {
            photoTip?.let { tip ->
                val line = Component.empty().append(Component.translatable("cobblemarket.photo.tip_prefix")).append(Component.literal(tip))
                // The width is checked again at draw time, so a tip that pickPhotoTip could not
                // fit is not drawn.
                if (font.width(line) <= doneRect[0] - (dialogX + DIALOG_PAD_X) - 8) {
                    context.drawString(font, line, dialogX + DIALOG_PAD_X, row2Y + (ROW2_H - font.lineHeight) / 2, 0xAAAAAA)
                }
            }
        }
        // Done shows grey text while busy; Cancel keeps white text.
        drawTextButton(context, doneRect, Component.translatable("cobblemarket.photo.done"), false, interactive && inRect(doneRect, mouseX, mouseY), interactive)
        drawTextButton(context, cancelRect, Component.translatable("cobblemarket.photo.cancel"), false, interactive && inRect(cancelRect, mouseX, mouseY), true)
    }

    private fun toolIndex() = when (tool) {
        Tool.BRUSH -> 0
        Tool.ERASER -> 1
        Tool.STICKER -> 2
    }

    /**
     * State 2 is pressed, 1 hovered, 0 normal, matching the other button helpers.
     */
    private fun drawTextButton(context: GuiGraphics, rect: IntArray, text: Component, active: Boolean, hovered: Boolean, enabled: Boolean) {
        val state = when {
            active -> 2
            hovered -> 1
            else -> 0
        }
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, 120)
        context.drawCenteredString(font, text, rect[0] + rect[2] / 2, rect[1] + (rect[3] - font.lineHeight) / 2 + 1, if (enabled) 0xFFFFFF else 0xAAAAAA)
    }

    /**
     * Also draws the sticker window's tab arrows; a disabled button gets a dark overlay and no
     * hover state or tip.
     */
    private fun drawHistoryButton(
        context: GuiGraphics,
        rect: IntArray,
        icon: net.minecraft.resources.ResourceLocation,
        tipKey: String,
        enabled: Boolean,
        hovered: Boolean,
        mouseX: Int,
        mouseY: Int
    ) {
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered && enabled) 1 else 0, 120)
        val iconSize = rect[2] - 4
        // Icons are drawn from 48 px sources, so a 22 px button with an 18 px icon uses a scale of
        // 0.375.
        val scale = iconSize / TOOL_ICON_TEX.toFloat()
        val pose = context.pose()
        pose.pushPose()
        pose.translate(rect[0] + (rect[2] - iconSize) / 2.0, rect[1] + (rect[3] - iconSize) / 2.0, 0.0)
        pose.scale(scale, scale, 1f)
        context.blit(icon, 0, 0, 0f, 0f, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX)
        pose.popPose()
        if (!enabled) context.fill(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], 0x66000000)
        if (hovered && enabled) drawTip(context, Component.translatable(tipKey), mouseX, mouseY)
    }

    private fun drawToolButton(
        context: GuiGraphics,
        rect: IntArray,
        icon: net.minecraft.resources.ResourceLocation,
        tip: String,
        active: Boolean,
        hovered: Boolean,
        mouseX: Int,
        mouseY: Int
    ) {
        val state = when {
            active -> 2
            hovered -> 1
            else -> 0
        }
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, 120)
        val iconSize = rect[2] - 4
        val scale = iconSize / TOOL_ICON_TEX.toFloat()
        val pose = context.pose()
        pose.pushPose()
        pose.translate(rect[0] + (rect[2] - iconSize) / 2.0, rect[1] + (rect[3] - iconSize) / 2.0, 0.0)
        pose.scale(scale, scale, 1f)
        context.blit(icon, 0, 0, 0f, 0f, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX)
        pose.popPose()
        if (hovered) drawTip(context, Component.translatable(tip), mouseX, mouseY)
    }

    /** 把 [pendingItemIcon] 渲染进 [itemIconImage]；渲染失败时清掉图标、取消对应选择并报错。 */
    private fun renderPendingItemIcon() {
        // Takes the queued stack once; a head whose icon is not yet ready queues it again from a
        // callback.
        val stack = pendingItemIcon ?: return
        pendingItemIcon = null
        val mc = minecraft ?: return
        // Photo heads use their ready icon image, copied so this screen can close its own image
        // freely.
        if (PhotoHeadStickers.isPhotoHead(stack)) {
            val head = PhotoHeadStickers.iconImage(stack)
            if (head != null) {
                itemIconImage?.close()
                itemIconImage = NativeImage(head.width, head.height, false).also { it.copyFrom(head) }
                return
            }
            if (!PhotoHeadStickers.iconsSettled()) {
                // 头像图标尚未就绪：先清掉旧图标，就绪后若仍选着这件物品再重试。
                itemIconImage?.close()
                itemIconImage = null
                PhotoHeadStickers.whenIconsSettled {
                    // The identity check re-queues only if the exact same stack object is still
                    // chosen; picking any other stack makes the late callback do nothing.
                    if ((stickerChoice as? StickerChoice.Item)?.stack === stack) pendingItemIcon = stack
                }
                return
            }
        }
        // Other items, and heads whose icons are settled but missing, are rendered by
        // PhotoStickerItems; a thrown error counts as a failure.
        val rendered = runCatching { PhotoStickerItems.renderIcon(mc, stack) }.getOrNull()
        if (rendered == null) {
            CobbleMarketClient.LOGGER.warn("Failed to build item sticker icon: {}", stack.item)
            itemIconImage?.close()
            itemIconImage = null
            // 只在当前选择仍是这件物品时才取消选择。
            if ((stickerChoice as? StickerChoice.Item)?.stack?.let { ItemStack.isSameItemSameComponents(it, stack) } == true) {
                stickerChoice = null
                if (tool == Tool.STICKER) setTool(Tool.BRUSH)
            }
            showError("cobblemarket.photo.apply_failed")
            playFailSound()
            return
        }
        itemIconImage?.close()
        itemIconImage = rendered
    }

    /**
     * Draws the arrows, the visible tabs, the divider, the cells or an empty-tab message, the
     * scrollbar and the favorite button; one tooltip is collected along the way and drawn last so
     * it sits on top.
     */
    private fun drawStickerWindow(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val r = stickerWindowRect
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, r[0], r[1], r[2], r[3], 0, 40)
        var tip: Component? = null
        // The arrows are disabled at the ends of the tab range; mouseClicked still counts clicks
        // on the disabled next arrow for the unlock.
        val prevEnabled = tabScroll > 0
        val nextEnabled = tabScroll < maxTabScroll()
        drawHistoryButton(context, tabPrevRect, PREV_ARROW_ICON, "cobblemarket.gui.prev", prevEnabled, prevEnabled && inRect(tabPrevRect, mouseX, mouseY), mouseX, mouseY)
        drawHistoryButton(context, tabNextRect, NEXT_ARROW_ICON, "cobblemarket.gui.next", nextEnabled, nextEnabled && inRect(tabNextRect, mouseX, mouseY), mouseX, mouseY)
        // 贴纸标签
        for (slot in tabRects.indices) {
            val tr = tabRects[slot]
            val tabIndex = tabRectIndexes[slot]
            val hovered = inRect(tr, mouseX, mouseY)
            val active = tabIndex == stickerTab
            drawNineSlice(context, BUTTON_TEXTURE, tr[0], tr[1], tr[2], tr[3], if (active) 2 else if (hovered) 1 else 0, 120)
            when (tabIndex) {
                TAB_FAVORITES -> {
                    drawTextureIcon(context, FAVORITES_ICON, tr, STICKER_CELL - 6)
                    if (hovered) tip = Component.translatable("cobblemarket.photo.sticker_tab_favorites")
                }
                TAB_STICKERS -> {
                    drawTextureIcon(context, TOOL_ICONS[2], tr, STICKER_CELL - 6)
                    if (hovered) tip = Component.translatable("cobblemarket.photo.sticker_tab_stickers")
                }
                else -> {
                    if (ClientConfig.photoSecretTabUnlocked && tabIndex == secretTabIndex()) {
                        minecraft?.let { PhotoHeadStickers.stacks(it).firstOrNull() }
                            ?.let { drawItemOrHeadIcon(context, it, tr, STICKER_CELL - 8) }
                        if (hovered) tip = Component.translatable("cobblemarket.photo.sticker_tab_heads")
                    } else {
                        // Any tab index at 2 or above that is not the head tab refers to
                        // stickerTabs[index - 2].
                        val stackTab = stickerTabs[tabIndex - 2]
                        drawItemIcon(context, stackTab.icon, tr, STICKER_CELL - 8)
                        if (hovered) tip = stackTab.name
                    }
                }
            }
        }
        // 标签与内容区分割线
        val dividerY = r[1] + STICKER_PAD + STICKER_TAB_H + STICKER_DIVIDER_GAP
        // The divider spans the grid plus the scrollbar gutter, 238 px.
        context.fill(stickerContentX, dividerY, stickerContentX + STICKER_INNER_W, dividerY + 1, 0xFF888888.toInt())
        val count = stickerContentCount()
        if (count == 0) {
            val emptyKey = when (stickerTab) {
                TAB_FAVORITES -> "cobblemarket.photo.sticker_favorites_empty"
                TAB_STICKERS -> "cobblemarket.photo.sticker_empty"
                else -> "cobblemarket.photo.sticker_no_items"
            }
            context.drawCenteredString(font, Component.translatable(emptyKey), r[0] + r[2] / 2, stickerContentY + 8, 0xAAAAAA)
        } else {
            // Lists are fetched once per frame instead of once per cell.
            val items = if (stickerTab < 2) emptyList() else currentItemStacks()
            val favorites = if (stickerTab == TAB_FAVORITES) currentFavorites() else emptyList()
            val favoriteCells = java.util.ArrayList<IntArray>()
            for (slot in stickerCells.indices) {
                val cell = stickerCells[slot]
                val index = stickerCellIndexes[slot]
                val hovered = inRect(cell, mouseX, mouseY)
                if (hovered) context.renderOutline(cell[0] - 1, cell[1] - 1, cell[2] + 2, cell[3] + 2, 0xFFAAAAAA.toInt())
                val favoriteVisible: Boolean
                when (stickerTab) {
                    TAB_FAVORITES -> when (val entry = favorites.getOrNull(index)) {
                        is FavoriteEntry.File -> {
                            val sticker = stickers.getOrNull(entry.stickerIndex) ?: continue
                            drawStickerThumb(context, sticker, cell)
                            favoriteVisible = true
                        }
                        is FavoriteEntry.Item -> {
                            drawItemOrHeadIcon(context, entry.stack, cell, STICKER_CELL - 6)
                            if (hovered) tip = itemHoverTip(entry.stack)
                            favoriteVisible = true
                        }
                        null -> continue
                    }
                    TAB_STICKERS -> {
                        val sticker = stickers.getOrNull(index) ?: continue
                        drawStickerThumb(context, sticker, cell)
                        favoriteVisible = PhotoFavorites.isFileFavorite(sticker.id)
                    }
                    else -> {
                        val stack = items.getOrNull(index) ?: continue
                        drawItemOrHeadIcon(context, stack, cell, STICKER_CELL - 6)
                        if (hovered) tip = itemHoverTip(stack)
                        favoriteVisible = PhotoFavorites.isItemFavorite(stack)
                    }
                }
                if (favoriteVisible) favoriteCells.add(cell)
            }
            // 收藏角标最后统一绘制，先清深度缓冲，免得被物品图标挡住。
            context.flush()
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
            favoriteCells.forEach { drawFavoriteBadge(context, it) }
        }
        // The scrollbar appears only when there are more than five rows.
        if (maxStickerScrollRow() > 0) {
            val sbX = stickerContentX + STICKER_GRID_W + STICKER_SCROLL_GUTTER / 2
            ScrollBar.shared.draw(context, sbX, stickerContentY, STICKER_GRID_H, stickerContentRows(), STICKER_ROWS, itemScrollRow)
        }
        // The favorite button closes as soon as the mouse leaves both the button and the cell of
        // its target.
        if (favoriteMenuOpen) {
            val onAnchor = inRect(favoriteMenuRect, mouseX, mouseY) || stickerCells.any { cell ->
                inRect(cell, mouseX, mouseY) && sameFavoriteTarget(favoriteTargetAt(stickerCellIndexes[stickerCells.indexOf(cell)]), favoriteMenuTarget)
            }
            if (!onAnchor) favoriteMenuOpen = false
        }
        if (favoriteMenuOpen) {
            // 收藏按钮：目标已收藏时显示为选中态。
            val rect = favoriteMenuRect
            val active = isFavoriteTargetActive()
            val hovered = inRect(rect, mouseX, mouseY)
            drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (active) 2 else if (hovered) 1 else 0, 120)
            drawTextureIcon(context, FAVORITES_ICON, rect, rect[2] - 4)
            if (hovered) tip = Component.translatable(if (active) "cobblemarket.photo.favorite_remove" else "cobblemarket.photo.favorite_add")
        }
        tip?.let { drawTip(context, it, mouseX, mouseY) }
    }

    /** 按目标尺寸缩放并居中绘制 16×16 的物品图标。 */
    private fun drawItemIcon(context: GuiGraphics, stack: ItemStack, rect: IntArray, size: Int) {
        // Items render at 16 px, so a 24 px tab with size 16 uses a scale of 1.0 and a size of 18
        // uses 1.125.
        val scale = size / 16f
        val pose = context.pose()
        pose.pushPose()
        pose.translate((rect[0] + (rect[2] - size) / 2).toDouble(), (rect[1] + (rect[3] - size) / 2).toDouble(), 0.0)
        pose.scale(scale, scale, 1f)
        context.renderItem(stack, 0, 0)
        pose.popPose()
    }

    /** 头颅有现成图标纹理时直接贴图，否则走物品渲染。 */
    private fun drawItemOrHeadIcon(context: GuiGraphics, stack: ItemStack, rect: IntArray, size: Int) {
        // Both the texture id and the image are needed, the image for its size; otherwise the
        // generic item renderer is used.
        val id = PhotoHeadStickers.iconTexture(stack)
        val image = PhotoHeadStickers.iconImage(stack)
        if (id != null && image != null) {
            // Fits the longer side of the head image to the target size.
            val scale = size.toFloat() / maxOf(image.width, image.height)
            val pose = context.pose()
            pose.pushPose()
            pose.translate((rect[0] + (rect[2] - size) / 2).toDouble(), (rect[1] + (rect[3] - size) / 2).toDouble(), 0.0)
            pose.scale(scale, scale, 1f)
            context.blit(id, 0, 0, 0f, 0f, image.width, image.height, image.width, image.height)
            pose.popPose()
        } else drawItemIcon(context, stack, rect, size)
    }

    /**
     * Centres the icon in rect and scales its 48 px source to size.
     */
    private fun drawTextureIcon(context: GuiGraphics, icon: net.minecraft.resources.ResourceLocation, rect: IntArray, size: Int) {
        // 图标资源基准 48px：按目标逻辑尺寸取缩放（size/48）并居中。
        val scale = size / TOOL_ICON_TEX.toFloat()
        val pose = context.pose()
        pose.pushPose()
        pose.translate((rect[0] + (rect[2] - size) / 2).toDouble(), (rect[1] + (rect[3] - size) / 2).toDouble(), 0.0)
        pose.scale(scale, scale, 1f)
        context.blit(icon, 0, 0, 0f, 0f, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX)
        pose.popPose()
    }

    /**
     * Example: a 64x32 sticker in a 24 px cell gets scale 0.375, renders 24x12 and is offset 6 px
     * down to centre it.
     */
    private fun drawStickerThumb(context: GuiGraphics, sticker: LoadedSticker, cell: IntArray) {
        // 等比缩到格内并居中。
        val scale = cell[2].toFloat() / maxOf(sticker.image.width, sticker.image.height)
        val rw = sticker.image.width * scale
        val rh = sticker.image.height * scale
        val pose = context.pose()
        pose.pushPose()
        pose.translate(cell[0] + (cell[2] - rw) / 2.0, cell[1] + (cell[3] - rh) / 2.0, 0.0)
        pose.scale(scale, scale, 1f)
        context.blit(sticker.id, 0, 0, 0f, 0f, sticker.image.width, sticker.image.height, sticker.image.width, sticker.image.height)
        pose.popPose()
    }

    /**
     * The badge is 8 px, a third of a cell, flush with the cell's top-right corner.
     */
    private fun drawFavoriteBadge(context: GuiGraphics, cell: IntArray) {
        // 在格子右上角画收藏角标。
        val size = FAVORITE_BADGE_SIZE
        val x = cell[0] + cell[2] - size
        val y = cell[1]
        val pose = context.pose()
        pose.pushPose()
        pose.translate(x.toDouble(), y.toDouble(), 0.0)
        val scale = size / TOOL_ICON_TEX.toFloat()
        pose.scale(scale, scale, 1f)
        context.blit(FAVORITES_ICON, 0, 0, 0f, 0f, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX)
        pose.popPose()
    }

    /**
     * Draws nothing while busy or when the mouse is off the photo.
     */
    private fun drawCursorPreview(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (busy || !insidePhoto(mouseX, mouseY)) return
        val c = canvas ?: return
        val imgScale = photoW / c.width
        when (tool) {
            Tool.BRUSH, Tool.ERASER -> {
                // The ring radius is the brush radius converted to screen pixels and kept at 1 px
                // or more; a radius of 4 on a 1280-wide canvas shown 273.8 px wide is about 0.86,
                // so the ring is drawn at 1.
                val half = max((brushRadiusPx() * imgScale).toFloat(), 1f)
                val cx = mouseX.toFloat()
                val cy = mouseY.toFloat()
                val color = if (tool == Tool.BRUSH) activeColor() else 0xB0B0B0
                drawRing(context, cx + 1f, cy + 1f, half, 1f, 0xB0000000.toInt())
                drawRing(context, cx, cy, half, 1f, 0xFF000000.toInt() or color)
                drawCursorIcon(context, if (tool == Tool.BRUSH) TOOL_ICONS[0] else TOOL_ICONS[1], mouseX, mouseY)
            }
            Tool.STICKER -> {
                val drawn = stickerSizePx() * imgScale
                // The sticker preview is drawn at half opacity; the finally block restores full
                // opacity even when drawing returns early.
                context.setColor(1f, 1f, 1f, 0.5f)
                try {
                    // Without a drawable sticker the size and angle readout is not shown either.
                    if (!drawStickerCursor(context, mouseX, mouseY, drawn)) return
                } finally {
                    context.setColor(1f, 1f, 1f, 1f)
                }
                if (System.currentTimeMillis() < stickerReadoutUntil) stickerReadout?.let { drawTip(context, Component.literal(it), mouseX, mouseY) }
            }
        }
    }

    /**
     * Rotates about the mouse position, then shifts by half the drawn size so the sticker is
     * centred on the cursor; the longer image side is fitted to the drawn size.
     */
    private fun drawStickerCursor(context: GuiGraphics, mouseX: Int, mouseY: Int, drawn: Double): Boolean {
        when (val choice = stickerChoice) {
            is StickerChoice.File -> {
                val sticker = stickers.getOrNull(choice.index) ?: return false
                val pose = context.pose()
                pose.pushPose()
                pose.translate(mouseX.toDouble(), mouseY.toDouble(), 0.0)
                pose.mulPose(Axis.ZP.rotationDegrees(stickerAngle))
                pose.translate(-drawn / 2, -drawn / 2, 0.0)
                val fit = (drawn / maxOf(sticker.image.width, sticker.image.height)).toFloat()
                pose.scale(fit, fit, 1f)
                context.blit(sticker.id, 0, 0, 0f, 0f, sticker.image.width, sticker.image.height, sticker.image.width, sticker.image.height)
                pose.popPose()
            }
            is StickerChoice.Item -> if (itemIconImage != null) {
                // 头颅用图标纹理绘制，其它物品走物品渲染。
                val headId = PhotoHeadStickers.iconTexture(choice.stack)
                val headImage = PhotoHeadStickers.iconImage(choice.stack)
                val pose = context.pose()
                pose.pushPose()
                pose.translate(mouseX.toDouble(), mouseY.toDouble(), 0.0)
                pose.mulPose(Axis.ZP.rotationDegrees(stickerAngle))
                pose.translate(-drawn / 2, -drawn / 2, 0.0)
                if (headId != null && headImage != null) {
                    val fit = (drawn / maxOf(headImage.width, headImage.height)).toFloat()
                    pose.scale(fit, fit, 1f)
                    context.blit(headId, 0, 0, 0f, 0f, headImage.width, headImage.height, headImage.width, headImage.height)
                } else {
                    // Items render into a 16 px square, so the scale is drawn / 16.
                    val fit = (drawn / 16.0).toFloat()
                    pose.scale(fit, fit, 1f)
                    context.renderItem(choice.stack, 0, 0)
                }
                pose.popPose()
            } else return false
            // A null choice draws nothing but still returns true, which lets the readout show.
            null -> {}
        }
        return true
    }

    /**
     * When several modifier keys are held, Shift wins over Ctrl and Ctrl over Alt.
     */
    private fun currentShapeMode() = when {
        Screen.hasShiftDown() -> SHAPE_LINE
        Screen.hasControlDown() -> SHAPE_CIRCLE
        Screen.hasAltDown() -> SHAPE_ELLIPSE
        else -> 0
    }

    /** 按修饰键形状与起点→终点尺寸画出最终形状。 */
    private fun commitShape() {
        // Works in canvas pixels with the current brush radius and color; the eraser uses the same
        // geometry.
        val c = canvas ?: return
        val r = brushRadiusPx()
        val sx = shapeStartX
        val sy = shapeStartY
        val ex = shapeCurX
        val ey = shapeCurY
        val erase = tool == Tool.ERASER
        when (shapeMode) {
            SHAPE_LINE -> if (erase) c.eraseSegment(sx, sy, ex, ey, r) else c.paintSegment(sx, sy, ex, ey, r, brushColor())
            SHAPE_CIRCLE -> {
                // The circle's radius is the distance from the press point to the release point.
                val rad = kotlin.math.sqrt(((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy)).toDouble()).toFloat()
                // The brush strokes the ellipse's outline, while the eraser clears its whole
                // filled area.
                if (erase) c.eraseEllipseFill(sx, sy, rad, rad) else c.strokeEllipse(sx, sy, rad, rad, r, brushColor())
            }
            SHAPE_ELLIPSE -> {
                val rx = kotlin.math.abs(ex - sx)
                val ry = kotlin.math.abs(ey - sy)
                if (erase) c.eraseEllipseFill(sx, sy, rx, ry) else c.strokeEllipse(sx, sy, rx, ry, r, brushColor())
            }
        }
        dirty = true
    }

    /** 拖拽期间在屏幕上实时画出预览（不改像素）。 */
    private fun drawShapePreview(context: GuiGraphics) {
        // Only shows while a shape drag is in progress; the pixels change in commitShape on
        // release.
        if (!drawing || shapeMode == 0 || busy) return
        val cw = canvas?.width ?: return
        val ch = canvas?.height ?: return
        val color = 0xFF000000.toInt() or if (tool == Tool.BRUSH) activeColor() else 0xB0B0B0
        // Local converters map canvas pixels back to screen pixels with the photo's current scale.
        fun toScreenX(v: Float) = (photoLeft + v / cw * photoW).toFloat()
        fun toScreenY(v: Float) = (photoTop + v / ch * photoH).toFloat()
        val x0 = toScreenX(shapeStartX); val y0 = toScreenY(shapeStartY); val x1 = toScreenX(shapeCurX); val y1 = toScreenY(shapeCurY)
        val shadow = 0xB0000000.toInt()
        if (shapeMode == SHAPE_LINE) {
            drawPreviewLine(context, x0 + 1, y0 + 1, x1 + 1, y1 + 1, shadow)
            drawPreviewLine(context, x0, y0, x1, y1, color)
        } else {
            val rx = if (shapeMode == SHAPE_CIRCLE) kotlin.math.sqrt(((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)).toDouble()).toFloat() else kotlin.math.abs(x1 - x0)
            val ry = if (shapeMode == SHAPE_CIRCLE) rx else kotlin.math.abs(y1 - y0)
            drawPreviewEllipse(context, x0 + 1, y0 + 1, rx, ry, shadow)
            drawPreviewEllipse(context, x0, y0, rx, ry, color)
        }
    }

    /**
     * Plots about one dot per screen pixel of length, steps + 1 dots in all, so a 10 px line gets
     * 11 dots.
     */
    private fun drawPreviewLine(context: GuiGraphics, x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        val dx = x1 - x0
        val dy = y1 - y0
        val steps = max(1, kotlin.math.ceil(kotlin.math.sqrt((dx * dx + dy * dy).toDouble())).toInt())
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            context.fill(
                kotlin.math.floor((x0 + dx * t).toDouble()).toInt(),
                kotlin.math.floor((y0 + dy * t).toDouble()).toInt(),
                kotlin.math.floor((x0 + dx * t).toDouble()).toInt() + 1,
                kotlin.math.floor((y0 + dy * t).toDouble()).toInt() + 1,
                color
            )
        }
    }

    /**
     * Picks dots from roughly the circumference, clamped to 48..4096; radii of 10 and 10 give
     * 2π·10 ≈ 62 dots.
     */
    private fun drawPreviewEllipse(context: GuiGraphics, cx: Float, cy: Float, rx: Float, ry: Float, color: Int) {
        val arx = kotlin.math.abs(rx)
        val ary = kotlin.math.abs(ry)
        if (arx <= 0f && ary <= 0f) return
        val steps = min(4096, max(48, (2.0 * Math.PI * kotlin.math.sqrt(((arx * arx + ary * ary) / 2.0).toDouble())).toInt()))
        for (i in 0 until steps) {
            val t = 2.0 * Math.PI * i / steps
            val x = kotlin.math.floor((cx + arx * kotlin.math.cos(t).toFloat()).toDouble()).toInt()
            val y = kotlin.math.floor((cy + ary * kotlin.math.sin(t).toFloat()).toDouble()).toInt()
            context.fill(x, y, x + 1, y + 1, color)
        }
    }

    /**
     * Draws the ring as dots, at least 12 and otherwise radius × 6; the picker's 3.5 px ring uses
     * 21 dots, each about 1 px square.
     */
    private fun drawRing(context: GuiGraphics, cx: Float, cy: Float, radius: Float, thickness: Float, color: Int) {
        if (radius <= 0f || thickness <= 0f) return
        val segments = max(12, (radius * 6).toInt())
        val half = max(thickness / 2f, 0.5f)
        for (i in 0 until segments) {
            val angle = Math.PI * 2 * i / segments
            val x = cx + kotlin.math.cos(angle).toFloat() * radius
            val y = cy + kotlin.math.sin(angle).toFloat() * radius
            context.fill(
                kotlin.math.floor((x - half).toDouble()).toInt(),
                kotlin.math.floor((y - half).toDouble()).toInt(),
                kotlin.math.ceil((x + half).toDouble()).toInt(),
                kotlin.math.ceil((y + half).toDouble()).toInt(),
                color
            )
        }
    }

    /**
     * With a GUI scale of 2 the icon is 16 GUI px and its hotspot lies about 1.7 px right and 14.3
     * px down from its corner, so the icon's tip sits on the mouse; z 300 draws it above the
     * dialog.
     */
    private fun drawCursorIcon(context: GuiGraphics, icon: net.minecraft.resources.ResourceLocation, mouseX: Int, mouseY: Int) {
        // 图标大小是物理像素常量，除以 guiScale 换算成 GUI 像素。
        val mc = minecraft ?: return
        val size = CURSOR_ICON_PHYSICAL / mc.window.guiScale.toFloat()
        val scale = size / TOOL_ICON_TEX.toFloat()
        val pose = context.pose()
        pose.pushPose()
        pose.translate(mouseX - size * CURSOR_ICON_ANCHOR_X, mouseY - size * CURSOR_ICON_ANCHOR_Y, 300f)
        pose.scale(scale, scale, 1f)
        context.blit(icon, 0, 0, 0f, 0f, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX, TOOL_ICON_TEX)
        pose.popPose()
    }

    /** 画笔 / 橡皮的光标预览接管指针时为 true。 */
    fun hidesCustomCursor(): Boolean = brushPointerActive

    /**
     * Hides the OS cursor only while the window is hovered and a hide is wanted, and remembers
     * that in cursorHiddenByUs so only a hide made here is undone.
     */
    private fun updateBrushCursor(shouldHide: Boolean) {
        val mc = minecraft ?: Minecraft.getInstance()
        val handle = mc.window.window
        // GLFW_HOVERED is true only while the pointer is over the window's content area.
        val hovered = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_HOVERED) == GLFW.GLFW_TRUE
        if (shouldHide && hovered) {
            cursorHiddenByUs = true
            if (GLFW.glfwGetInputMode(handle, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_HIDDEN) {
                GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN)
            }
        } else if (cursorHiddenByUs) {
            cursorHiddenByUs = false
            // Restores disabled mode when the game holds the mouse, otherwise the normal cursor.
            GLFW.glfwSetInputMode(handle, GLFW.GLFW_CURSOR, if (mc.mouseHandler.isMouseGrabbed) GLFW.GLFW_CURSOR_DISABLED else GLFW.GLFW_CURSOR_NORMAL)
        }
    }

    /**
     * Handles clicks in priority order: favorite button, sticker window, color picker, diameter
     * field, toolbar, then the photo; every branch returns true, so clicks never reach anything
     * under the editor.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // 非左键：右键按优先级关闭浮层或退出贴纸模式；不穿透到 super。
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && !busy) {
                if (colorPickerOpen) {
                    closeColorPicker()
                    return true
                }
                if (stickerWindowOpen) {
                    if (openFavoriteMenuAt(mouseX, mouseY)) return true
                    cancelStickerWindow()
                    return true
                }
                // 贴纸模式下右键：退出贴纸模式，回到笔刷。
                if (tool == Tool.STICKER) {
                    setTool(Tool.BRUSH)
                    playButtonClickSound()
                    return true
                }
            }
            // Middle and other buttons are consumed, as is a right click that matched nothing.
            return true
        }
        // While busy, left clicks change nothing.
        if (busy) return true
        // 收藏按钮是贴纸窗口的覆盖层，打开时先吃掉点击。
        if (favoriteMenuOpen) {
            if (inRect(favoriteMenuRect, mouseX, mouseY)) toggleFavoriteTarget() else favoriteMenuOpen = false
            return true
        }
        if (stickerWindowOpen) {
            // The arrows page by a whole strip of seven tabs, clamped to the range: from 0 with a
            // maximum of 2, next goes straight to 2.
            if (tabScroll > 0 && inRect(tabPrevRect, mouseX, mouseY)) {
                tabScroll = (tabScroll - STICKER_TABS_VISIBLE).coerceAtLeast(0)
                layoutStickerWindow()
                playButtonClickSound()
                return true
            }
            if (tabScroll < maxTabScroll() && inRect(tabNextRect, mouseX, mouseY)) {
                tabScroll = (tabScroll + STICKER_TABS_VISIBLE).coerceAtMost(maxTabScroll())
                layoutStickerWindow()
                playButtonClickSound()
                return true
            }
            // 彩蛋：标签已滚到底且头颅标签未解锁时，连点右箭头解锁。
            if (!ClientConfig.photoSecretTabUnlocked &&
                inRect(tabNextRect, mouseX, mouseY) && tabScroll >= maxTabScroll()
            ) {
                onSecretArrowClicked()
                return true
            }
            for (slot in tabRects.indices) {
                if (inRect(tabRects[slot], mouseX, mouseY)) {
                    selectStickerTab(tabRectIndexes[slot])
                    playButtonClickSound()
                    return true
                }
            }
            for (visible in stickerCells.indices) {
                if (inRect(stickerCells[visible], mouseX, mouseY)) {
                    applyStickerClick(stickerCellIndexes[visible])
                    return true
                }
            }
            // A click on the scrollbar returns the new row; a null result means the click missed
            // it.
            if (maxStickerScrollRow() > 0) {
                ScrollBar.shared.mouseClicked(mouseX, mouseY, itemScrollRow)?.let {
                    itemScrollRow = it
                    layoutStickerCells()
                    return true
                }
            }
            // 浮层外左键：关闭浮层，留在编辑器。
            if (!inRect(stickerWindowRect, mouseX, mouseY)) cancelStickerWindow()
            return true
        }
        if (colorPickerOpen) {
            when {
                // The SV panel is checked before the widened hue area; a press anywhere else
                // inside the picker is consumed without effect.
                inRect(pickerSvRect, mouseX, mouseY) -> {
                    pickerDragMode = 1
                    updatePickerFromMouse(mouseX, mouseY)
                }
                inPickerHueHit(mouseX, mouseY) -> {
                    pickerDragMode = 2
                    updatePickerFromMouse(mouseX, mouseY)
                }
                !inRect(colorPickerRect, mouseX, mouseY) -> closeColorPicker()
            }
            return true
        }
        // 笔刷模式下，直径输入框自己处理点击（聚焦 / 文本插入 / 光标）——先把事件交给它。
        if (tool != Tool.STICKER && inRect(sizeFieldRect, mouseX, mouseY)) {
            // Only this click is passed to super, so the field can take focus and place its
            // cursor.
            super.mouseClicked(mouseX, mouseY, button)
            return true
        }
        // Any other left click ends typing in the field and applies its clamped value first.
        blurSizeField()
        if (handleToolbarClick(mouseX, mouseY)) return true
        if (insidePhoto(mouseX, mouseY)) {
            val c = canvas ?: return true
            when (tool) {
                Tool.BRUSH, Tool.ERASER -> {
                    // If beginStroke refuses, no stroke starts and drawing stays false.
                    if (!c.beginStroke()) return true
                    drawing = true
                    lastSrcX = sourceX(mouseX)
                    lastSrcY = sourceY(mouseY)
                    shapeMode = currentShapeMode()
                    // A shape only records its start point here; freehand paints a dot at once
                    // with a zero-length segment and uploads it.
                    if (shapeMode != 0) {
                        shapeStartX = lastSrcX
                        shapeStartY = lastSrcY
                        shapeCurX = lastSrcX
                        shapeCurY = lastSrcY
                    } else {
                        if (tool == Tool.ERASER) {
                            c.eraseSegment(lastSrcX, lastSrcY, lastSrcX, lastSrcY, brushRadiusPx())
                        } else {
                            c.paintSegment(lastSrcX, lastSrcY, lastSrcX, lastSrcY, brushRadiusPx(), brushColor())
                        }
                        dirty = true
                        maybeUpload(true)
                    }
                }
                Tool.STICKER -> {
                    val image = currentStickerImage()
                    if (image == null) {
                        // 还没选贴纸：点画布直接打开贴纸浮层。
                        if (openStickerWindow()) playButtonClickSound()
                        return true
                    }
                    // A stamp is a full stroke of its own, begun, drawn and ended in one click, so
                    // one undo removes one sticker.
                    if (!c.beginStroke()) return true
                    c.stamp(image, sourceX(mouseX).roundToInt(), sourceY(mouseY).roundToInt(), stickerSizePx(), stickerAngle)
                    c.endStroke()
                    // Sticker positions are rounded to whole canvas pixels.
                    modified = c.canUndo
                    dirty = true
                    maybeUpload(true)
                    playButtonClickSound()
                }
            }
        }
        return true
    }

    /**
     * While the picker or the sticker window is open, drags go only to them; drawing needs the
     * left button and an active stroke.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (colorPickerOpen) {
            if (pickerDragMode != 0) updatePickerFromMouse(mouseX, mouseY)
            return true
        }
        if (stickerWindowOpen) {
            if (maxStickerScrollRow() > 0) {
                ScrollBar.shared.mouseDragged(mouseY, itemScrollRow)?.let {
                    itemScrollRow = it
                    layoutStickerCells()
                }
            }
            return true
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && drawing && !busy) {
            if (shapeMode != 0) {
                val c = canvas ?: return true
                // Shape end points are clamped to the canvas, while freehand points are passed
                // through unclamped.
                shapeCurX = sourceX(mouseX).coerceIn(0f, c.width.toFloat())
                shapeCurY = sourceY(mouseY).coerceIn(0f, c.height.toFloat())
                return true
            }
            val c = canvas ?: return true
            val x = sourceX(mouseX)
            val y = sourceY(mouseY)
            if (tool == Tool.ERASER) {
                // 橡皮：沿拖拽擦除。
                c.eraseSegment(lastSrcX, lastSrcY, x, y, brushRadiusPx())
            } else {
                c.paintSegment(lastSrcX, lastSrcY, x, y, brushRadiusPx(), brushColor())
            }
            // Stores the new point so the next drag continues from it.
            lastSrcX = x
            lastSrcY = y
            dirty = true
            // Uploads are throttled during a drag; the release forces the last one.
            maybeUpload(false)
        }
        return true
    }

    /**
     * Ends a picker drag or a scrollbar drag first; otherwise a left release closes the stroke.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (colorPickerOpen) {
            pickerDragMode = 0
            return true
        }
        if (stickerWindowOpen && ScrollBar.shared.mouseReleased()) return true
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && drawing) {
            drawing = false
            // The shape is drawn before endStroke so it becomes part of the stroke begun on press
            // and can be undone as one step.
            if (shapeMode != 0) { commitShape(); shapeMode = 0 }
            canvas?.endStroke()
            modified = canvas?.canUndo == true
            maybeUpload(true)
        }
        return true
    }

    /**
     * Each overlay consumes the scroll so it cannot change the brush or the sticker underneath.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // 取色浮层打开时吃掉滚轮，防止穿透改笔刷直径。
        if (colorPickerOpen) return true
        if (stickerWindowOpen) {
            if (maxStickerScrollRow() > 0 && inRect(stickerWindowRect, mouseX, mouseY)) {
                // Scrolling up gives a positive scrollY, which moves toward earlier rows.
                itemScrollRow = (itemScrollRow - scrollY.toInt()).coerceIn(0, maxStickerScrollRow())
                layoutStickerCells()
            }
            return true
        }
        // 贴纸模式：滚轮调大小 / Shift+滚轮调旋转角，作用于即将落下的贴纸；笔刷模式才动直径。
        if (tool == Tool.STICKER && currentStickerImage() != null && insidePhoto(mouseX, mouseY)) {
            if (scrollY != 0.0) {
                if (Screen.hasShiftDown()) {
                    // Shift + 滚轮：按固定步长累加旋转角。
                    stickerAngle = ((stickerAngle + STICKER_ROTATE_STEP * scrollY.toFloat()) % 360f + 360f) % 360f
                    // The angle wraps into 0..360: 345 + 15 gives 0, and 0 - 15 gives 345.
                    val deg = ((stickerAngle.roundToInt() % 360) + 360) % 360
                    stickerReadout = "$deg°"
                } else {
                    // Each notch multiplies the ratio by 1.1 or divides it by 1.1; 0.18 goes to
                    // 0.198 on one notch up.
                    stickerRatio = (stickerRatio * STICKER_ZOOM_STEP.pow(scrollY)).coerceIn(MIN_STICKER_RATIO, MAX_STICKER_RATIO)
                    stickerReadout = "${stickerSizePx()}px"
                }
                stickerReadoutUntil = System.currentTimeMillis() + STICKER_READOUT_MS
            }
            return true
        }
        // 只有画笔 / 橡皮在画布上时滚轮调直径，其它情况吞掉滚轮。
        if (tool != Tool.BRUSH && tool != Tool.ERASER) return true
        if (!insidePhoto(mouseX, mouseY)) return true
        // Each notch changes the diameter by exactly 1 px, whatever the scroll's size;
        // setCustomDiameter clamps it and updates the field.
        if (scrollY != 0.0) setCustomDiameter(customDiameter + if (scrollY > 0) 1 else -1)
        return true
    }

    /**
     * While busy every key, Escape included, is consumed without effect.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (busy) return true
        // Escape closes the innermost layer first: the picker, then the sticker window, then field
        // focus, and only then leaves the editor.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            when {
                colorPickerOpen -> { closeColorPicker() }
                stickerWindowOpen -> { cancelStickerWindow() }
                sizeField?.isFocused == true -> blurSizeField()
                else -> { CloseAnimation.playCloseSound(); returnToConfirm() }
            }
            return true
        }
        // Ctrl+Z undoes, Ctrl+Shift+Z and Ctrl+Y redo; these are skipped while the diameter field
        // has focus, so the field keeps its own keys.
        if (sizeField?.isFocused != true && Screen.hasControlDown()) {
            when (keyCode) {
                GLFW.GLFW_KEY_Z -> if (Screen.hasShiftDown()) redo() else undo()
                GLFW.GLFW_KEY_Y -> redo()
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Returns true when the click hit a toolbar control, even a disabled one, so it is not also
     * taken as a click on the photo.
     */
    private fun handleToolbarClick(mouseX: Double, mouseY: Double): Boolean {
        for (i in toolRects.indices) {
            if (inRect(toolRects[i], mouseX, mouseY)) {
                // The sticker tool switches mode only when the picker can open; otherwise it keeps
                // the current tool and shows the empty message.
                if (i == 2) {
                    // 贴纸：打开选择浮层；没有任何贴纸时给提示，不进入空模式。
                    if (openStickerWindow()) setTool(Tool.STICKER)
                    else {
                        showError("cobblemarket.photo.sticker_empty")
                        playFailSound()
                    }
                } else {
                    // The brush and eraser keep the same diameter and color.
                    setTool(if (i == 0) Tool.BRUSH else Tool.ERASER)
                }
                playButtonClickSound()
                return true
            }
        }
        for (i in swatchRects.indices) {
            if (inRect(swatchRects[i], mouseX, mouseY)) {
                // A swatch clears the custom color so the palette entry takes effect.
                customColor = null
                colorIndex = i
                playButtonClickSound()
                return true
            }
        }
        if (inRect(moreColorsRect, mouseX, mouseY)) {
            openColorPicker()
            playButtonClickSound()
            return true
        }
        for (i in sizeRects.indices) {
            if (inRect(sizeRects[i], mouseX, mouseY)) {
                // 贴纸模式下预设按钮禁用。
                if (tool != Tool.STICKER) {
                    applyPreset(i)
                    playButtonClickSound()
                }
                return true
            }
        }
        if (inRect(undoRect, mouseX, mouseY)) {
            if (canvas?.canUndo == true) {
                playButtonClickSound()
                undo()
            }
            return true
        }
        if (inRect(redoRect, mouseX, mouseY)) {
            if (canvas?.canRedo == true) {
                playButtonClickSound()
                redo()
            }
            return true
        }
        // finishEditing plays its own click sound, so none is played here.
        if (inRect(doneRect, mouseX, mouseY)) {
            finishEditing()
            return true
        }
        // Cancel discards the edits and goes back to the confirm screen with the original bytes.
        if (inRect(cancelRect, mouseX, mouseY)) {
            playButtonClickSound()
            returnToConfirm()
            return true
        }
        return false
    }

    /**
     * PRESET_DIAMETERS and sizeRects share indexes.
     */
    private fun applyPreset(index: Int) {
        setCustomDiameter(PRESET_DIAMETERS[index])
    }

    /** 切工具同步直径输入框可编辑性：贴纸模式下禁用。 */
    private fun setTool(newTool: Tool) {
        // Switching to the same tool does nothing; switching to stickers applies the field's
        // clamped value and drops its focus first.
        if (tool == newTool) return
        tool = newTool
        val editable = newTool != Tool.STICKER
        // 切到贴纸时先钳位已输入的直径并让输入框失焦。
        if (!editable) blurSizeField()
        sizeField?.active = editable
        sizeField?.setEditable(editable)
    }

    /**
     * Clamps to 1..64 before writing, so scrolling past either end leaves the value at the limit.
     */
    private fun setCustomDiameter(value: Int) {
        customDiameter = value.coerceIn(MIN_BRUSH_DIAMETER, MAX_BRUSH_DIAMETER)
        // 文本不同时才回写输入框。
        val text = customDiameter.toString()
        if (sizeField?.value != text) sizeField?.value = text
    }

    /**
     * undo and redo stop when the canvas reports nothing was done; on success they refresh
     * modified and force an upload so the change shows at once.
     */
    private fun undo() {
        if (busy) return
        val c = canvas ?: return
        if (!c.undo()) return
        modified = c.canUndo
        dirty = true
        maybeUpload(true)
    }

    private fun redo() {
        if (busy) return
        val c = canvas ?: return
        if (!c.redo()) return
        modified = c.canUndo
        dirty = true
        maybeUpload(true)
    }

    /**
     * With no canvas it shows an error; without edits it returns to the confirm screen with the
     * original bytes; otherwise it sets busy and encodes on a daemon thread.
     */
    private fun finishEditing() {
        if (busy) return
        val c = canvas
        val mc = minecraft ?: return
        if (c == null) {
            showError("cobblemarket.photo.apply_failed")
            playFailSound()
            return
        }
        playButtonClickSound()
        if (!modified) {
            returnToConfirm()
            return
        }
        busy = true
        errorText = null
        val width = c.width
        val height = c.height
        // Pixels and dimensions are read here on the client thread; the worker only touches these
        // values and never the canvas.
        val pixels = c.image.pixelsRGBA
        val aspect = width.toDouble() / height
        // The daemon flag keeps this thread from holding the game process open while it runs.
        Thread({
            val result = runCatching {
                PhotoCompressor.compress(PhotoImageCodec.bufferedFromAbgrPixels(pixels, width, height), aspect)
            }
                .onFailure { CobbleMarketClient.LOGGER.warn("Failed to encode edited photo", it) }
                .getOrNull()
            // Back on the client thread; a null result means encoding failed and the error is
            // shown in the editor.
            mc.execute {
                // 编辑器已关闭或已切走：只释放预览图。
                if (disposed || mc.screen !== this) {
                    result?.second?.close()
                    return@execute
                }
                busy = false
                if (result == null) {
                    showError("cobblemarket.photo.apply_failed")
                    playFailSound()
                } else {
                    openConfirm(result.first, result.second)
                }
            }
        }, "cobblemarket-photo-editor").apply { isDaemon = true }.start()
    }

    /**
     * The preview comes from the canvas's copySource, or from decoding the original bytes if that
     * fails; the confirm screen receives the original bytes either way.
     */
    private fun returnToConfirm() {
        if (busy || disposed) return
        val bytes = originalBytes
        val preview = canvas?.runCatching { copySource() }?.getOrNull()
            ?: PhotoImageCodec.decode(bytes)?.let(PhotoImageCodec::toNativeImage)
        if (preview == null) openConfirmError() else openConfirm(bytes, preview)
    }

    /**
     * Takes ownership of preview: it is closed here on any failure, and on success it goes into
     * the registered texture for PhotoConfirmScreen.
     */
    private fun openConfirm(bytes: ByteArray, preview: NativeImage) {
        val mc = minecraft ?: run {
            preview.close()
            return
        }
        val id = PhotoTextureIds.next("photo_confirm")
        try {
            mc.textureManager.register(id, DynamicTexture(preview))
        } catch (e: Exception) {
            preview.close()
            CobbleMarketClient.LOGGER.warn("Failed to register edited photo preview texture", e)
            openConfirmError()
            return
        }
        // Passes the metadata received by the constructor on unchanged.
        mc.setScreen(PhotoConfirmScreen(id, preview.width, preview.height, bytes, captureLocation, capturedAt, initialName, initialShareLocation, albumEntryId, signatureUuid, signatureName, initialSignatureOn))
    }

    /**
     * Shows the failure in the editor's status line and stays open.
     */
    private fun openConfirmError() {
        showError("cobblemarket.photo.apply_failed")
        playFailSound()
    }

    /**
     * With a player in the world, closing means returning to the confirm screen, and it does
     * nothing while busy; otherwise the default close runs.
     */
    override fun onClose() {
        if (minecraft?.player != null && !disposed) {
            if (busy) return
            returnToConfirm()
        } else super.onClose()
    }

    /**
     * Runs whenever the screen is replaced; after it, disposed makes the encoding callback only
     * close its result.
     */
    override fun removed() {
        super.removed()
        // Restores the cursor if this screen hid it.
        updateBrushCursor(false)
        disposed = true
        drawing = false
        canvas?.close()
        canvas = null
        textureId?.let { runCatching { Minecraft.getInstance().textureManager.release(it) } }
        textureId = null
        texture = null
        runCatching { sourceImage.close() }
        stickers.forEach { sticker -> runCatching { sticker.image.close() } }
        stickers = emptyList()
        ScrollBar.shared.cancel()
        itemIconImage?.let { runCatching { it.close() } }
        itemIconImage = null
        pendingItemIcon = null
        stickerChoice = null
        itemStacksCache.clear()
        // Also releases the SV texture if the picker was open.
        closeColorPicker()
    }

    /**
     * The game keeps running behind the editor.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * The custom color wins over the palette entry.
     */
    private fun activeColor() = customColor ?: PALETTE[colorIndex]

    /**
     * The canvas takes colors packed for NativeImage's ABGR order and fully opaque.
     */
    private fun brushColor() = PhotoImageCodec.packOpaqueAbgr(activeColor())

    /**
     * Diameter 8 gives radius 4, 3 gives 2 because 1.5 rounds up, and 1 gives 1; the minimum is 1.
     */
    private fun brushRadiusPx() = max((customDiameter / 2f).roundToInt(), 1)

    /**
     * The tip target covers the field and the label text to its left.
     */
    private fun hoveringSizeInput(mouseX: Int, mouseY: Int): Boolean {
        if (inRect(sizeFieldRect, mouseX, mouseY)) return true
        val labelY = row1Y + (ROW1_H - font.lineHeight) / 2
        return mouseX >= sizeLabelX && mouseX < sizeLabelX + sizeLabelW &&
            mouseY >= labelY && mouseY < labelY + font.lineHeight
    }

    /**
     * Sticker size follows the canvas height: 720 × 0.18 = 129.6, which rounds to 130; the result
     * is never below 4.
     */
    private fun stickerSizePx(): Int {
        val h = canvas?.height ?: sourceImage.height
        return max(4, (h * stickerRatio).roundToInt())
    }

    /**
     * Maps a screen x to a canvas x: on a 1280-wide canvas, the photo's centre maps to 640. Points
     * outside the photo give values outside the canvas.
     */
    private fun sourceX(mouseX: Double): Float {
        val c = canvas ?: return 0f
        return ((mouseX - photoLeft) / photoW * c.width).toFloat()
    }

    private fun sourceY(mouseY: Double): Float {
        val c = canvas ?: return 0f
        return ((mouseY - photoTop) / photoH * c.height).toFloat()
    }

    /**
     * Half-open bounds: the right and bottom edges count as outside.
     */
    private fun insidePhoto(mouseX: Double, mouseY: Double) = mouseX >= photoLeft && mouseX < photoLeft + photoW && mouseY >= photoTop && mouseY < photoTop + photoH

    private fun inRect(rect: IntArray, mouseX: Double, mouseY: Double) = mouseX >= rect[0] && mouseX < rect[0] + rect[2] && mouseY >= rect[1] && mouseY < rect[1] + rect[3]

    private fun inRect(rect: IntArray, mouseX: Int, mouseY: Int) = inRect(rect, mouseX.toDouble(), mouseY.toDouble())

    private fun insidePhoto(mouseX: Int, mouseY: Int) = insidePhoto(mouseX.toDouble(), mouseY.toDouble())

    /**
     * Without force, uploads wait until 50 ms have passed since the last one; force uploads at
     * once. Either way nothing happens unless dirty is set.
     */
    private fun maybeUpload(force: Boolean) {
        if (!dirty) return
        val now = System.currentTimeMillis()
        if (!force && now - lastUploadAt < UPLOAD_INTERVAL_MS) return
        texture?.upload()
        dirty = false
        lastUploadAt = now
    }

    /**
     * Each call replaces the message and restarts its 3-second timer.
     */
    private fun showError(key: String) {
        errorText = Component.translatable(key)
        errorUntil = System.currentTimeMillis() + ERROR_SHOW_MS
    }

    /**
     * Places the tip 12 px below and right of the mouse, flips it to the other side at the right
     * or bottom edge, and keeps it 4 px inside the screen.
     */
    private fun drawTip(context: GuiGraphics, text: Component, mouseX: Int, mouseY: Int) {
        val pad = 4
        val lines = text.string.split('\n')
        val lineH = font.lineHeight
        // A one-line tip is measured as the styled component, while multi-line tips are measured
        // line by line as plain text.
        val w = (if (lines.size == 1) font.width(text) else lines.maxOf { font.width(it) }) + pad * 2
        val h = lines.size * lineH + pad * 2
        var tx = mouseX + 12
        if (tx + w > width - 4) tx = mouseX - 12 - w
        var ty = mouseY + 12
        if (tx < 4) tx = 4
        if (ty + h > height - 4) ty = mouseY - 12 - h
        if (ty < 4) ty = 4
        context.pose().pushPose()
        // z 400 draws the tip above icons and the cursor icon at z 300.
        context.pose().translate(0.0, 0.0, 400.0)
        context.fill(tx, ty, tx + w, ty + h, 0xF0101010.toInt())
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, tx, ty, w, h, 1, 120)
        if (lines.size == 1) {
            context.drawString(font, text, tx + pad, ty + pad, 0xFFFFFF)
        } else {
            lines.forEachIndexed { i, ln ->
                context.drawString(font, Component.literal(ln), tx + pad, ty + pad + i * lineH, 0xFFFFFF)
            }
        }
        context.pose().popPose()
    }

    /**
     * A file choice stores an index into stickers; an item choice stores the stack, whose icon
     * lives in itemIconImage.
     */
    private sealed interface StickerChoice {
        data class File(val index: Int) : StickerChoice
        data class Item(val stack: ItemStack) : StickerChoice
    }

    /**
     * An entry shown on the favorites tab, in the order built by currentFavorites.
     */
    private sealed interface FavoriteEntry {
        data class File(val stickerIndex: Int) : FavoriteEntry
        data class Item(val stack: ItemStack) : FavoriteEntry
    }

    /**
     * Identifies a favorite by id or stack, so it is independent of where it is drawn.
     */
    private sealed interface FavoriteTarget {
        data class File(val id: net.minecraft.resources.ResourceLocation) : FavoriteTarget
        data class Item(val stack: ItemStack) : FavoriteTarget
    }

    /**
     * Sizes are GUI pixels unless noted; the sticker and picker sizes below are derived from the
     * others.
     */
    companion object {
        private const val DIALOG_SCREEN_MARGIN = 12
        private const val DIALOG_PAD_X = 20
        private const val DIALOG_PAD_TOP = 10
        private const val DIALOG_PAD_BOTTOM = 10
        private const val TITLE_BLOCK_H = 20
        private const val MAX_PHOTO_W = 1024
        private const val TOOLBAR_TOP_PAD = 4
        private const val ROW1_H = 18
        private const val ROW_GAP = 6
        private const val ROW2_H = 16
        private const val TOOLBAR_BOTTOM_PAD = 0
        private const val TOOLBAR_GAP = 8
        private const val TOOL_BTN = 22
        /**
         * Source size of the icon textures; drawing scales them down to the button or icon size.
         */
        private const val TOOL_ICON_TEX = 48
        private val TOOL_ICONS = arrayOf(
            ResourceLocation.fromNamespaceAndPath(
                "cobblemarket",
                "textures/gui/icon/photo_brush.png"
            ), ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photo_eraser.png"), ResourceLocation.fromNamespaceAndPath(
                "cobblemarket",
                "textures/gui/icon/stickers.png"
            )
        )
        /**
         * Tooltip keys for the three tools, in the same order as TOOL_ICONS.
         */
        private val TOOL_KEYS = arrayOf("cobblemarket.photo.brush", "cobblemarket.photo.eraser", "cobblemarket.photo.sticker_tip")
        private val HISTORY_ICONS = arrayOf(
            ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photo_undo.png"),
            ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photo_redo.png")
        )
        private const val TOOL_GAP = 4
        private const val GROUP_GAP = 8
        private const val SWATCH = 16
        private const val SWATCH_GAP = 2
        private const val SIZE_BTN_W = 28
        private const val SIZE_GAP = 4
        private const val SIZE_FIELD_W = 36
        private const val SIZE_FIELD_H = 16
        private const val SIZE_LABEL_GAP = 3
        /**
         * Diameter range shared by the field, the presets and the scroll wheel.
         */
        private const val MIN_BRUSH_DIAMETER = 1
        private const val MAX_BRUSH_DIAMETER = 64
        private const val DEFAULT_BRUSH_DIAMETER = 8
        // 尺寸预设：细 / 中 / 粗，直径像素（滚轮与输入框也可用）。
        private val PRESET_DIAMETERS = intArrayOf(2, 8, 20)
        /**
         * Width of Done and Cancel; historyW in layout is derived from it.
         */
        private const val ACTION_W = 80
        private const val ACTION_H = 16
        // 贴纸选择浮层：标签栏 + 9×5 格内容区。
        private const val STICKER_WIN_W = 258
        /**
         * 181 high includes the 43 px header, the 128 px grid and 10 px of padding; 258 wide is
         * the 238 px inner width plus 10 px padding on each side.
         */
        private const val STICKER_WIN_H = 181
        private const val STICKER_PAD = 10
        private const val STICKER_TAB_H = 24
        /**
         * Tab height and width; STICKER_TAB_H feeds the divider position, STICKER_TAB the tab
         * squares.
         */
        private const val STICKER_TAB = 24
        private const val STICKER_TAB_GAP = 2
        private const val STICKER_ARROW = 18
        private const val STICKER_ARROW_GAP = 4
        private const val STICKER_DIVIDER_GAP = 4
        /**
         * Grid shape of the content area: 9 columns by 5 visible rows of 24 px cells with 2 px
         * gaps.
         */
        private const val STICKER_COLS = 9
        private const val STICKER_CELL = 24
        private const val STICKER_GAP = 2
        private const val STICKER_ROWS = 5
        private const val STICKER_SCROLL_GUTTER = 6
        /**
         * Tabs visible at once; it is also the page size of the arrows.
         */
        private const val STICKER_TABS_VISIBLE = 7
        /**
         * The content starts at 43 px: 10 padding, 24 tab, 4 gap, 1 divider and 4 more below it.
         */
        private const val STICKER_CONTENT_TOP = 43
        private const val FAVORITE_MENU_SIZE = 14
        private const val FAVORITE_BADGE_SIZE = STICKER_CELL / 3
        private val PREV_ARROW_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png")
        private val NEXT_ARROW_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png")
        // 内容网格 9×5 的像素尺寸，以及含滚动条槽的内宽与标签条宽。
        private const val STICKER_GRID_W = STICKER_COLS * STICKER_CELL + (STICKER_COLS - 1) * STICKER_GAP
        /**
         * The grid is 5 × 24 + 4 × 2 = 128 high and 9 × 24 + 8 × 2 = 232 wide; the inner width
         * adds the 6 px gutter for 238, and the strip removes both arrows and gaps for 194.
         */
        private const val STICKER_GRID_H = STICKER_ROWS * STICKER_CELL + (STICKER_ROWS - 1) * STICKER_GAP
        private const val STICKER_INNER_W = STICKER_GRID_W + STICKER_SCROLL_GUTTER
        private const val STICKER_STRIP_W = STICKER_INNER_W - (STICKER_ARROW + STICKER_ARROW_GAP) * 2
        // 内容标签：0 收藏、1 文件贴纸、2+ 物品标签。
        private const val TAB_FAVORITES = 0
        /**
         * Tab 1 is also where the window opens.
         */
        private const val TAB_STICKERS = 1
        /**
         * Clicks on the disabled next arrow needed to unlock the head tab.
         */
        private const val SECRET_CLICKS_TO_UNLOCK = 3
        private val FAVORITES_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/favorites.png")
        // 贴纸缩放：默认占照片高 18%，滚轮上下缩放。
        private const val DEFAULT_STICKER_RATIO = 0.18
        /**
         * Each scroll notch scales the sticker by 10%; the ratio stays within 2% and 90% of the
         * canvas height.
         */
        private const val STICKER_ZOOM_STEP = 1.1
        private const val MIN_STICKER_RATIO = 0.02
        private const val MAX_STICKER_RATIO = 0.9
        // 贴纸旋转步长（度）与读数显示时长。
        private const val STICKER_ROTATE_STEP = 15f
        /**
         * How long the angle or size readout stays visible after a scroll.
         */
        private const val STICKER_READOUT_MS = 1200L

        // 光标图标的物理像素大小与热点位置（占图标边长比例）。
        private const val CURSOR_ICON_PHYSICAL = 32f
        /**
         * Hotspot as a fraction of the icon: about 10% from the left and 90% down, measured in the
         * 48 px source.
         */
        private const val CURSOR_ICON_ANCHOR_X = 5f / 48f
        private const val CURSOR_ICON_ANCHOR_Y = 43f / 48f
        // 笔刷大小按钮上示意线的粗细。
        private val SIZE_LINE_HEIGHTS = intArrayOf(2, 5, 9)
        /**
         * Width of the sample lines on the size buttons; their heights follow SIZE_LINE_HEIGHTS by
         * index.
         */
        private const val SIZE_LINE_W = 14
        private val SIZE_KEYS = arrayOf("cobblemarket.photo.size_thin", "cobblemarket.photo.size_medium", "cobblemarket.photo.size_thick")
        /**
         * Minimum gap between texture uploads during a drag, and how long an error stays visible.
         */
        private const val UPLOAD_INTERVAL_MS = 50L
        private const val ERROR_SHOW_MS = 3000L

        /**
         * Swatch colors as packed RGB without alpha; callers add the opaque alpha when drawing or
         * painting.
         */
        private val PALETTE = intArrayOf(
            0xFFFFFF, 0x1E1E1E, 0x8C8C8C,
            0xFF3B30, 0xFF9500, 0xFFE100,
            0x34C759, 0x00C7BE, 0x0A84FF,
            0xA855F7, 0xFF6FA8, 0x8B5E3C
        )
        /**
         * The fourth palette entry is selected by default.
         */
        private const val DEFAULT_COLOR_INDEX = 3
        // 形状修饰键：按住拖拽生成几何形状。
        private const val SHAPE_LINE = 1      // Shift
        /**
         * Values of shapeMode besides 0; the modifier key noted beside each is checked in
         * currentShapeMode.
         */
        private const val SHAPE_CIRCLE = 2    // Ctrl
        private const val SHAPE_ELLIPSE = 3   // Alt

        // 取色器浮层：SV 方形 + 色相条 + 预览条。
        private const val PICKER_PAD = 10
        /**
         * The SV panel is 110x84 and the hue bar 12 wide and as tall as the panel, giving a picker
         * of 20 + 110 + 10 + 12 = 152 by 20 + 84 + 10 + 12 = 126.
         */
        private const val PICKER_SV_W = 110
        private const val PICKER_SV_H = 84
        private const val PICKER_HUE_W = 12
        private const val PICKER_GAP = 10
        private const val PICKER_PREVIEW_H = 12
        private const val PICKER_W = PICKER_PAD * 2 + PICKER_SV_W + PICKER_GAP + PICKER_HUE_W
        private const val PICKER_H = PICKER_PAD * 2 + PICKER_SV_H + PICKER_GAP + PICKER_PREVIEW_H
        private val MORE_COLORS_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photo_palette.png")
    }
}

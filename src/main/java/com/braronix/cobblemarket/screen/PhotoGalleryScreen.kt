/*
 * Shows gallery photos as a scrolling grid of thumbnails inside a centred dialog, and either opens
 * a preview or passes a photo's bytes to the caller, depending on the mode. init and render reload
 * the entry list and call layout, which derives the column count, visible rows and grid origin
 * from the screen size. drawGrid uses scrollRow to pick the visible slice, and ensureVisibleThumbs
 * decodes and registers textures for that slice a few at a time while releasing those far
 * off-screen. The mouse and key handlers share scrollRow, the delete-arming fields and needsReload
 * with rendering, and a failed read sets needsReload so the next frame refreshes the list. removed
 * releases every texture still held in thumbs.
 */
package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.PhotoFrame
import com.braronix.cobblemarket.client.PhotoGallery
import com.braronix.cobblemarket.client.PhotoImageCodec
import com.braronix.cobblemarket.client.PhotoTextureIds
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Shared photo-gallery browser. Used two ways:
 *  - **Browse / manage** (`pickMode = false`): click a photo to open its preview, right-click twice to delete it.
 *  - **Pick** (`pickMode = true`): click a photo to hand its bytes to [onPick]. Back / Escape
 *    returns to [returnScreen].
 */
class PhotoGalleryScreen(
    private val pickMode: Boolean = false,
    private val returnScreen: Screen? = null,
    private val onPick: ((ByteArray) -> Unit)? = null
) : Screen(Component.literal("")) {

    /**
     * Dialog rectangle in screen pixels, set by layout from the screen size and read by every draw
     * call and hit test.
     */
    private var dialogX = 0
    private var dialogY = 0
    private var dialogW = 0
    private var dialogH = 0

    /**
     * Grid geometry derived in layout. cols and rowsVisible are clamped to at least 1, so the
     * divisions and modulos by cols in totalRows and cellRect never divide by zero.
     */
    private var cols = 4
    private var rowsVisible = 3
    private var gridX = 0
    private var gridY = 0

    /**
     * Index of the first visible grid row. Layout, wheel scrolling, scrollbar input and deletion
     * all keep it within 0..maxScrollRow.
     */
    private var scrollRow = 0
    private var entries: List<PhotoGallery.Entry> = emptyList()
    /**
     * Entry id to registered texture id for the thumbnails that are currently loaded. Each id in
     * thumbs must be released through the texture manager when it is dropped.
     */
    private val thumbs = HashMap<UUID, ResourceLocation>()
    /**
     * Ids whose thumbnail failed to decode or register. They are skipped on later frames instead
     * of being retried, and they show an empty frame with no loading text.
     */
    private val thumbFailed = HashSet<UUID>()

    /**
     * Two-step delete: the first right-click records the entry and a deadline, and a second
     * right-click on the same entry before the deadline deletes it. A deadline of 0 means nothing
     * is armed.
     */
    private var deleteArmedId: UUID? = null
    private var deleteArmedUntil = 0L
    /**
     * Set when a verified read returns null. render reloads the entries at the start of the next
     * frame, so the list is not swapped while drawGrid is still indexing it.
     */
    private var needsReload = false

    override fun isPauseScreen(): Boolean = false

    // Suppress the dark overlay.
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {}

    /**
     * Entries are loaded before layout because layout clamps scrollRow with totalRows, which
     * depends on entries.size.
     */
    override fun init() {
        super.init()
        entries = PhotoGallery.all()
        layout()
    }

    private fun layout() {
        // Example: on a 400-pixel-wide screen, dialogW = min(540, 392) = 392. The coerceAtLeast
        // floors keep the dialog at 80×60 or larger even on tiny screens.
        dialogW = min(DIALOG_W, width - 8).coerceAtLeast(80)
        dialogH = min(DIALOG_H, height - 8).coerceAtLeast(60)
        dialogX = (width - dialogW) / 2
        dialogY = (height - dialogH) / 2

        val innerW = dialogW - PAD * 2
        val innerH = dialogH - TITLE_H - HINT_ROW_H
        // Example at full size: innerW = 540 − 28 = 512, so cols = 518 / 128 = 4. innerH = 280 −
        // 32 − 16 = 232, so rowsVisible = 238 / 75 = 3. gridW = 506 centres at dialogX + 17, and
        // gridH = 219 places gridY at dialogY + 38.
        cols = ((innerW + GAP) / (CELL_W + GAP)).coerceAtLeast(1)
        rowsVisible = ((innerH + GAP) / (CELL_H + GAP)).coerceAtLeast(1)
        val gridW = cols * CELL_W + (cols - 1) * GAP
        gridX = dialogX + (dialogW - gridW) / 2
        val gridH = rowsVisible * CELL_H + (rowsVisible - 1) * GAP
        gridY = dialogY + TITLE_H + (innerH - gridH) / 2
        // A resize can shrink totalRows or grow rowsVisible, so scrollRow is clamped again here.
        scrollRow = scrollRow.coerceIn(0, maxScrollRow())
    }

    /**
     * Ceiling division: 9 entries over 4 columns gives 3 rows, and an empty list gives 0.
     */
    private fun totalRows(): Int = (entries.size + cols - 1) / cols
    /**
     * Example: 3 total rows with 3 visible gives 0, which hides the scrollbar and disables
     * scrolling.
     */
    private fun maxScrollRow(): Int = max(0, totalRows() - rowsVisible)

    /**
     * slot is a position within the visible window, not an index into entries. It returns [x, y,
     * w, h]; with 4 columns, slot 5 is column 1, row 1.
     */
    private fun cellRect(slot: Int): IntArray {
        val col = slot % cols
        val row = slot / cols
        return intArrayOf(gridX + col * (CELL_W + GAP), gridY + row * (CELL_H + GAP), CELL_W, CELL_H)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The reload runs first so that layout and every draw below see the refreshed list.
        if (needsReload) {
            needsReload = false
            entries = PhotoGallery.all()
            layout()
        }
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)
        val dividerY = dialogY + TITLE_DIVIDER_Y
        context.fill(dialogX + PAD, dividerY, dialogX + dialogW - PAD, dividerY + 1, 0xFF888888.toInt())

        context.drawCenteredString(
            font,
            Component.translatable(if (pickMode) "cobblemarket.teleport.pick_photo_title" else "cobblemarket.photo.gallery_title").withStyle(ChatFormatting.GOLD),
            dialogX + dialogW / 2, dialogY + 10, 0xFFFFFF
        )
        context.drawString(font, Component.translatable("cobblemarket.photo.gallery_count", entries.size),
            dialogX + PAD + 20, dialogY + 10, 0xAAAAAA)
        drawInfoButton(context, mouseX, mouseY)
        drawBackButton(context, mouseX, mouseY)

        // With no entries, the grid, scrollbar and hint row are all skipped.
        if (entries.isEmpty()) {
            context.drawCenteredString(font, Component.translatable("cobblemarket.photo.gallery_empty"),
                dialogX + dialogW / 2, gridY + 40, 0xAAAAAA)
            return
        }

        drawGrid(context, mouseX, mouseY)

        // Expiry needs no timer because the deadline is compared with the clock every frame. Pick
        // mode never shows the delete warning.
        val armed = !pickMode && deleteArmedId != null && System.currentTimeMillis() < deleteArmedUntil
        val hint = if (armed) {
            Component.translatable("cobblemarket.photo.delete_confirm").withStyle(ChatFormatting.RED)
        } else {
            Component.translatable(if (pickMode) "cobblemarket.teleport.pick_photo_hint" else "cobblemarket.photo.gallery_hint")
        }
        context.drawCenteredString(font, hint, dialogX + dialogW / 2, dialogY + dialogH - HINT_ROW_H + 3,
            if (armed) 0xFFFFFF else 0xAAAAAA)
    }

    // ----- title-bar buttons ---------------------------------------------

    private fun infoButtonRect(): IntArray =
        intArrayOf(dialogX + PAD, dialogY + 6, 16, 16)

    private fun drawInfoButton(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rect = infoButtonRect()
        val hovered = inRect(rect, mouseX, mouseY)
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered) 1 else 0, 120)
        // The 48-pixel icon texture is drawn into a 12-pixel square (the 16-pixel button minus 4):
        // a scale of 0.25, offset by 2 pixels on each axis.
        val size = rect[2] - 4
        val scale = size / INFO_TEX.toFloat()
        context.pose().pushPose()
        context.pose().translate((rect[0] + (rect[2] - size) / 2).toDouble(), (rect[1] + (rect[3] - size) / 2).toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        context.blit(INFO_ICON, 0, 0, 0f, 0f, INFO_TEX, INFO_TEX, INFO_TEX, INFO_TEX)
        context.pose().popPose()
        if (hovered) {
            drawTip(
                context,
                Component.translatable("cobblemarket.photo.gallery_folder_path", "config/cobblemarket/gallery"),
                mouseX, mouseY
            )
        }
    }

    private fun backButtonRect(): IntArray {
        val w = BACK_W
        val h = BACK_H
        val x = dialogX + dialogW - PAD - w
        val y = dialogY + 6
        return intArrayOf(x, y, w, h)
    }

    private fun drawBackButton(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rect = backButtonRect()
        val hovered = inRect(rect, mouseX, mouseY)
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered) 1 else 0, 120)
        // The 12-pixel icon is centred in the 50×16 button, which gives offsets of 19 and 2 and a
        // scale of 0.25 from the 48-pixel texture.
        val size = BACK_ICON_SIZE
        val scale = size / BACK_TEX.toFloat()
        context.pose().pushPose()
        context.pose().translate((rect[0] + (rect[2] - size) / 2).toDouble(), (rect[1] + (rect[3] - size) / 2).toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        context.blit(BACK_ICON, 0, 0, 0f, 0f, BACK_TEX, BACK_TEX, BACK_TEX, BACK_TEX)
        context.pose().popPose()
        if (hovered) {
            drawTip(context, Component.translatable("cobblemarket.gui.back"), mouseX, mouseY)
        }
    }

    /** Tooltip box next to the cursor, kept inside the screen edges. */
    private fun drawTip(context: GuiGraphics, text: Component, mouseX: Int, mouseY: Int) {
        // The tip flips to the left of or above the cursor when it would pass within 4 pixels of
        // the right or bottom edge, then clamps to 4. Example: width 400, mouseX 380, tip width 60
        // gives 392 + 60 > 396, so x = 308. The z translate of 400 lifts the tip above the grid.
        val padding = 4
        val w = font.width(text) + padding * 2
        val h = font.lineHeight + padding * 2
        var x = mouseX + 12
        if (x + w > width - 4) x = mouseX - 12 - w
        if (x < 4) x = 4
        var y = mouseY + 12
        if (y + h > height - 4) y = mouseY - 12 - h
        if (y < 4) y = 4
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 400.0)
        context.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 120)
        context.drawString(font, text, x + padding, y + padding, 0xFFFFFF)
        context.pose().popPose()
    }

    // ----- grid -----------------------------------------------------------

    private fun drawGrid(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Thumbnails are loaded before drawing so that textures which become ready this frame
        // appear at once.
        ensureVisibleThumbs()
        val first = scrollRow * cols
        val slots = cols * rowsVisible
        val armed = deleteArmedId != null && System.currentTimeMillis() < deleteArmedUntil

        // The hovered cell is found first and drawn last, so its enlarged frame overlaps its
        // neighbours instead of being covered by them.
        var hovered = -1
        for (i in 0 until slots) {
            if (first + i >= entries.size) break
            if (inRect(cellRect(i), mouseX, mouseY)) { hovered = i; break }
        }
        for (i in 0 until slots) {
            val idx = first + i
            if (idx >= entries.size) break
            if (i != hovered) drawCell(context, entries[idx], i, false, armed)
        }
        if (hovered >= 0) {
            val idx = first + hovered
            if (idx < entries.size) drawCell(context, entries[idx], hovered, true, armed)
        }

        // The track sits 4 pixels right of the last column, and its height of rowsVisible × 75 − 6
        // matches gridH.
        if (maxScrollRow() > 0) {
            ScrollBar.shared.draw(
                context,
                gridX + cols * (CELL_W + GAP) - GAP + 4,
                gridY,
                rowsVisible * (CELL_H + GAP) - GAP,
                totalRows(),
                rowsVisible,
                scrollRow
            )
        }
    }

    private fun drawCell(context: GuiGraphics, entry: PhotoGallery.Entry, slot: Int, hovered: Boolean, armed: Boolean) {
        val cell = cellRect(slot)
        // Hovered cells grow by round(122 × 0.08) / 2 = 5 pixels per side, so frameW = 132 and
        // frameH = round(74.25) = 74. An unhovered cell is 122 wide and 69 high, which equals
        // CELL_H. For the hovered cell, y shifts by (69 − 74) / 2 = −2.
        val grow = if (hovered) (CELL_W * (HOVER_SCALE - 1f)).roundToInt() / 2 else 0
        val frameW = CELL_W + grow * 2
        val frameH = (frameW * 360f / 640).roundToInt()
        val x = cell[0] - grow
        val y = cell[1] + (CELL_H - frameH) / 2
        // Only the entry that is armed for deletion gets the red outline.
        if (armed && deleteArmedId == entry.id) context.renderOutline(x - 1, y - 1, frameW + 2, frameH + 2, 0xFFFF5555.toInt())

        val tex = thumbs[entry.id]
        if (tex != null) {
            PhotoFrame.draw(context, x.toFloat(), y.toFloat(), frameW.toFloat(), tex, THUMB_W, THUMB_H)
        } else {
            PhotoFrame.draw(context, x.toFloat(), y.toFloat(), frameW.toFloat(), null, 0, 0)
            // Loading text shows until the thumbnail either registers or lands in thumbFailed.
            if (entry.id !in thumbFailed) {
                context.drawCenteredString(font, Component.translatable("cobblemarket.gui.loading"),
                    x + frameW / 2, y + (frameH - 8) / 2, 0xAAAAAA)
            }
        }

        // The badge is placed on a 640-wide reference frame scaled to frameW, with its right edge
        // at 616 and its top at 24. For frameW 122 the scale is about 0.19, so fx ≈ x + 117 − 8.
        if (entry.imported) {
            val badge = FAVORITE_BADGE_SIZE
            val scale = frameW / 640f
            val fx = x + 616 * scale - badge
            val fy = y + 24 * scale
            context.pose().pushPose()
            context.pose().translate(fx.toDouble(), fy.toDouble(), 0.0)
            val s = badge / FAVORITES_ICON_TEX.toFloat()
            context.pose().scale(s, s, 1f)
            context.blit(FAVORITES_ICON, 0, 0, 0f, 0f, FAVORITES_ICON_TEX, FAVORITES_ICON_TEX, FAVORITES_ICON_TEX, FAVORITES_ICON_TEX)
            context.pose().popPose()
        }
    }

    // ----- textures -------------------------------------------------------

    private fun ensureVisibleThumbs() {
        val client = minecraft ?: return
        // The kept range spans one row above and one row below the visible rows. Example:
        // scrollRow 2, 4 columns, 3 rows keeps indices 4 until min(size, 24). Thumbnails outside
        // it are released, so texture memory stays bounded while scrolling.
        val keepStart = ((scrollRow - 1) * cols).coerceAtLeast(0)
        val keepEnd = min(entries.size, (scrollRow + rowsVisible + 1) * cols)
        val keepIds = HashSet<UUID>(keepEnd - keepStart).apply { for (i in keepStart until keepEnd) add(entries[i].id) }

        val releaseIds = thumbs.keys.filter { it !in keepIds }
        for (id in releaseIds) thumbs.remove(id)?.let { runCatching { client.textureManager.release(it) } }

        // At most two thumbnails are decoded per frame.
        var budget = 2
        val first = scrollRow * cols
        val last = min(entries.size, first + cols * rowsVisible)
        for (i in first until last) {
            val entry = entries[i]
            if (entry.id in thumbs || entry.id in thumbFailed) continue
            if (budget-- <= 0) return
            val bytes = PhotoGallery.readVerified(entry)
            // A null read means the gallery changed, so the entry is not marked failed; the next
            // frame reloads the list instead.
            if (bytes == null) { needsReload = true; continue }
            val buffered = PhotoImageCodec.decodeThumbnail(bytes, THUMB_W, THUMB_H)
            if (buffered == null) { thumbFailed += entry.id; continue }
            val image = PhotoImageCodec.toNativeImage(buffered)
            val id = PhotoTextureIds.next("photo_thumb")
            val dynamic = DynamicTexture(image)
            // If registration fails, the texture is closed to free its native image, and the entry
            // is marked failed so it is not retried.
            val registered = runCatching { client.textureManager.register(id, dynamic) }
            if (registered.isFailure) {
                runCatching { dynamic.close() }
                thumbFailed += entry.id
                continue
            }
            // Only registered textures are stored, so every id that removed and the release pass
            // see is one the texture manager holds.
            thumbs[entry.id] = id
        }
    }

    // ----- actions --------------------------------------------------------

    /** Hand the photo's verified bytes to [onPick]. */
    private fun pickEntry(entry: PhotoGallery.Entry) {
        // A null callback is reported like an unreadable photo, which also sets needsReload. The
        // click sound plays before the callback runs.
        val bytes = PhotoGallery.readVerified(entry)
        if (bytes == null) { reportInvalid(); return }
        val cb = onPick
        if (cb == null) { reportInvalid(); return }
        playButtonClickSound()
        cb(bytes)
    }

    /** Open the preview screen for [entry]. */
    private fun openEntry(entry: PhotoGallery.Entry) {
        // Unlike a thumbnail, the preview uses a full decode and a fresh texture id on every open.
        // Coordinates are passed only when entry.hasCoords is set.
        val client = minecraft ?: return
        val bytes = PhotoGallery.readVerified(entry)
        if (bytes == null) { reportInvalid(); return }
        val decoded = PhotoImageCodec.decode(bytes)
        if (decoded == null) {
            chat("cobblemarket.photo.load_failed", false)
            playFailSound()
            return
        }
        val image: NativeImage = PhotoImageCodec.toNativeImage(decoded)
        val id = PhotoTextureIds.next("photo_confirm")
        val dynamic = DynamicTexture(image)
        val registered = runCatching { client.textureManager.register(id, dynamic) }
        if (registered.isFailure) {
            runCatching { dynamic.close() }
            chat("cobblemarket.photo.load_failed", false)
            playFailSound()
            return
        }
        playButtonClickSound()
        client.setScreen(PhotoConfirmScreen(id, image.width, image.height, bytes,
            if (entry.hasCoords) Triple(entry.x, entry.y, entry.z) else null, entry.capturedAt, entry.name,
            entry.shareLocation,
            entry.id, entry.signatureUuid, entry.signatureName, entry.signatureOn))
    }

    /**
     * Shared failure path: a chat message, the fail sound, and a reload of the list on the next
     * frame.
     */
    private fun reportInvalid() {
        chat("cobblemarket.photo.expired", false)
        playFailSound()
        needsReload = true
    }

    /**
     * Both the success and failure paths disarm. After a successful delete, entries are reloaded
     * directly and scrollRow is re-clamped. The deleted entry's thumbnail is released by the next
     * ensureVisibleThumbs, because its id is no longer in keepIds.
     */
    private fun deleteStep(entry: PhotoGallery.Entry) {
        val now = System.currentTimeMillis()
        if (deleteArmedId == entry.id && now <= deleteArmedUntil) {
            deleteArmedId = null
            deleteArmedUntil = 0L
            if (PhotoGallery.delete(entry)) {
                chat("cobblemarket.photo.deleted", true)
                playButtonClickSound()
                entries = PhotoGallery.all()
                scrollRow = scrollRow.coerceIn(0, maxScrollRow())
            } else {
                chat("cobblemarket.photo.delete_failed", false)
                playFailSound()
            }
            return
        }
        // A right-click on a different entry, or after the deadline, re-arms for this entry with a
        // fresh 3-second window.
        deleteArmedId = entry.id
        deleteArmedUntil = now + DELETE_ARM_MS
        playButtonClickSound()
    }

    /**
     * Green marks success and red marks failure; the message goes to the player's chat, not the
     * action bar.
     */
    private fun chat(key: String, success: Boolean) {
        minecraft?.player?.displayClientMessage(
            Component.translatable(key).withStyle(if (success) ChatFormatting.GREEN else ChatFormatting.RED), false)
    }

    private fun goBack() {
        // In pick mode with a return screen, control goes back to that screen; every other case
        // opens the quick showcase.
        if (pickMode && returnScreen != null) {
            minecraft?.setScreen(returnScreen)
        } else {
            returnToQuickShowcase()
        }
    }

    private fun returnToQuickShowcase() {
        val client = minecraft ?: return
        val showcase = QuickShowcaseScreen(true)
        client.setScreen(showcase)
        // The showcase opened here is asked to close at once when press-once mode is off and the
        // showcase key is not being held.
        if (!ClientConfig.quickShowcasePressOnce && !CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            showcase.requestClose()
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Buttons other than left and right are consumed without action.
        if (button != 0 && button != 1) return true
        if (inRect(infoButtonRect(), mouseX, mouseY)) {
            if (button == 0) {
                playButtonClickSound()
                PhotoGallery.openFolder()
            }
            // A right-click on the info button is consumed without opening the folder.
            return true
        }
        if (button == 0 && inRect(backButtonRect(), mouseX, mouseY)) {
            playButtonClickSound()
            goBack()
            return true
        }
        val first = scrollRow * cols
        val slots = cols * rowsVisible
        for (i in 0 until slots) {
            val idx = first + i
            if (idx >= entries.size) break
            if (inRect(cellRect(i), mouseX, mouseY)) {
                val entry = entries[idx]
                if (button == 0) {
                    if (pickMode) pickEntry(entry) else openEntry(entry)
                } else if (!pickMode) {
                    deleteStep(entry)
                }
                return true
            }
        }
        // A click that misses every cell disarms any pending delete, whichever button was pressed.
        deleteArmedId = null
        deleteArmedUntil = 0L
        // Right-clicks outside the cells stop here and never reach the scrollbar.
        if (button == 1) {
            return true
        }
        if (maxScrollRow() > 0) {
            ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollRow)?.let {
                scrollRow = it
                return true
            }
        }
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Outside the dialog this returns false, so other handlers may take the event. Each wheel
        // step moves one row, and upward (positive) amounts decrease scrollRow. toInt truncates
        // fractional amounts, so 0.5 does not scroll.
        if (!inRect(dialogX, dialogY, dialogW, dialogH, mouseX, mouseY)) return false
        if (maxScrollRow() <= 0) return true
        scrollRow = (scrollRow - verticalAmount.toInt()).coerceIn(0, maxScrollRow())
        return true
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // A drag is routed to the scrollbar only while scrolling is possible. A null result falls
        // through to the default handling.
        if (maxScrollRow() > 0) {
            ScrollBar.shared.mouseDragged(mouseY, scrollRow)?.let {
                scrollRow = it
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The scrollbar gets the release first so that it can end its drag.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Escape plays the close sound and routes through goBack instead of the default close, so
        // pick mode returns to its caller.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            CloseAnimation.playCloseSound()
            goBack()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun removed() {
        super.removed()
        // Every texture still registered is released, so none outlive the screen. ScrollBar.shared
        // is cancelled so that no drag state carries over to the next user of the shared bar.
        for (textureId in thumbs.values) runCatching { Minecraft.getInstance().textureManager.release(textureId) }
        thumbs.clear()
        ScrollBar.shared.cancel()
    }

    /**
     * Rectangles are half-open: the left and top edges hit, and the right and bottom edges do not.
     */
    private fun inRect(rect: IntArray, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= rect[0] && mouseX < rect[0] + rect[2] && mouseY >= rect[1] && mouseY < rect[1] + rect[3]

    private fun inRect(rect: IntArray, mouseX: Int, mouseY: Int): Boolean =
        mouseX >= rect[0] && mouseX < rect[0] + rect[2] && mouseY >= rect[1] && mouseY < rect[1] + rect[3]

    private fun inRect(x: Int, y: Int, w: Int, h: Int, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h

    /**
     * Cells are 122×69, close to the 640:360 aspect used for frame heights. Thumbnails decode at
     * 244×129, and DELETE_ARM_MS gives a 3-second window to confirm a delete.
     */
    companion object {
        private const val DIALOG_W = 540
        private const val DIALOG_H = 280
        private const val PAD = 14
        private const val TITLE_H = 32
        private const val TITLE_DIVIDER_Y = 24
        private const val HINT_ROW_H = 16
        private const val GAP = 6
        private const val CELL_W = 122
        private const val CELL_H = 69
        private const val THUMB_W = 244
        private const val THUMB_H = 129
        private val FAVORITES_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/favorites.png")
        private const val FAVORITES_ICON_TEX = 48
        private const val FAVORITE_BADGE_SIZE = 8
        private const val DELETE_ARM_MS = 3000L
        private const val HOVER_SCALE = 1.08f
        private val INFO_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/info.png")
        private const val INFO_TEX = 48
        private const val BACK_W = 50
        private const val BACK_H = 16
        private const val BACK_ICON_SIZE = 12
        private const val BACK_TEX = 48
        private val BACK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png")
    }
}

/*
 * Shows a non-pausing overlay where three large share buttons (Pokémon, ID card, held item) drop
 * in from above, with eight quick-command slots, optional photo, gallery and teleport buttons and,
 * for permitted players, a list of online players sliding in from the right. All motion is
 * computed from wall-clock timestamps on each render rather than from ticks: animStart drives
 * drop-in and panel slide, and closeStart drives the slide-out. Input goes first to whichever
 * modal dialog is open (mark reason or quick-command binding), then to the side buttons, quick
 * slots and player panel, and last to the widgets. Closing has two steps: requestClose starts the
 * slide-out, and render removes the screen once CLOSE_MS has passed. Server replies arrive through
 * onPeekTargets, which refreshes the list and settles pending mark requests, and onMarketResult,
 * which reports a share outcome and closes.
 */
package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.IconAnimMode
import com.braronix.cobblemarket.client.IdCardBackgroundTexture
import com.braronix.cobblemarket.client.LoadState
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.PeekHud
import com.braronix.cobblemarket.client.PhotoCapture
import com.braronix.cobblemarket.client.PhotoGalleryUi
import com.braronix.cobblemarket.client.PlayTimeText
import com.braronix.cobblemarket.client.PlayerSkinCache
import com.braronix.cobblemarket.client.QuickCommandBind
import com.braronix.cobblemarket.client.TeleportUi
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.drawMarkCountBadge
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.network.ClearPeekMarkPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PeekTargetEntry
import com.braronix.cobblemarket.network.PeekTargetsPayload
import com.braronix.cobblemarket.network.RequestPeekTargetsPayload
import com.braronix.cobblemarket.network.SetPeekMarkPayload
import com.braronix.cobblemarket.network.SharePayload
import com.braronix.cobblemarket.network.StartPeekPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.DimensionText
import com.braronix.cobblemarket.util.TextUtil

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11

/**
 * Quick-share screen. Three large buttons drop in from the top of the screen;
 * clicking one sends a [SharePayload] to the server and slides the screen out upward.
 * Players with the overview permission also get a side panel of online players.
 */
class QuickShowcaseScreen(private val instantDrop: Boolean = false) : Screen(Component.literal("")) {

    /**
     * Share choices, one per large button; doShowcase turns each into a SharePayload whose first
     * argument is "pokemon", "idcard" or "item".
     */
    enum class Kind { POKEMON, IDCARD, ITEM }

    /**
     * Start time for both the drop-in and the panel slide. init moves it back when instantDrop is
     * set, so both animations begin already complete.
     */
    private var animStart = System.currentTimeMillis()

    /**
     * Once true, clicks are swallowed, hit tests return nothing and render runs the slide-out
     * instead of the normal layout.
     */
    private var closing = false
    private var closeStart = 0L
    /**
     * Drop offset at the moment of closing. The slide-out starts from here, so a close during the
     * drop-in continues from the current position instead of jumping.
     */
    private var closeFromOffset = 0
    /**
     * Makes sure the removal of the screen is scheduled once, even though render keeps running
     * every frame after the slide-out ends.
     */
    private var closeQueued = false
    /**
     * Recomputed on every normal render from the unlifted button rectangles, and only after the
     * drop has finished. finishAndClose reads it to share whichever choice is under the mouse.
     */
    var hoveredKind: Kind? = null
        private set
    private var pokemonBtn: NineSliceButton? = null
    private var idCardBtn: NineSliceButton? = null
    private var itemBtn: NineSliceButton? = null

    /**
     * Top of the first button row and of the player panel; init centres a PANEL_H-tall block
     * vertically.
     */
    private var baseY = 0

    /**
     * Replaced as a whole by each onPeekTargets call. peekTargetScroll is the index of the first
     * visible row.
     */
    private var peekTargets = emptyList<PeekTargetEntry>()
    private val peekTargetsLoadState = LoadState()
    private var peekTargetScroll = 0
    private val peekTargetScrollBar = ScrollBar()

    /**
     * The player whose row shows the mark button instead of the avatar. Right-clicking a row
     * toggles it, and it is cleared when the player leaves the list or the mark dialog closes.
     */
    private var markModeUuid: UUID? = null

    /**
     * Target uuid, the marked state the request asked for, and the time in ms after which the
     * request is given up. Set when a set-mark or clear-mark request is sent; cleared when a
     * targets payload shows the wanted state or when the expiry time passes.
     */
    private var pendingMarkResult: Triple<UUID, Boolean, Long>? = null

    /**
     * Non-null while the mark-reason dialog is open. Render, key and click handling all check it
     * first and give the dialog exclusive input.
     */
    private var markPromptTarget: PeekTargetEntry? = null
    private var markReasonField: EditBox? = null
    private val peekMarkIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/peek_mark.png")

    /**
     * Formats mark times in the local time zone, for example 2 pm on the 3rd of March as "…-03-03
     * 14:00".
     */
    private val markTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

    /**
     * tick sends a new targets request once TARGETS_REFRESH_MS have passed since this time.
     */
    private var lastTargetsRequestAt = 0L

    /**
     * Panel x captured by requestClose; the slide-out moves the panel from here to just past the
     * right edge.
     */
    private var closeFromPanelX = 0

    /**
     * Non-null (0 to 7) while the quick-command binding dialog is open for that slot.
     */
    private var quickBindSlot: Int? = null
    private var quickBindNameField: EditBox? = null
    private var quickBindCommandField: EditBox? = null
    private val quickCommandAddIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/quick_command_add.png")

    private val cameraIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/camera.png")
    private val galleryIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photos.png")
    private val teleportIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/teleport.png")

    /**
     * The preview is rebuilt only when the selected party member's uuid changes. cryAt is the time
     * at which to play its cry, and 0 means no cry is pending.
     */
    private var cachedUuid: UUID? = null
    private var cachedRenderable: RenderablePokemon? = null
    private val pokemonState = PreviewStateHolder()
    private var cryAt = 0L

    /**
     * The game keeps running behind the overlay.
     */
    override fun isPauseScreen(): Boolean = false

    override fun init() {
        super.init()

        // Backdating by 540 ms puts the clock well past DROP_MS and PANEL_SLIDE_MS (220 ms each),
        // so everything opens already in place.
        if (instantDrop) animStart = System.currentTimeMillis() - 540L
        IdCardBackgroundTexture.requestRefresh()

        // Asks for the list at once instead of waiting for tick. Stamping the time first keeps
        // tick from sending a second request right away.
        if (canSeePeekPanel()) {
            lastTargetsRequestAt = System.currentTimeMillis()
            RequestPeekTargetsPayload().sendToServer()
        }

        // For example, a height of 480 gives (480 - 280) / 2 = 100.
        baseY = (height - PANEL_H) / 2
        // The Pokémon and item buttons sit 12 px either side of centre. With a width of 854: leftX
        // = 427 - 128 - 12 = 287 and rightX = 439.
        val leftX = width / 2 - BTN - 12
        val rightX = width / 2 + 12

        // First row (drops from the top).
        pokemonBtn = addRenderableWidget(NineSliceButton(
            leftX, baseY, BTN, BTN, Component.literal(""), Button.OnPress { doShowcase(Kind.POKEMON) },
            texture = DIALOG_BACKGROUND_TEXTURE, alpha = 40,
        ))
        // Buttons carry no text; render draws their contents on top after super.render.
        itemBtn = addRenderableWidget(NineSliceButton(
            rightX, baseY, BTN, BTN, Component.literal(""), Button.OnPress { doShowcase(Kind.ITEM) },
            texture = DIALOG_BACKGROUND_TEXTURE, alpha = 40,
        ))

        // The ID card button is centred below the pair, one GAP under the first row.
        idCardBtn = addRenderableWidget(NineSliceButton(
            width / 2 - BTN / 2, baseY + BTN + GAP, BTN, BTN, Component.literal(""), Button.OnPress { doShowcase(Kind.IDCARD) },
            texture = DIALOG_BACKGROUND_TEXTURE, alpha = 40,
        ))

        // A resize rebuilds the widgets, so an open dialog is opened again with its typed text.
        quickBindSlot?.let { slot ->
            val name = quickBindNameField?.value
            val cmd = quickBindCommandField?.value
            // Cleared first because openQuickBind returns early while a slot is set. The typed
            // values were read above, before openQuickBind replaced the field references.
            quickBindSlot = null
            openQuickBind(slot)
            name?.let { quickBindNameField?.value = it }
            cmd?.let { quickBindCommandField?.value = it }
        }
        // openMarkPrompt has no early return, so it can be called again directly. It recreates the
        // reason field at the new size, and the saved text is put back.
        markPromptTarget?.let { entry ->
            val reason = markReasonField?.value
            openMarkPrompt(entry)
            reason?.let { markReasonField?.value = it }
        }
    }

    /**
     * Draws nothing, so the view behind the overlay is not covered or dimmed.
     */
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {

    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        IconRegistry.beginFrame(mouseX, mouseY)

        // An open dialog replaces the whole scene for the frame. Its own render call dims the
        // screen, and the share buttons are hidden while it is open.
        if (markPromptTarget != null) {
            renderMarkPrompt(graphics, mouseX, mouseY, partialTick)
            return
        }

        if (quickBindSlot != null) {
            renderQuickBindPrompt(graphics, mouseX, mouseY, partialTick)
            return
        }

        // raw is slide-out progress from 0 to 1. At 1 the removal is deferred through
        // minecraft.tell, and it only happens if this screen is still current, so a screen opened
        // by a button handler in the meantime is left alone.
        if (closing) {
            val raw = ((System.currentTimeMillis() - closeStart) / CLOSE_MS.toFloat()).coerceIn(0f, 1f)
            if (raw >= 1f) {
                if (!closeQueued) {
                    closeQueued = true
                    minecraft?.tell { if (minecraft?.screen === this) minecraft?.setScreen(null) }
                }
                return
            }
            // k = raw² eases in (slow, then fast). dropUp moves the whole block above the top
            // edge. With baseY 100 it is -388, which puts the ID card button's bottom at 100 + 152
            // - 388 + 128 = -8.
            val k = raw * raw
            val dropUp = -(baseY + BTN + GAP + BTN + 8)
            // Interpolates from the captured offset to dropUp. For example, starting from 0 at raw
            // 0.5 gives k 0.25 and an offset of -97.
            val offY = (closeFromOffset + (dropUp - closeFromOffset) * k).toInt()
            val pkY = baseY + offY
            val itY = baseY + offY
            val cdY = baseY + BTN + GAP + offY
            pokemonBtn?.setY(pkY)
            idCardBtn?.setY(cdY)
            itemBtn?.setY(itY)
            // Draws the widget backgrounds at their new Y positions; each button's content is
            // drawn afterwards so it appears on top.
            super.render(graphics, mouseX, mouseY, partialTick)
            drawPokemonContent(graphics, width / 2 - BTN - 12, pkY, partialTick)
            drawIdCardContent(graphics, width / 2 - BTN / 2, cdY)
            drawItemContent(graphics, width / 2 + 12, itY)
            // Passing false turns off hover lifting while sliding out.
            drawQuickCommandButtons(graphics, mouseX, mouseY, baseY + BTN + GAP + offY, false)
            if (MarketStateCache.photoCaptureEnabled) {
                drawCameraButton(graphics, mouseX, mouseY, baseY + BTN + GAP + offY, false)
                drawGalleryButton(graphics, mouseX, mouseY, baseY + BTN + GAP + offY, false)
            }
            if (MarketStateCache.teleportEnabled) {
                drawTeleportButton(graphics, mouseX, mouseY, baseY + BTN + GAP + offY, false)
            }
            if (canSeePeekPanel()) {
                // Uses the same k, moving from the captured x to width + 8, which is fully off the
                // right edge.
                val px = (closeFromPanelX + ((width + 8).toFloat() - closeFromPanelX.toFloat()) * k).toInt()
                renderPeekPanel(graphics, px, mouseX, mouseY, interactive = false)
            }
            return
        }

        // offsetY is negative while dropping and 0 afterwards. Buttons stay inactive until the
        // drop ends, so clicks during the drop do nothing.
        val offsetY = dropOffsetY()
        val finished = dropFinished()
        val hitNow = if (finished) hoveredAt(mouseX, mouseY, offsetY) else null
        hoveredKind = hitNow
        pokemonBtn?.active = finished
        idCardBtn?.active = finished
        itemBtn?.active = finished

        // Lift the hovered button 10px toward the top of the screen.
        val liftOffset = 10
        // Uses the lifted Y for both the widget and its content, so they move together.
        val pkY = baseY + offsetY - if (hitNow == Kind.POKEMON) liftOffset else 0
        val itY = baseY + offsetY - if (hitNow == Kind.ITEM) liftOffset else 0
        val cdY = baseY + BTN + GAP + offsetY - if (hitNow == Kind.IDCARD) liftOffset else 0
        pokemonBtn?.setY(pkY)
        idCardBtn?.setY(cdY)
        itemBtn?.setY(itY)

        super.render(graphics, mouseX, mouseY, partialTick)

        drawPokemonContent(graphics, width / 2 - BTN - 12, pkY, partialTick)
        drawIdCardContent(graphics, width / 2 - BTN / 2, cdY)
        drawItemContent(graphics, width / 2 + 12, itY)

        // The quick slots are laid out relative to the top of the second row, the same Y the ID
        // card button uses.
        drawQuickCommandButtons(graphics, mouseX, mouseY, baseY + BTN + GAP + offsetY, finished)

        if (MarketStateCache.photoCaptureEnabled) {
            drawCameraButton(graphics, mouseX, mouseY, baseY + BTN + GAP + offsetY, finished)
            drawGalleryButton(graphics, mouseX, mouseY, baseY + BTN + GAP + offsetY, finished)
        }
        if (MarketStateCache.teleportEnabled) {
            drawTeleportButton(graphics, mouseX, mouseY, baseY + BTN + GAP + offsetY, finished)
        }

        // The panel is drawn while its slide is still running but only reacts to the mouse once it
        // has reached its target.
        if (canSeePeekPanel()) {
            renderPeekPanel(graphics, peekPanelSlideX(), mouseX, mouseY, interactive = peekPanelSlideFinished())
        }

        // After the slide, peekPanelSlideX equals the target x, so this hit test lines up with the
        // rows as drawn.
        if (canSeePeekPanel() && peekPanelSlideFinished()) {
            val hovered = peekTargetAt(peekPanelSlideX(), mouseX.toDouble(), mouseY.toDouble())
            if (hovered != null) drawDimensionTooltip(graphics, hovered, mouseX, mouseY)
        }

        // Tooltips appear only after the drop. The teleport tooltip prefers the left side because
        // that button sits left of the Pokémon button.
        if (finished) {
            quickSlotAt(mouseX.toDouble(), mouseY.toDouble())?.let { drawQuickCommandTooltip(graphics, it, mouseX, mouseY) }

            if (cameraButtonAt(mouseX.toDouble(), mouseY.toDouble())) {
                drawPhotoTooltip(graphics, mouseX, mouseY, "cobblemarket.photo.camera_tip", preferRight = true)
            }
            if (galleryButtonAt(mouseX.toDouble(), mouseY.toDouble())) {
                drawPhotoTooltip(graphics, mouseX, mouseY, "cobblemarket.photo.gallery_tip", preferRight = true)
            }
            if (teleportButtonAt(mouseX.toDouble(), mouseY.toDouble())) {
                drawPhotoTooltip(graphics, mouseX, mouseY, "cobblemarket.teleport.button_tip", preferRight = false)
            }
        }
    }

    /**
     * Scales the ID card background so its width fills CONTENT (112 px) and centres it in the
     * button. Without an entry it falls back to the built-in 1280×940 texture: scale = 112/1280 =
     * 0.0875, height about 82.3, so the top is inset by about 22.9 px.
     */
    private fun drawIdCardContent(graphics: GuiGraphics, leftX: Int, topY: Int) {
        val entry = IdCardBackgroundTexture.get()
        val tex = entry?.id ?: IdCardBackgroundTexture.BUILTIN_TEX
        val w = entry?.width ?: 1280
        val h = entry?.height ?: 940
        val contentPx = CONTENT

        val scale = contentPx.toFloat() / w
        val drawW = w * scale
        val drawH = h * scale
        val originX = leftX + (BTN - drawW) / 2f
        val originY = topY + (BTN - drawH) / 2f

        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(originX, originY, 0f)
        pose.scale(scale, scale, 1f)

        // Blits at the texture's full size; the pose scale shrinks it.
        graphics.blit(tex, 0, 0, 0f, 0f, w, h, w, h)
        pose.popPose()
    }

    /**
     * Draws the selected party member's 3D icon inset by INSET. The batch is flushed and the depth
     * buffer cleared before drawing, so depth left by earlier GUI drawing cannot hide the model. A
     * second flush submits the model before anything drawn later.
     */
    private fun drawPokemonContent(graphics: GuiGraphics, leftX: Int, topY: Int, partialTick: Float) {
        refreshRenderable()
        val px = leftX + INSET
        val py = topY + INSET
        val renderable = cachedRenderable ?: return

        graphics.flush()
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
        PokemonIconRenderer.draw(
            graphics, renderable, pokemonState.stateFor(renderable),
            px, py, ICON_SIZE, partialTick,
            animate = ClientConfig.iconAnimMode == IconAnimMode.FLOAT,
            preview = false,
        )
        graphics.flush()

        // Plays the cry once, 400 ms after the selection changed, then clears the timer.
        if (cryAt != 0L && System.currentTimeMillis() >= cryAt) {
            cryAt = 0L
            IconCryClick.play(pokemonState.stateFor(renderable), renderable)
        }
    }

    /**
     * An empty selected slot gives a null uuid and a null renderable, so drawPokemonContent draws
     * nothing and no cry is scheduled.
     */
    private fun refreshRenderable() {
        val pokemon = CobblemonClient.storage.party[CobblemonClient.storage.selectedSlot]
        val uuid = pokemon?.uuid
        if (uuid == cachedUuid) return
        cachedUuid = uuid
        cachedRenderable = pokemon?.asRenderablePokemon()
        cryAt = if (cachedRenderable != null) System.currentTimeMillis() + 400L else 0L
    }

    /**
     * Draws the main-hand stack scaled 7×. Each 16 px item becomes 112 px, and the offset BTN/2 −
     * 8·7 = 8 equals INSET, which centres it. An empty hand draws nothing.
     */
    private fun drawItemContent(graphics: GuiGraphics, leftX: Int, topY: Int) {
        val stack = minecraft?.player?.mainHandItem
        if (stack == null || stack.isEmpty) return
        graphics.flush()
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)

        val s = ITEM_SCALE
        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(leftX + BTN / 2f - 8f * s, topY + BTN / 2f - 8f * s, 0f)
        pose.scale(s, s, 1f)

        graphics.drawItemWithBar(stack, 0, 0)
        pose.popPose()
        graphics.flush()
    }

    /**
     * Slots 0–3 form the block left of the ID card button and slots 4–7 the block right of it,
     * each QUICK_INSET away. A block is 72 px wide: two 32 px slots plus an 8 px gap.
     */
    private fun quickBlockX(slot: Int): Int =
        if (slot < 4) width / 2 - BTN / 2 - QUICK_INSET - QUICK_BLOCK else width / 2 + BTN / 2 + QUICK_INSET

    /**
     * Maps the slot's index within its block (0–3) to a 2×2 grid. For example, slot 6 is index 2,
     * which is column 0, row 1, offset 40 px down. The 28 px top margin plus the 72 px grid height
     * centres the grid in the 128 px row.
     */
    private fun quickSlotOrigin(slot: Int, baseY: Int): Pair<Int, Int> {
        val col = (slot % 4) % QUICK_COLS
        val row = (slot % 4) / QUICK_COLS
        val by = baseY + 28
        return (quickBlockX(slot) + col * (QUICK_BTN + QUICK_GAP)) to (by + row * (QUICK_BTN + QUICK_GAP))
    }

    /**
     * Exact hits win. Otherwise a hovered slot is drawn QUICK_LIFT px higher, so a band that tall
     * above each slot also counts, keeping hover stable while the mouse is over the lifted part.
     * Among band hits, the slot whose centre is vertically nearest is chosen.
     */
    private fun quickSlotAt(mouseX: Double, mouseY: Double): Int? {
        if (closing) return null
        val baseY = this.baseY + BTN + GAP + dropOffsetY()
        for (slot in 0 until 8) {
            val (bx, by) = quickSlotOrigin(slot, baseY)
            if (mouseX >= bx && mouseX < bx + QUICK_BTN && mouseY >= by && mouseY < by + QUICK_BTN) return slot
        }
        var best: Int? = null
        var bestDy = Double.MAX_VALUE
        for (slot in 0 until 8) {
            val (bx, by) = quickSlotOrigin(slot, baseY)
            if (mouseX >= bx && mouseX < bx + QUICK_BTN && mouseY >= by - QUICK_LIFT && mouseY < by) {
                val dy = kotlin.math.abs(mouseY - (by + QUICK_BTN / 2.0))
                if (dy < bestDy) { bestDy = dy; best = slot }
            }
        }
        return best
    }

    /**
     * Unbound slots draw the 48 px add icon scaled to 32 px. Bound slots draw a panel with their
     * label shortened by TextUtil.truncateString. A hovered slot is drawn QUICK_LIFT px higher.
     */
    private fun drawQuickCommandButtons(graphics: GuiGraphics, mouseX: Int, mouseY: Int, baseY: Int, finished: Boolean) {
        val hovered = if (finished) quickSlotAt(mouseX.toDouble(), mouseY.toDouble()) else null
        for (slot in 0 until 8) {
            val (baseBx, baseBy) = quickSlotOrigin(slot, baseY)
            val isH = hovered == slot
            val bx = baseBx
            val by = if (isH) baseBy - QUICK_LIFT else baseBy
            val bind = ClientConfig.quickCommands.getOrNull(slot)
            if (bind == null) {
                val scale = QUICK_BTN.toFloat() / QUICK_ADD_TEX
                val pose = graphics.pose()
                pose.pushPose()
                pose.translate(bx.toFloat(), by.toFloat(), 0f)
                pose.scale(scale, scale, 1f)
                graphics.blit(quickCommandAddIcon, 0, 0, 0f, 0f, QUICK_ADD_TEX, QUICK_ADD_TEX, QUICK_ADD_TEX, QUICK_ADD_TEX)
                pose.popPose()
            } else {
                drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, bx, by, QUICK_BTN, QUICK_BTN, 0, 40)
                val label = TextUtil.truncateString(bind.displayLabel(), 28)
                graphics.drawCenteredString(font, Component.literal(label), bx + QUICK_BTN / 2, by + QUICK_BTN / 2 - 4, 0xFFFFFF)
            }
        }
    }

    private fun useQuickCommand(slot: Int) {
        val bind = ClientConfig.quickCommands.getOrNull(slot)
        // A slot with a blank command counts as unbound, so clicking it opens the binding dialog
        // instead.
        if (bind == null || bind.command.isBlank()) { openQuickBind(slot); return }
        playButtonClickSound()
        // The stored command has no leading slash (submitQuickBind removes it) and is sent as a
        // command through the player connection.
        minecraft?.player?.connection?.sendCommand(bind.command)
        closeSelf()
    }

    /**
     * Opens the binding dialog for a slot; does nothing if a dialog is already open. The fields
     * sit right of the wider of the two labels and are prefilled from any existing binding. The
     * name is limited to 8 characters and the command to 256.
     */
    private fun openQuickBind(slot: Int) {
        if (quickBindSlot != null) return
        playButtonClickSound()
        quickBindSlot = slot
        val existing = ClientConfig.quickCommands.getOrNull(slot)

        val dx = quickBindDialogX(); val dy = quickBindDialogY()
        val labelW = quickBindLabelWidth()
        val fieldX = dx + 10 + labelW + 4
        // Never narrower than 40 px, even if a long translated label leaves less room.
        val fieldW = (dx + QUICK_BIND_DIALOG_W - 10 - fieldX).coerceAtLeast(40)
        val nameField = EditBox(font, fieldX, dy + 24, fieldW, 16, Component.literal("")).apply {
            setMaxLength(8)
            value = existing?.name ?: ""
            setHint(Component.translatable("cobblemarket.quick_command.name_hint"))
        }
        val cmdField = EditBox(font, fieldX, dy + 46, fieldW, 16, Component.literal("")).apply {
            setMaxLength(256)
            value = existing?.command ?: ""
            setHint(Component.translatable("cobblemarket.quick_command.command_hint"))
        }
        quickBindNameField = nameField
        quickBindCommandField = cmdField
        addRenderableWidget(nameField)
        addRenderableWidget(cmdField)
        // Neither field starts focused, so text is only typed after a field is clicked.
        setFocused(null)

        // Hidden buttons are not drawn and take no clicks while the dialog covers them.
        pokemonBtn?.visible = false
        idCardBtn?.visible = false
        itemBtn?.visible = false
    }

    private fun closeQuickBind() {
        // Removing the widgets stops them from drawing and from getting events; visibility of the
        // share buttons is restored below.
        quickBindNameField?.let { removeWidget(it) }
        quickBindCommandField?.let { removeWidget(it) }
        quickBindNameField = null
        quickBindCommandField = null
        setFocused(null)
        quickBindSlot = null

        pokemonBtn?.visible = true
        idCardBtn?.visible = true
        itemBtn?.visible = true
    }

    private fun submitQuickBind() {
        val slot = quickBindSlot ?: return
        // Trims, removes one leading slash, then trims again: " /spawn " becomes "spawn". An empty
        // result clears the slot by storing null.
        val command = quickBindCommandField?.value?.trim()?.removePrefix("/")?.trim().orEmpty()
        val name = quickBindNameField?.value?.trim().orEmpty()
        CobbleMarketClient.playResultSound(true)
        ClientConfig.setQuickCommand(slot, if (command.isEmpty()) null else QuickCommandBind(name, command))
        closeQuickBind()
    }

    /**
     * Dims the screen, then draws the dialog. Labels sit 4 px below their field tops so they line
     * up with the field text. super.render draws the two fields; the share buttons are hidden.
     */
    private fun renderQuickBindPrompt(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {

        graphics.fill(0, 0, width, height, 0x80000000.toInt())
        val dx = quickBindDialogX(); val dy = quickBindDialogY()
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, dx, dy, QUICK_BIND_DIALOG_W, QUICK_BIND_DIALOG_H, 0, 40)
        // The title depends on whether the slot already holds a binding.
        val editing = ClientConfig.quickCommands.getOrNull(quickBindSlot ?: 0) != null
        val title = Component.translatable(if (editing) "cobblemarket.quick_command.edit_title" else "cobblemarket.quick_command.bind_title").withStyle(ChatFormatting.GOLD)
        graphics.drawCenteredString(font, title, width / 2, dy + 8, 0xFFFFFF)

        graphics.drawString(font, Component.translatable("cobblemarket.quick_command.name_label"), dx + 10, dy + 24 + 4, 0xFFFFFF)
        graphics.drawString(font, Component.translatable("cobblemarket.quick_command.command_label"), dx + 10, dy + 46 + 4, 0xFFFFFF)
        super.render(graphics, mouseX, mouseY, partialTick)
        val (cx, cy) = quickBindConfirmButtonOrigin()
        val (vx, vy) = quickBindCancelButtonOrigin()
        drawDialogButton(graphics, cx, cy, Component.translatable("cobblemarket.quick_command.confirm"), mouseX, mouseY)
        drawDialogButton(graphics, vx, vy, Component.translatable("cobblemarket.quick_command.cancel"), mouseX, mouseY)
    }

    private fun quickBindLabelWidth(): Int = maxOf(
        font.width(Component.translatable("cobblemarket.quick_command.name_label")),
        font.width(Component.translatable("cobblemarket.quick_command.command_label")))
    private fun quickBindDialogX(): Int = (width - QUICK_BIND_DIALOG_W) / 2
    private fun quickBindDialogY(): Int = (height - QUICK_BIND_DIALOG_H) / 2
    /**
     * Confirm and cancel sit either side of centre, 26 px above the dialog bottom, and reuse the
     * mark dialog's button size.
     */
    private fun quickBindConfirmButtonOrigin(): Pair<Int, Int> = (width / 2 - MARK_BTN_W - 4) to (quickBindDialogY() + QUICK_BIND_DIALOG_H - 26)
    private fun quickBindCancelButtonOrigin(): Pair<Int, Int> = (width / 2 + 4) to (quickBindDialogY() + QUICK_BIND_DIALOG_H - 26)

    /** Places a tooltip beside the mouse on the preferred side, flipping or clamping it to stay on screen. */
    private fun tooltipX(preferRight: Boolean, w: Int, mouseX: Int): Int {
        val gap = 12
        var x = if (preferRight) mouseX + gap else mouseX - gap - w
        if (preferRight && x + w > width - 4) x = mouseX - gap - w
        if (!preferRight && x < 4) x = mouseX + gap
        // Final clamp for tooltips too wide for either side. For example, width 400, mouse 380, w
        // 60 with preferRight: 452 overflows 396, so x flips to 308.
        if (x + w > width - 4) x = width - 4 - w
        return x.coerceAtLeast(4)
    }

    /**
     * Shows a bound slot's command (with the slash put back) and a usage hint, or a binding hint
     * for an empty slot. Right-block slots (4–7) prefer the right side, so the tooltip opens away
     * from the centre. Height drops the last line's 2 px spacing.
     */
    private fun drawQuickCommandTooltip(graphics: GuiGraphics, slot: Int, mouseX: Int, mouseY: Int) {
        val bind = ClientConfig.quickCommands.getOrNull(slot)
        val lines = mutableListOf<Pair<Component, Int>>()

        if (bind == null) {
            lines += Component.translatable("cobblemarket.quick_command.empty_hint") to 0xAAAAAA
        } else {
            lines += Component.literal(TextUtil.truncateString("/${bind.command}", 180)) to 0xFFFFFF
            lines += Component.translatable("cobblemarket.quick_command.hint") to 0xAAAAAA
        }
        val pad = 4
        val lineH = font.lineHeight + 2
        val w = lines.maxOf { font.width(it.first) } + pad * 2
        val h = lines.size * lineH + pad * 2 - 2
        val x = tooltipX(preferRight = slot >= 4, w = w, mouseX = mouseX)
        var y = mouseY + 12
        if (y + h > height - 4) y = mouseY - 12 - h
        if (y < 4) y = 4
        val pose = graphics.pose()
        pose.pushPose()
        // Raising z by 400 keeps the tooltip above item and model drawing.
        pose.translate(0f, 0f, 400f)
        graphics.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(graphics, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 0x78)
        lines.forEachIndexed { i, (text, color) -> graphics.drawString(font, text, x + pad, y + pad + i * lineH, color) }
        pose.popPose()
    }

    /** Photo buttons sit right of the item button unless the peek panel leaves no room; else above the id card. */
    private fun photoButtonsOnRight(): Boolean {
        if (!canSeePeekPanel()) return true
        // Right edge of a camera column placed after the item button. With width 854: 427 + 12 +
        // 128 + 4 + 32 = 603; adding the 4 px gap gives 607, which is at most 854 − 16 − 144 =
        // 694, so the column fits.
        val idCardRight = width / 2 + 12 + BTN + PHOTO_RIGHT_GAP + CAMERA_BTN
        return idCardRight + PHOTO_RIGHT_GAP <= peekPanelTargetX()
    }

    /**
     * Camera and gallery stacked vertically: 32 + 8 + 32 = 72 px.
     */
    private fun getPhotoBlockH(): Int {
        return 2 * CAMERA_BTN + PHOTO_V_GAP
    }

    /**
     * In column mode the buttons start right of the item button. Otherwise camera and gallery form
     * a row centred horizontally.
     */
    private fun photoButtonStartX(): Int {
        return if (photoButtonsOnRight()) width / 2 + 12 + BTN + PHOTO_RIGHT_GAP
        else width / 2 - (CAMERA_BTN * 2 + GALLERY_GAP) / 2
    }

    private fun cameraButtonOrigin(baseY: Int): Pair<Int, Int> =
        photoButtonStartX() to photoButtonsY(baseY)

    /**
     * The gallery goes below the camera in column mode and beside it in row mode.
     */
    private fun galleryButtonOrigin(baseY: Int): Pair<Int, Int> =
        ((photoButtonStartX() + if (photoButtonsOnRight()) 0 else CAMERA_BTN + GALLERY_GAP) to
            (photoButtonsY(baseY) + if (photoButtonsOnRight()) CAMERA_BTN + PHOTO_V_GAP else 0))

    private fun photoButtonsY(baseY: Int): Int {
        return if (photoButtonsOnRight()) {
            // The baseY argument is the top of the second row, so subtracting BTN + GAP gives the
            // first row's top. Adding (128 − 72) / 2 = 28 centres the column against that row.
            baseY - BTN - GAP + ((BTN - getPhotoBlockH()) / 2)
        } else {
            photoButtonY(baseY)
        }
    }

    /**
     * In row mode the buttons sit CAMERA_GAP above the first row. After the drop their Y is kept
     * at 2 or more so they stay on screen; during the animation they are not clamped, so they move
     * with the buttons.
     */
    private fun photoButtonY(baseY: Int): Int {
        val y = baseY - BTN - GAP - CAMERA_GAP - CAMERA_BTN
        return if (closing || !dropFinished()) y else y.coerceAtLeast(2)
    }

    /**
     * The hit area reaches QUICK_LIFT px above the button to cover where it is drawn while
     * hovered.
     */
    private fun cameraButtonAt(mouseX: Double, mouseY: Double): Boolean {
        if (closing) return false
        if (!MarketStateCache.photoCaptureEnabled) return false
        val baseY = this.baseY + BTN + GAP + dropOffsetY()
        val (bx, by) = cameraButtonOrigin(baseY)
        return mouseX >= bx && mouseX < bx + CAMERA_BTN && mouseY >= by - QUICK_LIFT && mouseY < by + CAMERA_BTN
    }

    private fun galleryButtonAt(mouseX: Double, mouseY: Double): Boolean {
        if (closing) return false
        if (!MarketStateCache.photoCaptureEnabled) return false
        val baseY = this.baseY + BTN + GAP + dropOffsetY()
        val (bx, by) = galleryButtonOrigin(baseY)
        return mouseX >= bx && mouseX < bx + CAMERA_BTN && mouseY >= by - QUICK_LIFT && mouseY < by + CAMERA_BTN
    }

    /**
     * Shared by the camera, gallery and teleport buttons. Hover lifts the button by QUICK_LIFT but
     * never above y 0. The icon is drawn at 26 px, centred, scaled down from texSize (48 by
     * default, 256 for teleport).
     */
    private fun drawPhotoButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int, origin: Pair<Int, Int>, icon: ResourceLocation, mouseHovered: Boolean, texSize: Int = CAMERA_TEX) {
        val (baseBx, baseBy) = origin
        val hovered = mouseHovered && mouseX >= baseBx && mouseX < baseBx + CAMERA_BTN &&
            mouseY >= baseBy - QUICK_LIFT && mouseY < baseBy + CAMERA_BTN
        val bx = baseBx
        val by = if (hovered) (baseBy - QUICK_LIFT).coerceAtLeast(0) else baseBy
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, bx, by, CAMERA_BTN, CAMERA_BTN, 0, 40)

        val iconSize = 26
        val scale = iconSize.toFloat() / texSize
        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(bx + (CAMERA_BTN - iconSize) / 2.0, by + (CAMERA_BTN - iconSize) / 2.0, 0.0)
        pose.scale(scale, scale, 1f)
        graphics.blit(icon, 0, 0, 0f, 0f, texSize, texSize, texSize, texSize)
        pose.popPose()
    }

    private fun drawCameraButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int, baseY: Int, mouseHovered: Boolean) {
        drawPhotoButton(graphics, mouseX, mouseY, cameraButtonOrigin(baseY), cameraIcon, mouseHovered)
    }

    private fun drawGalleryButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int, baseY: Int, mouseHovered: Boolean) {
        drawPhotoButton(graphics, mouseX, mouseY, galleryButtonOrigin(baseY), galleryIcon, mouseHovered)
    }

    /**
     * Each of these actions hands off to another UI and then starts this screen's slide-out.
     */
    private fun startPhotoCapture() {
        if (closing || !dropFinished()) return
        playButtonClickSound()
        PhotoCapture.armViewfinder()
        closeSelf()
    }

    private fun startGallery() {
        if (closing || !dropFinished()) return
        playButtonClickSound()
        PhotoGalleryUi.requestOpen()
        closeSelf()
    }

    /**
     * Sits PHOTO_RIGHT_GAP left of the Pokémon button, centred vertically on the first row. With
     * width 854: x = 427 − 128 − 12 − 4 − 32 = 251.
     */
    private fun teleportButtonOrigin(baseY: Int): Pair<Int, Int> {
        val baseX = width / 2 - BTN - 12 - PHOTO_RIGHT_GAP - CAMERA_BTN
        val baseYFull = baseY - BTN - GAP
        val y = baseYFull + (BTN - CAMERA_BTN) / 2
        return baseX to y
    }

    /**
     * Unlike the camera and gallery checks, this one also returns false until the drop has
     * finished.
     */
    private fun teleportButtonAt(mouseX: Double, mouseY: Double): Boolean {
        if (closing || !dropFinished()) return false
        if (!MarketStateCache.teleportEnabled) return false
        val baseY = this.baseY + BTN + GAP + dropOffsetY()
        val (bx, by) = teleportButtonOrigin(baseY)
        return mouseX >= bx && mouseX < bx + CAMERA_BTN && mouseY >= by - QUICK_LIFT && mouseY < by + CAMERA_BTN
    }

    private fun drawTeleportButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int, baseY: Int, mouseHovered: Boolean) {
        drawPhotoButton(graphics, mouseX, mouseY, teleportButtonOrigin(baseY), teleportIcon, mouseHovered, TELEPORT_ICON_TEX)
    }

    private fun startTeleport() {
        if (closing || !dropFinished()) return
        playButtonClickSound()
        TeleportUi.requestOpen()
        closeSelf()
    }

    private fun drawPhotoTooltip(graphics: GuiGraphics, mouseX: Int, mouseY: Int, key: String, preferRight: Boolean) {
        val text = Component.translatable(key)
        val pad = 4
        val w = font.width(text) + pad * 2
        val h = font.lineHeight + pad * 2
        val x = tooltipX(preferRight, w, mouseX)
        var y = mouseY + 12
        if (y + h > height - 4) y = mouseY - 12 - h
        if (y < 4) y = 4
        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(0f, 0f, 400f)
        graphics.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(graphics, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 0x78)
        graphics.drawString(font, text, x + pad, y + pad, 0xFFFFFF)
        pose.popPose()
    }

    /**
     * A pending mark request expires here as well, even when no targets payload arrives, and its
     * open dialog is closed. While the panel is allowed and the screen is not closing, the list is
     * re-requested every TARGETS_REFRESH_MS.
     */
    override fun tick() {
        super.tick()

        pendingMarkResult?.let { (_, _, expiresAt) -> if (System.currentTimeMillis() > expiresAt) {
            pendingMarkResult = null; if (markPromptTarget != null) closeMarkPrompt()
        } }
        if (closing || !canSeePeekPanel()) return
        val now = System.currentTimeMillis()
        if (now - lastTargetsRequestAt >= TARGETS_REFRESH_MS) {
            lastTargetsRequestAt = now
            RequestPeekTargetsPayload().sendToServer()
        }
    }

    /**
     * Receives the server's player list. A pending mark succeeds when the matching entry's
     * markedByMe equals the wanted state. A successful set closes the dialog; a successful clear
     * just leaves mark mode. If the state does not match yet and time is left, the request keeps
     * waiting.
     */
    fun onPeekTargets(payload: PeekTargetsPayload) {

        pendingMarkResult?.let { (uuid, wantMarked, expiresAt) ->
            val server = payload.entries.find { it.uuid == uuid }
            if (server != null && server.markedByMe == wantMarked) {
                CobbleMarketClient.playResultSound(true)
                pendingMarkResult = null
                if (wantMarked) closeMarkPrompt() else markModeUuid = null
            } else if (System.currentTimeMillis() > expiresAt) {

                pendingMarkResult = null
                if (markPromptTarget != null) closeMarkPrompt()
            }
        }
        peekTargets = payload.entries
        peekTargetsLoadState.markLoaded()
        // Keeps the scroll in range when the list shrinks. For example, 15 entries with 10 rows
        // allow a scroll of 0 to 5; if the list drops to 8, the scroll becomes 0.
        peekTargetScroll = peekTargetScroll.coerceIn(0, maxOf(0, peekTargets.size - peekPanelRows()))
        // Any scrollbar drag in progress is cancelled because the list behind it has been
        // replaced.
        peekTargetScrollBar.cancel()

        // Mark mode survives only if its player is still listed.
        markModeUuid = markModeUuid?.takeIf { id -> peekTargets.any { it.uuid == id } }

        // The open dialog switches to the fresh entry, or closes if the player is gone.
        markPromptTarget?.let { prompt ->
            val updated = peekTargets.find { it.uuid == prompt.uuid }
            if (updated == null) closeMarkPrompt() else markPromptTarget = updated
        }
    }

    private fun canSeePeekPanel(): Boolean =
        ClientPermissionCache.isServerOwner || ClientPermissionCache.has("cobblemarket.admin.overview")

    /**
     * Always 10 rows. 10 × 24 = 240 px plus the 29 px header fits inside PANEL_H (280).
     */
    private fun peekPanelRows(): Int = 10.coerceAtLeast(1)

    private fun peekPanelTargetX(): Int = width - PANEL_RIGHT_MARGIN - PANEL_W

    /**
     * Eases out with 1 − (1 − t)² from the right screen edge to the target. With width 854 (target
     * 694) at t = 0.5: eased = 0.75, x = 854 − 160 × 0.75 = 734.
     */
    private fun peekPanelSlideX(): Int {
        val raw = ((System.currentTimeMillis() - animStart) / PANEL_SLIDE_MS.toFloat()).coerceIn(0f, 1f)
        val eased = 1f - (1f - raw) * (1f - raw)
        val start = width
        val target = peekPanelTargetX()
        return (start + (target - start) * eased).toInt()
    }

    private fun peekPanelSlideFinished(): Boolean =
        System.currentTimeMillis() - animStart >= PANEL_SLIDE_MS

    /**
     * Vertically the panel spans baseY to baseY + PANEL_H, the same band as the button layout.
     */
    private fun peekPanelContains(panelX: Int, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= panelX && mouseX < panelX + PANEL_W &&
            mouseY >= baseY && mouseY < baseY + PANEL_H

    /**
     * Leaves out the 4 px left padding and the 10 px scrollbar strip on the right. For example, a
     * mouse 50 px below the list top gives row 50 / 24 = 2, then the scroll offset is added. Blank
     * rows below the last entry return null.
     */
    private fun peekTargetAt(panelX: Int, mouseX: Double, mouseY: Double): PeekTargetEntry? {
        val mx = mouseX.toInt(); val my = mouseY.toInt()
        if (mx < panelX + 4 || mx >= panelX + PANEL_W - 10) return null
        val listY = baseY + PANEL_HEADER_H
        if (my < listY) return null
        val row = (my - listY) / PANEL_ROW_H
        if (row !in 0 until peekPanelRows()) return null
        return peekTargets.getOrNull(peekTargetScroll + row)
    }

    /**
     * Header shows the title and either a loading text (until the first load) or the player count.
     * An empty list shows a divider and a message whose key comes from the load state. Each row
     * shows a hover highlight, a divider from the second row on, the name cut to 92 px (green when
     * it matches PeekHud.targetUuid), and on the right either the mark button or the avatar.
     */
    private fun renderPeekPanel(graphics: GuiGraphics, panelX: Int, mouseX: Int, mouseY: Int, interactive: Boolean) {
        val top = baseY
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, panelX, top, PANEL_W, PANEL_H, 0, 40)

        graphics.drawCenteredString(
            font, TextUtil.truncateText(Component.translatable("cobblemarket.quick_showcase.online_title"), PANEL_W - 12),
            panelX + PANEL_W / 2, top + 7, 0xFFFFFF,
        )
        val sub = if (peekTargetsLoadState.everLoaded) {
            Component.translatable("cobblemarket.quick_showcase.online_count", peekTargets.size)
        } else {
            Component.translatable("cobblemarket.gui.loading")
        }
        graphics.drawCenteredString(
            font, TextUtil.truncateText(sub, PANEL_W - 12),
            panelX + PANEL_W / 2, top + 18, 0xAAAAAA,
        )

        val listTop = top + PANEL_HEADER_H
        val rows = peekPanelRows()
        if (peekTargets.isEmpty()) {

            graphics.fill(panelX + 4, listTop, panelX + PANEL_W - 4, listTop + 1, 0xFF888888.toInt())
            val emptyKey = peekTargetsLoadState.emptyKey("cobblemarket.quick_showcase.online_empty")
            graphics.drawCenteredString(
                font, Component.literal(TextUtil.truncateString(Component.translatable(emptyKey).string, PANEL_W - 12)),
                panelX + PANEL_W / 2, listTop + PANEL_ROW_H / 2 - 4, 0xFFFFFF,
            )
            return
        }

        peekTargets.drop(peekTargetScroll).take(rows).forEachIndexed { i, entry ->
            val ry = listTop + i * PANEL_ROW_H
            val hovered = interactive && mouseX >= panelX + 4 && mouseX < panelX + PANEL_W - 10 &&
                mouseY >= ry && mouseY < ry + PANEL_ROW_H
            if (hovered) graphics.fill(panelX + 4, ry, panelX + PANEL_W - 4, ry + PANEL_ROW_H, 0x33FFFFFF)
            if (i > 0) graphics.fill(panelX + 4, ry, panelX + PANEL_W - 4, ry + 1, 0xFF888888.toInt())

            val name = truncateName(entry.name, 92)
            graphics.drawString(
                font, Component.literal(name),
                panelX + 6, ry + (PANEL_ROW_H - 8) / 2,
                if (PeekHud.targetUuid == entry.uuid) 0x55FF55 else 0xFFFFFF,
            )

            // markX = panelX + 120 holds the avatar or the mark button. The existing-marks icon
            // slot at panelX + 102 sits just left of it.
            val markX = panelX + PANEL_W - 4 - PANEL_AVATAR - 4
            val markIconX = panelX + PANEL_W - 42
            val markBtnSize = 16
            val markIconSize = 12
            val markIconOff = (markBtnSize - markIconSize) / 2
            if (markModeUuid == entry.uuid) {
                val btnHovered = interactive && mouseX >= markX && mouseX < markX + markBtnSize &&
                    mouseY >= ry + (PANEL_ROW_H - markBtnSize) / 2 && mouseY < ry + (PANEL_ROW_H - markBtnSize) / 2 + markBtnSize
                drawNineSlice(
                    graphics,
                    BUTTON_TEXTURE,
                    markX,
                    ry + (PANEL_ROW_H - markBtnSize) / 2,
                    markBtnSize,
                    markBtnSize,
                    if (entry.markedByMe) 2 else if (btnHovered) 1 else 0,
                    0x78,
                )
                drawMarkIcon(graphics, markX + markIconOff, ry + (PANEL_ROW_H - markBtnSize) / 2 + markIconOff, markIconSize)
            } else {
                drawAvatar(graphics, entry.uuid, entry.name, markX, ry + (PANEL_ROW_H - PANEL_AVATAR) / 2, PANEL_AVATAR)
            }

            // The mark-count badge is hidden on the row that is in mark mode.
            if (entry.marks.isNotEmpty() && markModeUuid != entry.uuid) {
                val markY = ry + (PANEL_ROW_H - markBtnSize) / 2
                val iconX = markIconX + markIconOff
                val iconY = markY + markIconOff
                drawMarkIcon(graphics, iconX, iconY, markIconSize)
                drawMarkCountBadge(graphics, font, entry.marks.size, iconX, iconY, markIconSize)
            }
        }
        // The header divider is drawn after the rows so row fills cannot cover it.
        graphics.fill(panelX + 4, listTop, panelX + PANEL_W - 4, listTop + 1, 0xFF888888.toInt())

        peekTargetScrollBar.draw(graphics, panelX + PANEL_W - 5, listTop, rows * PANEL_ROW_H, peekTargets.size, rows, peekTargetScroll)
    }

    /**
     * Tooltip for a panel row: play time, dimension, a mark hint, then one red line per mark (with
     * an icon) plus that mark's reason if it has one. Lines wrap at 180 px, minus the icon width
     * on icon lines.
     */
    private fun drawDimensionTooltip(graphics: GuiGraphics, entry: PeekTargetEntry, mouseX: Int, mouseY: Int) {
        data class TipLine(val text: Component, val icon: Boolean, val color: Int)
        val lines = buildList<TipLine> {
            add(TipLine(PlayTimeText.full(entry.playTimeTicks), icon = false, color = 0xFFFFFF))

            add(TipLine(Component.translatable(
                "cobblemarket.quick_showcase.dimension",
                DimensionText.of(entry.dimension),
            ), icon = false, color = 0xFFFFFF))

            add(TipLine(Component.translatable(
                if (entry.markedByMe) "cobblemarket.quick_showcase.mark_hint_marked" else "cobblemarket.quick_showcase.mark_hint",
            ), icon = false, color = 0xAAAAAA))

            for (m in entry.marks) {
                val by = m.byName.ifBlank { "?" }
                // A non-positive timestamp shows as "-"; a blank marker name shows as "?".
                val at = if (m.at > 0L) markTimeFormatter.format(Instant.ofEpochMilli(m.at)) else "-"
                add(TipLine(Component.translatable(
                    "cobblemarket.quick_showcase.marked_by",
                    Component.literal(by),
                    Component.literal(at),
                ), icon = true, color = 0xFF7777))
                if (m.reason.isNotBlank()) {
                    add(TipLine(Component.translatable(
                        "cobblemarket.quick_showcase.mark_reason",
                        Component.literal(m.reason),
                    ), icon = false, color = 0xAAAAAA))
                }
            }
        }

        val iconSize = 8
        val iconGap = 2

        val wrapped = lines.flatMap { line ->
            val wrapW = 180 - if (line.icon) iconSize + iconGap else 0
            // Only the first wrapped piece keeps the icon; continuation pieces are drawn without
            // it.
            font.split(line.text, wrapW).mapIndexed { i, text -> text to line.copy(icon = line.icon && i == 0) }
        }
        val pad = 4
        // Each line is at least 10 px tall so the 8 px icon fits.
        val lineH = maxOf(font.lineHeight + 2, iconSize + 2)
        val w = wrapped.maxOf { (text, line) -> font.width(text) + if (line.icon) iconSize + iconGap else 0 } + pad * 2
        val h = wrapped.size * lineH + pad * 2 - 2
        // Opens to the left of the cursor, because the panel sits at the right edge; then it is
        // clamped to stay 4 px inside the screen.
        var x = mouseX - w
        var y = mouseY + 12
        if (x < 4) x = 4
        if (y + h > height - 4) y = mouseY - 12 - h
        if (y < 4) y = 4
        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(0f, 0f, 400f)
        graphics.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(graphics, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 0x78)
        wrapped.forEachIndexed { i, (text, line) ->
            val ry = y + pad + i * lineH
            var tx = x + pad
            if (line.icon) {
                drawMarkIcon(graphics, tx, ry + (lineH - iconSize) / 2, iconSize)
                tx += iconSize + iconGap
            }
            graphics.drawString(font, text, tx, ry + (lineH - font.lineHeight) / 2, line.color)
        }
        pose.popPose()
    }

    /**
     * Removes characters from the end until the rest plus "…" fits maxWidth, keeping at least one
     * character.
     */
    private fun truncateName(name: String, maxWidth: Int): String {
        if (font.width(name) <= maxWidth) return name
        var cut = name.length
        while (cut > 1 && font.width(name.substring(0, cut) + "…") > maxWidth) cut--
        return name.substring(0, cut) + "…"
    }

    /**
     * Copies the 8×8 face area at (8, 8) from the 64×64 skin and scales it to size.
     */
    private fun drawAvatar(graphics: GuiGraphics, uuid: UUID, name: String, x: Int, y: Int, size: Int) {
        val tex = PlayerSkinCache.skinFor(uuid, name)
        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(x.toFloat(), y.toFloat(), 0f)
        pose.scale(size / 8f, size / 8f, 1f)
        graphics.blit(tex, 0, 0, 8f, 8f, 8, 8, 64, 64)
        pose.popPose()
    }

    /**
     * Uses the unlifted button positions, so a lifted button keeps its hover while the mouse stays
     * in its original rectangle.
     */
    private fun hoveredAt(mouseX: Int, mouseY: Int, offsetY: Int): Kind? {
        val y = baseY + offsetY
        if (hoveredAtHit(mouseX, mouseY, width / 2 - BTN - 12, y)) return Kind.POKEMON
        if (hoveredAtHit(mouseX, mouseY, width / 2 - BTN / 2, y + BTN + GAP)) return Kind.IDCARD
        if (hoveredAtHit(mouseX, mouseY, width / 2 + 12, y)) return Kind.ITEM
        return null
    }

    private fun hoveredAtHit(mouseX: Int, mouseY: Int, bx: Int, by: Int): Boolean =
        mouseX >= bx && mouseX < bx + BTN && mouseY >= by && mouseY < by + BTN

    /**
     * Starts at −(baseY + BTN), which puts the first row just above the top edge, and eases out to
     * 0. With baseY 100 at t = 0.5: −(0.25 × 228) = −57.
     */
    private fun dropOffsetY(): Int {
        val raw = ((System.currentTimeMillis() - animStart) / DROP_MS.toFloat()).coerceIn(0f, 1f)
        val eased = 1f - (1f - raw) * (1f - raw)
        return -(((1f - eased) * (baseY + BTN)).toInt())
    }

    private fun dropFinished(): Boolean = System.currentTimeMillis() - animStart >= DROP_MS

    /**
     * True while a player is in mark mode or either dialog is open.
     */
    fun isModalSessionActive(): Boolean =
        markModeUuid != null || markPromptTarget != null || quickBindSlot != null

    /**
     * Ignored while a dialog is open. It records the current drop offset and panel x so the
     * slide-out starts from them, and it disables the buttons and any pending cry.
     */
    fun requestClose() {
        if (closing) return

        if (markPromptTarget != null || quickBindSlot != null) return
        closing = true
        closeStart = System.currentTimeMillis()
        closeFromPanelX = peekPanelSlideX()

        closeFromOffset = dropOffsetY()
        hoveredKind = null
        cryAt = 0L
        peekTargetScrollBar.cancel()
        pokemonBtn?.active = false
        idCardBtn?.active = false
        itemBtn?.active = false
    }

    /**
     * Shares the choice under the mouse if the drop has finished; otherwise it only starts the
     * close. Does nothing while closing or while a dialog is open.
     */
    fun finishAndClose() {
        if (closing) return
        if (markPromptTarget != null || quickBindSlot != null) return
        val target = if (dropFinished()) hoveredKind else null
        if (target == null) closeSelf() else doShowcase(target)
    }

    /**
     * On success nothing closes here; the screen stays until onMarketResult closes it. A missing
     * Pokémon or an empty hand plays the fail sound, shows a red chat message and closes.
     */
    private fun doShowcase(kind: Kind) {
        if (closing || !dropFinished()) return
        val player = minecraft?.player ?: return
        when (kind) {
            Kind.POKEMON -> {
                val pokemon = CobblemonClient.storage.party[CobblemonClient.storage.selectedSlot] ?: run {
                    playFailSound()
                    player.displayClientMessage(
                        Component.translatable("cobblemarket.share.no_pokemon").withStyle(ChatFormatting.RED), false,
                    ); closeSelf(); return
                }
                SharePayload("pokemon", pokemon.uuid.toString()).sendToServer()
            }
            Kind.IDCARD -> SharePayload("idcard", "").sendToServer()
            Kind.ITEM -> {
                if (player.mainHandItem.isEmpty) {
                    playFailSound()
                    player.displayClientMessage(
                        Component.translatable("cobblemarket.share.no_item").withStyle(ChatFormatting.RED), false,
                    ); closeSelf(); return
                }

                // Serialises the held stack with the level's registry access. If there is no level
                // or saving throws, the tag is null and only the selected hotbar index is sent.
                val holdslotregistryTag: CompoundTag? = try {
                    Minecraft.getInstance().level?.registryAccess()?.let { player.mainHandItem.save(it, CompoundTag()) as? CompoundTag }
                } catch (e: Throwable) { null }
                SharePayload("item", player.inventory.selected.toString(), holdslotregistryTag).sendToServer()
            }
        }
    }

    /**
     * Shows the server's message in green or red depending on the result, then slides out.
     */
    fun onMarketResult(payload: MarketResultPayload) {
        minecraft?.player?.displayClientMessage(
            payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED), false,
        )
        closeSelf()
    }

    private fun closeSelf() = requestClose()

    /**
     * In a dialog, Enter submits and Escape closes only the dialog. In the main view, arrow keys
     * are consumed and do nothing.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (markPromptTarget != null) {
            return when (keyCode) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { submitMark(); true }
                GLFW.GLFW_KEY_ESCAPE -> { closeMarkPrompt(); true }
                else -> super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        if (quickBindSlot != null) {
            return when (keyCode) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { submitQuickBind(); true }
                GLFW.GLFW_KEY_ESCAPE -> { closeQuickBind(); true }
                else -> super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        when (keyCode) {
            GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * While a dialog is open and the quick-showcase key is held, the character bound to that key
     * is swallowed so it does not end up in a text field.
     */
    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        if ((markPromptTarget != null || quickBindSlot != null) && CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            val boundChar = CobbleMarketClient.quickShowcaseKeyChar()
            if (boundChar != null && chr.equals(boundChar, ignoreCase = true)) return true
        }
        return super.charTyped(chr, modifiers)
    }

    /**
     * Order: swallow while closing; mark dialog; binding dialog; camera, gallery and teleport;
     * quick slots; panel right click; panel left click; then widgets. Each dialog consumes every
     * click, and a click outside a dialog closes it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (closing) return true
        if (markPromptTarget != null) {
            if (button == 0) {
                val dx = markDialogX(); val dy = markDialogY()
                val insideDialog = mouseX >= dx && mouseX < dx + MARK_DIALOG_W &&
                    mouseY >= dy && mouseY < dy + MARK_DIALOG_H
                if (!insideDialog) {
                    closeMarkPrompt()
                    return true
                }
                val (cx, cy) = markConfirmButtonOrigin()
                if (mouseX >= cx && mouseX < cx + MARK_BTN_W &&
                    mouseY >= cy && mouseY < cy + MARK_BTN_H) {
                    submitMark()
                    return true
                }
                val (vx, vy) = markCancelButtonOrigin()
                if (mouseX >= vx && mouseX < vx + MARK_BTN_W &&
                    mouseY >= vy && mouseY < vy + MARK_BTN_H) {
                    playButtonClickSound()
                    closeMarkPrompt()
                    return true
                }

                // A click inside the dialog but not on a button is passed on so the reason field
                // can take focus.
                super.mouseClicked(mouseX, mouseY, button)
            }
            return true
        }
        if (quickBindSlot != null) {
            if (button == 0) {
                val dx = quickBindDialogX(); val dy = quickBindDialogY()
                val insideDialog = mouseX >= dx && mouseX < dx + QUICK_BIND_DIALOG_W &&
                    mouseY >= dy && mouseY < dy + QUICK_BIND_DIALOG_H
                if (!insideDialog) { closeQuickBind(); return true }
                val (cx, cy) = quickBindConfirmButtonOrigin()
                if (mouseX >= cx && mouseX < cx + MARK_BTN_W && mouseY >= cy && mouseY < cy + MARK_BTN_H) { submitQuickBind(); return true }
                val (vx, vy) = quickBindCancelButtonOrigin()
                if (mouseX >= vx && mouseX < vx + MARK_BTN_W && mouseY >= vy && mouseY < vy + MARK_BTN_H) { playButtonClickSound(); closeQuickBind(); return true }
                // Checked before passing the click on. A click elsewhere in the dialog clears
                // focus from both fields.
                val onField = (quickBindNameField?.isMouseOver(mouseX, mouseY) == true) ||
                    (quickBindCommandField?.isMouseOver(mouseX, mouseY) == true)
                super.mouseClicked(mouseX, mouseY, button)
                if (!onField) { quickBindNameField?.isFocused = false; quickBindCommandField?.isFocused = false; setFocused(null) }
            }
            return true
        }

        if (button == 0 && !closing && dropFinished() && cameraButtonAt(mouseX, mouseY)) {
            startPhotoCapture()
            return true
        }
        if (button == 0 && !closing && dropFinished() && galleryButtonAt(mouseX, mouseY)) {
            startGallery()
            return true
        }
        if (button == 0 && !closing && dropFinished() && teleportButtonAt(mouseX, mouseY)) {
            startTeleport()
            return true
        }

        // Quick-command buttons: left click runs the bound command (or binds an empty slot), right click rebinds.
        if (!closing && dropFinished()) {
            quickSlotAt(mouseX, mouseY)?.let { slot ->
                when (button) {
                    0 -> { useQuickCommand(slot); return true }
                    1 -> { openQuickBind(slot); return true }
                }
            }
        }

        // Right-clicking a row turns mark mode on for that player, or off when it was already that
        // player. Right-clicking outside the panel or on an empty row clears it. The click is
        // always consumed.
        if (button == 1 && canSeePeekPanel() && peekPanelSlideFinished()) {
            val px = peekPanelTargetX()
            markModeUuid = if (peekPanelContains(px, mouseX, mouseY)) {
                peekTargetAt(px, mouseX, mouseY)?.uuid?.takeIf { markModeUuid != it }
            } else null
            return true
        }
        if (button == 0 && canSeePeekPanel() && peekPanelSlideFinished()) {
            val px = peekPanelTargetX()
            if (peekPanelContains(px, mouseX, mouseY)) {
                markButtonEntryAt(px, mouseX, mouseY)?.let { entry ->
                    playButtonClickSound()
                    // Already marked: sends a clear and waits for a list showing markedByMe false.
                    // Not marked: opens the reason dialog instead.
                    if (entry.markedByMe) {
                        pendingMarkResult = Triple(entry.uuid, false, System.currentTimeMillis() + MARK_RESULT_TIMEOUT_MS)
                        ClearPeekMarkPayload(entry.uuid).sendToServer()
                    } else openMarkPrompt(entry)
                    return true
                }
                // Clicking a row starts peeking that player and closes the screen.
                val target = peekTargetAt(px, mouseX, mouseY)
                if (target != null) {
                    markModeUuid = null
                    playButtonClickSound()
                    StartPeekPayload(target.uuid).sendToServer()
                    closeSelf()
                    return true
                }
                markModeUuid = null

                // A click elsewhere in the panel can grab the scrollbar, but only when the list is
                // longer than the visible rows.
                if (peekTargets.size > peekPanelRows()) {
                    val next = peekTargetScrollBar.mouseClicked(mouseX, mouseY, peekTargetScroll)
                    if (next != null) peekTargetScroll = next
                }
                return true
            }
        }
        // A left click outside the panel leaves mark mode.
        if (markModeUuid != null && (!canSeePeekPanel() || !peekPanelContains(peekPanelTargetX(), mouseX, mouseY))) {
            markModeUuid = null
        }
        val handled = super.mouseClicked(mouseX, mouseY, button)
        // With quickShowcasePressOnce on, a click that nothing handled closes the screen.
        if (!handled && ClientConfig.quickShowcasePressOnce) {
            requestClose()
            return true
        }
        return handled
    }

    /**
     * Same layout as the binding dialog, with one reason field. super.render draws the field, and
     * the buttons are drawn on top.
     */
    private fun renderMarkPrompt(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, 0x80000000.toInt())

        val dx = markDialogX(); val dy = markDialogY()
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, dx, dy, MARK_DIALOG_W, MARK_DIALOG_H, 0, 40)
        val title = Component.translatable("cobblemarket.quick_showcase.mark_title").withStyle(ChatFormatting.GOLD)
        graphics.drawCenteredString(font, title, width / 2, dy + 8, 0xFFFFFF)
        graphics.drawString(font,
            Component.translatable("cobblemarket.quick_showcase.mark_reason_label"),
            dx + 10, dy + 24 + 4, 0xFFFFFF)
        super.render(graphics, mouseX, mouseY, partialTick)
        val (cx, cy) = markConfirmButtonOrigin()
        val (vx, vy) = markCancelButtonOrigin()
        drawDialogButton(graphics, cx, cy, Component.translatable("cobblemarket.quick_showcase.mark_confirm"), mouseX, mouseY)
        drawDialogButton(graphics, vx, vy, Component.translatable("cobblemarket.quick_showcase.mark_cancel"), mouseX, mouseY)
    }

    private fun drawDialogButton(graphics: GuiGraphics, x: Int, y: Int, text: Component, mouseX: Int, mouseY: Int) {
        val hovered = mouseX >= x && mouseX < x + MARK_BTN_W && mouseY >= y && mouseY < y + MARK_BTN_H
        drawNineSlice(graphics, BUTTON_TEXTURE, x, y, MARK_BTN_W, MARK_BTN_H, if (hovered) 1 else 0, 0x78)
        graphics.drawCenteredString(font, text, x + MARK_BTN_W / 2, y + (MARK_BTN_H - 8) / 2, 0xFFFFFF)
    }

    private fun markDialogX(): Int = (width - MARK_DIALOG_W) / 2
    private fun markDialogY(): Int = (height - MARK_DIALOG_H) / 2

    /**
     * Both buttons sit 10 px above the dialog bottom, 4 px either side of centre.
     */
    private fun markConfirmButtonOrigin(): Pair<Int, Int> = (width / 2 - MARK_BTN_W - 4) to (markDialogY() + MARK_DIALOG_H - 10 - MARK_BTN_H)
    private fun markCancelButtonOrigin(): Pair<Int, Int> = (width / 2 + 4) to (markDialogY() + MARK_DIALOG_H - 10 - MARK_BTN_H)

    /**
     * Scales the 48 px mark texture to size.
     */
    private fun drawMarkIcon(graphics: GuiGraphics, x: Int, y: Int, size: Int) {
        val texSize = 48
        val pose = graphics.pose()
        pose.pushPose()
        pose.translate(x.toFloat(), y.toFloat(), 0f)
        pose.scale(size / texSize.toFloat(), size / texSize.toFloat(), 1f)
        graphics.blit(peekMarkIcon, 0, 0, 0f, 0f, texSize, texSize, texSize, texSize)
        pose.popPose()
    }

    /**
     * Only the row in mark mode has a button. The horizontal range is PANEL_AVATAR wide, the same
     * 16 px as the button; vertically the whole row counts.
     */
    private fun markButtonEntryAt(panelX: Int, mouseX: Double, mouseY: Double): PeekTargetEntry? {
        val targetUuid = markModeUuid ?: return null
        val right = panelX + PANEL_W - 4
        val markX = right - PANEL_AVATAR - 4
        val mx = mouseX.toInt(); val my = mouseY.toInt()
        if (mx < markX || mx >= markX + PANEL_AVATAR) return null
        val listY = baseY + PANEL_HEADER_H
        if (my < listY) return null
        val row = (my - listY) / PANEL_ROW_H
        if (row !in 0 until peekPanelRows()) return null
        val entry = peekTargets.getOrNull(peekTargetScroll + row) ?: return null
        return if (entry.uuid == targetUuid) entry else null
    }

    /**
     * Also enters mark mode for the entry, so the row shows its button behind the dialog. The
     * reason is limited to 80 characters and the field starts unfocused.
     */
    private fun openMarkPrompt(entry: PeekTargetEntry) {
        markPromptTarget = entry
        markModeUuid = entry.uuid
        val labelW = font.width(Component.translatable("cobblemarket.quick_showcase.mark_reason_label"))
        val fieldX = markDialogX() + 10 + labelW + 4
        val fieldW = (markDialogX() + MARK_DIALOG_W - 10 - fieldX).coerceAtLeast(40)
        val field = EditBox(font, fieldX, markDialogY() + 24, fieldW, 16, Component.literal("")).apply {
            setMaxLength(80)
            setHint(Component.translatable("cobblemarket.quick_showcase.mark_reason_hint"))
        }
        markReasonField = field
        addRenderableWidget(field)
        field.isFocused = false
        setFocused(null)

        pokemonBtn?.visible = false
        idCardBtn?.visible = false
        itemBtn?.visible = false
    }

    /**
     * Closing the dialog also leaves mark mode.
     */
    private fun closeMarkPrompt() {
        markReasonField?.let { removeWidget(it) }
        markReasonField = null
        setFocused(null)
        markPromptTarget = null
        markModeUuid = null

        pokemonBtn?.visible = true
        idCardBtn?.visible = true
        itemBtn?.visible = true
    }

    /**
     * Ignored while an earlier request is still pending. The dialog stays open until onPeekTargets
     * confirms the mark or the request expires; an empty reason is sent as "".
     */
    private fun submitMark() {
        if (pendingMarkResult != null) return
        val target = markPromptTarget ?: return
        playButtonClickSound()
        pendingMarkResult = Triple(target.uuid, true, System.currentTimeMillis() + MARK_RESULT_TIMEOUT_MS)
        SetPeekMarkPayload(target.uuid, markReasonField?.value ?: "").sendToServer()
    }

    /**
     * Blocked while the mark dialog is open. Scrolling moves one row per whole step: a
     * verticalAmount of 1 moves up one row, and fractions below 1 do nothing. The upper limit is
     * positive because the list must be longer than the visible rows.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (markPromptTarget != null) return true
        if (!closing && canSeePeekPanel() && peekPanelSlideFinished() && peekTargets.size > peekPanelRows() &&
            peekPanelContains(peekPanelTargetX(), mouseX, mouseY)) {
            peekTargetScroll = (peekTargetScroll - verticalAmount.toInt()).coerceIn(0, peekTargets.size - peekPanelRows())
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * When the panel is allowed, the scrollbar handles the drag and its new position is used
     * whenever it returns one.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (canSeePeekPanel()) {
            val next = peekTargetScrollBar.mouseDragged(mouseY, peekTargetScroll)
            if (next != null) { peekTargetScroll = next; return true }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Ends a scrollbar drag before the widgets see the release.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (peekTargetScrollBar.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Escape in the base screen closes through here, so it animates out like every other close.
     */
    override fun onClose() = requestClose()

    companion object {
        private const val BTN = 128
        private const val GAP = 24
        private const val LIFT = 10
        // Drop-in time; also the point after which buttons, tooltips and side buttons respond.
        private const val DROP_MS = 220L
        private const val CLOSE_MS = 180L
        // How long a mark request waits for a matching targets payload before it is dropped.
        private const val MARK_RESULT_TIMEOUT_MS = 2000L
        private const val QUICK_BTN = 32
        private const val QUICK_GAP = 8
        private const val QUICK_LIFT = 6
        private const val QUICK_COLS = 2
        private const val QUICK_BLOCK = 72
        private const val QUICK_INSET = 14
        private const val TELEPORT_ICON_TEX = 256
        private const val QUICK_ADD_TEX = 48
        private const val QUICK_BIND_DIALOG_W = 240
        private const val QUICK_BIND_DIALOG_H = 116
        private const val CAMERA_BTN = 32
        private const val CAMERA_GAP = 12
        private const val GALLERY_GAP = 4
        private const val PHOTO_RIGHT_GAP = 4
        private const val PHOTO_V_GAP = 8
        private const val CAMERA_TOP_MARGIN = 2
        private const val CAMERA_TEX = 48
        private const val INSET = 8
        // 128 − 2 × 8 = 112 px, the drawing size for the Pokémon icon and the ID card.
        private const val CONTENT = BTN - INSET * 2
        private const val ICON_SIZE = CONTENT
        // 16 px × 7 = 112, which matches CONTENT.
        private const val ITEM_SCALE = 7f

        private const val PANEL_W = 144
        private const val MARK_DIALOG_W = 240
        private const val MARK_DIALOG_H = 90
        private const val MARK_BTN_W = 80
        private const val MARK_BTN_H = 16
        private const val PANEL_RIGHT_MARGIN = 16
        // Also sets the vertical centre of the whole layout through baseY.
        private const val PANEL_H = 280
        private const val PANEL_HEADER_H = 29
        private const val PANEL_BOTTOM_PAD = 4
        private const val PANEL_ROW_H = 24
        private const val PANEL_AVATAR = 16
        private const val PANEL_SLIDE_MS = 220L
        // Interval between player-list requests while the screen is open.
        private const val TARGETS_REFRESH_MS = 2000L
    }
}

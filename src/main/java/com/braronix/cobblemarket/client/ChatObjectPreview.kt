/*
 * Shows a preview beside the chat when the mouse rests on a chat link whose click command starts
 * with "/cobblemarket " and names an auction, share, review or photo by UUID. The preview is a
 * Pokémon model, an item tooltip, an ID card or a photo. render runs each frame while chat is
 * open: it parses the hovered command, waits out a short dwell, and sends a throttled request
 * through requestOnce. It then draws whatever cached Entry matches. onData and onPhotoData fill
 * that shared cache, but only for ids recorded in requested, so replies nobody asked for are
 * dropped. A click pins the shown preview for a configured number of seconds. beginShow, hide and
 * exitChat keep shownId, the pin and the cry timer consistent with each other.
 */
package com.braronix.cobblemarket.client

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.client.icon.ItemHoverPreview
import com.braronix.cobblemarket.client.icon.PokemonHoverPreview
import com.braronix.cobblemarket.network.AuctionPreviewInfo
import com.braronix.cobblemarket.network.ListingEntry
import com.braronix.cobblemarket.network.ObjectPreviewPayload
import com.braronix.cobblemarket.network.PhotoDataPayload
import com.braronix.cobblemarket.network.RequestObjectPreviewPayload
import com.braronix.cobblemarket.network.RequestPhotoPayload
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.screen.EntryBadgeRenderer
import com.braronix.cobblemarket.screen.ROW_BACKGROUND_TEXTURE
import com.braronix.cobblemarket.screen.drawNineSlice
import com.braronix.cobblemarket.util.RemainingTime
import com.braronix.cobblemarket.util.TextUtil

import java.util.Locale
import java.util.UUID

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.player.RemotePlayer
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.core.RegistryAccess
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

import org.lwjgl.opengl.GL11

internal object ChatObjectPreview {
    /**
     * The mouse must stay on the same link for 120 ms before anything is requested or drawn, so
     * sweeping the cursor across chat sends nothing.
     */
    private const val HOVER_DWELL_MS = 120L
    /**
     * Beyond 64 entries, trimCache evicts the oldest by insertion order.
     */
    private const val CACHE_MAX = 64
    /**
     * Ten minutes, that is 600000 ms, measured from Entry.at; both cached and trimCache enforce
     * it.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L
    /**
     * Bounds the request log; requestOnce drops the oldest ids past 256.
     */
    private const val REQUESTED_MAX = 256
    /**
     * beginShow schedules a cry only if at least 2500 ms have passed since the last one played.
     */
    private const val CRY_COOLDOWN_MS = 2500L
    /**
     * A global gap between any two requests, whatever their ids, on top of the per-id
     * REQUEST_REFRESH_MS.
     */
    private const val REQUEST_MIN_INTERVAL_MS = 550L

    /** Upper bound on animation ticks advanced in a single frame. */
    private const val MAX_SELF_DELTA = 2f

    /**
     * The trailing space is part of the match, so the subcommand is always the first token after
     * it.
     */
    private const val COMMAND_PREFIX = "/cobblemarket "
    /**
     * Used both as the photo subcommand and as the "photo:" key prefix, which keeps photo keys
     * apart from object ids that are bare UUID strings.
     */
    private const val KIND_PHOTO = "photo"

    /** Maximum display width of a chat photo frame. */
    private const val PHOTO_DISPLAY_W = 520

    /**
     * Decoded images wider or taller than this are stored as missing; for example, 3000×1000 is
     * rejected.
     */
    private const val PHOTO_MAX_SIDE = 2048
    /**
     * At most eight cache entries may hold a registered texture; trimCache enforces this after the
     * general size limit.
     */
    private const val PHOTO_CACHE_MAX = 8

    // Coordinates taken from the hovered photo command, keyed by cache id.
    private val photoLocations = HashMap<String, Triple<Int, Int, Int>>()

    /**
     * One cached server reply. Which fields are set decides how draw renders it: idCardRow is
     * checked first, then photoTexture, then isPokemon, and otherwise stack. at is the receive
     * time used for expiry. photoMissing marks a photo that failed to load.
     */
    private class Entry(
        val isPokemon: Boolean,
        val renderable: RenderablePokemon?,
        val state: FloatingState?,
        val stack: ItemStack?,
        val at: Long,
        val listing: ListingEntry? = null,
        val name: Component? = null,
        val auction: AuctionPreviewInfo? = null,
        val pokemonKey: String? = null,
        val isShare: Boolean = false,
        val idCardRow: PlayerOverviewRow? = null,
        val photoTexture: ResourceLocation? = null,
        val photoTexW: Int = 0,
        val photoTexH: Int = 0,
        val photoMissing: Boolean = false,
        val photoLocation: Triple<Int, Int, Int>? = null,
        val photoSigUuid: String = "",
        val photoSigName: String = "",
        val photoBytes: ByteArray? = null,
        val photoName: String = "",
    )

    /**
     * Keys are UUID strings or "photo:<uuid>". Iteration follows insertion order, and assigning to
     * an existing key keeps its old position, so onData refreshes do not move an entry back.
     * onPhotoData removes the key first, so a reloaded photo does go to the end.
     */
    private val cache = LinkedHashMap<String, Entry>()

    /**
     * Maps each id to the time it was last requested. The data handlers ignore payloads whose id
     * is not listed here.
     */
    private val requested = LinkedHashMap<String, Long>()
    /**
     * Minimum time before the same id is requested again.
     */
    private const val REQUEST_REFRESH_MS = 10_000L
    /**
     * Time of the last request of any kind, for the REQUEST_MIN_INTERVAL_MS throttle.
     */
    private var lastRequestAt = 0L

    /**
     * hoverId and hoverSince track the link under the mouse and when it arrived there, which is
     * what the dwell check needs.
     */
    private var hoverId: String? = null
    private var hoverSince = 0L
    /**
     * The id under the mouse on the latest render; onMouseClick compares it with shownId.
     */
    private var lastHoveredId: String? = null

    /**
     * The id whose preview is being drawn; null while hidden. beginShow sets it and hide clears
     * it.
     */
    private var shownId: String? = null

    /** Pinned by click; null when not pinned. */
    private var pinnedId: String? = null
    /**
     * Wall-clock ms at which the pin lapses; 0 when unpinned.
     */
    private var pinnedUntil = 0L
    /**
     * cryAt is the time a scheduled cry should play, or 0 for none. lastCryAt is when one last
     * played.
     */
    private var cryAt = 0L
    private var lastCryAt = 0L
    /**
     * 0 means no frame has been timed since beginShow, so the next animation step advances zero
     * ticks.
     */
    private var lastFrameNanos = 0L

    /** Inner padding of the preview panels. */
    private const val PANEL_PAD = 4
    /**
     * Height of one text row in the item panel.
     */
    private const val LINE_H = 10

    /** Footer row indices that get a currency unit drawn after the price. */
    private var priceRows = mutableSetOf<Int>()

    /**
     * Called every frame. A valid pin takes priority and is drawn even when the mouse is
     * elsewhere. Otherwise the hovered link goes through the dwell, the request and the cache
     * lookup, and any step that yields nothing hides the preview.
     */
    @JvmStatic
    fun render(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val mc = Minecraft.getInstance()
        // Any screen other than chat clears hover and pin state, so a pin does not outlive the
        // chat.
        if (mc.screen !is ChatScreen) {
            exitChat()
            return
        }
        val screen = mc.screen as ChatScreen
        IconRegistry.beginFrame(mouseX, mouseY)
        val now = System.currentTimeMillis()

        // Pinned by click: draw the preview until the pin countdown expires.
        pinnedId?.let { pinned ->
            val entry = if (now < pinnedUntil) cached(pinned, now) else null
            // The entry is null once the pin time has passed or the cached entry has expired or is
            // missing. The pin is then dropped and the same frame falls through to normal hover
            // handling.
            if (entry != null) {
                if (shownId != pinned) beginShow(pinned, entry, now)
                // Show the pin hint only while the mouse is on the pinned item itself.
                val on = hoveredAnnouncement(mc, mouseX, mouseY)
                lastHoveredId = on?.id
                if (lastHoveredId == pinned) {
                    // Rounds the remaining time up to whole seconds; 1500 ms left gives (1500 +
                    // 999) / 1000 = 2.
                    val remain = ((pinnedUntil - now + 999) / 1000).toInt()
                    screen.setTooltipForNextRenderPass(
                        Component.translatable("cobblemarket.chat.preview_pinned_hint", remain)
                    )
                }
                draw(context, entry, mouseX, mouseY)
                return
            }
            // The pin lapsed or its entry is gone.
            pinnedId = null
            pinnedUntil = 0
            hide()
        }

        val hovered = hoveredAnnouncement(mc, mouseX, mouseY)
        lastHoveredId = hovered?.id
        if (hovered == null) {
            exitChat()
            return
        }
        // A new link restarts the dwell timer.
        if (hovered.id != hoverId) {
            hoverId = hovered.id
            hoverSince = now
        }
        // While the dwell runs, any preview still shown for an earlier link is hidden.
        if (now - hoverSince < HOVER_DWELL_MS) {
            hide()
            return
        }

        // Runs every frame after the dwell; requestOnce's own throttles decide whether a packet is
        // actually sent. Until a reply is cached, the lookup below returns null and nothing is
        // drawn.
        requestOnce(hovered, now)
        val entry = cached(hovered.id, now)
        if (entry == null) {
            hide()
            return
        }
        // beginShow runs only when the shown id changes, so pose, frame timing and the cry are not
        // reset every frame.
        if (shownId != hovered.id) {
            beginShow(hovered.id, entry, now)
        }
        screen.setTooltipForNextRenderPass(
            Component.translatable(
                "cobblemarket.chat.preview_pin_hint",
                ClientConfig.chatPreviewPinSeconds,
            )
        )
        draw(context, entry, mouseX, mouseY)
    }

    /**
     * Toggles the pin on the preview being drawn, but only if the previous render saw the mouse on
     * that same link. Clicking the pinned link unpins it.
     */
    @JvmStatic
    fun onMouseClick() {
        val mc = Minecraft.getInstance()
        if (mc.screen !is ChatScreen) return
        val id = shownId ?: return
        // Only react if the mouse is on the same item as the one currently drawn.
        if (lastHoveredId != id) return
        val now = System.currentTimeMillis()
        if (pinnedId == id) {
            pinnedId = null
            pinnedUntil = 0
        } else {
            pinnedId = id
            // The pin lasts at least one second; a configured 0 still gives now + 1000 ms.
            val sec = ClientConfig.chatPreviewPinSeconds.coerceAtLeast(1)
            pinnedUntil = now + sec * 1000L
        }
    }

    /**
     * Builds an Entry from a server reply. An ID card row takes priority over the Pokémon flag;
     * otherwise the reply is a Pokémon or an item. An unknown species or an empty item returns
     * without caching, and the id stays in requested, so the hover can ask again after
     * REQUEST_REFRESH_MS.
     */
    @JvmStatic
    fun onData(payload: ObjectPreviewPayload) {
        if (!requested.containsKey(payload.id)) return
        val now = System.currentTimeMillis()
        val level = Minecraft.getInstance().level ?: return
        val entry = when {
            payload.idCardRow != null -> Entry(
                false, null, null, null, now,
                idCardRow = payload.idCardRow,
            )
            payload.isPokemon -> {
                // A malformed id or an unknown species drops the reply.
                val speciesId = ResourceLocation.tryParse(payload.speciesId) ?: return
                val species = PokemonSpecies.getByIdentifier(speciesId) ?: return
                val aspects = payload.aspects.toMutableSet()
                // The shiny flag is folded into the aspects, so the model shows the shiny form
                // even when the aspect list leaves it out.
                if (payload.shiny && "shiny" !in aspects) aspects += "shiny"
                val held = payload.heldItemNbt?.let {
                    ItemStack.parseOptional(level.registryAccess(), it)
                } ?: ItemStack.EMPTY
                // Aspects are sorted so their order does not change the key; for example,
                // "cobblemon:pikachu|female,shiny".
                val key = payload.speciesId + "|" + aspects.sorted().joinToString(",")
                val prev = cache[payload.id]
                // On a refresh of the same species and aspects, the old renderable and
                // FloatingState are kept, so the running animation is not restarted.
                val reuse = prev?.takeIf { it.isPokemon && it.pokemonKey == key }
                // Reuse the renderable and animation state when the same Pokémon is refreshed.
                val renderable = reuse?.renderable
                    ?: RenderablePokemon(
                        species,
                        aspects,
                        if (payload.heldItemVisible) held else ItemStack.EMPTY,
                    )
                val floatingState = reuse?.state ?: FloatingState()
                // The name is built only for listings, because draw shows the info panel only when
                // both listing and name are present.
                Entry(
                    true, renderable, floatingState, null, now,
                    payload.listing,
                    if (payload.listing != null)
                        EntryBadgeRenderer.nameWithShinyStar(
                            Component.translatable(speciesNameKey(payload.speciesId)),
                            payload.shiny,
                        )
                    else null,
                    payload.auction,
                    pokemonKey = key,
                    isShare = payload.isShare,
                    idCardRow = payload.idCardRow,
                )
            }
            else -> {
                val itemNbt = payload.itemNbt
                // Item NBT is used when sent; otherwise the stack is built from the item id and
                // component spec.
                val stack = if (itemNbt != null) iconStackOf(payload.itemId, itemNbt)
                    else ItemComponentsDisplay.iconStack(payload.itemId, payload.itemComponentsSpec)
                if (stack == null || stack.isEmpty) return
                // A count of zero or less would make the stack empty, so it is raised to at least
                // 1.
                stack.count = payload.count.coerceAtLeast(1)
                Entry(
                    false, null, null, stack, now,
                    auction = payload.auction,
                    isShare = payload.isShare,
                    idCardRow = payload.idCardRow,
                )
            }
        }
        // Replaces any earlier entry for the id; trimCache then applies expiry and the size
        // limits.
        cache[payload.id] = entry
        trimCache(now)
    }

    /**
     * Caches a received photo under "photo:<id>". Empty bytes, a failed decode or out-of-range
     * dimensions store the missing marker. cached hides that marker, and requestOnce may ask for
     * the photo again.
     */
    @JvmStatic
    fun onPhotoData(payload: PhotoDataPayload) {
        val key = KIND_PHOTO + ":" + payload.photoId
        if (!requested.containsKey(key)) return
        val now = System.currentTimeMillis()
        // The previous entry's texture is released before it is replaced, so a reload does not
        // leave the old texture registered.
        cache.remove(key)?.let(::destroyPhotoTexture)
        if (payload.bytes.isEmpty()) {
            cache[key] = missingPhotoEntry(now)
            return
        }
        val decoded = PhotoImageCodec.decode(payload.bytes)
        if (decoded == null || decoded.width <= 0 || decoded.height <= 0 ||
            decoded.width > PHOTO_MAX_SIDE || decoded.height > PHOTO_MAX_SIDE
        ) {
            cache[key] = missingPhotoEntry(now)
            return
        }
        val image = PhotoImageCodec.toNativeImage(decoded)
        val location = PhotoTextureIds.next("photo_chat")
        // If registration throws, the texture manager never took the image, so it is closed here
        // and the photo is stored as missing.
        try {
            Minecraft.getInstance().textureManager.register(location, DynamicTexture(image))
        } catch (e: Exception) {
            // Registration failed: free the image ourselves.
            image.close()
            CobbleMarket.LOGGER.warn("Failed to register chat photo texture: {}", e.message)
            cache[key] = missingPhotoEntry(now)
            return
        }
        // The location is the one requestOnce took from the hovered command. The raw bytes are
        // kept so photoForFavorite can hand them out without a new request.
        cache[key] = Entry(
            isPokemon = false, renderable = null, state = null, stack = null, at = now,
            photoTexture = location, photoTexW = image.width, photoTexH = image.height,
            photoLocation = photoLocations[key],
            photoSigUuid = payload.signatureUuid, photoSigName = payload.signatureName,
            photoBytes = payload.bytes, photoName = payload.name,
        )
        trimCache(now)
    }

    /** Marks a photo that could not be loaded; it stays cached but is never shown. */
    private fun missingPhotoEntry(now: Long) =
        Entry(isPokemon = false, renderable = null, state = null, stack = null, at = now, photoMissing = true)

    /** Photo already received by the client, for adding to favorites without reloading. */
    class PhotoForFavorite(
        val bytes: ByteArray,
        val name: String,
        val width: Int,
        val height: Int,
        val location: Triple<Int, Int, Int>?,
        val signatureUuid: String,
        val signatureName: String,
    )

    /** Data of a photo already in the chat cache, or null if it is not loaded. */
    @JvmStatic
    fun photoForFavorite(photoId: String): PhotoForFavorite? {
        // Returns null for a missing marker or a non-photo entry, since neither holds bytes.
        val e = cache[KIND_PHOTO + ":" + photoId] ?: return null
        val bytes = e.photoBytes ?: return null
        return PhotoForFavorite(bytes, e.photoName, e.photoTexW, e.photoTexH, e.photoLocation, e.photoSigUuid, e.photoSigName)
    }

    /**
     * A no-op for entries without a texture, which is why every eviction path can call it whatever
     * the entry kind.
     */
    private fun destroyPhotoTexture(entry: Entry) {
        val tex = entry.photoTexture ?: return
        // Failures while releasing are ignored.
        runCatching { Minecraft.getInstance().textureManager.release(tex) }
    }

    /** Drops all photo entries and their textures from the cache. */
    @JvmStatic
    fun resetPhotos() {
        // Nothing to do when no photo entry, photo request record or stored location exists.
        if (cache.values.none { it.photoTexture != null || it.photoMissing } &&
            requested.keys.none { it.startsWith(KIND_PHOTO + ":") } && photoLocations.isEmpty()
        ) return
        // Uses an explicit iterator so matching entries can be removed during the walk. Both
        // textured and missing photos go.
        val it = cache.entries.iterator()
        while (it.hasNext()) {
            val en = it.next()
            if (en.value.photoTexture != null || en.value.photoMissing) {
                destroyPhotoTexture(en.value)
                it.remove()
            }
        }
        // Clearing the photo request records makes later hovers request photos afresh. onPhotoData
        // drops replies still on their way for these ids.
        requested.keys.removeAll { it.startsWith(KIND_PHOTO + ":") }
        photoLocations.clear()
    }

    /**
     * Sizes the photo to the space right of the chat. The width is the smallest of 520, the free
     * width and a height-derived limit. For example, with screenH 480 and a reserve of 40: maxH =
     * 416, maxByHeight = 416 * 640 / 360 = 739, so the width is min(520, avail, 739).
     */
    private fun drawPhoto(context: GuiGraphics, entry: Entry, mouseX: Int, mouseY: Int) {
        val screenW = context.guiWidth()
        val screenH = context.guiHeight()
        val hud = Minecraft.getInstance().gui.chat
        // The right edge of the chat, with 12 scaled pixels added to its width.
        val chatRight = hud.width + (12.0 * hud.scale).toInt()
        val areaLeft = chatRight + 8f
        val areaRight = screenW - 8f
        // Used only to cap the width. The picture is at least 160 wide even when the area beside
        // the chat is narrower.
        val avail = (areaRight - areaLeft).toInt().coerceAtLeast(160)
        // Leave room below the frame for the control bar.
        val reserve = ChatPhotoTip.reservedBelowFrame()
        val maxH = screenH - 24 - reserve
        val maxByHeight = maxH * 640 / 360
        val pictureW = minOf(PHOTO_DISPLAY_W, avail, maxByHeight).toFloat()
        val pictureH = PhotoFrame.heightForWidth(pictureW)
        // Right-align the frame within the area beside the chat.
        val left = maxOf(areaRight - pictureW, areaLeft)
        val top = maxOf((screenH - pictureH) / 2f, 2f)
        PhotoFrame.draw(
            context, left, top, pictureW, entry.photoTexture, entry.photoTexW, entry.photoTexH,
        )
        // The signature is drawn only when a signer UUID is present; a name alone does not show.
        if (entry.photoSigUuid.isNotBlank()) {
            PhotoFrame.drawSignature(context, left, top, pictureW, entry.photoSigName)
        }
        val loc = entry.photoLocation
        if (loc != null) {
            PhotoFrame.drawLocation(context, left, top, pictureW, loc.first, loc.second, loc.third)
        }
        // Control bar for the shown photo.
        shownId?.removePrefix(KIND_PHOTO + ":")?.let {
            ChatPhotoTip.renderBar(context, mouseX, mouseY, it, left, top, pictureW, pictureH)
        }
    }

    /**
     * Clears hover, click and pin state in one step, then hides.
     */
    private fun exitChat() {
        hoverId = null
        lastHoveredId = null
        pinnedId = null
        pinnedUntil = 0
        hide()
    }

    /** Restarts the pin timer if a preview is pinned. */
    fun refreshPin() {
        // A no-op unless something is pinned. It uses the same one-second minimum as onMouseClick.
        pinnedId ?: return
        val sec = ClientConfig.chatPreviewPinSeconds.coerceAtLeast(1)
        pinnedUntil = System.currentTimeMillis() + sec * 1000L
    }

    /**
     * Stops the animations and quirks on the state of the Pokémon that was shown, since that
     * FloatingState may be reused by a later refresh. It also cancels any pending cry.
     */
    private fun hide() {
        ChatPhotoTip.onPreviewHidden()
        shownId?.let { cache[it] }?.let {
            it.state?.activeAnimations?.clear()
            it.state?.quirks?.clear()
        }
        shownId = null
        cryAt = 0L
    }

    /**
     * Marks the entry as shown and resets its frame timer and pose. A Pokémon cry is scheduled 400
     * ms later if the cooldown has passed. For example, with lastCryAt 1000 and now 3600, the gap
     * of 2600 is at least 2500, so cryAt becomes 4000.
     */
    private fun beginShow(id: String, entry: Entry, now: Long) {
        shownId = id
        lastFrameNanos = 0L
        entry.state?.let { state ->
            state.currentPose = null
            state.primaryAnimation = null
            state.poseIntensity = 1f
        }
        cryAt = if (entry.isPokemon && now - lastCryAt >= CRY_COOLDOWN_MS) now + 400L else 0L
    }

    private fun speciesNameKey(speciesId: String): String {
        // "cobblemon:Bulbasaur" becomes "cobblemon.species.bulbasaur.name"; an id with no colon is
        // used whole.
        val normalized = speciesId.substringAfter(':').lowercase(Locale.ROOT)
        return "cobblemon.species.$normalized.name"
    }

    /**
     * Player model for the ID card: the loaded player if present, otherwise a stand-in
     * built from the tab list entry with the row's model parts and armor. Null when neither is available.
     */
    private fun resolveIdCardPlayer(row: PlayerOverviewRow): Player? {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null
        // A player already loaded in the level is returned as is, without the row's model parts or
        // armor.
        level.getPlayerByUUID(row.uuid)?.let { return it }
        val connection = mc.connection ?: return null
        val info = connection.getPlayerInfo(row.uuid) ?: return null
        // Any exception while building the model gives null, and the card is drawn with that null.
        return runCatching {
            val fake = RemotePlayer(level, info.profile)
            (fake as PlayerModelPartsAccess).setModelParts(row.modelParts)
            val access = level.registryAccess()
            equipIdCardItem(fake, access, EquipmentSlot.HEAD, row.headItem)
            equipIdCardItem(fake, access, EquipmentSlot.CHEST, row.chestItem)
            equipIdCardItem(fake, access, EquipmentSlot.LEGS, row.legsItem)
            equipIdCardItem(fake, access, EquipmentSlot.FEET, row.feetItem)
            fake
        }.getOrNull()
    }

    /**
     * Draws the entry by priority: ID card, photo, Pokémon model with an optional info panel, then
     * item with its tooltip panel. mx is half the GUI width and my is the full GUI height.
     */
    private fun draw(context: GuiGraphics, entry: Entry, mouseX: Int, mouseY: Int) {
        val mx = context.guiWidth() * 0.5f
        val my = context.guiHeight()
        val idRow = entry.idCardRow
        // The 440-wide card is centred in the area right of the chat and clamped to [8, right −
        // 448]. maxLeft is at least 8, so the range is never inverted. For example, with width 960
        // and chat right 332: areaLeft 340, desiredLeft = 340 + (960 − 340 − 440) / 2 = 430,
        // maxLeft = 512, so left = 430.
        if (idRow != null) {
            val hud = Minecraft.getInstance().gui.chat
            val chatRight = hud.width + (12.0 * hud.scale).toInt()
            val areaLeft = (chatRight + 8).toFloat()
            val areaRight = context.guiWidth().toFloat()
            val desiredLeft = areaLeft + (areaRight - areaLeft - 440) / 2f
            val maxLeft = maxOf(areaRight - 440 - 8f, 8f)
            val left = desiredLeft.coerceIn(8f, maxLeft)
            // Centres a card 247.5 units tall vertically.
            val top = (my - 247.5f) / 2f
            IdCardRenderer.draw(context,
                Minecraft.getInstance().font, idRow, left, top, resolveIdCardPlayer(idRow))
            return
        }
        if (entry.photoTexture != null) { drawPhoto(context, entry, mouseX, mouseY); return }
        if (entry.isPokemon) {
            val renderable = entry.renderable ?: return
            val state = entry.state ?: return
            if (ClientConfig.iconAnimMode == IconAnimMode.FLOAT) advanceAnimation(state)
            // The cry plays on the first frame at or after cryAt, and the cooldown starts from
            // that moment.
            if (cryAt != 0L && System.currentTimeMillis() >= cryAt) {
                cryAt = 0L
                IconCryClick.play(state, renderable)
                lastCryAt = System.currentTimeMillis()
            }
            PokemonHoverPreview.render(context, renderable, state, 0, my, mx, false)
            clearDepthBeforePanel(context)
            val listing = entry.listing
            val name = entry.name
            if (listing != null && name != null) {
                val footer = when {
                    // Shared Pokémon get an empty footer, auctions get their rows without a
                    // divider, and other listings get null.
                    entry.isShare -> emptyList()  // only model, no offer/buyer/time
                    entry.auction != null -> auctionFooterLines(entry.auction, false)
                    else -> null
                }
                drawPokemonInfoPanel(context, listing, name, my, footer)
            }
        } else {
            val stack = entry.stack ?: return
            ItemHoverPreview.render(context, stack, 0, my, mx)
            clearDepthBeforePanel(context)
            val auction = entry.auction
            // Auction details go below the item tooltip, after a divider.
            val footer = auction?.let { auctionFooterLines(it, true) }
            drawItemTooltipPanel(context, stack, my, footer)
        }
    }

    private fun clearDepthBeforePanel(context: GuiGraphics) {
        // The 3D preview wrote depth; clear it so the panel drawn next is not hidden behind the model.
        context.flush()
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)
    }

    /**
     * Centres the panel at three quarters of the screen width and clamps it to [0, screenW −
     * panelW − 4]. For example, 640 wide with panelW 200 gives 480 − 100 = 380, within the maximum
     * of 436.
     */
    private fun panelXFor(context: GuiGraphics, panelW: Int): Int {
        val screenW = context.guiWidth()
        // Center the panel at three quarters of the screen width.
        val areaRight = (screenW * 0.75f).toInt()
        return (areaRight - panelW / 2).coerceIn(0, maxOf(0, screenW - panelW - 4))
    }

    /** Left edge of the item panel: right of the centered 3D item preview, kept on screen. */
    private fun itemPanelXFor(context: GuiGraphics, panelW: Int): Int {
        // For example, screenW 640: the panel starts at 392; a 300-wide panel is pulled left to
        // 640 − 300 − 4 = 336.
        val screenW = context.guiWidth()
        // Right edge of the item preview, which is centered on screen
        val modelRight = screenW / 2 + 64
        // 8px gap between the preview and the panel
        val panelLeft = modelRight + 8
        return minOf(panelLeft, screenW - panelW - 4).coerceAtLeast(0)
    }

    /**
     * Tooltip panel beside the [ItemHoverPreview] for shared items.
     * [footer] rows are appended below the tooltip; a null text draws a divider.
     */
    private fun drawItemTooltipPanel(context: GuiGraphics, stack: ItemStack, screenHeight: Int, footer: List<Pair<Component?, Int>>? = null) {
        // An empty tooltip draws nothing. The width comes from the unwrapped tooltip lines and the
        // footer rows, including unit space on price rows, capped by the free space right of the
        // preview. The tooltip is then wrapped to that width, while footer rows are truncated
        // instead.
        val mc = Minecraft.getInstance()
        val tooltip = ItemComponentsDisplay.itemTooltip(stack, mc.player, TooltipFlag.NORMAL)
        if (tooltip.isEmpty()) return
        val font = mc.font
        val previewHalf = 64  // half of the item preview box
        // The room from the preview's right edge plus 8 to screen − 4, less padding, and never
        // below 48.
        val maxContentW = (context.guiWidth() - 4 - (context.guiWidth() / 2 + previewHalf + 8) - PANEL_PAD * 2).coerceAtLeast(48)
        val availH = screenHeight - 16
        // For example, screenHeight 240: availH 224, so maxRows = (224 − 8) / 10 = 21.
        val maxRows = ((availH - PANEL_PAD * 2) / LINE_H).coerceAtLeast(1)
        val footerRows = footer ?: emptyList()
        // The footer's rows are reserved first and the tooltip gets the rest, but at least 1. With
        // 21 rows and 8 footer rows, the tooltip keeps 13.
        val tooltipRows = (maxRows - footerRows.size).coerceAtLeast(1)
        // Width of the currency unit drawn after price rows.
        val unitW = currencyUnitWidth(font, false)
        val tooltipMaxW = tooltip.maxOfOrNull { font.width(it) } ?: 0
        val footerMaxW = footerRows.mapIndexed { i, (text, _) ->
            (text?.let { font.width(it) } ?: 0) + (if (i in priceRows) unitW else 0)
        }.maxOrNull() ?: 0
        val rawTextW = maxOf(tooltipMaxW, footerMaxW)
        val contentW = minOf(rawTextW, maxContentW).coerceAtLeast(48)
        val wrappedTooltip = tooltip.flatMap { font.split(it, contentW) }
        val tooltipPart = wrappedTooltip.take(tooltipRows).map { it to 0xFFFFFF }
        val footerPart = footerRows.mapIndexed { i, (text, color) ->
            val limit = if (i in priceRows) (contentW - unitW).coerceAtLeast(1) else contentW
            // Price rows are cut shorter by the unit width so the currency unit still fits inside
            // contentW.
            text?.let { TextUtil.truncateStyled(it, limit).visualOrderText } to color
        }
        val lines = tooltipPart + footerPart
        val footerOffset = tooltipPart.size
        // If the tooltip plus footer still exceed maxRows, the extra rows are dropped and marked
        // with the ellipsis below.
        val shown = lines.take(maxRows)
        val panelW = contentW + PANEL_PAD * 2
        val px = itemPanelXFor(context, panelW)
        val panelH = shown.size * LINE_H + PANEL_PAD * 2
        // Centres the panel vertically on the screen.
        val top = screenHeight / 2 - panelH / 2
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, px, top, panelW, panelH, 1, 120)
        shown.forEachIndexed { index, (line, col) ->
            val y = top + PANEL_PAD + index * LINE_H
            // Divider between tooltip and footer
            if (line == null) {
                context.fill(px + PANEL_PAD, y + 4, px + PANEL_PAD + contentW, y + 5, 0xFF888888.toInt())
            } else {
                val endX = context.drawString(font, line, px + PANEL_PAD, y, col, true)
                // Subtracting footerOffset turns the panel row into a footer index, as priceRows
                // stores. Tooltip rows give negative numbers, which are never in the set.
                if ((index - footerOffset) in priceRows) drawCurrencyUnit(context, font, false, endX, y, 0xFFAA00)
            }
        }
        // Draws the ellipsis at the right end of the last visible row when rows were cut.
        if (shown.size < lines.size) {
            context.drawString(font, Component.literal("…"), px + panelW - PANEL_PAD - font.width("…"), top + PANEL_PAD + (shown.size - 1) * LINE_H, 0x888888)
        }
    }

    /** Auction rows for the preview panels; records the price row indices in [priceRows]. */
    private fun auctionFooterLines(info: AuctionPreviewInfo, withDivider: Boolean): List<Pair<Component?, Int>> = buildList {
        // Rebuilt on every draw. priceRows is replaced, and each price index is the list size just
        // before that row is added. With a divider, the rows are divider 0, seller 1, current 2,
        // starting 3 and increment 4, giving {2, 3, 4}; without a divider they are {1, 2, 3}.
        priceRows = mutableSetOf()
        if (withDivider) add(null to 0xFFFFFF)
        add(
            Component.translatable("cobblemarket.auction.seller")
                .append(Component.literal(info.sellerName))
                to 0xFFFFFF,
        )

        // Current bid, or the starting price while there are no bids.
        val cur = Component.translatable("cobblemarket.auction.current_price")
            .append(if (info.currentPrice > 0) goldPrice(info.currentPrice) else Component.translatable("cobblemarket.auction.from").append(goldPrice(info.startingPrice)))
        priceRows.add(size)
        add((if (info.bidCount > 0) cur.append(Component.literal("  ×${info.bidCount}").withStyle(ChatFormatting.GRAY)) else cur) to 0xFFFFFF)
        priceRows.add(size)
        add(Component.translatable("cobblemarket.auction.starting_price_label").append(goldPrice(info.startingPrice)) to 0xFFFFFF)
        priceRows.add(size)
        add(Component.translatable("cobblemarket.auction.min_increment_label").append(goldPrice(info.minIncrement)) to 0xFFFFFF)
        add(Component.translatable("cobblemarket.auction.ends")
            .append(RemainingTime.text(info.endsAt, "cobblemarket.auction.ending")) to RemainingTime.color(info.endsAt))

        // A leader row appears only when a bidder name is present.
        if (info.currentBidderName.isNotEmpty()) {
            add(Component.translatable("cobblemarket.auction.leader")
                .append(Component.literal(info.currentBidderName)) to 0xFFDD66)
        }

        // Mark the viewer's own listing.
        val self = Minecraft.getInstance().player
        // The own-listing mark is added when the local player's UUID equals the seller's.
        if (self?.uuid == info.sellerUuid) {
            add(Component.translatable("cobblemarket.auction.mine_mark") to 0x55FF55)
        }
    }

    /**
     * Measures twice. The first pass, with no stats chart, gives the text height; the space left
     * over, screenHeight − 4 − panel height − 8, sets the chart scale. Width and height are then
     * measured again at that scale, and the panel is drawn at three-quarter width.
     */
    private fun drawPokemonInfoPanel(context: GuiGraphics, listing: ListingEntry, name: Component, screenHeight: Int, footer: List<Pair<Component?, Int>>? = null) {
        val canShowStats = StatsChart.of(listing) != null
        val chartDrawScale = if (canShowStats) {
            val contentWOriginal = EntryBadgeRenderer.infoPanelContentWidth(listing, name, footer, 0f)
            val contentHOriginal = EntryBadgeRenderer.measureInfoLinesHeight(listing, contentWOriginal, footer, 0f)
            val availableH = screenHeight - 4 - (contentHOriginal + PANEL_PAD * 2) - 8
            StatsChart.panelScaleForAvailableHeight(availableH)
        } else 0f
        val contentW = EntryBadgeRenderer.infoPanelContentWidth(listing, name, footer, chartDrawScale)
        val panelW = contentW + PANEL_PAD * 2
        val panelH = EntryBadgeRenderer.measureInfoLinesHeight(listing, contentW, footer, chartDrawScale) + PANEL_PAD * 2
        val px = panelXFor(context, panelW)
        // Vertically centred, but at least 2 pixels from the top.
        val py = ((screenHeight - panelH) / 2).coerceAtLeast(2)
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, px, py, panelW, panelH, 1, 120)
        EntryBadgeRenderer.drawInfoLines(
            context, listing, name, px + panelW / 2, py + PANEL_PAD, contentW, contentW, footer,
            drawBackground = true, forcedStatsScale = chartDrawScale,
        )
    }

    /**
     * Turns elapsed real time into animation ticks at 20 per second, capped at MAX_SELF_DELTA. For
     * example, 50 ms gives 1 tick, and a 500 ms stall gives 10, capped to 2.
     */
    private fun advanceAnimation(state: FloatingState) {
        val now = System.nanoTime()
        val seconds = if (lastFrameNanos == 0L) 0f
        else ((now - lastFrameNanos) / 1_000_000_000f * 20f).coerceAtMost(MAX_SELF_DELTA)
        lastFrameNanos = now
        state.updatePartialTicks(seconds)
    }

    private fun cached(id: String, now: Long): Entry? {
        val entry = cache[id] ?: return null
        // Expired entries are removed and their texture released at lookup time, not only in
        // trimCache.
        if (now - entry.at > CACHE_TTL_MS) {
            cache.remove(id)
            destroyPhotoTexture(entry)
            return null
        }
        // Missing photos stay cached but are never shown.
        if (entry.photoMissing) return null
        return entry
    }

    /**
     * Sends at most one request per id every REQUEST_REFRESH_MS, and at most one overall every
     * REQUEST_MIN_INTERVAL_MS. For example, hovering A at t=0 sends a request; moving to B at
     * t=300 sends nothing until t reaches 550.
     */
    private fun requestOnce(hovered: Hovered, now: Long) {
        if (hovered.kind == KIND_PHOTO) {
            val location = hovered.location
            // The coordinates from the hovered command are stored on every call, even when no
            // request is sent, so onPhotoData can attach them.
            if (location != null) photoLocations[hovered.id] = location else photoLocations.remove(hovered.id)
            // A loaded photo is not requested again; a missing one may be retried.
            val existing = cache[hovered.id]
            // A loaded photo is never requested again; a missing one may be retried.
            if (existing != null && !existing.photoMissing) return
        }
        // Re-ask only after 10s: a lost answer should not permanently block a request, but not spam it either.
        val last = requested[hovered.id]
        if (last != null && now - last < REQUEST_REFRESH_MS) return
        if (now - lastRequestAt < REQUEST_MIN_INTERVAL_MS) return
        lastRequestAt = now
        requested[hovered.id] = now
        // Assigning to an existing key keeps its old position, so ids first requested long ago are
        // the first to be evicted.
        while (requested.size > REQUESTED_MAX) {
            val oldest = requested.keys.firstOrNull() ?: break
            requested.remove(oldest)
        }
        // Photo requests carry the bare UUID; object requests carry the kind and the id.
        if (hovered.kind == KIND_PHOTO) {
            sendToServer(RequestPhotoPayload(hovered.id.removePrefix(KIND_PHOTO + ":")))
        } else {
            sendToServer(RequestObjectPreviewPayload(hovered.kind, hovered.id))
        }
    }

    /**
     * Runs three passes in order: remove expired entries, cut the cache to CACHE_MAX oldest-first,
     * then cut textured entries to PHOTO_CACHE_MAX, oldest textured first. Each removal releases
     * any texture.
     */
    private fun trimCache(now: Long) {
        val iterator = cache.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next().value
            if (now - entry.at > CACHE_TTL_MS) {
                destroyPhotoTexture(entry)
                iterator.remove()
            }
        }
        while (cache.size > CACHE_MAX) {
            val oldest = cache.keys.firstOrNull() ?: break
            cache.remove(oldest)?.let(::destroyPhotoTexture)
        }
        while (cache.values.count { it.photoTexture != null } > PHOTO_CACHE_MAX) {
            val oldest = cache.entries.firstOrNull { it.value.photoTexture != null }?.key ?: break
            cache.remove(oldest)?.let(::destroyPhotoTexture)
        }
    }

    /**
     * id is the cache key, a UUID string with the "photo:" prefix for photos. kind is the value
     * sent to the server. location is set only for photos.
     */
    private class Hovered(
        val id: String,
        val kind: String,
        val location: Triple<Int, Int, Int>? = null,
    )

    /**
     * Finds /cobblemarket object command under the mouse and extracts the object UUID.
     */
    private fun hoveredAnnouncement(client: Minecraft, mouseX: Int, mouseY: Int): Hovered? {
        /**
         * Reads the click command of the chat component under the mouse. The first token picks the
         * kind: "auction" and "auctionpeek" both become "auction", and "review" becomes
         * "buyorder". Any other token gives null.
         */
        val style = client.gui.chat.getClickedComponentStyleAt(mouseX.toDouble(), mouseY.toDouble()) ?: return null
        val command = style.clickEvent?.value ?: return null
        if (!command.startsWith(COMMAND_PREFIX)) return null
        val rest = command.substring(COMMAND_PREFIX.length)
        val parts = rest.split(' ')
        val sub = parts.getOrNull(0) ?: return null
        val kind = when (sub) {
            "auction" -> "auction"
            "auctionpeek" -> "auction"
            "share" -> "share"
            "review" -> "buyorder"
            KIND_PHOTO -> KIND_PHOTO
            else -> return null
        }
        /**
         * A missing second token returns null straight from this function, because runCatching is
         * inline. A malformed UUID throws, and the exception is caught as null.
         */
        val uuid = runCatching { UUID.fromString(parts.getOrNull(1) ?: return null) }.getOrNull() ?: return null
        if (kind == KIND_PHOTO) {
            // Tokens 2 to 4 are read as coordinates only when all three parse; for example,
            // "/cobblemarket photo <uuid> 10 64 -5" gives (10, 64, -5).
            val location = if (parts.size >= 5) {
                val x = parts[2].toIntOrNull()
                val y = parts[3].toIntOrNull()
                val z = parts[4].toIntOrNull()
                if (x != null && y != null && z != null) Triple(x, y, z) else null
            } else {
                null
            }
            return Hovered(KIND_PHOTO + ":" + uuid.toString(), kind, location)
        }
        return Hovered(uuid.toString(), kind)
    }

    private fun equipIdCardItem(fake: RemotePlayer, access: RegistryAccess, slot: EquipmentSlot, nbt: CompoundTag?) {
        val item = if (nbt != null) ItemStack.parseOptional(access, nbt) ?: ItemStack.EMPTY else ItemStack.EMPTY
        fake.setItemSlot(slot, item)
    }

    /** Gold-font price with a trailing space before the unit drawn via [drawCurrencyUnit]. */
    private fun goldPrice(v: Int): Component = Component.literal(formatPrice(v) + " ").withStyle(ChatFormatting.GOLD)
}

package com.braronix.cobblemarket.client

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.PropertyMap
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.core.component.DataComponents
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.ResolvableProfile
import java.util.Optional
import java.util.UUID

/**
 * Player-head photo stickers, each with a list of label keys.
 *
 * Heads are plain player-head stacks carrying a `minecraft:profile` [ResolvableProfile] for a fixed UUID. The full
 * profile is resolved asynchronously, then the skin is loaded; once the skin is ready, [tick] captures the head to a
 * 2D icon via [PhotoStickerItems.renderIcon]. A failed capture leaves the head without an icon.
 */
object PhotoHeadStickers {
    private data class Head(val uuid: UUID, val labels: List<String>)

    /**
     * List position is the slot index shared by [cached] and every per-slot list, so reordering
     * changes which icon and labels a stack gets.
     */
    private val HEADS = listOf(
        Head(UUID.fromString("6b8d9b8a-9580-4f8c-b72d-220328d4aea3"), listOf("cobblemarket.photo.sticker_head_author")),
        Head(UUID.fromString("407d8a8a-fc9c-4d34-8871-c9c170d677d6"), listOf(
            "cobblemarket.photo.sticker_head_fusion_owner",
            "cobblemarket.photo.sticker_head_multi_battle",
        )),
    )

    private var cached: List<ItemStack>? = null
    /** Per-head icon (indexed like [cached], `null` until iconified). */
    private var iconImages: MutableList<NativeImage?> = mutableListOf()
    private var iconTextures: MutableList<ResourceLocation?> = mutableListOf()
    // Per-slot flags: whether the head's skin has finished loading, and whether [tick] is done with its icon.
    private var skinReady: MutableList<Boolean> = mutableListOf()
    private var iconSettled: MutableList<Boolean> = mutableListOf()
    private var iconsSettled = false
    private val iconActions = ArrayList<() -> Unit>()

    /** The head sticker stacks; built once and cached. */
    fun stacks(client: Minecraft): List<ItemStack> {
        val existing = cached
        if (existing != null) return existing
        val size = HEADS.size
        // The lists are sized before any head is built because a failed resolve or skin load can
        // call [markSkinReady] while [newHead] is still running.
        iconImages = MutableList(size) { null }
        iconTextures = MutableList(size) { null }
        skinReady = MutableList(size) { false }
        iconSettled = MutableList(size) { false }
        return HEADS.mapIndexed { index, head ->
            newHead(client, index, head.uuid)
        }.also { cached = it }
    }

    /**
     * Rasterizes each head's 2D icon once its skin is ready, and runs the queued [whenIconsSettled] actions once every
     * head has settled.
     */
    fun tick(client: Minecraft) {
        val heads = cached ?: return
        if (iconsSettled) return
        for (index in heads.indices) {
            if (iconSettled[index] || !skinReady[index]) continue
            // A throw and a null result are handled the same way. The slot settles without an icon
            // and is never retried, so one bad capture cannot hold back the queued actions.
            val image = runCatching { PhotoStickerItems.renderIcon(client, heads[index]) }.getOrNull()
            if (image == null) {
                iconSettled[index] = true
                continue
            }
            val texture = PhotoTextureIds.next("photo_head")
            client.textureManager.register(texture, DynamicTexture(image))
            iconImages[index] = image
            iconTextures[index] = texture
            iconSettled[index] = true
        }
        if (iconSettled.all { it }) {
            iconsSettled = true
            // [iconsSettled] is already set, so an action that calls [whenIconsSettled] runs at
            // once. The snapshot and clear make each queued action run only once.
            val actions = iconActions.toList()
            iconActions.clear()
            actions.forEach { it() }
        }
    }

    /** Whether the stack is one of the head stickers (by identity or by profile UUID). */
    fun isPhotoHead(stack: ItemStack): Boolean = indexOf(stack) != null

    /** Label keys for a given stack (empty if not a photo head stack). */
    fun labelsFor(stack: ItemStack): List<String> = indexOf(stack)?.let { HEADS.getOrNull(it)?.labels } ?: emptyList()

    /** Icon texture for a stack, `null` if not an iconified photo head. */
    fun iconTexture(stack: ItemStack): ResourceLocation? = indexOf(stack)?.let { iconTextures.getOrNull(it) }

    /** The head's 2D icon bitmap, `null` until [tick] iconifies it. */
    fun iconImage(stack: ItemStack): NativeImage? = indexOf(stack)?.let { iconImages.getOrNull(it) }

    fun iconsSettled(): Boolean = iconsSettled

    fun whenIconsSettled(action: () -> Unit) {
        if (iconsSettled) {
            action()
        } else {
            iconActions.add(action)
        }
    }

    private fun indexOf(stack: ItemStack): Int? {
        val heads = cached ?: return null
        // Identity is checked first. After that, a copy of a sticker, or any stack whose profile
        // carries the same UUID, matches by UUID.
        heads.indexOfFirst { it === stack }.takeIf { it >= 0 }?.let { return it }
        val uuid = stack.get(DataComponents.PROFILE)?.gameProfile()?.id ?: return null
        return heads.indexOfFirst { it.get(DataComponents.PROFILE)?.gameProfile()?.id == uuid }.takeIf { it >= 0 }
    }

    private fun newHead(client: Minecraft, index: Int, uuid: UUID): ItemStack {
        val stack = ItemStack(Items.PLAYER_HEAD)
        // The placeholder profile holds the UUID and an empty name, so [indexOf] can match this
        // stack before the full profile resolves.
        stack.set(DataComponents.PROFILE, ResolvableProfile(GameProfile(uuid, "")))

        val lazyProfile = ResolvableProfile(Optional.empty(), Optional.of(uuid), PropertyMap())
        runCatching {
            // Completion runs on the client executor. On error the placeholder profile is kept,
            // and the skin wait still starts so the slot can settle.
            lazyProfile.resolve().whenCompleteAsync({ resolved, error ->
                if (error != null) {
                    CobbleMarketClient.LOGGER.warn("Failed to resolve photo head skin for {}", uuid, error)
                } else {
                    stack.set(DataComponents.PROFILE, resolved)
                }
                waitForSkin(client, index, stack)
            }, client)
        }.onFailure {
            // A resolve that throws before starting must still reach [waitForSkin], or [tick]
            // would wait on this slot forever.
            CobbleMarketClient.LOGGER.warn("Failed to start photo head skin resolve for {}", uuid, it)
            waitForSkin(client, index, stack)
        }

        return stack
    }

    /**
     * Loads the skin for the stack's profile and flags the slot in [skinReady] once loading completes (successfully or
     * not), with completion run on the client thread.
     */
    private fun waitForSkin(client: Minecraft, index: Int, stack: ItemStack) {
        val profile = stack.get(DataComponents.PROFILE) ?: run {
            markSkinReady(index)
            return
        }

        runCatching {
            val gameProfile = profile.gameProfile()
            // The result and error are ignored. A failed load also marks the slot ready, so [tick]
            // still attempts a capture.
            client.skinManager.getOrLoad(gameProfile).whenCompleteAsync({ _, _ ->
                markSkinReady(index)
            }, client)
        }.onFailure {
            markSkinReady(index)
        }
    }

    private fun markSkinReady(index: Int) {
        if (index < skinReady.size) skinReady[index] = true
    }
}

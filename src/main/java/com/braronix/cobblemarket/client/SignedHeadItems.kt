/*
 * Builds player-head item stacks for signature UUIDs and keeps one stack per UUID, so every caller
 * gets the same instance, which can gain a skin later. On the first request for a UUID, get
 * creates the head from the UUID and name and starts an asynchronous session-service lookup. On
 * every call it also checks the connection's player list, by UUID and then by name, for a textured
 * profile. Both sources replace the stack's profile only while it still lacks textures, so the
 * first skin found wins. reset empties the cache.
 */
package com.braronix.cobblemarket.client

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.PropertyMap
import java.util.HashMap
import java.util.Optional
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.ResolvableProfile

/** Player-head item stacks for entry signatures, cached per UUID. */
object SignedHeadItems {
    private val cache = HashMap<UUID, ItemStack>()

    fun get(uuid: UUID, name: String): ItemStack {
        val mc = Minecraft.getInstance()
        // This is read before getOrPut inserts the key; it only gates the one-time diagnostic log.
        val firstRequest = !cache.containsKey(uuid)
        val stack = cache.getOrPut(uuid) {
            ItemStack(Items.PLAYER_HEAD).apply {
                val safeName = name.ifBlank { "" }
                set(DataComponents.PROFILE, ResolvableProfile(GameProfile(uuid, safeName)))
                // Also ask the session service directly for the skin.
                requestSessionSkin(this, uuid, mc)
            }
        }
        val entryByUuid = mc.connection?.getPlayerInfo(uuid)
        // The name lookup runs only when the UUID lookup misses and a non-blank name is given.
        val entryByName = if (entryByUuid == null && name.isNotBlank()) {
            mc.connection?.getPlayerInfo(name)
        } else {
            null
        }
        val info = entryByUuid ?: entryByName
        val tabProfile = info?.getProfile()
        if (firstRequest) {
            CobbleMarketClient.LOGGER.info(
                "[photo] 署名头像首次请求：uuid={} name={} tab按uuid={} tab按名字={} 档案有皮肤数据={} 档案名={}",
                uuid, name, entryByUuid != null, entryByName != null,
                tabProfile != null && hasTextures(tabProfile), tabProfile?.name
            )
        }
        if (tabProfile != null && hasTextures(tabProfile)) {
            val currentProfile = stack.get(DataComponents.PROFILE)?.gameProfile()
            // An existing textured profile is never overwritten, so a skin from either source
            // stays in place.
            if (currentProfile == null || !hasTextures(currentProfile)) {
                stack.set(DataComponents.PROFILE, ResolvableProfile(tabProfile))
                CobbleMarketClient.LOGGER.info(
                    "[photo] 署名头像：uuid={} name={} → 皮肤来源=tab列表（档案名={}）",
                    uuid, name, tabProfile.name
                )
            }
        }
        return stack
    }

    /**
     * This is false when the textures property is absent or has no values.
     */
    private fun hasTextures(profile: GameProfile): Boolean =
        profile.properties.get("textures")?.isNotEmpty() == true

    private fun requestSessionSkin(stack: ItemStack, uuid: UUID, mc: Minecraft) {
        // This catches only failures thrown while starting the lookup; failures during resolution
        // arrive as the error argument below.
        runCatching {
            val resolvable = ResolvableProfile(Optional.empty(), Optional.of(uuid), PropertyMap())
            // Passing mc as the executor runs the callback on the client thread before the stack
            // is mutated; a null result without an error changes nothing.
            resolvable.resolve().whenCompleteAsync({ resolved, error ->
                if (error == null && resolved != null) {
                    val currentProfile = stack.get(DataComponents.PROFILE)?.gameProfile()
                    if (currentProfile == null || !hasTextures(currentProfile)) {
                        stack.set(DataComponents.PROFILE, resolved)
                        CobbleMarketClient.LOGGER.info(
                            "[photo] 署名头像：uuid={} → 皮肤来源=会话服务（档案名={}）",
                            uuid, resolved.gameProfile().name
                        )
                    }
                } else if (error != null) {
                    CobbleMarketClient.LOGGER.info(
                        "[photo] 署名头像：uuid={} → 会话服务解析失败（离线服常见），将显示默认皮肤", uuid
                    )
                }
            }, mc)
        }.onFailure { error ->
            CobbleMarketClient.LOGGER.warn("Failed to resolve signed head skin for {}", uuid, error)
        }
    }

    /**
     * After this, the next get for a UUID builds a new stack and requests its skin again.
     */
    fun reset() = cache.clear()
}

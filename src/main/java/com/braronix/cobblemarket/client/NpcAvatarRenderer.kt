/*
 * Draws NPC avatars in GUI screens and builds their display names. A type id of exactly
 * "cobblemon:pokemon" draws a species icon through PokemonIconRenderer, reusing a
 * RenderablePokemon and FloatingState cached per species and aspects string. Any other id gets a
 * LivingEntity, created once per client level and drawn like the inventory entity preview. Ids
 * whose entity can't be created or drawn are remembered and shown as a spawn egg or a generic
 * placeholder texture instead. Names prefer a custom name, then a type-coloured species name, then
 * the entity type's description.
 */
package com.braronix.cobblemarket.client

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.icon.PokemonIconRenderer
import com.braronix.cobblemarket.currency.NpcDisplayMeta
import com.braronix.cobblemarket.screen.EntryBadgeRenderer
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.TextColor
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SpawnEggItem
import net.minecraft.world.level.ItemLike

/**
 * 客户端：以实体/图鉴小图标的中立姿态绘制 NPC 渲染/图鉴头像。
 * 缓存世界实体与精灵渲染状态，避免每帧重建。
 */
object NpcAvatarRenderer {
    private const val GENERIC_ICON = "textures/gui/button/npc_placeholder.png"

    /**
     * Source width and height of the placeholder texture in pixels, used both as its UV size and
     * as the divisor when scaling it to the target size.
     */
    private const val GENERIC_ICON_SIZE = 48
    /**
     * Fraction of the cell the placeholder fills; for a 40 px cell the target is 32 px, leaving a
     * 4 px margin on each side.
     */
    private const val GENERIC_ICON_FILL = 0.8f
    /**
     * Level that entityCache and entityFailed belong to; entityFor compares it by identity and
     * empties both sets when the client level instance changes.
     */
    private var cacheWorld: ClientLevel? = null
    private val entityCache = LinkedHashMap<String, LivingEntity>()
    /**
     * Type ids that failed to create or render, so later frames skip straight to the fallback
     * until the level changes.
     */
    private val entityFailed = LinkedHashSet<String>()
    /**
     * Keyed by "speciesId|aspectsRaw"; entries are only added, and are kept across level changes.
     */
    private val pokemonCache = LinkedHashMap<String, Pair<RenderablePokemon, FloatingState>>()

    /**
     * NPC 的“类型”名：优先精灵物种名（按属性着色），其次实体类型名，否则显示未知。
     */
    fun typeName(typeId: String, speciesId: String = "", aspectsRaw: String = ""): Component {
        // A valid species wins even when typeId is not the Pokémon type, so callers can pass both
        // ids.
        val s = speciesName(speciesId)
        if (s != null) {
            val c = EntryBadgeRenderer.speciesTypeColor(speciesId, NpcDisplayMeta.aspectsFrom(aspectsRaw))
            return s.withStyle { it.withColor(TextColor.fromRgb(c)) }
        }
        if (typeId.isBlank()) return Component.translatable("cobblemarket.shop_admin.npc.unknown")
        // A malformed id yields the "unknown" text rather than throwing.
        val id = ResourceLocation.tryParse(typeId) ?: return Component.translatable("cobblemarket.shop_admin.npc.unknown")
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
            .map { it.description }
            .orElse(Component.translatable("cobblemarket.shop_admin.npc.unknown"))
    }

    /** 名：自定义名优先，否则类型名。 */
    fun displayName(customName: String, typeId: String, speciesId: String = "", aspectsRaw: String = ""): Component {
        return if (customName.isNotBlank()) {
            Component.literal(customName)
        } else {
            typeName(typeId, speciesId, aspectsRaw)
        }
    }

    /** 精灵物种的翻译名；物种无效时为 null。 */
    private fun speciesName(speciesId: String): MutableComponent? {
        if (speciesId.isBlank()) return null
        val rl = ResourceLocation.tryParse(speciesId) ?: return null
        val sp = PokemonSpecies.getByIdentifier(rl) ?: return null
        return sp.translatedName
    }

    /**
     * 在 (x,y) 处以 [size] 像素绘制头像。
     * [delta] 为游戏刻 partial 帧间，用于小精灵浮动动画。
     */
    fun draw(context: GuiGraphics, x: Int, y: Int, size: Int, typeId: String, speciesId: String = "", aspectsRaw: String = "", delta: Float = 0f) {
        // Exact string match; Pokémon avatars never go through the entity cache.
        if (typeId == "cobblemon:pokemon") {
            drawPokemon(context, x, y, size, speciesId, aspectsRaw, delta)
            return
        }
        // Null for a blank id, no loaded level, a previously failed id, or a type that isn't a
        // LivingEntity.
        val entity = entityFor(typeId)
        if (entity == null) {
            drawFallback(context, x, y, size, typeId)
            return
        }
        // 跨帧复用同一实体：必须每次归零旋转，否则上一帧的转向会把实体拧坏。
        // 先把已排队的几何提交掉，再清深度，避免实体在 depthFunc 未恢复前的清除里渲染被吃掉。
        try {
            entity.yRot = 0f
            entity.yHeadRot = 0f
            entity.xRot = 0f
            entity.yBodyRot = 0f
            context.flush()
            com.mojang.blaze3d.systems.RenderSystem.clear(
                com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT,
                net.minecraft.client.Minecraft.ON_OSX
            )
            // The mouse point is passed as the box centre, so the "follows mouse" preview shows a
            // straight-on pose; the scale comes from drawSize.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                context, x, y, x + size, y + size, drawSize(size, entity),
                0f, x + size / 2f, y + size / 2f, entity
            )
            // Flushes the entity and clears depth again so GUI elements drawn afterwards aren't
            // hidden behind the entity's depth values.
            context.flush()
            com.mojang.blaze3d.systems.RenderSystem.clear(
                com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT,
                net.minecraft.client.Minecraft.ON_OSX
            )
        } catch (_: Exception) {
            // Marking the id as failed and dropping the cached entity means every later call goes
            // straight to the fallback instead of retrying the render.
            entityFailed.add(typeId)
            entityCache.remove(typeId)
            com.mojang.blaze3d.systems.RenderSystem.clear(
                com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT,
                net.minecraft.client.Minecraft.ON_OSX
            )
            drawFallback(context, x, y, size, typeId)
        }
    }

    /** 通过 PokemonIconRenderer 绘制精灵小图标；渲染状态按物种+形态缓存。 */
    private fun drawPokemon(graphics: GuiGraphics, x: Int, y: Int, size: Int, speciesId: String, aspectsRaw: String, delta: Float) {
        // A blank or unknown species draws nothing at all, with no placeholder.
        if (speciesId.isBlank()) return
        val rl = ResourceLocation.tryParse(speciesId) ?: return
        val species = PokemonSpecies.getByIdentifier(rl) ?: return
        val key = speciesId + "|" + aspectsRaw
        val entry = pokemonCache.getOrPut(key) {
            val aspects = NpcDisplayMeta.aspectsFrom(aspectsRaw)
            RenderablePokemon(species, aspects, ItemStack.EMPTY) to FloatingState()
        }
        val (pk, st) = entry
        try {
            // Animation mode is read from ClientConfig on every call, so changing the setting
            // takes effect on the next frame.
            val animate = ClientConfig.iconAnimMode == IconAnimMode.FLOAT
            PokemonIconRenderer.draw(graphics, pk, st, x, y, size, delta, animate)
        } catch (_: Exception) {}
    }

    /** 容纳给定盒子（预留 ~15% 余量防粘边），取实体盒高为基准。 */
    private fun drawSize(cell: Int, entity: LivingEntity): Int {
        // Example: a 32 px cell and a 1.8-block-tall entity give 32 × 0.85 / 1.8 ≈ 15.1, so the
        // scale is 15. The 0.1 floor avoids dividing by zero, and the result is at least 1.
        return (cell * 0.85f / entity.bbHeight.coerceAtLeast(0.1f)).toInt().coerceAtLeast(1)
    }

    private fun entityFor(typeId: String): LivingEntity? {
        if (typeId.isBlank()) return null
        val world = Minecraft.getInstance().level ?: return null
        // Entities are created against a specific level, so a new level instance discards every
        // cached entity and failure record.
        if (world !== cacheWorld) { entityCache.clear(); entityFailed.clear(); cacheWorld = world }
        if (typeId in entityFailed) return null
        val cached = entityCache[typeId]
        if (cached != null) return cached
        val created = try {
            val id = ResourceLocation.tryParse(typeId)
            val type = id?.let { BuiltInRegistries.ENTITY_TYPE.getOptional(it).orElse(null) }
            type?.create(world) as? LivingEntity
        } catch (_: Exception) { null }
        // Unparsable ids, unregistered types, non-living types and exceptions during creation are
        // all recorded as failures.
        if (created == null) { entityFailed.add(typeId); return null }
        // Placed at the origin and silenced, since the entity exists only for drawing.
        created.setPos(0.0, 0.0, 0.0)
        created.isSilent = true
        created.isInvisible = false
        entityCache[typeId] = created
        return created
    }

    private fun drawFallback(graphics: GuiGraphics, x: Int, y: Int, size: Int, typeId: String) {
        val type = typeId.takeIf { it.isNotBlank() }?.let { ResourceLocation.tryParse(it) }
            ?.let { BuiltInRegistries.ENTITY_TYPE.getOptional(it).orElse(null) }
        // Spawn eggs exist only for some types; otherwise the generic texture is used.
        val egg = type?.let { SpawnEggItem.byId(it) }
        if (egg != null) {
            val stack = ItemStack(egg as ItemLike)
            // Items render at 16 px, so the pad centres them; a 24 px cell gives a pad of 4, and
            // cells under 16 px get no pad.
            val pad = ((size - 16) / 2).coerceAtLeast(0)
            graphics.renderItem(stack, x + pad, y + pad)
            return
        }
        val target = (size * GENERIC_ICON_FILL).roundToInt().coerceIn(1, size)
        val off = (size - target) / 2
        graphics.pose().pushPose()
        graphics.pose().translate((x + off).toDouble(), (y + off).toDouble(), 0.0)
        // Scales the 48 px texture down to the target; for a 40 px cell that is 32/48 ≈ 0.67,
        // applied after translating by the 4 px offset.
        graphics.pose().scale(target / GENERIC_ICON_SIZE.toFloat(), target / GENERIC_ICON_SIZE.toFloat(), 1f)
        graphics.blit(
            ResourceLocation.fromNamespaceAndPath("cobblemarket", GENERIC_ICON),
            0, 0, 0f, 0f, GENERIC_ICON_SIZE, GENERIC_ICON_SIZE, GENERIC_ICON_SIZE, GENERIC_ICON_SIZE
        )
        graphics.pose().popPose()
    }
}

/*
 * Builds item stacks for on-screen icons. It first tries saved item NBT, decoded against the
 * current client level's registries, and falls back to a plain item registry id. The map overloads
 * read the heldItemId, heldItemNbt and heldItemVisible keys and delegate to the string overloads,
 * and the model variants turn a null result into ItemStack.EMPTY.
 */
package com.braronix.cobblemarket.client

import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.TagParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/** Reconstructs a stack with full vanilla data components from a custom attributes NBT + registry id. */
fun iconStackOf(itemId: String, itemNbt: CompoundTag?): ItemStack? {
    if (itemNbt != null) {
        // Decoding needs the client level's registry access, so with no level loaded the NBT is
        // skipped and the id fallback is used.
        Minecraft.getInstance().level?.registryAccess()?.let { rm ->
            ItemStack.parseOptional(rm, itemNbt).takeIf { !it.isEmpty }?.let { return it }
        }
    }
    // Fallback：NBT 缺失或解析为空时，直接按物品注册名建栈；id 无法解析则返回 null
    val heldId = ResourceLocation.tryParse(itemId) ?: return null
    // Unlike heldIconStack, air is not filtered out here.
    return ItemStack(BuiltInRegistries.ITEM.get(heldId))
}

/**
 * 从 extra map 取持有物图标：
 *  heldItemId（注册名）+ heldItemNbt（读客户端注册表 → 完整物品）。
 */
fun heldIconStack(extra: Map<String, String>): ItemStack? =
    heldIconStack(extra["heldItemId"] ?: "", extra["heldItemNbt"])

fun heldIconStack(heldItemId: String, heldItemNbt: String?): ItemStack? {
    // Malformed SNBT is swallowed by runCatching and falls through to the id path.
    heldItemNbt?.takeIf { it.isNotEmpty() }?.let { snbt ->
        runCatching { TagParser.parseTag(snbt) }.getOrNull()?.let { nbt ->
            Minecraft.getInstance().level?.registryAccess()?.let { rm ->
                ItemStack.parseOptional(rm, nbt).takeIf { !it.isEmpty }?.let { return it }
            }
        }
    }
    if (heldItemId.isEmpty()) return null
    val heldId = ResourceLocation.tryParse(heldItemId) ?: return null
    // 取到空气 → 无图标；其余按注册项建栈。
    val heldItem = BuiltInRegistries.ITEM.get(heldId)
    // Comparing against the air entry means an air id gives no icon.
    if (heldItem == BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"))) return null
    return ItemStack(heldItem)
}

/**
 * 模型持有物图标：与 heldIconStack 相同，但永不返回 null——无图标时给 ItemStack.EMPTY。
 */
fun heldIconStackForModel(extra: Map<String, String>): ItemStack {
    // 隐藏持有物 → 模型道具渲染传空栈
    if (extra["heldItemVisible"] == "false") return ItemStack.EMPTY
    return heldIconStack(extra) ?: ItemStack.EMPTY
}

fun heldIconStackForModel(visible: Boolean, heldItemId: String, heldItemNbt: String?): ItemStack =
    if (!visible) ItemStack.EMPTY
    else heldIconStack(heldItemId, heldItemNbt) ?: ItemStack.EMPTY

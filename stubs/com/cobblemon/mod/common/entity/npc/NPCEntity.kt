// Stand-in for Cobblemon's NPCEntity: a non-player character standing in the world, with its name shown.
package com.cobblemon.mod.common.entity.npc

import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity

class NPCEntity(name: String, uuid: UUID = UUID.randomUUID()) : LivingEntity(TYPE, uuid, name) {
    init { customName = Component.literal(name) }

    /** The kind of NPC; the stand-in's NPCs are all the standard kind. */
    var npc = NPCClass(ResourceLocation.fromNamespaceAndPath("cobblemon", "standard"))

    companion object {
        val TYPE: EntityType<NPCEntity> = EntityType.register("cobblemon:npc") { type, _ -> NPCEntity(type.description.string) }
    }
}

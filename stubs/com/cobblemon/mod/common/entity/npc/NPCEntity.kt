// Stand-in for Cobblemon's NPCEntity: a non-player character standing in the world, with its name shown.
package com.cobblemon.mod.common.entity.npc

import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity

class NPCEntity(name: String, uuid: UUID = UUID.randomUUID()) : LivingEntity(TYPE, uuid, name) {
    init { customName = Component.literal(name) }

    companion object {
        val TYPE: EntityType<NPCEntity> = EntityType.register("cobblemon:npc")
    }
}

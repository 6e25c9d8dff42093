// Stand-in for Cobblemon's NPCClass: the kind of NPC, by id.
package com.cobblemon.mod.common.entity.npc

import net.minecraft.resources.ResourceLocation

class NPCClass(val id: ResourceLocation)

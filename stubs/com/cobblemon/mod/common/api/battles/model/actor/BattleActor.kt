// Stand-in for Cobblemon's BattleActor: one participant of a battle (a player, a wild Pokemon, an NPC).
package com.cobblemon.mod.common.api.battles.model.actor

import java.util.UUID

open class BattleActor(val uuid: UUID, val type: ActorType)

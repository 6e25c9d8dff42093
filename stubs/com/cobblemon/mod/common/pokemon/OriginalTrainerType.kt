// Stand-in for Cobblemon's OriginalTrainerType: who the original trainer is (a player's UUID, an NPC's name, or none).
package com.cobblemon.mod.common.pokemon

enum class OriginalTrainerType { NONE, PLAYER, NPC }

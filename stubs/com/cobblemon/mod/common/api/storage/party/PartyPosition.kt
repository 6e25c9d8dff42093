// Stand-in for Cobblemon's PartyPosition: a slot of a party (0..5).
package com.cobblemon.mod.common.api.storage.party

data class PartyPosition(val slot: Int)

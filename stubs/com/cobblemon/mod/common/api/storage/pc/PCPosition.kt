// Stand-in for Cobblemon's PCPosition: a box and a slot in it.
package com.cobblemon.mod.common.api.storage.pc

data class PCPosition(val box: Int, val slot: Int)

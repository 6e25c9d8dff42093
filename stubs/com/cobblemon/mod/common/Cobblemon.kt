// Stand-in for Cobblemon's main object: its player data manager.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.player.PlayerDataStoreManager

object Cobblemon {
    val playerDataManager = PlayerDataStoreManager()
}

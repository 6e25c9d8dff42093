package com.braronix.cobblemarket.util

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.server.MinecraftServer

/**
 * States call `setDirty()` themselves; [requestSave] asks for the world's data to be written soon.
 * The writes are gathered: [flush] runs on the server tick and on stop, and saves once.
 */
object PersistHelper {
    @Volatile private var pending = false

    fun requestSave(server: MinecraftServer) {
        pending = true
    }

    /** Writes the dirty world data if a save was asked for, or always when [force] is set. */
    fun flush(server: MinecraftServer, force: Boolean = false) {
        if (!pending && !force) return
        pending = false
        try { server.overworld().dataStorage.save() }
        catch (e: Exception) { CobbleMarket.LOGGER.error("CobbleMarket: failed to save world data", e) }
    }
}

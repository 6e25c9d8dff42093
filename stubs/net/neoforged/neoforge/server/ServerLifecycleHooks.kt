// Stand-in for NeoForge's ServerLifecycleHooks: the server that is running now, set by the host.
package net.neoforged.neoforge.server

import net.minecraft.server.MinecraftServer

object ServerLifecycleHooks {
    @JvmStatic var currentServer: MinecraftServer? = null
}

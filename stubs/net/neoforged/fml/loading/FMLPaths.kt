// Stand-in for NeoForge's FMLPaths and ModList: the game folder's config directory and the loaded mods.
package net.neoforged.fml.loading

import java.nio.file.Path

object FMLPaths {
    /** The game folder; the stand-in host sets it to its run folder. */
    @JvmStatic var gameDir: Path = Path.of("run")

    @JvmStatic fun configDir(): Path = gameDir.resolve("config")
}

object ModList {
    /** Mod ids the host loaded; the stand-in host loads only this mod. */
    private val loaded = setOf("cobblemarket", "cobblemon", "neoforge", "minecraft")

    @JvmStatic fun isLoaded(modId: String): Boolean = modId in loaded
}

// Stand-in host: does the loader's part and no more. It makes a world folder, starts one integrated
// server, calls the mod's entry classes once, lets players join and leave, ticks, and delivers
// payloads both ways through their codecs. Tests and the launcher's main drive it.
package net.neoforged.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.PlayerLoggedInEvent
import net.neoforged.neoforge.event.PlayerLoggedOutEvent
import net.neoforged.neoforge.event.ServerStartingEvent
import net.neoforged.neoforge.event.ServerStoppingEvent
import net.neoforged.neoforge.event.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor

class StandInHost(val gameDir: Path) {
    lateinit var server: MinecraftServer
        private set

    /** Loads the mod (once per process, as a loader does), then starts the server on the world folder. */
    fun start(): MinecraftServer {
        FMLPaths.gameDir = gameDir
        Files.createDirectories(gameDir.resolve("world"))
        Files.createDirectories(FMLPaths.configDir())
        loadMod()
        server = MinecraftServer(gameDir.resolve("world"))
        NeoForge.EVENT_BUS.post(ServerStartingEvent(server))
        return server
    }

    /** A player joins; the same name always has the same id, so a restart finds their data (and saved place and mode) again. */
    fun join(name: String, op: Boolean = false): ServerPlayer {
        val id = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        val player = ServerPlayer(server, id, name, if (op) 4 else 0)
        server.playerList.load(player)
        server.playerList.players.add(player)
        server.profileCache.add(player.gameProfile)
        NeoForge.EVENT_BUS.post(PlayerLoggedInEvent(player))
        server.runPendingTasks()
        return player
    }

    /** The host's own client: the first player, whose client sends with `sendToServer`. */
    fun joinClient(name: String): ServerPlayer = join(name, op = true).also { PacketDistributor.clientPlayer = it }

    fun leave(player: ServerPlayer) {
        NeoForge.EVENT_BUS.post(PlayerLoggedOutEvent(player))
        server.playerList.save(player)
        server.playerList.players.remove(player)
        if (PacketDistributor.clientPlayer === player) PacketDistributor.clientPlayer = null
    }

    /** [player]'s side sends a payload; the server runs its handler before this returns. */
    fun send(player: ServerPlayer, payload: CustomPacketPayload) {
        PacketDistributor.sendFrom(player, payload)
        server.runPendingTasks()
    }

    fun tick(n: Int = 1) = repeat(n) {
        NeoForge.EVENT_BUS.post(ServerTickEvent(server))
        server.tickServer()
    }

    fun stop() {
        NeoForge.EVENT_BUS.post(ServerStoppingEvent(server))
        server.playerList.players.toList().forEach(::leave)
    }

    companion object {
        private var loaded = false

        private fun loadMod() {
            if (loaded) return
            loaded = true
            for (entry in listOf("com.braronix.cobblemarket.CobbleMarket", "com.braronix.cobblemarket.client.CobbleMarketClient")) {
                val type = runCatching { Class.forName(entry) }.getOrNull() ?: continue
                val instance = type.getField("INSTANCE").get(null)
                type.getMethod("init").invoke(instance)
            }
        }
    }
}

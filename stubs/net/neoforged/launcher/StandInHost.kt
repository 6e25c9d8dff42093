// Stand-in host: does the loader's part and no more. It makes a world folder, starts one integrated
// server, calls the mod's entry classes once, lets players join and leave, ticks, and delivers
// payloads both ways through their codecs. Tests and the launcher's main drive it.
package net.neoforged.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.event.EntityInteractEvent
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.PlayerLoggedInEvent
import net.neoforged.neoforge.event.PlayerLoggedOutEvent
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.ServerDataReloadEvent
import net.neoforged.neoforge.event.ServerStartingEvent
import net.neoforged.neoforge.event.ServerStoppingEvent
import net.neoforged.neoforge.event.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks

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
        ClientPacketListener.tabList = java.util.function.Supplier { server.playerList.players.map { PlayerInfo(it.gameProfile, it.gameMode.gameModeForPlayer) } }
        ServerLifecycleHooks.currentServer = server
        NeoForge.EVENT_BUS.post(ServerDataReloadEvent(server, server.resourceManager))
        commands = CommandDispatcher()
        NeoForge.EVENT_BUS.post(RegisterCommandsEvent(commands))
        ClientPacketListener.serverCommands = java.util.function.BiConsumer { p, c -> server.playerList.getPlayer(p.uuid)?.let { sp -> server.execute { runCommand(sp, c) } } }
        NeoForge.EVENT_BUS.post(ServerStartingEvent(server))
        return server
    }

    /** The server's commands, as the mod registered them when the server started. */
    private lateinit var commands: CommandDispatcher<CommandSourceStack>

    /** [player] types a command (without its slash): the host's client sends it, and the server runs it as that player. */
    fun command(player: ServerPlayer, text: String) {
        if (player === PacketDistributor.clientPlayer) minecraft.player!!.connection.sendCommand(text)
        else server.execute { runCommand(player, text) }
        server.runPendingTasks()
    }

    /** Runs a command on the server as [player]; a line that fails to parse or run comes back to them in red, as in the game. */
    private fun runCommand(player: ServerPlayer, text: String) {
        val source = CommandSourceStack(player, player, server, player.permissionLevel())
        try { commands.execute(text, source) } catch (e: CommandSyntaxException) { source.sendFailure(Component.literal(e.message ?: text)) }
    }

    /** A player joins (from [ip], or 127.0.0.1); the same name always has the same id, so a restart finds their data (and saved place and mode) again. */
    fun join(name: String, op: Boolean = false, ip: String? = null): ServerPlayer = connect(name, if (op) 4 else 0) { p -> if (ip != null) p.ipAddress = ip }

    /** The host's own client: the first player, whose client sends with `sendToServer`. */
    fun joinClient(name: String): ServerPlayer = connect(name, 4) { player ->
        // The client is connected before the join hooks run, so what they send reaches it.
        PacketDistributor.clientPlayer = player
        player.client = java.util.function.Consumer { message -> minecraft.tell { minecraft.gui.chat.addMessage(message) } }
        minecraft.player = LocalPlayer(player)
        minecraft.level = ClientLevel(server.registryAccess())
    }.also { NeoForge.EVENT_BUS.post(ClientPlayerNetworkEvent.LoggingIn()); server.runPendingTasks(); minecraft.runTasks() }

    private fun connect(name: String, permissionLevel: Int, beforeJoin: (ServerPlayer) -> Unit): ServerPlayer {
        val id = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        val player = ServerPlayer(server, id, name, permissionLevel)
        server.playerList.load(player)
        beforeJoin(player)
        server.playerList.players.add(player)
        server.profileCache.add(player.gameProfile)
        NeoForge.EVENT_BUS.post(PlayerLoggedInEvent(player))
        server.runPendingTasks()
        return player
    }

    fun leave(player: ServerPlayer) {
        NeoForge.EVENT_BUS.post(PlayerLoggedOutEvent(player))
        server.playerList.save(player)
        Cobblemon.storage.save(player)
        server.playerList.players.remove(player)
        if (PacketDistributor.clientPlayer === player) {
            NeoForge.EVENT_BUS.post(ClientPlayerNetworkEvent.LoggingOut())
            minecraft.setScreen(null)
            minecraft.player = null
            minecraft.level = null
            PacketDistributor.clientPlayer = null
        }
    }

    // ---- The client half: one client, its frames, its keys and its mouse. ----

    val minecraft: Minecraft get() = Minecraft.getInstance()

    /** The pointer, in GUI coordinates. */
    var mouseX = 0.0
        private set
    var mouseY = 0.0
        private set
    private var lastClientTick = 0L

    /** What one frame drew: the HUD first, then the open screen. */
    class Frame(val hud: List<GuiGraphics.Drawn>, val screen: List<GuiGraphics.Drawn>)

    /** Draws one frame: the HUD layers, then the open screen with the pointer where it is. */
    fun renderFrame(): Frame {
        val w = minecraft.window.guiScaledWidth
        val h = minecraft.window.guiScaledHeight
        val graphics = GuiGraphics(minecraft.font, w, h)
        if (!minecraft.options.hideGui && minecraft.player != null) NeoForge.EVENT_BUS.post(RenderGuiEvent.Post(graphics, 0f))
        val hudCount = graphics.drawn.size
        minecraft.screen?.let { screen ->
            // As the game draws a screen: the loader's listeners first (one may draw it instead), then after it.
            val (x, y) = mouseX.toInt() to mouseY.toInt()
            if (!NeoForge.EVENT_BUS.post(ScreenEvent.Render.Pre(screen, graphics, x, y, 0f)).isCanceled) screen.render(graphics, x, y, 0f)
            NeoForge.EVENT_BUS.post(ScreenEvent.Render.Post(screen, graphics, x, y, 0f))
        }
        minecraft.runTasks()
        return Frame(graphics.drawn.subList(0, hudCount).toList(), graphics.drawn.drop(hudCount))
    }

    /** One client tick, 50 ms after the last as in the game: tick events, the queued tasks, a frame. */
    fun clientTick() {
        val wait = lastClientTick + 50 - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        lastClientTick = System.currentTimeMillis()
        NeoForge.EVENT_BUS.post(ClientTickEvent.Pre())
        minecraft.screen?.tick()
        NeoForge.EVENT_BUS.post(ClientTickEvent.Post())
        minecraft.runTasks()
        renderFrame()
    }

    /** The mod's key mapping whose name ends with [name] (e.g. `quick_showcase`). */
    fun keyMapping(name: String): KeyMapping? =
        keyMappings.firstOrNull { it.name == name || it.name.endsWith(".$name") }

    /** Presses a keyboard key (its GLFW name, e.g. `left_alt`, `enter`): down, then up; or only [down] / only up. */
    fun key(name: String, down: Boolean? = null) {
        val code = runCatching { org.lwjgl.glfw.GLFW::class.java.getField("GLFW_KEY_" + name.uppercase()).getInt(null) }.getOrNull()
            ?: error("no key $name")
        val window = minecraft.window.getWindow()
        if (down != false) minecraft.keyboardHandler.keyPress(window, code, 0, 1, 0)
        if (down != true) minecraft.keyboardHandler.keyPress(window, code, 0, 0, 0)
        minecraft.runTasks()
    }

    /** Opens the chat screen, as the chat key does. */
    fun openChat() = minecraft.setScreen(net.minecraft.client.gui.screens.ChatScreen(""))

    /** Presses a key mapping: down for a tick, then up for a tick; or only [down] / only up. */
    fun key(mapping: KeyMapping, down: Boolean? = null) {
        if (down != false) { mapping.setDown(true); clientTick() }
        if (down != true) { mapping.setDown(false); clientTick() }
    }

    fun movePointer(x: Double, y: Double) {
        mouseX = x
        mouseY = y
        minecraft.mouseHandler.setPosition(x * minecraft.window.guiScale, y * minecraft.window.guiScale)
    }

    /** The open screen's widgets in order (the ones `#n` counts). */
    fun widgets(): List<AbstractWidget> = minecraft.screen?.children()?.filterIsInstance<AbstractWidget>()?.filter { it.visible }.orEmpty()

    /** A widget's label: its message, and for a text field its value or hint. */
    fun labelOf(w: AbstractWidget): String = when {
        w is EditBox && w.value.isNotEmpty() -> w.value
        w is EditBox -> w.hint?.string ?: w.message.string
        else -> w.message.string
    }

    /** Where `click <text>` lands: `#n` is the n-th widget; else the widget whose label holds the text; else drawn text, item or image (on the HUD when no screen is open). */
    fun clickTarget(text: String): Pair<Double, Double>? {
        val frame = renderFrame().let { if (minecraft.screen == null) Frame(emptyList(), it.hud) else it }
        val ws = widgets()
        val center = { x: Int, y: Int, w: Int, h: Int -> (x + w / 2.0) to (y + h / 2.0) }
        if (text.startsWith("#")) return text.drop(1).toIntOrNull()?.let { ws.getOrNull(it) }?.let { center(it.x, it.y, it.width, it.height) }
        ws.firstOrNull { labelOf(it).contains(text, ignoreCase = true) }?.let { return center(it.x, it.y, it.width, it.height) }
        val drawn = frame.screen.filter { it.label.contains(text, ignoreCase = true) }
        val best = drawn.firstOrNull { it.kind == "text" } ?: drawn.firstOrNull() ?: return null
        return center(best.x, best.y, best.width, best.height)
    }

    /** Moves the pointer there and lets a frame see it. */
    fun hover(x: Double, y: Double) {
        movePointer(x, y)
        renderFrame()
    }

    /** Moves the pointer there, lets a frame see it, then presses and releases the left button (or [button]: 1 is the right). */
    fun click(x: Double, y: Double, button: Int = 0) {
        hover(x, y)
        val window = minecraft.window.getWindow()
        minecraft.mouseHandler.onPress(window, button, 1, 0)
        minecraft.mouseHandler.onPress(window, button, 0, 0)
        minecraft.runTasks()
        renderFrame()
    }

    /** Types each character, as the keyboard does (the open screen's focused field takes them). */
    fun type(text: String) {
        text.codePoints().forEach { minecraft.keyboardHandler.charTyped(minecraft.window.getWindow(), it, 0) }
        minecraft.runTasks()
    }

    /** [player]'s side sends a payload; the server runs its handler before this returns. */
    fun send(player: ServerPlayer, payload: CustomPacketPayload) {
        PacketDistributor.sendFrom(player, payload)
        server.runPendingTasks()
    }

    fun tick(n: Int = 1) = repeat(n) {
        NeoForge.EVENT_BUS.post(ServerTickEvent(server))
        server.tickServer()
        if (minecraft.player != null) clientTick()
    }

    /** Puts [count] of [item] (`minecraft:` when no namespace is given) into [player]'s inventory; what does not fit is dropped. */
    fun give(player: ServerPlayer, item: String, count: Int = 1): ItemStack {
        val id = ResourceLocation.tryParse(if (':' in item) item else "minecraft:$item")
        val type = BuiltInRegistries.ITEM.getOptional(id).orElse(null) ?: error("no item $item")
        val stack = ItemStack(type, count)
        val given = stack.copy()
        if (!player.inventory.add(stack)) player.drop(stack, false)
        return given
    }

    /** [player] puts on [item] (as `give` names it) in the armour [slot]: head, chest, legs or feet. */
    fun wear(player: ServerPlayer, slot: String, item: String): ItemStack {
        val id = ResourceLocation.tryParse(if (':' in item) item else "minecraft:$item")
        val stack = ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(null) ?: error("no item $item"))
        player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.valueOf(slot.uppercase()), stack)
        return stack
    }

    /** [player] catches a new Pokémon of [species] (`cobblemon:` when no namespace is given): it joins the party (the PC when the party is full). */
    fun catchPokemon(player: ServerPlayer, species: String, level: Int = 5, shiny: Boolean = false): Pokemon {
        val id = ResourceLocation.tryParse(if (':' in species) species else "cobblemon:$species")
        val sp = id?.let { PokemonSpecies.getByIdentifier(it) } ?: error("no species $species")
        val pokemon = Pokemon().apply {
            this.species = sp
            this.level = level
            this.shiny = shiny
            updateAspects()
            updateForm()
            initialize()
            setOriginalTrainer(player.uuid)
        }
        if (!Cobblemon.storage.getParty(player).add(pokemon)) error("${player.scoreboardName} has no room for $species")
        Cobblemon.playerDataManager.getPokedexData(player.uuid).record(sp.resourceIdentifier, PokedexEntryProgress.CAUGHT)
        CobblemonEvents.POKEMON_CAPTURED.post(PokemonCapturedEvent(pokemon, player))
        return pokemon
    }

    /** A Cobblemon NPC named [name] comes to stand one block beside [player]; the same name always has the same id. */
    fun spawnNpc(player: ServerPlayer, name: String): NPCEntity {
        val npc = NPCEntity(name, UUID.nameUUIDFromBytes("NPC:$name".toByteArray()))
        npc.moveTo(player.dimensionId(), player.x + 1, player.y, player.z, 0f, 0f)
        player.serverLevel().addFreshEntity(npc)
        return npc
    }

    /** The entity called [name] in [player]'s level (an NPC by its shown name, or a player). */
    fun entityNamed(player: ServerPlayer, name: String): Entity? =
        player.serverLevel().getEntities(null, player.boundingBox.inflate(1e7)) { true }
            .firstOrNull { (it.customName ?: it.name).string == name }

    /** [player] uses (right-clicks) [target]; true when a listener took the interaction. */
    fun use(player: ServerPlayer, target: Entity): Boolean {
        val event = NeoForge.EVENT_BUS.post(EntityInteractEvent(player, target))
        server.runPendingTasks()
        return event.isCanceled
    }

    /** Writes a [width]×[height] JPEG picture (a colour gradient) to [file] in the game folder, as a camera would; returns its path. */
    fun writeJpeg(file: String, width: Int = 64, height: Int = 48): Path {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, (x * 255 / width shl 16) or (y * 255 / height shl 8) or 0x40)
        val path = gameDir.resolve(file)
        path.parent?.let { Files.createDirectories(it) }
        check(javax.imageio.ImageIO.write(image, "jpg", path.toFile())) { "no JPEG writer" }
        return path
    }

    /** Reads the data packs again and tells their listeners, as the `/reload` command does. */
    fun reload() {
        server.reloadResources()
        NeoForge.EVENT_BUS.post(ServerDataReloadEvent(server, server.resourceManager))
    }

    fun stop() {
        NeoForge.EVENT_BUS.post(ServerStoppingEvent(server))
        server.playerList.players.toList().forEach(::leave)
    }

    companion object {
        private var loaded = false
        /** The key mappings the mod registered. */
        val keyMappings = mutableListOf<KeyMapping>()

        private fun loadMod() {
            if (loaded) return
            loaded = true
            for (entry in listOf("com.braronix.cobblemarket.CobbleMarket", "com.braronix.cobblemarket.client.CobbleMarketClient")) {
                val type = runCatching { Class.forName(entry) }.getOrNull() ?: continue
                val instance = type.getField("INSTANCE").get(null)
                type.getMethod("init").invoke(instance)
            }
            keyMappings += ModLoadingContext.get().activeContainer.eventBus!!.post(RegisterKeyMappingsEvent()).registered
        }
    }
}

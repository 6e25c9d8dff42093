package com.braronix.cobblemarket.platform

import java.nio.file.Path
import java.util.UUID
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.world.entity.Entity
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.fml.loading.ModList
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.RenderNameTagEvent
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.common.util.TriState
import net.neoforged.neoforge.event.EntityInteractEvent
import net.neoforged.neoforge.event.PlayerLoggedInEvent
import net.neoforged.neoforge.event.ServerDataReloadEvent
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.PayloadRegistrar

/** Client-to-server payload; the handler runs on the server thread with the sending player. */
fun <T : CustomPacketPayload> registerC2S(
    type: CustomPacketPayload.Type<T>,
    codec: StreamCodec<FriendlyByteBuf, T>,
    handler: (T, ServerPlayer) -> Unit,
) = PayloadRegistrar.playToServer(type, codec) { payload, context -> context.enqueueWork { handler(payload, context.player()) } }

/** Server-to-client payload type, registered for sending; the client adds its handler. */
fun <T : CustomPacketPayload> registerS2CType(type: CustomPacketPayload.Type<T>, codec: StreamCodec<FriendlyByteBuf, T>) =
    PayloadRegistrar.playToClient(type, codec)

fun sendToPlayer(player: ServerPlayer, payload: CustomPacketPayload) = PacketDistributor.sendToPlayer(player, payload)

@JvmName("sendToPlayerExt")
fun ServerPlayer.sendToPlayer(payload: CustomPacketPayload) = sendToPlayer(this, payload)

fun sendPacketToPlayer(player: ServerPlayer, packet: Packet<*>) = player.connection.send(packet)

fun sendToServer(payload: CustomPacketPayload) = PacketDistributor.sendToServer(payload)

fun configDir(): Path = FMLPaths.configDir()

/** Adds a listener; every listener runs when a player joins. */
fun onPlayerJoin(handler: (ServerPlayer) -> Unit) =
    NeoForge.EVENT_BUS.addListener(PlayerLoggedInEvent::class.java) { handler(it.entity) }

/** [listener] (named [id]) runs each time the server's data packs load: as the server starts, and on each reload. */
fun registerServerDataReload(id: ResourceLocation, listener: (ResourceManager, MinecraftServer) -> Unit) =
    NeoForge.EVENT_BUS.addListener(ServerDataReloadEvent::class.java) { listener(it.resourceManager, it.server) }

/** A listener returning true has consumed the use, and the interaction is cancelled. */
fun onUseEntity(handler: (ServerPlayer, Entity) -> Boolean) =
    NeoForge.EVENT_BUS.addListener(EntityInteractEvent::class.java) { if (handler(it.entity, it.target)) it.isCanceled = true }

/** cobeco is another mod, an optional economy; it is there only when the loader lists it. */
fun cobecoAvailable(): Boolean = ModList.isLoaded("cobeco")

/** The player's cobeco balance; this build carries no binding to cobeco's API, so there is none to read. */
fun cobecoGetBalance(uuid: UUID, allowOffline: Boolean): Number? = null

/** Server-to-client payload with the client's receiver; [handler] runs on the client thread. */
fun <T : CustomPacketPayload> registerS2CReceiver(
    type: CustomPacketPayload.Type<T>,
    codec: StreamCodec<FriendlyByteBuf, T>,
    handler: (T) -> Unit,
) = PayloadRegistrar.playToClient(type, codec) { payload, context -> context.enqueueWork { handler(payload) } }

/** Draws on the HUD each frame. */
fun registerHudRender(render: (GuiGraphics, Float) -> Unit) =
    NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post::class.java) { render(it.guiGraphics, it.partialTick) }

/** Runs at the end of every client tick. */
fun onClientTick(handler: (Minecraft) -> Unit) =
    NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java) { handler(Minecraft.getInstance()) }

fun registerKeyMapping(mapping: KeyMapping) =
    ModLoadingContext.get().activeContainer.eventBus!!.addListener(RegisterKeyMappingsEvent::class.java) { it.register(mapping) }

/** Runs when the client has joined a world. */
fun onClientJoin(handler: () -> Unit) =
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn::class.java) { handler() }

/** Runs when the client leaves the world. */
fun onClientDisconnect(handler: () -> Unit) =
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut::class.java) { handler() }

/** Runs as an open screen lays out, before its own init: it may change the screen's width and height. */
fun onScreenInit(handler: (Screen) -> Unit) =
    NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Pre::class.java) { handler(it.screen) }

/** Draws an open screen in the game's place: a handler returning true has drawn it. */
fun onScreenRender(handler: (Screen, GuiGraphics, Int, Int, Float) -> Boolean) =
    NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Pre::class.java) {
        if (handler(it.screen, it.guiGraphics, it.mouseX, it.mouseY, it.partialTick)) it.isCanceled = true
    }

/** Draws above the open screen each frame (pointer in GUI coordinates). */
fun registerScreenOverlay(render: (Screen, GuiGraphics, Int, Int, Float) -> Unit) =
    NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post::class.java) { render(it.screen, it.guiGraphics, it.mouseX, it.mouseY, it.partialTick) }

/** Pointer input over an open screen, before the screen gets it: a press, a release, a drag (dx, dy) or a scroll. */
class ScreenPointer(val screen: Screen, val kind: Kind, val x: Double, val y: Double, val button: Int, val dx: Double = 0.0, val dy: Double = 0.0) {
    enum class Kind { PRESS, RELEASE, DRAG, SCROLL }

    /** Hands the input to the screen at (x, y), drag distances divided by [scale]. */
    fun deliver(x: Double, y: Double, scale: Double): Boolean = when (kind) {
        Kind.PRESS -> screen.mouseClicked(x, y, button)
        Kind.RELEASE -> screen.mouseReleased(x, y, button)
        Kind.DRAG -> screen.mouseDragged(x, y, button, dx / scale, dy / scale)
        Kind.SCROLL -> screen.mouseScrolled(x, y, dx, dy)
    }
}

/** A handler returning true has taken the pointer input, and the screen does not get it. */
fun onScreenPointer(handler: (ScreenPointer) -> Boolean) {
    val bus = NeoForge.EVENT_BUS
    bus.addListener(ScreenEvent.MouseButtonPressed.Pre::class.java) {
        if (handler(ScreenPointer(it.screen, ScreenPointer.Kind.PRESS, it.mouseX, it.mouseY, it.button))) it.isCanceled = true
    }
    bus.addListener(ScreenEvent.MouseButtonReleased.Pre::class.java) {
        if (handler(ScreenPointer(it.screen, ScreenPointer.Kind.RELEASE, it.mouseX, it.mouseY, it.button))) it.isCanceled = true
    }
    bus.addListener(ScreenEvent.MouseDragged.Pre::class.java) {
        if (handler(ScreenPointer(it.screen, ScreenPointer.Kind.DRAG, it.mouseX, it.mouseY, it.mouseButton, it.dragX, it.dragY))) it.isCanceled = true
    }
    bus.addListener(ScreenEvent.MouseScrolled.Pre::class.java) {
        if (handler(ScreenPointer(it.screen, ScreenPointer.Kind.SCROLL, it.mouseX, it.mouseY, -1, it.scrollDeltaX, it.scrollDeltaY))) it.isCanceled = true
    }
}

/** A key pressed while a screen is open (GLFW key code); a handler returning true takes it from the screen. */
fun onScreenKey(handler: (Screen, Int) -> Boolean) =
    NeoForge.EVENT_BUS.addListener(ScreenEvent.KeyPressed.Pre::class.java) { if (handler(it.screen, it.keyCode)) it.isCanceled = true }

/** A mouse button pressed or released (GLFW button and action) before the game sees it; true takes it. */
fun onMouseButton(handler: (Int, Int) -> Boolean) =
    NeoForge.EVENT_BUS.addListener(InputEvent.MouseButton.Pre::class.java) { if (handler(it.button, it.action)) it.isCanceled = true }

/** Whether an entity's name tag is drawn: a handler returning false hides it. */
fun onRenderNameTag(show: (Entity) -> Boolean) =
    NeoForge.EVENT_BUS.addListener(RenderNameTagEvent::class.java) { if (!show(it.entity)) it.canRender = TriState.FALSE }

/** Whether the movement keys keep moving the player while a screen is open (the photo viewfinder sets it). */
var movementKeysActiveInScreens = false
    private set

fun setMovementKeysActiveInScreens(active: Boolean) { movementKeysActiveInScreens = active }

@JvmName("sendToServerExt")
fun CustomPacketPayload.sendToServer() = sendToServer(this)

package com.braronix.cobblemarket.platform

import java.nio.file.Path
import java.util.UUID
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.world.entity.Entity
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.fml.loading.ModList
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.common.NeoForge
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
    NeoForge.EVENT_BUS.addListener(RegisterKeyMappingsEvent::class.java) { it.register(mapping) }

/** Runs when the client leaves the world. */
fun onClientDisconnect(handler: () -> Unit) =
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut::class.java) { handler() }

/** Whether the movement keys keep moving the player while a screen is open (the photo viewfinder sets it). */
var movementKeysActiveInScreens = false
    private set

fun setMovementKeysActiveInScreens(active: Boolean) { movementKeysActiveInScreens = active }

@JvmName("sendToServerExt")
fun CustomPacketPayload.sendToServer() = sendToServer(this)

// Stand-in for NeoForge's payload registration and PacketDistributor: each payload type with its
// codec and direction. A sent payload goes through its own codec, as over the network.
package net.neoforged.neoforge.network

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

/** What a handler gets with its payload: the player on the server side, and the server thread. */
interface IPayloadContext {
    fun player(): ServerPlayer
    fun enqueueWork(work: Runnable)
}

fun interface IPayloadHandler<T> {
    fun handle(payload: T, context: IPayloadContext)
}

object PayloadRegistrar {
    class Entry(val codec: StreamCodec<FriendlyByteBuf, CustomPacketPayload>, val handler: IPayloadHandler<CustomPacketPayload>?)

    val toServer = mutableMapOf<ResourceLocation, Entry>()
    val toClient = mutableMapOf<ResourceLocation, Entry>()

    @Suppress("UNCHECKED_CAST")
    fun <T : CustomPacketPayload> playToServer(type: CustomPacketPayload.Type<T>, codec: StreamCodec<FriendlyByteBuf, T>, handler: IPayloadHandler<T>) {
        check(type.id() !in toServer) { "payload ${type.id()} registered twice" }
        toServer[type.id()] = Entry(codec as StreamCodec<FriendlyByteBuf, CustomPacketPayload>, handler as IPayloadHandler<CustomPacketPayload>)
    }

    /** [handler] is the client's receiver; registering the type again without one keeps it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : CustomPacketPayload> playToClient(type: CustomPacketPayload.Type<T>, codec: StreamCodec<FriendlyByteBuf, T>, handler: IPayloadHandler<T>? = null) {
        val old = toClient[type.id()]
        toClient[type.id()] = Entry(codec as StreamCodec<FriendlyByteBuf, CustomPacketPayload>, handler as IPayloadHandler<CustomPacketPayload>? ?: old?.handler)
    }

    /** Writes a payload with its codec and reads it back, as the other side receives it. */
    fun roundTrip(entry: Entry, payload: CustomPacketPayload): CustomPacketPayload {
        val buf = FriendlyByteBuf()
        entry.codec.encode(buf, payload)
        return entry.codec.decode(buf).also { check(buf.readableBytes() == 0) { "${payload.type().id()} left ${buf.readableBytes()} bytes unread" } }
    }
}

object PacketDistributor {
    /** The server-side player of the host's one client; set by the stand-in host. */
    @JvmStatic var clientPlayer: ServerPlayer? = null

    /** The client of [clientPlayer] sends a payload to the server. */
    @JvmStatic fun sendToServer(payload: CustomPacketPayload) = sendFrom(clientPlayer ?: error("no client is connected"), payload)

    /** [player]'s side sends a payload; its handler runs on the server thread. */
    @JvmStatic fun sendFrom(player: ServerPlayer, payload: CustomPacketPayload) {
        val entry = PayloadRegistrar.toServer[payload.type().id()]
            ?: throw IllegalStateException("Payload ${payload.type().id()} is not registered to be sent to the server")
        val received = PayloadRegistrar.roundTrip(entry, payload)
        entry.handler!!.handle(received, object : IPayloadContext {
            override fun player() = player
            override fun enqueueWork(work: Runnable) = player.server.execute(work)
        })
    }

    @JvmStatic fun sendToPlayer(player: ServerPlayer, payload: CustomPacketPayload) {
        val entry = PayloadRegistrar.toClient[payload.type().id()]
            ?: throw IllegalStateException("Payload ${payload.type().id()} is not registered to be sent to clients")
        val received = PayloadRegistrar.roundTrip(entry, payload)
        player.connection.receive(received)
        // The host's own client: its receiver gets the payload too, on the client thread.
        if (player === clientPlayer) entry.handler?.handle(received, object : IPayloadContext {
            override fun player() = player
            override fun enqueueWork(work: Runnable) = net.minecraft.client.Minecraft.getInstance().execute(work)
        })
    }
}

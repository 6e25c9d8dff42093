package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 保存一条传送入口，可附带图标数据 iconBytes（解码时最多 512 KiB）。
 */
class SaveTeleportEntryPayload(
    val entryId: String,
    val iconFile: String,
    val mode: Int,
    val dimension: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float,
    val command: String,
    val name: String = "",
    val cooldownSeconds: Int = 0,
    val iconBytes: ByteArray = ByteArray(0),
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SaveTeleportEntryPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SaveTeleportEntryPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("save_teleport_entry"))

        /**
         * Kotlin evaluates named arguments in the order they are written, so the decoder's
         * argument order is the read order. Reordering those arguments changes the wire format.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SaveTeleportEntryPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    b.writeUtf(p.entryId, 64)
                    b.writeUtf(p.iconFile, 60)
                    b.writeInt(p.mode)
                    b.writeUtf(p.dimension, 128)
                    b.writeDouble(p.x)
                    b.writeDouble(p.y)
                    b.writeDouble(p.z)
                    b.writeFloat(p.yaw)
                    b.writeFloat(p.pitch)
                    b.writeUtf(p.command, 256)
                    b.writeUtf(p.name, 64)
                    b.writeInt(p.cooldownSeconds)
                    // Written with a length prefix, so an empty array still sends a zero-length
                    // prefix. The reader rejects arrays over 512 * 1024 = 524288 bytes, but the
                    // writer has no such cap.
                    b.writeByteArray(p.iconBytes)
                },
                { b ->
                    SaveTeleportEntryPayload(
                        entryId = b.readUtf(64),
                        iconFile = b.readUtf(60),
                        mode = b.readInt(),
                        dimension = b.readUtf(128),
                        x = b.readDouble(),
                        y = b.readDouble(),
                        z = b.readDouble(),
                        yaw = b.readFloat(),
                        pitch = b.readFloat(),
                        command = b.readUtf(256),
                        name = b.readUtf(64),
                        cooldownSeconds = b.readInt(),
                        iconBytes = b.readByteArray(512 * 1024),
                    )
                },
            )
    }
}

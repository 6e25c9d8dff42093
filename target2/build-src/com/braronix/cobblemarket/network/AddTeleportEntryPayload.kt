package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Cooldown and icon bytes default to zero and an empty array, so callers may leave them out; both
 * are still always written.
 */
class AddTeleportEntryPayload(
    val tabId: String, val name: String, val iconFile: String,
    val mode: Int, val dimension: String, val x: Double, val y: Double,
    val z: Double, val yaw: Float, val pitch: Float, val command: String,
    val cooldownSeconds: Int = 0,
    val iconBytes: ByteArray = ByteArray(0),   // 自定义图标原始字节（空=无自定义）
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<AddTeleportEntryPayload>(CobbleMarket.id("add_teleport_entry"))

        // 自定义图标最大字节数：512KB
        private const val MAX_ICON_BYTES = 512 * 1024

        /**
         * Writer and reader must list fields in the same order with the same length caps. A string
         * longer than its cap throws rather than being cut. Icon bytes are read with a 512 KB cap,
         * so a larger array written here fails on the receiving side.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AddTeleportEntryPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.tabId, 64)
                buf.writeUtf(p.name, 64)
                buf.writeUtf(p.iconFile, 60)
                buf.writeInt(p.mode)
                buf.writeUtf(p.dimension, 128)
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z)
                buf.writeFloat(p.yaw); buf.writeFloat(p.pitch)
                buf.writeUtf(p.command, 256)
                buf.writeInt(p.cooldownSeconds)
                // 自定义图标字节数组
                buf.writeByteArray(p.iconBytes)
            },
            { buf ->
                AddTeleportEntryPayload(
                    buf.readUtf(64), buf.readUtf(64), buf.readUtf(60), buf.readInt(),
                    buf.readUtf(128), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readUtf(256), buf.readInt(),
                    buf.readByteArray(MAX_ICON_BYTES)
                )
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 传送点应用 payload.
 *
 * - `kind = "new"`  : 新建 entry.
 * - `kind = "edit"` : `targetEntryId` 是要替换的 entry id.
 *
 * 解码时 `kind` 不是 "edit" 的一律视为 "new".
 */
class ApplyTeleportPayload(
    val tabId: String,
    val name: String,
    val mode: Int,
    val dimension: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float,
    val command: String,
    val iconBytes: ByteArray,
    val kind: String = "new",
    val targetEntryId: String = ""
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ApplyTeleportPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ApplyTeleportPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("apply_teleport"))

        /**
         * Each writeUtf limit mirrors the readUtf limit on decode, so raise both together.
         * FriendlyByteBuf rejects a longer string when encoding.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ApplyTeleportPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.tabId, 64)
                b.writeUtf(p.name, 64)
                b.writeInt(p.mode)
                b.writeUtf(p.dimension, 128)
                b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z)
                b.writeFloat(p.yaw)
                b.writeFloat(p.pitch)
                b.writeUtf(p.command, 256)
                // Written with no cap, but decode reads at most 512 * 1024 = 524288 bytes. A
                // larger icon encodes fine and then fails on the receiving side.
                b.writeByteArray(p.iconBytes)
                // Decode folds any value except "edit" into "new". targetEntryId is still sent and
                // read in both cases.
                b.writeUtf(p.kind, 16)
                b.writeUtf(p.targetEntryId, 64)
            },
            { b ->
                ApplyTeleportPayload(
                    tabId = b.readUtf(64),
                    name = b.readUtf(64),
                    mode = b.readInt(),
                    dimension = b.readUtf(128),
                    x = b.readDouble(), y = b.readDouble(), z = b.readDouble(),
                    yaw = b.readFloat(),
                    pitch = b.readFloat(),
                    command = b.readUtf(256),
                    iconBytes = b.readByteArray(512 * 1024),
                    kind = b.readUtf(16).let { if (it == "edit") it else "new" },
                    targetEntryId = b.readUtf(64)
                )
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Custom payload: client → server photo upload.
 * Carries a small (≤256KB) photo plus optional coordinate fields.
 * signatureUuid — 可选：留空 / 非空。
 */
class UploadPhotoPayload(
    val bytes: ByteArray,
    val name: String,
    val locationEnabled: Boolean,
    val x: Int,
    val y: Int,
    val z: Int,
    val signatureUuid: String = ""
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<UploadPhotoPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<UploadPhotoPayload>(
            CobbleMarket.id("upload_photo")
        )

        /**
         * Reader and writer must keep the same field order. The reader caps the photo at 262145
         * bytes (256 * 1024 + 1). The writer does not check the size, so a larger array encodes
         * but fails to decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, UploadPhotoPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    // 256KB ceiling enforced on decode side
                    b.writeByteArray(p.bytes)
                    b.writeUtf(p.name, 64)
                    b.writeBoolean(p.locationEnabled)
                    b.writeInt(p.x)
                    b.writeInt(p.y)
                    b.writeInt(p.z)
                    b.writeUtf(p.signatureUuid, SIG_UUID_MAX)
                },
                { b ->
                    val bytes = b.readByteArray(262145)
                    val name = b.readUtf(64)
                    val enabled = b.readBoolean()
                    val x = b.readInt()
                    val y = b.readInt()
                    val z = b.readInt()
                    val sig = b.readUtf(SIG_UUID_MAX)
                    UploadPhotoPayload(bytes, name, enabled, x, y, z, sig)
                }
            )

        /**
         * A canonical UUID string is 36 characters, so 40 fits it. The empty default encodes as
         * zero length.
         */
        private const val SIG_UUID_MAX = 40
    }
}

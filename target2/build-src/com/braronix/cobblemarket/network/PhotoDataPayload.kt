package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Payload carrying the image bytes of a photo entry, plus optional signature and name fields.
 *
 * Incoming byte arrays are capped at 256 KiB.
 */
class PhotoDataPayload(
    val photoId: String,
    val bytes: ByteArray,
    /** Signature UUID string. Empty by default. */
    val signatureUuid: String = "",
    /** Signature name. Empty by default. */
    val signatureName: String = "",
    /** Display name. Empty by default. */
    val name: String = "",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PhotoDataPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PhotoDataPayload>(CobbleMarket.id("photo_data"))

        /**
         * Character caps given to writeUtf/readUtf. A longer string fails to encode, and the
         * reader rejects longer input.
         */
        private const val SIG_UUID_MAX = 40
        private const val SIG_NAME_MAX = 64
        private const val PHOTO_DATA_NAME_MAX = 64

        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PhotoDataPayload>(
            { p, b ->
                b.writeUtf(p.photoId, SIG_UUID_MAX)
                // Length-prefixed. The reader accepts at most 256 * 1024 = 262,144 bytes, while
                // the writer applies no cap.
                b.writeByteArray(p.bytes)
                b.writeUtf(p.signatureUuid, SIG_UUID_MAX)
                b.writeUtf(p.signatureName, SIG_NAME_MAX)
                b.writeUtf(p.name, PHOTO_DATA_NAME_MAX)
            },
            { b ->
                PhotoDataPayload(
                    photoId = b.readUtf(SIG_UUID_MAX),
                    bytes = b.readByteArray(256 * 1024),
                    signatureUuid = b.readUtf(SIG_UUID_MAX),
                    signatureName = b.readUtf(SIG_NAME_MAX),
                    name = b.readUtf(PHOTO_DATA_NAME_MAX),
                )
            }
        )
    }
}

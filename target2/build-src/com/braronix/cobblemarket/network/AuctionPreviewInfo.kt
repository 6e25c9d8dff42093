package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf
import java.util.UUID

data class AuctionPreviewInfo(
    val sellerName: String,
    val sellerUuid: UUID,
    val startingPrice: Int,
    val minIncrement: Int,
    val currentPrice: Int,
    val bidCount: Int,
    val endsAt: Long,
    val currentBidderName: String,
) {
    /**
     * Field order here must match read exactly, since the buffer has no field tags.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUtf(sellerName)
        buf.writeUUID(sellerUuid)
        buf.writeInt(startingPrice)
        buf.writeInt(minIncrement)
        buf.writeInt(currentPrice)
        buf.writeInt(bidCount)
        buf.writeLong(endsAt)
        buf.writeUtf(currentBidderName)
    }

    companion object {
        /**
         * Reads fields in the same order write emits them; changing one side alone corrupts every
         * field after it.
         */
        fun read(buf: FriendlyByteBuf): AuctionPreviewInfo {
            return AuctionPreviewInfo(
                sellerName = buf.readUtf(),
                sellerUuid = buf.readUUID(),
                startingPrice = buf.readInt(),
                minIncrement = buf.readInt(),
                currentPrice = buf.readInt(),
                bidCount = buf.readInt(),
                endsAt = buf.readLong(),
                currentBidderName = buf.readUtf(),
            )
        }
    }
}

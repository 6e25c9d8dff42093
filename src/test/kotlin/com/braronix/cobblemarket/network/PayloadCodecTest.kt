/*
 * Tests three payload codecs at the byte level, with no server involved. One table goes through a
 * full encode and decode and must come back equal, leaving no unread bytes. A declared size larger
 * than the bytes left is refused while decoding, and an oversized photo id is refused while
 * encoding.
 */
package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class PayloadCodecTest {
    @Test
    fun `species rest table goes through its codec unchanged`() {
        // The numbers in this entry are arbitrary data. Only their survival through the round trip
        // is checked.
        val sent = SpeciesRestPayload(listOf(SpeciesRestPayload.Entry("cobblemon:snorlax", listOf(12542, 23459))))
        val buf = FriendlyByteBuf()
        SpeciesRestPayload.CODEC.encode(buf, sent)
        assertEquals(sent, SpeciesRestPayload.CODEC.decode(buf))
        // Zero readable bytes after decoding shows the decoder read exactly what the encoder
        // wrote.
        assertEquals(0, buf.readableBytes())
    }

    @Test
    fun `a table size past the bytes left is refused`() {
        val buf = FriendlyByteBuf()
        // Only a count of 1000 is written and nothing follows it. The decoder must reject the
        // count before it tries to read a thousand entries.
        buf.writeInt(1000)
        assertThrows(IllegalArgumentException::class.java) { SpeciesRestPayload.CODEC.decode(buf) }
    }

    @Test
    fun `a photo id longer than its cap fails while encoding`() {
        assertThrows(IllegalStateException::class.java) {
            // 41 characters is past the id cap. The error comes from encode, before anything is
            // sent.
            RequestPhotoPayload.CODEC.encode(FriendlyByteBuf(), RequestPhotoPayload("x".repeat(41)))
        }
    }
}

// Stand-in for Minecraft's FriendlyByteBuf: a Netty heap buffer with Minecraft's wire formats
// (VarInt, length-prefixed UTF-8, UUID as two longs, byte arrays, NBT).
package net.minecraft.network

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.buffer.ByteBufOutputStream
import io.netty.buffer.UnpooledByteBufAllocator
import io.netty.buffer.UnpooledHeapByteBuf
import java.nio.charset.StandardCharsets
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.EndTag
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.Tag

/**
 * A growable heap buffer that layers Minecraft's VarInt, string, UUID, byte-array and NBT
 * encodings on Netty's reads and writes. Minecraft's class instead wraps another ByteBuf and
 * delegates to it.
 */
open class FriendlyByteBuf : UnpooledHeapByteBuf(UnpooledByteBufAllocator.DEFAULT, 256, Int.MAX_VALUE) {
    fun writeVarInt(value: Int): FriendlyByteBuf {
        var v = value
        while (v and 0x7F.inv() != 0) { writeByte((v and 0x7F) or 0x80); v = v ushr 7 }
        writeByte(v)
        return this
    }

    fun readVarInt(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = readByte().toInt()
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift >= 35) throw IllegalStateException("VarInt too big")
        }
    }

    fun writeUtf(s: String): FriendlyByteBuf = writeUtf(s, 32767)

    fun writeUtf(s: String, maxLength: Int): FriendlyByteBuf {
        if (s.length > maxLength) throw IllegalStateException("String too big (was ${s.length} characters, max $maxLength)")
        val bytes = s.toByteArray(StandardCharsets.UTF_8)
        writeVarInt(bytes.size)
        writeBytes(bytes)
        return this
    }

    fun readUtf(): String = readUtf(32767)

    fun readUtf(maxLength: Int): String {
        val len = readVarInt()
        if (len > maxLength * 3) throw IllegalStateException("The received encoded string buffer length is longer than maximum allowed ($len > ${maxLength * 3})")
        if (len < 0) throw IllegalStateException("The received encoded string buffer length is less than zero! Weird string!")
        val s = toString(readerIndex(), len, StandardCharsets.UTF_8)
        readerIndex(readerIndex() + len)
        if (s.length > maxLength) throw IllegalStateException("The received string length is longer than maximum allowed (${s.length} > $maxLength)")
        return s
    }

    fun writeUUID(id: UUID): FriendlyByteBuf { writeLong(id.mostSignificantBits); writeLong(id.leastSignificantBits); return this }
    fun readUUID(): UUID = UUID(readLong(), readLong())

    fun writeByteArray(bytes: ByteArray): FriendlyByteBuf { writeVarInt(bytes.size); writeBytes(bytes); return this }
    fun readByteArray(): ByteArray = readByteArray(readableBytes())
    fun readByteArray(maxLength: Int): ByteArray {
        val len = readVarInt()
        if (len > maxLength) throw IllegalStateException("ByteArray with size $len is bigger than allowed $maxLength")
        return ByteArray(len).also { readBytes(it) }
    }

    /** Writes a tag without a name (type id then payload); null writes the end marker. */
    fun writeNbt(tag: Tag?): FriendlyByteBuf { writeNbt(this, tag); return this }

    /** Reads a compound written by [writeNbt]; the end marker gives null. */
    fun readNbt(): CompoundTag? = readNbt(this)

    /** The bytes written so far and not read. */
    fun toByteArrayRemaining(): ByteArray = ByteArray(readableBytes()).also { getBytes(readerIndex(), it) }

    companion object {
        fun wrap(bytes: ByteArray): FriendlyByteBuf = FriendlyByteBuf().also { it.writeBytes(bytes) }

        @JvmStatic
        fun writeNbt(buf: ByteBuf, tag: Tag?) {
            NbtIo.writeAnyTag(tag ?: EndTag.INSTANCE, ByteBufOutputStream(buf) as java.io.DataOutput)
        }

        @JvmStatic
        fun readNbt(buf: ByteBuf): CompoundTag? {
            // Reads without a size quota, unlike Minecraft, which limits network NBT with an
            // NbtAccounter. A tag that is not a compound throws IllegalStateException here rather
            // than Netty's DecoderException.
            val tag = NbtIo.readAnyTag(ByteBufInputStream(buf) as java.io.DataInput)
            if (tag is EndTag) return null
            return tag as? CompoundTag ?: throw IllegalStateException("Not a compound tag: $tag")
        }
    }
}

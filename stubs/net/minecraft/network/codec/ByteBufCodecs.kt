// Stand-in for Minecraft's ByteBufCodecs: stream codecs for the basic wire types.
package net.minecraft.network.codec

import io.netty.buffer.ByteBuf
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf

object ByteBufCodecs {
    /** A compound as unnamed binary NBT; a null/absent compound is not allowed. */
    @JvmField
    val COMPOUND_TAG: StreamCodec<ByteBuf, CompoundTag> = StreamCodec.of(
        { buf, tag -> FriendlyByteBuf.writeNbt(buf, tag) },
        { buf -> FriendlyByteBuf.readNbt(buf) ?: throw IllegalStateException("Expected a compound tag, got the end marker") },
    )
}

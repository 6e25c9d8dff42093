// Stand-in for Minecraft's StreamCodec: encodes a value into a buffer and decodes it back.
package net.minecraft.network.codec

fun interface StreamDecoder<I, T> { fun decode(buf: I): T }
fun interface StreamEncoder<O, T> { fun encode(buf: O, value: T) }
fun interface StreamMemberEncoder<O, T> { fun encode(value: T, buf: O) }

/**
 * Only of and ofMember are provided here; real Minecraft's StreamCodec also offers map, composite
 * and more.
 */
interface StreamCodec<B, V> : StreamDecoder<B, V>, StreamEncoder<B, V> {
    companion object {
        fun <B, V> ofMember(encoder: StreamMemberEncoder<B, V>, decoder: StreamDecoder<B, V>): StreamCodec<B, V> =
            of({ buf, value -> encoder.encode(value, buf) }, decoder)

        fun <B, V> of(encoder: StreamEncoder<B, V>, decoder: StreamDecoder<B, V>): StreamCodec<B, V> =
            object : StreamCodec<B, V> {
                override fun decode(buf: B): V = decoder.decode(buf)
                override fun encode(buf: B, value: V) = encoder.encode(buf, value)
            }
    }
}

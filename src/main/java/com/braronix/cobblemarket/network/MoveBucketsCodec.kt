/*
 * Writes and reads a map from bucket name to move ids as a bucket count, then each bucket's name,
 * move count and move ids; the reader takes them in the same order the writer emits them.
 */
package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

/** Move buckets (bucket name → move ids) on the wire, within [SpeciesMovesPayload]'s limits. */
fun writeMoveBuckets(buf: FriendlyByteBuf, buckets: Map<String, List<String>>) {
    buf.writeInt(buckets.size)
    buckets.forEach { (name, moves) ->
        buf.writeUtf(name, 64)
        buf.writeInt(moves.size)
        moves.forEach { buf.writeUtf(it, 128) }
    }
}

fun readMoveBuckets(buf: FriendlyByteBuf): Map<String, List<String>> {
    val count = buf.readInt()
    // A negative or oversized count from the wire throws here, before any bucket is read.
    require(count in 0..SpeciesMovesPayload.MAX_BUCKETS) { "move bucket count out of range: $count" }
    return buildMap {
        repeat(count) {
            val name = buf.readUtf(64)
            val size = buf.readInt()
            require(size in 0..SpeciesMovesPayload.MAX_MOVES_PER_BUCKET) { "move count out of range: $size" }
            // If a bucket name repeats, this put replaces the earlier bucket's list.
            put(name, List(size) { buf.readUtf(128) })
        }
    }
}

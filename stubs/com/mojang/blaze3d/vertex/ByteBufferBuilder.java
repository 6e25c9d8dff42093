// Stand-in for Blaze3D's ByteBufferBuilder: the memory vertex buffers are built in (nothing is kept here).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    @Override public void close() {}
}

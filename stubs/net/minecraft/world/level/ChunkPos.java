// Stand-in for Minecraft's ChunkPos: the 16x16 column a block position falls in, packed into a long.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** The chunk holding this block column. */
    public static ChunkPos ofBlock(double blockX, double blockZ) {
        return new ChunkPos((int) Math.floor(blockX) >> 4, (int) Math.floor(blockZ) >> 4);
    }

    public long toLong() { return asLong(x, z); }
    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }
    @Override public int hashCode() { return 31 * x + z; }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}

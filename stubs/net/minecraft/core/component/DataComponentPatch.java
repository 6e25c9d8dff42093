// Stand-in for Minecraft's DataComponentPatch: the components a stack sets beyond its item's defaults.
package net.minecraft.core.component;

public final class DataComponentPatch {
    private final int size;

    public DataComponentPatch(int size) { this.size = size; }

    public boolean isEmpty() { return size == 0; }
}

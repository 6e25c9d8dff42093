// Stand-in for Minecraft's StatType: a family of statistics, each keyed by a value of T.
package net.minecraft.stats;

public class StatType<T> {
    private final String name;

    StatType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}

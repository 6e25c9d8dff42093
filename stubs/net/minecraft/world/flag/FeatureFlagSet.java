// Stand-in for Minecraft's FeatureFlagSet: the set of enabled experimental features (by name).
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    /** The plain game: the vanilla feature only. */
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of("minecraft:vanilla"));

    private final Set<String> flags;

    public FeatureFlagSet(Set<String> flags) { this.flags = Set.copyOf(flags); }

    public boolean contains(String flag) { return flags.contains(flag); }
}

// Stand-in for Minecraft's Level: one dimension of a world, with its key and build height range.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    /** Whether this is a client's copy of the level; the server's levels are not. */
    public final boolean isClientSide = false;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int height;

    protected Level(ResourceKey<Level> dimension, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public abstract net.minecraft.core.RegistryAccess registryAccess();
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.VANILLA; }
    public int getMinBuildHeight() { return minBuildHeight; }
    public int getHeight() { return height; }
    public int getMaxBuildHeight() { return minBuildHeight + height; }
}

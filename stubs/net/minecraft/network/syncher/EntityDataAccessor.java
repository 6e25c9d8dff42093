// Stand-in for Minecraft's EntityDataAccessor: the key of one value in an entity's synched data.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {}

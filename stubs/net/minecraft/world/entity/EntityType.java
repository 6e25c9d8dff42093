// Stand-in for Minecraft's EntityType: a kind of entity, registered by id in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("minecraft:player");

    private EntityType() {}

    /** A new entity type under [id] (Cobblemon's types register themselves this way too). */
    public static <T extends Entity> EntityType<T> register(String id) {
        return BuiltInRegistries.ENTITY_TYPE.registerValue(ResourceLocation.parse(id), new EntityType<>());
    }
}

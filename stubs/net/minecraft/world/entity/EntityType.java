// Stand-in for Minecraft's EntityType: a kind of entity, registered by id in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("minecraft:player");

    /** Makes a new entity of a type in a level. */
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;

    private EntityType(EntityFactory<T> factory) { this.factory = factory; }

    /** A new entity type under [id] (Cobblemon's types register themselves this way too); none can be made by [create]. */
    public static <T extends Entity> EntityType<T> register(String id) { return register(id, null); }

    /** A new entity type under [id] whose entities [factory] makes. */
    public static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.registerValue(ResourceLocation.parse(id), new EntityType<>(factory));
    }

    /** A new entity of this type in [level]; null for a type that cannot be made so (a player). */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /** "entity.<namespace>.<path>" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }
}

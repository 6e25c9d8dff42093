// Stand-in for Minecraft's SpawnEggItem: an item that spawns an entity type, found by that type.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        BY_ID.put(type, this);
    }

    /** The spawn egg of [type]; null when it has none. */
    public static SpawnEggItem byId(EntityType<?> type) { return BY_ID.get(type); }
}

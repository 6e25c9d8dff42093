// Stand-in for Minecraft's ItemEntity: a stack lying in the world, as a player drops it.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(UUID.randomUUID(), "item");
        this.item = item;
        moveTo(level.dimension().location().toString(), x, y, z, 0f, 0f);
    }

    public ItemStack getItem() { return item; }
}

// Stand-in for Minecraft's LivingEntity: an entity that can die.
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity extends Entity {
    public LivingEntity(UUID uuid, String name) { super(uuid, name); }
}

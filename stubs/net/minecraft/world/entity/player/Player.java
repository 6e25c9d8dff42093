// Stand-in for Minecraft's Player: a living entity with a permission level.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    protected Player(UUID uuid, String name) { super(uuid, name); }

    public abstract int permissionLevel();

    public boolean hasPermissions(int level) { return permissionLevel() >= level; }
}

// Stand-in for Minecraft's Player: a living entity with a permission level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    protected Player(UUID uuid, String name) {
        super(uuid, name);
        gameProfile = new GameProfile(uuid, name);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    private final Inventory inventory = new Inventory();

    public Inventory getInventory() { return inventory; }
    public net.minecraft.world.item.ItemStack getMainHandItem() { return inventory.getSelected(); }

    public abstract int permissionLevel();

    /** The skin layers shown, one bit per {@link PlayerModelPart}; a client shows them all until it says otherwise. */
    public int modelCustomisation = 0x7F;

    public boolean isModelPartShown(PlayerModelPart part) { return (modelCustomisation & part.getMask()) != 0; }

    public boolean hasPermissions(int level) { return permissionLevel() >= level; }

    /** The experience level, and the progress towards the next one (0 to 1). */
    public int experienceLevel;
    public float experienceProgress;

    @Override public net.minecraft.world.entity.EntityType<?> getType() { return net.minecraft.world.entity.EntityType.PLAYER; }

    /** Every stack this player dropped (threw out) into the world, in order. */
    public final java.util.List<net.minecraft.world.item.ItemStack> dropped = new java.util.ArrayList<>();

    /** Throws [stack] out into the world: it lies there as an item entity where the player stands. */
    public void drop(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return;
        dropped.add(stack);
        if (level() instanceof net.minecraft.server.level.ServerLevel level) level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack));
    }

    /** Which parts of the skin this player shows, in its synched data. */
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(17);

    /** Tells the client what this player may do (fly, build...); the stand-in client has no abilities to update. */
    public void onUpdateAbilities() {}
}

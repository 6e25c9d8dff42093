/*
 * Gives player entities a setter for their skin model parts that writes straight into the synched
 * customisation byte through the data accessor interface.
 */
package com.braronix.cobblemarket.mixin.client;

import com.braronix.cobblemarket.client.PlayerModelPartsAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Player.class)
public abstract class PlayerEntityMixin implements PlayerModelPartsAccess {

    @Shadow @Final protected static EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION;

    // Stores the skin parts bitfield (lower 7 bits) in the player's synched entity data.
    @Override
    public void setModelParts(int mask) {
        EntityDataTrackerAccessor acc = (EntityDataTrackerAccessor) (Object) this;
        // For example, a mask of 0xFF becomes 0x7F, so the top bit of the stored byte is always
        // clear.
        acc.cobblemarket$dataTracker().set(DATA_PLAYER_MODE_CUSTOMISATION, (byte) (mask & 0x7F));
    }
}

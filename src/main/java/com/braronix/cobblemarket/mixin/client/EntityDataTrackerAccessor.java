/*
 * Gives access to an entity's synched data container, and PlayerEntityMixin casts a player to this
 * interface to write its skin parts.
 */
package com.braronix.cobblemarket.mixin.client;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the {@code entityData} field of {@link Entity}. */
@Mixin(Entity.class)
public interface EntityDataTrackerAccessor {
    @Accessor("entityData") SynchedEntityData cobblemarket$dataTracker();
}

package com.braronix.cobblemarket.client

import net.minecraft.nbt.CompoundTag

/** An item candidate: item id, optional components spec and display name. */
data class ItemCandidate(
    val itemId: String,
    val componentsSpec: CompoundTag?,
    val displayName: String
)

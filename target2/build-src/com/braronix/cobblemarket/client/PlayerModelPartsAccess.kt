package com.braronix.cobblemarket.client

/** Accessor for setting the player model's visible-parts mask. */
interface PlayerModelPartsAccess {
    /**
     * Replaces the visible-parts bitmask with [mask].
     */
    fun setModelParts(mask: Int)
}

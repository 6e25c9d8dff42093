// Stand-in for Cobblemon's PoseType: the kinds of pose a model can be in.
package com.cobblemon.mod.common.entity

enum class PoseType {
    STAND, WALK, SLEEP, HOVER, FLY, FLOAT, SWIM, PROFILE, PORTRAIT, NONE;

    companion object {
        /** The poses of a moving body. */
        val MOVING_POSES = setOf(WALK, SWIM, FLY)
    }
}

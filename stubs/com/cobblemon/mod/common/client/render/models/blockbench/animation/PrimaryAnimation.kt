// Stand-in for Cobblemon's PrimaryAnimation: the one animation that takes over a model, with its intensity curve and start time.
package com.cobblemon.mod.common.client.render.models.blockbench.animation

class PrimaryAnimation(
    val animation: ActiveAnimation,
    val curve: (Float) -> Float = { 1f },
    val excludedLabels: Set<String> = emptySet(),
) {
    /** The state's clock (seconds) when it started. */
    var started = 0f
    val duration: Float get() = animation.duration
}

// Stand-in for Cobblemon's wave functions: curves of time used to ease animations.
@file:JvmName("WaveFunctions")
package com.cobblemon.mod.common.client.render.models.blockbench.wavefunction

import kotlin.math.PI
import kotlin.math.sin

/** amplitude * sin(2π (t - phaseShift) / period) + verticalShift. */
fun sineFunction(amplitude: Float = 1f, period: Float = 1f, phaseShift: Float = 0f, verticalShift: Float = 0f): (Float) -> Float =
    { t -> amplitude * sin(2 * PI.toFloat() * (t - phaseShift) / period) + verticalShift }

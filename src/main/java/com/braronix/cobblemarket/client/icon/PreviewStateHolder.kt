package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.pokemon.RenderablePokemon

/**
 * Owns a preview's pose state. The state resets when the thing being previewed
 * changes.
 */
class PreviewStateHolder {
    private var state: FloatingState = FloatingState()
    private var owner: RenderablePokemon? = null

    fun stateFor(renderable: RenderablePokemon): PosableState {
        // A fresh state whenever the previewed Pokemon changes, one shared
        // object otherwise.
        if (owner !== renderable) {
            state = FloatingState()
            owner = renderable
        }
        return state
    }
}

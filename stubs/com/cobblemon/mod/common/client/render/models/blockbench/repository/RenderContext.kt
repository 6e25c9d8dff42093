// Stand-in for Cobblemon's RenderContext: values passed along while a model is drawn.
package com.cobblemon.mod.common.client.render.models.blockbench.repository

class RenderContext {
    val values: MutableMap<String, Any?> = HashMap()
}

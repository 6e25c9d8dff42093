package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import net.minecraft.world.item.ItemStack
import java.util.UUID

/**
 * [renderable] 是实时渲染精灵所需的数据 —— 绘制端用它直接调用 Cobblemon 的
 * drawProfilePokemon。
 *
 * [state] 是该行持有的 PosableState，供绘制与动画使用。
 */
data class PokemonIconData(
    val displayName: String = "",
    val renderable: RenderablePokemon,
    val state: FloatingState = FloatingState(),
    val ballStack: ItemStack? = null,
    val heldStack: ItemStack? = null,
    val listingId: UUID? = null // 对应的挂卖 listing id
)

// Stand-in for Cobblemon's RenderablePokemon: what a client needs to draw a Pokemon (species, aspects, held item).
package com.cobblemon.mod.common.pokemon

import net.minecraft.world.item.ItemStack

class RenderablePokemon(val species: Species, val aspects: Set<String>, val heldItem: ItemStack = ItemStack.EMPTY)

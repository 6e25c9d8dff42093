package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.world.entity.Entity

/**
 * 为商店 NPC 捕获展示用元数据：宝可梦物种 ID 和外形（aspects）列表。
 * 非宝可梦实体得到空串。
 */
object NpcDisplayMeta {
	/** Cobblemon 宝可梦实体的类型 ID。 */
	const val POKEMON_TYPE = "cobblemon:pokemon"

	/** 多个外形拼成单串时使用的分隔符。 */
	private const val ASPECT_SEPARATOR = " "

	/** 从给定实体捕获 `ResourceLocation` 字符串的物种 ID；非宝可梦实体返回空串。 */
	fun speciesOf(entity: Entity?): String {
		val pokemonEntity = entity as? PokemonEntity
		return pokemonEntity?.pokemon?.species?.resourceIdentifier?.toString() ?: ""
	}

	/** 从给定实体捕获外形单串（单空格分隔、排序后）；非宝可梦返回空串。 */
	fun aspectsOf(entity: Entity?): String {
		val pokemonEntity = entity as? PokemonEntity
		// A null entity, a non-PokemonEntity or a missing pokemon all yield "".
		val aspects = pokemonEntity?.pokemon?.aspects ?: return ""
		// Blank aspects are dropped and the rest sorted, so the same aspect set always gives the
		// same string.
		return aspects.filter { it.isNotBlank() }.sorted().joinToString(ASPECT_SEPARATOR)
	}

	/** 将 [aspectsOf] 的单串编码拆回集合。 */
	fun aspectsFrom(raw: String): Set<String> =
		raw.split(ASPECT_SEPARATOR).filter { it.isNotBlank() }.toSet()
}

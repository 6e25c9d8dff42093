package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.nbt.CompoundTag

/**
 * A player's standing offer to buy [remainingCount] more (of [totalCount]) of something, paid in [currency]:
 * a Pokémon of [speciesId] with [aspects] (`*` for any) and [shinyFilter] (-1 any, 0 not shiny, 1 shiny), or
 * the item [itemId] with [itemComponentsSpec]. [pendingDeliveries] wait for the buyer. A Pokémon order also asks for
 * hyper-training ([htFilter], as a rule reads it), IV minimums (negative: any), and an ability and nature when named.
 * [maxPrice] times the count is held from the buyer; a delivery's price lies within [minPrice]..[maxPrice].
 */
data class BuyOrder(
    val id: UUID,
    val type: BuyOrderType,
    val buyerUuid: UUID,
    val buyerName: String,
    val remainingCount: Int,
    val expiresAt: Long,
    val currency: MarketCurrency,
    val speciesId: String? = null,
    val aspects: List<String> = emptyList(),
    val shinyFilter: Int = -1,
    val itemId: String = "",
    val itemComponentsSpec: CompoundTag? = null,
    val totalCount: Int = remainingCount,
    val pendingDeliveries: List<PendingDelivery> = emptyList(),
    val speciesKey: String? = null,
    val htFilter: Int = 0,
    val ivHp: Int = -1,
    val ivAtk: Int = -1,
    val ivDef: Int = -1,
    val ivSpAtk: Int = -1,
    val ivSpDef: Int = -1,
    val ivSpd: Int = -1,
    val abilityKey: String = "",
    val natureKey: String = "",
    val minPrice: Int = 0,
    val maxPrice: Int = 0,
    val note: String = "",
    val createdAt: Long = 0L,
) {
    /** Whether [pokemon] is what this Pokémon order asks for; an ability or nature matches by id, its key's last part. */
    fun matches(pokemon: Pokemon): Boolean {
        fun named(key: String, id: String) = key.isBlank() || key.substringAfterLast('.').substringAfterLast(':').equals(id, ignoreCase = true)
        return speciesId != null && ruleMatches(pokemon, speciesId, aspects, emptyList(), shinyFilter, htFilter) &&
            ivsReach(pokemon, ivHp, ivAtk, ivDef, ivSpAtk, ivSpDef, ivSpd) &&
            named(abilityKey, pokemon.ability.name) && named(natureKey, pokemon.effectiveNature.name.path)
    }
}

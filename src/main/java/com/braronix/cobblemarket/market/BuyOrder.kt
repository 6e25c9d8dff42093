package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.nbt.CompoundTag

/**
 * A player's standing offer to buy [remainingCount] more (of [totalCount]) of something, paid in [currency]:
 * a Pokémon of [speciesId] with [aspects] (`*` for any) and [shinyFilter] (-1 any, 0 not shiny, 1 shiny), or
 * the item [itemId] with [itemComponentsSpec]. [pendingDeliveries] wait for the buyer.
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
)

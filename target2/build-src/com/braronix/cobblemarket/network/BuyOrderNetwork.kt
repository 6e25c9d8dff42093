package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.market.BuyOrder
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PokemonDynamax
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.TypeTextColors
import net.minecraft.server.MinecraftServer

/**
 * 把 BuyOrder 转成只含必要字段的客户端可渲染格式。
 * @param server 用于 OT 条目查名字。
 */
fun buyOrderToEntry(o: BuyOrder, server: MinecraftServer): BuyOrderEntry {
    // Only the first pending delivery is sent to the client; any later ones are left out of the
    // entry, and pendingPokemon is null when the list is empty.
    val pd = o.pendingDeliveries.firstOrNull()
    val pe: BuyOrderPendingEntry? = pd?.let { p ->
        val gmax = PokemonDynamax.fromNbt(p.pokemonNbt)
        // In the extraData sum, keys on the right side replace the same keys from p.extraData, so
        // "moves" becomes the resolved text rather than the stored value.
        BuyOrderPendingEntry(
            id = p.id,
            sellerName = p.sellerName,
            price = p.price,
            speciesKey = p.extraData["speciesKey"],
            level = p.level,
            shiny = p.shiny,
            // 在原 extraData 上追加招式、极巨化、OT、非法标记与昵称词条。
            extraData = p.extraData + mapOf(
                "moves" to MoveText.resolve(p.extraData["moves"], p.pokemonNbt),
                "gmaxFactor" to gmax.gmaxFactor.toString(),
                "dmaxLevel" to gmax.dmaxLevel.toString(),
                "ot" to PokemonOT.fromNbt(p.pokemonNbt, server),
                // 非法宝可梦标记。
                "illegal" to PokemonTags.hasInNbt(p.pokemonNbt, "cobblemarket:illegal").toString(),
                // 昵称(空串=没昵称)。
                "nickname" to (PokemonNickname.fromNbt(p.pokemonNbt) ?: "")
            ),
            count = p.count,
            itemNbt = p.itemNbt
        )
    }
    // Enums go over as their name strings, so the client maps them back by name, not by ordinal.
    return BuyOrderEntry(
        id = o.id,
        type = o.type.name,
        buyerUuid = o.buyerUuid,
        buyerName = o.buyerName,
        speciesId = o.speciesId,
        speciesKey = o.speciesKey,
        primaryType = TypeTextColors.typeKeyOf(o.speciesId, true),
        secondaryType = TypeTextColors.typeKeyOf(o.speciesId, false),
        shinyFilter = o.shinyFilter,
        hiddenAbilityFilter = o.htFilter,
        ivHpMin = o.ivHp, ivAtkMin = o.ivAtk, ivDefMin = o.ivDef,
        ivSpaMin = o.ivSpAtk, ivSpdMin = o.ivSpDef, ivSpeMin = o.ivSpd,
        aspects = o.aspects,
        abilityRequirement = o.abilityKey,
        natureRequirement = o.natureKey,
        requiredItemId = o.itemId,
        requiredItemComponents = o.itemComponentsSpec,
        totalCount = o.totalCount,
        remainingCount = o.remainingCount,
        minPrice = o.minPrice,
        maxPrice = o.maxPrice,
        rawNote = o.note,
        createdAt = o.createdAt,
        expiresAt = o.expiresAt,
        pendingPokemon = pe,
        currency = o.currency.name
    )
}

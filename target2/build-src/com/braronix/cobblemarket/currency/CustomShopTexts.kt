package com.braronix.cobblemarket.currency

import net.minecraft.network.chat.Component

/**
 * Exhaustive when: a new CustomShopType entry won't compile until it gets a text.
 */
fun customShopTypeText(type: CustomShopType): Component = when (type) {
    CustomShopType.POKEMON -> Component.translatable("cobblemarket.shop.type.pokemon")
    CustomShopType.ITEM -> Component.translatable("cobblemarket.shop.type.item")
    CustomShopType.BOTH -> Component.translatable("cobblemarket.shop.type.both")
}

fun customShopCurrencyText(currency: MarketCurrency): Component = when (currency) {
    MarketCurrency.PRIMARY -> Component.translatable("cobblemarket.shop.currency.primary")
    // Points show their icon component in place of a translated label.
    MarketCurrency.POINTS -> CurrencyService.pointsIcon()
}

/**
 * Exhaustive when, so every CustomShopError entry must have a text. Only NOT_FOUND and
 * ALREADY_BOUND switch to a separate "_short" key when no args are given. Every other error uses
 * one key either way, and the args only fill its placeholders.
 */
fun customShopErrorText(error: CustomShopError, vararg args: Any?): Component = when (error) {
    // Empty args select the short key, which has no placeholders.
    CustomShopError.NOT_FOUND -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.not_found_short") else Component.translatable(
        "cobblemarket.shop.err.not_found", *args
    )

    CustomShopError.ALREADY_BOUND -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.already_bound_short") else Component.translatable(
        "cobblemarket.shop.err.already_bound", *args
    )

    CustomShopError.INVALID_ID -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_id") else Component.translatable(
        "cobblemarket.shop.err.invalid_id", *args
    )

    CustomShopError.EXISTS -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.exists") else Component.translatable(
        "cobblemarket.shop.err.exists", *args
    )

    CustomShopError.TOO_MANY -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.too_many") else Component.translatable(
        "cobblemarket.shop.err.too_many", *args
    )

    CustomShopError.INVALID_NAME -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_name") else Component.translatable(
        "cobblemarket.shop.err.invalid_name", *args
    )

    CustomShopError.TOO_MANY_NPCS -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.too_many_npcs") else Component.translatable(
        "cobblemarket.shop.err.too_many_npcs", *args
    )

    CustomShopError.INVALID_TYPE -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_type") else Component.translatable(
        "cobblemarket.shop.err.invalid_type", *args
    )

    CustomShopError.NPC_NOT_FOUND -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.npc_not_found") else Component.translatable(
        "cobblemarket.shop.err.npc_not_found", *args
    )

    CustomShopError.NPC_TOO_FAR -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.npc_too_far") else Component.translatable(
        "cobblemarket.shop.err.npc_too_far", *args
    )

    CustomShopError.INVALID_CURRENCY -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_currency") else Component.translatable(
        "cobblemarket.shop.err.invalid_currency", *args
    )

    CustomShopError.NOT_EMPTY -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.not_empty") else Component.translatable(
        "cobblemarket.shop.err.not_empty", *args
    )

    CustomShopError.INVALID_MODE -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_mode") else Component.translatable(
        "cobblemarket.shop.err.invalid_mode", *args
    )

    CustomShopError.INVALID_PERIOD -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_period") else Component.translatable(
        "cobblemarket.shop.err.invalid_period", *args
    )

    CustomShopError.INVALID_COOLDOWN -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_cooldown") else Component.translatable(
        "cobblemarket.shop.err.invalid_cooldown", *args
    )

    CustomShopError.INVALID_PRICE -> if (args.isEmpty()) Component.translatable("cobblemarket.shop.err.invalid_price") else Component.translatable(
        "cobblemarket.shop.err.invalid_price", *args
    )
}

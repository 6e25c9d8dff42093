package com.braronix.cobblemarket.currency

/**
 * 货币商店的一条商品。
 *
 * - [kind] 商品类型：[KIND_POKEMON] 宝可梦 / [KIND_ITEM] 物品。
 * - [price] 单价（整数）。
 * - [stock] 库存：[UNLIMITED] 表示无限库存；为 0 时视为售罄。
 * - [pokemon] 宝可梦商品的规格。
 * - [item] 物品商品的规格。
 * - [entryId] 商品标识。
 * - [creatorUuid] / [creatorName] 条目创建者的 UUID 与名称。
 * - [cooldownHours] 该条目的出售间隔小时数。
 */
data class ShopEntry(
    val kind: String,
    val price: Long,
    val stock: Int = UNLIMITED,
    val pokemon: ShopPokemonSpec? = null,
    val item: ShopItemSpec? = null,
    val entryId: String = "",
    val creatorUuid: String = "",
    val creatorName: String = "",
    val cooldownHours: Int = 0,
) {
    /**
     * Only exactly 0 counts as sold out, so UNLIMITED (-1) and any other negative stock never
     * report sold out.
     */
    val isSoldOut: Boolean get() = stock == 0

    companion object {
        const val KIND_POKEMON = "pokemon"
        const val KIND_ITEM = "item"

        /** 无限库存占位值 */
        const val UNLIMITED = -1
    }
}

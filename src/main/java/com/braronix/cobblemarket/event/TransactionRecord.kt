package com.braronix.cobblemarket.event

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.nbt.CompoundTag

/** What a trade-history record is about. */
enum class TransactionType { PURCHASE, ADD, CANCEL, CLAIM, GACHA, TIP }

/** Whether a record moved a Pokémon or an item, or tipped a photo. */
enum class TransactionCategory { POKEMON, ITEM, PHOTO }

/**
 * One line of the trade history. [species] holds a species translation key or an item id; [shared]
 * marks a record shown to both sides, and [sellerNameFrozen] / [shopId] name the shop it came from.
 */
data class TransactionRecord(
    val timestamp: Long,
    val type: TransactionType,
    val category: TransactionCategory,
    val sellerUuid: UUID,
    val sellerName: String,
    val buyerUuid: UUID?,
    val buyerName: String,
    val species: String,
    val price: Int,
    val level: Int,
    val detail: String,
    val currency: MarketCurrency,
    val primaryType: String = "",
    val shared: Boolean = false,
    val sellerNameFrozen: String = "",
    val shopId: String = "",
    val itemNbt: CompoundTag? = null,
) {
    fun toTag(): CompoundTag = CompoundTag().apply {
        putLong("timestamp", timestamp)
        putString("type", type.name)
        putString("category", category.name)
        putUUID("seller", sellerUuid)
        putString("sellerName", sellerName)
        buyerUuid?.let { putUUID("buyer", it) }
        putString("buyerName", buyerName)
        putString("species", species)
        putInt("price", price)
        putInt("level", level)
        putString("detail", detail)
        putString("currency", currency.name)
        putString("primaryType", primaryType)
        putBoolean("shared", shared)
        putString("sellerNameFrozen", sellerNameFrozen)
        putString("shopId", shopId)
        itemNbt?.let { put("itemNbt", it) }
    }

    companion object {
        /** A record read back from [toTag]; null when its type, category or currency is unknown. */
        fun fromTag(c: CompoundTag): TransactionRecord? {
            val type = TransactionType.entries.firstOrNull { it.name == c.getString("type") } ?: return null
            val category = TransactionCategory.entries.firstOrNull { it.name == c.getString("category") } ?: return null
            val currency = MarketCurrency.entries.firstOrNull { it.name == c.getString("currency") } ?: return null
            return TransactionRecord(
                c.getLong("timestamp"), type, category, c.getUUID("seller"), c.getString("sellerName"),
                if (c.hasUUID("buyer")) c.getUUID("buyer") else null, c.getString("buyerName"),
                c.getString("species"), c.getInt("price"), c.getInt("level"), c.getString("detail"), currency,
                c.getString("primaryType"), c.getBoolean("shared"), c.getString("sellerNameFrozen"),
                c.getString("shopId"), if (c.contains("itemNbt")) c.getCompound("itemNbt") else null,
            )
        }
    }
}

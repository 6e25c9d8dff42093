package com.braronix.cobblemarket.currency

/** The id of the built-in main shop. */
const val MAIN_SHOP_ID = "main"

/**
 * Where the RP-shop product entries live, abstracted so the backing format can change.
 * Deals directly in strongly-typed [ShopEntry] objects.
 */
interface ShopStore {
    /**
     * Entries are keyed by kind and index; the index also fixes the page, since each page holds 32
     * slots, so index 40 sits on page 2.
     */
    fun find(kind: String, index: Int): ShopEntry?
    fun all(kind: String): Map<Int, ShopEntry>
    /**
     * Any entry already stored under the same kind and index is replaced.
     */
    fun put(kind: String, index: Int, entry: ShopEntry)
    /**
     * Returns whether an entry was actually removed, so a missing index gives false.
     */
    fun remove(kind: String, index: Int): Boolean
    /** Consumes [amount] of a product's stock. */
    fun consume(kind: String, index: Int, amount: Int = 1): Boolean
    /** Sets a product's [amount] (stock). */
    fun setStock(kind: String, index: Int, amount: Int): Boolean
    /**
     * How many pages of 32 items [kind] needs to hold every one of its items (never less than
     * 1), derived from the highest stored index.
     */
    fun pageCount(kind: String): Int = (all(kind).keys.maxOrNull()?.div(32)?.plus(1)) ?: 1
}

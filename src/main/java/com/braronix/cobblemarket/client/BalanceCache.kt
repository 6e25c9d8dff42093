package com.braronix.cobblemarket.client

/** The player's balances as the server last reported them; empty strings mean nothing is known yet. */
object BalanceCache {
    /** "" = not set; a virtual-currency key or an item id. */
    var currencyName: String = ""
    var balance: String = ""
    var pointsBalance: String = ""
    var balanceRaw: Long = 0L
    var pointsRaw: Long = 0L
    /** When a balance last changed (for the on-change balance HUD). */
    var changedAt: Long = 0L

    fun update(balanceRaw: Long, pointsRaw: Long, currencyName: String) {
        if (balanceRaw != this.balanceRaw || pointsRaw != this.pointsRaw || balance.isEmpty()) changedAt = System.currentTimeMillis()
        this.balanceRaw = balanceRaw
        this.pointsRaw = pointsRaw
        this.currencyName = currencyName
        balance = formatPriceLong(balanceRaw)
        pointsBalance = formatPriceLong(pointsRaw)
    }

    fun clear() {
        currencyName = ""; balance = ""; pointsBalance = ""; balanceRaw = 0L; pointsRaw = 0L; changedAt = 0L
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.appendText
import kotlin.io.forEachLine
import kotlin.io.writeText

/**
 * Server-persistent running totals of coins tipped toward each photo,
 * keyed by (contributor UUID, photo content hash).
 *
 * Persisted as a JSON-lines log (`cobblemarket/photo_tips.jsonl`): each tip appends one line holding the
 * key's updated totals, and the last line for a key wins on load. Loaded lazily on first use; when the log
 * holds more lines than distinct keys it is compacted to one line per key.
 */
object PhotoTipLedger {
    data class Totals(val primary: Long, val points: Long) {
        /**
         * Each currency is summed on its own, so a tip in one never changes the other.
         */
        operator fun plus(other: Totals) = Totals(primary + other.primary, points + other.points)
    }

    private val ZERO = Totals(0, 0)

    /** Append-only log of running totals: `{"k":key,"p":primaryTotal,"r":pointsTotal}` per line. */
    private val file get() = configDir().resolve("cobblemarket/photo_tips.jsonl").toFile()

    /** In-memory cache: key → running totals, or null until first load. Lazily rebuilt from the log on first read. */
    private var totals: MutableMap<String, Totals>? = null

    /**
     * Hash first, then owner, e.g. "<64 hex chars>:<uuid>". Hex never contains a colon, so
     * distinct pairs never collide.
     */
    private fun key(owner: UUID, contentHash: String) = "$contentHash:$owner"

    /** Loads the ledger ahead of first use, logging instead of failing on errors. */
    fun warmUp() {
        runCatching { load() }.onFailure {
            CobbleMarket.LOGGER.warn("Failed to warm up photo tip ledger: {}", it.message)
        }
    }

    /** Accumulate [amount] of [currency] tipped to the photo identified by [contentHash] on top of [owner]'s running total. */
    fun add(owner: UUID, contentHash: String, currency: MarketCurrency, amount: Long) {
        // Zero and negative amounts write nothing, so stored totals only ever grow.
        if (amount <= 0) return
        val map = load()
        val k = key(owner, contentHash)
        val delta = when (currency) {
            MarketCurrency.PRIMARY -> Totals(amount, 0)
            MarketCurrency.POINTS -> Totals(0, amount)
        }
        val updated = (map[k] ?: ZERO) + delta
        map[k] = updated
        // Append the key's updated totals as one line instead of rewriting the whole ledger.
        append(
            com.google.gson.JsonObject().apply {
                addProperty("k", k)
                addProperty("p", updated.primary)
                addProperty("r", updated.points)
            }
        )
    }

    /** The running coins [owner] has tipped to the photo identified by [contentHash] (zeros if untracked). */
    fun get(owner: UUID, contentHash: String): Totals = load()[key(owner, contentHash)] ?: ZERO

    /** SHA-256 of the photo bytes as lowercase hex. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun load(): MutableMap<String, Totals> =
        totals ?: run {
            val map = mutableMapOf<String, Totals>()
            val f = file
            var lines = 0
            if (f.isFile) {
                runCatching {
                    f.forEachLine { line ->
                        if (line.isBlank()) return@forEachLine
                        // Corrupted lines are counted too, so they push the count past the key
                        // count and the next compaction drops them.
                        lines += 1
                        try {
                            val obj = com.google.gson.JsonParser.parseString(line).asJsonObject
                            val k = obj.get("k").asString
                            // A missing "p" or "r" reads as zero, but a missing "k" throws and the
                            // line is skipped.
                            val p = obj.get("p")?.asLong ?: 0L
                            val r = obj.get("r")?.asLong ?: 0L
                            // Later lines overwrite earlier ones, so the newest totals for a key
                            // win.
                            map[k] = Totals(p, r)
                        } catch (e: Exception) {
                            // Corrupted lines are skipped rather than failing the whole load.
                            CobbleMarket.LOGGER.warn("Skipping corrupted photo tip log line: {}", e.message)
                        }
                    }
                }.onFailure {
                    CobbleMarket.LOGGER.warn("Failed to read photo tip ledger: {}", it.message)
                }
            }
            // The cache is set even if reading stopped partway, so the log is read at most once
            // per process.
            totals = map
            // Compact once if the log holds more lines than distinct keys.
            if (lines > map.size) compact(map)
            map
        }

    /** Append one record to the log. */
    private fun append(obj: com.google.gson.JsonObject) {
        runCatching {
            file.parentFile?.mkdirs()
            // Each line holds the key's full running totals rather than the delta, so a reload
            // needs only the last line per key.
            file.appendText(obj.toString() + "\n")
        }.onFailure {
            CobbleMarket.LOGGER.warn("Failed to append photo tip ledger: {}", it.message)
        }
    }

    /** Rewrite the whole log as one record per key. */
    private fun compact(map: Map<String, Totals>) {
        runCatching {
            file.parentFile?.mkdirs()
            // The whole file is replaced, so this must run only after every line has been folded
            // into the map.
            file.writeText(
                map.entries.joinToString("") { (k, t) ->
                    com.google.gson.JsonObject().apply {
                        addProperty("k", k)
                        addProperty("p", t.primary)
                        addProperty("r", t.points)
                    }.toString() + "\n"
                }
            )
        }.onFailure {
            CobbleMarket.LOGGER.warn("Failed to compact photo tip ledger: {}", it.message)
        }
    }
}

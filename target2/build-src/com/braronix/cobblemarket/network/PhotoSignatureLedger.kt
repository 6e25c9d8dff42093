package com.braronix.cobblemarket.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import java.util.UUID

/**
 * Persistent map from a photo's content hash to the player who signed it. A JSON-lines log ([file])
 * is replayed on first use, then appended to: one record per signing, plus one per [lock]
 * (permanent) or [revoke] (erase). The log is rewritten compactly when it holds more lines than
 * live entries.
 */
object PhotoSignatureLedger {
    data class Entry(val uuid: UUID, val name: String, val locked: Boolean)

    private fun file() = configDir().resolve("cobblemarket/photo_signatures.jsonl").toFile()

    /**
     * This stays null until the first load.
     */
    private var entries: MutableMap<String, Entry>? = null

    fun get(contentHash: String): Entry? = load()[contentHash]

    /** Forces the [load] replay now instead of on first lookup. */
    fun warmUp() {
        try {
            load()
        } catch (t: Throwable) {
            CobbleMarket.LOGGER.warn("Failed to warm up photo signature ledger: {}", t.message)
        }
    }

    /** Records a freshly-signed hash. No-op when already present. */
    fun register(contentHash: String, uuid: UUID, name: String) {
        val map = load()
        // The first signer keeps the hash, and later registrations never overwrite it.
        if (map.containsKey(contentHash)) return
        val entry = Entry(uuid, name, locked = false)
        map[contentHash] = entry
        // The map changes before the write, and a failed append is only logged, so the change may
        // not survive a restart.
        append(entryLine(contentHash, entry))
    }

    /** Marks the hash signature permanent — a locked entry can never be [revoke]d. */
    fun lock(contentHash: String) {
        val map = load()
        val entry = map[contentHash] ?: return
        if (entry.locked) return
        val updated = entry.copy(locked = true)
        map[contentHash] = updated
        append(entryLine(contentHash, updated))
    }

    /** Erases the signature attached to [contentHash] if it was signed by [by] and isn't locked.
     *  Returns whether anything was removed. */
    fun revoke(contentHash: String, by: UUID): Boolean {
        val map = load()
        val entry = map[contentHash] ?: return false
        // Only the original signer can erase an entry.
        if (entry.locked || entry.uuid != by) return false
        map.remove(contentHash)
        append(JsonObject().apply {
            addProperty("h", contentHash)
            addProperty("op", "del")
        })
        return true
    }

    private fun load(): MutableMap<String, Entry> {
        entries?.let { return it }
        val map = mutableMapOf<String, Entry>()
        var lineCount = 0
        val f = file()
        if (f.isFile) try {
            f.forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                // Blank lines are skipped before counting, so they never trigger compaction on
                // their own.
                lineCount++
                try {
                    val obj = JsonParser.parseString(line).asJsonObject
                    val hash = obj.get("h").asString
                    // Replay runs in file order and the last record for a hash wins, so a lock
                    // record replaces the earlier unlocked one.
                    if (obj.get("op")?.asString == "del") {
                        map.remove(hash)
                    } else {
                        map[hash] = Entry(
                            uuid = UUID.fromString(obj.get("u").asString),
                            name = obj.get("n")?.takeIf { !it.isJsonNull }?.asString ?: "",
                            locked = obj.get("l")?.asBoolean ?: false,
                        )
                    }
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping corrupted photo signature log line: {}", e.message)
                }
            }
        } catch (t: Throwable) {
            CobbleMarket.LOGGER.warn("Failed to read photo signature ledger: {}", t.message)
        }
        // This caches even after a failed read, so the file is never reread in this run.
        entries = map
        // Every record counts here, including corrupted ones, so any superseded, deleted or
        // unreadable line triggers a rewrite. For example, register, lock and revoke of one hash
        // leave three lines and no entries, so the file is rewritten empty.
        if (lineCount > map.size) compact(map)
        return map
    }

    private fun append(obj: JsonObject) {
        try {
            file().parentFile?.mkdirs()
            file().appendText(obj.toString() + "\n")
        } catch (t: Throwable) {
            CobbleMarket.LOGGER.warn("Failed to append photo signature ledger: {}", t.message)
        }
    }

    private fun compact(map: Map<String, Entry>) {
        try {
            file().parentFile?.mkdirs()
            file().writeText(map.entries.joinToString("") { (h, e) -> entryLine(h, e).toString() + "\n" })
        } catch (t: Throwable) {
            CobbleMarket.LOGGER.warn("Failed to compact photo signature ledger: {}", t.message)
        }
    }

    private fun entryLine(contentHash: String, entry: Entry) = JsonObject().apply {
        addProperty("h", contentHash)
        addProperty("u", entry.uuid.toString())
        addProperty("n", entry.name)
        addProperty("l", entry.locked)
    }
}

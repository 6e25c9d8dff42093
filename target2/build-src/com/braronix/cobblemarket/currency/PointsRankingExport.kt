package com.braronix.cobblemarket.currency

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.storage.LevelResource
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.UUID

/**
 * Exports the points ledger to `<world>/cobblemarket_points/` as two layers:
 *
 *  - `ranking.json` — every player sorted by balance, highest first
 *  - `players/<uuid>.json` — one file per player (name + points),
 *    handy to find a specific player at a glance
 *
 * Meant to be read by external tools: plain files, always valid JSON (rewritten
 * whole, never streamed), and keyed by uuid so a player renaming never breaks a board.
 *
 * Two things keep this cheap on large servers:
 *
 *  - it never touches disk unless the ledger actually changed: each poll rebuilds
 *    the ranking and compares it with the last export, returning early when equal.
 *  - it writes per-player files only for players whose data changed since the last
 *    write (a full rewrite on the first export after startup or when forced, since
 *    the in-memory diff does not survive a restart).
 */
object PointsRankingExport {

    data class RankRow(val uuid: UUID, val name: String, val points: Long)

    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    private var tickCount = 0

    /** Rows as of the last export — also the baseline for per-player diffs. */
    private var lastSnapshot: List<RankRow>? = null

    /** Logged once, on the first export, so it is obvious the feature is alive and where it writes. */
    private var loggedPath = false

    /** Logged once, the first time some player names cannot be resolved. */
    private var warnedMissingNames = false

    private const val DIR_NAME = "cobblemarket_points"

    fun tick(server: MinecraftServer) {
        val intervalMinutes = CobbleMarketConfig.pointsRankingExportMinutes
        // Only export on the configured interval; the export itself skips
        // writing when the ledger did not change.
        tickCount++
        if (tickCount < intervalMinutes * 20 * 60) return
        // Reset only when an export is attempted, so a failed export waits a full interval before
        // retrying.
        tickCount = 0
        export(server, false)
    }

    /** Ranked rows for on-demand views. */
    fun ranking(server: MinecraftServer): List<RankRow> = buildRanking(server)

    /**
     * Writes the export.
     *  - [force] writes even if nothing changed since the last export, and rewrites every player file
     *  - returns `false` only if the export failed
     *
     * Used by the scheduled tick and by `/market points update`.
     */
    fun export(server: MinecraftServer, force: Boolean): Boolean {
        return try {
            val rows = buildRanking(server)
            // Relies on data-class equality of RankRow and the deterministic sort below; any field
            // or ordering change that differs between polls disables the skip.
            if (!force && rows == lastSnapshot) return true
            // With no baseline, every per-player file is rewritten, because diffing against
            // nothing would otherwise miss files left stale from before a restart.
            val fullWrite = force || lastSnapshot == null
            write(server, rows, fullWrite)
            // Set only after write returns, so a failed export leaves the old baseline and the
            // next poll retries instead of assuming the files are current.
            lastSnapshot = rows
            true
        } catch (e: Exception) {
            // Only the message is logged, not the stack trace; the caller learns of the failure
            // through the false return.
            CobbleMarket.LOGGER.error("Failed to export points ranking: {}", e.message)
            false
        }
    }

    private fun buildRanking(server: MinecraftServer): List<RankRow> {
        val balances = PointsState.get(server).allBalances()
        // An empty ledger still yields an export: ranking.json becomes an empty array and every
        // per-player file is deleted.
        if (balances.isEmpty()) return emptyList()

        val online = server.playerList.players.associate { it.uuid to it.name.string }
        val cache = server.profileCache
        var unknown = 0
        val rows = balances
            .map { (uuid, points) ->
                val name = online[uuid] ?: cache?.get(uuid)?.orElse(null)?.name
                // Counted per build, but the warning below fires only once per run, not once per
                // poll.
                if (name == null) unknown++
                // Never write a blank — fall back to the UUID so the row stays
                // addressable and obviously needs a manual look.
                RankRow(uuid, name ?: uuid.toString(), points)
            }
            // name then uuid tie-break: deterministic across writes, so an unchanged
            // ledger always produces an equal list and the skip check actually fires.
            .sortedWith(compareByDescending<RankRow> { it.points }
                .thenBy { it.name.lowercase(Locale.ROOT) }
                .thenBy { it.uuid })

        if (unknown > 0 && !warnedMissingNames) {
            warnedMissingNames = true
            CobbleMarket.LOGGER.warn(
                "Points ranking: {} player(s) could not be resolved to a name; their UUID is written instead",
                unknown
            )
        }
        return rows
    }

    private fun write(server: MinecraftServer, rows: List<RankRow>, fullWrite: Boolean) {
        val dir = server.getWorldPath(LevelResource.ROOT).resolve(DIR_NAME)
        val playersDir = dir.resolve("players")
        Files.createDirectories(playersDir)
        // Readmes are written only when missing, so hand edits survive; a failure there is logged
        // and does not stop the export.
        ensureReadme(dir)

        // Logged on the first successful directory setup rather than at startup, so the path shown
        // is the real world folder.
        if (!loggedPath) {
            loggedPath = true
            CobbleMarket.LOGGER.info("Points ranking exported to {}", dir)
        }

        // Index of what was last written, to skip unchanged per-player files.
        // A full write has no baseline, so every player is written once — that
        // also restores any file edited on disk by hand.
        val previous: Map<UUID, RankRow> =
            if (fullWrite) emptyMap() else (lastSnapshot ?: emptyList()).associateBy { it.uuid }

        // ranking.json — always whole, it is one file;
        // players/<uuid>.json — only players whose row changed.
        val ranking = JsonArray()
        rows.forEach { row ->
            ranking.add(JsonObject().apply {
                addProperty("name", row.name)
                addProperty("uuid", row.uuid.toString())
                // Points are written as a JSON number from a Long; readers parsing into doubles
                // lose precision beyond 2^53.
                addProperty("points", row.points)
            })
        }
        writeAtomically(dir.resolve("ranking.json"), gson.toJson(ranking))

        val live = HashSet<String>(rows.size)
        rows.forEach { row ->
            val file = "${row.uuid}.json"
            live.add(file)
            // A row equal to its last-written copy (same uuid, name and points) is skipped; a
            // rename alone still rewrites the file, since name is part of equality.
            if (previous[row.uuid] == row) return@forEach
            writeAtomically(playersDir.resolve(file), playerJson(row))
        }

        // Remove files of players no longer in the ranking.
        playersDir.toFile().listFiles { f -> f.isFile && f.name.endsWith(".json") }?.forEach { f ->
            if (f.name !in live) f.delete()
        }
    }

    /**
     * Per-player files omit uuid because the file name already carries it.
     */
    private fun playerJson(row: RankRow): String = JsonObject().apply {
        addProperty("name", row.name)
        addProperty("points", row.points)
    }.let(gson::toJson)

    /**
     * Writes via a temp file + move so a reader never sees a half-written file
     * (an external board polling mid-export would otherwise parse truncated JSON).
     */
    private fun writeAtomically(target: java.nio.file.Path, content: String) {
        // Temp file sits next to the target so the move stays on one filesystem; the fixed ".tmp"
        // name means two concurrent exports of the same file would collide.
        val tmp = target.resolveSibling("${target.fileName}.tmp")
        Files.writeString(
            tmp, content,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE
        )
        try {
            // Replaces the target in one step where the filesystem allows, so readers see either
            // the old or the new content.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Exception) {
            // If the move fails, a plain write is still readable.
            Files.writeString(
                target, content,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )
            // The fallback write can still leave the target truncated mid-write; the temp file is
            // then removed best-effort.
            runCatching { Files.deleteIfExists(tmp) }
        }
    }

    /**
     * Writes the Chinese and English readme files describing the directory
     * structure and update cadence, unless they already exist.
     */
    private fun ensureReadme(dir: java.nio.file.Path) {
        val zh = dir.resolve("README_zh_cn.txt")
        if (!Files.exists(zh)) {
            runCatching {
                Files.writeString(zh, "CobbleMarket \u4f59\u989d\u6392\u884c\u5bfc\u51fa\u76ee\u5f55\u8bf4\u660e\n==================================\n\n\u672c\u76ee\u5f55\u662f\u6a21\u7ec4**\u5bfc\u51fa**\u7684\u4f59\u989d\u6570\u636e\uff08\u53ea\u8bfb\u5feb\u7167\uff0c\u4e0d\u662f\u6a21\u7ec4\u7684\u5b58\u6863\uff1b\u5220\u6389\u4f1a\u81ea\u52a8\u91cd\u5efa\uff09\u3002\n\nranking.json        \u2014\u2014 \u5168\u90e8\u6301\u6709\u4f59\u989d\u7684\u73a9\u5bb6\uff0c\u6309\u4f59\u989d\u4ece\u9ad8\u5230\u4f4e\u6392\u5e8f\nplayers/<uuid>.json \u2014\u2014 \u5355\u4e2a\u73a9\u5bb6\u7684\u4f59\u989d\uff08\u4e00\u4e2a UUID \u4e00\u4e2a\u6587\u4ef6\uff0c\u65b9\u4fbf\u76f4\u63a5\u53d6\u67d0\u4eba\u7684\uff09\n\n\u5b57\u6bb5\uff1a\n  name   \u73a9\u5bb6\u540d\uff08**\u6539\u540d\u540e\u4f1a\u8ddf\u7740\u66f4\u65b0**\uff1b\u67e5\u4e0d\u5230\u540d\u5b57\u65f6\u8fd9\u91cc\u5199\u7684\u662f\u4ed6\u7684 UUID\uff09\n  uuid   \u73a9\u5bb6 UUID\uff08ranking.json \u91cc\u6709\uff1bplayers/ \u4e0b\u7684\u6587\u4ef6\u540d\u5c31\u662f\u5b83\uff09\n  points \u4f59\u989d\n\n\u5916\u90e8\u5de5\u5177\uff08\u5168\u606f\u677f / \u544a\u793a\u724c / \u7f51\u7ad9\u2026\uff09\u8bfb ranking.json \u5373\u53ef\uff0c\n**\u6309 uuid \u8ba4\u4eba**\uff08\u73a9\u5bb6\u6539\u540d\u4e5f\u4e0d\u4f1a\u9519\u4f4d\uff09\u3002\n\n\u66f4\u65b0\u9891\u7387\uff1a\u9ed8\u8ba4\u6bcf 5 \u5206\u949f\u68c0\u67e5\u4e00\u6b21\uff0c**\u5185\u5bb9\u6ca1\u53d8\u5316\u65f6\u4e0d\u5199\u76d8**\u3002\u670d\u4e3b\u53ef\u7528\n  /market points update\n\u5f3a\u5236\u7acb\u523b\u5237\u65b0\u4e00\u6b21\uff08\u4e5f\u9002\u5408\u653e\u8fdb\u547d\u4ee4\u65b9\u5757 + \u65f6\u949f\u6765\u81ea\u5b9a\u8282\u594f\uff09\u3002\n\n\u26a0 \u6587\u4ef6\u662f\u6574\u4f53\u91cd\u5199\u7684\uff1a\u8bfb\u53d6\u65b9\u4e07\u4e00\u9047\u5230\u89e3\u6790\u5931\u8d25\uff0c\u91cd\u8bd5\u4e00\u6b21\u5373\u53ef\u3002\n")
            }.onFailure {
                CobbleMarket.LOGGER.warn("Failed to write points ranking readme: {}", it.message)
            }
        }
        val en = dir.resolve("README_en_us.txt")
        if (!Files.exists(en)) {
            runCatching {
                Files.writeString(en, "CobbleMarket Balance Ranking Export\n===================================\n\nThis folder is data the mod **exports** (a read-only snapshot, not the mod's save\ndata; it is rebuilt automatically if deleted).\n\nranking.json         -- every player holding a balance, highest first\nplayers/<uuid>.json  -- one player's balance (one file per UUID, handy for\n                        looking someone up directly)\n\nFields:\n  name   player name (**follows renames**; when no name could be resolved this is\n         the player's UUID instead)\n  uuid   player UUID (also the file name under players/)\n  points balance\n\nExternal tools (holograms, signs, websites...) can just read ranking.json and\n**key players by uuid**, so renames never scramble the board.\n\nRefresh: checked every 5 minutes by default, and **nothing is written when nothing\nchanged**. Owners can force an immediate refresh with\n  /market points update\n(also fine to run from a command block on a clock, to pick your own cadence).\n\nNote: files are rewritten as a whole -- if a reader ever fails to parse one,\njust retry.\n")
            }.onFailure {
                CobbleMarket.LOGGER.warn("Failed to write points ranking readme: {}", it.message)
            }
        }
    }

}

package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

object PermissionFileLogger {

    private val DANGEROUS_PREFIXES = setOf('=', '+', '-', '@')

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private var currentDate = ""
    private var currentZh: File? = null
    private var currentEn: File? = null

    // ── 中英文表头 ──

    private const val HEADER_ZH =
        "时间,执行者,目标玩家,目标UUID,新增节点,移除节点,剩余节点"
    private const val HEADER_EN =
        "Time,Operator,Target,Target UUID,Added,Removed,Remaining"

    // ── Public ──

    fun log(
        operator: String, targetName: String, targetUuid: UUID,
        added: Set<String>, removed: Set<String>,
        remaining: Set<String>, timestamp: Long = System.currentTimeMillis(),
    ): Boolean {
        // A call with nothing added or removed writes no row and still counts as success.
        if (added.isEmpty() && removed.isEmpty()) return true

        return try {
            refreshFiles(timestamp)
            val zh = currentZh ?: return false
            val en = currentEn ?: return false
            val time = timeFormat.format(
                Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()),
            )
            val addStr = if (added.isEmpty()) "" else added.shortNames()
            val rmStr = if (removed.isEmpty()) "" else removed.shortNames()
            val remStr = if (remaining.isEmpty()) "" else remaining.shortNames()

            val row = listOf(
                time, esc(operator), esc(targetName), targetUuid.toString(),
                esc(addStr), esc(rmStr), esc(remStr),
            ).joinToString(",")

            // Both language files receive the identical row; only their headers differ.
            Files.writeString(zh.toPath(), "$row\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            Files.writeString(en.toPath(), "$row\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            true
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to write permission audit log: {}", e.message)
            false
        }
    }

    /**
     * Output follows the order of MarketPermissions.ALL, and nodes not listed there are dropped,
     * so a set of only unknown nodes gives an empty cell.
     */
    private fun Set<String>.shortNames(): String =
        MarketPermissions.ALL.filter { contains(it) }
            .joinToString(", ") { it.removePrefix("cobblemarket.admin.") }

    // ── Private ──

    private fun esc(s: String): String {
        // A leading =, +, - or @ is prefixed with an apostrophe so a spreadsheet opening the CSV
        // reads the cell as text, not a formula.
        val safe = if (s.isNotEmpty() && s[0] in DANGEROUS_PREFIXES) "'$s" else s
        // Fields holding a comma, quote or newline are wrapped in quotes with inner quotes
        // doubled, e.g. a"b becomes "a""b".
        return if (safe.any { it == ',' || it == '"' || it == '\n' }) {
            "\"${safe.replace("\"", "\"\"")}\""
        } else safe
    }

    private fun refreshFiles(timestamp: Long) {
        val date = dateFormat.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
        // Files are resolved once per local calendar day; rows within the same day reuse the
        // cached handles.
        if (date == currentDate) return
        currentDate = date

        currentZh = resolveFile(date, "zh_cn", HEADER_ZH)
        currentEn = resolveFile(date, "en_us", HEADER_EN)
    }

    private fun resolveFile(date: String, lang: String, header: String): File {
        val dir = configDir().resolve("cobblemarket/permissions").toFile()
        dir.mkdirs()
        val file = File(dir, "permission_changes_${date}_${lang}.csv")
        if (file.exists()) {
            val header0 = file
                .useLines(Charsets.UTF_8) { it.firstOrNull() } ?: ""
            // An existing file whose first line differs from the expected header gets a sibling
            // file with a millisecond suffix rather than mixed columns; an empty first line keeps
            // the file.
            if (header0.isNotEmpty() && header0.trim() != header.trim()) {
                val alt = File(dir, "permission_changes_${date}_${lang}_${System.currentTimeMillis() % 100000}.csv")
                alt.writeText("$header\n")
                return alt
            }
        } else {
            file.writeText("$header\n")
        }
        return file
    }

    // ── Read ──

    fun readRecent(days: Int = 14): List<AuditRow> {
        val dir = configDir().resolve("cobblemarket/permissions").toFile()
        if (!dir.isDirectory) return emptyList()
        // Cutoff is days times 86,400,000 ms before now; days = 14 gives 1,209,600,000 ms.
        val cutoff = System.currentTimeMillis() - days.toLong() * 24 * 60 * 60 * 1000

        // Only the zh_cn files are read, since the en_us files hold the same rows.
        return dir.listFiles { f -> f.isFile && f.name.startsWith("permission_changes_") && f.name.contains("_zh_cn") }
            ?.flatMap { parseFile(it, cutoff) }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()
    }

    private fun splitCsvLine(line: String): List<String> {
        val cols = mutableListOf<String>()
        val cur = StringBuilder()
        var inQ = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' -> {
                    // Inside quotes a doubled quote is one literal quote; any other quote toggles
                    // the quoted state.
                    if (inQ && i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"'); i++
                    } else { inQ = !inQ }
                }
                c == ',' && !inQ -> { cols.add(cur.toString()); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        cols.add(cur.toString())
        return cols
    }

    /**
     * Any read failure discards the whole file's rows and logs a warning.
     */
    private fun parseFile(file: File, cutoff: Long): List<AuditRow> = try {
        file.useLines(Charsets.UTF_8) { lines ->
            lines.drop(1).mapNotNull { raw ->
                val cols = splitCsvLine(raw)
                // Rows with fewer than six columns or an unparseable time are skipped; the seventh
                // column may be absent.
                if (cols.size < 6) return@mapNotNull null
                val ts = runCatching {
                    LocalDateTime.parse(cols[0], timeFormat)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                }.getOrNull() ?: return@mapNotNull null
                if (ts < cutoff) return@mapNotNull null
                AuditRow(
                    timestamp = ts,
                    operator = cols[1].trim('"'),
                    targetName = cols[2].trim('"'),
                    targetUuid = runCatching { UUID.fromString(cols[3]) }.getOrDefault(UUID(0, 0)),
                    added = cols[4].trim('"'),
                    removed = cols[5].trim('"'),
                    remaining = cols.getOrNull(6)?.trim('"') ?: "",
                )
            }.toList()
        }
    } catch (e: Exception) {
        CobbleMarket.LOGGER.warn("Failed to read permission audit log: {}", e.message)
        emptyList()
    }
}

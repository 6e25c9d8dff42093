package com.braronix.cobblemarket.finance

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

object FinanceChangeLogger {

    // ─── 动作键常量 ─────────────────────────────
    const val ACTION_CARD_GRANT   = "\$cobblemarket.finance.action.card_grant"
    const val ACTION_CARD_REVOKE  = "\$cobblemarket.finance.action.card_revoke"
    const val ACTION_LOAN_BLOCK   = "\$cobblemarket.finance.action.loan_block"
    const val ACTION_LOAN_UNBLOCK = "\$cobblemarket.finance.action.loan_unblock"
    const val ACTION_CREDIT_SET   = "\$cobblemarket.finance.action.credit_set"

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private var currentDate = ""
    private var currentZh: File? = null
    private var currentEn: File? = null

    private const val FILE_PREFIX = "finance_changes_"

    // CSV 注入防护：以这些字符开头的单元格前加单引号，防止 Excel 公式执行
    private val DANGEROUS_PREFIXES = setOf('=', '+', '-', '@')

    fun log(
        operator:   String,
        targetName: String,
        targetUuid: UUID,
        actionKey:  String,
        durationMs: Long?  = null,
        value:      Long?  = null,
        prevValue:  Long?  = null,
        cardKind:   String = "",
        reason:     String = "",
        timestamp:  Long   = System.currentTimeMillis(),
    ): Boolean = try {
        refreshFiles(timestamp)
        // Both files are set by refreshFiles; if either is still null the row is not written and
        // false is returned.
        val zh = currentZh ?: return false
        val en = currentEn ?: return false
        val ts = timeFormat.format(
            Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
        )
        val row = listOf(
            ts,
            esc(operator),
            esc(targetName),
            targetUuid.toString(),
            esc(actionKey),
            durationMs?.toString() ?: "",
            value?.toString() ?: "",
            prevValue?.toString() ?: "",
            cardKind,
            esc(reason),
        ).joinToString(",")
        // The same row goes to both language files; only the header differs, so the data columns
        // must stay in the same order as both headers.
        Files.writeString(zh.toPath(), "$row\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        Files.writeString(en.toPath(), "$row\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        true
    } catch (e: Exception) {
        // Any write failure is logged and reported as false instead of being thrown to the caller.
        CobbleMarket.LOGGER.warn("Failed to write finance change log: {}", e.message)
        false
    }

    fun readAll(): List<FinanceChangeRow> {
        val dir = financeDir()
        if (!dir.isDirectory) return emptyList()
        // Only the zh_cn files are read, since the en_us files hold the same rows and reading both
        // would count every entry twice.
        return dir.listFiles { f -> f.isFile && f.name.startsWith(FILE_PREFIX) && f.name.contains("_zh_cn") }
            ?.flatMap { parseFile(it) }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()
    }

    /** CSV 单元格转义（引号 + 公式注入防护）。 */
    private fun esc(s: String): String {
        // 以危险字符开头时前加单引号（Excel 将其视为字符串文字，不执行公式）
        val safe = if (s.isNotEmpty() && s[0] in DANGEROUS_PREFIXES) "'$s" else s
        // Fields holding a comma, quote or newline are wrapped in quotes with inner quotes
        // doubled, so "a,b" is written as "a,b" in quotes and "say "hi"" becomes "say ""hi""" in
        // quotes.
        return if (safe.any { it == ',' || it == '"' || it == '\n' })
            "\"${safe.replace("\"", "\"\"")}\""
        else safe
    }

    private fun refreshFiles(timestamp: Long) {
        val date = dateFormat.format(
            Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
        )
        // Files are only resolved again when the local calendar date changes, so each day's rows
        // go into that day's pair of files.
        if (date == currentDate) return
        currentDate = date
        currentZh = resolveFile(date, "zh_cn",
            "时间,执行者,目标玩家,目标UUID,动作,时长,数值,原数值,卡种,理由")
        currentEn = resolveFile(date, "en_us",
            "Time,Operator,Target,Target UUID,Action,Duration,Value,Prev Value,Card,Reason")
    }

    private fun financeDir(): File = configDir().resolve("cobblemarket/finance").toFile()

    private fun resolveFile(date: String, lang: String, header: String): File {
        val dir = financeDir().also { it.mkdirs() }
        val file = File(dir, "${FILE_PREFIX}${date}_${lang}.csv")
        if (file.exists()) {
            val firstLine = file.useLines { it.firstOrNull() ?: "" }
            // 表头不一致时写入带时间戳的新文件，避免静默破坏已有数据
            if (firstLine.isNotEmpty() && firstLine.trim() != header.trim()) {
                // The suffix is the current millisecond count mod 100000, so a second mismatch on
                // the same day normally gets a different name, but a collision would overwrite
                // that file.
                val alt = File(dir, "${FILE_PREFIX}${date}_${lang}_${System.currentTimeMillis() % 100000}.csv")
                alt.writeText("$header\n")
                return alt
            }
        } else {
            file.writeText("$header\n")
        }
        return file
    }

    private fun splitCsvLine(line: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '"') {
                // A doubled quote inside a quoted field is one literal quote; the index skips the
                // second so it does not toggle the quoted state.
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') { sb.append('"'); i++ }
                else inQuotes = !inQuotes
            } else if (c == ',' && !inQuotes) {
                out.add(sb.toString()); sb.clear()
            } else sb.append(c)
            i++
        }
        out.add(sb.toString())
        return out
    }

    private fun parseFile(file: File): List<FinanceChangeRow> = try {
        file.useLines { lines ->
            lines.drop(1).mapNotNull { line -> parseRow(line) }.toList()
        }
    } catch (e: Exception) {
        CobbleMarket.LOGGER.warn("Failed to read finance change log: {}", e.message)
        emptyList()
    }

    private fun parseRow(raw: String): FinanceChangeRow? {
        val cols = splitCsvLine(raw)
        // Rows with fewer than five columns are dropped; columns five to nine are optional and
        // read as null or empty when absent.
        if (cols.size < 5) return null
        val ts = runCatching {
            // Timestamps are parsed in the system zone, as they were written; rows written under
            // another zone will shift.
            LocalDateTime.parse(cols[0], timeFormat)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull() ?: return null
        fun longAt(i: Int) = cols.getOrNull(i)?.trim('"')?.toLongOrNull()
        return FinanceChangeRow(
            timestamp   = ts,
            operator    = cols[1].trim('"'),
            targetName  = cols[2].trim('"'),
            targetUuid  = runCatching { UUID.fromString(cols[3]) }.getOrElse { UUID(0, 0) },
            action      = cols[4].trim('"'),
            durationMs  = longAt(5),
            value       = longAt(6),
            prevValue   = longAt(7),
            cardKind    = cols.getOrNull(8)?.trim('"') ?: "",
            reason      = cols.getOrNull(9)?.trim('"') ?: "",
        )
    }
}

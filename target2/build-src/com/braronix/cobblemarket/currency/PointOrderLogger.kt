package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Human-readable CSV record of the points-shop order lifecycle, one file per day
 * and language, appended on every order transition. Files live in
 * `config/cobblemarket/points/` and switch to a new file when the date changes.
 */
object PointOrderLogger {

    /** Cells starting with any of these are CSV-formula injection vectors. */
    private val DANGEROUS_PREFIXES = setOf('=', '+', '-', '@')

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Empty until the first write, which always differs from a formatted date and so forces the
     * first resolve.
     */
    private var currentDate: String = ""
    private var currentZh: File? = null
    private var currentEn: File? = null

    private const val ZH_HEADER = "时间,事件,订单号,玩家,玩家UUID,档位,实付金额,发放点数,操作者,备注"
    private const val EN_HEADER =
        "Time,Event,Order,Player,Player UUID,Tier,Amount Paid,Points,Operator,Details"

    /**
     * Append one transition to that day's log in both languages. [detail] is the
     * Chinese note, [detailEn] the English note; callers pass an empty string when
     * there is nothing to record.
     */
    fun log(
        type: PointOrderLogType,
        order: PointOrder,
        operatorName: String,
        detail: String = "",
        detailEn: String = detail,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        try {
            refreshFiles(timestamp)
            // Reaching here means refreshFiles succeeded; any failure there threw and is caught
            // below instead.
            val zh = currentZh ?: return
            val en = currentEn ?: return
            Files.writeString(
                zh.toPath(),
                buildLine(type, order, operatorName, detail, timestamp, true) + "\n",
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
            // Written after the Chinese file; if the first write throws, this line is skipped and
            // the two logs differ by one row.
            Files.writeString(
                en.toPath(),
                buildLine(type, order, operatorName, detailEn, timestamp, false) + "\n",
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        } catch (e: Exception) {
            // Logging failures never propagate to the order flow; only a warning is emitted.
            CobbleMarket.LOGGER.warn("Failed to write point order log: {}", e.message)
        }
    }

    private fun buildLine(
        type: PointOrderLogType,
        order: PointOrder,
        operatorName: String,
        detail: String,
        timestamp: Long,
        zh: Boolean,
    ): String {
        val typeTxt = if (zh) when (type) {
            PointOrderLogType.CREATE -> "创建订单"
            PointOrderLogType.PAID -> "玩家声明已付"
            PointOrderLogType.GRANT -> "确认发放"
            PointOrderLogType.VOID_TIMEOUT -> "超时作废"
            PointOrderLogType.VOID_PLAYER -> "玩家取消"
            PointOrderLogType.VOID_OPERATOR -> "服主作废"
        } else when (type) {
            PointOrderLogType.CREATE -> "created"
            PointOrderLogType.PAID -> "claimed paid"
            PointOrderLogType.GRANT -> "granted"
            PointOrderLogType.VOID_TIMEOUT -> "voided (timeout)"
            PointOrderLogType.VOID_PLAYER -> "voided (player)"
            PointOrderLogType.VOID_OPERATOR -> "voided (operator)"
        }
        // Uses the JVM default zone, so row times and the file date follow the server's local
        // clock, not UTC.
        val time = timeFormat.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
        return listOf(
            time,
            typeTxt,
            PointOrderNumbers.format(order.orderNo),
            order.playerName,
            order.playerUuid.toString(),
            order.tierName,
            // Log the amount actually paid, not the nominal base price.
            PointShopService.formatCents(order.payCents),
            order.points.toString(),
            operatorName,
            detail,
        ).joinToString(",") { cell(it) }
    }

    private fun cell(raw: String): String {
        // A leading quote stops spreadsheets from treating the cell as a formula; it is added
        // before quoting, so "=a,b" becomes "'=a,b" wrapped in quotes.
        val safe = if (raw.isNotEmpty() && raw[0] in DANGEROUS_PREFIXES) "'$raw" else raw
        // Only comma, double quote and newline force quoting; a bare carriage return passes
        // through unquoted.
        val needsQuote = safe.any { it == ',' || it == '"' || it == '\n' }
        return if (needsQuote) "\"" + safe.replace("\"", "\"\"") + "\"" else safe
    }

    private fun refreshFiles(timestamp: Long) {
        val d = dateFormat.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
        // Files are re-resolved only when the formatted local date changes, so header checks run
        // once per day per process, not on every write.
        if (d == currentDate) return
        currentDate = d
        currentZh = resolveFile(d, "zh_cn", ZH_HEADER)
        currentEn = resolveFile(d, "en_us", EN_HEADER)
    }

    private fun resolveFile(date: String, lang: String, header: String): File {
        val dir = configDir().resolve("cobblemarket/points").toFile()
        dir.mkdirs()
        val f = File(dir, "points_orders_${date}_$lang.csv")
        // Rows must sit under a matching header: an existing file whose header
        // differs is renamed to a `_legacy` backup and a fresh file is started.
        if (f.exists()) {
            val firstLine = f.useLines { it.firstOrNull() } ?: ""
            // An empty or blank-first-line file is kept as is; only a non-empty, mismatched first
            // line triggers the rename.
            if (firstLine.isNotEmpty() && firstLine.trim() != header.trim()) {
                val legacy = File(dir, "points_orders_${date}_${lang}_legacy_${System.currentTimeMillis()}.csv")
                // The rename result is not checked; if it fails the old file still exists and the
                // new header is not written, so rows append under the old header.
                f.renameTo(legacy)
                CobbleMarket.LOGGER.info(
                    "Point order log {} has an old header; preserved as {}",
                    f.name,
                    legacy.name
                )
            }
        }
        // Covers both a brand-new file and one just renamed away.
        if (!f.exists()) f.writeText(header + "\n")
        return f
    }
}

/*
 * Appends a record of each RP balance change to a pair of daily CSV files, one with Chinese
 * headers and type labels and one with English, under the config directory's cobblemarket/points
 * folder. A call to log first has refreshFiles pick that day's files, caching the date and both
 * File handles in shared mutable fields. It then formats one row per language through buildLine
 * and csvEscape and appends it. logMarketTrade turns one settlement into a buyer row and a seller
 * row. Write failures in log are reported as warnings rather than thrown to the caller.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import net.minecraft.server.MinecraftServer

/**
 * RP audit ledger: every RP change is appended synchronously to CSV; write-only, never modifies
 * existing lines; files are grouped by date and written in both Chinese and English
 */
object PointsAuditLogger {

    /** Dangerous cell prefixes: if the CSV is opened directly in Excel, these are interpreted as formulas and executed */
    private val DANGEROUS_PREFIXES = setOf('=', '+', '-', '@')

    /**
     * Both formatters are applied in the system default zone, so the day a row belongs to depends
     * on the server's local clock.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * The date string of the cached files; the empty start value never matches a formatted date,
     * so the first call always resolves files.
     */
    private var currentDate = ""
    private var currentZh: File? = null
    private var currentEn: File? = null

    /**
     * Writes the Chinese row with detail and the English row with detailEn, which falls back to
     * detail when not given; amount and balanceAfter are written as given, with no sign or range
     * check.
     */
    fun log(
        type: PointsLogType,
        targetUuid: UUID,
        targetName: String,
        amount: Long,
        balanceAfter: Long,
        operatorName: String,
        detail: String,
        detailEn: String = detail,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        try {
            refreshFiles(timestamp)
            // refreshFiles records the date only once both files are set, so a failure there drops
            // this entry and is tried again on the next one; a null file is never written to.
            val zh = currentZh ?: return
            val en = currentEn ?: return
            // Append one line to each file synchronously
            Files.writeString(
                zh.toPath(),
                buildLine(type, targetUuid, targetName, amount, balanceAfter, operatorName, detail, timestamp, zh = true) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND
            )
            // If this second append fails after the first succeeded, the entry appears only in the
            // Chinese file.
            Files.writeString(
                en.toPath(),
                buildLine(type, targetUuid, targetName, amount, balanceAfter, operatorName, detailEn, timestamp, zh = false) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND
            )
        } catch (e: Exception) {
            // Any exception, including one thrown while resolving files, ends here, so a logging
            // failure never interrupts the RP operation that called log.
            CobbleMarket.LOGGER.warn("Failed to write points audit log: {}", e.message)
        }
    }

    /**
     * Market trade settlement, two entries:
     *  - Buyer side MARKET_SPEND, recording the balance at settlement
     *  - Seller side MARKET_INCOME, recording the balance at settlement
     */
    fun logMarketTrade(
        server: MinecraftServer,
        buyerUuid: UUID,
        buyerName: String,
        sellerUuid: UUID,
        sellerName: String,
        buyerPaid: Long,
        sellerGot: Long,
        detail: String,
        detailEn: String,
    ) {
        // Balances are read when this runs, so the caller must apply the transfer first for
        // Balance After to reflect the settlement.
        val points = PointsState.get(server)
        // On the buyer row the operator column holds the seller's name, and on the seller row it
        // holds the buyer's name.
        log(PointsLogType.MARKET_SPEND, buyerUuid, buyerName, buyerPaid, points.getBalance(buyerUuid), sellerName, detail, detailEn)
        log(PointsLogType.MARKET_INCOME, sellerUuid, sellerName, sellerGot, points.getBalance(sellerUuid), buyerName, detail, detailEn)
    }

    private fun refreshFiles(timestamp: Long) {
        // Example: timestamps at 23:59:59 and then 00:00:01 local time give different date
        // strings, so the second entry starts new files.
        val date = dateFormat.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
        // Files are only re-resolved when the day changes, so a file renamed or deleted during the
        // day is recreated only by the CREATE option on append, without a header.
        if (date == currentDate) return
        currentZh = resolveFile(date, "zh_cn", "时间,类型,玩家,玩家UUID,变动量,变动后余额,操作者,详情")
        currentEn = resolveFile(date, "en_us", "Time,Type,Player,Player UUID,Amount,Balance After,Operator,Details")
        currentDate = date
    }

    /**
     * Returns the CSV for one date and language, making sure the folder and README files exist and
     * that the file starts with this header.
     */
    private fun resolveFile(date: String, lang: String, header: String): File {
        val dir = configDir().resolve("cobblemarket/points").toFile()
        dir.mkdirs()
        ensureReadme(dir)
        val file = File(dir, "points_audit_${date}_$lang.csv")
        if (file.exists()) {
            val firstLine = file.useLines { it.firstOrNull() ?: "" }
            // An empty first line counts as no mismatch, so such a file stays in place; only a
            // non-empty differing header causes the file to be moved aside.
            if (firstLine.isNotEmpty() && firstLine.trim() != header.trim()) {
                // The current epoch millis in the name keep two header rotations on the same day
                // from colliding.
                val legacy = File(dir, "points_audit_${date}_${lang}_legacy_${System.currentTimeMillis()}.csv")
                file.renameTo(legacy)
                CobbleMarket.LOGGER.info("CobbleMarket points file {} has old header; preserved as {}", file.name, legacy.name)
            }
        }
        // This is also reached after a rename, since the original name is then free, so the new
        // file gets the current header.
        if (!file.exists()) {
            file.writeText(header + "\n")
        }
        return file
    }

    /**
     * Each README is written only when missing, so edits an admin makes to an existing copy are
     * kept; failures are only logged.
     */
    private fun ensureReadme(dir: File) {
        val zh = File(dir, "README_zh_cn.txt")
        if (!zh.exists()) {
            try {
                zh.writeText(
                    """
                    CobbleMarket RP 审计账本目录说明
                    ==================================

                    本目录下的 CSV 是RP 审计账本（每一次RP 变动同步追加写盘，不受崩溃/杀进程影响，只写不改）。

                    列：时间, 类型, 玩家, 玩家UUID, 变动量, 变动后余额, 操作者, 详情
                      类型：发放（服主命令给的）、回收（服主命令收回的）、兑换（兑换码）、
                            市场消费（买精灵/物品/拍卖/求购花掉的）、市场收入（卖出赚到的）、
                            充值发放（游戏内充值订单经服主确认后发放的）

                    ⚠ RP 的获取途径由服主决定（当奖励发、当充值货币卖，或两者并用），本账本是**对账依据**：
                    若你用充值发放 RP，应定期拿它和自己的收款记录核对，确认每一笔发放都有对应的收款。

                    变动量恒为正数，「进/出」方向看类型列；「变动后余额」可直接逐行核对。

                    ⚠ 拍卖与求购的钱在下单 / 出价时就已扣走，成交那一刻买家余额并不变化 ——
                    这两类交易的「市场消费」行按**成交**落账，其「变动后余额」是落账时刻的余额，
                    不是当初扣款时刻的。流拍 / 被超价的资金退回不产生账目行。
                    """.trimIndent()
                )
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("Failed to write points readme: {}", e.message)
            }
        }
        val en = File(dir, "README_en_us.txt")
        if (!en.exists()) {
            try {
                en.writeText(
                    """
                    CobbleMarket RP Audit Ledger Directory
                    ===========================================

                    The CSVs here are the RP audit ledger (every RP change is appended synchronously
                    to disk, unaffected by server crashes or forced kills; append-only).

                    Columns: Time, Type, Player, Player UUID, Amount, Balance After, Operator, Details
                      Types: Give (by admin command), Take (reclaimed by admin command), Redeem (code),
                             Market spend (bought a Pokémon/item/auction/buy order), Market income (sold),
                             Shop grant (in-game purchase order confirmed by the owner)

                    ⚠ Where RP comes from is up to you (handed out as a reward, sold as a top-up, or both).
                    This ledger is the reconciliation source of truth: if you sell RP, check it against your
                    own payment records regularly to make sure every grant corresponds to a payment you received.

                    Amount is always positive; the direction is in the type column. "Balance After" lets
                    you verify row by row.

                    Note: auction and buy-order funds are taken when a bid / order is placed, so the
                    buyer's balance does not change at settlement time. Those "Market spend" rows are
                    written at settlement, and "Balance After" is the balance at that moment rather than
                    at the original deduction. Outbid refunds and expired orders leave no rows.
                    """.trimIndent()
                )
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("Failed to write points readme: {}", e.message)
            }
        }
    }

    private fun buildLine(
        type: PointsLogType,
        targetUuid: UUID,
        targetName: String,
        amount: Long,
        balanceAfter: Long,
        operatorName: String,
        detail: String,
        timestamp: Long,
        zh: Boolean,
    ): String {
        // The timestamp column has no comma, so it is written without escaping, like the UUID and
        // the two numbers.
        val time = timeFormat.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
        // The when is exhaustive over the enum, so adding a PointsLogType value will not compile
        // until it gets labels here.
        val typeName = when (type) {
            PointsLogType.GIVE -> if (zh) "发放" else "Give"
            PointsLogType.TAKE -> if (zh) "回收" else "Take"
            PointsLogType.REDEEM -> if (zh) "兑换" else "Redeem"
            PointsLogType.MARKET_SPEND -> if (zh) "市场消费" else "Market spend"
            PointsLogType.MARKET_INCOME -> if (zh) "市场收入" else "Market income"
            PointsLogType.STORE_BUY -> if (zh) "商城消费" else "Store purchase"
            PointsLogType.SHOP_CONFIRM -> if (zh) "充值发放" else "Shop grant"
            PointsLogType.CODE_CREATE -> if (zh) "生成兑换码" else "Code created"
            PointsLogType.CODE_REVOKE -> if (zh) "作废兑换码" else "Code revoked"
            PointsLogType.REWARD -> if (zh) "奖励发放" else "Reward"
        }
        // Only the three free-text fields go through csvEscape; the type labels contain no commas
        // or quotes.
        return "$time,$typeName,${csvEscape(targetName)},$targetUuid,$amount,$balanceAfter,${csvEscape(operatorName)},${csvEscape(detail)}"
    }

    private fun csvEscape(s: String): String {
        // CSV injection protection: dangerous prefixes like =/+/-/@ get a leading apostrophe, so Excel does not execute them as formulas
        val guarded = if (s.isNotEmpty() && s[0] in DANGEROUS_PREFIXES) "'$s" else s
        // Example: "-5, fee" first becomes "'-5, fee", then the comma causes it to be wrapped in
        // double quotes. "a\"b" becomes "\"a\"\"b\"", with the inner quote doubled.
        return if (guarded.contains(",") || guarded.contains("\"") || guarded.contains("\n") || guarded.contains("\r")) {
            "\"${guarded.replace("\"", "\"\"")}\""
        } else guarded
    }
}

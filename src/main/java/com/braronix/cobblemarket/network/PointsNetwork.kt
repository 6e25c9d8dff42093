/*
 * Registers the server side of the RP (points) features: code redemption, the owner's
 * configuration page, the player shop with its orders, owner order management, code generation and
 * cleanup, and each player's record list. Most client-to-server handlers move their work onto the
 * server thread with server.execute, then check a permission node or owner status, and some first
 * pass a per-player throttle. They then call a service or state object and answer with a
 * MarketResultPayload or a dedicated server-to-client payload. Handlers share the global
 * CobbleMarketConfig fields and the per-server PointOrderState, PointCodeState and
 * PointRecordState. The server-to-client payload types are registered inside register(), next to
 * the handlers that send them.
 */
package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.config.ShopTier
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PayQrImage
import com.braronix.cobblemarket.currency.PointCodeState
import com.braronix.cobblemarket.currency.PointCodes
import com.braronix.cobblemarket.currency.PointOrderNumbers
import com.braronix.cobblemarket.currency.PointOrderState
import com.braronix.cobblemarket.currency.PointRecordState
import com.braronix.cobblemarket.currency.PointRedeemService
import com.braronix.cobblemarket.currency.PointShopResult
import com.braronix.cobblemarket.currency.PointShopService
import com.braronix.cobblemarket.currency.PointsAuditLogger
import com.braronix.cobblemarket.currency.PointsLogType
import com.braronix.cobblemarket.currency.RedeemOutcome
import com.braronix.cobblemarket.currency.TierIconImage
import com.braronix.cobblemarket.currency.pointShopErrorText
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.configDir
import com.braronix.cobblemarket.platform.onPlayerJoin
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.RequestThrottle
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

// 编解码上限：给 readUtf/writeUtf 第二参数用。
private const val MAX_CODE_LENGTH = 64
/**
 * These caps are passed as the max-length argument of FriendlyByteBuf.readUtf/writeUtf, so a
 * longer string makes encoding or decoding throw instead of being cut short.
 */
private const val MAX_ORDER_NO_LENGTH = 16
private const val MAX_STATUS_LENGTH = 32
private const val MAX_ORDER_HISTORY = 50
private const val MAX_TIER_NAME_LENGTH = 32
private const val MAX_FILE_NAME_LENGTH = 128
private const val MAX_TIERS = 64

/**
 * 把 PointOrderInfo 写入 FriendlyByteBuf。
 * 新增字段时务必同时更新这对函数。
 */
internal fun writeOrder(b: FriendlyByteBuf, o: PointOrderInfo) {
    // The buffer has no field tags, so these writes must match the read order in readOrder one for
    // one; one field out of place shifts every later field and corrupts the whole order.
    b.writeUtf(o.orderNo, MAX_ORDER_NO_LENGTH)
    b.writeUtf(o.tierName, MAX_STATUS_LENGTH)
    // Longs take a fixed 8 bytes each, so amounts and timestamps need no length cap.
    b.writeLong(o.payCents)
    b.writeLong(o.points)
    b.writeUtf(o.status, MAX_STATUS_LENGTH)
    b.writeLong(o.expireAt)
    b.writeUtf(o.playerName, MAX_STATUS_LENGTH)
    // Callers pass 0 when the order has no payment time, because the wire format has no null.
    b.writeLong(o.paidAt)
    b.writeLong(o.createdAt)
    // An empty string means the order has no void reason, matching the `?: ""` mapping used when
    // orders are built.
    b.writeUtf(o.voidReason, MAX_STATUS_LENGTH)
}

/**
 * Kotlin evaluates named arguments in the order they are written, so these lines set the read
 * order; moving one changes the wire layout even though the names still match the constructor.
 */
internal fun readOrder(b: FriendlyByteBuf): PointOrderInfo = PointOrderInfo(
    orderNo = b.readUtf(MAX_ORDER_NO_LENGTH),
    tierName = b.readUtf(MAX_STATUS_LENGTH),
    payCents = b.readLong(),
    points = b.readLong(),
    status = b.readUtf(MAX_STATUS_LENGTH),
    expireAt = b.readLong(),
    playerName = b.readUtf(MAX_STATUS_LENGTH),
    paidAt = b.readLong(),
    createdAt = b.readLong(),
    voidReason = b.readUtf(MAX_STATUS_LENGTH),
)

/**
 * RP 市集功能的网络注册：兑换码、服主配置、商店、码管理、流水。
 */
object PointsNetwork {
    // Binds every RP packet type to its handler. The server-to-client types are registered here as
    // well, so they are known before anything is sent through sendToPlayer.
    fun register() {
        // 玩家使用 RP 兑换码
        registerC2S(RedeemPointCodePayload.ID, RedeemPointCodePayload.CODEC) { p, player ->
            val server = player.server
            // Deferring to the server thread means redeem and the state it changes run on the same
            // thread as the rest of the game logic, not on the network thread.
            server.execute {
                // The outcome becomes the player's message: Success shows the added amount and the
                // new balance, formatted as points, while Locked and Invalid each show their own
                // error key.
                when (val r = PointRedeemService.redeem(server, player, p.code)) {
                    is RedeemOutcome.Success -> sendToPlayer(player, MarketResultPayload(true,
                        Component.translatable("cobblemarket.points.redeem_ok",
                            CurrencyService.amountText(r.amount, MarketCurrency.POINTS),
                            CurrencyService.amountText(r.balanceAfter, MarketCurrency.POINTS))))
                    RedeemOutcome.Locked -> sendToPlayer(player, MarketResultPayload(false,
                        Component.translatable("cobblemarket.points.redeem_locked")))
                    RedeemOutcome.Invalid -> sendToPlayer(player, MarketResultPayload(false,
                        Component.translatable("cobblemarket.points.redeem_invalid")))
                    // A throttled redemption sends nothing back to the player.
                    RedeemOutcome.Throttled -> {}
                }
            }
        }
        registerS2CType(PointsStatusPayload.ID, PointsStatusPayload.CODEC)
        registerS2CType(PointCodesCreatedPayload.ID, PointCodesCreatedPayload.CODEC)
        registerS2CType(PointCodesPayload.ID, PointCodesPayload.CODEC)
        registerS2CType(PointRecordsPayload.ID, PointRecordsPayload.CODEC)

        // === 服主 RP 配置页 ===
        registerS2CType(PointsConfigPayload.ID, PointsConfigPayload.CODEC)
        // Only the server owner receives the config snapshot; anyone else gets no reply at all.
        registerC2S(RequestPointsConfigPayload.ID, RequestPointsConfigPayload.CODEC) { _, player ->
            player.server.execute {
                if (!MarketPermissions.isServerOwner(player)) return@execute
                sendToPlayer(player, buildConfigPayload())
            }
        }
        registerC2S(SavePointsConfigPayload.ID, SavePointsConfigPayload.CODEC) { p, player ->
            val server = player.server
            server.execute {
                if (!MarketPermissions.isServerOwner(player)) return@execute
                // This check reads the old value before the assignment below, so the log line is
                // written only when RP goes from off to on. Moving the assignments above it would
                // stop the log.
                if (!CobbleMarketConfig.pointsEnabled && p.pointsEnabled)
                    CobbleMarket.LOGGER.info("RP enabled by {}", player.name.string)
                // Tiers from the screen are cleaned before they are stored. For example, (" Gold
                // ", 600, 60) becomes "Gold". A tier with a blank name, a price of 0 or below, or
                // points of 0 or below is dropped with a warning, and its QR and icon names are
                // trimmed.
                val tiers = p.tiers.mapNotNull {
                    val name = it.name.trim()
                    if (name.isBlank() || it.priceCents <= 0 || it.points <= 0) {
                        CobbleMarket.LOGGER.warn(
                            "Ignoring invalid shop tier from config screen (name={}, price={}, points={})",
                            it.name, it.priceCents, it.points)
                        null
                    } else ShopTier(name, it.priceCents, it.points, it.qr.trim(), it.icon.trim())
                }
                // Every field below is copied from the payload as it was sent. Only the tier list
                // was filtered above.
                CobbleMarketConfig.pointsEnabled = p.pointsEnabled
                CobbleMarketConfig.pointsMarketEnabled = p.pointsMarketEnabled
                CobbleMarketConfig.rpAsQuestCurrency = p.rpAsQuestCurrency
                // As with pointsEnabled, this compares the old value before overwriting it, so the
                // message is logged only when rewards are switched on.
                if (!CobbleMarketConfig.pointsRewardsEnabled && p.pointsRewardsEnabled)
                    CobbleMarket.LOGGER.info("RP reward rules enabled by {} — players will now earn RP automatically", player.name.string)
                CobbleMarketConfig.pointsRewardsEnabled = p.pointsRewardsEnabled
                CobbleMarketConfig.pointsPokemonListingFeePercent = p.pointsPokemonFee
                CobbleMarketConfig.pointsItemListingFeePercent = p.pointsItemFee
                CobbleMarketConfig.pointsAuctionFeePercent = p.pointsAuctionFee
                CobbleMarketConfig.pointsBuyOrderFeePercent = p.pointsBuyOrderFee
                CobbleMarketConfig.pointsShopEnabled = p.shopEnabled
                CobbleMarketConfig.pointsShopPayQrImage = p.payQrImage
                CobbleMarketConfig.pointsShopDefaultIcon = p.defaultIcon
                CobbleMarketConfig.pointsShopOrderTimeoutMinutes = p.orderTimeoutMinutes
                CobbleMarketConfig.pointsShopCurrencyLabel = p.currencyLabel
                CobbleMarketConfig.pointsShopTiers = tiers
                CobbleMarketConfig.pointsMainShopEnabled = p.mainShopEnabled
                // Save runs after every field is set, so the file on disk holds the full new
                // configuration and never a half-applied one.
                CobbleMarketConfig.save()
                // 向所有在线玩家推送新的 RP 启用状态和商店信息
                for (target in server.playerList.players) {
                    // Every online player gets the new switches and a fresh shop view. If the shop
                    // is turned off, each client's tier list becomes empty right away.
                    sendToPlayer(target, PointsStatusPayload(CobbleMarketConfig.pointsEnabled, CobbleMarketConfig.pointsMarketEnabled, CobbleMarketConfig.pointsMainShopEnabled))
                    sendShopInfo(server, target)
                }
                // 校验配置的付款码与档位图标能否读成图片，有问题在保存时就提示。
                val badImages = mutableListOf<Component>()
                // A blank name counts as "not configured" and is skipped. A non-blank name is
                // reported only when its loader returns null.
                fun checkImage(name: String, what: Component, load: (String) -> ByteArray?) {
                    if (name.isNotBlank() && load(name) == null) badImages.add(
                            Component.translatable("cobblemarket.points.config.img_entry", name, what))
                }
                checkImage(CobbleMarketConfig.pointsShopPayQrImage,
                    Component.translatable("cobblemarket.points.config.img_global")) { PayQrImage.load(it) }
                checkImage(CobbleMarketConfig.pointsShopDefaultIcon,
                    Component.translatable("cobblemarket.points.config.default_icon")) { TierIconImage.load(it) }
                // A tier's QR problem is labelled with the raw tier name, and its icon problem
                // with a translated label that includes the name, so the owner can tell the two
                // apart.
                for (t in CobbleMarketConfig.pointsShopTiers) {
                    checkImage(t.qr, Component.literal(t.name)) { PayQrImage.load(it) }
                    checkImage(t.icon, Component.translatable("cobblemarket.points.config.img_tier_icon", t.name)) { TierIconImage.load(it) }
                }
                // The config has already been saved and broadcast at this point. This branch only
                // reports images that could not be loaded, so the result flag is false even though
                // the save went through.
                if (badImages.isNotEmpty()) {
                    // 绿色提示段 + 红色的问题图片列表（各条之间用分隔符连接）。
                    val sep = Component.translatable("cobblemarket.points.config.img_sep")
                    // The fold joins the entries with the separator. For [a, b, c], the first
                    // entry is added while acc has no siblings, and each later one is added after
                    // sep, giving "a sep b sep c".
                    val names = badImages.fold(Component.literal("")) { acc, c ->
                        if (acc.siblings.isEmpty()) acc.append(c) else acc.append(sep).append(c)
                    }
                    sendToPlayer(player, MarketResultPayload(false,
                        Component.literal("")
                            .append(Component.translatable("cobblemarket.points.config.qr_problem_ok").withStyle(ChatFormatting.GREEN))
                            .append(Component.translatable("cobblemarket.points.config.qr_problem_bad", names).withStyle(ChatFormatting.RED))))
                } else {
                    sendToPlayer(player, MarketResultPayload(true,
                        Component.translatable("cobblemarket.points.config.saved", CurrencyService.pointsIcon())))
                }
            }
        }

        // === RP 商店：档位、二维码、创建/查询/取消订单 ===
        onPlayerJoin { player ->
            sendToPlayer(player, PointsStatusPayload(
                CobbleMarketConfig.pointsEnabled, CobbleMarketConfig.pointsMarketEnabled, CobbleMarketConfig.pointsMainShopEnabled))
        }
        // Players also receive PointsStatusPayload when they join, so the client knows the
        // switches before it opens the shop.
        registerS2CType(PointsShopInfoPayload.ID, PointsShopInfoPayload.CODEC)
        registerS2CType(PayQrImagePayload.ID, PayQrImagePayload.CODEC)
        registerS2CType(TierIconPayload.ID, TierIconPayload.CODEC)
        // The shop view is sent to any player who asks, with no throttle or permission check.
        registerC2S(RequestPointsShopPayload.ID, RequestPointsShopPayload.CODEC) { _, player ->
            player.server.execute { sendShopInfo(player.server, player) }
        }
        // The throttle is checked on the network thread, so a rejected request returns before any
        // work is queued on the server.
        registerC2S(RequestPayQrPayload.ID, RequestPayQrPayload.CODEC) { p, player ->
            if (!RequestThrottle.allowNotify(player, "request_pay_qr", 500)) return@registerC2S
            player.server.execute {
                // An order number that fails to normalize, or that is unknown, leaves order null.
                // The reply is then an empty image, the same as for a foreign order or a QR file
                // that fails to load.
                val order = PointOrderNumbers.normalize(p.orderNo)
                    ?.let { PointOrderState.get(player.server).find(it) }
                // 订单不属于该玩家时返回空图片
                if (order != null && order.playerUuid != player.uuid) {
                    sendToPlayer(player, PayQrImagePayload(ByteArray(0)))
                } else {
                    val loaded = order?.let { PayQrImage.load(it.qrFile) }
                    sendToPlayer(player, PayQrImagePayload(loaded ?: ByteArray(0)))
                }
            }
        }
        // The reply repeats the requested file name, so the client can match the icon bytes to the
        // request even when several are in flight.
        registerC2S(RequestTierIconPayload.ID, RequestTierIconPayload.CODEC) { p, player ->
            if (!RequestThrottle.allowNotify(player, "request_tier_icon", 500)) return@registerC2S
            player.server.execute {
                // The file name comes straight from the client and is given to TierIconImage.load.
                // A failed load sends an empty array.
                val loaded = TierIconImage.load(p.fileName)
                sendToPlayer(player, TierIconPayload(p.fileName, loaded ?: ByteArray(0)))
            }
        }
        // On success the whole shop view is sent again, so the new order shows up in the player's
        // order list. A failure sends only the error text.
        registerC2S(CreatePointOrderPayload.ID, CreatePointOrderPayload.CODEC) { p, player ->
            if (!RequestThrottle.allowNotify(player, "create_point_order", 250)) return@registerC2S
            val server = player.server
            server.execute {
                when (val r = PointShopService.createOrder(server, player.uuid, player.name.string, p.tierIndex)) {
                    is PointShopResult.Success -> sendShopInfo(server, player)
                    is PointShopResult.Failure -> sendToPlayer(player, MarketResultPayload(false, pointShopErrorText(r.error)))
                }
            }
        }
        // The player marks their own order as paid, and markPaid receives the player's UUID. The
        // order number is normalized first, and one that cannot be parsed is answered as "not
        // found".
        registerC2S(MarkPointOrderPaidPayload.ID, MarkPointOrderPaidPayload.CODEC) { p, player ->
            if (!RequestThrottle.allowNotify(player, "mark_point_order_paid", 250)) return@registerC2S
            val server = player.server
            server.execute {
                val orderNo = PointOrderNumbers.normalize(p.orderNo) ?: run {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.points.shop.not_found")))
                    return@execute
                }
                when (val r = PointShopService.markPaid(server, player.uuid, orderNo)) {
                    is PointShopResult.Success -> {
                        // The shop view is refreshed before the success message, so the order
                        // status on the client is already up to date when the message appears.
                        sendShopInfo(server, player)
                        sendToPlayer(player, MarketResultPayload(true, Component.translatable("cobblemarket.points.shop.paid_ok", PointOrderNumbers.format(orderNo))))
                    }
                    is PointShopResult.Failure -> sendToPlayer(player, MarketResultPayload(false, pointShopErrorText(r.error)))
                }
            }
        }
        // Cancelling works like marking paid: normalize, call the service with the player's UUID,
        // refresh the shop view on success, and send the error text on failure.
        registerC2S(CancelPointOrderPayload.ID, CancelPointOrderPayload.CODEC) { p, player ->
            if (!RequestThrottle.allowNotify(player, "cancel_point_order", 250)) return@registerC2S
            val server = player.server
            server.execute {
                val orderNo = PointOrderNumbers.normalize(p.orderNo) ?: run {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.points.shop.not_found")))
                    return@execute
                }
                when (val r = PointShopService.cancelOrder(server, player.uuid, orderNo)) {
                    is PointShopResult.Success -> {
                        sendShopInfo(server, player)
                        sendToPlayer(player, MarketResultPayload(true, Component.translatable("cobblemarket.points.shop.cancelled", PointOrderNumbers.format(orderNo))))
                    }
                    is PointShopResult.Failure -> sendToPlayer(player, MarketResultPayload(false, pointShopErrorText(r.error)))
                }
            }
        }

        // === 服主 RP 订单管理 ===
        registerS2CType(PointOrdersPayload.ID, PointOrdersPayload.CODEC)
        // The order list needs the order-management permission node. The client chooses pending or
        // finished orders and may add a search query.
        registerC2S(RequestPointOrdersPayload.ID, RequestPointOrdersPayload.CODEC) { p, player ->
            player.server.execute {
                if (!MarketPermissions.has(player, "cobblemarket.admin.points.order")) return@execute
                sendOrderList(player, p.includeFinished, p.query)
            }
        }
        // confirm receives both the operator's UUID and name. On success only a result message
        // goes back, and the order list is not pushed again.
        registerC2S(ConfirmPointOrderPayload.ID, ConfirmPointOrderPayload.CODEC) { p, player ->
            val server = player.server
            server.execute {
                if (!MarketPermissions.has(player, "cobblemarket.admin.points.order")) return@execute
                val orderNo = PointOrderNumbers.normalize(p.orderNo) ?: run {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.points.shop.not_found")))
                    return@execute
                }
                when (val r = PointShopService.confirm(server, player.uuid, player.name.string, orderNo)) {
                    is PointShopResult.Success -> sendToPlayer(player, MarketResultPayload(true,
                        Component.translatable("cobblemarket.points.shop.confirmed", PointOrderNumbers.format(orderNo))))
                    is PointShopResult.Failure -> sendToPlayer(player, MarketResultPayload(false, pointShopErrorText(r.error)))
                }
            }
        }
        // Rejecting passes only the operator's name and the normalized order number to the
        // service.
        registerC2S(RejectPointOrderPayload.ID, RejectPointOrderPayload.CODEC) { p, player ->
            val server = player.server
            server.execute {
                if (!MarketPermissions.has(player, "cobblemarket.admin.points.order")) return@execute
                val orderNo = PointOrderNumbers.normalize(p.orderNo) ?: run {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.points.shop.not_found")))
                    return@execute
                }
                when (val r = PointShopService.reject(server, player.name.string, orderNo)) {
                    is PointShopResult.Success -> sendToPlayer(player, MarketResultPayload(true,
                        Component.translatable("cobblemarket.points.shop.voided", PointOrderNumbers.format(orderNo))))
                    is PointShopResult.Failure -> sendToPlayer(player, MarketResultPayload(false, pointShopErrorText(r.error)))
                }
            }
        }

        // === RP 兑换码生成 ===
        registerC2S(CreatePointCodesPayload.ID, CreatePointCodesPayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.code")) return@registerC2S
            // The permission and throttle checks both run before anything is queued on the server
            // thread.
            if (!RequestThrottle.allowNotify(player, "create_point_codes", 500)) return@registerC2S
            val server = player.server
            server.execute {
                // The batch size is clamped to 1..MAX_CODE_BATCH, so a request for 0 makes 1 code
                // and a request for 500 makes 100.
                val count = p.count.coerceIn(1, MAX_CODE_BATCH)
                // A code's amount must be between 1 and Int.MAX_VALUE, uses must be at least 1,
                // and days must not be negative. Any other input is refused before any code is
                // created.
                if (p.amount <= 0 || p.amount > Int.MAX_VALUE || p.uses <= 0 || p.days < 0) {
                    sendToPlayer(player, PointCodesCreatedPayload(false, emptyList(), "",
                        Component.translatable("cobblemarket.points.invalid_amount")))
                    return@execute
                }
                val now = System.currentTimeMillis()
                // Days of 0 means the code never expires. With days 7, expiry is now +
                // 7·86,400,000 = now + 604,800,000 ms, and the 24L literal makes the product a
                // Long.
                val expiresAt = if (p.days <= 0) null else now + p.days * 24L * 60 * 60 * 1000
                // 绑定玩家（可选）：留空=不限玩家；填了就解析成 UUID 绑到该兑换码。
                var bindUuid: UUID? = null
                var bindName: String? = null
                val bindInput = p.boundName.trim()
                // When a player name is given, it must resolve to a UUID and name before any code
                // is made. An unknown name aborts the whole batch.
                if (bindInput.isNotEmpty()) {
                    val resolved = BanState.resolvePlayer(server, bindInput)
                    if (resolved == null) {
                        sendToPlayer(player, PointCodesCreatedPayload(false, emptyList(), "",
                            Component.translatable("cobblemarket.ban.player_not_found", bindInput)))
                        return@execute
                    }
                    bindUuid = resolved.first
                    bindName = resolved.second
                }
                val state = PointCodeState.get(server)
                val codes = mutableListOf<String>()
                // state.create can return null, and those attempts are skipped, so a batch may
                // hold fewer codes than requested. If every attempt fails, the branch below
                // reports failure.
                repeat(count) {
                    val rp = state.create(p.amount, p.uses, expiresAt, player.name.string,
                        boundPlayer = bindUuid, boundPlayerName = bindName, now = now)
                    if (rp != null) codes.add(rp.code)
                }
                if (codes.isEmpty()) {
                    sendToPlayer(player, PointCodesCreatedPayload(false, emptyList(), "",
                        Component.translatable("cobblemarket.points.code_create_failed")))
                    return@execute
                }
                // 生成兑换码 -> 流水
                codes.forEach {
                    // Each code gets its own audit entry, with amount = face value × uses (for
                    // example 100 × 5 = 500). An exception from the logger is caught per code, so
                    // audit trouble never stops the codes from being delivered.
                    try {
                        PointsAuditLogger.log(PointsLogType.CODE_CREATE,
                            bindUuid ?: UUID(0L, 0L), bindName ?: "-",
                            amount = p.amount * p.uses.toLong(), balanceAfter = 0,
                            operatorName = player.name.string,
                            detail = "生成兑换码 ${PointCodes.format(it)}（面额 ${p.amount} × ${p.uses} 次）",
                            detailEn = "Generated code ${PointCodes.format(it)} (value ${p.amount} x ${p.uses} uses)")
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Failed to audit point code create: {}", e.message)
                    }
                }
                // A save is requested once for the whole batch, after all codes exist in state.
                PersistHelper.requestSave(server)
                // 少量生成时直接发给客户端复制；超过上限则写入文件。
                if (codes.size <= INLINE_CODE_LIMIT) {
                    // Up to INLINE_CODE_LIMIT codes are sent to the client directly. A batch of 10
                    // goes out inline, while a batch of 11 goes to a CSV file.
                    sendToPlayer(player, PointCodesCreatedPayload(true, codes, "",
                        Component.translatable("cobblemarket.points.code_created", codes.size)))
                } else {
                    // The codes already exist whether or not the file is written. If writing
                    // fails, the reply still carries the success flag, with an empty path and the
                    // file-failed message.
                    val path = writeCodesFile(codes, p.amount, p.uses, expiresAt, bindName)
                    sendToPlayer(player, PointCodesCreatedPayload(true, emptyList(), path.orEmpty(),
                        if (path == null) Component.translatable("cobblemarket.points.code_file_failed")
                        else Component.translatable("cobblemarket.points.code_created", codes.size)))
                }
            }
        }
        // === RP 兑换码管理：查看所有码 / 作废单个码 ===
        registerC2S(RequestPointCodesPayload.ID, RequestPointCodesPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.code")) return@registerC2S
            // This handler uses RequestThrottle.allow with the player's UUID, while most handlers
            // here use allowNotify with the player.
            if (!RequestThrottle.allow(player.uuid, "request_point_codes", 500)) return@registerC2S
            val server = player.server
            server.execute {
                // Codes are sorted newest first by creation time.
                val codes = PointCodeState.get(server).all().sortedByDescending { it.createdAt }
                sendToPlayer(player, PointCodesPayload(codes.map {
                    // Fields that can be null are turned into wire defaults: no expiry becomes 0
                    // and no bound player becomes an empty name.
                    PointCodeInfo(it.code, it.amount, it.remainingUses, it.totalUses,
                        it.expiresAt ?: 0L, it.boundPlayerName.orEmpty(), it.createdBy, it.createdAt)
                }))
            }
        }
        // === 清理已失效兑换码：一键移除用完/过期的码；未失效的保留 ===
        registerC2S(PurgePointCodesPayload.ID, PurgePointCodesPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.code")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "purge_point_codes", 500)) return@registerC2S
            val server = player.server
            server.execute {
                val state = PointCodeState.get(server)
                val now = System.currentTimeMillis()
                // A code counts as dead when isUsable(now) is false. Each dead code is revoked,
                // and usable codes are kept.
                val dead = state.all().filter { !it.isUsable(now) }
                dead.forEach { state.revoke(it.code) }
                // When nothing was removed, the reply uses the failure flag, and no save or audit
                // entry is made.
                if (dead.isEmpty()) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.points.code.purge_none")))
                } else {
                    // One save and one audit entry cover the whole purge, and the audit entry
                    // records only the number of codes removed.
                    PersistHelper.requestSave(server)
                    try {
                        PointsAuditLogger.log(PointsLogType.CODE_REVOKE,
                            UUID(0L, 0L), "-", amount = 0, balanceAfter = 0,
                            operatorName = player.name.string,
                            detail = "清理已失效兑换码 ${dead.size} 张",
                            detailEn = "Purged ${dead.size} used-up or expired codes")
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Failed to audit point code purge: {}", e.message)
                    }
                    sendToPlayer(player, MarketResultPayload(true,
                        Component.translatable("cobblemarket.points.code.purged", dead.size)))
                }
            }
        }
        registerC2S(RevokePointCodePayload.ID, RevokePointCodePayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, "cobblemarket.admin.points.code")) return@registerC2S
            if (!RequestThrottle.allowNotify(player, "revoke_point_code", 500)) return@registerC2S
            val server = player.server
            server.execute {
                // A code that fails to normalize, or that revoke reports as not removed, gets the
                // same failure message.
                val code = PointCodes.normalize(p.code)
                if (code == null || !PointCodeState.get(server).revoke(code)) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.points.code_revoke_failed")))
                } else {
                    // Save and audit happen only after a revoke succeeds. As elsewhere, an audit
                    // exception is logged and does not block the reply.
                    PersistHelper.requestSave(server)
                    try {
                        PointsAuditLogger.log(PointsLogType.CODE_REVOKE,
                            UUID(0L, 0L), "-", amount = 0, balanceAfter = 0,
                            operatorName = player.name.string,
                            detail = "作废兑换码 ${PointCodes.format(code)}",
                            detailEn = "Revoked code ${PointCodes.format(code)}")
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Failed to audit point code revoke: {}", e.message)
                    }
                    sendToPlayer(player, MarketResultPayload(true, Component.translatable("cobblemarket.points.code_revoked")))
                }
            }
        }

        // === 玩家查看 RP 流水 ===
        registerC2S(RequestPointRecordsPayload.ID, RequestPointRecordsPayload.CODEC) { _, player ->
            if (!RequestThrottle.allow(player.uuid, "request_point_records", 500)) return@registerC2S
            // Throttled requests are dropped on the network thread without a reply.
            val server = player.server
            server.execute {
                // Only the requesting player's recent records are loaded, and each is reduced to
                // amount, balance after, and timestamp.
                val records = PointRecordState.get(server).recent(player.uuid).map {
                    PointRecordInfo(it.amount, it.balanceAfter, it.at)
                }
                sendToPlayer(player, PointRecordsPayload(records))
            }
        }
    }

    // ════════════════════════════════════════════════════════
    //  RP 商店 / 流水辅助
    // ════════════════════════════════════════════════════════

    /** 向服主推送订单列表：待确认或已结束的订单，可按订单号或玩家名筛选。 */
    private fun sendOrderList(player: ServerPlayer, includeFinished: Boolean, query: String) {
        // The list starts from either finished orders or orders waiting for confirmation, as the
        // client's flag selects.
        val state = PointOrderState.get(player.server)
        val base = if (includeFinished) state.finished() else state.pendingConfirm()
        val q = query.trim()
        // An empty query keeps every order. Otherwise an order matches if its number equals the
        // normalized query or its player name contains the query, ignoring case. For example, "ab"
        // matches the player "Abby".
        val filtered = if (q.isEmpty()) base else {
            val normalized = PointOrderNumbers.normalize(q)
            base.filter {
                (normalized != null && it.orderNo == normalized) || it.playerName.contains(q, ignoreCase = true)
            }
        }
        // The status enum is sent by its name, a missing paidAt becomes 0, and a missing void
        // reason becomes an empty string, matching what writeOrder expects.
        val orders = filtered.map {
            PointOrderInfo(it.orderNo, it.tierName, it.payCents, it.points, it.status.name, it.expireAt,
                it.playerName, it.paidAt ?: 0L, it.createdAt, it.voidReason?.name ?: "")
        }
        sendToPlayer(player, PointOrdersPayload(orders, includeFinished))
    }

    /** 服主 RP 管理页初次/刷新加载的档位与开关快照。 */
    private fun buildConfigPayload(): PointsConfigPayload = PointsConfigPayload(
        CobbleMarketConfig.pointsEnabled,
        CobbleMarketConfig.pointsShopEnabled,
        CobbleMarketConfig.pointsShopPayQrImage,
        CobbleMarketConfig.pointsShopDefaultIcon,
        CobbleMarketConfig.pointsShopOrderTimeoutMinutes,
        CobbleMarketConfig.pointsShopTiers.map { PointsTierConfig(it.name, it.priceCents, it.points, it.qr, it.icon) },
        CobbleMarketConfig.pointsShopCurrencyLabel,
        CobbleMarketConfig.pointsMarketEnabled,
        CobbleMarketConfig.rpAsQuestCurrency,
        CobbleMarketConfig.pointsPokemonListingFeePercent,
        CobbleMarketConfig.pointsItemListingFeePercent,
        CobbleMarketConfig.pointsAuctionFeePercent,
        CobbleMarketConfig.pointsBuyOrderFeePercent,
        CobbleMarketConfig.pointsRewardsEnabled,
        CobbleMarketConfig.pointsMainShopEnabled
    )

    /** 向单个玩家推送商店信息（档位列表 + 自己的订单 + 全局付款码可用性）。 */
    private fun sendShopInfo(server: MinecraftServer, player: ServerPlayer) {
        // When the shop is disabled, no tiers are sent, but the player's own orders still are. A
        // tier with a blank icon uses the configured default icon.
        val tiers = if (CobbleMarketConfig.pointsShopEnabled) {
            CobbleMarketConfig.pointsShopTiers.map {
                ShopTierInfo(it.name, it.priceCents, it.points,
                    it.icon.ifBlank { CobbleMarketConfig.pointsShopDefaultIcon })
            }
        } else emptyList()
        // At most 50 of the player's orders go into the shop view.
        val orders = PointOrderState.get(server).ordersOf(player.uuid, 50).map { o ->
            PointOrderInfo(o.orderNo, o.tierName, o.payCents, o.points, o.status.name, o.expireAt,
                o.playerName, o.paidAt ?: 0L, o.createdAt, o.voidReason?.name ?: "")
        }
        // Besides tiers and orders, the client learns whether a global pay QR image exists, along
        // with the label to show for the currency.
        sendToPlayer(player, PointsShopInfoPayload(tiers, PayQrImage.globalAvailable(), orders,
            CobbleMarketConfig.pointsShopCurrencyLabel))
    }

    /** 把批量生成的兑换码写成 CSV，返回文件路径；写入失败返回 null。 */
    private fun writeCodesFile(codes: List<String>, amount: Long, uses: Int, expiresAt: Long?, boundName: String?): String? =
        try {
            // Code files go under the config directory in cobblemarket/points, and mkdirs creates
            // that directory if it is missing.
            val dir = configDir().resolve("cobblemarket/points").toFile()
            dir.mkdirs()
            // The file name carries a timestamp to the second in local time.
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            val file = File(dir, "codes_$stamp.csv")
            // A code with no expiry gets a fixed word in the expiry column. Otherwise the
            // millisecond timestamp is formatted as local date and minute in the system time zone.
            val expires = if (expiresAt == null) "永久"
                else Instant.ofEpochMilli(expiresAt).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            // 开头的 BOM 让表格软件按 UTF-8 打开
            file.writeText("\uFEFF码,面额,次数,有效期,绑定玩家\n" +
                codes.joinToString("\n") { "${PointCodes.format(it)},$amount,$uses,$expires,${boundName ?: ""}" } +
                "\n")
            // The absolute path goes back to the client, so the owner can find the file on the
            // server.
            file.absolutePath
        } catch (e: Exception) {
            // Any exception during the write is logged, and the function returns null, which the
            // caller turns into the file-failed message.
            CobbleMarket.LOGGER.warn("Failed to write point codes file: {}", e.message)
            null
        }

    /** 一次生成不超过此数量时直接把兑换码发给客户端，否则写入文件。 */
    private const val INLINE_CODE_LIMIT = 10
    /** 单次最多生成的兑换码数量。 */
    private const val MAX_CODE_BATCH = 100

}

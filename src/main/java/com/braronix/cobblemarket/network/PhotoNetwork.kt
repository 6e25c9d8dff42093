/*
 * Runs the server side of photo sharing. Each client request moves onto the server thread, where
 * it checks bans and config before it touches disk or currency. Uploads are checked as JPEG, saved
 * as <photoId>_<uploaderUuid>.jpg with a .json sidecar of the same name, trimmed by cleanupPhotos
 * and announced to everyone with a clickable command. Reads and tips find files through
 * photoFileIndex, which falls back to a directory scan. Tips debit the tipper, credit the signer
 * or else the uploader, add to PhotoTipLedger and lock the signature.
 */
package com.braronix.cobblemarket.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsAuditLogger
import com.braronix.cobblemarket.event.TransactionCategory
import com.braronix.cobblemarket.event.TransactionHistory
import com.braronix.cobblemarket.event.TransactionRecord
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.platform.configDir
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PlayerNameText
import com.braronix.cobblemarket.util.RequestThrottle
import java.io.File
import java.util.UUID
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

private const val PHOTO_ID_MAX_LENGTH = 40
private const val PHOTO_NAME_MAX_LENGTH = 32
// Matches PhotoDataPayload's name cap (PHOTO_DATA_NAME_MAX, 64).
private const val PHOTO_NAME_PACKET_MAX = 64

/**
 * 照片分享的服务端实现：收包校验（JPEG 魔数 + 尺寸解码）、磁盘存取、TTL/数量清理、全员广播、按请求回传图片。
 * 照片存放在本地磁盘。
 */
object PhotoNetwork {
    // 协议上限（字节）：限制网络包 + 磁盘占用
    const val MAX_PHOTO_BYTES = 256 * 1024
    private const val MAX_SIDE = 2048     // 单边像素上限
    private const val MAX_COORD = 30_000_000 // 坐标夹紧范围
    /**
     * 7 days is 604,800,000 ms. It is compared against a file's lastModified, so a photo's age
     * counts from when its bytes were written.
     */
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000   // 7 天后删除
    /**
     * GLOBAL_MAX caps all image files in the folder. PER_PLAYER_MAX caps files per uploader UUID,
     * which is parsed from the file name.
     */
    private const val GLOBAL_MAX = 500
    private const val PER_PLAYER_MAX = 20
    /**
     * Staying under Int.MAX_VALUE lets the tip record store the amount with toInt() without
     * overflow.
     */
    private const val MAX_TIP_AMOUNT = 999_999_999L       // 分享打赏单次金额上限

    // photoId -> 磁盘文件 缓存索引：读图/打赏免重复全目录扫描
    private val photoFileIndex = HashMap<String, File>()

    // 目录清理节流：两次清理之间的最小间隔
    private var lastCleanupAt = 0L
    /**
     * lastCleanupAt starts at 0, so the first upload after start-up always runs a full cleanup.
     */
    private const val CLEANUP_MIN_INTERVAL_MS = 30_000L

    /**
     * Both ledgers are warmed before any handler is registered, so the first upload or tip already
     * finds their data loaded.
     */
    fun register() {
        PhotoSignatureLedger.warmUp()
        PhotoTipLedger.warmUp()
        registerS2CType(PhotoDataPayload.ID, PhotoDataPayload.CODEC)
        registerS2CType(PhotoTipsPayload.ID, PhotoTipsPayload.CODEC)

        // The checks run in order: ban, share switch, capture switch, photo switch, cooldown, then
        // JPEG validity. Each failure sends a false MarketResultPayload and stops before anything
        // is written to disk.
        registerC2S(UploadPhotoPayload.ID, UploadPhotoPayload.CODEC) { payload, player ->
            val server = player.server
            server.execute {
                val now = System.currentTimeMillis()
                val banState = BanState.get(server)
                banState.getBanInfo(player.uuid, now)?.let { info ->
                    sendToPlayer(player, MarketResultPayload(false, BanState.noticeText(info.expiresAt, info.reason, now)))
                    return@execute
                }
                if (!CobbleMarketConfig.shareEnabled) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.share.disabled")))
                    return@execute
                }
                if (!CobbleMarketConfig.photoCaptureEnabled) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.photo.capture_disabled")))
                    return@execute
                }
                if (!CobbleMarketConfig.photoEnabled) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.photo.disabled")))
                    return@execute
                }
                // The cooldown is clamped to 1..3600 seconds. For example, a configured 0 becomes
                // 1000 ms and 7200 becomes 3,600,000 ms.
                val cooldownMs = CobbleMarketConfig.shareCooldownSeconds.coerceIn(1, 3600) * 1000L
                // Tipping uses the same "share" throttle key, so an upload and a tip draw on one
                // shared cooldown.
                if (!RequestThrottle.allow(player.uuid, "share", cooldownMs)) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.share.cooldown")))
                    return@execute
                }
                if (!isValidPhotoJpeg(payload.bytes)) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.photo.invalid")))
                    return@execute
                }

                // The file name embeds the uploader's UUID. Tipping parses it back out to find the
                // payee, and cleanup parses it to count photos per player.
                val photoId = UUID.randomUUID()
                // photoFileIndex is updated only after writeBytes returns. A failed mkdirs or
                // write leaves no index entry and reports failure.
                val written = runCatching {
                    photosDir().mkdirs()
                    val file = photoFile(photoId, player.uuid)
                    file.writeBytes(payload.bytes)
                    photoFileIndex[photoId.toString()] = file
                }.isSuccess
                if (!written) {
                    sendToPlayer(player, MarketResultPayload(false, Component.translatable("cobblemarket.photo.failed")))
                    return@execute
                }

                // Cleanup runs after the new file exists, and it returns early if the last cleanup
                // was less than 30 seconds ago.
                cleanupPhotos()

                // Coordinates are kept only when the client enables location, and each axis is
                // clamped. For example, x = 40,000,000 is stored as 30,000,000.
                val loc = if (payload.locationEnabled) {
                    Triple(payload.x.coerceIn(-MAX_COORD, MAX_COORD), payload.y.coerceIn(-MAX_COORD, MAX_COORD), payload.z.coerceIn(-MAX_COORD, MAX_COORD))
                } else null
                val photoName = sanitizePhotoName(payload.name)
                // 摄影署名（自愿）：按图片内容哈希登记；已有登记时由 resolveSignatureRegistration 决定沿用或撤销。
                val hash = PhotoTipLedger.sha256Hex(payload.bytes)
                // A blank or malformed signatureUuid parses to null, which
                // resolveSignatureRegistration treats as "no signature declared".
                val wantedSigUuid = runCatching { UUID.fromString(payload.signatureUuid) }.getOrNull()
                val signature = resolveSignatureRegistration(hash, player, wantedSigUuid)
                // Metadata is written after the image. If this write fails, the error is only
                // logged and the photo is still announced.
                writePhotoMeta(photoId, player.uuid, player.name.string, photoName, loc, hash, signature)
                val chat = photoMessage(player, photoId, photoName, loc)
                // Every online player gets the announcement, including the uploader, who also gets
                // the separate success result below.
                server.playerList.players.forEach { it.sendSystemMessage(chat) }
                sendToPlayer(player, MarketResultPayload(true, Component.translatable("cobblemarket.photo.sent")))
            }
        }

        // The throttle is checked before moving to the server thread. A throttled request gets no
        // reply at all.
        registerC2S(RequestPhotoPayload.ID, RequestPhotoPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allow(player.uuid, "photo_read", 500L)) return@registerC2S
            player.server.execute { sendPhoto(player, payload.photoId) }
        }

        // No throttle here, because handlePhotoTip checks the shared "share" cooldown itself,
        // after its cheaper validations.
        registerC2S(TipPhotoPayload.ID, TipPhotoPayload.CODEC) { payload, player ->
            val server = player.server
            server.execute { handlePhotoTip(server, player, payload) }
        }

        // The tip totals returned are the requesting player's own, looked up by the content hash
        // the client supplies.
        registerC2S(RequestPhotoTipsPayload.ID, RequestPhotoTipsPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allow(player.uuid, "photo_tips", 500L)) return@registerC2S
            val server = player.server
            server.execute {
                val tip = PhotoTipLedger.get(player.uuid, payload.contentHash)
                sendToPlayer(player, PhotoTipsPayload(payload.contentHash, tip.primary, tip.points))
            }
        }
    }

    /** Sends [player] the photo [rawId] with its signature and name: the photo request's answer, and the
     *  `/cobblemarket photo <id> [x y z]` chat link's. */
    fun sendPhoto(player: ServerPlayer, rawId: String) {
        // An unparseable id sends nothing. A missing or unreadable file still sends a payload,
        // with empty bytes and empty strings, so the client always gets an answer for a valid
        // UUID.
        val photoId = runCatching { UUID.fromString(rawId) }.getOrNull() ?: return
        val file = findPhotoFile(photoId)
        val bytes = file?.let { runCatching { it.readBytes() }.getOrNull() } ?: ByteArray(0)
        val meta2 = file?.let { readPhotoMeta(it) }
        // Absent keys and JSON nulls both become an empty string.
        val sigUuid = meta2?.get("sigUuid")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val sigName = meta2?.get("sigName")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val photoName = meta2?.get("name")?.takeIf { !it.isJsonNull }?.asString ?: ""
        sendToPlayer(player, PhotoDataPayload(photoId.toString(), bytes, sigUuid, sigName, photoName))
    }

    /** 分享打赏：校验 → 扣款 → 入账给收款人 → 记打赏账本并锁定署名 → 记流水 → 全服广播。 */
    private fun handlePhotoTip(server: MinecraftServer, player: ServerPlayer, payload: TipPhotoPayload) {
        // Every check comes before CurrencyService.remove, so a rejected tip never moves any
        // currency.
        val now = System.currentTimeMillis()
        val banState = BanState.get(server)
        banState.getBanInfo(player.uuid, now)?.let { info ->
            sendToPlayer(player, MarketResultPayload(false, BanState.noticeText(info.expiresAt, info.reason, now)))
            return
        }
        if (!CobbleMarketConfig.shareEnabled || !CobbleMarketConfig.photoEnabled) {
            handlePhotoTipFail(player, "cobblemarket.photo.disabled")
            return
        }
        // A currency string that fromRequest doesn't recognise gets the same "invalid" reply as a
        // bad amount or id.
        val currency = MarketCurrency.fromRequest(payload.currency)
        if (currency == null) {
            handlePhotoTipFail(player, "cobblemarket.photo.invalid")
            return
        }
        if (currency == MarketCurrency.POINTS && (!CobbleMarketConfig.pointsEnabled || !CobbleMarketConfig.pointsMarketEnabled)) {
            handlePhotoTipFail(player, "cobblemarket.tip.points_disabled")
            return
        }
        val amount = payload.amount
        // For example, 0 is rejected, 1 is accepted, 999,999,999 is accepted and 1,000,000,000 is
        // rejected.
        if (amount < 1 || amount > MAX_TIP_AMOUNT) {
            handlePhotoTipFail(player, "cobblemarket.photo.invalid")
            return
        }
        val photoId = runCatching { UUID.fromString(payload.photoId) }.getOrNull()
            ?: run { handlePhotoTipFail(player, "cobblemarket.photo.invalid"); return }
        val file = findPhotoFile(photoId)
            ?: run { handlePhotoTipFail(player, "cobblemarket.photo.expired"); return }
        val meta = readPhotoMeta(file)
        // For "<id>_<uploader>.jpg", removePrefix leaves "<uploader>.jpg" and
        // substringBeforeLast('.') leaves "<uploader>". A name that doesn't parse as a UUID is
        // treated as expired.
        val uploaderUuid = runCatching { UUID.fromString(file.name.removePrefix("${photoId}_").substringBeforeLast('.')) }.getOrNull()
            ?: run { handlePhotoTipFail(player, "cobblemarket.photo.expired"); return }
        // 收款人优先为署名者；无署名或署名无效时回落上传者
        val sigUuid = meta?.get("sigUuid")?.takeIf { !it.isJsonNull }?.asString
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val payee = sigUuid ?: uploaderUuid
        // 不能给自己打赏
        if (payee == player.uuid) {
            handlePhotoTipFail(player, "cobblemarket.tip.self")
            return
        }
        // The payee's ban is checked separately from the tipper's, so coins cannot be sent to a
        // banned signer or uploader.
        if (BanState.get(server).getBanInfo(payee, now) != null) {
            handlePhotoTipFail(player, "cobblemarket.tip.owner_banned")
            return
        }
        val cooldownMs = CobbleMarketConfig.shareCooldownSeconds.coerceIn(1, 3600) * 1000L
        if (!RequestThrottle.allow(player.uuid, "share", cooldownMs)) {
            handlePhotoTipFail(player, "cobblemarket.share.cooldown")
            return
        }
        // The payee is credited only after the debit succeeds.
        if (!CurrencyService.remove(player, currency, amount)) {
            handlePhotoTipFail(player, "cobblemarket.tip.insufficient")
            return
        }
        CurrencyService.creditSeller(server, payee, currency, amount)
        // 打赏成功即锁定署名
        photoContentHash(file, meta)?.let { hash ->
            PhotoTipLedger.add(payee, hash, currency, amount)
            PhotoSignatureLedger.lock(hash)
        }
        val photoName = meta?.get("name")?.takeIf { !it.isJsonNull }?.asString ?: ""
        // 流水展示用收款人名：优先署名名，其次在线玩家名
        val ownerName = meta?.get("sigName")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            ?: server.playerList.getPlayer(payee)?.name?.string
            ?: ""
        // This is null when there is no metadata or any of x, y, z is missing, and then the
        // announcement link has no coordinates.
        val coord = runCatching { Triple(meta!!.get("x").asInt, meta.get("y").asInt, meta.get("z").asInt) }.getOrNull()
        TransactionHistory.get(server).addRecord(
            TransactionRecord(
                System.currentTimeMillis(),
                TransactionType.TIP,
                TransactionCategory.PHOTO,
                payee,
                ownerName,
                player.uuid,
                player.name.string,
                photoName,
                amount.toInt(),
                0,
                "photo:$photoId",
                currency,
            ),
        )
        // Only points tips go to the audit log. Both the Chinese and English descriptions carry
        // the photo id.
        if (currency == MarketCurrency.POINTS) PointsAuditLogger.logMarketTrade(server, player.uuid, player.name.string, payee, ownerName.ifEmpty { "?" }, amount, amount, "照片打赏 $photoId", "Photo tip $photoId")
        server.playerList.players.forEach { it.sendSystemMessage(tipMessage(player, photoId, photoName, coord, amount, currency)) }
        sendToPlayer(player, MarketResultPayload(true, Component.translatable("cobblemarket.tip.sent")))
    }

    /** 打赏公告：与分享公告相同的 /cobblemarket photo <id> [x y z] 点击命令链接。 */
    private fun tipMessage(tipper: ServerPlayer, photoId: UUID, name: String, coord: Triple<Int, Int, Int>?, amount: Long, currency: MarketCurrency): Component {
        // Builds the same clickable link as photoMessage. An empty photo name falls back to the
        // generic translated link label.
        val tag = if (name.isEmpty()) Component.translatable("cobblemarket.chat.photo_link")
                  else net.minecraft.network.chat.Component.literal(name)
        val cmd = if (coord != null) "/cobblemarket photo $photoId ${coord.first} ${coord.second} ${coord.third}"
                  else "/cobblemarket photo $photoId"
        val nameComp = net.minecraft.network.chat.Component.literal("")
            .append(net.minecraft.network.chat.Component.literal("[").withStyle(net.minecraft.ChatFormatting.GRAY))
            .append(tag.withStyle(net.minecraft.ChatFormatting.GOLD))
            .append(net.minecraft.network.chat.Component.literal("]").withStyle(net.minecraft.ChatFormatting.GRAY))
            .withStyle { it.withClickEvent(net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, cmd)) }
        return Component.translatable("cobblemarket.chat.tip_prefix")
            .withStyle(net.minecraft.ChatFormatting.GOLD).append(" ")
            .append(
                Component.translatable(
                    "cobblemarket.chat.tip_announce",
                    PlayerNameText.of(tipper.name.string),
                    nameComp,
                    CurrencyService.amountText(amount, currency),
                ).withStyle(net.minecraft.ChatFormatting.BLUE),
            )
    }

    /**
     * All photos and their sidecars share one flat folder under the config directory.
     */
    private fun photosDir(): File = configDir().resolve("cobblemarket/photos").toFile()
    private fun photoFile(photoId: UUID, owner: UUID): File = File(photosDir(), "${photoId}_${owner}.jpg")

    /**
     * A cached entry is used only while it is still a regular file, and a stale entry is dropped.
     * The fallback scan matches "<id>_" plus .jpg or .png and caches the first hit, so later
     * lookups skip the scan.
     */
    private fun findPhotoFile(photoId: UUID): File? {
        val key = photoId.toString()
        photoFileIndex[key]?.let { f -> if (f.isFile) return f else photoFileIndex.remove(key) }
        val hit = photosDir().listFiles { _, n -> n.startsWith("${key}_") && (n.endsWith(".jpg") || n.endsWith(".png")) }
            ?.firstOrNull() ?: return null
        photoFileIndex[key] = hit
        return hit
    }

    /**
     * UUID strings contain hyphens but no underscores, so "<id>_<owner>.jpg" splits at the first
     * '_' into the photo id.
     */
    private fun photoIdOfFileName(name: String): String = name.substringBefore('_')

    /** 读取某张照片的磁盘字节；找不到/读盘失败返回空数组。 */
    private fun readPhoto(photoId: UUID): ByteArray {
        val file = findPhotoFile(photoId) ?: return ByteArray(0)
        return runCatching { file.readBytes() }.getOrElse { ByteArray(0) }
    }

    /** 读取照片同名元数据 JSON（name/owner/坐标 x,y,z 等）；没有、损坏或读失败返回 null。 */
    private fun readPhotoMeta(image: File): JsonObject? = runCatching {
        // A missing sidecar, unreadable text or non-object JSON all end as null, because the whole
        // body is inside runCatching.
        val meta = metaFileFor(image)
        if (!meta.isFile) null else JsonParser.parseString(meta.readText()).asJsonObject
    }.getOrNull()

    /**
     * This uses the same base name as photoFile, so metaFileFor(photoFile(id, owner)) resolves to
     * this same file.
     */
    private fun photoMetaFile(photoId: UUID, owner: UUID): File = File(photosDir(), "${photoId}_${owner}.json")

    /** 与照片同名配对的元数据 sidecar（a/b.jpg → a/b.json），清理时随图同删不残留。 */
    private fun metaFileFor(image: File): File = File(image.parentFile, image.name.substringBeforeLast('.') + ".json")

    /** 写入元数据 JSON：照片名、上传者名、坐标、内容哈希（供打赏账本累计）与摄影署名。
     *  失败只记日志不影响照片本体。 */
    private fun writePhotoMeta(
        photoId: UUID,
        owner: UUID,
        ownerName: String,
        name: String,
        coord: Triple<Int, Int, Int>?,
        contentHash: String? = null,
        signature: PhotoSignatureLedger.Entry? = null,
    ) {
        runCatching {
            val json = JsonObject().apply {
                addProperty("name", name)
                addProperty("owner", ownerName)
                // Coordinates are written only when location was shared. Without them, the tip
                // handler's coordinate read fails and its link carries no position.
                if (coord != null) {
                    addProperty("x", coord.first)
                    addProperty("y", coord.second)
                    addProperty("z", coord.third)
                }
                contentHash?.let { addProperty("hash", it) }
                signature?.let {
                    addProperty("sigUuid", it.uuid.toString())
                    addProperty("sigName", it.name)
                }
            }
            photoMetaFile(photoId, owner).writeText(json.toString())
        }.onFailure { CobbleMarket.LOGGER.warn("Failed to write photo metadata for {}", photoId, it) }
    }

    /**
     * 摄影署名注册。
     * - 已有登记：未锁定、登记者是本人且本次未声明署名 → 撤销并返回 null；否则返回既有登记。
     * - 无登记：仅当声明者为本人时登记，否则无署名。
     */
    private fun resolveSignatureRegistration(hash: String, player: ServerPlayer, declared: UUID?): PhotoSignatureLedger.Entry? {
        // For example, an unlocked entry owned by this player with declared == null is revoked. A
        // locked entry, or one owned by someone else, is returned unchanged whatever was declared.
        PhotoSignatureLedger.get(hash)?.let { existing ->
            if (!existing.locked && existing.uuid == player.uuid && declared == null) {
                PhotoSignatureLedger.revoke(hash, player.uuid)
                return null
            }
            return existing
        }
        // With no entry, a player can register only themselves. Declaring another player's UUID
        // leaves the photo unsigned.
        if (declared == player.uuid) {
            PhotoSignatureLedger.register(hash, player.uuid, player.name.string)
            // This re-reads the ledger so the caller gets the stored entry, including its locked
            // flag and name.
            return PhotoSignatureLedger.get(hash)
        }
        return null
    }

    /** 照片内容哈希：元数据有就用；否则读图计算并尽力补写到元数据。读图失败返回 null。 */
    private fun photoContentHash(image: File, meta: JsonObject?): String? {
        // A blank stored hash counts as missing and is recomputed from the image bytes.
        val existing = meta?.get("hash")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        if (existing != null) return existing
        val bytes = runCatching { image.readBytes() }.getOrNull() ?: return null
        val hash = PhotoTipLedger.sha256Hex(bytes)
        // 补写 .json 中的哈希；失败只记日志
        runCatching {
            // The sidecar is read again and merged, so backfilling the hash keeps the existing
            // name, owner and coordinate fields. A missing sidecar starts from an empty object.
            val repaired = readPhotoMeta(image) ?: JsonObject()
            repaired.addProperty("hash", hash)
            metaFileFor(image).writeText(repaired.toString())
        }.onFailure {
            CobbleMarket.LOGGER.warn("Failed to backfill photo content hash for {}: {}", image.name, it.message)
        }
        return hash
    }

    /** 删图同时删 .json：二者同名配对，无孤儿元数据残留。 */
    private fun deletePhotoWithMeta(file: File) {
        // The image, sidecar and index entry are removed in turn. A failed delete is swallowed, so
        // cleanup continues with the next file.
        runCatching { file.delete() }
        runCatching { metaFileFor(file).delete() }
        photoFileIndex.remove(photoIdOfFileName(file.name))
    }

    /** 清理对应 .jpg/.png 已不存在的孤儿 .json。由 cleanupPhotos 调用。 */
    private fun cleanupOrphanMeta() {
        val dir = photosDir()
        // A sidecar is kept while either a .jpg or a .png with the same base name exists.
        dir.listFiles { _, n -> n.endsWith(".json") }?.forEach { meta ->
            val base = meta.name.removeSuffix(".json")
            if (!File(dir, "$base.jpg").exists() && !File(dir, "$base.png").exists()) {
                runCatching { meta.delete() }
            }
        }
    }

    /** 实打实解析 JPEG（SOF marker → 单边像素），校验 SOI 魔数、大小与尺寸上限，堵恶意图/畸形包。 */
    private fun isValidPhotoJpeg(bytes: ByteArray): Boolean {
        // Anything under 24 bytes is rejected before parsing, as is anything above 256 KiB.
        if (bytes.size < 24 || bytes.size > MAX_PHOTO_BYTES) return false
        if (bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return false
        val (w, h) = jpegDimensions(bytes) ?: return false
        return w in 1..MAX_SIDE && h in 1..MAX_SIDE
    }

    private fun jpegDimensions(bytes: ByteArray): Pair<Int, Int>? {
        // Scanning starts at index 2, just after the two-byte start marker checked above.
        var i = 2
        while (i + 3 < bytes.size) {
            // Bytes outside a marker are skipped one at a time until the next 0xFF.
            if (bytes[i] != 0xFF.toByte()) { i++; continue }
            var m = i + 1
            while (m < bytes.size && bytes[m] == 0xFF.toByte()) m++ // 跳过填充 FF
            if (m >= bytes.size) return null
            val marker = bytes[m].toInt() and 0xFF
            // These markers have no length field, so the scan resumes right after the marker byte.
            if (marker == 0xD8 || marker == 0xD9 || marker in 0xD0..0xD7) { i = m + 1; continue } // 无段长
            if (m + 2 >= bytes.size) return null
            // The segment length is big-endian and includes its own two bytes, so values below 2
            // are malformed.
            val segLen = ((bytes[m + 1].toInt() and 0xFF) shl 8) or (bytes[m + 2].toInt() and 0xFF)
            if (segLen < 2) return null
            // SOF0-SOF15（排除 DHT 0xC4 / JPG 0xC8 / DAC 0xCC）= 帧起始，载帧尺寸
            if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // A frame header needs bytes up to m+7: two for length, one for precision, two for
                // height and two for width.
                if (m + 7 >= bytes.size) return null
                // Height comes before width. For example, bytes 0x01 0xE0 0x02 0x80 give h = 480
                // and w = 640.
                val h = ((bytes[m + 4].toInt() and 0xFF) shl 8) or (bytes[m + 5].toInt() and 0xFF)
                val w = ((bytes[m + 6].toInt() and 0xFF) shl 8) or (bytes[m + 7].toInt() and 0xFF)
                return w to h
            }
            // Reaching scan data before any frame header means no size was found, so the image is
            // rejected.
            if (marker == 0xDA) return null // SOS 之后是熵编码数据，头部已过
            // Because segLen counts its own bytes, a marker at m = 20 with segLen = 16 moves the
            // scan to i = 37.
            i = m + 1 + segLen
        }
        return null
    }

    /** TTL、单人数量、全局数量三重清理。每次上传后调用，至多每 30 秒执行一次。 */
    private fun cleanupPhotos() {
        // The throttle stamp is set before any deletion, so a cleanup that fails partway still
        // blocks another for 30 seconds.
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastCleanupAt < CLEANUP_MIN_INTERVAL_MS) return
        lastCleanupAt = nowMs
        val dir = photosDir()
        // This first pass deletes every image whose file age exceeds the 7-day TTL.
        listPhotos(dir).filter { nowMs - it.lastModified() > TTL_MS }
            .forEach { deletePhotoWithMeta(it) }
        // Files are grouped by the uploader UUID after the last '_'. An uploader with 23 files
        // loses the 3 oldest by lastModified.
        listPhotos(dir).groupBy { it.name.substringBeforeLast('.').substringAfterLast('_') }
            .forEach { (_, list) -> if (list.size > PER_PLAYER_MAX) list.sortedBy { it.lastModified() }.take(list.size - PER_PLAYER_MAX).forEach { deletePhotoWithMeta(it) } }
        // The folder is listed again after each pass, so the global cap counts only what the
        // earlier passes left.
        val remaining = listPhotos(dir)
        if (remaining.size > GLOBAL_MAX) remaining.sortedBy { it.lastModified() }.take(remaining.size - GLOBAL_MAX).forEach { deletePhotoWithMeta(it) }
        // Orphan sidecars are removed last, catching any whose image was deleted here or outside
        // this code.
        cleanupOrphanMeta()
    }

    /**
     * Control characters and '§' are removed, then whitespace is trimmed, then the name is cut to
     * 32 characters. For example, " §aMy\nPic " becomes "aMyPic".
     */
    private fun sanitizePhotoName(raw: String): String =
        raw.filter { !it.isISOControl() && it != '§' }.trim().take(32)

    // 全服广播消息：点击链接执行 /cobblemarket photo <id>，有拍摄位置时附带 x y z。
    private fun photoMessage(player: ServerPlayer, photoId: UUID, name: String, coord: Triple<Int, Int, Int>?): Component {
        // The announcement carries the same command as tipMessage, which runs sendPhoto's
        // chat-link path when clicked.
        val tag = if (name.isEmpty()) Component.translatable("cobblemarket.chat.photo_link")
                  else net.minecraft.network.chat.Component.literal(name)
        val cmd = if (coord != null) "/cobblemarket photo $photoId ${coord.first} ${coord.second} ${coord.third}"
                  else "/cobblemarket photo $photoId"
        val nameComp = net.minecraft.network.chat.Component.literal("")
            .append(net.minecraft.network.chat.Component.literal("[").withStyle(net.minecraft.ChatFormatting.GRAY))
            .append(tag.withStyle(net.minecraft.ChatFormatting.GOLD))
            .append(net.minecraft.network.chat.Component.literal("]").withStyle(net.minecraft.ChatFormatting.GRAY))
            .withStyle { it.withClickEvent(net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, cmd)) }
        return Component.translatable("cobblemarket.chat.share_prefix")
            .withStyle(ChatFormatting.GOLD).append(" ")
            .append(
                Component.translatable(
                    "cobblemarket.chat.photo_announce",
                    PlayerNameText.of(player.name.string),
                    nameComp,
                ).withStyle(ChatFormatting.BLUE),
            )
    }

    private fun handlePhotoTipFail(player: ServerPlayer, key: String) {
        sendToPlayer(player, MarketResultPayload(false, Component.translatable(key)))
    }

    /**
     * A missing or unreadable folder lists as null, which becomes an empty list, so cleanup then
     * does nothing.
     */
    private fun listPhotos(dir: File): List<File> =
        dir.listFiles { _, n -> n.endsWith(".jpg") || n.endsWith(".png") }?.toList().orEmpty()
}

package com.braronix.cobblemarket.currency

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 外部积分点码 v1 的服务端离线校验（HMAC-SHA256）。
 *
 * 编码（解码后为 15 字节原始 payload + 5 字节截断 HMAC 签名 = 20 字节）：
 *  - version  u8   = 1
 *  - serial   6B   序列号（服务端只转成十六进制，不解析）
 *  - amount   i32  正整数 = 该码兑换给玩家的余额
 *  - expires  u16  自 EPOCH 起的天数；0 = 永久有效（midnight UTC）
 *  - sig      5B   HMAC-SHA256(payload)[:5]
 *
 * EPOCH = 2026-01-01T00:00:00Z（epochDay 20454）。u16 天数可覆盖约 2026–2205 年；
 * 签名验证先于过期校验，伪造过期时间不会通过签名。
 */
object ExternalPointCode {
	const val VERSION = 1
	const val LENGTH_BYTES = 20

	/**
	 * 20 - 5 = 15, so the HMAC covers bytes 0..14 and bytes 15..19 hold the signature.
	 */
	private const val PAYLOAD_BYTES = LENGTH_BYTES - 5
	private const val SIGNATURE_BYTES = 5

	data class Decoded(val serial: String, val amount: Long, val expiresAt: Long?)

	/**
	 * 仅依据密钥 + 公式校验；密钥为空 / 错误形状 / 签名不符 / 版本不支持 / 金额非正 /
	 * 已过期 / 有效期超过 maxDays（maxDays >= 1 时）一律返回 null。
	 */
	fun verify(raw: String?, secret: String, now: Long, maxDays: Int): Decoded? {
		if (secret.isBlank()) return null
		val bytes = PointCodes.decodeToBytes(raw, expectedSize = LENGTH_BYTES) ?: return null

		val expected = try {
			val mac = Mac.getInstance("HmacSHA256")
			mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
			mac.doFinal(bytes.copyOfRange(0, PAYLOAD_BYTES)).copyOfRange(0, SIGNATURE_BYTES)
		} catch (_: Throwable) {
			return null
		}

		/**
		 * The constant-time compare runs before any field is read, so version, amount and expiry
		 * are only parsed once signed.
		 */
		if (!MessageDigest.isEqual(expected, bytes.copyOfRange(PAYLOAD_BYTES, LENGTH_BYTES))) return null

		val buffer = ByteBuffer.wrap(bytes)
		val version = buffer.get().toInt() and 0xFF
		if (version != VERSION) return null
		val serialBytes = ByteArray(6)
		buffer.get(serialBytes)
		val serial = serialBytes.joinToString(separator = "") { "%02x".format(it) }
		/**
		 * ByteBuffer reads big-endian signed ints, so an amount with the top bit set is negative
		 * and rejected below.
		 */
		val amount = buffer.getInt().toLong()
		val expiresDays = buffer.short.toInt() and 0xFFFF

		if (amount <= 0L) return null
		/**
		 * For example, 1 day gives (20454 + 1) * 86_400_000 = 1_767_312_000_000 ms, which is
		 * midnight UTC.
		 */
		val expiresAt = if (expiresDays == 0) null else (EPOCH_DAYS + expiresDays) * MS_PER_DAY
		if (expiresAt != null) {
			// now is epoch milliseconds, and now equal to expiresAt still passes.
			if (now > expiresAt) return null
			// Integer division floors, so 2.9 days remaining counts as 2.
			if (maxDays >= 1 && (expiresAt - now) / MS_PER_DAY > maxDays) return null
		}
		return Decoded(serial = serial, amount = amount, expiresAt = expiresAt)
	}

	/** 2026-01-01T00:00:00Z 的 epoch 天数。 */
	private val EPOCH_DAYS: Long = Instant.parse("2026-01-01T00:00:00Z").epochSecond / 86_400

	private const val MS_PER_DAY = 86_400_000L
}

package com.braronix.cobblemarket.currency

import java.security.SecureRandom

/**
 * 商城订单号仅使用 32 位码表。前五位随机，第六位校验，不携带金额或商品信息。
 */
object PointOrderNumbers {
    const val LENGTH = 6
    private const val PAYLOAD_LENGTH = LENGTH - 1
    private const val BASE = 32
    // 31 与 32 互素，既保持廉价校验，也能捕获单字符替换和大部分相邻字符交换。
    private const val WEIGHT_STEP = 31
    private val random = SecureRandom()

    fun generate(): String {
        // Each payload digit is an index 0..31 into the code table.
        val digits = IntArray(PAYLOAD_LENGTH) { random.nextInt(BASE) }
        return build(digits)
    }

    fun normalize(raw: String?): String? = PointCodes.normalize(raw, LENGTH)

    fun isValid(orderNo: String): Boolean {
        if (orderNo.length != LENGTH) return false
        val digits = IntArray(LENGTH) { PointCodes.valueOf(orderNo[it]) }
        // A negative value marks a character outside the code table, which is rejected before any
        // checksum math.
        if (digits.any { it < 0 }) return false
        val payload = digits.copyOf(PAYLOAD_LENGTH)
        return checksum(payload) == digits[LENGTH - 1]
    }

    /**
     * Display form only: "ABCDEF" becomes "ABC-DEF".
     */
    fun format(orderNo: String): String = orderNo.chunked(3).joinToString("-")

    private fun build(digits: IntArray): String {
        val out = StringBuilder(LENGTH)
        digits.forEach { out.append(PointCodes.charAt(it)) }
        out.append(PointCodes.charAt(checksum(digits)))
        return out.toString()
    }

    private fun checksum(digits: IntArray): Int {
        var sum = 0
        var weight = 1
        digits.forEach { digit ->
            sum = (sum + digit * weight) % BASE
            // 31*31 = 961 ≡ 1 (mod 32), so weights alternate 1, 31, 1, 31, 1. For example, payload
            // [1,2,0,0,0] gives 1 + 62 = 63 ≡ 31.
            weight = (weight * WEIGHT_STEP) % BASE
        }
        return sum
    }
}

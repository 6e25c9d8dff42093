package com.braronix.cobblemarket.currency

import java.security.SecureRandom

/** Shared code grammar and small byte encoder used by local and external point codes. */
object PointCodes {
    /**
     * Twelve characters at 5 bits each give 60 bits of randomness per local code.
     */
    const val LENGTH = 12

    /** Character length of external codes. */
    const val EXTERNAL_LENGTH = 32

    /**
     * Crockford-style 32-symbol alphabet; its index is the 5-bit value, so order must not change
     * or stored codes decode differently.
     */
    private val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // no I, L, O or U
    private val random = SecureRandom()

    internal fun charAt(value: Int): Char = ALPHABET[value]

    internal fun valueOf(ch: Char): Int = ALPHABET.indexOf(ch)

    fun generate(length: Int = LENGTH): String {
        val sb = StringBuilder(length)
        repeat(length) { sb.append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        return sb.toString()
    }

    fun normalize(raw: String?, length: Int = LENGTH): String? {
        val cleaned = raw?.trim()?.uppercase()
            ?.replace("-", "")
            ?.replace(" ", "")
            ?.replace('I', '1')
            ?.replace('L', '1')
            ?.replace('O', '0')
            ?: return null
        if (cleaned.length != length) return null
        // Rejects U and any punctuation left after cleaning.
        if (cleaned.any { it !in ALPHABET }) return null
        return cleaned
    }

    /**
     * Groups of four joined by dashes, e.g. twelve characters become XXXX-XXXX-XXXX; normalize
     * reverses this.
     */
    fun format(code: String): String = code.chunked(4).joinToString("-")

    /** Decodes [byteLength] raw bytes from a Crockford-style 5-bit-per-char string, or null if it fails to parse. */
    fun decodeToBytes(raw: String?, byteLength: Int): ByteArray? {
        // Expected length uses integer division, e.g. 20 bytes gives 160 / 5 = 32 characters,
        // matching EXTERNAL_LENGTH; lengths not a multiple of 5 bytes lose trailing bits.
        val s = normalize(raw, byteLength * 8 / 5) ?: return null
        val out = ByteArray(byteLength)
        var bitBuffer = 0
        var bitCount = 0
        var outIndex = 0
        for (ch in s) {
            val value = ALPHABET.indexOf(ch)
            if (value < 0) return null
            // Only the low bits matter; older high bits shift out of the Int harmlessly because at
            // most 12 bits are pending.
            bitBuffer = (bitBuffer shl 5) or value
            bitCount += 5
            if (bitCount >= 8) {
                bitCount -= 8
                out[outIndex++] = ((bitBuffer shr bitCount) and 0xFF).toByte()
            }
        }
        // Fails if the string produced fewer bytes than requested.
        return if (outIndex == byteLength) out else null
    }

    fun encodeBytes(bytes: ByteArray): String {
        val sb = StringBuilder()
        var bitBuffer = 0
        var bitCount = 0
        for (b in bytes) {
            bitBuffer = (bitBuffer shl 8) or (b.toInt() and 0xFF)
            bitCount += 8
            while (bitCount >= 5) {
                bitCount -= 5
                sb.append(ALPHABET[(bitBuffer shr bitCount) and 0x1F])
            }
        }
        if (bitCount > 0) {
            // Pads the final partial group with zero bits on the right, so byte counts not
            // divisible by 5 yield one extra character.
            sb.append(ALPHABET[(bitBuffer shl (5 - bitCount)) and 0x1F])
        }
        return sb.toString()
    }
}

package com.braronix.cobblemarket.client

import java.security.MessageDigest

/** 计算 SHA-256 摘要，返回小写十六进制字符串。 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

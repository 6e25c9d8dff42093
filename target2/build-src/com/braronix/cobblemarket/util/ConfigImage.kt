package com.braronix.cobblemarket.util

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.platform.configDir
import java.io.File

/**
 * `config/cobblemarket/<dir>/` 下自定义图片的读写：只认纯文件名（防路径穿越），校验大小、PNG 魔数与
 * IHDR 尺寸，并按 mtime 缓存读到的字节。
 */
object ConfigImage {
    /**
     * Upper bound on file length in bytes, checked before reading on load and on the given bytes
     * in save.
     */
    const val MAX_BYTES: Int = 1_040_384
    /** IHDR 宽 / 高的上限（像素）。 */
    const val MAX_SIDE: Int = 2048

    /**
     * The 8-byte PNG file signature, compared against the first 8 bytes of every image.
     */
    private val PNG_MAGIC = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        '\r'.code.toByte(), '\n'.code.toByte(), 0x1A, '\n'.code.toByte(),
    )

    /** 按 `dir/name` 缓存的图像字节；文件 mtime 变化后重新读盘。 */
    private class Cached(val bytes: ByteArray, val mtime: Long)

    /**
     * Keys are "dir/name". Entries leave only through save, delete or reset.
     */
    private val cache = LinkedHashMap<String, Cached>()

    fun reset() {
        cache.clear()
    }

    private fun dirOf(dir: String) = configDir().resolve("cobblemarket").resolve(dir).toFile()

    fun ensureDir(dir: String) {
        val d = dirOf(dir)
        if (!d.isDirectory) d.mkdirs()
    }

    /** 在 `dir` 目录写入 README（仅当不存在或内容有变更），记录使用规则。 */
    fun writeReadmeIfAbsent(dir: String, text: String) {
        ensureDir(dir)
        val readme = dirOf(dir).resolve("README.txt")
        // A failed read counts as different, so the file is rewritten. Write failures are ignored.
        if (readme.isFile && runCatching { readme.readText() }.getOrNull() == text) return
        runCatching { readme.writeText(text) }
    }

    /**
     * 按文件名从 `dir` 读图：空白 / 非法 / 找不到 / 过大 / 不是 PNG / 尺寸越界一律返回 null
     * （除空白外都会在日志里打出原因）。
     */
    fun load(dir: String, fileName: String): ByteArray? = loadVersioned(dir, fileName)?.bytes

    /**
     * 读图并附带版本串（文件名 + mtime），文件被覆盖后版本串随之变化。
     */
    fun loadVersioned(dir: String, fileName: String): Versioned? {
        ensureDir(dir)
        if (fileName.isBlank()) return null
        val name = File(fileName).name
        // File(...).name drops any directory part, so a name containing path separators such as
        // "../x.png" differs and is rejected. A leading dot also rejects "." and "..".
        if (name != fileName || name.startsWith(".")) {
            CobbleMarket.LOGGER.warn("Config image must be a plain file name, got: {} (in {}/)", fileName, dir)
            return null
        }
        val key = "$dir/$name"
        val file = dirOf(dir).resolve(name)
        if (!file.isFile) {
            CobbleMarket.LOGGER.warn("Config image not found: {}", file.path)
            return null
        }
        val mtime = file.lastModified()
        // A hit skips every check below, because only images that passed them are cached.
        cache[key]?.takeIf { it.mtime == mtime }?.let { return Versioned(it.bytes, versionOf(name, it.mtime)) }
        // The length is checked before reading, so an oversized file is never loaded into memory.
        if (file.length() > MAX_BYTES) {
            CobbleMarket.LOGGER.warn("Config image is too large ({} bytes > {}): {}", file.length(), MAX_BYTES, key)
            return null
        }
        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to read config image {}: {}", key, e.message)
            return null
        }
        if (bytes.size < PNG_MAGIC.size || !PNG_MAGIC.contentEquals(bytes.copyOfRange(0, PNG_MAGIC.size))) {
            CobbleMarket.LOGGER.warn("Config image is not a PNG (file header mismatch): {}", key)
            return null
        }
        val size = pngSize(bytes)
        if (size == null) {
            CobbleMarket.LOGGER.warn("Config image has a broken PNG header: {}", key)
            return null
        }
        if (size.first > MAX_SIDE || size.second > MAX_SIDE) {
            CobbleMarket.LOGGER.warn(
                "Config image {} is {}x{}; at most {}x{} is supported (clients would silently ignore it)",
                key, size.first, size.second, MAX_SIDE, MAX_SIDE,
            )
            return null
        }
        // Only validated images are cached, so a rejected file is checked again on every call.
        cache[key] = Cached(bytes, mtime)
        return Versioned(bytes, versionOf(name, mtime))
    }

    /** 图像字节 + 版本串（文件名 + mtime，覆盖写换图后会变）。 */
    class Versioned(val bytes: ByteArray, val version: String)

    /**
     * For example, "a.png@1700000000000". Overwriting the file changes the mtime and therefore the
     * version.
     */
    private fun versionOf(name: String, mtime: Long): String = "$name@$mtime"

    /** 写图：文件名须为纯文件名，校验 PNG 魔数、字节上限与尺寸（宽高须 > 0 且不超过 [MAX_SIDE]）后
     * 落盘，并清掉该图的缓存。
     * @return 是否成功写入；非法文件名 / 非 PNG / 超限 / IO 失败返回 false。 */
    fun save(dir: String, fileName: String, bytes: ByteArray): Boolean {
        ensureDir(dir)
        val name = File(fileName).name
        if (name != fileName || name.isBlank() || name.startsWith(".")) return false
        if (bytes.size < PNG_MAGIC.size || bytes.size > MAX_BYTES) return false
        if (!PNG_MAGIC.contentEquals(bytes.copyOfRange(0, PNG_MAGIC.size))) return false
        val size = pngSize(bytes) ?: return false
        if (size.first <= 0 || size.second <= 0 || size.first > MAX_SIDE || size.second > MAX_SIDE) return false
        val ok = runCatching { dirOf(dir).resolve(name).writeBytes(bytes) }.isSuccess
        // The next load rereads the disk instead of serving old bytes whose stored mtime might
        // still match.
        if (ok) cache.remove("$dir/$name")
        return ok
    }

    /** 删图，并清掉该图的缓存。文件名不合法或删除失败时返回 false。 */
    fun delete(dir: String, fileName: String): Boolean {
        val name = File(fileName).name
        if (name != fileName || name.isBlank() || name.startsWith(".")) return false
        // The cache entry is dropped even if the delete then fails.
        cache.remove("$dir/$name")
        return runCatching { dirOf(dir).resolve(name).delete() }.getOrDefault(false)
    }

    /** 读 PNG IHDR 头里的宽 / 高；字节不足时返回 null。 */
    private fun pngSize(bytes: ByteArray): Pair<Int, Int>? {
        // Signature (8), chunk length (4) and type (4) come first, so width is at 16..19 and
        // height at 20..23. The chunk type is not checked.
        if (bytes.size < 24) return null
        return pngSizeU32(bytes, 16) to pngSizeU32(bytes, 20)
    }

    /**
     * Big-endian u32 read into an Int. Values of 2^31 and above come out negative.
     */
    private fun pngSizeU32(bytes: ByteArray, off: Int): Int =
        ((bytes[off].toInt() and 0xFF) shl 24) or
            ((bytes[off + 1].toInt() and 0xFF) shl 16) or
            ((bytes[off + 2].toInt() and 0xFF) shl 8) or
            (bytes[off + 3].toInt() and 0xFF)
}

package com.braronix.cobblemarket.client

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.resources.ResourceLocation

/**
 * 客户端玩家皮肤缓存，供拍賣行頭像渲染用。
 *
 * 1) 優先用 tab list 的 PlayerInfo skin（按 uuid，再按名字）；
 * 2) 其次用 PlayerFaceCache 已有的纹理，或本缓存中已注册的纹理；
 * 3) 否则异步读本地磁盘缓存 `config/cobblemarket/skins/<uuid>.png`，并节流地通过 skinManager.getOrLoad 拉取；
 *    拉到的真实皮肤也会保存到磁盘。
 *
 * 尚未拿到真实皮肤时返回默认皮肤，后续调用命中缓存后返回真实皮肤。
 */
object PlayerSkinCache {
    private val DEFAULT_WIDE: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")

    private val cache = ConcurrentHashMap<UUID, ResourceLocation>()
    /** 上次通过 skinManager 拉取皮肤的时间戳，避免同一 uuid 每帧请求。RETRY_MS 内不再重拉。 */
    private val pending = ConcurrentHashMap<UUID, Long>()
    /** 已请求保存到磁盘的 UUID → 当前真实皮肤纹理；纹理变化后允许覆盖旧像素缓存。 */
    private val savedTex = ConcurrentHashMap<UUID, ResourceLocation>()

    /** 磁盘缓存目录：配置目录/cobblemarket/skins。 */
    private fun skinsDir(): java.io.File =
        com.braronix.cobblemarket.platform.configDir()
            .resolve("cobblemarket").resolve("skins").toFile()

    /** 单个皮肤文件：skins/<uuid>.png */
    private fun skinFile(uuid: UUID) = java.io.File(skinsDir(), "$uuid.png")

    private const val RETRY_MS = 30_000L

    /** Steve, Alex and the other built-in default skins all lie in the game's player texture folder. */
    private fun isDefaultSkin(tex: ResourceLocation) =
        tex.namespace == "minecraft" && tex.path.startsWith("textures/entity/player/")

    fun skinFor(uuid: UUID, name: String): ResourceLocation {
        // 优先直接读 tab list 中 playerInfo.skin，省得反复 getOrLoad。
        val client = Minecraft.getInstance()
        // The built-in default textures are skipped so a placeholder from the tab list is never
        // cached or written to disk as a real skin.
        client.connection?.getPlayerInfo(uuid)?.skin?.texture()?.let { tex ->
            if (!isDefaultSkin(tex)) {
                cache[uuid] = tex; rememberSkin(uuid, tex); return tex
            }
        }
        // Name lookup covers entries whose tab list uuid differs from the one passed in.
        client.connection?.getPlayerInfo(name)?.skin?.texture()?.let { tex ->
            if (!isDefaultSkin(tex)) {
                cache[uuid] = tex; rememberSkin(uuid, tex); return tex
            }
        }
        // PlayerFaceCache 已有纹理时直接用。
        com.braronix.cobblemarket.client.PlayerFaceCache.textureFor(uuid)?.let { return it }
        // 已拉取过图片并注册到 TextureManager 的，直接用。
        cache[uuid]?.let { return it }
        // 磁盘上有的话异步读入内存，之后的调用用真皮肤。
        loadFromDiskAsync(uuid)
        // 同时向 PlayerFaceCache 请求该 uuid。
        com.braronix.cobblemarket.client.PlayerFaceCache.request(uuid)
        // 节流调用 getOrLoad：对同一 uuid 每帧调用仍是开销。
        val now = System.currentTimeMillis()
        val last = pending[uuid]
        // A uuid is requested at most once per RETRY_MS. For example, a request at 0 ms blocks
        // repeats until after 30000 ms.
        if (last == null || now - last > RETRY_MS) {
            pending[uuid] = now
            try {
                client.skinManager.getOrLoad(com.mojang.authlib.GameProfile(uuid, name))
                    .thenAccept { given ->
                        val tex = (given as? PlayerSkin)?.texture()
                        if (tex != null && !isDefaultSkin(tex)) {
                            cache[uuid] = tex
                            // Success clears the timestamp. A failed or default result keeps it,
                            // so retry waits for RETRY_MS.
                            pending.remove(uuid)
                            rememberSkin(uuid, tex)
                        }
                    }
            } catch (_: Throwable) { /* 忽略异常，RETRY_MS 之后重试 */ }
        }
        // This placeholder is returned on every miss, and a later call returns the real skin once
        // it is cached.
        return DEFAULT_WIDE
    }

    /** 取皮肤 NativeImage 像素并后台写入磁盘；同 uuid 同纹理不重复触发。真皮肤纹理变化后会更新。 */
    private fun rememberSkin(uuid: UUID, tex: ResourceLocation) {
        if (savedTex[uuid] == tex) return
        // The mark is set before the thread starts so repeat calls don't queue duplicate saves. It
        // is cleared on failure so a later call retries.
        savedTex[uuid] = tex
        val client = Minecraft.getInstance()
        // Only DynamicTexture exposes pixels, and any other texture type skips saving.
        val img = runCatching { (client.textureManager.getTexture(tex) as? DynamicTexture)?.pixels }.getOrNull()
        if (img == null) { savedTex.remove(uuid); return }
        // Pixels are copied on the calling thread, so the save thread only touches the array.
        val pixels = runCatching { img.pixelsRGBA }.getOrNull()
        if (pixels == null) { savedTex.remove(uuid); return }
        val w = img.width; val h = img.height
        val t = Thread({
            try {
                // NativeImage 像素是 ABGR，ImageIO 写 TYPE_INT_ARGB 是 0xAARRGGBB；
                // 转換后再存盘。
                val buf = abgrToBufferedArgb(pixels, w, h)
                val dir = skinsDir(); dir.mkdirs()
                // 先写临时文件，再删除旧文件并改名。
                val tmp = File(dir, "$uuid.png.tmp")
                // The image is written to a temp file and then renamed, so the final name never
                // holds a half-written PNG.
                javax.imageio.ImageIO.write(buf, "png", tmp)
                val target = skinFile(uuid)
                if (target.exists()) {
                    if (!target.delete()) { tmp.delete(); return@Thread }
                }
                if (!tmp.renameTo(target)) tmp.delete()
            } catch (_: Throwable) {
                savedTex.remove(uuid) // 写失败下次再试
            }
        }, "cobblemarket-skin-save")
        t.isDaemon = true; t.start()
    }

    // 同一 uuid 一次只派一个读任务，读取期间不重派。
    private val loading = ConcurrentHashMap.newKeySet<UUID>()
    // 磁盘上没有时记一次，避免每帧都开线程查文件。
    private val diskMiss = ConcurrentHashMap.newKeySet<UUID>()

    /** 异步读磁盘 → 解码 → 切回主线程注册纹理 → 加入 [cache]，之后 [skinFor] 命中。 */
    private fun loadFromDiskAsync(uuid: UUID) {
        // A uuid recorded as missing is never looked up on disk again.
        if (uuid in diskMiss) return
        if (!loading.add(uuid)) return
        val file = skinFile(uuid)
        if (!file.isFile) {
            loading.remove(uuid); diskMiss.add(uuid); return
        }
        val t = Thread({
            // 后台线程只读文件并解码，纹理注册在主线程进行。
            val img = runCatching { javax.imageio.ImageIO.read(file) }.getOrNull()
            val native = img?.let { runCatching { PhotoImageCodec.toNativeImage(it) }.getOrNull() }
            // Texture registration must run on the client thread, and clearing loading there keeps
            // it ordered with the cache write.
            Minecraft.getInstance().execute {
                loading.remove(uuid)
                if (native == null) { diskMiss.add(uuid); return@execute }
                // 纹理 id 固定为 cobblemarket:skins/<uuid>。
                val rl = ResourceLocation.fromNamespaceAndPath("cobblemarket", "skins/$uuid")
                Minecraft.getInstance().textureManager
                    .register(rl, DynamicTexture(native))
                cache[uuid] = rl
            }
        }, "cobblemarket-skin-load")
        t.isDaemon = true; t.start()
    }

    /** ABGR（NativeImage）→ ARGB（BufferedImage.TYPE_INT_ARGB）。 */
    private fun abgrToBufferedArgb(pixels: IntArray, w: Int, h: Int): java.awt.image.BufferedImage {
        val argb = IntArray(w * h)
        for (i in argb.indices) {
            val p = pixels[i]
            // For example, ABGR 0xFF112233 becomes ARGB 0xFF332211.
            val a = (p ushr 24) and 0xFF
            val b = (p ushr 16) and 0xFF // ABGR 的 B 在 16..23
            val g = (p ushr 8) and 0xFF
            val r = p and 0xFF          // ABGR 的 R 在 0..7
            argb[i] = (a shl 24) or (r shl 16) or (g shl 8) or b // ARGB
        }
        val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        out.setRGB(0, 0, w, h, argb, 0, w)
        return out
    }
}

package com.braronix.cobblemarket.client

import java.security.MessageDigest
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import net.minecraft.Util

/** 计算 SHA-256 摘要，返回小写十六进制字符串。 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Local photo gallery: JPEG files plus a JSON index under the config folder.
 * save() writes a new photo under a fresh UUID, while update() rewrites the file under
 * the same id. Index records whose file name does not match their id are skipped at
 * load; an entry whose file fails the integrity check in readVerified() is hidden for
 * the session instead of deleted.
 */
object PhotoGallery {
    data class Entry(
        val id: UUID,
        val file: String,
        val sha256: String,
        val size: Int,
        val width: Int,
        val height: Int,
        val name: String,
        val capturedAt: Long,
        val hasCoords: Boolean,
        /** Share-location toggle; only ever set together with hasCoords. */
        val shareLocation: Boolean,
        val x: Int,
        val y: Int,
        val z: Int,
        val signatureOn: Boolean = false,
        val signatureUuid: String = "",
        val signatureName: String = "",
        val imported: Boolean = false,
    )

    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private val broken = HashSet<UUID>()
    private var entries: MutableList<Entry>? = null

    /**
     * Recomputed on every access, so it follows the current configDir().
     */
    private val dir get() = configDir().resolve("cobblemarket/gallery").toFile()
    private val index get() = File(dir, "gallery.json")

    fun all(): List<Entry> {
        return load().filterNot { it.id in broken }
    }

    /** Writes a new photo under a fresh UUID. null if the file write failed. */
    fun save(
        bytes: ByteArray,
        name: String,
        width: Int,
        height: Int,
        capturedAt: Long,
        coords: Triple<Int, Int, Int>?,
        shareLocation: Boolean,
        signatureOn: Boolean = false,
        signatureUuid: String = "",
        signatureName: String = "",
        imported: Boolean = false,
    ): Entry? {
        val list = load()
        val id = UUID.randomUUID()
        val file = "$id.jpg"
        // The JPEG is written before the index. If the file write fails, nothing is recorded; if
        // only the index write fails, the file stays on disk with no record.
        val written = runCatching {
            dir.mkdirs()
            File(dir, file).writeBytes(bytes)
        }.isSuccess
        if (!written) return null
        // shareLocation and signatureOn are forced false when there are no coords or when
        // signatureUuid is blank, which keeps the rules documented on Entry.
        val entry = Entry(
            id, file, sha256(bytes), bytes.size, width, height, displayName(name), capturedAt,
            coords != null, shareLocation && coords != null, coords?.first ?: 0, coords?.second ?: 0, coords?.third ?: 0,
            signatureOn && signatureUuid.isNotBlank(), signatureUuid, signatureName, imported,
        )
        list.add(0, entry) // newest first
        saveIndex()
        return entry
    }

    /** Rewrites the photo under the same id. False if the entry is unknown or the
     *  write failed. */
    fun update(
        id: UUID,
        bytes: ByteArray,
        name: String,
        shareLocation: Boolean,
        width: Int,
        height: Int,
        signatureOn: Boolean = false,
    ): Boolean {
        val list = load()
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return false
        val old = list[i]
        val written = runCatching {
            dir.mkdirs()
            File(dir, old.file).writeBytes(bytes)
        }.isSuccess
        if (!written) return false
        // The same rules are reapplied against the stored hasCoords and signatureUuid, because
        // update() cannot change either of them.
        list[i] = old.copy(
            size = bytes.size,
            sha256 = sha256(bytes),
            width = width,
            height = height,
            name = displayName(name),
            // capturedAt and coords stay as they were.
            shareLocation = shareLocation && old.hasCoords,
            signatureOn = signatureOn && old.signatureUuid.isNotBlank(),
        )
        saveIndex()
        return true
    }

    /** True when saving these parameters would change neither the pixels nor the
     *  metadata of the entry. */
    fun isUnchanged(id: UUID, bytes: ByteArray, name: String, shareLocation: Boolean, width: Int, height: Int, signatureOn: Boolean): Boolean {
        val old = load().firstOrNull { it.id == id } ?: return false
        // This applies the same normalisation as update(), so it returns true exactly when
        // update() would store an identical record. Size is compared first because it is cheaper
        // than hashing.
        return old.size == bytes.size && old.sha256 == sha256(bytes) &&
            old.width == width && old.height == height && old.name == displayName(name) &&
            old.shareLocation == (shareLocation && old.hasCoords) &&
            old.signatureOn == (signatureOn && old.signatureUuid.isNotBlank())
    }

    /** Bytes only when the file's size and hash match the record; otherwise the entry
     *  is hidden for the session and null is returned. */
    fun readVerified(entry: Entry): ByteArray? {
        val bytes = runCatching { File(dir, entry.file).readBytes() }.getOrNull()
        if (bytes != null && bytes.size == entry.size && sha256(bytes) == entry.sha256) return bytes
        // add() returns true only the first time, so each broken entry is logged once per session.
        // The broken set is never persisted.
        if (broken.add(entry.id)) {
            CobbleMarketClient.LOGGER.warn("Photo gallery entry {} failed its integrity check; hidden", entry.file)
        }
        return null
    }

    fun openFolder() {
        runCatching {
            dir.mkdirs()
            Util.getPlatform().openFile(dir)
        }.onFailure {
            CobbleMarketClient.LOGGER.warn("Failed to open photo gallery folder", it)
        }
    }

    /** Removes the index record and deletes the gallery's copy of the file. */
    fun delete(entry: Entry): Boolean {
        val list = load()
        // The record is removed even if deleting the file later fails.
        if (!list.removeIf { it.id == entry.id }) return false
        runCatching { File(dir, entry.file).delete() } // failures are ignored
        saveIndex()
        return true
    }

    // --- persistence ---

    private fun load(): MutableList<Entry> {
        // The first call caches the parsed list, and every later call returns that same mutable
        // list, so the index file is read once per session. If the whole file fails to parse, the
        // cache holds an empty list, and the next saveIndex() writes only the entries added since.
        entries?.let { return it }
        val list = ArrayList<Entry>()
        val f = index
        if (f.exists()) {
            runCatching {
                val root = gson.fromJson(f.readText(), JsonObject::class.java) ?: return@runCatching
                root.getAsJsonArray("photos")?.forEach { element ->
                    val o = element as? JsonObject ?: return@forEach
                    // A record that throws while parsing, for example one missing "id", "file",
                    // "sha256" or "size", is dropped on its own without discarding the rest of the
                    // array.
                    runCatching { parseEntry(o) }.getOrNull()?.let { list.add(it) }
                }
            }.onFailure {
                CobbleMarketClient.LOGGER.warn("Failed to load photo gallery index", it)
            }
        }
        entries = list
        return list
    }

    private fun parseEntry(o: JsonObject): Entry? {
        val id = UUID.fromString(o["id"].asString)
        val file = o["file"].asString
        // A record may only name the file "<id>.jpg", so every file path under the gallery folder
        // comes from a parsed UUID.
        if (file != "$id.jpg") return null
        // An absent "coords" or "share" key falls back to "location", and a stored name of exactly
        // "photo" loads as an empty name.
        val fields = Entry(
            id = id,
            file = file,
            sha256 = o["sha256"].asString,
            size = o["size"].asInt,
            width = o["width"]?.asInt ?: 0,
            height = o["height"]?.asInt ?: 0,
            name = o["name"]?.asString.orEmpty().let { if (it == "photo") "" else it },
            capturedAt = o["capturedAt"]?.asLong ?: 0L,
            hasCoords = o["coords"]?.asBoolean ?: o["location"]?.asBoolean ?: false,
            shareLocation = o["share"]?.asBoolean ?: o["location"]?.asBoolean ?: false,
            x = o["x"]?.asInt ?: 0,
            y = o["y"]?.asInt ?: 0,
            z = o["z"]?.asInt ?: 0,
            signatureOn = o["signatureOn"]?.asBoolean ?: false,
            signatureUuid = o["signatureUuid"]?.asString.orEmpty(),
            signatureName = o["signatureName"]?.asString.orEmpty(),
            imported = o["imported"]?.asBoolean ?: false,
        )
        return fields
    }

    /**
     * The zone is read once, when this object is initialised. A capturedAt of 0 or less prints "—"
     * instead.
     */
    private val TIME_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault())

    /** Capture time as "yyyy-MM-dd HH:mm" in the local zone; a dash placeholder for unknown times. */
    fun formatCapturedAt(ms: Long): String =
        if (ms <= 0L) "—" else TIME_FORMAT.format(java.time.Instant.ofEpochMilli(ms))

    /** Drops control characters, trims, and caps the name at 32 characters. */
    private fun displayName(raw: String): String =
        raw.filter { !it.isISOControl() }.trim().take(32)

    private fun saveIndex() {
        runCatching {
            dir.mkdirs()
            val root = JsonObject()
            val photos = JsonArray()
            for (e in load()) {
                photos.add(JsonObject().apply {
                    addProperty("id", e.id.toString())
                    addProperty("file", e.file)
                    addProperty("sha256", e.sha256)
                    addProperty("size", e.size)
                    addProperty("width", e.width)
                    addProperty("height", e.height)
                    addProperty("name", e.name)
                    addProperty("capturedAt", e.capturedAt)
                    // These keys mirror parseEntry(). The "location" key is read there but never
                    // written here.
                    addProperty("coords", e.hasCoords)
                    addProperty("share", e.shareLocation)
                    addProperty("x", e.x)
                    addProperty("y", e.y)
                    addProperty("z", e.z)
                    addProperty("signatureOn", e.signatureOn)
                    addProperty("signatureUuid", e.signatureUuid)
                    addProperty("signatureName", e.signatureName)
                    addProperty("imported", e.imported)
                })
            }
            root.add("photos", photos)
            index.writeText(gson.toJson(root))
        }.onFailure {
            CobbleMarketClient.LOGGER.warn("Failed to save photo gallery index", it)
        }
    }

    private fun sha256(bytes: ByteArray): String = sha256Hex(bytes)
}

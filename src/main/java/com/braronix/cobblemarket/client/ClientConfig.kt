/*
 * Holds the client's own settings as mutable fields with defaults and mirrors them to a JSON file
 * in the config folder. load overwrites a field only when the file holds a readable value for it,
 * and save writes every field at once in one pretty-printed object. A plain assignment stays in
 * memory until something calls save; setQuickCommand and the photoSecretTabUnlocked setter save at
 * once.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.platform.configDir
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path

/** The client's own settings, kept in the client's config folder (cobblemarket-client.json). */
object ClientConfig {
    /**
     * The number of quick-command slots; quickCommands always holds exactly this many entries,
     * with null for an empty slot.
     */
    const val QUICK_COMMAND_SLOTS = 8

    var celebrationOnMarketBuy = true
    var celebrationOnAuctionAndOrder = true
    var celebrationItemOnMarketBuy = true
    var celebrationItemOnAuctionAndOrder = true
    var chatPreviewPinSeconds = 5
    var customCursor = true
    var guiScaleMode: GuiScaleMode = GuiScaleMode.DEFAULT
    var hoverPreview = true
    var hoverPreviewItem = true
    var iconAnimMode: IconAnimMode = IconAnimMode.FLOAT
    var idCardSpin = true
    var marketAnimation = true
    var marketNotice = true
    /**
     * Unlike the other fields, assigning this one writes the whole file straight away.
     */
    var photoSecretTabUnlocked = false
        set(value) { field = value; save() }
    var pikachuRunLoop = false
    var quickShowcasePressOnce = false
    var balanceHudMode: BalanceHudMode = BalanceHudMode.ON_CHANGE
    /**
     * Always replaced as a whole list, never changed in place; outside code changes it only
     * through setQuickCommand.
     */
    var quickCommands: List<QuickCommandBind?> = List(QUICK_COMMAND_SLOTS) { null }
        private set

    private fun file(): Path = configDir().resolve("cobblemarket-client.json")

    /** Binds a slot (null clears it) and saves. */
    fun setQuickCommand(slot: Int, bind: QuickCommandBind?) {
        // A slot outside 0..7, such as 8 or -1, is ignored and nothing is saved.
        if (slot !in 0 until QUICK_COMMAND_SLOTS) return
        quickCommands = quickCommands.toMutableList().also { it[slot] = bind }
        save()
    }

    /** Reads the file if there is one; a missing or unreadable value keeps its default. */
    fun load() {
        val f = file()
        // With no file yet, the defaults are written out so a file exists from then on.
        if (!Files.exists(f)) { save(); return }
        // If the file cannot be read or is not a JSON object, load returns here with every value
        // unchanged and does not rewrite the file.
        val o = runCatching { JsonParser.parseString(Files.readString(f)).asJsonObject }.getOrNull() ?: return
        fun bool(k: String, d: Boolean) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: d
        // Null when the key is missing or not readable as an int, so the caller keeps its current
        // value.
        fun int(k: String) = runCatching { o.get(k)?.asInt }.getOrNull()
        celebrationOnMarketBuy = bool("celebrationOnMarketBuy", celebrationOnMarketBuy)
        celebrationOnAuctionAndOrder = bool("celebrationOnAuctionAndOrder", celebrationOnAuctionAndOrder)
        celebrationItemOnMarketBuy = bool("celebrationItemOnMarketBuy", celebrationItemOnMarketBuy)
        celebrationItemOnAuctionAndOrder = bool("celebrationItemOnAuctionAndOrder", celebrationItemOnAuctionAndOrder)
        chatPreviewPinSeconds = int("chatPreviewPinSeconds") ?: chatPreviewPinSeconds
        customCursor = bool("customCursor", customCursor)
        // Stored as an ordinal. Unlike the other fields, a missing key does not fall back to the
        // current value: GuiScaleMode.fromOrdinal is passed null and decides the result.
        guiScaleMode = GuiScaleMode.fromOrdinal(int("guiScaleMode"))
        hoverPreview = bool("hoverPreview", hoverPreview)
        hoverPreviewItem = bool("hoverPreviewItem", hoverPreviewItem)
        // Matched by enum name; a name with no matching entry keeps the current mode.
        iconAnimMode = o.get("iconAnimMode")?.asString?.let { n -> IconAnimMode.entries.firstOrNull { it.name == n } } ?: iconAnimMode
        idCardSpin = bool("idCardSpin", idCardSpin)
        marketAnimation = bool("marketAnimation", marketAnimation)
        marketNotice = bool("marketNotice", marketNotice)
        pikachuRunLoop = bool("pikachuRunLoop", pikachuRunLoop)
        quickShowcasePressOnce = bool("quickShowcasePressOnce", quickShowcasePressOnce)
        balanceHudMode = o.get("balanceHudMode")?.asString?.let { n -> BalanceHudMode.entries.firstOrNull { it.name == n } } ?: balanceHudMode
        val binds = o.getAsJsonArray("quickCommands")
        // Rebuilt at the full slot count. Extra array entries are ignored, missing or non-object
        // entries become null, and a bind without a name or command gets "" in its place.
        quickCommands = List(QUICK_COMMAND_SLOTS) { i ->
            binds?.takeIf { i < it.size() }?.get(i)?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                QuickCommandBind(it.get("name")?.asString ?: "", it.get("command")?.asString ?: "")
            }
        }
        // Last: its setter saves, which must find the other settings read already.
        photoSecretTabUnlocked = bool("photoSecretTabUnlocked", photoSecretTabUnlocked)
    }

    fun save() {
        val o = JsonObject()
        o.addProperty("celebrationOnMarketBuy", celebrationOnMarketBuy)
        o.addProperty("celebrationOnAuctionAndOrder", celebrationOnAuctionAndOrder)
        o.addProperty("celebrationItemOnMarketBuy", celebrationItemOnMarketBuy)
        o.addProperty("celebrationItemOnAuctionAndOrder", celebrationItemOnAuctionAndOrder)
        o.addProperty("chatPreviewPinSeconds", chatPreviewPinSeconds)
        o.addProperty("customCursor", customCursor)
        o.addProperty("guiScaleMode", guiScaleMode.ordinal)
        o.addProperty("hoverPreview", hoverPreview)
        o.addProperty("hoverPreviewItem", hoverPreviewItem)
        o.addProperty("iconAnimMode", iconAnimMode.name)
        o.addProperty("idCardSpin", idCardSpin)
        o.addProperty("marketAnimation", marketAnimation)
        o.addProperty("marketNotice", marketNotice)
        o.addProperty("photoSecretTabUnlocked", photoSecretTabUnlocked)
        o.addProperty("pikachuRunLoop", pikachuRunLoop)
        o.addProperty("quickShowcasePressOnce", quickShowcasePressOnce)
        o.addProperty("balanceHudMode", balanceHudMode.name)
        // The array is written one element per slot, so load reads slot i back from position i.
        val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()
        o.add("quickCommands", gson.toJsonTree(quickCommands))
        // A write failure is logged, not thrown, and the values in memory stay as they are.
        runCatching {
            Files.createDirectories(file().parent)
            Files.writeString(file(), gson.toJson(o))
        }.onFailure { CobbleMarketClient.LOGGER.warn("Could not save the client config", it) }
    }
}

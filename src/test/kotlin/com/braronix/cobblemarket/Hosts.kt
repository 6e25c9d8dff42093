package com.braronix.cobblemarket

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import net.neoforged.launcher.StandInLauncher

/** The id the stand-in host gives a player of this name. */
fun playerId(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

/** Writes the config file the mod reads when it loads, with these players as server owners. */
fun writeConfig(gameDir: Path, vararg owners: String, extra: JsonObject = JsonObject()) {
    extra.add("serverOwners", Gson().toJsonTree(owners.map { playerId(it).toString() }))
    Files.createDirectories(gameDir.resolve("config"))
    Files.writeString(gameDir.resolve("config/cobblemarket.json"), extra.toString())
}

/** Runs the launcher in its own process on [gameDir] with these input lines; returns what it printed. */
fun launch(gameDir: Path, vararg lines: String): String {
    val process = ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), StandInLauncher::class.java.name, gameDir.toString(),
    ).redirectErrorStream(true).start()
    process.outputStream.bufferedWriter().use { w -> lines.forEach { w.write(it); w.newLine() } }
    val out = process.inputStream.bufferedReader().readText()
    check(process.waitFor(60, TimeUnit.SECONDS)) { "launcher did not stop" }
    return out
}

/** A payload built from another's fields by name, with some changed (as the launcher's `send` builds it). */
fun payloadFrom(name: String, source: Any, vararg changes: Pair<String, Any>): CustomPacketPayload {
    val json = Gson().toJsonTree(source).asJsonObject
    for ((k, v) in changes) json.add(k, Gson().toJsonTree(v))
    return StandInLauncher.payloadOf(name, json)
}

inline fun <reified T> ServerPlayer.got(): List<T> = connection.received.filterIsInstance<T>()

/** The text as it reads with no language file: translation keys with their arguments, e.g. `cobblemarket.sold[Steve, 3]`. */
fun Component.raw(): String {
    val language = Language.getInstance()
    Language.inject(Language.fromMap(emptyMap()))
    try { return string } finally { Language.inject(language) }
}

/** Presses what the open screen shows as [text] (a widget's label, `#n`, or drawn text, item or image), as the launcher's `click` does. */
fun StandInHost.press(text: String) = (clickTarget(text) ?: error("nothing shows \"$text\" on ${minecraft.screen}")).let { (x, y) -> click(x, y) }

/** What the open screen draws this frame: its texts, items and images by label. */
fun StandInHost.drawn(): List<String> = renderFrame().screen.map { it.label }

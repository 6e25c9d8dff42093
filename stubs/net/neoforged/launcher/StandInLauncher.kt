// Stand-in host's launcher: starts the host on a world folder (first argument, default `run`), lets the
// client's player join, then reads command lines from standard input (see the README).
package net.neoforged.launcher

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Gson
import java.lang.reflect.Constructor
import java.nio.file.Path
import net.minecraft.client.gui.components.ChatComponent
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.sounds.SoundManager
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.network.ServerGamePacketListenerImpl

object StandInLauncher {
    private val gson = Gson()

    /** Where a byte-array field given as a file name is read from (the game folder when launched). */
    private var filesDir: Path = Path.of(".")

    /** Packages where the mod's payload classes live, searched in order by simple name. */
    private val payloadPackages = listOf("network", "permission").map { "com.braronix.cobblemarket.$it." }

    @JvmStatic
    fun main(args: Array<String>) {
        ServerGamePacketListenerImpl.listener = java.util.function.BiConsumer { p, message -> println("<- ${p.scoreboardName} ${describe(message)}") }
        ServerPlayer.chatListener = java.util.function.BiConsumer { p, c ->
            println("chat ${p.scoreboardName}: ${c.string}")
            links(c).forEach { println("link ${p.scoreboardName}: $it") }
        }
        ChatComponent.listener = java.util.function.Consumer { c -> println("client chat: ${c.string}") }
        SoundManager.listener = java.util.function.Consumer { id -> println("sound $id") }
        ClientPacketListener.commandListener = java.util.function.BiConsumer { p, c -> println("-> ${p.scoreboardName} /$c") }
        val host = StandInHost(Path.of(args.firstOrNull() ?: "run"))
        filesDir = host.gameDir
        host.start()
        var acting = host.joinClient("Dev")
        val lines = generateSequence(::readLine)
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val (cmd, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "join" -> rest.split(" ").let { host.join(it[0], "op" in it.drop(1), (it.drop(1) - "op").firstOrNull()) }
                    "leave" -> host.leave(host.server.playerList.getPlayerByName(rest) ?: error("no player $rest online"))
                    "where" -> acting.run { println("at $scoreboardName ${dimensionId()} $x $y $z") }
                    "tp" -> rest.split(" ").map(String::toDouble).let { (x, y, z) -> acting.connection.teleport(x, y, z, acting.yRot, acting.xRot) }
                    "wait" -> Thread.sleep(rest.toLong())
                    "as" -> acting = host.server.playerList.getPlayerByName(rest) ?: error("no player $rest online")
                    "send" -> {
                        val (name, json) = rest.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "{}" } }
                        host.send(acting, payloadOf(name, JsonParser.parseString(json).asJsonObject))
                    }
                    "command" -> host.command(acting, rest.removePrefix("/"))
                    "tick" -> host.tick(rest.ifEmpty { "1" }.toInt())
                    "screen" -> printScreen(host)
                    "click", "rclick" -> {
                        val (x, y) = host.clickTarget(rest) ?: error("nothing on the screen holds \"$rest\"")
                        host.click(x, y, if (cmd == "rclick") 1 else 0)
                    }
                    "hover" -> {
                        val (x, y) = host.clickTarget(rest) ?: error("nothing on the screen holds \"$rest\"")
                        host.hover(x, y)
                    }
                    "chat" -> host.openChat()
                    "type" -> host.type(rest)
                    "key" -> {
                        val (name, state) = rest.split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
                        val down = when (state) { "down" -> true; "up" -> false; else -> null }
                        host.keyMapping(name)?.let { host.key(it, down) } ?: host.key(name, down)
                    }
                    "reload" -> host.reload()
                    "jpeg" -> rest.split(Regex("\\s+")).let { host.writeJpeg(it[0], it.getOrNull(1)?.toInt() ?: 64, it.getOrNull(2)?.toInt() ?: 48) }
                        .let { println("jpeg ${it.fileName} ${java.nio.file.Files.size(it)} bytes") }
                    "give" -> rest.split(Regex("\\s+")).let { host.give(acting, it[0], it.getOrNull(1)?.toInt() ?: 1) }
                        .let { println("gave ${acting.scoreboardName} ${it.count} ${BuiltInRegistries.ITEM.getKey(it.item)}") }
                    "wear" -> rest.split(Regex("\\s+")).let { host.wear(acting, it[0], it[1]) }
                        .let { println("${acting.scoreboardName} wears ${BuiltInRegistries.ITEM.getKey(it.item)}") }
                    "catch" -> rest.split(Regex("\\s+")).let { host.catchPokemon(acting, it[0], it.getOrNull(1)?.toInt() ?: 5, it.getOrNull(2) == "shiny") }
                        .let { println("caught ${acting.scoreboardName} ${it.species.resourceIdentifier} level ${it.level}${if (it.shiny) " shiny" else ""} ${it.uuid}") }
                    "spawn" -> rest.split(Regex("\\s+"), 2).let { (kind, name) ->
                        if (kind != "npc") error("only npc can be spawned")
                        host.spawnNpc(acting, name).run { println("npc $name ${uuid} at $x $y $z") }
                    }
                    "use" -> {
                        val target = host.entityNamed(acting, rest) ?: error("no entity $rest here")
                        if (!host.use(acting, target)) println("nothing happened")
                    }
                    "quit" -> break
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Exception) {
                println("error: ${e.message ?: e}")
            }
        }
        host.stop()
    }

    /** The click commands a chat message carries (in its parts and the arguments of its translations), in order. */
    private fun links(c: net.minecraft.network.chat.Component): List<String> = buildList {
        c.style.clickEvent?.let { add(it.value) }
        (c.contents as? net.minecraft.network.chat.contents.TranslatableContents)?.args?.forEach { if (it is net.minecraft.network.chat.Component) addAll(links(it)) }
        c.siblings.forEach { addAll(links(it)) }
    }.distinct()

    /** A payload as `Name(field=value, ...)`: its own toString, or its fields when it has none (byte arrays by size). */
    private fun describe(message: Any): String {
        if (message.javaClass.getMethod("toString").declaringClass != Any::class.java) return message.toString()
        val fields = message.javaClass.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
        return fields.joinToString(", ", "${message.javaClass.simpleName}(", ")") { f ->
            f.isAccessible = true
            val v = f.get(message)
            "${f.name}=${if (v is ByteArray) "<${v.size} bytes>" else v}"
        }
    }

    /** The open screen: its class, its widgets (`#n`, kind, box, label) and the text, items and images it drew; then the HUD's text. */
    private fun printScreen(host: StandInHost) {
        val frame = host.renderFrame()
        val screen = host.minecraft.screen
        println("screen: ${screen?.javaClass?.simpleName ?: "none"}")
        if (screen != null) {
            host.widgets().forEachIndexed { i, w ->
                val state = buildList { if (!w.active) add("inactive"); if (w.isFocused) add("focused") }.joinToString(" ", prefix = " ").trimEnd()
                println("  #$i ${w.javaClass.simpleName} [${w.x},${w.y} ${w.width}x${w.height}] \"${host.labelOf(w)}\"$state")
            }
            val images = mutableSetOf<String>()
            for (d in frame.screen) when (d.kind) {
                "image" -> if (images.add(d.label)) println("  image ${d.label} [${d.x},${d.y}]")
                else -> println("  ${d.kind} \"${d.label}\" [${d.x},${d.y}]")
            }
        }
        for (d in frame.hud) if (d.kind != "image") println("hud ${d.kind} \"${d.label}\"")
    }

    /** Builds a payload from JSON fields by name; a field left out takes the payload's default. */
    fun payloadOf(name: String, fields: JsonObject): CustomPacketPayload {
        val type = payloadPackages.firstNotNullOfOrNull { runCatching { Class.forName(it + name) }.getOrNull() }
            ?: error("no payload named $name")
        return construct(type, fields) as CustomPacketPayload
    }

    /** Builds a class from JSON fields through its widest constructor; a field left out takes its default (a number or flag without one: zero). */
    private fun construct(type: Class<*>, fields: JsonObject): Any {
        val primary = type.declaredConstructors.filter { !it.isSynthetic }.maxBy { it.parameterCount }
        val params = primary.parameters
        val defaults: Constructor<*>? = type.declaredConstructors.firstOrNull {
            it.isSynthetic && it.parameterCount == params.size + (params.size + 31) / 32 + 1
        }
        val args = arrayOfNulls<Any>(params.size)
        val masks = IntArray((params.size + 31) / 32)
        params.forEachIndexed { i, p ->
            val value = fields.get(p.name)
            if (value != null && p.type == ByteArray::class.java && value.isJsonPrimitive) args[i] = java.nio.file.Files.readAllBytes(filesDir.resolve(value.asString))
            else if (value != null) args[i] = valueOf(value, p.parameterizedType)
            else if (defaults != null) { masks[i / 32] = masks[i / 32] or (1 shl (i % 32)); args[i] = zeroOf(p.type) }
            else if (p.type.isPrimitive) args[i] = zeroOf(p.type)
            else error("${type.simpleName} needs ${p.name}")
        }
        return if (masks.any { it != 0 }) {
            defaults!!.isAccessible = true
            defaults.newInstance(*args, *masks.toTypedArray(), null)
        } else {
            primary.isAccessible = true
            primary.newInstance(*args)
        }
    }

    /** A field's value: the mod's own classes (and lists of them) are built with their defaults too, the rest by Gson. */
    private fun valueOf(value: com.google.gson.JsonElement, type: java.lang.reflect.Type): Any? {
        val raw = (type as? java.lang.reflect.ParameterizedType)?.rawType ?: type
        if (value.isJsonObject && raw is Class<*> && raw.name.startsWith("com.braronix.cobblemarket.") && !raw.isEnum)
            return construct(raw, value.asJsonObject)
        if (value.isJsonArray && raw == List::class.java && type is java.lang.reflect.ParameterizedType) {
            val element = type.actualTypeArguments[0].let { (it as? java.lang.reflect.WildcardType)?.upperBounds?.get(0) ?: it }
            return value.asJsonArray.map { valueOf(it, element) }
        }
        return gson.fromJson(value, type)
    }

    private fun zeroOf(type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Boolean::class.javaPrimitiveType -> false
        Double::class.javaPrimitiveType -> 0.0
        Float::class.javaPrimitiveType -> 0f
        Short::class.javaPrimitiveType -> 0.toShort()
        Byte::class.javaPrimitiveType -> 0.toByte()
        Char::class.javaPrimitiveType -> 0.toChar()
        else -> null
    }
}
